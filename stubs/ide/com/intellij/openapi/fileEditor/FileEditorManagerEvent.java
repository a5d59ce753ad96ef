// Stand-in for IntelliJ IDEA: the editor tab selection moved from one file to another.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;

public class FileEditorManagerEvent {
    private final VirtualFile oldFile;
    private final VirtualFile newFile;

    public FileEditorManagerEvent(VirtualFile oldFile, VirtualFile newFile) {
        this.oldFile = oldFile;
        this.newFile = newFile;
    }

    public VirtualFile getOldFile() {
        return oldFile;
    }

    public VirtualFile getNewFile() {
        return newFile;
    }
}
