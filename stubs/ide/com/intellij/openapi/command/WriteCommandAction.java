// Stand-in for IntelliJ IDEA: a write action runs at once (files are written straight to disk).
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;

public class WriteCommandAction {
    public static void runWriteCommandAction(Project project, Runnable action) {
        action.run();
    }
}
