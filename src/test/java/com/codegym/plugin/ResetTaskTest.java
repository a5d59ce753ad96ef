/*
 * Checks that resetting a big task takes it back to the template of its first part. The first part
 * is validated with a passing solution, and the reset is then clicked from the second part's
 * Solution.java. The test then checks the portal status, the conditions file and the solution
 * file.
 */
package com.codegym.plugin;

import com.codegym.plugin.button.ResetTaskButton;
import com.codegym.plugin.button.ValidateButton;
import com.codegym.plugin.panel.ValidationPanel;
import com.intellij.openapi.project.Project;

import org.junit.jupiter.api.Test;

import static com.codegym.plugin.TestSupport.answer;
import static com.codegym.plugin.TestSupport.click;
import static com.codegym.plugin.TestSupport.read;
import static com.codegym.plugin.TestSupport.solution;
import static com.codegym.plugin.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ResetTaskTest {
    /**
     * The first part's key; all parts of the big task share the folder below.
     */
    private static final String PART_1 = "com.codegym.task.task12.task1201.big01";
    private static final String FOLDER = "2.JavaCore/src/com/codegym/task/task12/task1201/";

    @Test
    void resetTakesABigTaskBackToTheTemplateOfItsFirstPart() throws Exception {
        Project project = TestSupport.sharedProject();
        TestSupport.reset();
        // The static result is cleared so that validation does not start with a result left by
        // another test.
        ValidationPanel.taskValidationResult = null;
        click(project, new ValidateButton(), solution(project, PART_1, "2.JavaCore", "package com.codegym.task.task12.task1201;\n\n"
                + "public class Solution {\n    public static void main(String[] args) {\n        System.out.println(\"Snake 3\");\n    }\n}\n"));
        // The validation result arrives later, so the test waits until the portal records the
        // first part as solved for user 1.
        waitFor("the first part to be solved", () -> "SOLVED".equals(TestSupport.portal.getStatus(1, PART_1)));

        answer("will be reset", 0);
        // The second part is downloaded and its Solution.java is given text that the reset must
        // remove.
        click(project, new ResetTaskButton(), solution(project, "com.codegym.task.task12.task1201.big02", "2.JavaCore", "// my second part"));

        assertTrue(TestSupport.messages.contains("Progress for the com.codegym.task.task12.task1201 task will be reset. Continue?"
                + "\nPLEASE NOTE: The big task's progress will be reset to the first subtask!!!"));
        // The first part goes back to in progress.
        assertEquals("IN_PROGRESS", TestSupport.portal.getStatus(1, PART_1));
        assertTrue(read(project, FOLDER + "Conditions.tcs").startsWith("taskKey=\"" + PART_1 + "\""));
        String solution = read(project, FOLDER + "Solution.java");
        // Neither the second part's text nor the first part's passing code may remain in the file.
        assertFalse(solution.contains("my second part") || solution.contains("Snake"), solution);
    }
}
