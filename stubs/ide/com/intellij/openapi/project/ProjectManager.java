// Stand-in for IntelliJ IDEA: opens folders as projects, each in its own window, and closes them
// in the order the host uses: canCloseProject, projectClosing, projectClosed, disposeComponent.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ProjectComponent;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import launcher.ProjectFrame;
import launcher.ProjectImpl;

public class ProjectManager {
    private static final ProjectManager instance = new ProjectManager();
    private final List<Project> openProjects = new CopyOnWriteArrayList<>();
    private final Map<Project, List<ProjectManagerListener>> listeners = new ConcurrentHashMap<>();

    public static ProjectManager getInstance() {
        return instance;
    }

    public Project[] getOpenProjects() {
        return openProjects.toArray(new Project[0]);
    }

    public void addProjectManagerListener(Project project, ProjectManagerListener listener) {
        listenersOf(project).add(listener);
    }

    public void removeProjectManagerListener(Project project, ProjectManagerListener listener) {
        listenersOf(project).remove(listener);
    }

    /** Creates the project's components, shows its window, then tells the listeners and components. */
    public Project loadAndOpenProject(String path) {
        ProjectImpl project = new ProjectImpl(new File(path));
        openProjects.add(project);
        new ProjectFrame(project);
        for (ProjectManagerListener listener : listenersOf(project)) {
            listener.projectOpened(project);
        }
        for (ProjectComponent component : project.getProjectComponents()) {
            component.projectOpened();
        }
        return project;
    }

    /** False, and the project stays open, when a listener refuses. */
    public boolean closeProject(Project project) {
        List<ProjectManagerListener> projectListeners = List.copyOf(listenersOf(project));
        for (ProjectManagerListener listener : projectListeners) {
            if (!listener.canCloseProject(project)) {
                return false;
            }
        }
        for (ProjectManagerListener listener : projectListeners) {
            listener.projectClosing(project);
        }
        openProjects.remove(project);
        for (ProjectManagerListener listener : projectListeners) {
            listener.projectClosed(project);
        }
        for (ProjectComponent component : ((ProjectImpl) project).getProjectComponents()) {
            component.projectClosed();
            component.disposeComponent();
        }
        listeners.remove(project);
        project.dispose();
        return true;
    }

    private List<ProjectManagerListener> listenersOf(Project project) {
        return listeners.computeIfAbsent(project, p -> new CopyOnWriteArrayList<>());
    }
}
