/*
 * Receives the outcome of an asynchronous code style check request and moves all UI work onto the
 * IDE's UI thread through invokeLater. For every outcome (a response, a result supplied by hand, a
 * failure or a cancellation), it first queues the closing of the advertisement dialog and then
 * queues a runnable that reports the outcome. invokeLater runs them in that order. Responses go to
 * TaskCompleted with the validation flag set to false, so a 200 body is parsed as a style check
 * result.
 */
package com.codegym.plugin.callback;

import com.codegym.plugin.dialog.AdvertisementDialog;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import org.apache.http.HttpResponse;
import org.apache.http.concurrent.FutureCallback;
import org.slf4j.Logger;

public class StyleCheckCallback implements FutureCallback<HttpResponse> {

    private final TaskShower taskShower;
    private final Project project;
    private final AdvertisementDialog advertisementDialog;
    private final String taskTitle;
    private final Logger logger;

    public StyleCheckCallback(
            Logger logger,
            TaskShower taskShower,
            Project project,
            AdvertisementDialog advertisementDialog,
            String taskTitle
    ) {
        this.logger = logger;
        this.taskShower = taskShower;
        this.project = project;
        this.advertisementDialog = advertisementDialog;
        this.taskTitle = taskTitle;
    }

    @Override
    public void completed(HttpResponse httpResponse) {
        logger.info("responseCode = " + httpResponse.getStatusLine().getStatusCode());

        ApplicationManager.getApplication().invokeLater(new AdvertisementCloser(advertisementDialog));
        // TaskCompleted's constructor runs here, on whatever thread calls completed, so the status
        // and body are read before the UI thread runs it.
        ApplicationManager.getApplication().invokeLater(new TaskCompleted(httpResponse, null, null, taskShower, project, taskTitle, false));
    }

    /**
     * Reports a result the caller already holds as a status code and body, with no HttpResponse.
     * TaskCompleted keeps these values as given.
     */
    public void manualComplete(Integer responseCode, String response) {
        logger.info("responseCode = " + responseCode);

        ApplicationManager.getApplication().invokeLater(new AdvertisementCloser(advertisementDialog));
        ApplicationManager.getApplication().invokeLater(new TaskCompleted(null, responseCode, response, taskShower, project, taskTitle, false));
    }

    @Override
    public void failed(Exception e) {
        ApplicationManager.getApplication().invokeLater(new AdvertisementCloser(advertisementDialog));
        ApplicationManager.getApplication().invokeLater(new TaskFailed(e));
    }

    @Override
    public void cancelled() {
        ApplicationManager.getApplication().invokeLater(new AdvertisementCloser(advertisementDialog));
        ApplicationManager.getApplication().invokeLater(new TaskCancelled());
    }

}
