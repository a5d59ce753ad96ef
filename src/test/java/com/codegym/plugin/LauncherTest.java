/*
 * Checks the IDE window the plug-in is loaded into: the toolbar buttons, the registered
 * components, the editors opened for a validation result and for task conditions, and the pages
 * that Help and Forum open. Each test uses the project shared by all tests and clears the recorded
 * dialogs first. The window is reached from the editor tabs, and every Swing change runs on the
 * Swing thread. Help and Forum are checked by capturing standard output, where each browse call
 * shows up as a printed "Browse:" line.
 */
package com.codegym.plugin;

import com.codegym.plugin.dto.task.validation.TaskValidationRequirementInfo;
import com.codegym.plugin.dto.task.validation.TaskValidationResult;
import com.codegym.plugin.panel.ConditionPanel;
import com.codegym.plugin.panel.ValidationPanel;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import javafx.embed.swing.JFXPanel;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.codegym.plugin.TestSupport.find;
import static com.codegym.plugin.TestSupport.inEditors;
import static com.codegym.plugin.TestSupport.onEdt;
import static com.codegym.plugin.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The stand-in's window joins the plug-in as plugin.xml says. */
class LauncherTest {
    /**
     * Key of a task in the first module, so its files land under 1.JavaSyntax.
     */
    private static final String SUM = "com.codegym.task.task02.task0201";

    private Project project;
    private FileEditorManager editors;

    @BeforeEach
    void setUp() throws Exception {
        // All tests share one opened project; reset clears the recorded messages and queued
        // answers so an earlier test's dialogs do not leak in.
        project = TestSupport.sharedProject();
        editors = FileEditorManager.getInstance(project);
        TestSupport.reset();
    }

    private JButton toolbarButton(String text) {
        // Takes the first toolbar under the window that holds the editor tabs; get() throws when
        // no button has the text, which fails the test.
        JToolBar toolbar = find(SwingUtilities.getWindowAncestor(editors.getTabs()), JToolBar.class).get(0);
        return find(toolbar, JButton.class).stream().filter(button -> button.getText().equals(text)).findFirst().get();
    }

    @Test
    void theWindowHasTheActionsAndComponentsOfPluginXml() throws Exception {
        JToolBar toolbar = find(SwingUtilities.getWindowAncestor(editors.getTabs()), JToolBar.class).get(0);
        // The order of the buttons is checked, not only their presence.
        assertEquals(List.of("Select Task", "Validate", "Style Check", "Reset", "Help", "Forum"),
                find(toolbar, JButton.class).stream().map(JButton::getText).toList());
        // The editor provider must be the application's first component.
        assertTrue(ApplicationManager.getApplication().getComponents().get(0) instanceof TestEditorProvider);
        assertTrue(project.hasComponent(CodeGymTasksProjectComponent.class));

        // A failed result with no requirements is placed in the static field before the file is
        // opened, so the validation editor has a result to show.
        TaskValidationResult result = new TaskValidationResult();
        result.validationStatus = false;
        result.validationRequirements = new TaskValidationRequirementInfo[0];
        ValidationPanel.taskValidationResult = result;
        // A file named Validation in the temp folder is what gets a ValidationPanel editor;
        // createNewFile leaves an existing file as it is.
        File validation = new File(System.getProperty("java.io.tmpdir"), "Validation");
        validation.createNewFile();
        onEdt(() -> editors.openFile(LocalFileSystem.getInstance().findFileByIoFile(validation), true));
        assertEquals(1, inEditors(project, ValidationPanel.class).size());
    }

    @Test
    void helpAndForumBrowseTheSelectedTasksPages() throws Exception {
        // The task is downloaded first so that its Solution.java exists and can be opened; Help
        // and Forum then work on that task.
        TestSupport.download(project, SUM);
        onEdt(() -> editors.openFile(TestSupport.file(project, "1.JavaSyntax/src/com/codegym/task/task02/task0201/Solution.java"), true));
        PrintStream out = System.out;
        // Output is captured with auto-flush and restored in finally, so a failing click cannot
        // leave later tests printing into this buffer.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            onEdt(() -> toolbarButton("Help").doClick());
            onEdt(() -> toolbarButton("Forum").doClick());
        } finally {
            System.setOut(out);
        }
        // Both lines must be present; the whole captured output is the failure message.
        assertTrue(printed.toString().contains("Browse: https://codegym.cc.localhost:8443/help?query=" + SUM + "\n")
                && printed.toString().contains("Browse: https://codegym.cc.localhost:8443/tasks/" + SUM + "/discussion\n"), printed.toString());
    }

    @Test
    void conditionsOpenInTheWebViewUnlessHtmlIsDisabled() throws Exception {
        // With HTML off in the shared project, the downloaded conditions open as plain text, not
        // in the web view.
        TestSupport.download(project, SUM);
        String conditions = "1.JavaSyntax/src/com/codegym/task/task02/task0201/Conditions.tcs";
        assertTrue(inEditors(project, ConditionPanel.class).isEmpty());
        assertTrue(find(editors.getTabs(), JTextComponent.class).stream().anyMatch(text -> text.getText().startsWith("taskKey=\"" + SUM)));

        // HTML is switched on only for this test and set back in finally, because every other test
        // uses the same project.
        TestSupport.setProperty(project, "codegym.html.disable", "false");
        try {
            onEdt(() -> {
                // Closing and reopening the file makes a new editor that is built under the
                // changed property.
                editors.closeFile(TestSupport.file(project, conditions));
                editors.openFile(TestSupport.file(project, conditions), true);
            });
            assertEquals(SUM, ConditionPanel.taskKey);
            JFXPanel page = find(inEditors(project, ConditionPanel.class).get(0), JFXPanel.class).get(0);
            // The JavaFX scene is attached later, so the test waits for it instead of checking at
            // once.
            waitFor("the condition page", () -> page.getScene() != null);
        } finally {
            TestSupport.setProperty(project, "codegym.html.disable", "true");
        }
    }
}
