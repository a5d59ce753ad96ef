/*
 * Tracks user activity and the time spent on each task in one IDE project with the expected name,
 * and ignores every other project. The constructor registers a project listener. On open it sets
 * up file logging, the key and mouse adapters and project-view autoscroll; then, only if the
 * server is not updating and login succeeds, it creates gaService, subscribes to editor events and
 * starts the events service. Editor events turn a file's start time in fileStartTimeMap into
 * milliseconds added per task key in taskTimingsMap, and projectClosing flushes open files,
 * reports each task total and ends the session. Every key, mouse or editor event sets the shared
 * isActive flag, which outside callers read and reset.
 */
package com.codegym.plugin;

import com.codegym.plugin.client.RestApiClientFactory;
import com.codegym.plugin.dto.task.TaskInfo;
import com.codegym.plugin.dto.user.UserInfo;
import com.codegym.plugin.service.EventsService;
import com.codegym.plugin.service.GAService;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.project.ex.ProjectEx;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.PropertyConfigurator;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The platform builds one instance per project; for a project with any other name the constructor
 * returns early, so every field keeps its initial value and disposeComponent does nothing.
 */
public class CodeGymTasksProjectComponent implements ProjectComponent {

    private static final Logger logger = LoggerFactory.getLogger(CodeGymTasksProjectComponent.class);
    /**
     * Stays null until login succeeds in projectOpened, which is why each use in this class checks
     * it for null first.
     */
    private GAService gaService;
    /**
     * Assigned from outside through setUserInfo; projectOpened reads its id, level and key right
     * after a successful login, so it has to be set before that point.
     */
    private UserInfo userInfo;
    /**
     * Milliseconds of editing per task key, summed over every interval of every file of that task;
     * Hashtable methods are synchronized.
     */
    private final Hashtable<String, Long> taskTimingsMap = new Hashtable<>();
    /**
     * Start time in epoch milliseconds for each task file currently being timed; a file appears at
     * most once because startFileTimeTracking skips files already present.
     */
    private final Hashtable<VirtualFile, Long> fileStartTimeMap = new Hashtable<>();
    private EventsService eventsService;
    private KeyAdapter keyAdapter;
    private MouseAdapter mouseAdapter;
    /**
     * Becomes true on any key, mouse or editor event; only outside callers, through resetActivity
     * or setActivity, set it back to false.
     */
    private AtomicBoolean isActive = new AtomicBoolean(false);
    
    /**
     * Static, so shared by every instance; this class only clears it, and projectClosing reports
     * nothing while it is null.
     */
    static String sessionId;

    public CodeGymTasksProjectComponent(Project project) {
    
        // The name is compared ignoring case; any other project gets no listener at all.
        if (project == null || !project.getName().equalsIgnoreCase("CodeGymTasks")) {
            return;
        }
        ProjectManager projectManager = ProjectManager.getInstance();
        projectManager.addProjectManagerListener(project, new ProjectManagerListener() {

            // Guards against running setup twice: the first projectOpened stores its project and
            // later calls return at once, and the close handlers compare against it by location
            // hash.
            private Project listeningTo;

            @Override
            public void projectOpened(Project project) {
                if (listeningTo != null) {
                    return;
                }

                listeningTo = project;
                
                // Logging is configured first so the following setup steps already write to the
                // project's log file.
                configureLogger();
                
                logger.info("---------- Project CodeGymTasks opened ----------");
                logger.info("---------- Version " + CodeGymUtil.PLUGIN_VERSION + " ----------\n");

                initKeyListener();

                initMouseListener();

                setAutoscrolls(project);

                // While the server reports an update, setup stops here: no login, no gaService, no
                // editor subscription, so nothing is timed in this session.
                boolean isServerReady = !RestApiClientFactory.CLIENT.isServerUpdatesNow();
                if (!isServerReady) {
                    return;
                }

                // A failed login likewise leaves gaService and eventsService null, which the close
                // and dispose code allow for.
                boolean isAuthorized = RestApiClientFactory.CLIENT.login(project);
                if (!isAuthorized) {
                    return;
                }

                gaService = new GAService();
                RestApiClientFactory.CLIENT.startGA(project, userInfo.id, userInfo.level, userInfo.key);

                // connect(project) ties the subscription to the project as its parent, so it is
                // dropped when the project is disposed.
                project.getMessageBus().connect(project).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerListener() {

                    @Override
                    public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
                        CodeGymTasksProjectComponent.this.isActive.set(true);
                        startFileTimeTracking(file);
                        // Listeners are attached to all editors that exist at this moment; an
                        // editor already handled keeps a single copy of each adapter.
                        addListenersToEditors();
                    }

                    @Override
                    public void fileClosed(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
                        CodeGymTasksProjectComponent.this.isActive.set(true);
                        // Closing stores the interval and removes the file, so a later reopen
                        // starts a fresh interval.
                        endFileTimeTracking(file);
                    }

                    @Override
                    public void selectionChanged(@NotNull FileEditorManagerEvent event) {
                        CodeGymTasksProjectComponent.this.isActive.set(true);
                        if (event.getOldFile() != null) {
                            endFileTimeTracking(event.getOldFile());
                        }
                        if (event.getNewFile() != null) {
                            startFileTimeTracking(event.getNewFile());
                        }
                    }
                });

                // The events service starts last, after the editor subscription exists;
                // projectClosing stops it.
                eventsService = new EventsService();
                eventsService.startService(project);
            }

            // The log goes to out.log in the project root. It rolls at about 4 MB and keeps one
            // backup, so at most about 8 MB is kept. The root level is error and only com.codegym
            // logs at info.
            private void configureLogger() {
                try {
                    Properties props = new Properties();

                    props.setProperty("log4j.rootLogger", "error, RFile");
                    props.setProperty("log4j.appender.RFile", "org.apache.log4j.RollingFileAppender");

                    String basePath = project.getBasePath() + File.separator;
                    
                    props.setProperty("log4j.appender.RFile.File", basePath + "out.log");
                    props.setProperty("log4j.appender.RFile.maxFileSize", "4096KB");
                    props.setProperty("log4j.appender.RFile.maxBackupIndex", "1");
                    props.setProperty("log4j.appender.RFile.layout", "org.apache.log4j.PatternLayout");
                    props.setProperty("log4j.appender.RFile.layout.ConversionPattern", "%d{yyyy-MM-dd HH:mm:ss} %-5p %c{1}.%M(%L) - %m%n");
                    props.setProperty("log4j.appender.RFile.encoding", "UTF-8");
                    props.setProperty("log4j.logger.com.codegym", "info");
                    
                    // Applies the properties to log4j's default repository, so the settings reach
                    // every log4j logger in that repository, not only this class.
                    PropertyConfigurator.configure(props);
                } catch (Exception e) {
                    String message = "Error while setting up the logger.";
                    logger.error(message, e);
                }
            }

            @Override
            public boolean canCloseProject(Project project) {
                return true;
            }

            @Override
            public void projectClosed(Project project) {
                // Events for other projects are ignored by comparing location hashes with the
                // project stored in projectOpened.
                if (!project.getLocationHash().equals(listeningTo.getLocationHash())) {
                    return;
                }
                // The listener unregisters itself here, so no later project events reach it.
                ProjectManager.getInstance().removeProjectManagerListener(project, this);

                CodeGymTasksProjectComponent.sessionId = null;
            }

            @Override
            public void projectClosing(Project project) {
                if (!project.getLocationHash().equals(listeningTo.getLocationHash())) {
                    return;
                }

                logger.info("---------- Project CodeGymTasks closed ----------\n");

                // Restore the expected project name if the user renamed it
                if (!project.getName().equalsIgnoreCase("CodeGymTasks")) {
                    // The cast relies on the platform's project object also implementing
                    // ProjectEx; save writes the restored name to disk.
                    ProjectEx pex = (ProjectEx) project;
                    pex.setProjectName("CodeGymTasks");
                    pex.save();
                }

                // Without a session id nothing is reported and both timing maps keep their
                // contents.
                if (CodeGymTasksProjectComponent.sessionId == null) {
                    return;
                }

                // Open files are flushed with cleanUp false because removing entries while
                // iterating the Hashtable key set would throw ConcurrentModificationException; the
                // map is cleared in one step afterwards.
                Set<VirtualFile> keys = fileStartTimeMap.keySet();
                for (VirtualFile key : keys) {
                    endFileTimeTracking(key, false);
                }
                fileStartTimeMap.clear();

                // Each task total needs the task's quest level and lesson from the client; a task
                // the client cannot resolve, or every task when gaService is null, is dropped.
                for (Map.Entry<String, Long> entry : taskTimingsMap.entrySet()) {
                    String taskKey = entry.getKey();
                    TaskInfo taskInfo = RestApiClientFactory.CLIENT.getTask(taskKey);
                    if (taskInfo != null && gaService != null) {
                        gaService.timeSpentForTask(project, String.valueOf(taskInfo.quest.level), String.valueOf(taskInfo.quest.lesson), taskKey, entry.getValue());
                    }
                }
                // Once cleared, a repeated close finds no totals left to report.
                taskTimingsMap.clear();

                if (gaService != null) {
                    gaService.endSession(project);
                }
                if (eventsService != null) {
                    eventsService.stopService();
                }
            }
        });
    }

    /**
     * Path used by editor events: stores the interval and then removes the file from timing.
     */
    private void endFileTimeTracking(@NotNull VirtualFile file) {
        endFileTimeTracking(file, true);
    }

    /**
     * Stores only task files with a resolvable task key that are being timed; with cleanUp false
     * the start time stays in fileStartTimeMap for the caller to clear.
     */
    private void endFileTimeTracking(@NotNull VirtualFile file, Boolean cleanUp) {
        if (CodeGymUtil.isJRFile(file)) {
            String taskKey = CodeGymUtil.getCurrentTask(file);
            if (taskKey != null && fileStartTimeMap.containsKey(file)) {
                storeTaskTimings(file);
                if (cleanUp) {
                    fileStartTimeMap.remove(file);
                }
            }
        }
    }

    /**
     * A file already being timed keeps its original start, so repeated open or select events do
     * not restart its interval.
     */
    private void startFileTimeTracking(@NotNull VirtualFile file) {
        if (CodeGymUtil.isJRFile(file)) {
            String taskKey = CodeGymUtil.getCurrentTask(file);
            if (taskKey != null && !fileStartTimeMap.containsKey(file)) {
                fileStartTimeMap.put(file, new Date().getTime());
            }
        }
    }

    private void initKeyListener() {
        try {
            // Each key event only sets isActive and then runs the empty default handler.
            keyAdapter = new KeyAdapter() {

                @Override
                public void keyTyped(KeyEvent e) {
                    CodeGymTasksProjectComponent.this.isActive.set(true);
                    super.keyTyped(e);
                }

                @Override
                public void keyPressed(KeyEvent e) {
                    CodeGymTasksProjectComponent.this.isActive.set(true);
                    super.keyPressed(e);
                }

                @Override
                public void keyReleased(KeyEvent e) {
                    CodeGymTasksProjectComponent.this.isActive.set(true);
                    super.keyReleased(e);
                }
            };
        } catch (Exception e) {
            logger.warn("Error while initializing KeyAdapter.", e.getMessage());
        }
    }

    private void initMouseListener() {
        try {
            // Every mouse event, including movement, wheel and drag, counts as activity.
            mouseAdapter = new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    CodeGymTasksProjectComponent.this.isActive.set(true);
                    super.mouseClicked(e);
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    CodeGymTasksProjectComponent.this.isActive.set(true);
                    super.mousePressed(e);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    CodeGymTasksProjectComponent.this.isActive.set(true);
                    super.mouseReleased(e);
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    CodeGymTasksProjectComponent.this.isActive.set(true);
                    super.mouseEntered(e);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    CodeGymTasksProjectComponent.this.isActive.set(true);
                    super.mouseExited(e);
                }

                @Override
                public void mouseWheelMoved(MouseWheelEvent e) {
                    CodeGymTasksProjectComponent.this.isActive.set(true);
                    super.mouseWheelMoved(e);
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    CodeGymTasksProjectComponent.this.isActive.set(true);
                    super.mouseDragged(e);
                }

                @Override
                public void mouseMoved(MouseEvent e) {
                    CodeGymTasksProjectComponent.this.isActive.set(true);
                    super.mouseMoved(e);
                }
            };
        } catch (Exception e) {
            logger.warn("Error while initializing MouseAdapter.", e.getMessage());
        }
    }

    /**
     * Runs on each file open and walks all editors known to the EditorFactory instance, not only
     * editors of this project.
     */
    private void addListenersToEditors() {
        EditorFactory factory = EditorFactory.getInstance();
        Editor[] allEditors = factory.getAllEditors();
        for (Editor editor : allEditors) {
            if (keyAdapter != null) {
                // Swing keeps duplicate listeners, so removing first stops each file open from
                // stacking another copy.
                editor.getContentComponent().removeKeyListener(keyAdapter);
                editor.getContentComponent().addKeyListener(keyAdapter);
            } else {
                // A missing adapter is created instead of attached, so this editor only receives
                // it on the next file open.
                initKeyListener();
            }

            if (mouseAdapter != null) {
                editor.getContentComponent().removeMouseListener(mouseAdapter);
                editor.getContentComponent().addMouseListener(mouseAdapter);
            } else {
                initMouseListener();
            }
        }
    }

    private void setAutoscrolls(Project codeGymProject) {
        try {
            // Boolean.valueOf gives false for a missing property, so autoscroll is turned on
            // unless the property is set to true.
            Boolean skipSetAutoscrolls = Boolean.valueOf(CodeGymUtil.getUserPropertyFromProjectByKey("codegym.skip.set.autoscrolls", codeGymProject));
            if (skipSetAutoscrolls) {
                return;
            }

            // Resolved via reflection so the plugin still loads on IDE versions without these classes
            Class projectViewSharedSettingsClass = Class.forName("com.intellij.ide.projectView.impl.ProjectViewSharedSettings");
            // Passes null as the target because getService is static.
            Object projectViewSharedSettingsObject = Class.forName("com.intellij.openapi.components.ServiceManager").getMethod("getService", Class.class).invoke(null, projectViewSharedSettingsClass);
            projectViewSharedSettingsClass.getMethod("setAutoscrollFromSource", boolean.class).invoke(projectViewSharedSettingsObject, true);
            projectViewSharedSettingsClass.getMethod("setAutoscrollToSource", boolean.class).invoke(projectViewSharedSettingsObject, true);

            logger.info("Autoscrolls successfully set");
            // Reached only when both setters succeed; any reflection failure jumps to the catch
            // and nothing is stored.
            CodeGymUtil.storeAutoscrollToProperties(codeGymProject);
        } catch (Exception e) {
            logger.warn("Error while setting autoscrolls", e);
        }
    }

    private void storeTaskTimings(@NotNull VirtualFile file) {
        // Returns without change when the file has no start time or no task key.
        if (!fileStartTimeMap.containsKey(file)) {
            return;
        }
        String taskKey = CodeGymUtil.getCurrentTask(file);
        if (taskKey == null) {
            return;
        }
        // Adds now minus the file's start to the task's total, starting from 0; a start of 1000, a
        // now of 61000 and an existing 5000 give 65000 ms. The start time stays in the map; the
        // caller decides whether to remove it.
        taskTimingsMap.put(taskKey, (taskTimingsMap.containsKey(taskKey) ? taskTimingsMap.get(taskKey) : 0L) + new Date().getTime() - fileStartTimeMap.get(file));
    }

    @Override
    public void projectOpened() {
    }

    @Override
    public void projectClosed() {
    }

    @Override
    public void initComponent() {
    }

    @Override
    public void disposeComponent() {
        // gaService is null when login never happened, and then nothing is disposed.
        if (gaService != null) {
            gaService.dispose();
        }
    }

    @NotNull
    @Override
    public String getComponentName() {
        return "CodeGymTasksComponent";
    }

    public GAService getGaService() {
        return gaService;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * True once any tracked event has occurred since the last reset or setActivity(false).
     */
    public boolean isActive() {
        return isActive.get();
    }

    public void setActivity(boolean isActive) {
        this.isActive.set(isActive);
    }

    public void resetActivity() {
        isActive.set(false);
    }

    /**
     * These adapters stay null until projectOpened builds them.
     */
    public KeyAdapter getKeyAdapter() {
        return keyAdapter;
    }

    public MouseAdapter getMouseAdapter() {
        return mouseAdapter;
    }
}
