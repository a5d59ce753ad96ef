package com.codegym.plugin.client;

import com.codegym.plugin.callback.TaskShower;
import com.codegym.plugin.dialog.AdvertisementDialog;
import com.codegym.plugin.dto.task.TaskInfo;
import com.codegym.plugin.dto.task.common.TaskTemplateInfo;
import com.codegym.plugin.dto.task.common.TaskUserSolution;
import com.codegym.plugin.dto.task.question.QuestionFullInfo;
import com.intellij.openapi.project.Project;

import java.io.InputStream;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * The functionality for communication with the server.
 *
 * @see ApacheHttpClient
 * @see HttpsURLConnectionClient
 */
public interface RestApiClient {

  /**
   * A store for session cookies.
   * <p>
   * The cookieStore is defined globally within the interface, so that every client implementation can work with
   * this cookie store.
   */
  CookieStore cookieStore = new BasicCookieStore();

  /**
   * Test connection with the server.
   *
   * @return true if connection test passed.
   */
  boolean testConnection();

  /**
   * Performs login request to the server.
   *
   * @param project is a project object.
   * @return true if login was successful.
   */
  boolean login(Project project);

  /**
   * Starts GA for the task.
   *
   * @param project  is a project object.
   * @param userId   is a user identifier.
   * @param taskId   is a task identifier.
   * @param language is a locale (language in "en" format).
   * @return true if GA was started successfully.
   */
  boolean startGA(Project project, int userId, int taskId, String language);

  /**
   * Resets the task on the server.
   *
   * @param productId is a product identifier.
   */
  void resetTask(String productId);

  /**
   * Requests the filtered tasks from the server.
   *
   * @param useSourceCodePath is a source code path.
   * @return the array of TaskInfo (DTO objects).
   */
  TaskInfo[] getFilteredTasks(String useSourceCodePath);

  /**
   * Requests {@link TaskTemplateInfo} by task id from the server.
   *
   * @param taskId is a task identifier.
   * @return a {@link TaskTemplateInfo} object representing task template.
   */
  TaskTemplateInfo getTaskTemplateInfo(String taskId);

  /**
   * Returns {@link QuestionFullInfo} object for the question task.
   *
   * @param taskId is a task identifier.
   * @return instance of the {@link QuestionFullInfo} for question task.
   */
  QuestionFullInfo getFilesFromQuestion(String taskId);

  /**
   * Sends the current solution of the task to the server for validation.
   *
   * @param taskId           is a task identifier.
   * @param finalSolutionStr is a solution code as a string.
   * @param solution         is a task user solution.
   * @param taskShower       is an object for showing the results.
   * @param project          is a project object.
   * @param dialog           is an advertisement dialog.
   */
  void validate(String taskId, String finalSolutionStr, TaskUserSolution solution, TaskShower taskShower, Project project, AdvertisementDialog dialog);

  /**
   * Sends the current solution of the task to the server for a style check.
   *
   * @param taskId           is a task identifier.
   * @param finalSolutionStr is a solution code as a string.
   * @param solution         is a task user solution.
   * @param taskShower       is an object for showing the results.
   * @param project          is a project object.
   * @param dialog           is an advertisement dialog.
   */
  void checkStyle(String taskId, String finalSolutionStr, TaskUserSolution solution, TaskShower taskShower, Project project, AdvertisementDialog dialog);

  /**
   * Retrieves the task instance by taskId.
   *
   * @param taskId is a task identifier.
   * @return the {@link TaskInfo} object corresponding to the task.
   */
  TaskInfo getTask(String taskId);


  /**
   * Reads a web resource from the server as a stream.
   *
   * @param resourcePath is a path to the resource on the server.
   * @return an {@link InputStream} of the resource.
   */
  InputStream getWebResourceAsStream(String resourcePath);

  /**
   * Sends an event to the server.
   *
   * @param eventName    is a name of the client event.
   * @param isClickEvent is an indicator for defining of the event type.
   */
  void sendEvent(String eventName, boolean isClickEvent);

  /**
   * Checks if the server is being updated at the moment.
   *
   * @return true if the server is being updated now.
   */
  boolean isServerUpdatesNow();
}
