/*
 * Opens a project that is not the tasks project and checks that a toolbar click offers to download
 * the tasks project. It then expects the project to be written, with its four module src folders,
 * into the folder chosen, and to be opened. The secret key, the consent and the target folder are
 * queued as answers before anything runs.
 */
package com.codegym.plugin;

import com.codegym.plugin.button.HelpButton;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static com.codegym.plugin.TestSupport.answer;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProjectDownloadTest {

    @Test
    void anotherProjectOffersTheCodeGymTasksProjectAndOpensIt() throws Exception {
        TestSupport.sharedProject();
        TestSupport.reset();
        File scratch = Files.createTempDirectory("Scratch").toFile();
        File target = Files.createTempDirectory("target").toFile();
        // Answers match dialogs by fragment, so they must be queued before the first dialog shows;
        // the folder chooser gets the target path.
        answer("secret key", TestSupport.KEY_ONE);
        answer("Download it?", 0);
        answer("Select Folder", target.getPath());

        Project other = TestSupport.open(scratch);
        TestSupport.click(other, new HelpButton(), null);

        for (String module : new String[]{"1.JavaSyntax", "2.JavaCore", "3.JavaMultithreading", "4.JavaCollections"}) {
            assertTrue(new File(target, "CodeGymTasks/" + module + "/src").isDirectory(), module);
        }
        Project opened = null;
        // The newly opened project is found by its base path, the CodeGymTasks folder inside the
        // target.
        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
            if (project.getBasePath().equals(new File(target, "CodeGymTasks").getPath())) {
                opened = project;
            }
        }
        assertTrue(opened != null && CodeGymUtil.isProjectStructureCorrect(opened));
        // Both projects are closed so they do not stay open for later tests.
        ProjectManager.getInstance().closeProject(opened);
        ProjectManager.getInstance().closeProject(other);
    }
}
