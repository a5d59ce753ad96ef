/*
 * Handles the outcome of an asynchronous validation request, moving all UI work onto the IDE's UI
 * thread. For each outcome it queues the advertisement dialog's closing first and then a runnable
 * that reports the outcome, and invokeLater keeps that order. Responses go to TaskCompleted with
 * the validation flag set to true, so a 200 body is parsed as a validation or compilation result.
 * Failures go to TaskFailed and cancellations go to TaskCancelled.
 */
package com.codegym.plugin.callback;

import com.codegym.plugin.dialog.AdvertisementDialog;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import org.apache.http.HttpResponse;
import org.apache.http.concurrent.FutureCallback;
import org.slf4j.Logger;

public class ValidationCallback implements FutureCallback<HttpResponse> {

    private final TaskShower taskShower;
    private final Project project;
    private final AdvertisementDialog advertisementDialog;
    private final String taskTitle;
    private final Logger logger;

    public ValidationCallback(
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
        // The constructor runs here, on the thread calling completed, so the status and body are
        // read before the runnable reaches the UI thread.
        ApplicationManager.getApplication().invokeLater(new TaskCompleted(httpResponse, null, null, taskShower, project, taskTitle, true));
    }

    /**
     * Lets a caller report a status code and body it already holds, without an HttpResponse. They
     * reach TaskCompleted unchanged.
     */
    public void manualComplete(Integer responseCode, String response) {
        logger.info("responseCode = " + responseCode);

        ApplicationManager.getApplication().invokeLater(new AdvertisementCloser(advertisementDialog));
        ApplicationManager.getApplication().invokeLater(new TaskCompleted(null, responseCode, response, taskShower, project, taskTitle, true));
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
