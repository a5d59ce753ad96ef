// Stand-in for IntelliJ IDEA: hears a project open and close.
package com.intellij.openapi.project;

public interface ProjectManagerListener {
    default void projectOpened(Project project) {
    }

    default boolean canCloseProject(Project project) {
        return true;
    }

    default void projectClosing(Project project) {
    }

    default void projectClosed(Project project) {
    }
}
