// Stand-in for IntelliJ IDEA: a dialog as a Swing JDialog with OK (exit code 0) and Cancel (1).
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;

public abstract class DialogWrapper {
    public static final int OK_EXIT_CODE = 0;

    private final JDialog dialog = new JDialog();

    /** OK and Cancel by exit code; the stand-in's dialogs have no option buttons. */
    private final HashMap<Integer, JButton> myButtonMap = new HashMap<>();
    private final List<JButton> myOptionsButtons = new ArrayList<>();

    /**
     * Closes at once, where IntelliJ IDEA's OK action goes through the overridable doOKAction.
     */
    protected final Action myOKAction = new AbstractAction("OK") {
        @Override
        public void actionPerformed(ActionEvent e) {
            close(0);
        }
    };

    protected final Action myCancelAction = new AbstractAction("Cancel") {
        @Override
        public void actionPerformed(ActionEvent e) {
            close(1);
        }
    };

    /**
     * Project and canBeParent are ignored; IntelliJ IDEA uses the project to pick the parent
     * window.
     */
    protected DialogWrapper(Project project, boolean canBeParent) {
        dialog.setModal(true);
    }

    protected JComponent createNorthPanel() {
        return null;
    }

    protected abstract JComponent createCenterPanel();

    protected void init() {
        JComponent north = createNorthPanel();
        if (north != null) {
            dialog.add(north, BorderLayout.NORTH);
        }
        dialog.add(createCenterPanel(), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        myButtonMap.put(0, new JButton(myOKAction));
        myButtonMap.put(1, new JButton(myCancelAction));
        myButtonMap.values().forEach(buttons::add);
        dialog.add(buttons, BorderLayout.SOUTH);
    }

    /** A modal dialog returns when it is closed; any other returns at once. */
    public void show() {
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }

    /**
     * The exit code is dropped, unlike IntelliJ IDEA, which keeps it for getExitCode and isOK.
     */
    public void close(int exitCode) {
        dialog.dispose();
    }

    public String getTitle() {
        return dialog.getTitle();
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    public void setModal(boolean modal) {
        dialog.setModal(modal);
    }

    public void setSize(int width, int height) {
        dialog.setSize(width, height);
    }

    public void setResizable(boolean resizable) {
        dialog.setResizable(resizable);
    }

    public void setUndecorated(boolean undecorated) {
        dialog.setUndecorated(undecorated);
    }

    public JRootPane getRootPane() {
        return dialog.getRootPane();
    }
}
