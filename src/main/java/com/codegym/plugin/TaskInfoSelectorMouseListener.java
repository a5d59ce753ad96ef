/*
 * Turns a click on a task entry in the task chooser into source files for that task in the
 * project. A click climbs to the enclosing TaskInfoPanel. Tasks that need a premium level only
 * show a notice. Other tasks have their template fetched through the REST client.
 * WriteTaskTemplateAction does its preparation in its constructor, outside the write action: it
 * finds the module source root, runs InitialWriteAction under its own write action to create and
 * optionally empty the package directory, and may ask before overwriting changed files. Its run()
 * then writes the template files in a second write action, swaps the open editors and refreshes
 * the file system.
 */
package com.codegym.plugin;

import com.codegym.plugin.client.RestApiClientFactory;
import com.codegym.plugin.dialog.TheNewTaskChooserDialog;
import com.codegym.plugin.dto.task.TaskInfo;
import com.codegym.plugin.dto.task.common.TaskFileInfo;
import com.codegym.plugin.dto.task.common.TaskTemplateInfo;
import com.codegym.plugin.panel.TaskInfoPanel;
import com.codegym.plugin.service.GAService;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Stack;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.SwingUtilities;

import org.apache.commons.codec.binary.Base64;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cursor changes apply to whatever component this listener is attached to, but clicks only act
 * when that component sits inside a TaskInfoPanel.
 */
public class TaskInfoSelectorMouseListener extends MouseAdapter {

    private static final Logger logger = LoggerFactory.getLogger(TaskInfoSelectorMouseListener.class);

    /**
     * Used for the source-root lookup, the editors and the GA report of the task written for it.
     */
    private final Project project;

    public TaskInfoSelectorMouseListener(Project project) {
        this.project = project;
    }

    /**
     * Rejects a name that could step outside or below one directory level: null, "." and "..", and
     * anything holding a forward or back slash. It throws IOException so the caller's catch
     * reports it. It is applied to every package segment and file name taken from the fetched
     * template.
     */
    private static void checkPathSegment(String name) throws IOException {
        if (name == null || ".".equals(name) || "..".equals(name)
            || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
            throw new IOException("Invalid path segment: " + name);
        }
    }

    /**
     * Walks down one segment at a time, reusing an existing child of that name or creating it, and
     * returns the deepest directory. For ["com","codegym","task"] under src it returns
     * src/com/codegym/task and creates only the missing levels. Both callers run inside a write
     * action, which directory creation needs. A rejected segment throws after the earlier levels
     * may already exist.
     */
    private static VirtualFile createDirectoryRecursive(VirtualFile directory, String[] subDirectories) throws IOException {

        for (String dirName : subDirectories) {
            checkPathSegment(dirName);
            VirtualFile subDirectory = directory.findChild(dirName);
            if (subDirectory == null) {
                directory = directory.createChildDirectory(null, dirName);
            } else {
                directory = subDirectory;
            }
        }
        return directory;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        Component component = e.getComponent();
        // The click may land on a nested child component, so parents are climbed until the panel
        // holding the TaskInfo is found. Reaching the top without one means the click was not on a
        // task entry, and it is ignored.
        while (!(component instanceof TaskInfoPanel)) {
            if (component.getParent() == null) {
                return;
            }
            component = component.getParent();
        }
        selectTask((TaskInfoPanel)component);
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // The hand cursor marks the entry as clickable; mouseExited puts the default cursor back
        // on the same component.
        e.getComponent().setCursor(new Cursor(Cursor.HAND_CURSOR));
    }

    @Override
    public void mouseExited(MouseEvent e) {
        e.getComponent().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    private void selectTask(TaskInfoPanel taskInfoPanel) {

        TaskInfo selectedTaskInfo = taskInfoPanel.getTaskInfo();

        // A non-null premiumRequired blocks the download: only a notice is shown and nothing is
        // written. Any value other than PREMIUM and PREMIUM_PRO falls to default and shows nothing
        // at all.
        if (selectedTaskInfo.premiumRequired != null) {

            switch (selectedTaskInfo.premiumRequired) {

                case PREMIUM:
                    Messages.showInfoMessage(
                        Configuration.getMessages().getString("premium.required"),
                        Configuration.getMessages().getString("task.unavailable.caption")
                    );
                    break;

                case PREMIUM_PRO:
                    Messages.showInfoMessage(
                        Configuration.getMessages().getString("premium.pro.required"),
                        Configuration.getMessages().getString("task.unavailable.caption")
                    );
                    break;

                default:
                    break;
            }
        } else {
            try {
                // A null template writes nothing and shows no message. Exceptions from this call
                // or from the constructor below, such as an unknown quest key, end in the generic
                // error of the outer catch.
                TaskTemplateInfo taskTemplateInfo = RestApiClientFactory.CLIENT.getTaskTemplateInfo(selectedTaskInfo.key);

                if (taskTemplateInfo != null){
                    // The constructor does the preparatory work and may open a dialog, so it must
                    // finish before runWriteAction starts run(). false means existing files in the
                    // task directory are not deleted first.
                    WriteTaskTemplateAction writeTaskTemplateAction = new WriteTaskTemplateAction(project, taskTemplateInfo, selectedTaskInfo, false);

                    Application application = ApplicationManager.getApplication();
                    application.runWriteAction(writeTaskTemplateAction);

                    // send event about task downloading to GA
                    try {
                        // The report runs only after the files are written. Any failure is logged
                        // by exception class alone and does not affect the written files.
                        final GAService gaService = GAService.get(project);
                        if (gaService != null) {
                            gaService.reportGetTask(project,
                                String.valueOf(selectedTaskInfo.quest.level),
                                String.valueOf(selectedTaskInfo.quest.lesson),
                                selectedTaskInfo.key);
                        }
                    } catch (Exception e) {
                        String errorMessage = "Error while sending a task download event to GA!";
                        logger.error(errorMessage + " : " + e.getClass().getName());
                    }

                }

            } catch (Exception e) {
                String errorMessage = "Unknown error";
                logger.error(errorMessage, e);
                NotificationCenter.showErrorMessage(errorMessage, "Error");
            }
        }

        // Dispose the task selection window
        Window parentWindow = SwingUtilities.windowForComponent(taskInfoPanel);

        // windowForComponent gives null when the panel is not inside a window, and then there is
        // nothing to close. This step is also reached after a premium notice or a caught error, so
        // one click ends the chooser.
        if (parentWindow != null) {
            parentWindow.dispose();
        }

    }

    /**
     * Creates the task's package directory inside a write action and optionally empties it. It is
     * a RunnableFuture only so the result can be read through get(); it cannot be cancelled, and
     * done means run() has finished, so taskDirectory stays null when it could not be created.
     */
    private static class InitialWriteAction implements RunnableFuture<VirtualFile> {

        private final TaskFileInfo[] taskFiles;
        private final VirtualFile mainSourceRoot;
        private final boolean isDeleteRequired;
        /**
         * Assigned by run() once the directory exists and read by get(). It stays null when
         * taskFiles is null or empty or when creation throws.
         */
        private VirtualFile taskDirectory;
        /**
         * Volatile so that a thread polling in get() sees the value that run() wrote.
         */
        private volatile boolean done;

        InitialWriteAction(TaskFileInfo[] taskFiles, VirtualFile mainSourceRoot, boolean isDeleteRequired) {
            this.taskFiles = taskFiles;
            this.mainSourceRoot = mainSourceRoot;
            this.isDeleteRequired = isDeleteRequired;
        }

        @Override
        public void run() {

            try {
                // With no files there is no package to create, and taskDirectory stays null.
                if (taskFiles != null && taskFiles.length >= 1) {
                    // The package of the first file whose path contains "Conditions" decides the
                    // directory. taskFiles[0] is the fallback when no path matches.
                    TaskFileInfo condition = taskFiles[0];
                    for (TaskFileInfo taskFileInfo : taskFiles) {
                        if (taskFileInfo.path.contains("Conditions")) {
                            condition = taskFileInfo;
                            break;
                        }
                    }
                    taskDirectory = createDirectoryRecursive(mainSourceRoot, condition.getPackage().split("\\."));
                    if (isDeleteRequired) {
                        // The deletion runs undo-transparently, so it does not become its own
                        // undoable step. An IOException on one child stops deleting the rest and
                        // is shown to the user.
                        CommandProcessor.getInstance().runUndoTransparentAction(
                            new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        for (VirtualFile child : taskDirectory.getChildren()) {
                                            child.delete(this);
                                        }
                                    } catch (IOException e) {
                                        String errorMessage = "Error while deleting old files.";
                                        logger.error(errorMessage + " : " + e.getClass().getName());
                                        NotificationCenter.showErrorMessage(errorMessage, "Error");
                                    }
                                }
                            });
                    }
                }
            } catch (Exception e) {
                // A rejected segment or a failed creation lands here. It is logged and shown to
                // the user only in debug mode, and taskDirectory stays null when creation itself
                // failed.
                String errorMessage = "Error while creating code template files.";
                logger.error(errorMessage + " : " + e.getClass().getName());
                if(Configuration.isDebugMode()){
                    NotificationCenter.showErrorMessage(errorMessage, "Error");
                }
            }
            // Set after both success and a caught failure, so get() returns in either case.
            done = true;

        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancellation is refused, and isCancelled below always reports false.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public VirtualFile get() throws InterruptedException, ExecutionException {
            // Polls every millisecond until run() has set done. The constructor below calls it
            // only after runWriteAction has returned, so the flag is normally set already.
            while (!isDone()){
                Thread.sleep(1);
            }
            return taskDirectory;
        }

        @Override
        public VirtualFile get(long timeout, @NotNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            // Same polling as get(); timeout and unit are not consulted.
            while (!isDone()){
                Thread.sleep(1);
            }
            return taskDirectory;
        }
    }

    public static class WriteTaskTemplateAction implements Runnable {

        private final TaskFileInfo[] taskFiles;
        private final Project project;
        /**
         * Stays null when no source root matches, and run() then returns before using it.
         */
        private VirtualFile mainSourceRoot;
        /**
         * Cleared when no source root matches, when preparation throws, or when the user declines
         * the overwrite.
         */
        private boolean shouldActionProceed = true;
        /**
         * The package directory from InitialWriteAction, handed out by getTaskDirectory().
         */
        private VirtualFile taskDirectory;

        public WriteTaskTemplateAction(Project project, TaskTemplateInfo templateInfo, TaskInfo selectedTaskInfo, boolean isDeleteRequired) {
            this.project = project;
            this.taskFiles = templateInfo.files;

            //We need to find the correct src where we should create
            //our directory
            ProjectRootManager projectRootManager = ProjectRootManager.getInstance(project);

            VirtualFile[] contentSourceFiles = projectRootManager.getContentSourceRoots();

            VirtualFile correctModuleSourceRoot = null;

            // valueOf throws IllegalArgumentException when the quest key has no matching
            // CodeGymQuest constant, and that exception leaves the constructor.
            String moduleName = TheNewTaskChooserDialog.CodeGymQuest.valueOf(selectedTaskInfo.quest.key).getModuleName();

            // A root matches when its string form ends in moduleName + "/src", so a module named X
            // needs a root ending in X/src. If several roots match, the last one in
            // getContentSourceRoots order wins.
            for (VirtualFile virtualFile : contentSourceFiles) {
                if (virtualFile.toString().endsWith(moduleName + "/src")){
                    correctModuleSourceRoot = virtualFile;
                }
            }

            //We are not able to find the src file,
            //we don't have possibility to write the files test
            if(correctModuleSourceRoot == null){
                // Without a root nothing can be written. The user sees this only in debug mode;
                // otherwise it is just logged.
                String errorMessage = "The project structure is broken: contentSourceRoot not found.";
                logger.warn(errorMessage);
                if (Configuration.isDebugMode()) {
                    NotificationCenter.showErrorMessage(errorMessage + "\nPlease download a new project or restore the current project's structure.", "Error");
                }
                shouldActionProceed = false;
                return;
            }

            mainSourceRoot = correctModuleSourceRoot;

            // The equality check below needs the directory to exist already, so it is created now
            // in its own write action rather than in run().
            InitialWriteAction initialWriteAction = new InitialWriteAction(taskFiles, mainSourceRoot, isDeleteRequired);
            ApplicationManager.getApplication().runWriteAction(initialWriteAction);

            try {
                // If taskDirectory is null, askForTaskRewrite throws when calling isDirectory on
                // it. That lands in the catch, which stops the action.
                taskDirectory = initialWriteAction.get();
                if (askForTaskRewrite(taskDirectory)) {
                    // Any answer other than Yes cancels the write in run().
                    shouldActionProceed =
                        Messages.showYesNoDialog("The files for the " + CodeGymUtil.getNormalizedTaskKey(selectedTaskInfo.key) +
                                " task will be updated. Continue?", "Please Note:", Messages.getWarningIcon()) == Messages.YES;
                }
            } catch (Exception e) {
                String errorMessage = "Error during InitialWriteAction.";
                logger.error(errorMessage + " : " + e.getClass().getName());
                NotificationCenter.showErrorMessage(errorMessage, "Error");
                shouldActionProceed = false;
            }

        }

        @Override
        public void run() {

            // Nothing is written when preparation failed or the user declined.
            if (!shouldActionProceed) {
                return;
            }

            FileEditorManager editorManager = FileEditorManager.getInstance(project);

            VirtualFile mainClass = null;
            VirtualFile latestClass = null;
            VirtualFile conditionFile = null;

            // Each file has its own try, so one bad file is reported and the remaining files are
            // still written.
            for (TaskFileInfo taskFileInfo : taskFiles) {
                try {
                    String currentPackage = taskFileInfo.getPackage();
                    String currentFileName = taskFileInfo.getFileName();

                    Base64 base64 = new Base64();

                    // The template content is Base64. The decoded bytes are written unchanged, and
                    // the UTF-8 string is only used to look for a main method.
                    byte[] decodedContent = base64.decode(taskFileInfo.getContent());
                    String contentCode = new String(decodedContent, Charset.forName("UTF-8"));

                    // Each file's own package decides its directory, which can differ from the
                    // taskDirectory picked in InitialWriteAction.
                    VirtualFile ourDirectory = createDirectoryRecursive(mainSourceRoot, currentPackage.split("\\."));

                    // Checked before creation so the name cannot reach a parent or a nested path.
                    checkPathSegment(currentFileName);
                    VirtualFile ourClass = ourDirectory.findOrCreateChildData(null, currentFileName);

                    ourClass.setCharset(Charset.forName("UTF-8"));

                    ourClass.setBinaryContent(decodedContent);

                    // The last file written successfully, used when no main class is found.
                    latestClass = ourClass;

                    // A .java file counts as the main class when its name contains Solution or its
                    // text declares a main method, and the last such file wins. Solution.java
                    // qualifies, while Solution.txt does not.
                    if ((currentFileName.contains("Solution") || contentCode.contains("public static void main"))
                        && currentFileName.endsWith(".java")) {
                        mainClass = ourClass;
                    }

                    if ("Conditions.tcs".equals(currentFileName)) {
                        conditionFile = ourClass;
                    }

                } catch (Exception e) {
                    String errorMessage = "Error while creating code template files.";
                    logger.error(errorMessage + " : " + e.getClass().getName());
                    NotificationCenter.showErrorMessage(errorMessage, "Error");
                }
            }

            // Closing all opened files
            VirtualFile[] openFiles = editorManager.getOpenFiles();
            for (VirtualFile openFile : openFiles) {
                editorManager.closeFile(openFile);
            }

            // Opening the Solution file and the Conditions file; nothing when no file was written
            if (latestClass != null) {
                // The Conditions file is opened second, so it takes focus after the main file.
                editorManager.openFile(mainClass != null ? mainClass : latestClass, true);
            }
            if (conditionFile != null) {
                editorManager.openFile(conditionFile, true);
            }

            // Refresh the file system to get the changes visible
            LocalFileSystem.getInstance().refresh(true);

        }

        /**
         * Returns true only when the local files differ from the template, the template has more
         * than one file, and the directory already has children. A single-file template or an
         * empty directory is overwritten without asking.
         */
        private boolean askForTaskRewrite(VirtualFile virtualFile) {
            boolean canRewriteFlag = false;
            boolean isTemplateEqual = checkTemplateEquality(virtualFile, taskFiles);
            if (!isTemplateEqual) {
                if (taskFiles.length > 1 && virtualFile.getChildren() != null && virtualFile.getChildren().length > 0) {
                    canRewriteFlag = true;
                }
            }
            return canRewriteFlag;
        }

        /**
         * Returns false for a non-directory and false as soon as one found file differs. Otherwise
         * it returns true, including when none of the files is found.
         */
        private boolean checkTemplateEquality(VirtualFile virtualFile, TaskFileInfo[] taskFiles) {

            if (!virtualFile.isDirectory()) {
                return false;
            }
            // Conditions files are skipped, so edits to them never trigger the question.
            for (TaskFileInfo taskFileInfo : taskFiles) {
                if (taskFileInfo.path.contains("Conditions")) {
                    continue;
                }
                // The search key starts just after the "/" before the first "task" in the template
                // path: src/com/codegym/task/task01/Solution.java gives task/task01/Solution.java.
                // With no "task" in the path, lastIndexOf receives -1 and returns -1, so the whole
                // path is used.
                VirtualFile child = findChildRecursive(virtualFile,
                    // Removing the part of the path before the task directory
                    taskFileInfo.getPath().substring(
                        taskFileInfo.getPath().lastIndexOf(
                            "/", taskFileInfo.getPath().indexOf("task")
                        ) + 1
                    )
                );
                if (child != null) {
                    String fileContent;
                    try {
                        fileContent = new String(child.contentsToByteArray(), Charset.forName("UTF-8"));
                    } catch (IOException e) {
                        String errorMessage = "Error while reading the contents of " + child.getPath();
                        logger.error(errorMessage + " : " + e.getClass().getName());
                        NotificationCenter.showErrorMessage(errorMessage, "Error");
                        continue;
                    }
                    // Local text is compared with the decoded template content. Files that are
                    // missing or unreadable do not count as a difference.
                    if (!fileContent.equals(new String(new Base64().decode(taskFileInfo.getContent()), Charset.forName("UTF-8")))) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Searches depth-first with an explicit stack and returns the first regular file whose
         * full path contains fileName as a substring; directories never match. Siblings are popped
         * in reverse of getChildren order. It returns null when nothing matches.
         */
        private VirtualFile findChildRecursive(VirtualFile virtualFile, String fileName) {

            Stack<VirtualFile> virtualFileStack = new Stack<>();
            virtualFileStack.push(virtualFile);

            while (!virtualFileStack.isEmpty()) {
                VirtualFile topFile = virtualFileStack.pop();
                if (topFile.isDirectory()) {
                    for (VirtualFile ioChildFile : topFile.getChildren()) {
                        virtualFileStack.push(ioChildFile);
                    }
                } else if (topFile.getPath().contains(fileName)) {
                    return topFile;
                }
            }
            return null;

        }

        public VirtualFile getTaskDirectory(){
            return taskDirectory;
        }
    }

}
