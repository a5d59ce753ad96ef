/*
 * Shows one of the plugin's panels in place of a file's text, choosing the Validation, Compiler,
 * Code Style or Conditions panel from the file's name. The constructor builds that panel with the
 * project component's key and mouse adapters, wraps it in a scroll pane and schedules a scroll to
 * the top. getComponent hands that pane to the IDE. The editor keeps no state: it reports itself
 * as never modified and always valid, and the other FileEditor methods do nothing or return null.
 */
package com.codegym.plugin;

import com.codegym.plugin.panel.CompilationPanel;
import com.codegym.plugin.panel.ConditionPanel;
import com.codegym.plugin.panel.StyleCheckPanel;
import com.codegym.plugin.panel.ValidationPanel;
import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.fileEditor.FileEditorStateLevel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.components.JBScrollPane;

import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class TestEditor implements FileEditor {

    private JComponent mainPanel;

    TestEditor(Project project, VirtualFile virtualFile) {

        // Without the project component the panel is built without the activity adapters.
        CodeGymTasksProjectComponent projectComponent = project.getComponent(CodeGymTasksProjectComponent.class);

        // The two adapters are either both present or both null. Swing ignores a null listener, so
        // the add calls below then do nothing.
        KeyAdapter keyAdapter = projectComponent != null ? projectComponent.getKeyAdapter() : null;
        MouseAdapter mouseAdapter = projectComponent != null ? projectComponent.getMouseAdapter() : null;

        // The panel type is chosen by a substring of the file name; the order matters when a name
        // holds several keywords. A file matching none of them leaves mainPanel null, and the next
        // line then throws.
        if (virtualFile.getName().contains("Validation")) {
            mainPanel = new ValidationPanel(keyAdapter, mouseAdapter);

        } else if (virtualFile.getName().contains("Compiler")) {
            mainPanel = new CompilationPanel(keyAdapter, mouseAdapter);
            
        } else if (virtualFile.getName().contains("Code Style")) {
                mainPanel = new StyleCheckPanel(keyAdapter, mouseAdapter);

        } else if (virtualFile.getName().contains("Conditions")) {
            // Only a name that also contains tcs sets the key. taskKey is static, so it is shared
            // by all condition panels and keeps the previous value for other Conditions files.
            if (virtualFile.getName().contains("tcs")) {
                ConditionPanel.taskKey = CodeGymUtil.getCurrentTask(virtualFile);
            }

            mainPanel = new ConditionPanel(keyAdapter, mouseAdapter);
        }

        // Listeners are attached to the inner panel before it is wrapped, so its own key and mouse
        // events reach the adapters.
        mainPanel.addKeyListener(keyAdapter);
        mainPanel.addMouseListener(mouseAdapter);
        mainPanel.setVisible(true);
        // From here mainPanel holds the scroll pane, which getComponent returns and the cast below
        // relies on.
        mainPanel = new JBScrollPane(mainPanel);
        mainPanel.setPreferredSize(new Dimension(800, 800));

        // Scrolling to the top
        SwingUtilities.invokeLater(
            new Runnable() {
                // Runs later on the Swing event thread, after the constructor has returned.
                @Override
                public void run() {
                    ((JBScrollPane) mainPanel).getVerticalScrollBar().setValue(0);
                }
            }
        );

    }

    @NotNull
    @Override
    public JComponent getComponent() {
        return mainPanel;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return mainPanel;
    }

    @NotNull
    @Override
    public String getName() {
        return "TestEditor";
    }

    @NotNull
    @Override
    public FileEditorState getState(@NotNull FileEditorStateLevel fileEditorStateLevel) {
        // One shared state object is returned and setState ignores its argument, so nothing is
        // saved or restored for this editor.
        return FileEditorState.INSTANCE;
    }

    @Override
    public void setState(@NotNull FileEditorState fileEditorState) { }

    @Override
    public boolean isModified() {
        // Always false, so the IDE never treats this editor as holding unsaved changes.
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void selectNotify() { }

    @Override
    public void deselectNotify() { }

    @Override
    public void addPropertyChangeListener(@NotNull PropertyChangeListener propertyChangeListener) { }

    @Override
    public void removePropertyChangeListener(@NotNull PropertyChangeListener propertyChangeListener) { }

    @Nullable
    @Override
    public BackgroundEditorHighlighter getBackgroundHighlighter() {
        return null;
    }

    @Nullable
    @Override
    public FileEditorLocation getCurrentLocation() {
        return null;
    }

    @Nullable
    @Override
    public StructureViewBuilder getStructureViewBuilder() {
        return null;
    }

    @Override
    public void dispose() { }

    @Nullable
    @Override
    public <T> T getUserData(@NotNull Key<T> key) {
        return null;
    }

    @Override
    public <T> void putUserData(@NotNull Key<T> key, @Nullable T value) { }
}
