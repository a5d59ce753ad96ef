/*
 * Sends the current task's files to the server for validation. It uses the same resolution as the
 * style check: the selected file first, then the stored last task key and path. Here, though, both
 * the key and the directory are checked before anything is sent. The key and path are saved for
 * later fallbacks, CLIENT.validate runs with a TaskShower callback and a progress dialog, and an
 * analytics event follows in its own try. A NullPointerException is shown as "No task selected!",
 * and any other exception is shown as a generic verification error.
 */
package com.codegym.plugin.button;

import com.codegym.plugin.CodeGymUtil;
import com.codegym.plugin.callback.TaskShower;
import com.codegym.plugin.dialog.AdvertisementDialog;
import com.codegym.plugin.dto.task.TaskInfo;
import com.codegym.plugin.dto.task.common.TaskUserSolution;
import com.codegym.plugin.service.GAService;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.ArrayList;

import static com.codegym.plugin.client.RestApiClientFactory.CLIENT;

/**
 * Action handler when the user clicks on the validate button.
 */
public class ValidateButton extends AbstractButton {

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

        // Declared outside the try because the NullPointerException handler reuses the same text.
        String message = "No task selected!";

        try {
            String taskKey = CodeGymUtil.getCurrentTask(virtualFile);

            if (taskKey == null) {
                taskKey = CodeGymUtil.getUserPropertyFromProjectByKey("codegym.last.task.key", project);
            }

            VirtualFile currentDirectory = CodeGymUtil.getCurrentDirectory(virtualFile);

            if (currentDirectory == null) {
                String lastTaskPath = CodeGymUtil.getUserPropertyFromProjectByKey("codegym.last.task.path", project);
                // When no last task path has been stored, new File(null) throws a
                // NullPointerException, which the handler below reports as "No task selected!".
                currentDirectory = LocalFileSystem.getInstance().findFileByIoFile(new File(lastTaskPath));
            }

            ArrayList<VirtualFile> virtualFiles = CodeGymUtil.receiveListOfFilesRecursivelyAndSave(currentDirectory);

            TaskUserSolution taskUserSolution = CodeGymUtil.getTaskUserSolutionFromVirtualFiles(virtualFiles);

            // Unlike the style check, this also rejects a missing directory, so
            // currentDirectory.getPath() below always has a directory to read.
            if (taskKey == null || currentDirectory == null) {
                logger.warn(message);
                Messages.showErrorDialog(message, "Error");
                return;
            }

            String taskTitle = CodeGymUtil.getTaskTitle(virtualFile);

            if (taskTitle == null) {
                // A null task from the server would raise a NullPointerException, which is also
                // reported as "No task selected!".
                TaskInfo task = CLIENT.getTask(taskKey);
                taskTitle = task.title;
            }

            AdvertisementDialog advertisementDialog = new AdvertisementDialog(project, "The task is being tested...");

            // The key and path are saved before validation starts, so they are kept even if the
            // request then fails.
            CodeGymUtil.saveLastTaskKeyAndDirectoryPath(taskKey, currentDirectory.getPath(), project);

            CLIENT.validate(taskKey, taskTitle, taskUserSolution, new TaskShower(), project, advertisementDialog);

            try {
                TaskInfo taskInfo = CLIENT.getTask(taskKey);
                GAService gaService = GAService.get(project);
                if (taskInfo != null && gaService != null)
                    gaService.reportValidateTask(project, String.valueOf(taskInfo.quest.level), String.valueOf(taskInfo.quest.lesson), taskKey);
            } catch (Exception exception) {
                // The exception message is passed as a logging argument, and the error stays in
                // the log without reaching the user.
                logger.error("Error while sending a task verification request event to GA!", exception.getMessage());
            }
        } catch (NullPointerException exc) {
            logger.error(message, exc.getMessage());
            Messages.showErrorDialog(message, "Error");
        } catch (Exception exc) {
            // A newline is appended to the dialog text, and only the message is logged, not the
            // stack trace.
            String errorMessage = "Error during task verification.";
            logger.error(errorMessage, exc.getMessage());
            Messages.showErrorDialog(errorMessage + "\n", "Error");
        }
    }
}
