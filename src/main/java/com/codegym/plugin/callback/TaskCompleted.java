/*
 * Turns a finished verification request into feedback in the IDE. The constructor takes the status
 * code and body from an HttpResponse, or uses the values passed in when there is none. run, queued
 * on the UI thread, maps a non-200 error body to a specific notification. It parses a 200 body
 * into a validation, compilation or style check result, stores it in a static field of the
 * matching panel class and has TaskShower open the matching tab. An exception anywhere in run is
 * reported through a fallback message built from the status code.
 */
package com.codegym.plugin.callback;

import com.codegym.plugin.Configuration;
import com.codegym.plugin.NotificationCenter;
import com.codegym.plugin.dto.task.PremiumStatus;
import com.codegym.plugin.dto.task.common.TaskJobType;
import com.codegym.plugin.dto.task.error.JarErrorCode;
import com.codegym.plugin.dto.task.error.TaskErrorResult;
import com.codegym.plugin.dto.task.stylecheck.TaskStyleCheckResult;
import com.codegym.plugin.dto.task.validation.TaskValidationResult;
import com.codegym.plugin.panel.CompilationPanel;
import com.codegym.plugin.panel.StyleCheckPanel;
import com.codegym.plugin.panel.ValidationPanel;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.openapi.project.Project;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TaskCompleted implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(TaskCompleted.class);

    private final HttpResponse httpResponse;
    private final TaskShower taskShower;
    private final Project codeGymProject;
    private final String taskTitle;
    /**
     * Chooses how a 200 body is parsed (validation or style check result) and the wording of the
     * size-limit message.
     */
    private final boolean isValidation;

    /**
     * -1 when reading from the HttpResponse threw. Any value other than 200 sends run down the
     * error path.
     */
    private final int responseCode;
    private final String jsonResponse;

    public TaskCompleted(
            HttpResponse httpResponse,
            Integer responseCode,
            String response,
            TaskShower taskShower,
            Project codeGymProject,
            String taskTitle,
            boolean isValidation
    ) {
        this.httpResponse = httpResponse;
        this.taskShower = taskShower;
        this.codeGymProject = codeGymProject;
        this.taskTitle = taskTitle;
        this.isValidation = isValidation;

        // Reading happens at construction, on the caller's thread, not later in run. If it throws,
        // the code becomes -1 and the body keeps the value passed in, which is null on the
        // callbacks' completed path.
        try {
            if (httpResponse != null) {
                responseCode = httpResponse.getStatusLine().getStatusCode();
                response = new String(EntityUtils.toString(httpResponse.getEntity()).getBytes("UTF-8"), Charset.forName("UTF-8"));
            }
        } catch (Exception e) {
            logger.error("Error while receiving the response code or response from server.", e);
            responseCode = -1;
        }

        this.responseCode = responseCode;
        this.jsonResponse = response;
    }

    /**
     * Holds the text of the unknown-error message and the catch block's message. It is created
     * fresh for each instance.
     */
    private final StringBuilder errorMessageBuilder = new StringBuilder();

    @Override
    public void run() {
        ObjectMapper objectMapper = new ObjectMapper();

        try {
            // Any code but 200, -1 included, is treated as an error response. Its body must parse
            // as a TaskErrorResult; a body that does not parse throws into the catch block.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                TaskErrorResult taskErrorResult = objectMapper.readValue(jsonResponse, TaskErrorResult.class);

                if (JarErrorCode.TASK_SOLVED.equals(taskErrorResult.code)) {
                    String message = Configuration.getMessages().getString("validation.task_solved.message");
                    // Every %s in the configured text becomes the quoted title, so the title Loops
                    // yields "Loops" wherever %s appeared.
                    message = message.replace("%s", "\"" + taskTitle + "\"");

                    logger.warn(message);
                    NotificationCenter.showErrorMessage(message, "The task is completed");
                } else if (JarErrorCode.TOO_MANY_REQUESTS.equals(taskErrorResult.code)) {
                    String message = "The previous task has not been verified. Please wait and try again.";

                    logger.warn(message);
                    NotificationCenter.showErrorMessage(message, "Error");
                } else if (JarErrorCode.TASK_NO_JAVA_FILES_ERROR.equals(taskErrorResult.code)) {
                    String message = "There are no *.java files in the task.";

                    logger.warn(message);
                    NotificationCenter.showErrorMessage(message, "Error");
                } else if (JarErrorCode.SIZE_LIMIT_EXCEEDED.equals(taskErrorResult.code)) {
                    // With isValidation true the text ends "sent for validation."; with false it
                    // ends "sent for a code style check."
                    String message = "You reached the limit on the size of files sent for " +
                            (isValidation ? "validation." : "a code style check.");

                    logger.warn(message);
                    NotificationCenter.showErrorMessage(message, "Error");
                } else if (PremiumStatus.PREMIUM_PRO == taskErrorResult.premiumRequired) {
                    String message = Configuration.getMessages().getString("premium.pro.required");

                    logger.warn(message);
                    NotificationCenter.showErrorMessage(message, "Subscription");
                } else if (JarErrorCode.TASK_UNAVAILABLE.equals(taskErrorResult.code)) {
                    String message = "The task is not available.";

                    logger.warn(message);
                    NotificationCenter.showErrorMessage(message, "Error");
                } else {
                    errorMessageBuilder.append("Unknown error during task verification.");

                    // The raw server body is added to the user-visible text only in debug mode.
                    if (Configuration.isDebugMode()) {
                        errorMessageBuilder.append("\n");
                        errorMessageBuilder.append(jsonResponse);
                    }

                    String message = errorMessageBuilder.toString();
                    logger.warn(message, jsonResponse);
                    NotificationCenter.showErrorMessage(message, "Error");
                }
            } else {
                // A 200 validation body holds either a validation or a compilation result. Any
                // other type opens nothing.
                if (isValidation) {
                    TaskValidationResult taskValidationResult = objectMapper.readValue(jsonResponse, TaskValidationResult.class);

                    if (taskValidationResult.type == TaskJobType.VALIDATION) {
                        // The result is stored in the panel class's static field before the tab is
                        // opened.
                        ValidationPanel.taskValidationResult = taskValidationResult;
                        taskShower.show("Validation", codeGymProject);
                    } else if (taskValidationResult.type == TaskJobType.COMPILATION) {
                        CompilationPanel.taskCompilationResult = taskValidationResult;
                        taskShower.show("Compiler", codeGymProject);
                    }
                } else {
                    // Same ordering as the validation branch: store the parsed result first, then
                    // open the "Code Style" tab.
                    StyleCheckPanel.taskStyleCheckResult = objectMapper.readValue(jsonResponse, TaskStyleCheckResult.class);
                    taskShower.show("Code Style", codeGymProject);
                }
            }
        } catch (Exception e) {
            // Non-200 failures always produce a popup. For code -1 with an HttpResponse present it
            // reads "StatusCode: -1 " plus the reason phrase; with no HttpResponse, the exception
            // message replaces the reason phrase.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                errorMessageBuilder.append("Error during task verification!\n");
                errorMessageBuilder.append("\n StatusCode: ");
                errorMessageBuilder.append(responseCode);
                errorMessageBuilder.append(" ");

                if (httpResponse != null) {
                    errorMessageBuilder.append(httpResponse.getStatusLine().getReasonPhrase());
                } else {
                    errorMessageBuilder.append(e.getMessage());
                }

                if (Configuration.isDebugMode()) {
                    errorMessageBuilder.append("\n");
                    errorMessageBuilder.append(jsonResponse);
                }

                String message = errorMessageBuilder.toString();
                logger.error(message + " : " + e.getClass().getName());

                NotificationCenter.showErrorMessage(message, "Error");
            } else {
                // A 200 response that could not be handled is only logged, unless debug mode also
                // shows a popup.
                String message = "Exception during task verification.";
                logger.error(message + " : " + e.getClass().getName());

                if (Configuration.isDebugMode()) {
                    NotificationCenter.showErrorMessage(message, "Error");
                }
            }
        }
    }

}
