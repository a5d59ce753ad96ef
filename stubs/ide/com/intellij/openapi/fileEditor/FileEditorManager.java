// Stand-in for IntelliJ IDEA: the editor tabs of a project. A file opens in the editor of the
// first application component that provides one for it, else in a text editor.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Component;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class FileEditorManager {
    private final Project project;
    /** The view of each open file, in the order the files were opened. */
    private final Map<VirtualFile, JComponent> views = new LinkedHashMap<>();
    private final Map<VirtualFile, Editor> textEditors = new HashMap<>();
    private final JTabbedPane tabs = new JTabbedPane();
    private VirtualFile selectedFile;

    public FileEditorManager(Project project) {
        this.project = project;
        tabs.addChangeListener(e -> updateSelection());
    }

    public static FileEditorManager getInstance(Project project) {
        return project.getComponent(FileEditorManager.class);
    }

    /** The tabs, which the project's window shows. */
    public JTabbedPane getTabs() {
        return tabs;
    }

    public synchronized VirtualFile getSelectedFile() {
        return selectedFile;
    }

    public synchronized VirtualFile[] getOpenFiles() {
        return views.keySet().toArray(new VirtualFile[0]);
    }

    /**
     * Returns nothing and ignores focusEditor, where IntelliJ IDEA returns the opened FileEditor
     * array.
     */
    public synchronized void openFile(VirtualFile file, boolean focusEditor) {
        JComponent view = views.get(file);
        if (view == null) {
            view = createView(file);
            views.put(file, view);
            for (FileEditorManagerListener listener : listeners()) {
                listener.fileOpened(this, file);
            }
            tabs.addTab(file.getName(), view);
        }
        tabs.setSelectedComponent(view);
    }

    /**
     * Unlike IntelliJ IDEA, closing never calls disposeEditor for a provider's editor; only text
     * editors are released.
     */
    public synchronized void closeFile(VirtualFile file) {
        JComponent view = views.remove(file);
        if (view == null) {
            return;
        }
        Editor editor = textEditors.remove(file);
        if (editor != null) {
            EditorFactory.getInstance().releaseEditor(editor);
        }
        tabs.remove(view);
        for (FileEditorManagerListener listener : listeners()) {
            listener.fileClosed(this, file);
        }
    }

    /**
     * Only the first accepting provider's editor is used and getPolicy is never read, while
     * IntelliJ IDEA shows every accepting provider's editor and keeps the text editor unless a
     * policy hides it.
     */
    private JComponent createView(VirtualFile file) {
        for (Object component : ApplicationManager.getApplication().getComponents()) {
            if (component instanceof FileEditorProvider && ((FileEditorProvider) component).accept(project, file)) {
                return ((FileEditorProvider) component).createEditor(project, file).getComponent();
            }
        }
        try {
            Editor editor = EditorFactory.getInstance().createEditor(file);
            textEditors.put(file, editor);
            return new JScrollPane(editor.getContentComponent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private synchronized void updateSelection() {
        VirtualFile oldFile = selectedFile;
        Component selected = tabs.getSelectedComponent();
        selectedFile = null;
        for (Map.Entry<VirtualFile, JComponent> entry : views.entrySet()) {
            if (entry.getValue() == selected) {
                selectedFile = entry.getKey();
            }
        }
        if (!Objects.equals(oldFile, selectedFile)) {
            for (FileEditorManagerListener listener : listeners()) {
                listener.selectionChanged(new FileEditorManagerEvent(oldFile, selectedFile));
            }
        }
    }

    private Iterable<FileEditorManagerListener> listeners() {
        return project.getMessageBus().subscribers(FileEditorManagerListener.FILE_EDITOR_MANAGER);
    }
}
