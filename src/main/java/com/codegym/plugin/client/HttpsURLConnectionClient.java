package com.codegym.plugin.client;

import com.codegym.plugin.CodeGymTasksProjectComponent;
import com.codegym.plugin.CodeGymUtil;
import com.codegym.plugin.Configuration;
import com.codegym.plugin.NotificationCenter;
import com.codegym.plugin.callback.StyleCheckCallback;
import com.codegym.plugin.callback.TaskShower;
import com.codegym.plugin.callback.ValidationCallback;
import com.codegym.plugin.dialog.AdvertisementDialog;
import com.codegym.plugin.dto.statistic.TaskActionType;
import com.codegym.plugin.dto.statistic.TaskEventManageInfo;
import com.codegym.plugin.dto.statistic.TaskEventSource;
import com.codegym.plugin.dto.task.TaskInfo;
import com.codegym.plugin.dto.task.common.TaskTemplateInfo;
import com.codegym.plugin.dto.task.common.TaskUserSolution;
import com.codegym.plugin.dto.task.error.JarErrorCode;
import com.codegym.plugin.dto.task.question.QuestionFullInfo;
import com.codegym.plugin.dto.user.UserInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.util.net.HttpConfigurable;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends AbstractRestApiClient, which supplies cookieStore and loggedInAlready; one instance
 * holds the session cookie and the cached API base URL for all its calls.
 */
public class HttpsURLConnectionClient extends AbstractRestApiClient {

    private static final Logger logger = LoggerFactory.getLogger(HttpsURLConnectionClient.class);

    /**
     * Session cookie in header form, e.g. "JSESSIONID=ab12", cut at the first semicolon. It is
     * assigned only in login and is added by configureConnection to every request; it stays null
     * until a login reply carries the cookie.
     */
    private String cookieJSESSIONID;
    /**
     * API base URL, read on the first configureConnection call and reused afterwards; it stays
     * null if the property is missing, and the lookup is then repeated on each call.
     */
    private String codeGymApi;

    /**
     * Has JVM-wide side effects: it changes a system property and replaces the default
     * Authenticator, so each new instance replaces the authenticator of the one before with one
     * built from the proxy settings current at that moment.
     */
    public HttpsURLConnectionClient() {
        // An empty value for jdk.http.auth.tunneling.disabledSchemes lets Basic authentication be
        // used when tunnelling HTTPS through a proxy, which the JDK disables by default.
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        final HttpConfigurable proxyConfigurable = HttpConfigurable.getInstance();
        // Host and port are captured once here, so later changes to the IDE proxy settings are not
        // seen by the authenticator built below.
        final String proxyHost = proxyConfigurable.PROXY_HOST;
        final int proxyPort = proxyConfigurable.PROXY_PORT;
        String loginName = "";
        try {
            // Looked up reflectively; if the method is absent, invoke fails, or it returns null so
            // toString throws, control moves to the field lookup in the catch.
            Method method = HttpConfigurable.class.getDeclaredMethod("getProxyLogin");
            loginName = method.invoke(proxyConfigurable).toString();
        } catch (Exception e) {

            try {
                // Fall back to the field when the getter is not available
                Field field = HttpConfigurable.class.getDeclaredField("PROXY_LOGIN");
                // setAccessible lets a non-public field be read; if this also fails, loginName
                // stays empty and only an error is logged.
                field.setAccessible(true);
                loginName = field.get(proxyConfigurable).toString();
            } catch (Exception ex) {
                logger.error("Error while getting the proxy login from HttpConfigurable.");
            }
        }
        String pass = "";
        try {
            pass = proxyConfigurable.getPlainProxyPassword();
        } catch (Exception e) {
            logger.error("Error while getting the proxy password from HttpConfigurable.");
        }
        // A null password becomes an empty string so toCharArray in the authenticator cannot
        // throw.
        if (pass == null) {
            pass = "";
        }
        // Effectively final copies are needed because the anonymous Authenticator captures them.
        final String finalLoginName = loginName;
        final String finalPass = pass;
        Authenticator authenticator = new Authenticator() {
            public PasswordAuthentication getPasswordAuthentication() {
                // Credentials are handed out only to the configured proxy host and port, never to
                // the target server or another proxy.
                if ((getRequestorType() == RequestorType.PROXY) && (getRequestingHost().equalsIgnoreCase(proxyHost)) && (proxyPort == getRequestingPort())) {
                    logger.info("Authenticator used.");
                    return new PasswordAuthentication(finalLoginName, finalPass.toCharArray());
                }
                // For every other request the base class answer is returned, which is null, so no
                // credentials are offered.
                return super.getPasswordAuthentication();
            }
        };
        // setDefault is global: every URLConnection in the JVM that needs authentication consults
        // this authenticator, not just this client's.
        Authenticator.setDefault(authenticator);
    }

    /**
     * Probes plain HTTP first, then HTTPS to the configured site URL. Both probes bypass
     * configureConnection, so no session cookie or JSON headers are sent.
     */
    @Override
    public boolean testConnection() {
        // Check HTTP connection
        HttpURLConnection conn = null;
        boolean resultHttp;
        try {
            URL url = new URL("http://tasks-portal.example");
            conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            // The HTTP probe counts as reachable only on a 301 redirect; any other status or an
            // exception gives false.
            resultHttp = (HttpURLConnection.HTTP_MOVED_PERM == conn.getResponseCode());
        } catch (Exception e) {
            logger.error("Error while checking the HTTP connection with the server", e);
            resultHttp = false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        logger.info("resultHttp = " + resultHttp);

        // Check HTTPS connection
        HttpsURLConnection connection = null;
        boolean resultHttps;
        try {
            URL url = new URL(Configuration.getProperties().getString("codegym.cc"));
            connection = (HttpsURLConnection) url.openConnection();
            connection.connect();
            // getInputStream throws IOException for a 4xx or 5xx status, which lands in the catch
            // and yields false.
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8")));
            resultHttps = (HttpURLConnection.HTTP_OK == connection.getResponseCode());
            logger.info("Using proxy = " + connection.usingProxy());
            in.close();
        } catch (Exception e) {
            logger.error("Error while checking the HTTPS connection with the server", e);
            resultHttps = false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        logger.info("resultHttps = " + resultHttps);
        // Only the HTTPS result decides the return value; resultHttp is just logged.
        return resultHttps;
    }

    /**
     * Returns true at once, after refreshing user info, when a session already exists. Otherwise
     * it obtains the secret key, asking through a dialog if none is set, posts it, maps 400 and
     * 407 to error dialogs, extracts the session cookie and refreshes user info. Every failure
     * path shows an error dialog and returns false.
     */
    @Override
    public boolean login(final Project codeGymProject) {
        if (loggedInAlready(codeGymProject)) {
            refreshUserInfo(codeGymProject);
            return true;
        }
        CodeGymUtil.setCodeGymSecretKey(codeGymProject);
        HttpsURLConnection connection = null;
        try {
            connection = configureConnection("/auth/login/secret", HttpMethod.POST);
            AuthLoginInfo loginInfo = new AuthLoginInfo();
            loginInfo.secretKey = RestApiClientFactory.CLIENT.getSecretKey();
            // A null or empty key triggers the dialog; the key entered is stored on the shared
            // client before the request is sent.
            if (loginInfo.secretKey == null || loginInfo.secretKey.isEmpty()) {
                String secretKey = CodeGymUtil.getSecretKeyFromDialog();
                RestApiClientFactory.CLIENT.setSecretKey(secretKey);
                CodeGymUtil.setCodeGymSecretKey(codeGymProject);
                loginInfo.secretKey = secretKey;
            }
            ObjectMapper objectMapper = new ObjectMapper();
            final String jsonBody = objectMapper.writeValueAsString(loginInfo);
            // setDoOutput must be set before getOutputStream, and writing the body already sends
            // the request. The later connect() does nothing on a connection that is already
            // connected.
            connection.setDoOutput(true);
            final DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.write(jsonBody.getBytes(Charset.forName("UTF-8")));
            outputStream.flush();
            outputStream.close();
            connection.connect();
            final int responseCode = connection.getResponseCode();
            logger.info("responseCode = " + responseCode);
            // 400 is read as a wrong secret key and 407 as rejected proxy credentials; any other
            // status falls through to cookie handling.
            if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                String message = "Sign-in error. Be sure the secret key is correct.";
                Messages.showErrorDialog(message, "Error");
                logger.warn(message);
                // Only the in-memory key is reset
                RestApiClientFactory.CLIENT.setSecretKey(null);
                return false;
            }
            if (responseCode == HttpURLConnection.HTTP_PROXY_AUTH) {
                String message = "Sign-in error. Be sure the host, port, and proxy username and/or password are correct.";
                Messages.showErrorDialog(message, "Error");
                logger.warn(message);
                // Only the in-memory key is reset
                RestApiClientFactory.CLIENT.setSecretKey(null);
                return false;
            }
            // Example: the header "JSESSIONID=ab12; Path=/; Secure" becomes "JSESSIONID=ab12". If
            // several Set-Cookie lines contain the name, the last one wins.
            List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
            String cookieJSESSIONID = "";
            if (cookies != null) {
                for (String c : cookies) {
                    if (c.contains("JSESSIONID")) {
                        cookieJSESSIONID = c.substring(0, c.indexOf(";"));
                    }
                }
            }
            // Sign-in fails here only when the reply has no session cookie and none was kept from
            // an earlier login; in every other case an existing cookie stays in use.
            if (cookieJSESSIONID.length() == 0 && this.cookieJSESSIONID == null) {
                String message = "Sign-in error.";
                logger.warn(message + " cookieJSESSIONID = " + cookieJSESSIONID);
                Messages.showErrorDialog(message, "Error");
                return false;
            }
            if (cookieJSESSIONID.length() != 0) {
                this.cookieJSESSIONID = cookieJSESSIONID;

                try {
                    // The cookie value is the text after '=', e.g. "ab12" from "JSESSIONID=ab12".
                    // It is stored both in the project and in cookieStore. A failure here is only
                    // logged, because the field was already set above.
                    Cookie cookie = new BasicClientCookie("JSESSIONID", cookieJSESSIONID.substring(cookieJSESSIONID.indexOf('=') + 1));
                    CodeGymUtil.setSession(codeGymProject, cookie.getValue());

                    cookieStore.addCookie(cookie);
                    logger.info("JSESSIONID OK");
                } catch (Exception e) {
                    logger.error("Error while writing cookies to CookieStore.");
                }
            }
        } catch (Exception e) {
            String message = "Error while signing in. Be sure you have a network connection and try again.";
            logger.error(message + " : " + e);
            Messages.showErrorDialog(message, "Error");
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after a successful exchange, so the user info request already carries the
        // new cookie.
        refreshUserInfo(codeGymProject);
        return true;
    }

    /**
     * Posts a reset. The status is only logged and the body is read and discarded; failures are
     * logged without telling the user.
     */
    @Override
    public void resetTask(String taskKey) {
        HttpsURLConnection connection = null;
        try {
            // Example: taskKey "1234" gives the path /tasks/task1234/reset?profile=PLUGIN,
            // appended to the API base URL.
            connection = configureConnection("/tasks/task" + taskKey + "/reset?profile=PLUGIN", HttpMethod.POST);
            connection.setDoInput(true);
            connection.connect();
            int responseCode = connection.getResponseCode();
            logger.info("responseCode = " + responseCode);
            // readResponse throws for an error status, which ends in the catch the same way as a
            // network failure.
            readResponse(connection);
        } catch (Exception e) {
            String message = "Error while resetting task progress. Be sure you have a network connection and try again.";
            logger.error(message + " : " + e.getClass().getName());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public TaskInfo[] getFilteredTasks(String parameters) {
        HttpsURLConnection connection = null;
        try {
            connection = configureConnection("/tasks?" + parameters, HttpMethod.GET);
            connection.connect();
            int responseCode = connection.getResponseCode();
            logger.info("responseCode = " + responseCode);
            // A non-200 reply makes readResponse throw, so it shows the same notification as a
            // lost connection and the method returns null.
            String response = readResponse(connection);
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.readValue(response, TaskInfo[].class);
        } catch (Exception e) {
            String message = "Error while retrieving the task list with the filter. Be sure you have a network connection and try again.";
            logger.error(message + " : " + e.getClass().getName());
            NotificationCenter.showErrorMessage(message, "Error");
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public TaskTemplateInfo getTaskTemplateInfo(String taskKey) {
        HttpsURLConnection connection = null;
        try {
            connection = configureConnection("/tasks/task" + taskKey + "/files?profile=PLUGIN", HttpMethod.GET);
            connection.connect(); // Here the Internet must be active
            int responseCode = connection.getResponseCode();
            logger.info("responseCode = " + responseCode);
            String response;
            // For a non-200 status the error body is read, because the server's error JSON is
            // parsed into the same TaskTemplateInfo type. checkTaskTemplateErrorCode then decides
            // from the parsed object whether it is returned or null is.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                response = readResponse(connection);
            } else {
                response = readErrorResponse(connection);
            }
            ObjectMapper objectMapper = new ObjectMapper();
            TaskTemplateInfo result = objectMapper.readValue(response, TaskTemplateInfo.class);
            if (checkTaskTemplateErrorCode(result)) {
                return result;
            } else {
                return null;
            }
        } catch (Exception e) {
            String message = "Error while downloading the code template. Be sure you have a network connection and try again.";
            logger.error(message + " : " + e.getClass().getName());
            NotificationCenter.showErrorMessage(message, "Error");
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public QuestionFullInfo getFilesFromQuestion(String questionKID) {
        HttpsURLConnection connection = null;
        try {
            connection = configureConnection("/questions/question" + questionKID + "?profile=PLUGIN", HttpMethod.GET);
            connection.connect(); // Here the Internet must be active
            int responseCode = connection.getResponseCode();
            logger.info("responseCode = " + responseCode);
            String response;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                response = readResponse(connection);
            } else {
                response = readErrorResponse(connection);
            }
            ObjectMapper objectMapper = new ObjectMapper();
            QuestionFullInfo result = objectMapper.readValue(response, QuestionFullInfo.class);
            // The parsed body, whether from a success or an error reply, goes to
            // checkQuestionResponse, which decides if it is returned or null is.
            if (checkQuestionResponse(result)) {
                return result;
            } else {
                return null;
            }
        } catch (Exception e) {
            String message = "Error while downloading user files from the question.";
            logger.error(message + " : " + e.getClass().getName());
            NotificationCenter.showErrorMessage(message, "Error");
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Shows the dialog, posts the solution as JSON on the calling thread, then hands the reply to
     * ValidationCallback on a pooled thread. The method returns before the result is known.
     */
    @Override
    public void validate(final String taskKey, final String taskTitle, final TaskUserSolution taskUserSolution,
                         final TaskShower taskShower, final Project project, final AdvertisementDialog advertisementDialog) {
        HttpsURLConnection connection = null;
        final HttpsURLConnection finalConnection;
        // The callback is created before the try so the pooled reader can use it even when sending
        // fails.
        final ValidationCallback callback = new ValidationCallback(logger, taskShower, project, advertisementDialog, taskTitle);
        try {
            advertisementDialog.show();
            connection = configureConnection("/tasks/task" + taskKey + "/validations?profile=PLUGIN", HttpMethod.POST);
            connection.setDoInput(true);
            ObjectMapper objectMapper = new ObjectMapper();
            // No connect() call follows, because getOutputStream connects and writing the body
            // sends the request.
            final String jsonBody = objectMapper.writeValueAsString(taskUserSolution);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            final DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.write(jsonBody.getBytes(Charset.forName("UTF-8")));
            outputStream.flush();
            // A send failure is only logged here; what the user sees is left to the pooled reader
            // and its callback.
            outputStream.close();
        } catch (Exception e) {
            String message = "Error while sending the task for verification.";
            logger.error(message + " : " + e.getClass().getName());
        } finally {
            // The response is read on a pooled thread, so the Swing thread stays free while the
            // portal checks the solution and the dialog stays up until the callback closes it. If
            // sending failed, connection may still be null, and getResponseCode then throws
            // NullPointerException, which is routed to callback.failed; the null check in finally
            // keeps disconnect from failing again.
            finalConnection = connection;
            ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int responseCode = finalConnection.getResponseCode();
                        String response;
                        // Both success and error bodies reach manualComplete together with the
                        // status code, so the callback can tell a passed check from a rejected
                        // one.
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            response = readResponse(finalConnection);
                        } else {
                            response = readErrorResponse(finalConnection);
                        }
                        callback.manualComplete(responseCode, response);
                    } catch (Exception e) {
                        String message = "Error while reading the response after sending the task for verification. Be sure you have a network connection and try again.";
                        callback.failed(e);

                        logger.error(message + " : " + e.getClass().getName());
                    } finally {
                        if (finalConnection != null) {
                            finalConnection.disconnect();
                        }
                    }
                }
            });
        }
    }


    /**
     * Follows the same flow as validate, but posts to the stylechecks path and reports through
     * StyleCheckCallback, including the send-failure path through callback.failed.
     */
    @Override
    public void checkStyle(final String taskKey, final String taskTitle,  final TaskUserSolution taskUserSolution,
                           final TaskShower taskShower, final Project project, final AdvertisementDialog advertisementDialog) {
        HttpsURLConnection connection = null;
        final HttpsURLConnection finalConnection;
        final StyleCheckCallback callback = new StyleCheckCallback(logger, taskShower, project, advertisementDialog, taskTitle);
        try {
            advertisementDialog.show();
            connection = configureConnection("/tasks/task" + taskKey + "/stylechecks?profile=PLUGIN", HttpMethod.POST);
            connection.setDoInput(true);
            ObjectMapper objectMapper = new ObjectMapper();
            final String jsonBody = objectMapper.writeValueAsString(taskUserSolution);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            final DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.write(jsonBody.getBytes(Charset.forName("UTF-8")));
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            String message = "Error while sending the task for a code style check. Be sure you have a network connection and try again.";
            logger.error(message + " : " + e.getClass().getName());
        } finally {
            // connection is reassigned above, so it is copied into a final local that the Runnable
            // is allowed to capture.
            finalConnection = connection;
            ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int responseCode = finalConnection.getResponseCode();
                        String response;
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            response = readResponse(finalConnection);
                        } else {
                            response = readErrorResponse(finalConnection);
                        }
                        callback.manualComplete(responseCode, response);
                    } catch (Exception e) {
                        String message = "Error while reading the response after sending the task for a code style check. Be sure you have a network connection and try again.";
                        callback.failed(e);
                        logger.error(message + " : " + e.getClass().getName());
                    } finally {
                        if (finalConnection != null) {
                            finalConnection.disconnect();
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches one task. An error body is parsed as TaskInfo too, and its code field marks a task
     * that was not found or is unavailable; both show a notification and return null.
     */
    @Override
    public TaskInfo getTask(final String taskKey) {
        HttpsURLConnection connection = null;
        try {
            connection = configureConnection("/tasks/task" + taskKey, HttpMethod.GET);
            connection.connect(); // Here the Internet must be active
            int responseCode = connection.getResponseCode();
            logger.info("responseCode = " + responseCode);
            String response;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                response = readResponse(connection);
            } else {
                response = readErrorResponse(connection);
            }
            ObjectMapper objectMapper = new ObjectMapper();
            TaskInfo result = objectMapper.readValue(response, TaskInfo.class);
            if (JarErrorCode.TASK_NOT_FOUND.equals(result.code)) {
                String message = "Task not found";
                logger.warn(message);
                NotificationCenter.showErrorMessage(message, "Error");
                return null;
            } else if (JarErrorCode.TASK_UNAVAILABLE.equals(result.code)) {
                String message = "The task is not available.";
                logger.warn(message);
                NotificationCenter.showErrorMessage(message, "Error");
                return null;
            }
            return result;
        } catch (Exception e) {
            // Network and parse failures are only logged, with no notification, unlike the
            // code-based errors above.
            String message = "Error while downloading the task. Be sure you have a network connection and try again.";
            logger.error(message + " : " + e.getClass().getName());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public InputStream getWebResourceAsStream(String resource) {
        HttpsURLConnection connection = null;
        InputStream inputStream;
        try {
            connection = configureConnection(resource, HttpMethod.GET);
            connection.connect(); // Here the Internet must be active
            int responseCode = connection.getResponseCode();
            logger.info("responseCode = " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
            } else {
                // getErrorStream returns null when the reply has no error body; copyInputStream
                // then throws and the catch handles it.
                inputStream = connection.getErrorStream();
            }
            // The copy has to happen inside the try, since finally disconnects before the caller
            // could read the live stream.
            return copyInputStream(inputStream);
        } catch (Exception e) {
            processExceptionGetWebResource(resource, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only through the catch, so every failure returns null after
        // processExceptionGetWebResource has handled it.
        return null;
    }

    @Override
    public void sendEvent(String taskKey, boolean isActive) {
        HttpsURLConnection connection = null;
        try {
            // A null task key sends nothing; the return still passes through finally, where
            // connection is null.
            if (taskKey == null) {
                return;
            }
            connection = configureConnection("/events/task", HttpMethod.POST);
            connection.setDoOutput(true);
            TaskEventManageInfo info = new TaskEventManageInfo();
            info.actionType = TaskActionType.ACTIVE;
            info.taskId = taskKey;
            info.eventSource = TaskEventSource.PLUGIN;
            info.isActive = isActive;
            Calendar calendar = Calendar.getInstance();
            // Offset in hours including daylight saving time: ZONE_OFFSET 3,600,000 ms plus
            // DST_OFFSET 3,600,000 ms gives 7,200,000 / 3,600,000 = 2.0. The factor 1.0 forces
            // floating-point division, so a +5:30 zone gives 5.5 instead of 5.
            double zoneOffset = 1.0 * (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / (1000 * 60 * 60);
            info.zoneOffset = zoneOffset;
            ObjectMapper objectMapper = new ObjectMapper();
            final String jsonBody = objectMapper.writeValueAsString(info);
            final DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.write(jsonBody.getBytes(Charset.forName("UTF-8")));
            outputStream.flush();
            outputStream.close();
            // The body write has already sent the request; getResponseCode below waits for the
            // reply, whose status is only logged.
            connection.connect();
            final int responseCode = connection.getResponseCode();
            logger.info("responseCode = " + responseCode);
        } catch (Exception e) {
            processExceptionSendEvent(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public boolean isServerUpdatesNow() {
        HttpsURLConnection connection = null;
        boolean result = false;
        try {
            URL url = new URL(Configuration.getProperties().getString("codegym.cc"));
            connection = (HttpsURLConnection) url.openConnection();
            connection.connect();
            int responseCode = connection.getResponseCode();
            // Only non-200 replies are inspected; if there is no error body, readErrorResponse
            // throws, which also gives true.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String response = readErrorResponse(connection);
                if (responseCode == HttpURLConnection.HTTP_BAD_GATEWAY && response.contains("<title>Server update</title>")) {
                    result = true;
                }
            }
        } catch (Exception e) {
            String message = "Error while checking server availability.";
            logger.error(message + " : " + e.getClass().getName());
            result = true;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Every API call goes through here. It resolves the URL and sets the method, JSON headers, no
     * caching, a 40-second connect timeout, and the session cookie if login has stored one. The
     * connection comes back unconnected, so callers can still enable output before sending.
     */
    private HttpsURLConnection configureConnection(String suffix, HttpMethod method) throws IOException {
        if (codeGymApi == null) {
            codeGymApi = Configuration.getProperties().getStringWithAppendedHost("codegym.rest.api.host");
        }
        // A missing base URL is only logged; a relative suffix then yields a URL starting with
        // "null", and new URL throws MalformedURLException to the caller.
        if (codeGymApi == null) {
            logger.error("codeGymApi not read from the properties file.");
        }

        String url;
        // Example: "/me" becomes the base URL plus "/me", while a suffix beginning with "https:"
        // is used unchanged.
        if (suffix != null && suffix.startsWith("http")) {
            // suffix is a full address URL
            url = suffix;
        } else {
            url = codeGymApi + suffix;
        }

        // The cast requires an https address; an http URL makes it throw ClassCastException.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method.name());
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("charset", "utf-8");
        connection.setUseCaches (false);
        // No read timeout is set, so reading a reply can block as long as the server takes to
        // answer.
        connection.setConnectTimeout(40000);
        if (cookieJSESSIONID != null) {
            connection.setRequestProperty("Cookie", cookieJSESSIONID);
        }
        return connection;
    }

    /**
     * readLine strips line breaks and nothing is put back between lines, so the body comes back as
     * one line. getInputStream throws IOException for a 4xx or 5xx status, which is why callers
     * switch to readErrorResponse first.
     */
    private String readResponse(HttpsURLConnection connection) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8")));
        String inputLine;
        StringBuilder response = new StringBuilder();
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        return response.toString();
    }

    /**
     * Reads getErrorStream instead, which is null when the reply has no error body;
     * InputStreamReader then throws NullPointerException, left to the caller's catch.
     */
    private String readErrorResponse(HttpsURLConnection connection) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream(), Charset.forName("UTF-8")));
        String inputLine;
        StringBuilder response = new StringBuilder();
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        return response.toString();
    }

    /**
     * Requests /me only when the project's stored user info is missing or lacks id, level or key.
     * It stores the answer only if all three are present, and every failure is logged and
     * otherwise ignored.
     */
    private void refreshUserInfo(Project codeGymProject) {
        HttpsURLConnection connection = null;
        try {
            // A null project, or one without the tasks component, leaves nothing to update.
            if (codeGymProject == null || !codeGymProject.hasComponent(CodeGymTasksProjectComponent.class)) {
                return;
            }
            CodeGymTasksProjectComponent projectComponent =
                    codeGymProject.getComponent(CodeGymTasksProjectComponent.class);
            UserInfo info = projectComponent.getUserInfo();

            // Send only if info is null or any essential param is null
            if (info != null && info.id != null && info.level != null
                    && info.key != null) {
                return;
            }
            connection = configureConnection("/me", HttpMethod.GET);
            // getResponseCode connects implicitly, so no connect() call is needed here.
            int responseCode = connection.getResponseCode();
            logger.info("responseCode = " + responseCode);
            if (HttpURLConnection.HTTP_OK == responseCode) {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8")));
                String inputLine;
                StringBuilder response = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    // Unlike readResponse, line breaks are kept by appending "\n" after each line.
                    response.append(inputLine).append("\n");
                }
                in.close();
                ObjectMapper objectMapper = new ObjectMapper();
                UserInfo userInfo = objectMapper.readValue(response.toString(), UserInfo.class);
                if (userInfo != null && userInfo.id != null && userInfo.level != null
                        && userInfo.key != null) {
                    projectComponent.setUserInfo(userInfo);
                    logger.info("User information received.");
                }
            }
        } catch (Exception e) {
            String message = "Error while updating user information.";
            logger.error(message + " : " + e.getClass().getName());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads in 1024-byte chunks until read returns -1, so the whole body is held in memory. The
     * source stream is not closed here.
     */
    private InputStream copyInputStream(InputStream inputStream) throws IOException {
        // Copy the stream data into memory so it stays readable after the connection is closed
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = inputStream.read(buffer)) > -1) {
            byteArrayOutputStream.write(buffer, 0, len);
        }
        byteArrayOutputStream.flush();
        return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
    }

    /**
     * The constant names are passed to setRequestMethod, so each one must be a valid HTTP method
     * name.
     */
    private enum HttpMethod {
        GET,
        POST
    }
}
