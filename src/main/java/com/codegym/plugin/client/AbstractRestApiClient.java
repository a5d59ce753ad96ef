package com.codegym.plugin.client;

import com.codegym.plugin.CodeGymUtil;
import com.codegym.plugin.NotificationCenter;
import com.codegym.plugin.dto.task.common.TaskTemplateInfo;
import com.codegym.plugin.dto.task.error.JarErrorCode;
import com.codegym.plugin.dto.task.question.QuestionFullInfo;
import com.codegym.plugin.dto.task.question.QuestionType;
import com.codegym.plugin.service.GAService;
import com.intellij.openapi.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@code AbstractRestApiClient} class represents an abstract client for CodeGym REST API.
 */
public abstract class AbstractRestApiClient implements RestApiClient {

    /**
     * Created with the runtime class, so log lines carry the concrete client's name rather than
     * this abstract one.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Null until set; null is read as "not signed in" by loggedInAlready, and the subclass resets
     * it to null after a failed sign-in.
     */
    private String secretKey;

    /**
     * Starts a GA session for a project.
     *
     * @param project   The project.
     * @param userLevel The user level.
     */
    @Override
    public boolean startGA(Project project, int userId, int userLevel, String socialKey) {

        // Any exception from looking up or starting the session is reported as false rather than
        // thrown, so callers only need to check the result.
        try {

            GAService gaService = GAService.get(project);

            // No service for this project means no session is started; the caller gets false
            // without an error being logged.
            if (gaService == null) return false;

            gaService.beginSession(project, userId, userLevel, socialKey);

            logger.info("GAService started.");

        } catch (Exception e) {
            String logMessage = "Error while sending a project started event to GA!";
            logger.error(logMessage + " : " + e.getClass().getName());

            return false;
        }

        return true;

    }

    /**
     * Checks if the user is logged in in project and client.
     *
     * @param codeGymProject The IDEA project.
     * @return Returns true if logged in in project and client, false otherwise.
     */
    boolean loggedInAlready(Project codeGymProject) {

        // Reads the key from the shared factory client, not from this instance, so the check is
        // only meaningful when this instance is that client.
        String secretKeyFromClient = RestApiClientFactory.CLIENT.getSecretKey();

        // No key held in memory means the user is never treated as signed in, whatever the project
        // file contains.
        if (secretKeyFromClient == null)
            return false;

        String secretKeyFromProject = CodeGymUtil.getUserPropertyFromProjectByKey("codegym.user.secretkey", codeGymProject);

        // Both keys must match exactly; a missing project property yields false, since
        // equals(null) is false.
        return secretKeyFromClient.equals(secretKeyFromProject);
    }

    /**
     * Provides access to secret key.
     *
     * @return Secret key.
     */
    public String getSecretKey() {

        return secretKey;
    }

    /**
     * Set the secret key.
     *
     * @param secretKey The secret key.
     */
    public void setSecretKey(String secretKey) {

        this.secretKey = secretKey;
    }

    /**
     * @return Returns true if web view (JCEF) is supported.
     */
    public boolean isWebViewSupported() {
        // Default for clients without an embedded browser; subclasses that support it override
        // this.
        return false;
    }

    /**
     * Parses the error code of the response about a new task. If the error code is present, it is considered that
     * there is an error and the required message is shown.
     *
     * @param taskTemplateInfo The template file.
     * @return True if there are no errors; false otherwise.
     */
    boolean checkTaskTemplateErrorCode(TaskTemplateInfo taskTemplateInfo) {

        // Both calls are on the constant, so a null code falls through to true instead of
        // throwing.
        if (JarErrorCode.TASK_NOT_FOUND.equals(taskTemplateInfo.code)) {
            String errorMessage = "Task not found";
            logger.warn("(super) " + errorMessage);

            // Show the notification dialog
            NotificationCenter.showErrorMessage(errorMessage, "Error");

            // False tells the caller to drop the template; the user has already been shown the
            // dialog here.
            return false;

        } else if (JarErrorCode.TASK_UNAVAILABLE.equals(taskTemplateInfo.code)) {
            String errorMessage = "The task is not available.";
            logger.warn("(super) " + errorMessage);

            // Show the notification dialog
            NotificationCenter.showErrorMessage(errorMessage, "Error");

            return false;
        }

        return true;
    }

    /**
     * Checks the response about the question.
     *
     * @param questionFullInfo The response.
     */
    boolean checkQuestionResponse(QuestionFullInfo questionFullInfo) {

        // A response whose type is UNKNOWN or null is rejected too, even when no error code is
        // set.
        if (JarErrorCode.QUESTION_NOT_FOUND.equals(questionFullInfo.code)) {

            String errorMessage = "Question not found.";
            logger.warn("(super) " + errorMessage);

            // Show the notification dialog
            NotificationCenter.showErrorMessage(errorMessage, "Error");

            return false;

        } else if (QuestionType.UNKNOWN == questionFullInfo.type || null == questionFullInfo.type) {

            String errorMessage = "The question is not about the task, or there is no code.";
            logger.warn("(super) " + errorMessage);

            // Show the notification dialog
            NotificationCenter.showErrorMessage(errorMessage, "Error");

            return false;
        }

        return true;
    }

    /**
     * Processes an exception while getting a web resource.
     *
     * @param resource The resource.
     * @param e        The exception.
     */
    void processExceptionGetWebResource(String resource, Exception e) {

        String logMessage = "(super) Error while accessing the remote resource " + resource + "\t" +
                "Be sure the network is accessible and try again.";
        // Only the exception class name is logged, not its message or stack trace.
        logger.error(logMessage + " : " + e.getClass().getName());
    }

    /**
     * Processes an exception while sending an event.
     *
     * @param e The exception.
     */
    void processExceptionSendEvent(Exception e) {

        String logMessage = "Error while sending the event to the server.";
        // The message has no placeholder, so the exception text passed here does not appear in the
        // output.
        logger.error("(super) " + logMessage, e.getMessage());
    }

}
