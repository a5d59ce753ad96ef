// Stand-in for IntelliJ IDEA: writes the text of edited files back to disk.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;

public class FileDocumentManager {
    private static final FileDocumentManager instance = new FileDocumentManager();

    public static FileDocumentManager getInstance() {
        return instance;
    }

    public void saveAllDocuments() {
        for (Editor editor : EditorFactory.getInstance().getAllEditors()) {
            editor.save();
        }
    }
}
