// Stand-in for IntelliJ IDEA: a click on an action, with the window's project and its selected file.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class AnActionEvent {
    private final Project project;
    private final VirtualFile selectedFile;

    public AnActionEvent(Project project, VirtualFile selectedFile) {
        this.project = project;
        this.selectedFile = selectedFile;
    }

    public Project getProject() {
        return project;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(DataKey<T> key) {
        // Only VIRTUAL_FILE gives data in this stub; IntelliJ answers many more keys.
        return key == PlatformDataKeys.VIRTUAL_FILE ? (T) selectedFile : null;
    }
}
