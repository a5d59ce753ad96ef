/*
 * Opens the help search page for the current task in the system browser, then reports a want-help
 * analytics event. It resolves the task in the same way as the forum action: first the selected
 * file, then the last task key stored in the project. An analytics failure is logged at error
 * level only. Other failures show a notification that tells the user to check their default
 * browser.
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
 * Help button handler.
 */
public class HelpButton extends AbstractButton {

    @Override
    public void actionPerformed(AnActionEvent e) {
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

            if (currentTask == null) {
                currentTask = CodeGymUtil.getUserPropertyFromProjectByKey("codegym.last.task.key", project);
            }

            if (!isTaskSelected(currentTask)) {
                return;
            }

            // Unlike the forum action, the URL comes from getString without an appended host, and
            // the task key fills its format placeholder.
            BrowserUtil.browse(String.format(Configuration.getProperties().getString("codegym.help.search"), currentTask));

            // Kept in its own try so that a failed server lookup or analytics call does not turn
            // into the browser error notification.
            try {
                TaskInfo taskInfo = CLIENT.getTask(currentTask);
                GAService gaService = GAService.get(project);
                if (taskInfo != null && gaService != null)
                    gaService.reportWantHelp(project,String.valueOf( taskInfo.quest.level), String.valueOf(taskInfo.quest.lesson), currentTask);
            } catch (Exception exception) {
                String message = "Error while sending a task help event to GA!";
                logger.error(message);
            }
        } catch (Exception exc) {
            String message = "Error while trying to go to the HELP page";
            // Only the exception class name is recorded.
            logger.error(message + " : " + exc.getClass().getName());
            NotificationCenter.showErrorMessage(
                    message + Configuration.getProperties().getString("codegym.cc") + "\nBe sure the system has a default browser and try again.",
                    "Error!"
            );
        }
    }
}
