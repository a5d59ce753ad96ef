// Stand-in for IntelliJ IDEA: the text editor of a file, an editable text area.
package com.intellij.openapi.editor;

import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Font;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Unlike IntelliJ IDEA's Editor, an interface over a Document that FileDocumentManager saves, the
 * stub is a text area reading the file as UTF-8 and saving itself.
 */
public class Editor {
    private final VirtualFile file;
    private final JTextArea text = new JTextArea();
    private volatile boolean modified;

    Editor(VirtualFile file) throws IOException {
        this.file = file;
        text.setText(new String(file.contentsToByteArray(), StandardCharsets.UTF_8));
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        text.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                modified = true;
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                modified = true;
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                modified = true;
            }
        });
    }

    public JComponent getContentComponent() {
        return text;
    }

    /** Writes the text to the file if it was edited since it was read or last saved. */
    public void save() {
        if (modified) {
            try {
                file.setBinaryContent(text.getText().getBytes(StandardCharsets.UTF_8));
                modified = false;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
