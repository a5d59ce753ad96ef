/*
 * Checks two kinds of portal state. The first is the activity events sent for the task being
 * worked on. The second is the server-update flag, which makes each toolbar action refuse. The
 * flag is set on the portal and cleared in finally so that later tests are not blocked.
 */
package com.codegym.plugin;

import com.codegym.plugin.button.ForumButton;
import com.codegym.plugin.button.HelpButton;
import com.codegym.plugin.button.ResetTaskButton;
import com.codegym.plugin.button.SelectTaskButton;
import com.codegym.plugin.button.StyleCheckButton;
import com.codegym.plugin.button.ValidateButton;
import com.codegym.plugin.client.HttpsURLConnectionClient;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.codegym.plugin.TestSupport.messages;
import static com.codegym.plugin.TestSupport.portal;
import static com.codegym.plugin.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PortalStateTest {
    private Project project;

    @BeforeEach
    void setUp() throws Exception {
        project = TestSupport.sharedProject();
        TestSupport.reset();
    }

    @Test
    void theEventsServiceReportsTheOpenTaskEachMinute() throws Exception {
        TestSupport.download(project, "com.codegym.task.task11.task1101");
        // Events come about once a minute, so this wait is 75 seconds instead of the default 30;
        // an event counts only if it names the task and has isActive.
        waitFor("an activity event", 75, () -> portal.events.stream()
                .anyMatch(event -> event.path("taskId").asText().equals("com.codegym.task.task11.task1101") && event.has("isActive")));
    }

    @Test
    void everyButtonRefusesWhileThePortalIsUpdated() throws Exception {
        portal.serverUpdate = true;
        try {
            // All six actions are clicked with no file selected, and each must show the update
            // message on its own.
            for (AnAction button : List.of(new SelectTaskButton(), new ValidateButton(), new StyleCheckButton(),
                    new ResetTaskButton(), new HelpButton(), new ForumButton())) {
                TestSupport.click(project, button, null);
            }
            // Refusals may be shown later, so the count is waited for; exactly six means one for
            // each action.
            waitFor("six refusals", () -> messages.stream().filter(message -> message.startsWith("The CodeGym server is being updated.")).count() == 6);
            assertTrue(new HttpsURLConnectionClient().isServerUpdatesNow());
        } finally {
            portal.serverUpdate = false;
        }
        // Outside the try, the client must see the flag cleared again.
        assertFalse(new HttpsURLConnectionClient().isServerUpdatesNow());
    }
}
