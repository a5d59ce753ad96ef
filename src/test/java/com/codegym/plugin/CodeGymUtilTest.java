/*
 * Checks how a source file is mapped to its task. The helper writes files into a temporary source
 * root and returns them as virtual files, and the tests ask for the task key, the title and the
 * normalized key. A file in a folder that holds Conditions.tcs, or in a subfolder of it, gets that
 * folder's task; other files, and a file that does not exist, get null.
 */
package com.codegym.plugin;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class CodeGymUtilTest {

    @TempDir
    Path src;

    /**
     * Creates any missing folders first so deep package paths can be written, then returns the
     * file as the local file system sees it.
     */
    private VirtualFile write(String path, String text) throws Exception {
        Path file = src.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        return LocalFileSystem.getInstance().findFileByIoFile(file.toFile());
    }

    @Test
    void taskKeyAndTitleComeFromTheConditionsFileOfTheTaskFolder() throws Exception {
        // The conditions text has the key on its first line and the title after a blank line,
        // which is where the title expected below comes from.
        write("com/codegym/task/task01/task0101/Conditions.tcs",
                "taskKey=\"com.codegym.task.task01.task0101.big02\"\n\nHello, World\n\nPrint it.\n");
        VirtualFile solution = write("com/codegym/task/task01/task0101/Solution.java", "class Solution {}");
        // A file in a subfolder of the task folder must still resolve to the same task key.
        VirtualFile nested = write("com/codegym/task/task01/task0101/model/Cat.java", "class Cat {}");

        assertEquals("com.codegym.task.task01.task0101.big02", CodeGymUtil.getCurrentTask(solution));
        assertEquals("com.codegym.task.task01.task0101.big02", CodeGymUtil.getCurrentTask(nested));
        assertEquals("Hello, World", CodeGymUtil.getTaskTitle(solution));
        // Here normalizing drops the ".big02" part, leaving the package of the task folder.
        assertEquals("com.codegym.task.task01.task0101", CodeGymUtil.getNormalizedTaskKey(CodeGymUtil.getCurrentTask(solution)));
    }

    @Test
    void aFileOutsideATaskFolderHasNoTask() throws Exception {
        VirtualFile other = write("org/example/Main.java", "class Main {}");
        // This path looks like a task folder but has no Conditions.tcs, so it has neither a task
        // nor a title.
        VirtualFile untitled = write("com/codegym/task/task02/task0201/Solution.java", "class Solution {}");

        assertNull(CodeGymUtil.getCurrentTask(other));
        assertNull(CodeGymUtil.getCurrentTask(untitled));
        assertNull(CodeGymUtil.getTaskTitle(untitled));
        // The missing file gives a null virtual file, and getCurrentTask is expected to return
        // null for it rather than throw.
        assertNull(CodeGymUtil.getCurrentTask(LocalFileSystem.getInstance().findFileByIoFile(new File(src.toFile(), "missing"))));
    }
}
