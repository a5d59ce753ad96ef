// Stand-in for IntelliJ IDEA: a Swing file chooser; tests answer it through Messages.testAnswer
// (given the chooser's title, it returns the chosen path or null).
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

import javax.swing.JFileChooser;

public class FileChooser {
    /**
     * The toSelect file and the project are ignored here; IntelliJ preselects toSelect in its
     * chooser.
     */
    public static VirtualFile chooseFile(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
        File chosen = null;
        if (Messages.testAnswer != null) {
            Object answer = Messages.testAnswer.apply(descriptor.title);
            chosen = answer == null ? null : new File((String) answer);
        } else {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle(descriptor.title);
            chooser.setFileSelectionMode(descriptor.chooseFolders ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
            if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                chosen = chooser.getSelectedFile();
            }
        }
        return chosen == null ? null : LocalFileSystem.getInstance().findFileByIoFile(chosen);
    }
}
