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
 * Action handler when the user clicks on the style check button.
 */
public class StyleCheckButton extends AbstractButton {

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

        try {
            String taskKey = CodeGymUtil.getCurrentTask(virtualFile);

            if (taskKey == null) {
                taskKey = CodeGymUtil.getUserPropertyFromProjectByKey("codegym.last.task.key", project);
            }

            // When the selected file yields no directory, the directory is rebuilt from the stored
            // last task path through the local file system.
            VirtualFile currentDirectory = CodeGymUtil.getCurrentDirectory(virtualFile);

            if (currentDirectory == null) {
                String lastTaskPath = CodeGymUtil.getUserPropertyFromProjectByKey("codegym.last.task.path", project);
                currentDirectory = LocalFileSystem.getInstance().findFileByIoFile(new File(lastTaskPath));
            }

            // The files are collected and the solution is built before the task key is checked. As
            // a result, a missing key is reported only after the directory has been walked.
            ArrayList<VirtualFile> virtualFiles = CodeGymUtil.receiveListOfFilesRecursivelyAndSave(currentDirectory);

            TaskUserSolution taskUserSolution = CodeGymUtil.getTaskUserSolutionFromVirtualFiles(virtualFiles);

            if (taskKey == null) {
                String message = "No task selected!";
                logger.warn(message);
                Messages.showErrorDialog(message, "Error");
                return;
            }

            // The title is read from the selected file first, so a server request is made only
            // when the file gives none.
            String taskTitle = CodeGymUtil.getTaskTitle(virtualFile);

            if (taskTitle == null) {
                TaskInfo task = CLIENT.getTask(taskKey);

                taskTitle = task.title;
            }

            AdvertisementDialog advertisementDialog = new AdvertisementDialog(project, "Style check...");

            // Storing the key and path here lets a later action with no selected file fall back to
            // this task and directory.
            CodeGymUtil.saveLastTaskKeyAndDirectoryPath(taskKey, currentDirectory.getPath(), project);

            // The callback and the dialog are passed to the client, so how the result is shown is
            // handled there and not in this method.
            CLIENT.checkStyle(taskKey, taskTitle, taskUserSolution, new TaskShower(), project, advertisementDialog);


            try {
                TaskInfo taskInfo = CLIENT.getTask(taskKey);
                GAService gaService = GAService.get(project);
                if (taskInfo != null && gaService != null)
                    gaService.reportStyleCheck(project, String.valueOf(taskInfo.quest.level), String.valueOf(taskInfo.quest.lesson), taskKey);
            } catch (Exception exc) {
                String message = "Error while sending a code style check event to GA!";
                logger.error(message + " : " + exc.getClass().getName());
            }

        } catch (Exception exc) {
            // Any failure in resolving or sending the task, including a lookup that fails, ends in
            // this generic error dialog.
            String message = "Error while checking code style.";
            logger.error(message, exc.getMessage());
            Messages.showErrorDialog(message, "Error");
        }
    }
}
