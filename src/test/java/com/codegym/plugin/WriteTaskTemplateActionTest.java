/*
 * Exercises the write action that turns a task template into files: each file's text is
 * Base64-encoded, wrapped in a TaskTemplateInfo with a TaskInfo naming the task and quest, and run
 * through the application's write action on the Swing thread. The quest key picks the module
 * folder, so QUEST_JAVA_CORE writes under 2.JavaCore/src. The tests then read the files back from
 * disk, check which editors are open and compare the messages list, which also records the
 * overwrite question answered through answer(). A project lacking the quest's module, or a
 * template with no files, must write nothing and leave open editors alone.
 */
package com.codegym.plugin;

import com.codegym.plugin.dto.task.TaskInfo;
import com.codegym.plugin.dto.task.TaskQuestInfo;
import com.codegym.plugin.dto.task.common.TaskFileInfo;
import com.codegym.plugin.dto.task.common.TaskTemplateInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import launcher.ProjectImpl;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.codegym.plugin.TestSupport.answer;
import static com.codegym.plugin.TestSupport.isOpen;
import static com.codegym.plugin.TestSupport.messages;
import static com.codegym.plugin.TestSupport.onEdt;
import static com.codegym.plugin.TestSupport.read;
import static com.codegym.plugin.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WriteTaskTemplateActionTest {
    private static final String FOLDER = "com/codegym/task/task11/task1199/";
    private static final String WRITTEN = "2.JavaCore/src/" + FOLDER;
    /**
     * Files for task1198 are still sent with the task key task1199 set in write(), which is why
     * the overwrite question names task1199.
     */
    private static final String OTHER_FOLDER = "com/codegym/task/task11/task1198/";

    private Project project;

    @BeforeEach
    void setUp() throws Exception {
        project = TestSupport.sharedProject();
        TestSupport.reset();
    }

    /**
     * The text is encoded as UTF-8, so the é read back below proves the action decodes with UTF-8
     * as well.
     */
    private static TaskFileInfo file(String path, String text) {
        return new TaskFileInfo(path, Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Writes into the shared project on the Swing thread, as a click on a card does. */
    private void write(TaskFileInfo... files) throws Exception {
        onEdt(() -> write(project, "QUEST_JAVA_CORE", files));
    }

    /**
     * The task key is fixed, and only the quest key and the files vary between calls.
     */
    private static void write(Project target, String quest, TaskFileInfo... files) {
        TaskTemplateInfo template = new TaskTemplateInfo();
        template.files = files;
        TaskInfo task = new TaskInfo();
        task.key = "com.codegym.task.task11.task1199";
        task.quest = new TaskQuestInfo();
        task.quest.key = quest;
        ApplicationManager.getApplication().runWriteAction(
                new TaskInfoSelectorMouseListener.WriteTaskTemplateAction(target, template, task, false));
    }

    @Test
    void templateFilesAreDecodedIntoTheQuestModuleAndOpened() throws Exception {
        // The third name climbs out of the folder with a backslash "..", so it must be refused
        // while the other two are written and opened.
        write(file(FOLDER + "Solution.java", "class Solution { String s = \"é\"; }"),
                file(FOLDER + "Conditions.tcs", "taskKey=\"com.codegym.task.task11.task1199\"\n\nCats\n"),
                file(FOLDER + "..\\Evil.java", "class Evil {}"));

        assertEquals("class Solution { String s = \"é\"; }", read(project, WRITTEN + "Solution.java"));
        assertTrue(read(project, WRITTEN + "Conditions.tcs").startsWith("taskKey="));
        assertTrue(isOpen(project, "Solution.java") && isOpen(project, "Conditions.tcs"));
        // The whole project tree is walked, so the refused file is caught wherever it might have
        // been written.
        try (var files = Files.walk(new File(project.getBasePath()).toPath())) {
            assertFalse(files.anyMatch(path -> path.toString().contains("Evil")), "a bad file name is refused");
        }
        waitFor("the error", () -> messages.contains("Error while creating code template files."));
    }

    @Test
    void onlyChangedLocalFilesAreOverwrittenAfterTheUserAgrees() throws Exception {
        TaskFileInfo solution = file(OTHER_FOLDER + "Solution.java", "class Solution {}");
        TaskFileInfo conditions = file(OTHER_FOLDER + "Conditions.tcs", "taskKey=\"com.codegym.task.task11.task1198\"\n\nDogs\n");
        String written = "2.JavaCore/src/" + OTHER_FOLDER + "Solution.java";
        write(solution, conditions);
        // Writing identical content a second time must raise no question.
        write(solution, conditions);
        assertEquals(List.of(), messages, "the same files are written again without a question");

        // A local edit makes the next write ask first; until it is answered, the file keeps the
        // user's text.
        Files.writeString(new File(project.getBasePath(), written).toPath(), "class Solution { int mine; }");
        write(solution, conditions);
        assertEquals(List.of("The files for the com.codegym.task.task11.task1199 task will be updated. Continue?"), messages);
        assertEquals("class Solution { int mine; }", read(project, written));

        // With answer 0 registered for the question, the same write now replaces the local edit
        // with the template's text.
        answer("will be updated", 0);
        write(solution, conditions);
        assertEquals("class Solution {}", read(project, written));
    }

    @Test
    void nothingIsWrittenOrClosedWithoutTheQuestModuleOrWithoutFiles() throws Exception {
        // A bare project holding only 2.JavaCore/src and a notes file, which is opened in an
        // editor so that any closing of editors would show.
        File folder = Files.createTempDirectory("CodeGymTasks").toFile();
        new File(folder, "2.JavaCore/src").mkdirs();
        File notes = new File(folder, "notes.txt");
        Files.writeString(notes.toPath(), "my notes");
        Project broken = new ProjectImpl(folder);
        FileEditorManager editors = FileEditorManager.getInstance(broken);
        onEdt(() -> editors.openFile(broken.getBaseDir().findChild("notes.txt"), true));

        // QUEST_JAVA_SYNTAX needs the 1.JavaSyntax module, which this project lacks.
        write(broken, "QUEST_JAVA_SYNTAX", file(FOLDER + "Solution.java", "class Solution {}"));
        // A template with no files must still finish; the 10-second limit fails the test instead
        // of blocking it.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> write(broken, "QUEST_JAVA_CORE"), "an empty template hangs");

        waitFor("the error", () -> messages.contains("Error during InitialWriteAction."));
        // Exactly one message comes from the two writes together.
        assertEquals(List.of("Error during InitialWriteAction."), messages);
        // notes.txt is still the only open file, so nothing was opened or closed.
        assertEquals(List.of("notes.txt"), List.of(editors.getOpenFiles()).stream().map(f -> f.getName()).toList());
        assertFalse(new File(folder, "1.JavaSyntax").exists());
    }
}
