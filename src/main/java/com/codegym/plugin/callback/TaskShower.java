/*
 * Opens a named, empty file from the system temp directory in the given project's editor, with
 * focus. Inside a write action it creates the file if it is missing, closes any editor already
 * showing it, and opens it again. Any failure along the way asks the user whether to retry, and
 * the loop repeats the whole sequence for as long as the user agrees.
 */
package com.codegym.plugin.callback;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.LocalFileSystem;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskShower {

    private static final Logger logger = LoggerFactory.getLogger(TaskShower.class);

    public void show(String tempFileName, Project project) {
        // AtomicBoolean because the anonymous Runnable may only capture effectively final locals,
        // yet it must change the loop flag.
        AtomicBoolean retry = new AtomicBoolean(true);

        while (retry.get()) {
            // runWriteAction runs the body synchronously and must be called on the UI thread, so
            // the flag is settled before the loop tests it again.
            ApplicationManager.getApplication().runWriteAction(new Runnable() {

                @Override
                public void run() {
                    try {
                        File file = new File(System.getProperty("java.io.tmpdir"), tempFileName);
                        // createNewFile does nothing when the file already exists, so repeated
                        // calls reuse the same file.
                        file.createNewFile();

                        FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);

                        // Closing first makes an already-open tab for this file give way to a
                        // freshly opened one. A failure here is logged and the open still
                        // proceeds.
                        try {
                            fileEditorManager.closeFile(LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file));
                        } catch (Exception e) {
                            logger.error("Error while closing the temp file.", e.getMessage());
                        }

                        fileEditorManager.openFile(LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file), true);
                        // Reached only after the open succeeded, which ends the loop.
                        retry.set(false);

                    } catch (Exception e) {
                        String message = "An error occurred while trying to create temp file";
                        logger.error(message + " : " + e.getClass().getName());

                        // Only an explicit Yes retries. Any other answer ends the loop without
                        // opening the file.
                        retry.set(
                                Messages.showYesNoDialog(
                                        message + ", Try again?",
                                        "Error",
                                        Messages.getWarningIcon()
                                ) == Messages.YES
                        );
                    }
                }

            });
        }
    }

}
