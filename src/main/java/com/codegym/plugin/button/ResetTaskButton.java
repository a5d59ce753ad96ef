/*
 * Resets the server-side progress of the current task after the user confirms, and then rewrites
 * the task's template files in the project. The server check, the login check and the task lookup
 * run first. The user then confirms, and the big-task key is rewritten before the reset request.
 * Task info and template info are fetched after the reset, and the template is written inside a
 * platform write action. Outside debug mode, errors are only logged.
 */
package com.codegym.plugin.button;

import com.codegym.plugin.CodeGymUtil;
import com.codegym.plugin.Configuration;
import com.codegym.plugin.NotificationCenter;
import com.codegym.plugin.TaskInfoSelectorMouseListener;
import com.codegym.plugin.dto.task.TaskInfo;
import com.codegym.plugin.dto.task.common.TaskTemplateInfo;
import com.codegym.plugin.service.GAService;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;

import static com.codegym.plugin.client.RestApiClientFactory.CLIENT;

/**
 * Action handler when the user clicks on the reset button.
 */
public class ResetTaskButton extends AbstractButton {

    @Override
    public void actionPerformed(AnActionEvent e) {
        if (!checkServerAvailable()) {
            return;
        }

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

        // The dialog shows the normalized key, while the raw key is the one sent to the server.
        String message = "Progress for the " + CodeGymUtil.getNormalizedTaskKey(currentTask) + " task will be reset. Continue?";
        // Any key containing "big" gets an extra warning, because its progress restarts at the
        // first subtask.
        if (currentTask.contains("big")) {
            message += "\nPLEASE NOTE: The big task's progress will be reset to the first subtask!!!";
        }

        int yesNo = Messages.showYesNoDialog(message, "Reset Progress", Messages.getQuestionIcon());
        // Only Yes proceeds; closing the dialog also cancels.
        boolean resetCurrentTask = (yesNo == Messages.YES);
        if (!resetCurrentTask) {
            return;
        }

        try {
            if (currentTask.contains("big")) {
                // Replaces the last two characters with "01". For example, a key ending in "big07"
                // becomes one ending in "big01". The key must have at least two characters.
                currentTask = currentTask.substring(0, currentTask.length() - 2) + "01"; // Getting first subtask key
            }

            CLIENT.resetTask(currentTask);

            // Both lookups run after the reset and use the possibly rewritten first-subtask key.
            TaskInfo taskInfo = CLIENT.getTask(currentTask);
            TaskTemplateInfo taskTemplateInfo = CLIENT.getTaskTemplateInfo(currentTask);

            // When no template comes back, no files are written and no analytics event is sent.
            if (taskTemplateInfo != null) {
                TaskInfoSelectorMouseListener.WriteTaskTemplateAction writeTaskTemplateAction =
                        new TaskInfoSelectorMouseListener.WriteTaskTemplateAction(project, taskTemplateInfo, taskInfo, true);
                // IntelliJ requires changes to files and documents to run inside a write action on
                // the application.
                ApplicationManager.getApplication().runWriteAction(writeTaskTemplateAction);

                try {
                    GAService gaService = GAService.get(project);
                    if (gaService != null)
                        gaService.reportResetTask(project, String.valueOf(taskInfo.quest.level), String.valueOf(taskInfo.quest.lesson), taskInfo.key);
                } catch (Exception exception) {
                    logger.error("Error while sending a task reset event to GA!", exception.getMessage());
                }
            }
        } catch (Exception exc) {
            String errorMessage = "Exception while resetting task progress.";
            logger.error(errorMessage, exc.getMessage());
            // Outside debug mode, a failed reset shows nothing to the user, and the error exists
            // only in the log.
            if (Configuration.isDebugMode()) {
                NotificationCenter.showErrorMessage(errorMessage, "Error");
            }
        }
    }
}
