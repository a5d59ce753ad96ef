/*
 * Runs on the UI thread after a verification request is cancelled: logs a fixed warning and shows
 * it in a modal error dialog.
 */
package com.codegym.plugin.callback;

import com.intellij.openapi.ui.Messages;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TaskCancelled implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(TaskCancelled.class);

    @Override
    public void run() {
        String message = "The task verification request was canceled.";
        logger.warn(message);
        Messages.showErrorDialog(message, "Error");
    }

}
