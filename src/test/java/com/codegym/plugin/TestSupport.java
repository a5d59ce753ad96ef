/*
 * Shared fixture for the plug-in tests. It starts the local portal once, from the data file
 * extended with a many-task user and 120 generated tasks. It also installs a hook on Messages that
 * records every dialog text and returns a queued answer. Tests call sharedProject and reset first,
 * and queue answers before the click that shows a dialog. They act on the Swing thread through
 * onEdt, click or clickLater, and poll with waitFor. Project folders get four module src folders
 * and an optional properties file, which setProperty rewrites later.
 */
package com.codegym.plugin;

import com.codegym.plugin.client.RestApiClientFactory;
import com.codegym.plugin.dto.task.common.TaskTemplateInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import portal.PortalServer;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the portal replacement once, before any test touches RestApiClientFactory, answers the
 * stand-in's dialogs and opens projects as the launcher does.
 */
public final class TestSupport {
    /**
     * Key of the first user, the one the shared project signs in with.
     */
    public static final String KEY_ONE = "secret-key-one";
    /** A user whose level opens 120 more tasks than the data has, for paging. */
    public static final String KEY_MANY = "secret-key-many";
    /**
     * Started while the class is initialized, so the first use of any member starts the portal.
     */
    public static final PortalServer portal = startPortal();
    /** The message of every dialog shown, in order. */
    public static final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * Maps a fragment to its answer. The map is concurrent because the hook can run on a different
     * thread from the test. The hook reads this field and messages only when a dialog shows, so
     * both are set by then, even though they are declared after portal.
     */
    private static final Map<String, Object> answers = new ConcurrentHashMap<>();
    /**
     * Created on the first call to sharedProject, which is synchronized so only one project is
     * opened.
     */
    private static Project shared;

    private static PortalServer startPortal() {
        try {
            // The data file is read as a tree so that users and tasks can be appended.
            ObjectNode data = (ObjectNode) new ObjectMapper().readTree(new File("stubs/portal/data.json"));
            ((ArrayNode) data.get("users")).addObject().put("id", 3).put("key", "student-many")
                    .put("displayName", "Many").put("level", 40).put("secretKey", KEY_MANY);
            // Each generated task copies the first one and is given a key from task35100 to
            // task35219 and a title from "Generated task 0" to "Generated task 119", in the
            // collections quest at level 35.
            ArrayNode tasks = (ArrayNode) data.get("tasks");
            for (int i = 0; i < 120; i++) {
                ObjectNode task = tasks.get(0).deepCopy();
                task.put("key", "com.codegym.task.task35.task35" + (100 + i)).put("title", "Generated task " + i);
                ((ObjectNode) task.get("quest")).put("key", "QUEST_JAVA_COLLECTIONS").put("level", 35);
                tasks.add(task);
            }
            // The extended data is written to a temp file, and the portal is started from that
            // file, so the original data file is not changed.
            File dataFile = File.createTempFile("portal-data", ".json");
            new ObjectMapper().writeValue(dataFile, data);
            // Every dialog text is recorded. The answer is the value of a queued fragment the text
            // contains, or null when none matches. When several fragments match, the map's
            // iteration order decides which one is used.
            Messages.testAnswer = message -> {
                messages.add(String.valueOf(message));
                return answers.entrySet().stream().filter(answer -> String.valueOf(message).contains(answer.getKey()))
                        .map(Map.Entry::getValue).findFirst().orElse(null);
            };
            return PortalServer.start(dataFile.getPath());
        } catch (Exception e) {
            // The failure is thrown from class initialization, so TestSupport cannot be used at
            // all after it.
            throw new IllegalStateException(e);
        }
    }

    /** Clears the dialogs seen and the answers; a dialog without an answer is closed. */
    public static void reset() {
        messages.clear();
        answers.clear();
    }

    /** Answers each dialog whose message (or chooser title) contains the fragment. */
    public static void answer(String fragment, Object answer) {
        answers.put(fragment, answer);
    }

    /** A folder with the four module src folders and a CodeGymPlugin.properties of the given pairs. */
    public static File newProjectFolder(String name, String... properties) throws IOException {
        // The named folder sits inside a fresh temp folder, so each call keeps the given project
        // name but gets its own path.
        File folder = new File(Files.createTempDirectory("project").toFile(), name);
        for (String module : new String[]{"1.JavaSyntax", "2.JavaCore", "3.JavaMultithreading", "4.JavaCollections"}) {
            new File(folder, module + "/src").mkdirs();
        }
        if (properties.length > 0) {
            Properties values = new Properties();
            // The arguments are read as key and value pairs; an odd count throws
            // ArrayIndexOutOfBoundsException for the last key.
            for (int i = 0; i < properties.length; i += 2) {
                values.setProperty(properties[i], properties[i + 1]);
            }
            // No properties file is written when no pairs are given, which leaves the project
            // without a key.
            try (FileWriter out = new FileWriter(new File(folder, "CodeGymPlugin.properties"))) {
                values.store(out, null);
            }
        }
        return folder;
    }

    public static Project open(File folder) {
        return ProjectManager.getInstance().loadAndOpenProject(folder.getPath());
    }

    /** A CodeGymTasks project of the first user, open for all tests, with HTML off. */
    public static synchronized Project sharedProject() throws IOException {
        // The first user's key and disabled HTML are written, so conditions open as text in every
        // test unless a test switches HTML on.
        if (shared == null) {
            shared = open(newProjectFolder("CodeGymTasks", "codegym.user.secretkey", KEY_ONE, "codegym.html.disable", "true"));
        }
        return shared;
    }

    public static void setProperty(Project project, String key, String value) throws IOException {
        // Reads the whole file, changes one key and writes it all back; the file must exist, or
        // FileReader throws FileNotFoundException.
        File file = new File(project.getBasePath(), "CodeGymPlugin.properties");
        Properties values = new Properties();
        try (FileReader in = new FileReader(file)) {
            values.load(in);
        }
        values.setProperty(key, value);
        try (FileWriter out = new FileWriter(file)) {
            values.store(out, null);
        }
    }

    public static VirtualFile file(Project project, String path) {
        return LocalFileSystem.getInstance().findFileByIoFile(new File(project.getBasePath(), path));
    }

    public static String read(Project project, String path) throws IOException {
        return Files.readString(new File(project.getBasePath(), path).toPath());
    }

    public static void onEdt(Runnable action) throws Exception {
        // invokeAndWait blocks until the action has run and rethrows its exception wrapped in
        // InvocationTargetException.
        SwingUtilities.invokeAndWait(action);
    }

    /** Clicks the action on the Swing thread, as the window's toolbar does, with the file selected. */
    public static void click(Project project, AnAction action, VirtualFile selected) throws Exception {
        // The event carries only the project and the selected file, where null means that no file
        // is selected.
        onEdt(() -> action.actionPerformed(new AnActionEvent(project, selected)));
    }

    /** The same for an action that opens a modal dialog: returns while the dialog shows. */
    public static void clickLater(Project project, AnAction action, VirtualFile selected) {
        // This does not wait, because actionPerformed does not return until the modal dialog
        // closes.
        SwingUtilities.invokeLater(() -> action.actionPerformed(new AnActionEvent(project, selected)));
    }

    public static JDialog dialog(String title) throws Exception {
        // A one-element array lets the lambda keep what it finds; when several windows match, the
        // last one in Window.getWindows wins.
        JDialog[] found = new JDialog[1];
        waitFor("the dialog " + title, () -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isVisible() && title.equals(((JDialog) window).getTitle())) {
                    found[0] = (JDialog) window;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    public static AbstractButton button(Container root, String text) {
        // Returns null when no button in the tree has the text; tests use that to check that a
        // button is gone.
        return find(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElse(null);
    }

    /** Writes a task's template into the project, as a click on its card does. */
    public static void download(Project project, String taskKey) throws Exception {
        // Signs in before asking for the template, then writes it in a write action on the Swing
        // thread, where the IDE requires file changes to be made.
        RestApiClientFactory.CLIENT.login(project);
        TaskTemplateInfo template = RestApiClientFactory.CLIENT.getTaskTemplateInfo(taskKey);
        onEdt(() -> ApplicationManager.getApplication().runWriteAction(new TaskInfoSelectorMouseListener.WriteTaskTemplateAction(
                project, template, RestApiClientFactory.CLIENT.getTask(taskKey), true)));
    }

    /** Downloads the task and puts the given code into its Solution.java, which it returns. */
    public static VirtualFile solution(Project project, String taskKey, String module, String code) throws Exception {
        download(project, taskKey);
        // For example, the key com.codegym.task.task12.task1201.big02 in 2.JavaCore gives
        // 2.JavaCore/src/com/codegym/task/task12/task1201/Solution.java.
        String path = module + "/src/" + CodeGymUtil.getNormalizedTaskKey(taskKey).replace('.', '/') + "/Solution.java";
        // The code is written straight to disk, and the virtual file is looked up afterwards.
        Files.writeString(new File(project.getBasePath(), path).toPath(), code);
        return file(project, path);
    }

    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // The default wait is 30 seconds.
        waitFor(what, 30, condition);
    }

    /** Waits, letting the Swing thread work, for the condition. */
    public static void waitFor(String what, int seconds, BooleanSupplier condition) throws Exception {
        // Polls every 100 ms until the deadline. Each round first runs an empty task on the Swing
        // thread, so that UI work queued before it is done before the condition is checked.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100)) {
            onEdt(() -> { });
            if (condition.getAsBoolean()) {
                return;
            }
        }
        // Reached only when the condition stayed false until the deadline.
        fail("Timed out waiting for " + what);
    }

    /**
     * Searches the whole component tree below root, root itself excluded, depth first. A match
     * that is also a container is searched too, so nested matches are found.
     */
    public static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    /** The components of the project's open editors of the given type. */
    public static <T extends Component> List<T> inEditors(Project project, Class<T> type) {
        // Searches the components under the project's editor tabs.
        return find(FileEditorManager.getInstance(project).getTabs(), type);
    }

    public static boolean isOpen(Project project, String fileName) {
        // Compares names only, so any open file with that name counts, whatever folder it is in.
        for (VirtualFile file : FileEditorManager.getInstance(project).getOpenFiles()) {
            if (file.getName().equals(fileName)) {
                return true;
            }
        }
        return false;
    }
}
