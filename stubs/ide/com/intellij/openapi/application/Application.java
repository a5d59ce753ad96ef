// Stand-in for IntelliJ IDEA: the application with the plug-in's application components.
package com.intellij.openapi.application;

import com.intellij.ide.plugins.PluginManager;
import com.intellij.ide.startup.StartupActionScriptManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.fileEditor.FileDocumentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

public class Application {
    private final List<Object> components = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Pooled thread");
        thread.setDaemon(true);
        return thread;
    });

    Application() {
        try {
            // JavaFX's Node and NodeHelper classes initialize each other. When the JavaFX thread
            // builds a WebView while the Swing thread adds its JFXPanel, both first touch them at
            // once and deadlock, so the host initializes them before any panel is made.
            Class.forName("com.sun.javafx.scene.NodeHelper");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        for (String className : PluginManager.getLoadedPlugin().applicationComponents) {
            try {
                Object component = Class.forName(className).getDeclaredConstructor().newInstance();
                if (component instanceof ApplicationComponent) {
                    ((ApplicationComponent) component).initComponent();
                }
                components.add(component);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the application component " + className, e);
            }
        }
    }

    /** The application components of plugin.xml, in its order. */
    public List<Object> getComponents() {
        return components;
    }

    public void invokeLater(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }

    /** Files are written straight to disk, so a write action runs at once. */
    public void runWriteAction(Runnable action) {
        action.run();
    }

    public Future<?> executeOnPooledThread(Runnable action) {
        return pool.submit(action);
    }

    public void saveAll() {
        // Only the text of open editors is saved here; IntelliJ's saveAll also saves project and
        // application settings.
        FileDocumentManager.getInstance().saveAllDocuments();
    }

    /** The stand-in cannot start itself again: it lists what the next start would do and ends. */
    public void restart() {
        System.out.println("Restart. Startup actions: " + StartupActionScriptManager.getPendingCommands());
        exit();
    }

    public void exit() {
        for (Object component : components) {
            if (component instanceof ApplicationComponent) {
                ((ApplicationComponent) component).disposeComponent();
            }
        }
        // Ends at once, with no exit confirmation and no saving, unlike IntelliJ's exit.
        System.exit(0);
    }
}
