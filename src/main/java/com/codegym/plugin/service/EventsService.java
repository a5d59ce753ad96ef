/*
 * Once a minute, reports each course task that has a file open in the project's editors to the
 * REST client, along with whether the user has been active, and then resets the project
 * component's activity. startService stores the project, creates a single-thread scheduler and
 * registers the periodic job. stopService shuts that scheduler down and drops it, which makes
 * isEventsServiceReady fail for any tick still running. The periodic job reads both fields from
 * the scheduler thread.
 */
package com.codegym.plugin.service;

import com.codegym.plugin.CodeGymTasksProjectComponent;
import com.codegym.plugin.CodeGymUtil;
import com.codegym.plugin.client.RestApiClientFactory;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventsService {
    private final static Logger logger = LoggerFactory.getLogger(EventsService.class);

    /**
     * Created by startService and nulled by stopService, so it is null before a start, after a
     * stop, and when the structure check in startService fails.
     */
    private ScheduledExecutorService executor;
    private Project codeGymProject;

    /**
     *  Runs the service.
     */
    public void startService(Project project) {
        if (!CodeGymUtil.isProjectStructureCorrect(project)) {
            return;
        }
        codeGymProject = project;
        executor = Executors.newSingleThreadScheduledExecutor();
        // The first run comes one minute after the start, then one per minute. A run that finds
        // the component missing or the service not ready sends nothing and leaves the activity
        // flag as it was.
        executor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                CodeGymTasksProjectComponent projectComponent = codeGymProject.getComponent(CodeGymTasksProjectComponent.class);
                if (projectComponent == null) {
                    return;
                }
                if (isEventsServiceReady()) {
                    FileEditorManager fileEditorManager = FileEditorManager.getInstance(codeGymProject);
                    VirtualFile[] virtualFiles = fileEditorManager.getOpenFiles();

                    // A set, so two open files of the same task give one event per tick.
                    Set<String> keys = new HashSet<String>();
                    for (VirtualFile file : virtualFiles) {
                        if (CodeGymUtil.isJRFile(file)) {
                            String taskKey = CodeGymUtil.getCurrentTask(file);
                            if (taskKey != null) {
                                keys.add(taskKey);
                            }
                        }
                    }

                    // Read once so every event in a tick carries the same flag. resetActivity is
                    // only reached on ready ticks, after all events are sent.
                    boolean isActive = projectComponent.isActive();
                    for (String taskKey : keys) {
                        RestApiClientFactory.CLIENT.sendEvent(taskKey, isActive);
                    }
                    projectComponent.resetActivity();
                }
            }
        }, 1, 1, TimeUnit.MINUTES);
        logger.info("EventsService started.");
    }

    /**
     * Can be called before startService or more than once; the guards turn such calls into a mere
     * nulling of the field.
     */
    public void stopService() {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        executor = null;
    }

    /**
     * The project name must equal "CodeGymTasks" exactly, and the structure check runs again on
     * each tick.
     */
    private boolean isEventsServiceReady() {
        return codeGymProject != null
                && codeGymProject.getName().equals("CodeGymTasks")
                && CodeGymUtil.isProjectStructureCorrect(codeGymProject)
                && executor != null
                && !executor.isShutdown()
                && !executor.isTerminated();
    }
}
