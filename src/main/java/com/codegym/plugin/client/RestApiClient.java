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
   * Starts GA for the user.
   *
   * @param project   is a project object.
   * @param userId    is a user identifier.
   * @param userLevel is the user's level.
   * @param socialKey is the user's key.
   * @return true if GA was started successfully.
   */
  boolean startGA(Project project, int userId, int userLevel, String socialKey);

  /**
   * Resets the task on the server.
   *
   * @param taskKey is a task key.
   */
  void resetTask(String taskKey);

  /**
   * Requests the filtered tasks from the server.
   *
   * @param parameters is the query string of the task filters.
   * @return the array of TaskInfo (DTO objects).
   */
  TaskInfo[] getFilteredTasks(String parameters);

  /**
   * Requests {@link TaskTemplateInfo} by task key from the server.
   *
   * @param taskKey is a task key.
   * @return a {@link TaskTemplateInfo} object representing task template.
   */
  TaskTemplateInfo getTaskTemplateInfo(String taskKey);

  /**
   * Returns {@link QuestionFullInfo} object for the question task.
   *
   * @param questionKID is the question's key or ID.
   * @return instance of the {@link QuestionFullInfo} for question task.
   */
  QuestionFullInfo getFilesFromQuestion(String questionKID);

  /**
   * Sends the current solution of the task to the server for validation.
   *
   * @param taskKey    is a task key.
   * @param taskTitle  is the task title.
   * @param solution   is a task user solution.
   * @param taskShower is an object for showing the results.
   * @param project    is a project object.
   * @param dialog     is an advertisement dialog.
   */
  void validate(String taskKey, String taskTitle, TaskUserSolution solution, TaskShower taskShower, Project project, AdvertisementDialog dialog);

  /**
   * Sends the current solution of the task to the server for a style check.
   *
   * @param taskKey    is a task key.
   * @param taskTitle  is the task title.
   * @param solution   is a task user solution.
   * @param taskShower is an object for showing the results.
   * @param project    is a project object.
   * @param dialog     is an advertisement dialog.
   */
  void checkStyle(String taskKey, String taskTitle, TaskUserSolution solution, TaskShower taskShower, Project project, AdvertisementDialog dialog);

  /**
   * Retrieves the task instance by taskKey.
   *
   * @param taskKey is a task key.
   * @return the {@link TaskInfo} object corresponding to the task.
   */
  TaskInfo getTask(String taskKey);


  /**
   * Reads a web resource from the server as a stream.
   *
   * @param resourcePath is a path to the resource on the server.
   * @return an {@link InputStream} of the resource.
   */
  InputStream getWebResourceAsStream(String resourcePath);

  /**
   * Sends a task activity event to the server.
   *
   * @param taskKey  is the key of an open task.
   * @param isActive is true when the user was active since the last event.
   */
  void sendEvent(String taskKey, boolean isActive);

  /**
   * Checks if the server is being updated at the moment.
   *
   * @return true if the server is being updated now.
   */
  boolean isServerUpdatesNow();
}
