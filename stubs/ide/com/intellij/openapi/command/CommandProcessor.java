// Stand-in for IntelliJ IDEA: the stand-in has no undo, so every action runs as it is.
package com.intellij.openapi.command;

public class CommandProcessor {
    private static final CommandProcessor instance = new CommandProcessor();

    public static CommandProcessor getInstance() {
        return instance;
    }

    public void runUndoTransparentAction(Runnable action) {
        action.run();
    }
}
