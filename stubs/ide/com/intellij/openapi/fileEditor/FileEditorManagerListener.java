// Stand-in for IntelliJ IDEA: hears editors open, close and change tabs.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;

public interface FileEditorManagerListener {
    /** The topic on a project's message bus. */
    Class<FileEditorManagerListener> FILE_EDITOR_MANAGER = FileEditorManagerListener.class;

    default void fileOpened(FileEditorManager source, VirtualFile file) {
    }

    default void fileClosed(FileEditorManager source, VirtualFile file) {
    }

    default void selectionChanged(FileEditorManagerEvent event) {
    }
}
