// Stand-in for IntelliJ IDEA: starts the host with the plug-in on the class path and opens the
// project folder given to it.
package launcher;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.ProjectManager;

public class Launcher {
    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: launcher.Launcher <project folder>");
            System.exit(2);
        }
        ApplicationManager.getApplication();
        ProjectManager.getInstance().loadAndOpenProject(args[0]);
    }
}
