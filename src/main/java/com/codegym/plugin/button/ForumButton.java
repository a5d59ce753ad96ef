/*
 * Opens the discussion page for the current task in the system browser, then reports a
 * discuss-task analytics event. The task key comes from the selected file, or else from the last
 * task key stored in the project's properties. A failure to send analytics is only logged. Any
 * other failure shows a notification that tells the user to check their default browser.
 */
package com.codegym.plugin.button;

import com.codegym.plugin.CodeGymUtil;
import com.codegym.plugin.Configuration;
import com.codegym.plugin.NotificationCenter;
import com.codegym.plugin.dto.task.TaskInfo;
import com.codegym.plugin.service.GAService;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import static com.codegym.plugin.client.RestApiClientFactory.CLIENT;

/**
 * Action handler when the user clicks on the forum button.
 */
public class ForumButton extends AbstractButton {

    @Override
    public void actionPerformed(AnActionEvent e) {
        // The server check sits outside the try, so its failure never produces the browser error
        // notification below.
        if (!checkServerAvailable()) {
            return;
        }

        try {
            Project project = e.getProject();

            if (!performCheck(project)) {
                return;
            }
            setActivity(project);

            VirtualFile virtualFile = e.getData(PlatformDataKeys.VIRTUAL_FILE);
            String currentTask = CodeGymUtil.getCurrentTask(virtualFile);


            // Falls back to the project-level property that the validate and style-check actions
            // write through saveLastTaskKeyAndDirectoryPath.
            if (currentTask == null) {
                currentTask = CodeGymUtil.getUserPropertyFromProjectByKey("codegym.last.task.key", project);
            }

            if (!isTaskSelected(currentTask)) {
                return;
            }

            // The configured discussion URL, with the host appended, is a format string, and the
            // task key fills its placeholder.
            BrowserUtil.browse(String.format(Configuration.getProperties().getStringWithAppendedHost("codegym.task.discussion"), currentTask));

            // A nested try, so an analytics failure after the page has opened is only logged and
            // does not show the browser error.
            try {
                TaskInfo taskInfo = CLIENT.getTask(currentTask);
                GAService gaService = GAService.get(project);
                if (taskInfo != null && gaService != null)
                    gaService.reportDiscussTask(project, String.valueOf(taskInfo.quest.level), String.valueOf(taskInfo.quest.lesson), currentTask);
            } catch (Exception exception) {
                String message = "Error while sending a discuss task event to GA!";
                logger.warn(message);
            }

        } catch (Exception exc) {
            String message = "Error while trying to go to the task discussion section of the website";
            // Only the exception's class name is logged, not its message or stack trace.
            logger.error(message + " : " + exc.getClass().getName());
            NotificationCenter.showErrorMessage(
                    message + Configuration.getProperties().getString("codegym.cc") + "\nBe sure the system has a default browser and try again.",
                    "Error!"
            );
        }
    }
}
