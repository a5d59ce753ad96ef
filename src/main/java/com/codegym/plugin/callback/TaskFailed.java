/*
 * Runs on the UI thread when a verification request fails. It logs a fixed network hint together
 * with only the exception's class name, then shows the hint in a modal error dialog.
 */
package com.codegym.plugin.callback;

import com.intellij.openapi.ui.Messages;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TaskFailed implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(TaskFailed.class);

    private final Exception e;

    public TaskFailed(Exception e) {
        this.e = e;
    }

    @Override
    public void run() {
        String message = "The task verification request was not completed correctly. Be sure you have a network connection and try again.";
        logger.error(message + " : " + e.getClass().getName());
        Messages.showErrorDialog(message, "Error");
    }

}
