// Stand-in for IntelliJ IDEA: each folder of the project is a module, and its src folder a source root.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Arrays;

public class ProjectRootManager {
    private final Project project;

    private ProjectRootManager(Project project) {
        this.project = project;
    }

    public static ProjectRootManager getInstance(Project project) {
        // A new instance on each call; IntelliJ keeps one per project.
        return new ProjectRootManager(project);
    }

    public VirtualFile[] getContentSourceRoots() {
        return Arrays.stream(project.getBaseDir().getChildren())
                .map(module -> module.findChild("src"))
                .filter(src -> src != null && src.isDirectory())
                .toArray(VirtualFile[]::new);
    }
}
