/*
 * Shared checks used by the toolbar actions before they act. Each subclass first calls
 * checkServerAvailable, then performCheck, then setActivity, and after it finds a task key it
 * calls isTaskSelected. The checks return false on failure so the caller can simply return. The
 * version and server checks log a warning and show an error notification themselves, and
 * isTaskSelected shows an info dialog.
 */
package com.codegym.plugin.button;

import com.codegym.plugin.CodeGymTasksProjectComponent;
import com.codegym.plugin.CodeGymUtil;
import com.codegym.plugin.NotificationCenter;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.codegym.plugin.client.RestApiClientFactory.CLIENT;

abstract class AbstractButton extends AnAction {
    /**
     * The logger takes the runtime class, so log entries are filed under the concrete button
     * subclass and not under this base class.
     */
    final Logger logger = LoggerFactory.getLogger(this.getClass());

    boolean isTaskSelected(String currentTask) {
        if (currentTask == null) {
            String message = "No task selected!";
            logger.warn(message);
            Messages.showInfoMessage(message, "Select Task");
            return false;
        }

        return true;
    }

    /**
     * Short-circuits in a fixed order: plugin version, then login, then project layout. A plugin
     * that needs an update stops before any login request is made, and the project is only
     * inspected after login succeeds.
     */
    boolean performCheck(final Project project) {
        if (checkPluginVersion(project)) {
            return false;
        }

        boolean isAuthorized = CLIENT.login(project);
        if (!isAuthorized) {
            return false;
        }

        if (CodeGymUtil.isCodeGymProjectIncorrect(project)) {
            return false;
        }

        return true;
    }

    /**
     * The return is inverted compared with the other checks: true means an update is required and
     * the action must stop.
     */
    private boolean checkPluginVersion(final Project project) {
        if (CodeGymUtil.isPluginNeedUpdate(project)) {

            String message = "The plugin must be updated to the latest version to continue working.";
            logger.warn(message);

            NotificationCenter.showErrorMessage(message, "Update required");

            return true;
        }

        return false;
    }

    /**
     * Silently does nothing when the project has no such component registered.
     */
    void setActivity(final Project project) {
        CodeGymTasksProjectComponent projectComponent = project.getComponent(CodeGymTasksProjectComponent.class);
        if (projectComponent == null) {
            return;
        }
        projectComponent.setActivity(true);
    }

    /**
     * Returns true when the server is usable. While the server reports that it is updating, the
     * user is notified and false is returned.
     */
    boolean checkServerAvailable() {
        boolean updateNow = CLIENT.isServerUpdatesNow();
        if (updateNow) {
            String message = "The CodeGym server is being updated. Wait a little, restart IntelliJ IDEA and try again.";
            logger.warn(message);
            NotificationCenter.showErrorMessage(message, "The server is being updated");
        }

        return !updateNow;
    }
}
