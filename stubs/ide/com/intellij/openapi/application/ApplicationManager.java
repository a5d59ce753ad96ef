// Stand-in for IntelliJ IDEA: holds the one Application.
package com.intellij.openapi.application;

public class ApplicationManager {
    private static Application application;

    public static synchronized Application getApplication() {
        if (application == null) {
            application = new Application();
        }
        return application;
    }
}
