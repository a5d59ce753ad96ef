// Stand-in for IntelliJ IDEA: commands to run at the next start; the stand-in lists them when it restarts.
package com.intellij.ide.startup;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StartupActionScriptManager {
    /**
     * Held in memory only; IntelliJ writes them to disk.
     */
    private static final List<ActionCommand> pendingCommands = new CopyOnWriteArrayList<>();

    public interface ActionCommand {
    }

    public static class DeleteCommand implements ActionCommand {
        private final File source;

        public DeleteCommand(File source) {
            this.source = source;
        }

        @Override
        public String toString() {
            return "delete " + source;
        }
    }

    public static void addActionCommand(ActionCommand command) {
        pendingCommands.add(command);
    }

    public static List<ActionCommand> getPendingCommands() {
        return pendingCommands;
    }
}
