// Stand-in for IntelliJ IDEA: a folder opened as a project, named after the folder, with the
// project components of plugin.xml.
package launcher;

import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ex.ProjectEx;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.MessageBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProjectImpl implements ProjectEx {
    private final VirtualFile baseDir;
    private final MessageBus messageBus = new MessageBus();
    /** The FileEditorManager, then the project components in plugin.xml order. */
    private final List<Object> components = new ArrayList<>();
    private String name;
    ProjectFrame frame;

    public ProjectImpl(File folder) {
        baseDir = new VirtualFile(folder);
        name = baseDir.getName();
        components.add(new FileEditorManager(this));
        for (String className : PluginManager.getLoadedPlugin().projectComponents) {
            try {
                Object component = Class.forName(className).getConstructor(Project.class).newInstance(this);
                components.add(component);
                if (component instanceof ProjectComponent) {
                    ((ProjectComponent) component).initComponent();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the project component " + className, e);
            }
        }
    }

    public List<ProjectComponent> getProjectComponents() {
        return components.stream().filter(c -> c instanceof ProjectComponent).map(c -> (ProjectComponent) c).toList();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setProjectName(String name) {
        this.name = name;
    }

    /** The stand-in keeps no project files, so there is nothing to write. */
    @Override
    public void save() {
    }

    @Override
    public String getBasePath() {
        return baseDir.getPath();
    }

    @Override
    public VirtualFile getBaseDir() {
        return baseDir;
    }

    @Override
    public String getLocationHash() {
        return Integer.toHexString(getBasePath().hashCode());
    }

    @Override
    public <T> T getComponent(Class<T> type) {
        return components.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    @Override
    public boolean hasComponent(Class<?> type) {
        return getComponent(type) != null;
    }

    @Override
    public MessageBus getMessageBus() {
        return messageBus;
    }

    @Override
    public void dispose() {
        // Disposing the project here only closes its window, whereas in IntelliJ IDEA disposing a
        // project also disposes its project components.
        if (frame != null) {
            frame.dispose();
        }
    }
}
