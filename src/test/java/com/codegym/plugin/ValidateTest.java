/*
 * Drives the plug-in's validate and style-check actions against the project from TestSupport, then
 * waits for the result panel to open in an editor and searches the text it shows. The three static
 * result fields on ValidationPanel, CompilationPanel and StyleCheckPanel are shared with the code
 * under test. Each wait polls one of them together with the open editors, so setUp nulls all three
 * before every test. Other cases check the portal's recorded task status, the messages list filled
 * by TestSupport, and a direct call into ValidationCallback and the HttpsURLConnectionClient.
 */
package com.codegym.plugin;

import com.codegym.plugin.button.StyleCheckButton;
import com.codegym.plugin.button.ValidateButton;
import com.codegym.plugin.callback.TaskShower;
import com.codegym.plugin.callback.ValidationCallback;
import com.codegym.plugin.client.HttpsURLConnectionClient;
import com.codegym.plugin.client.RestApiClient;
import com.codegym.plugin.client.RestApiClientFactory;
import com.codegym.plugin.dialog.AdvertisementDialog;
import com.codegym.plugin.dto.task.common.TaskUserSolution;
import com.codegym.plugin.panel.CompilationPanel;
import com.codegym.plugin.panel.StyleCheckPanel;
import com.codegym.plugin.panel.ValidationPanel;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Component;
import java.awt.Window;
import java.net.ProxySelector;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static com.codegym.plugin.TestSupport.click;
import static com.codegym.plugin.TestSupport.find;
import static com.codegym.plugin.TestSupport.inEditors;
import static com.codegym.plugin.TestSupport.messages;
import static com.codegym.plugin.TestSupport.onEdt;
import static com.codegym.plugin.TestSupport.solution;
import static com.codegym.plugin.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Validation and style check through their buttons, with the static advertisement (HTML off). */
class ValidateTest {
    /**
     * Task keys are dotted package names: SUM's files sit under
     * 1.JavaSyntax/src/com/codegym/task/task02/task0201, as the refused-checks test shows.
     */
    private static final String HELLO = "com.codegym.task.task01.task0101";
    private static final String CATS = "com.codegym.task.task11.task1101";
    private static final String SUM = "com.codegym.task.task02.task0201";

    private Project project;

    @BeforeEach
    void setUp() throws Exception {
        project = TestSupport.sharedProject();
        TestSupport.reset();
        // Each wait below returns as soon as its field is non-null, so a result left by an earlier
        // test would end the wait at once with stale text.
        ValidationPanel.taskValidationResult = null;
        CompilationPanel.taskCompilationResult = null;
        StyleCheckPanel.taskStyleCheckResult = null;
    }

    /**
     * Joins the text of every JTextComponent inside the panel with newlines, so one contains() can
     * match across fields; the cast requires the panel to be a Container.
     */
    private static String text(Component panel) {
        return find((java.awt.Container) panel, JTextComponent.class).stream().map(JTextComponent::getText).collect(Collectors.joining("\n"));
    }

    private String validate(VirtualFile file) throws Exception {
        click(project, new ValidateButton(), file);
        return validationShown();
    }

    private String validationShown() throws Exception {
        // Both conditions are needed: the next line reads get(0), which throws on an empty list of
        // open ValidationPanels.
        waitFor("the validation result", () -> ValidationPanel.taskValidationResult != null && !inEditors(project, ValidationPanel.class).isEmpty());
        // Only the first ValidationPanel open in the editors is read.
        return text(inEditors(project, ValidationPanel.class).get(0));
    }

    @Test
    void aPassingSolutionIsRewardedOnceAndCannotBeSentAgain() throws Exception {
        VirtualFile file = solution(project, HELLO, "1.JavaSyntax", "package com.codegym.task.task01.task0101;\n\npublic class Solution {\n"
                + "    public static void main(String[] args) {\n        System.out.println(\"Hello, World!\");\n    }\n}\n");
        // The action runs directly on the Swing thread so the advertisement can be inspected while
        // the check is still in progress.
        onEdt(() -> {
            new ValidateButton().actionPerformed(new AnActionEvent(project, file));
            // the advertisement shows while the portal works, with its OK and Cancel hidden
            JDialog advertisement = Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isVisible()).map(w -> (JDialog) w)
                    .filter(d -> find(d, JLabel.class).stream().anyMatch(l -> "The task is being tested...".equals(l.getText()))).findFirst().get();
            assertTrue(find(advertisement, JButton.class).stream().noneMatch(Component::isVisible), "the advertisement shows a button");
        });
        // The wait runs after leaving the Swing thread, so the Swing thread stays free while the
        // result is awaited.
        String shown = validationShown();

        assertTrue(ValidationPanel.taskValidationResult.validationStatus);
        // The panel must show both the pass message and "x1".
        assertTrue(shown.contains("The task passed testing!") && shown.contains("x1"), shown);
        assertEquals("SOLVED", TestSupport.portal.getStatus(1, HELLO));
        // The validation must leave a default ProxySelector in place rather than null.
        assertNotNull(ProxySelector.getDefault(), "the JVM's proxy selector is kept");

        // A second send of the same solved task must produce the error message instead of a new
        // result.
        click(project, new ValidateButton(), file);
        waitFor("the error", () -> messages.contains("You have already completed the \"Hello, World\" task."));
    }

    @Test
    void aFailingSolutionShowsTheFailedRequirementsWithRecommendationsAndHidesPremiumOnes() throws Exception {
        // sum itself is correct, but main prints sum(3, 5) = 8, so the requirement "must print 7"
        // fails and its recommendation, sum(3, 4), is expected in the panel.
        String shown = validate(solution(project, SUM, "1.JavaSyntax", "package com.codegym.task.task02.task0201;\n\npublic class Solution {\n"
                + "    public static void main(String[] args) {\n        System.out.println(new Solution().sum(3, 5));\n    }\n\n"
                + "    int sum(int a, int b) {\n        return a + b;\n    }\n}\n"));

        assertFalse(ValidationPanel.taskValidationResult.validationStatus);
        assertTrue(shown.contains("failed") && shown.contains("The program must print 7.") && shown.contains("Print the result of sum(3, 4).")
                && shown.contains("To see the status of this"), shown);
    }

    @Test
    void aResultWithoutItsStatusIsShownAsNotPassed() throws Exception {
        // A 200 response whose JSON has a type and an empty requirement list but no
        // validationStatus is fed straight into the callback, bypassing the button.
        onEdt(() -> new ValidationCallback(LoggerFactory.getLogger(ValidateTest.class), new TaskShower(), project,
                new AdvertisementDialog(project, "The task is being tested..."), "Sum of two numbers")
                .manualComplete(200, "{\"type\":\"VALIDATION\",\"validationRequirements\":[]}"));

        // With the status absent, the panel reports a failure and a separate warning goes to the
        // messages.
        assertTrue(validationShown().contains("failed"));
        waitFor("the warning", () -> messages.contains("The task verification status is unknown. Please try again."));
    }

    @Test
    void codeThatDoesNotCompileOpensTheCompilerTab() throws Exception {
        click(project, new ValidateButton(), solution(project, CATS, "2.JavaCore", "package com.codegym.task.task11.task1101;\n\npublic class Solution {\n"
                + "    public static void main(String[] args) {\n        int age = \"three\";\n    }\n}\n"));
        waitFor("the compiler tab", () -> CompilationPanel.taskCompilationResult != null && !inEditors(project, CompilationPanel.class).isEmpty());

        String shown = text(inEditors(project, CompilationPanel.class).get(0));
        assertTrue(shown.contains("Error in com/codegym/task/task11/task1101/Solution.java on line 5"), shown);
    }

    @Test
    void refusedChecksReachTheUser() throws Exception {
        VirtualFile file = solution(project, SUM, "1.JavaSyntax", "class Solution {}");
        // Deleting the only Java file leaves Conditions.tcs alone in the task folder, and the
        // click is then made on that file.
        java.nio.file.Files.delete(java.nio.file.Path.of(file.getPath()));
        click(project, new ValidateButton(), TestSupport.file(project, "1.JavaSyntax/src/com/codegym/task/task02/task0201/Conditions.tcs"));
        waitFor("the error", () -> messages.contains("There are no *.java files in the task."));

        // The trailing comment adds 70000 one-byte characters, enough to make the portal refuse
        // the upload for its size.
        VirtualFile big = solution(project, SUM, "1.JavaSyntax", "class Solution {}\n//" + "x".repeat(70000));
        click(project, new ValidateButton(), big);
        waitFor("the error", () -> messages.contains("You reached the limit on the size of files sent for validation."));
    }

    @Test
    void theStyleCheckShowsEachFindingOrNone() throws Exception {
        click(project, new StyleCheckButton(), solution(project, SUM, "1.JavaSyntax", "package com.codegym.task.task02.task0201;\n\n"
                + "import java.util.List;\n\npublic class Solution {\n    public static void main(String[] args) {\n"
                + "        if (args.length > 0) System.out.println(1);\n    }\n}\n"));
        waitFor("the style tab", () -> StyleCheckPanel.taskStyleCheckResult != null && !inEditors(project, StyleCheckPanel.class).isEmpty());
        String shown = text(inEditors(project, StyleCheckPanel.class).get(0));
        assertTrue(shown.contains("Error in com/codegym/task/task02/task0201/Solution.java on line 3\nUnused import - java.util.List.")
                && shown.contains("on line 7"), shown);

        // Cleared so the next wait sees only the second check's result.
        StyleCheckPanel.taskStyleCheckResult = null;
        click(project, new StyleCheckButton(), solution(project, SUM, "1.JavaSyntax", "package com.codegym.task.task02.task0201;\n\n"
                + "public class Solution {\n    public static void main(String[] args) {\n        System.out.println(1);\n    }\n}\n"));
        waitFor("the style tab", () -> StyleCheckPanel.taskStyleCheckResult != null && !inEditors(project, StyleCheckPanel.class).isEmpty());
        // A file with no findings still produces a result, with its status set to true.
        assertTrue(StyleCheckPanel.taskStyleCheckResult.stylecheckStatus);
    }

    @Test
    void theUrlConnectionClientWaitsForTheResultOffTheSwingThread() throws Exception {
        HttpsURLConnectionClient client = new HttpsURLConnectionClient();
        // The key is cleared so that login must actually sign this client in.
        RestApiClientFactory.CLIENT.setSecretKey(null);
        assertTrue(client.login(project));
        // The solution sleeps 3000 ms, longer than the 2000 ms bound below, so a Swing thread held
        // for the whole check would exceed it.
        VirtualFile file = solution(project, SUM, "1.JavaSyntax", "package com.codegym.task.task02.task0201;\n\npublic class Solution {\n"
                + "    public static void main(String[] args) throws Exception {\n        Thread.sleep(3000);\n    }\n}\n");
        // The folder of the file is gathered and saved, then packed into the solution the client
        // sends.
        TaskUserSolution sent = CodeGymUtil.getTaskUserSolutionFromVirtualFiles(
                CodeGymUtil.receiveListOfFilesRecursivelyAndSave(CodeGymUtil.getCurrentDirectory(file)));

        try {
            onEdt(() -> client.validate(SUM, "Sum of two numbers", sent, new TaskShower(), project, new AdvertisementDialog(project, "The task is being tested...")));
            long start = System.currentTimeMillis();
            // An empty task on the Swing thread measures how long that thread stays busy after
            // validate returns.
            onEdt(() -> { });
            assertTrue(System.currentTimeMillis() - start < 2000, "the Swing thread waits for the portal");
            assertTrue(validationShown().contains("failed"));
        } finally {
            // As in SignInTest: this client leaves a cookie in the shared store that the Apache
            // client cannot read.
            RestApiClient.cookieStore.clear();
            // Cleared again so the key obtained here does not carry into the following tests.
            RestApiClientFactory.CLIENT.setSecretKey(null);
        }
    }
}
