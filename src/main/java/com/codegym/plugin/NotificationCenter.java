package com.codegym.plugin;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.Messages;

/**
 * Shows messages to the user. Callers run on the Swing thread, the JavaFX thread and pooled
 * threads, so the dialog is always handed over to the UI thread.
 */
public class NotificationCenter {

    /**
     * Returns at once and the dialog shows later, so a caller cannot rely on the user having seen
     * it before it goes on.
     */
    public static void showErrorMessage(final String message, final String title) {
        ApplicationManager.getApplication().invokeLater(new Runnable() {
            @Override
            public void run() {
                Messages.showErrorDialog(message, title);
            }
        });
    }
}
