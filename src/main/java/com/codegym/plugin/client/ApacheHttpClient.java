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
import com.codegym.plugin.dto.task.question.QuestionFullInfo;
import com.codegym.plugin.dto.user.UserInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.util.net.HttpConfigurable;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.ChallengeState;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inherits the secret key storage, the login check and the task and question error-code checks
 * that several methods here call before returning parsed results.
 */
public class ApacheHttpClient extends AbstractRestApiClient {
    private static final Logger logger = LoggerFactory.getLogger(ApacheHttpClient.class);
    /**
     * API base URL, fixed at construction; each endpoint path is concatenated directly onto it, so
     * it must not end with a slash the paths would duplicate.
     */
    private final String host;
    /**
     * One context is passed to every execute call, so the session cookie set by login and the
     * proxy auth cache set in createAsyncHttpClient apply to all later requests.
     */
    private final HttpClientContext httpContext = HttpClientContext.adapt(new BasicHttpContext());
    /**
     * Left null if createAsyncHttpClient throws in the constructor; only testConnection checks for
     * null, and the other methods then fail inside their try blocks with a NullPointerException.
     */
    private CloseableHttpAsyncClient httpAsyncClient;

    /**
     * The instance is created on the first call through class initialization of InstanceHolder,
     * which the JVM performs once and thread-safely.
     */
    public static ApacheHttpClient getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Any exception during setup is logged and swallowed, so construction never fails; the client
     * may then be null, or built but not started if start throws.
     */
    private ApacheHttpClient() {
        host = Configuration.getProperties().getStringWithAppendedHost("codegym.rest.api.host");

        try {
            httpAsyncClient = createAsyncHttpClient();
            logger.info("ApacheHttpClient was successfully instantiated.");
            // The async client must be started before execute accepts requests; build alone leaves
            // it inactive.
            httpAsyncClient.start();

        } catch (Exception e) {
            String logMessage = "Error while preparing the HTTP client.";
            logger.error(logMessage, e);
        }
    }

    /**
     * Tries the public getProxyLogin method first and, if that fails, reads the PROXY_LOGIN field
     * reflectively; returns an empty string when both fail, which makes the caller configure the
     * proxy without credentials.
     */
    private String getProxyLoginFromHttpConfigurable(HttpConfigurable proxyConfigurable) {
        String proxyLogin = "";

        try {

            Method method = HttpConfigurable.class.getDeclaredMethod("getProxyLogin");
            // If the method returns null, toString throws and control falls through to the field
            // lookup.
            proxyLogin = method.invoke(proxyConfigurable).toString();

        } catch (Exception e1) {

            try {

                Field field = HttpConfigurable.class.getDeclaredField("PROXY_LOGIN");
                field.setAccessible(true);
                proxyLogin = field.get(proxyConfigurable).toString();

            } catch (Exception e2) {

                logger.error("Error while getting the proxy login from HttpConfigurable.", e2.getMessage());
            }
        }

        return proxyLogin;
    }

    /**
     * Creates an asynchronous HTTP client with a given proxy.
     *
     * @return The {@code HttpAsyncClient} instance.
     * @throws Exception if proxy port is incorrect
     */
    private CloseableHttpAsyncClient createAsyncHttpClient() throws Exception {
        // Per-route connection limit is set very high and connections are kept alive using the
        // default reuse strategy, so concurrent requests to the API host are not queued by the
        // pool.
        HttpAsyncClientBuilder clientBuilder =
                HttpAsyncClients.
                        custom().
                        setMaxConnPerRoute(100000).
                        setConnectionReuseStrategy(DefaultConnectionReuseStrategy.INSTANCE);

        InetSocketAddress proxyAddress = null;
        String proxyType = "none";

        HttpConfigurable proxyConfigurable = HttpConfigurable.getInstance();

        // Asks the IDE's configured proxy selector which proxies apply to the API host; only the
        // first returned proxy is used.
        List<Proxy> proxies = proxyConfigurable.getOnlyBySettingsSelector().select(new URI(host));

        if (proxies.size() > 0) {
            Proxy proxy = proxies.get(0);
            // A direct connection proxy has a null address, so proxyAddress stays null and no
            // proxy is set on the builder.
            proxyAddress = (InetSocketAddress) proxy.address();
            proxyType = proxy.type().name();
        }

        logger.info(proxies.size() + " proxies selected. Type: " + proxyType);

        if (proxyAddress != null) {

            HttpHost proxy = new HttpHost(proxyAddress.getHostName(), proxyAddress.getPort());

            String proxyLogin = getProxyLoginFromHttpConfigurable(proxyConfigurable);

            // With an empty login the proxy is still used, but no credentials or auth cache are
            // added to the context.
            if (!proxyLogin.isEmpty()) {

                CredentialsProvider credsProvider = new BasicCredentialsProvider();

                UsernamePasswordCredentials upc =
                        new UsernamePasswordCredentials(proxyLogin, proxyConfigurable.getPlainProxyPassword());

                // Credentials are scoped to the proxy's own host and port, so they are not offered
                // to the target server.
                credsProvider.setCredentials(new AuthScope(proxy.getHostName(), proxy.getPort()), upc);

                AuthCache authCache = new BasicAuthCache();
                // Putting a basic scheme for the proxy into the auth cache makes the client send
                // proxy credentials on the first request instead of waiting for a 407 challenge.
                AuthScheme basicAuth = new BasicScheme(ChallengeState.PROXY);
                authCache.put(proxy, basicAuth);

                // Auth settings go into the shared context rather than the builder, so they take
                // effect only for requests executed with httpContext, which every method here
                // passes.
                httpContext.setAttribute(HttpClientContext.AUTH_CACHE, authCache);
                httpContext.setCredentialsProvider(credsProvider);
            }

            clientBuilder.setProxy(proxy);
        }

        // Set cookieStore in httpContext of current calling
        httpContext.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);

        // If the default SSL context cannot be created, the failure is logged and null is handed
        // to the builder.
        SSLContext sslContext = null;
        try {

            sslContext = SSLContexts.createDefault();

        } catch (Exception e) {

            logger.error("Error while receiving the SSL context.");
        }

        clientBuilder
                .setSSLContext(sslContext);

        // build returns an inactive client; the constructor starts it afterwards.
        return clientBuilder.build();
    }

    /**
     * Holder class whose static initializer creates the single instance lazily on first access.
     */
    private static class InstanceHolder {
        private static final ApacheHttpClient instance;

        static {
            instance = new ApacheHttpClient();
        }
    }

    /**
     * @return Internally tested status of connection.
     */
    @Override
    public boolean testConnection() {
        // Sends a GET to a configured site address and reports true only for status 200; any other
        // status or an exception gives false.
        boolean result = false;

        // Guards against a failed constructor, where no client was created.
        if (httpAsyncClient == null) {
            logger.warn("httpAsyncClient = null, result = " + result);
            return false;
        }

        try {

            HttpGet httpGet = new HttpGet(Configuration.getProperties().getString("codegym.cc"));
            Future<HttpResponse> futureResponse = httpAsyncClient.execute(httpGet, httpContext, null);

            // Blocks until the response arrives, because getResponseCode waits on the Future.
            int responseCode = getResponseCode(futureResponse);
            logger.info("responseCode = " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) result = true;

        } catch (Exception exception) {

            logger.error("Error while checking the connection with the server", exception);
            result = false;
        }

        logger.info("result = " + result);

        return result;
    }

    /**
     * The login. If the user is already signed in, the method initiates the update
     * of user information and exits immediately. If not, requests the secret key,
     * signs the user in and saves session ID to the IDEA property.
     *
     * @param codeGymProject The IDEA project.
     * @return Returns true if login was successful, false otherwise.
     */
    @Override
    public boolean login(Project codeGymProject) {

        // A matching secret key in the client and the project means an existing session; user info
        // is refreshed if incomplete and no request is sent.
        if (loggedInAlready(codeGymProject)) {
            // If the user has already logged in, update the info and exit
            refreshUserInfo(codeGymProject);
            return true;
        }

        try {

            AuthLoginInfo authLoginInfo = new AuthLoginInfo();
            // Runs before getSecretKey is read, so the key used below is whatever this call leaves
            // in the client.
            CodeGymUtil.setCodeGymSecretKey(codeGymProject);
            authLoginInfo.secretKey = getSecretKey();

            // Check if the secret key is absent in the properties file
            if (authLoginInfo.secretKey == null || authLoginInfo.secretKey.isEmpty()) {

                // Request the secret key and save it in the properties
                String newSecretKey = CodeGymUtil.getSecretKeyFromDialog();

                RestApiClientFactory.CLIENT.setSecretKey(newSecretKey);

                CodeGymUtil.setCodeGymSecretKey(codeGymProject);

                // Use the secret key to receive the session ID from the server
                authLoginInfo.secretKey = newSecretKey;
            }

            ObjectMapper mapper = new ObjectMapper();
            // Posts the AuthLoginInfo object as JSON; the server replies with a session cookie
            // that lands in the shared cookie store.
            HttpPost httpPost = new HttpPost(host + "/auth/login/secret");

            httpPost.addHeader("Content-Type", "application/json");
            StringEntity postEntity = new StringEntity(mapper.writeValueAsString(authLoginInfo));
            httpPost.setEntity(postEntity);
            Future<HttpResponse> futureResponse = httpAsyncClient.execute(httpPost, httpContext, null);

            // Wait for the response
            while (!futureResponse.isDone()) {
                logger.info("Waiting for server response.");
                Thread.sleep(100);
            }

            int responseCode = getResponseCode(futureResponse);
            logger.info("responseCode = " + responseCode);

            String errorMessage;

            switch (responseCode) {

                case HttpURLConnection.HTTP_OK:

                    // Save the session ID to the properties if the sign-in was successful
                    for (Cookie currentCookie : cookieStore.getCookies()) {

                        // Only a JSESSIONID cookie whose domain contains the configured site name
                        // is saved to the project; if none matches, login still counts as
                        // successful.
                        if (currentCookie.getName().equals("JSESSIONID") &&
                                currentCookie.getDomain().contains("codegym.cc")) {

                            CodeGymUtil.setSession(codeGymProject, currentCookie.getValue());

                            logger.info("JSESSIONID OK");
                        }
                    }

                    // Runs after the session cookie is in the store, so the /me request in
                    // refreshUserInfo is sent as the signed-in user.
                    refreshUserInfo(codeGymProject);

                    break;


                // Status 407 means the proxy rejected the IDE's proxy credentials, not the secret
                // key.
                case HttpURLConnection.HTTP_PROXY_AUTH:

                    errorMessage = "Proxy authentication failed. Be sure your IntelliJ IDEA settings are correct.";
                    logger.warn(errorMessage);
                    Messages.showErrorDialog(errorMessage, "Error");
                    // Clearing the key makes loggedInAlready return false on the next attempt.
                    RestApiClientFactory.CLIENT.setSecretKey(null);

                    return false;


                // Any other status clears the stored key and returns false.
                default:

                    // In case of error clear the secret key
                    RestApiClientFactory.CLIENT.setSecretKey(null);

                    // In debug mode the dialog shows the raw response body and status line;
                    // otherwise only the status code is logged.
                    if (Configuration.isDebugMode()) {
                        errorMessage = "Sign-in error!" +
                                "\n" +
                                "Response: " +
                                EntityUtils.toString(futureResponse.get().getEntity(), Charset.forName("UTF-8")) +
                                "\n" +
                                " StatusLine: " + futureResponse.get().getStatusLine().toString() + ".";

                        logger.warn(errorMessage);

                        Messages.showErrorDialog(errorMessage, "Error");

                    } else {

                        errorMessage = "Error while signing in using a secret key. Check CodeGymPlugin.properties.";
                        logger.warn(errorMessage + " Response code = " + responseCode);
                        Messages.showErrorDialog(errorMessage, "Error");
                    }

                    return false;

            }

        } catch (Exception exception) {

            // Network, serialization and interruption errors all end here with a notification and
            // false.
            String logMessage = "Error while signing in. Be sure you have a network connection and try again.";
            logger.error(logMessage, exception);

            // Show the notification dialog
            NotificationCenter.showErrorMessage(logMessage, "Error");

            return false;
        }

        // Reached only through the 200 case; every other branch returns false earlier.
        return true;

    }

    /**
     * Refreshes the user's information.
     *
     * @param codeGymProject The current project.
     */
    private void refreshUserInfo(Project codeGymProject) {

        try {

            // Without a project or its plugin component there is nowhere to store user info, so
            // the method does nothing.
            if (codeGymProject == null || !codeGymProject.hasComponent(CodeGymTasksProjectComponent.class)) return;

            // Get the info from the project plugin component
            CodeGymTasksProjectComponent projectComponent =
                    codeGymProject.getComponent(CodeGymTasksProjectComponent.class);

            UserInfo userInfo = projectComponent.getUserInfo();

            // Return if all info is ready
            if (userInfo != null && userInfo.id != null && userInfo.level != null && userInfo.key != null) return;

            ObjectMapper mapper = new ObjectMapper();
            HttpGet requestGetMe = new HttpGet(host + "/me");
            // Relies on the session cookie in the shared context to identify the user.
            Future<HttpResponse> futureResponseMe = httpAsyncClient.execute(requestGetMe, httpContext, null);

            // The status code is only logged; the body is parsed whatever the status, and a
            // non-JSON body throws into the catch below.
            logger.info("responseCode = " + getResponseCode(futureResponseMe));

            String jsonMe = EntityUtils.toString(futureResponseMe.get().getEntity());

            // Save info to the project property
            userInfo = mapper.readValue(jsonMe, UserInfo.class);

            // Info is stored only if complete, so a partial response leaves the previous info and
            // the next call tries again.
            if (userInfo != null && userInfo.id != null && userInfo.level != null && userInfo.key != null) {

                projectComponent.setUserInfo(userInfo);
                logger.info("User information received.");
            }

        } catch (Exception e) {

            String logMessage = "Error while updating user information.";
            logger.error(logMessage + " : " + e.getClass().getName());
        }
    }

    /**
     * Resets the progress of the given task.
     *
     * @param taskKey The key of the task.
     */
    @Override
    public void resetTask(String taskKey) {

        // The key is appended directly after task, so key 123 gives host/tasks/task123/reset; the
        // URI is built outside the try, so a malformed key throws to the caller.
        HttpGet httpGetReset = new HttpGet(host +
                "/tasks/task" +
                taskKey + "/reset");

        try {

            Future<HttpResponse> futureResponse = httpAsyncClient.execute(httpGetReset, httpContext, null);

            // Blocks until the server answers; the status is only logged and nothing is returned.
            int responseCode = getResponseCode(futureResponse);
            logger.info("responseCode = " + responseCode);

        } catch (Exception e) {

            String logMessage = "Error while resetting task progress.";
            logger.error(logMessage + " : " + e.getClass().getName());
        }
    }

    /**
     * Gets the filtered list of tasks from CodeGym.
     *
     * @param parameters The query parameters of task filters.
     * @return The array of retrieved tasks.
     */
    @Override
    public TaskInfo[] getFilteredTasks(String parameters) {

        // Parameters are appended unencoded after the question mark, so the caller must pass an
        // already encoded query string; an illegal character makes the HttpGet constructor throw
        // before the try.
        HttpGet httpGet = new HttpGet(host +
                "/tasks" +
                "?" +
                parameters);

        try {

            ObjectMapper mapper = new ObjectMapper();
            Future<HttpResponse> futureResponse = httpAsyncClient.execute(httpGet, httpContext, null);

            int responseCode = getResponseCode(futureResponse);
            logger.info("responseCode = " + responseCode);

            // The status is not checked; an error body that is not a JSON array fails mapping,
            // which leads to the notification and null.
            String taskJson = EntityUtils.toString(futureResponse.get().getEntity());

            return mapper.readValue(taskJson, TaskInfo[].class);

        } catch (Exception e) {

            String logMessage = "Error while retrieving the task list." +
                    " Be sure you have a network connection and try again.";
            logger.error(logMessage + " : " + e.getClass().getName());

            // Show the notification dialog
            NotificationCenter.showErrorMessage(logMessage, "Error");

            // Null, not an empty array, signals failure to the caller.
            return null;
        }
    }

    /**
     * Gets the task code template from CodeGym.
     *
     * @param taskKey The task key.
     * @return The template file from the server, or null in case of error.
     */
    @Override
    public TaskTemplateInfo getTaskTemplateInfo(String taskKey) {

        // The PLUGIN profile is sent as a query parameter on the files endpoint of the task.
        String requestSuffix = "/tasks/task" +
                taskKey +
                "/files?profile=PLUGIN";
        HttpGet get = new HttpGet(host + requestSuffix);

        try {

            ObjectMapper mapper = new ObjectMapper();
            Future<HttpResponse> futureResponse = httpAsyncClient.execute(get, httpContext, null);

            int responseCode = getResponseCode(futureResponse);
            logger.info("responseCode = " + responseCode);

            String templateJson = EntityUtils.toString(futureResponse.get().getEntity(), Charset.forName("UTF-8"));
            // The body is read as UTF-8 before Jackson maps it.
            TaskTemplateInfo taskTemplateInfo = mapper.readValue(templateJson, TaskTemplateInfo.class);

            // Check for errors
            if (!checkTaskTemplateErrorCode(taskTemplateInfo)) return null;

            // Reached only when the error code is neither task-not-found nor task-unavailable;
            // those cases already showed their own dialog.
            return taskTemplateInfo;

        } catch (Exception e) {

            String logMessage = "Error while downloading the code template. " +
                    "Be sure you have a network connection and try again.";
            logger.error(logMessage + " : " + e.getClass().getName());

            // Show the notification dialog
            NotificationCenter.showErrorMessage(logMessage, "Error");

            return null;
        }
    }

    /**
     * Gets the files from the given question from CodeGym.
     *
     * @param questionKID The question ID.
     * @return The {@code QuestionFullInfo} object containing user files.
     */
    @Override
    public QuestionFullInfo getFilesFromQuestion(String questionKID) {

        // Same concatenation pattern as tasks: the question ID is appended directly after
        // question.
        HttpGet get = new HttpGet(host +
                "/questions/question" +
                questionKID + "?profile=PLUGIN");

        try {

            ObjectMapper mapper = new ObjectMapper();
            Future<HttpResponse> futureResponse = httpAsyncClient.execute(get, httpContext, null);

            int responseCode = getResponseCode(futureResponse);
            logger.info("responseCode = " + responseCode);

            String questionJson = EntityUtils.toString(futureResponse.get().getEntity(), Charset.forName("UTF-8"));
            QuestionFullInfo questionFullInfo = mapper.readValue(questionJson, QuestionFullInfo.class);

            // Returns null when the question is not found or its type is unknown or missing; the
            // check has already shown a dialog.
            if (!checkQuestionResponse(questionFullInfo)) return null;

            return questionFullInfo;

        } catch (Exception e) {

            String logMessage = "Error while downloading user files from the question.";
            logger.error(logMessage + " : " + e.getClass().getName());

            // Show the notification dialog
            NotificationCenter.showErrorMessage(logMessage, "Error");

            return null;
        }
    }

    /**
     * Runs task validation on CodeGym.
     *
     * @param taskKey                  The task key.
     * @param taskTitle                The task title.
     * @param taskUserSolution         The JSON object holding the task solution.
     * @param taskShower               The object that shows the result after the server response.
     * @param codeGymProject           The current CodeGym project.
     * @param advertisementInputDialog The advertisement dialog.
     */
    @Override
    public void validate(String taskKey,
                         String taskTitle,
                         TaskUserSolution taskUserSolution,
                         TaskShower taskShower,
                         Project codeGymProject,
                         AdvertisementDialog advertisementInputDialog) {

        // Unlike the GET methods, the request is not awaited; ValidationCallback receives the
        // response on the client's I/O thread.
        try {

            HttpPost postValidatePrototype =
                    new HttpPost(host + "/tasks/task" + taskKey +
                            "/validations");

            ObjectMapper mapper = new ObjectMapper();

            postValidatePrototype.addHeader("Content-Type", "application/json");

            // Make a JSON string and add it to the POST entity
            String taskUserSolutionJson = mapper.writeValueAsString(taskUserSolution);
            // The solution JSON is encoded as UTF-8 so non-ASCII source text reaches the server
            // intact.
            StringEntity postEntity = new StringEntity(taskUserSolutionJson, Charset.forName("UTF-8"));

            postValidatePrototype.setEntity(postEntity);

            // execute returns at once; the callback gets the project, task title and dialog so it
            // can act on the result after the response arrives.
            httpAsyncClient.execute(postValidatePrototype,
                    httpContext,
                    new ValidationCallback(
                            logger,
                            taskShower,
                            codeGymProject,
                            advertisementInputDialog,
                            taskTitle));

            // The dialog is shown only after the request is submitted, so the response may arrive
            // while it is on screen.
            advertisementInputDialog.show();

        } catch (Exception e) {

            String logMessage = "Error during task verification." +
                    " Be sure you have a network connection and try again.";
            logger.error(logMessage + " : " + e.getClass().getName());

            // Show the notification dialog
            NotificationCenter.showErrorMessage(logMessage, "Error");
        }
    }

    /**
     * Runs code style check on CodeGym.
     *
     * @param taskKey                  The taskKey key.
     * @param taskTitle                The task title.
     * @param taskUserSolution         The JSON object holding the task solution.
     * @param taskShower               The object that shows the result after the server response.
     * @param codeGymProject           The current CodeGym project.
     * @param advertisementInputDialog The advertisement dialog.
     */
    @Override
    public void checkStyle(String taskKey,
                           String taskTitle,
                           TaskUserSolution taskUserSolution,
                           TaskShower taskShower,
                           Project codeGymProject,
                           AdvertisementDialog advertisementInputDialog) {

        try {

            // Same flow as validate but posted to the stylechecks endpoint and handled by
            // StyleCheckCallback.
            HttpPost postStyleCheckPrototype = new HttpPost(host +
                    "/tasks/task" + taskKey +
                    "/stylechecks");

            ObjectMapper mapper = new ObjectMapper();

            postStyleCheckPrototype.addHeader("Content-Type", "application/json");

            // Make a JSON string and add it to the POST entity
            String taskUserSolutionJson = mapper.writeValueAsString(taskUserSolution);
            StringEntity postEntity = new StringEntity(taskUserSolutionJson, Charset.forName("UTF-8"));

            postStyleCheckPrototype.setEntity(postEntity);

            httpAsyncClient.execute(postStyleCheckPrototype,
                    httpContext,
                    new StyleCheckCallback(
                            logger,
                            taskShower,
                            codeGymProject,
                            advertisementInputDialog,
                            taskTitle));

            // Shown after submission, as in validate, so the style check runs while the dialog is
            // displayed.
            advertisementInputDialog.show();

        } catch (Exception e) {

            String logMessage = "Error while checking code style. " +
                    "Be sure you have a network connection and try again.";
            // Only the exception message is logged, while the user sees the generic network text.
            logger.error(e.getMessage());

            // Show the notification dialog
            NotificationCenter.showErrorMessage(logMessage, "Error");
        }
    }

    /**
     * Downloads task info from CodeGym.
     *
     * @param taskKey The task key.
     * @return The task info received from the server.
     */
    @Override
    public TaskInfo getTask(String taskKey) {

        // Fetches one task's info; on failure it logs and returns null without showing a
        // notification.
        HttpGet get = new HttpGet(host + "/tasks/task" + taskKey);

        try {

            ObjectMapper mapper = new ObjectMapper();
            Future<HttpResponse> futureResponse = httpAsyncClient.execute(get, httpContext, null);

            int responseCode = getResponseCode(futureResponse);
            logger.info("responseCode = " + responseCode);

            String taskJson = EntityUtils.toString(futureResponse.get().getEntity());

            return mapper.readValue(taskJson, TaskInfo.class);

        } catch (Exception e) {

            String logMessage = "Error while downloading the task. Be sure you have a network connection and try again.";
            logger.error(logMessage + " : " + e.getClass().getName());

            return null;
        }
    }

    /**
     * Fetches an arbitrary absolute URL, not a path under the API base, through the same context
     * and proxy settings.
     */
    @Override
    public InputStream getWebResourceAsStream(String resource) {

        HttpGet get = new HttpGet(resource);

        try {

            Future<HttpResponse> futureResponse = httpAsyncClient.execute(get, httpContext, null);

            int responseCode = getResponseCode(futureResponse);
            logger.info("responseCode = " + responseCode);

            // Returns the entity content stream unread, so the caller consumes the body.
            return futureResponse.get().getEntity().getContent();

        } catch (Exception e) {

            // Delegates logging to the base class helper, which includes the resource and
            // exception class name.
            processExceptionGetWebResource(resource, e);

            return null;
        }
    }

    /**
     * Sends task activation events to the server.
     *
     * @param taskKey  The task key.
     * @param isActive The active state (the tab is active in the project).
     */
    @Override
    public void sendEvent(String taskKey, boolean isActive) {

        try {

            // A null key sends nothing; the return sits inside the try but cannot throw.
            if (taskKey == null) return;

            // Make task managing info object
            TaskEventManageInfo taskEventManageInfo = new TaskEventManageInfo();
            taskEventManageInfo.actionType = TaskActionType.ACTIVE;
            taskEventManageInfo.taskId = taskKey;
            taskEventManageInfo.eventSource = TaskEventSource.PLUGIN;
            taskEventManageInfo.isActive = isActive;

            // Get the time zone
            Calendar calendar = Calendar.getInstance();

            // Get zone offset in milliseconds and convert to hours
            double zoneOffsetHours = 1.0 * (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / (1000 * 60 * 60);

            // The offset is in hours as a fraction: standard offset 3600000 ms plus DST 3600000 ms
            // gives 7200000 / 3600000 = 2.0, and a half-hour zone gives for example 5.5, which is
            // why 1.0 forces floating-point division.
            taskEventManageInfo.zoneOffset = zoneOffsetHours;

            ObjectMapper mapper = new ObjectMapper();
            HttpPost httpPost = new HttpPost(host
                    + "/events"
                    + "/task");

            httpPost.addHeader("Content-Type", "application/json");
            StringEntity postEntity = new StringEntity(mapper.writeValueAsString(taskEventManageInfo));
            httpPost.setEntity(postEntity);
            Future<HttpResponse> futureResponse = httpAsyncClient.execute(httpPost, httpContext, null);

            // Blocks until the server acknowledges; the status is only logged.
            int responseCode = getResponseCode(futureResponse);
            logger.info("responseCode = " + responseCode);

        } catch (Exception e) {

            processExceptionSendEvent(e);
        }
    }

    /**
     * Detects a maintenance page: returns false unless the site answers 502 Bad Gateway and the
     * body contains the server update page title.
     */
    @Override
    public boolean isServerUpdatesNow() {

        try {

            HttpGet httpGet = new HttpGet(Configuration.getProperties().getString("codegym.cc"));
            Future<HttpResponse> futureResponse = httpAsyncClient.execute(httpGet, httpContext, null);

            int responseCode = getResponseCode(futureResponse);

            // The Future is already complete after getResponseCode, so this get returns
            // immediately.
            HttpResponse response = futureResponse.get();

            InputStream inputStream = response.getEntity().getContent();
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(inputStream, Charset.forName("UTF-8")));
            StringBuilder result = new StringBuilder();
            String line = "";
            // Lines are joined without separators; the title check only needs the substring.
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
            }

            // Both conditions must hold for a maintenance result; a normal 200 page or a 502
            // without that title gives false.
            if (responseCode != HttpURLConnection.HTTP_BAD_GATEWAY || !result.toString().contains("<title>Server update</title>")) {
                return false;
            }

        } catch (Exception e) {

            String logMessage = "Error while checking server availability.";
            logger.error(logMessage + " : " + e.getClass().getName());
        }

        return true;
    }

    /**
     * Blocks until the request completes; a failed request surfaces as ExecutionException, which
     * callers catch in their general handlers.
     */
    private int getResponseCode(Future<HttpResponse> futureResponse) throws InterruptedException, ExecutionException {
        return futureResponse.get().getStatusLine().getStatusCode();
    }

    /**
     * Overrides the base class, which reports no web view support.
     */
    @Override
    public boolean isWebViewSupported() {
        return true;
    }
}
