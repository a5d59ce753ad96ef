// Stand-in for IntelliJ IDEA: keeps every open text editor.
package com.intellij.openapi.editor;

import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditorFactory {
    private static final EditorFactory instance = new EditorFactory();
    private final List<Editor> editors = new CopyOnWriteArrayList<>();

    public static EditorFactory getInstance() {
        return instance;
    }

    /**
     * IntelliJ IDEA's createEditor takes a Document; here it takes and reads the file.
     */
    public Editor createEditor(VirtualFile file) throws IOException {
        Editor editor = new Editor(file);
        editors.add(editor);
        return editor;
    }

    public void releaseEditor(Editor editor) {
        editors.remove(editor);
    }

    public Editor[] getAllEditors() {
        return editors.toArray(new Editor[0]);
    }
}
