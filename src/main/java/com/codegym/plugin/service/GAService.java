/*
 * Sends Google Analytics event hits about a user's session and task actions. The constructor
 * builds the analytics client, routing it through the proxy the IDE chooses for the REST API host.
 * beginSession stores the user fields and schedules an activity hit at once and then every 25
 * minutes. endSession and the report methods check isGANotReady on the calling thread and post on
 * an IDE pooled thread. Each hit is built by HitWithDimensions from the shared fields, so
 * beginSession must run first; dispose clears the state and stops the schedule.
 */
package com.codegym.plugin.service;

import com.brsanthu.googleanalytics.DefaultRequest;
import com.brsanthu.googleanalytics.GoogleAnalytics;
import com.brsanthu.googleanalytics.GoogleAnalyticsConfig;
import com.codegym.plugin.CodeGymTasksProjectComponent;
import com.codegym.plugin.CodeGymUtil;
import com.codegym.plugin.Configuration;
import com.codegym.plugin.NotificationCenter;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.net.HttpConfigurable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GAService implements Disposable {

    private final static Logger logger = LoggerFactory.getLogger(GAService.class);

    private GoogleAnalytics ga;
    private String userID;
    private Integer level;
    private String socialKey;
    /**
     * One thread, used only for the keep-alive schedule. dispose shuts it down, after which
     * isGANotReady always answers true.
     */
    private final ScheduledExecutorService scheduledExecutorService
            = Executors.newScheduledThreadPool(1);
    /**
     * Serves both as the tracking id of the client and as the account in every request built by
     * HitWithDimensions.
     */
    private final String GA_ACCOUNT = Configuration.getProperties().getString("codegym.plugin.GAAccount");

    /**
     * Set only by beginSession. A null value blocks every hit through isGANotReady.
     */
    private ScheduledFuture<?> activityHitScheduled;

    /**
     * Returns null when the project has no such component or the component holds no service, so
     * callers must check.
     */
    public static GAService get(Project project) {
        if (project.hasComponent(CodeGymTasksProjectComponent.class)) {
            CodeGymTasksProjectComponent projectComponent = project.getComponent(CodeGymTasksProjectComponent.class);
            if (projectComponent.getGaService() != null) {
                return projectComponent.getGaService();
            }
        }
        return null;
    }

    public GAService() {
        // Proxy support
        GoogleAnalyticsConfig config = new GoogleAnalyticsConfig();
        try {
            HttpConfigurable httpConfigurable = HttpConfigurable.getInstance();
            // Asks the IDE's proxy selector which proxies apply to the REST API host URI and uses
            // only the first. An empty list, or a direct connection whose address is null, leaves
            // the client without a proxy.
            List<Proxy> proxies = httpConfigurable.getOnlyBySettingsSelector()
                    .select(new URI(Configuration.getProperties()
                            .getStringWithAppendedHost("codegym.rest.api.host")));
            InetSocketAddress addr = proxies.size() > 0 ? (InetSocketAddress)proxies.get(0).address() : null;
            if (addr != null) {
                config.setProxyHost(addr.getHostName());
                config.setProxyPort(addr.getPort());
                String proxyLogin = getProxyLoginFromHttpConfigurable(httpConfigurable);
                // The credentials are set only when a login was found, because
                // getProxyLoginFromHttpConfigurable returns "" when both of its lookups fail.
                if (!proxyLogin.isEmpty()) {
                    config.setProxyUserName(proxyLogin);
                    config.setProxyPassword(httpConfigurable.getPlainProxyPassword());
                }
            }

        } catch (Exception e) {
            // Any failure here, such as a bad URI, a failed cast or a failed password read, is
            // logged by class name only. The client is still built, keeping whatever proxy
            // settings were made before the failure.
            final String message = "Error while retrieving proxy settings for GA.";
            logger.error(message + " : " + e.getClass().getName());
            if (Configuration.isDebugMode()) {
                NotificationCenter.showErrorMessage(message, "Error");
            }
        }
        ga = new GoogleAnalytics(config, GA_ACCOUNT);
    }

    @Override
    public void dispose() {
        ga.close();
        ga = null;
        userID = null;
        level = null;
        socialKey = null;
        if (activityHitScheduled != null && !activityHitScheduled.isCancelled())
            activityHitScheduled.cancel(true);
        activityHitScheduled = null;
        scheduledExecutorService.shutdownNow();
    }

    /**
     * userID must be non-null because it is turned into a string here. The three fields are what
     * isGANotReady and the hit builders rely on.
     */
    public void beginSession(final Project project, Integer userID, Integer level, String socialKey) {
        this.userID = userID.toString();
        this.level = level;
        this.socialKey = socialKey;

        final long GA_KEEP_ALIVE_TIMEOUT = 25L; // minutes

        // Initial delay 0 gives an activity hit right away. A fixed delay counts the 25 minutes
        // from the end of each tick, and a tick only hands the post to a pooled thread, so the
        // ticks come about 25 minutes apart.
        activityHitScheduled = scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Readiness is checked anew on each tick, so ticks after dispose or without a
                // project session send nothing.
                if (isGANotReady(project)) return;
                ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
                    @Override
                    public void run() {
                        ga.post(HitWithDimensions.getActivityHit(GAService.this).get());
                    }
                });
            }
        }, 0L, GA_KEEP_ALIVE_TIMEOUT, TimeUnit.MINUTES);
    }

    /**
     * Posts the same activity hit as a keep-alive tick; it neither cancels the schedule nor clears
     * the session fields.
     */
    public void endSession(Project project) {
        if (isGANotReady(project)) return;
        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
            @Override
            public void run() {
                ga.post(HitWithDimensions.getActivityHit(GAService.this).get());
            }
        });
    }

    /**
     * Each report method follows this pattern: the readiness check runs on the caller's thread,
     * then the hit is built and posted on a pooled thread, with the quoted word as the event
     * action.
     */
    public void reportGetTask(Project project, final String level, final String lesson, final String taskKID) {
        if (isGANotReady(project)) return;
        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
            @Override
            public void run() {
                HitWithDimensions hit = HitWithDimensions.getTaskActivityHit(GAService.this, "getTask", level, lesson, taskKID);
                ga.post(hit.get());
            }
        });
    }

    public void reportValidateTask(Project project, final String level, final String lesson, final String taskKID) {
        if (isGANotReady(project)) return;
        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
            @Override
            public void run() {
                HitWithDimensions hit = HitWithDimensions.getTaskActivityHit(GAService.this, "validateTask", level, lesson, taskKID);
                ga.post(hit.get());
            }
        });
    }

    public void reportCompleteTask(Project project, final String level, final String lesson, final String taskKID) {
        if (isGANotReady(project)) return;
        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
            @Override
            public void run() {
                HitWithDimensions hit = HitWithDimensions.getTaskActivityHit(GAService.this, "completeTask", level, lesson, taskKID);
                ga.post(hit.get());
            }
        });
    }

    public void reportResetTask(Project project, final String level, final String lesson, final String taskKID) {
        if (isGANotReady(project)) return;
        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
            @Override
            public void run() {
                HitWithDimensions hit = HitWithDimensions.getTaskActivityHit(GAService.this, "resetTask", level, lesson, taskKID);
                ga.post(hit.get());
            }
        });
    }

    public void reportStyleCheck(Project project, final String level, final String lesson, final String taskKID) {
        if (isGANotReady(project)) return;
        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
            @Override
            public void run() {
                HitWithDimensions hit = HitWithDimensions.getTaskActivityHit(GAService.this, "styleCheck", level, lesson, taskKID);
                ga.post(hit.get());
            }
        });
    }

    public void reportWantHelp(Project project, final String level, final String lesson, final String taskKID) {
        if (isGANotReady(project)) return;
        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
            @Override
            public void run() {
                HitWithDimensions hit = HitWithDimensions.getTaskActivityHit(GAService.this, "wantHelp", level, lesson, taskKID);
                ga.post(hit.get());
            }
        });
    }

    public void reportDiscussTask(Project project, final String level, final String lesson, final String taskKID) {
        if (isGANotReady(project)) return;
        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
            @Override
            public void run() {
                HitWithDimensions hit = HitWithDimensions.getTaskActivityHit(GAService.this, "discussTask", level, lesson, taskKID);
                ga.post(hit.get());
            }
        });
    }

    /**
     * time is in milliseconds and is cut to whole seconds: 61500 ms gives 61. The Integer argument
     * selects the overload that sends a "taskTime" hit.
     */
    public void timeSpentForTask(Project project, final String levelID, final String lessonID,
                                 final String taskKey, final long time) {
        if (isGANotReady(project)) return;
        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
            @Override
            public void run() {
                HitWithDimensions hit = HitWithDimensions.getTaskActivityHit(GAService.this, levelID, lessonID, taskKey, (int)(time / 1000));
                ga.post(hit.get());
            }
        });
    }

    /**
     * Wraps one DefaultRequest. The constructor sets the fields every hit shares, and the static
     * factories add the action and the task fields.
     */
    private static class HitWithDimensions {
        private final DefaultRequest defaultRequest;
        private final GAService gs;

        HitWithDimensions(GAService gs) {
            this.gs = gs;

            // The event category is the user's level, which is why level must be non-null;
            // dimensions 3 and 4 carry the IDE's full version and the Java runtime version.
            defaultRequest = new DefaultRequest("event", gs.GA_ACCOUNT,
                    "IDEAPlugin", String.valueOf(CodeGymUtil.PLUGIN_VERSION))
                    .eventCategory(gs.level.toString())
                    .customDimension(3, ApplicationInfo.getInstance().getFullVersion())
                    .customDimension(4, System.getProperty("java.runtime.version"));

            final GoogleAnalyticsConfig config = gs.ga.getConfig();
            // Applies the parameters that the client's configured discoverer takes from the config
            // to this request.
            config.getRequestParameterDiscoverer().discoverParameters(config, defaultRequest);
        }

        DefaultRequest get() {
            return defaultRequest;
        }

        /**
         * Since userID comes from Integer.toString, it is non-empty whenever beginSession has run.
         */
        private HitWithDimensions setStaticDimensions() {
            if (StringUtil.isNotEmpty(gs.userID))
                defaultRequest.userId(gs.userID);

            return this;
        }

        /**
         * The arguments must be non-null because of trim(), and blank ones count as missing. Each
         * level needs the one before it: "3", "5", "t1" gives dimension 1 "3", dimension 2 "3.5"
         * and the label "level3,lesson5,t1", while an empty lesson leaves only dimension 1.
         */
        private HitWithDimensions addTaskDimensions(String levelID, String lessonID, String taskID) {
            if (StringUtil.isNotEmpty(levelID.trim())) {
                defaultRequest.customDimension(1, levelID);

                if (StringUtil.isNotEmpty(lessonID.trim())) {
                    defaultRequest.customDimension(2, levelID + "." + lessonID);

                    if (StringUtil.isNotEmpty(taskID.trim())) {
                        defaultRequest.eventLabel("level" + levelID + ",lesson" + lessonID + "," + taskID);
                    }
                }
            }
            return this;
        }

        /**
         * The label is the social key; the hit has no task dimensions.
         */
        static HitWithDimensions getActivityHit(GAService gs) {
            HitWithDimensions hit = new HitWithDimensions(gs);
            hit.get()
                .eventAction("ActivityHit")
                .eventLabel(gs.socialKey);

            return hit.setStaticDimensions();
        }

        /**
         * Sets the time in seconds both as custom metric 1, as text, and as the event value.
         */
        static HitWithDimensions getTaskActivityHit(GAService gs, String levelID, String lessonID, String taskID, Integer time) {
            HitWithDimensions hit = new HitWithDimensions(gs);
            hit.get()
                .eventAction("taskTime")
                .customMetric(1, time.toString())
                .eventValue(time);

            return hit.setStaticDimensions()
                    .addTaskDimensions(levelID, lessonID, taskID);
        }

        static HitWithDimensions getTaskActivityHit(GAService gs, String action, String levelID, String lessonID, String taskID) {
            HitWithDimensions hit = new HitWithDimensions(gs);
            hit.get()
                .eventAction(action);

            return hit.setStaticDimensions()
                .addTaskDimensions(levelID, lessonID, taskID);
        }
    }

    /**
     * Returns true, meaning skip the hit, unless the client exists, beginSession has scheduled the
     * keep-alive, the scheduler is live, all three session fields are set and CodeGymUtil finds a
     * session for a non-null project.
     */
    private boolean isGANotReady(Project project) {
        if (ga == null) return true;

        if (activityHitScheduled == null) return true;
        if (scheduledExecutorService.isShutdown()) return true;
        if (userID == null || level == null || socialKey == null) return true;
        if (project == null) return true;
        return CodeGymUtil.getSession(project) == null;
    }

    /**
     * First invokes the declared getProxyLogin method by reflection. If that throws, including
     * when the method returns null, it reads the private PROXY_LOGIN field after making it
     * accessible. If both fail, it returns "".
     */
    private String getProxyLoginFromHttpConfigurable(HttpConfigurable httpConfigurable) {
        String proxyLogin = "";
        try {
            Method getProxyLoginMethod = HttpConfigurable.class.getDeclaredMethod("getProxyLogin");
            proxyLogin = getProxyLoginMethod.invoke(httpConfigurable).toString();
        } catch (Exception e1) {
            try {
                Field proxyLoginField = HttpConfigurable.class.getDeclaredField("PROXY_LOGIN");
                proxyLoginField.setAccessible(true);
                proxyLogin = proxyLoginField.get(httpConfigurable).toString();
            } catch (Exception e2) {
                logger.error("Error while getting the proxy login from HttpConfigurable.", e2.getMessage());
            }
        }
        return proxyLogin;
    }
}
