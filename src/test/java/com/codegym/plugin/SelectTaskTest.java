/*
 * Drives the Select Task dialog from outside. The button click is queued on the Swing thread so
 * that the modal dialog can show, and the dialog is then found by its title. Its cards, combo box,
 * search field and buttons are read or clicked on the Swing thread. The tests cover listing and
 * filtering, paging by a hundred, failed requests, downloading from a card, a premium card, and
 * writing a solution from help. Properties changed in the shared project are set back in finally.
 */
package com.codegym.plugin;

import com.codegym.plugin.button.SelectTaskButton;
import com.codegym.plugin.client.RestApiClient;
import com.codegym.plugin.panel.TaskInfoPanel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;

import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.apache.http.cookie.Cookie;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.codegym.plugin.TestSupport.answer;
import static com.codegym.plugin.TestSupport.button;
import static com.codegym.plugin.TestSupport.find;
import static com.codegym.plugin.TestSupport.isOpen;
import static com.codegym.plugin.TestSupport.messages;
import static com.codegym.plugin.TestSupport.onEdt;
import static com.codegym.plugin.TestSupport.read;
import static com.codegym.plugin.TestSupport.setProperty;
import static com.codegym.plugin.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Select Task dialog, its task cards and its "From help" button. */
class SelectTaskTest {
    private Project project;

    @BeforeEach
    void setUp() throws Exception {
        project = TestSupport.sharedProject();
        TestSupport.reset();
    }

    private JDialog openDialog() throws Exception {
        // clickLater is needed because the modal dialog would block a waiting caller until it
        // closed; dialog then polls until a visible window has the title.
        TestSupport.clickLater(project, new SelectTaskButton(), null);
        return TestSupport.dialog("Select Task");
    }

    private static List<String> titles(JDialog dialog) {
        // The card titles in display order, read from each panel's task info.
        return find(dialog, TaskInfoPanel.class).stream().map(card -> card.getTaskInfo().title).toList();
    }

    private static void clickCard(JDialog dialog, String title) throws Exception {
        TaskInfoPanel card = find(dialog, TaskInfoPanel.class).stream().filter(c -> c.getTaskInfo().title.equals(title)).findFirst().get();
        // A single click at 10,10 is dispatched straight to the card, which is expected to close
        // the dialog.
        onEdt(() -> card.dispatchEvent(new MouseEvent(card, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 1, false)));
        waitFor("the dialog to close", () -> !dialog.isVisible());
    }

    @Test
    void listsTheUsersTasksAndFiltersNarrowThem() throws Exception {
        JDialog dialog = openDialog();
        // The first user sees six tasks across the quests, in this order.
        assertEquals(List.of("Hello, World", "Sum of two numbers", "Secret message", "Two cats", "Snake (part 1)", "Snake (part 2)"), titles(dialog));

        ComboBox<?> quests = find(dialog, ComboBox.class).get(0);
        // Index 2 of the quest combo leaves three tasks, and the choice is saved in the project's
        // properties as the quest filter.
        onEdt(() -> quests.setSelectedIndex(2));
        assertEquals(List.of("Two cats", "Snake (part 1)", "Snake (part 2)"), titles(dialog));
        assertEquals("QUEST_JAVA_CORE", CodeGymUtil.getUserPropertyFromProjectByKey("codegym.quest.filter", project));

        JTextField search = find(dialog, JTextField.class).get(0);
        onEdt(() -> {
            // The lowercase "snake" finds both Snake parts.
            search.setText("snake");
            button(dialog, "Search").doClick();
        });
        assertEquals(List.of("Snake (part 1)", "Snake (part 2)"), titles(dialog));

        onEdt(() -> {
            // The search and the quest are cleared before Cancel, so the saved quest filter goes
            // back to the first entry for later tests.
            search.setText("");
            quests.setSelectedIndex(0);
            button(dialog, "Cancel").doClick();
        });
    }

    @Test
    void loadsAHundredTasksMoreAtATime() throws Exception {
        // This user sees the 6 tasks of the data plus the 120 generated ones, 126 in all.
        setProperty(project, "codegym.user.secretkey", TestSupport.KEY_MANY);
        try {
            JDialog dialog = openDialog();
            // The first page holds 100 tasks. Loading more adds the other 26, and the load button
            // is gone because nothing is left.
            assertEquals(100, titles(dialog).size());
            onEdt(() -> button(dialog, "Load 100 more tasks").doClick());
            assertEquals(126, titles(dialog).size());
            assertNull(button(dialog, "Load 100 more tasks"));
            onEdt(() -> button(dialog, "Cancel").doClick());
        } finally {
            setProperty(project, "codegym.user.secretkey", TestSupport.KEY_ONE);
        }
    }

    @Test
    void aFailedRequestKeepsTheTasksShownOrEmptiesTheSearch() throws Exception {
        // The key is switched before the dialog opens, so the dialog starts with the first 100 of
        // the 126 tasks.
        setProperty(project, "codegym.user.secretkey", TestSupport.KEY_MANY);
        JDialog dialog = openDialog();
        // the portal no longer knows the session, so the task list requests fail
        List<Cookie> session = new ArrayList<>(RestApiClient.cookieStore.getCookies());
        RestApiClient.cookieStore.clear();
        try {
            onEdt(() -> button(dialog, "Load 100 more tasks").doClick());
            // The failed page keeps the 100 cards already shown but removes the load button.
            assertEquals(100, titles(dialog).size());
            assertNull(button(dialog, "Load 100 more tasks"));

            // A failed search empties the list and reports an error, which may appear later and so
            // is waited for.
            onEdt(() -> button(dialog, "Search").doClick());
            assertEquals(List.of(), titles(dialog));
            waitFor("the error", () -> messages.contains("Error while retrieving the task list. Be sure you have a network connection and try again."));
        } finally {
            // The session cookies and the first user's key are restored for later tests.
            session.forEach(RestApiClient.cookieStore::addCookie);
            setProperty(project, "codegym.user.secretkey", TestSupport.KEY_ONE);
        }
        // Cancel is clicked only after the session is back.
        onEdt(() -> button(dialog, "Cancel").doClick());
    }

    @Test
    void clickingACardDownloadsTheTaskIntoItsQuestModule() throws Exception {
        // clickCard waits for the dialog to close before the files are checked.
        clickCard(openDialog(), "Sum of two numbers");

        String folder = "1.JavaSyntax/src/com/codegym/task/task02/task0201/";
        assertTrue(read(project, folder + "Solution.java").startsWith("package com.codegym.task.task02.task0201;"));
        // The conditions start with the key line, a blank line and the title.
        assertTrue(read(project, folder + "Conditions.tcs").startsWith("taskKey=\"com.codegym.task.task02.task0201\"\n\nSum of two numbers\n"));
        assertTrue(isOpen(project, "Solution.java") && isOpen(project, "Conditions.tcs"));
        // The portal marks the downloaded task as in progress for user 1.
        assertEquals("IN_PROGRESS", TestSupport.portal.getStatus(1, "com.codegym.task.task02.task0201"));
    }

    @Test
    void aPremiumCardOnlyShowsItsMessage() throws Exception {
        clickCard(openDialog(), "Secret message");

        // The premium message must be the only dialog, and the task's folder must not be created.
        assertEquals(List.of("This task needs a PREMIUM subscription."), messages);
        assertFalse(new File(project.getBasePath(), "1.JavaSyntax/src/com/codegym/task/task03").exists());
    }

    @Test
    void fromHelpWritesTheFilesOfTheQuestionsSolution() throws Exception {
        // The property makes the dialog offer the From help button; it is turned off again in
        // finally.
        setProperty(project, "codegym.show.extension.question", "true");
        try {
            JDialog cancelled = openDialog();
            // No answer is queued, so the key prompt closes with nothing; the dialog must stay
            // open with its six cards.
            onEdt(() -> button(cancelled, "From help").doClick());
            assertTrue(cancelled.isVisible() && titles(cancelled).size() == 6, "a cancelled prompt keeps the dialog");
            onEdt(() -> button(cancelled, "Cancel").doClick());

            // Question 5001 gives a solution for task 0101, and that task's key is saved as the
            // last task key.
            answer("question's key", "5001");
            JDialog dialog = openDialog();
            onEdt(() -> button(dialog, "From help").doClick());
            assertTrue(read(project, "1.JavaSyntax/src/com/codegym/task/task01/task0101/Solution.java").contains("System.out.print(\"\");"));
            assertEquals("com.codegym.task.task01.task0101", CodeGymUtil.getUserPropertyFromProjectByKey("codegym.last.task.key", project));

            // An unknown question shows "Question not found.", which may come later and so is
            // waited for.
            answer("question's key", "404");
            JDialog again = openDialog();
            onEdt(() -> button(again, "From help").doClick());
            waitFor("the error", () -> messages.contains("Question not found."));
        } finally {
            setProperty(project, "codegym.show.extension.question", "false");
        }
    }
}
