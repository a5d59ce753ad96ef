/*
 * Opens the task chooser dialog after the server and login checks pass and the project has been
 * marked active.
 */
package com.codegym.plugin.button;

import com.codegym.plugin.dialog.TheNewTaskChooserDialog;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

/**
 * A handler for a click on the task selection {@link com.intellij.openapi.actionSystem.AnAction}.
 *
 * @see TheNewTaskChooserDialog
 */
public class SelectTaskButton extends AbstractButton {
    @Override
    public void actionPerformed(AnActionEvent e) {
        if (!checkServerAvailable()) {
            return;
        }

        Project project = e.getProject();

        if (!performCheck(project)) {
            return;
        }

        setActivity(project);

        TheNewTaskChooserDialog dialog = new TheNewTaskChooserDialog(project, true);
        String title = dialog.getTitle();

        // The dialog is shown only when its title is non-empty, so a dialog built with a null or
        // empty title is never displayed.
        if (title != null && title.length() > 0) {

            dialog.show();
        }

    }
}
