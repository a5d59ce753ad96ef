/*
 * Static helpers for a CodeGym IntelliJ plugin. They find the task directory and its .tcs
 * condition file for an open file, pack a task's files as Base64 into a TaskUserSolution, choose
 * and store the secret key, and validate, download and open the CodeGymTasks project. They also
 * check for and install plugin updates. Shared state lives outside the class: the secret key in
 * RestApiClientFactory.CLIENT, the session id in a static field of CodeGymTasksProjectComponent,
 * and per-project settings in a CodeGymPlugin.properties file among the project base directory's
 * children. Each writer of that file loads it, changes its own keys and writes the whole set back
 * through savePropertiesToVirtualFileAsync, so the last write wins; many methods catch and log
 * their own exceptions, returning null or false where they return a value.
 */
package com.codegym.plugin;

import com.codegym.plugin.client.RestApiClientFactory;
import com.codegym.plugin.dialog.TheNewTaskChooserDialog;
import com.codegym.plugin.dto.task.common.TaskFileInfo;
import com.codegym.plugin.dto.task.common.TaskUserSolution;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.intellij.CommonBundle;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.ide.startup.StartupActionScriptManager;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.updateSettings.impl.PluginDownloader;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.module.ModuleDescriptor;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JComponent;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeGymUtil {
    private static final Logger logger = LoggerFactory.getLogger(CodeGymUtil.class);
    /**
     * Read once, when the class is initialized, from the plugin's configuration properties under
     * the major.minor version key.
     */
    public static final String PLUGIN_VERSION = Configuration.getProperties().getString("codegym.plugin.version.major.minor");

    /**
     * Returns the task key for the currently opened task.
     * @return the task key.
     */
    public static String getCurrentTask(VirtualFile currentFile) {
        try{
            if (currentFile == null) return null;
            String path = currentFile.getPath();
            path = path.replace("\\", ".").replace("/", ".");

            // Climbs from the file up to the task directory (see getCurrentVirtualFile); if the
            // path has no com.codegym.task segment, the substring call there throws and the catch
            // below returns null.
            currentFile = getCurrentVirtualFile(currentFile, path);

            // Only the first child whose path contains ".tcs" is read, and the task key comes from
            // its taskKey line; a directory without such a child yields null.
            for (VirtualFile virtualFile : currentFile.getChildren()) {
                if (virtualFile.getPath().contains(".tcs")) {
                    return getTaskKeyFromConditionFile(virtualFile);
                }
            }
        }
        catch (Exception e){
            logger.warn("Error while retrieving the task key.",e.getMessage());
        }
        return null;
    }

    /**
     * Returns the task title from the condition file.
     */
    public static String getTaskTitle(VirtualFile file) {
        // Unlike getCurrentTask, the directory lookup swallows its own errors and returns null,
        // which the next line checks.
        VirtualFile virtualDirectory = getCurrentDirectory(file);
        if (virtualDirectory == null) return null;
        try {
            for (VirtualFile virtualFile : virtualDirectory.getChildren()) {
                if (virtualFile.getPath().contains(".tcs")) {
                    // The title is the third line of the first .tcs child found.
                    return getTaskTitleFromConditionFile(virtualFile);
                }
            }
        }
        catch (Exception e){
            logger.warn("Error while retrieving the task title.",e.getMessage());
        }
        return null;
    }

    /**
     * Returns the directory of the currently opened task.
     * @param currentFile a currently opened file.
     */
    public static VirtualFile getCurrentDirectory(VirtualFile currentFile){
        try{
            if (currentFile == null) return null;
            String path = currentFile.getPath();

            // Separator normalization happens inside getCurrentVirtualFile, so the raw platform
            // path is passed on unchanged.
            return getCurrentVirtualFile(currentFile, path);
        }

        catch (Exception e){
            logger.warn("Error while getting the current directory.",e.getMessage());
            return null;
        }
    }

    private static VirtualFile getCurrentVirtualFile(VirtualFile currentFile, String path) {
        while (true) {
            path = path.replace("\\", ".").replace("/", ".");

            // indexOf returns -1 when the segment is absent, and substring(-1) then throws
            // StringIndexOutOfBoundsException, which each public caller catches.
            int rootIndex = path.indexOf("com.codegym.task");
            path = path.substring(rootIndex);

            // Moves up one parent per pass while the part from com.codegym.task onward is 34 or
            // more characters long. For example, a 40-character suffix moves to the parent, whose
            // shorter suffix is checked again, and the first directory whose suffix is under 34
            // characters is returned.
            if (path.length() >= 34) {
                currentFile = currentFile.getParent();
                path = currentFile.getPath();
            } else {
                return currentFile;
            }
        }
    }

    /**
     * Collects every non-directory file under the given directory breadth-first, then refreshes
     * them from disk and saves all open documents, so the files reflect both disk and editor
     * changes.
     */
    public static ArrayList<VirtualFile> receiveListOfFilesRecursivelyAndSave(VirtualFile currentDirectory){
        ArrayList<VirtualFile> listOfFiles = new ArrayList<>();
        LinkedList<VirtualFile> queue = new LinkedList<>();
        queue.add(currentDirectory);
        // The LinkedList works as a FIFO queue: pop takes the head and addAll appends children at
        // the tail, so each level is visited before the next. A plain file passed in is returned
        // as the only element.
        do {
            currentDirectory = queue.pop();
            if (currentDirectory.isDirectory()) {
                Collections.addAll(queue, currentDirectory.getChildren());
            }
            else{
                listOfFiles.add(currentDirectory);
            }
        } while (!queue.isEmpty());

        // Skipped when no files were found, so an empty directory triggers neither a refresh nor a
        // save.
        if (!listOfFiles.isEmpty()){
            LocalFileSystem.getInstance().refreshFiles(listOfFiles);
            FileDocumentManager.getInstance().saveAllDocuments();
        }

        return listOfFiles;
    }

    /**
     * Builds the upload payload: one TaskFileInfo per file, with a path relative to the
     * com/codegym/task root and Base64-encoded content, in input order.
     */
    public static TaskUserSolution getTaskUserSolutionFromVirtualFiles(List<VirtualFile> virtualFiles) {
        TaskUserSolution taskUserSolution = new TaskUserSolution();
        List<TaskFileInfo> taskFilesInfos = new ArrayList<>();
        for (VirtualFile virtualFile: virtualFiles) {
            try{
                // Both separators are first mapped to '*' so the root is found with one search on
                // any platform. For example, C:\w\src\com\codegym\task\t1\Solution.java becomes
                // com/codegym/task/t1/Solution.java after the cut and the swap back to '/'.
                String filePath = virtualFile.getPath().replace("\\", "*");
                filePath = filePath.replace("/", "*");
                int startIndex = filePath.indexOf("com*codegym*task");
                filePath = filePath.substring(startIndex);
                filePath = filePath.replace("*", "/");

                Base64 base64 = new Base64();
                // Base64 output is ASCII only, so the default charset used by new String leaves it
                // unchanged, and binary content survives inside the string.
                String content =  new String(base64.encode(virtualFile.contentsToByteArray()));

                taskFilesInfos.add(new TaskFileInfo(filePath,content));
            }
            catch (Exception e){
                logger.error("Error while retrieving the solution from VFS.",e.getMessage());
                // Any failing file, whether its content is unreadable or its path lacks the root
                // so that substring throws, aborts the whole solution with null instead of
                // returning a partial one.
                return null;
            }
        }
        taskUserSolution.files = new TaskFileInfo[taskFilesInfos.size()];
        for (int i = 0; i < taskFilesInfos.size(); i++) {
            taskUserSolution.files[i] = taskFilesInfos.get(i);
        }
        return taskUserSolution;
    }

    /**
     * Decides which secret key the REST client uses, then tries to persist it to the project's
     * properties file.
     */
    public static void setCodeGymSecretKey(Project project) {
        String restApiSecretKey = RestApiClientFactory.CLIENT.getSecretKey();
        String projectSecretKey = getUserPropertyFromProjectByKey("codegym.user.secretkey",project);
        // The client has no key yet, so the code tries in order the project file, the key bundled
        // in plugin.properties and finally a prompt; a cancelled prompt leaves the client key
        // null.
        if (restApiSecretKey == null) {
            String secretKey = getUserPropertyFromProjectByKey("codegym.user.secretkey", project);
            if (secretKey == null) {
                secretKey = getDefaultSecretKeyFromProperties();
            }
            if (secretKey == null) {
                secretKey = getSecretKeyFromDialog();
            }
            RestApiClientFactory.CLIENT.setSecretKey(secretKey);
        }else if(projectSecretKey!=null && !restApiSecretKey.equals(projectSecretKey)){
            RestApiClientFactory.CLIENT.setSecretKey(projectSecretKey);
        }
        // Runs on every branch, but storeSecretKeyToProject writes only when no properties file
        // exists yet.
        storeSecretKeyToProject(RestApiClientFactory.CLIENT.getSecretKey(),project);
    }

    /**
     * Creates CodeGymPlugin.properties holding only the secret key, and only for a project named
     * exactly CodeGymTasks (case-sensitive) whose base directory has no such file; an existing
     * file is left unchanged.
     */
    private static void storeSecretKeyToProject(String secretKey, Project project) {
        boolean isCodeGymPropertiesFound=false;
        if(!project.getName().equals("CodeGymTasks")){
            return;
        }
        VirtualFile[] rootFiles = project.getBaseDir().getChildren();
        // A one-element array lets the anonymous Runnable assign the created file, since captured
        // locals must be effectively final.
        final VirtualFile[] codeGymProperties = {null};
        for (VirtualFile virtualFile : rootFiles) {
            if (virtualFile.getName().contains("CodeGymPlugin.properties")) {
                isCodeGymPropertiesFound = true;
                break;
            }
        }
        if (!isCodeGymPropertiesFound) {
            try{
                Properties properties = new Properties();
                properties.put("codegym.user.secretkey", secretKey);
                final VirtualFile projectContentRoot = project.getBaseDir();

                // Creating a file in the VFS needs a write action, and runWriteCommandAction runs
                // the Runnable before returning, so the holder is set before the file is filled
                // below. If creation fails the holder stays null and the write below reports its
                // own error.
                WriteCommandAction.runWriteCommandAction(project, new Runnable() {
                    public void run() {
                        try {
                            codeGymProperties[0] = projectContentRoot.createChildData(null, "CodeGymPlugin.properties");
                        } catch (Exception e) {
                            String message = "Error while creating the properties file.";
                            logger.error(message + " : " + e.getClass().getName());
                            NotificationCenter.showErrorMessage(message,"Error");
                        }
                    }});
                savePropertiesToVirtualFileAsync(codeGymProperties[0],properties);
            }
            catch (Exception e){
                String message = "Exception while saving the secret key to a file.";
                logger.error(message + " : " + e.getClass().getName());
                if (Configuration.isDebugMode()) {
                    NotificationCenter.showErrorMessage(message,"Error");
                }
            }
        }
    }

    /**
     * Loads the existing properties, sets codegym.skip.set.autoscrolls to "true" and writes the
     * whole set back, so other keys survive; nothing happens when the file is absent.
     */
    static void storeAutoscrollToProperties(Project codeGymProject) {
        try{
            // refresh(true) is asynchronous, so the children listed next may not yet show a file
            // created on disk moments before.
            LocalFileSystem.getInstance().refresh(true);
            VirtualFile[] rootFiles = codeGymProject.getBaseDir().getChildren();
            VirtualFile[] codeGymPropertiesVirtualFile = {null};
            for (VirtualFile virtualFile : rootFiles) {
                if (virtualFile.getName().contains("CodeGymPlugin.properties")) {
                    codeGymPropertiesVirtualFile[0] = virtualFile;
                    break;
                }
            }
            if (codeGymPropertiesVirtualFile[0] != null) {
                Properties projectProperties = new Properties();
                InputStream inputStream = codeGymPropertiesVirtualFile[0].getInputStream();
                projectProperties.load(inputStream);
                projectProperties.setProperty("codegym.skip.set.autoscrolls", String.valueOf(true));
                inputStream.close();
                savePropertiesToVirtualFileAsync(codeGymPropertiesVirtualFile[0], projectProperties);
            }
        }
        catch (Exception e){
            String message = "Exception while saving the value of autoscrolls to the properties file.";
            logger.error(message + " : " + e.getClass().getName());
        }
    }

    /**
     * Returns the secret key.
     * @return the secret key (or null if there is no input).
     */
    public static String getSecretKeyFromDialog() {
        return Messages.showInputDialog("Please enter your secret key:","Secret Key",Messages.getQuestionIcon());
    }
    
    /**
     * Reads codegym.default.secretkey from plugin.properties on the plugin's classpath. If the
     * resource is missing, getResourceAsStream gives null and load throws; the error is logged,
     * and the empty Properties returns null, which makes setCodeGymSecretKey fall through to the
     * dialog.
     */
    private static String getDefaultSecretKeyFromProperties(){
        Properties pluginProperties = new Properties();
        try {
            InputStream inputStream = CodeGymUtil.class.getClassLoader().getResourceAsStream("plugin.properties");
            pluginProperties.load(inputStream);
            inputStream.close();
        }  catch (Exception e) {
            String message = "Exception while attempting to get codegym.default.secretKey.";
            logger.error(message + " : " + e.getClass().getName());
            if (Configuration.isDebugMode()) {
                NotificationCenter.showErrorMessage(message,"Error");
            }
        }
        return pluginProperties.getProperty("codegym.default.secretkey");
    }

    /**
     * Looks for CodeGymPlugin.properties first among the base directory's children, then among the
     * children of the first content source root. Returns the key's value from the first file
     * found, or null if neither location has a file or the key is absent.
     */
    public static String getUserPropertyFromProjectByKey(String key, Project project) {
        try{
            LocalFileSystem.getInstance().refresh(true);
            VirtualFile[] rootFiles = project.getBaseDir().getChildren();
            VirtualFile codeGymProperties = null;
            for (VirtualFile virtualFile : rootFiles) {
                // The match is by substring, so any name containing CodeGymPlugin.properties
                // counts, and the first in listing order is used.
                if (virtualFile.getName().contains("CodeGymPlugin.properties")) {
                    codeGymProperties = virtualFile;
                    break;
                }
            }
            // The source-root fallback runs only when the base directory has no match and at least
            // one source root exists, so index 0 is valid.
            if(codeGymProperties == null && ProjectRootManager.getInstance(project).getContentSourceRoots().length!=0){
                for (VirtualFile virtualFile : ProjectRootManager.getInstance(project).getContentSourceRoots()[0].getChildren()) {
                    if (virtualFile.getName().contains("CodeGymPlugin.properties")) {
                        codeGymProperties = virtualFile;
                        break;
                    }
                }
            }
            if (codeGymProperties != null) {
                Properties projectProperties = new Properties();
                InputStream inputStream = codeGymProperties.getInputStream();
                projectProperties.load(inputStream);
                inputStream.close();
                return projectProperties.getProperty(key);
            }
        } catch (Exception e){
            String message = "Error while using a key to get a property from CodeGymPlugin.properties.";
            logger.error(message + " : " + e.getClass().getName());
            if (Configuration.isDebugMode()) {
                NotificationCenter.showErrorMessage(message,"Error");
            }
        }
        return null;
    }

    /**
     * Each of the four quest module names must occur as a substring of some source root path. The
     * first name with no match returns false, so a project with no source roots fails at once.
     */
    public static boolean isProjectStructureCorrect(Project project) {
        VirtualFile[] sourceRoots = ProjectRootManager.getInstance(project).getContentSourceRoots();
        // A HashSet has no fixed order, so which missing name is hit first may vary, but the
        // result does not.
        Set<String> moduleNames = new HashSet<>(Arrays.asList(TheNewTaskChooserDialog.CodeGymQuest.QUEST_JAVA_SYNTAX.getModuleName(),
                TheNewTaskChooserDialog.CodeGymQuest.QUEST_JAVA_CORE.getModuleName(),
                TheNewTaskChooserDialog.CodeGymQuest.QUEST_JAVA_MULTITHREADING.getModuleName(),
                TheNewTaskChooserDialog.CodeGymQuest.QUEST_JAVA_COLLECTIONS.getModuleName()));
        for (String name:moduleNames) {
            boolean isNameFound=false;
            for (VirtualFile virtualFile: sourceRoots) {
                if(virtualFile.getPath().contains(name)){
                    isNameFound=true;
                    break;
                }
            }
            if(!isNameFound){
                logger.warn("The project structure is invalid.");
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false only for a correctly named and structured project. Every other path returns
     * true, including after a successful download, because the current project is still not the
     * task project and a new one is being opened.
     */
    public static boolean isCodeGymProjectIncorrect(Project project) {
        if (project.getName().equals("CodeGymTasks") && isProjectStructureCorrect(project)) {
            return false;
        }
        // Declining, cancelling the folder chooser or a failed download all end with true and
        // leave the current project as it is.
        boolean yesDialog = Messages.showYesNoDialog("You need the CodeGymTasks project to continue. Download it?", "Change Project", Messages.getQuestionIcon()) == Messages.OK;
        if(!yesDialog){
            return true;
        }
        String path = chooseCodeGymTasksFolder();
        if(path == null){
            return true;
        }
        if (!downloadCodeGymTasks(path)) {
            return true;
        }
        try{
            // Waits 400 ms, refreshes the base directory recursively and asynchronously, then
            // opens path/CodeGymTasks, which expects the archive to unpack into a CodeGymTasks
            // folder; errors here are only logged.
            Thread.sleep(400);
            project.getBaseDir().refresh(true, true);
            ProjectManager.getInstance().loadAndOpenProject(path+ File.separator+"CodeGymTasks");
        }catch (Exception e){
            logger.error("Error while creating the new CodeGymTasks project.",e.getMessage());
        }
        return true;
    }

    /**
     * Streams the task project archive from the server and unpacks it under path. Returns true
     * once every entry has been read, or false after any exception, in which case files already
     * written stay on disk.
     */
    private static boolean downloadCodeGymTasks(String path) {
        // The request carries the IDE kind, the platform API version and the current session id;
        // try-with-resources closes the zip stream and, with it, the underlying web stream.
        try (ZipInputStream zis = new ZipInputStream(RestApiClientFactory.CLIENT.getWebResourceAsStream(Configuration.getProperties().getStringWithAppendedHost("codegym.project.url")+"?ide=idea&version=" + ApplicationInfo.getInstance().getApiVersion()+"&session="+ CodeGymTasksProjectComponent.sessionId),Charset.forName("UTF-8"))) {
            ZipEntry ze = zis.getNextEntry();
            byte[] buffer = new byte[1024];
            // Canonical form resolves '..' and symbolic links, so the containment check compares
            // real locations.
            String basePath = new File(path).getCanonicalPath();
            while (ze != null) {
                String fileName = ze.getName();
                File newFile = new File(path+ File.separator + fileName);
                // Entries that resolve outside the chosen folder, such as ../x.txt, are logged and
                // skipped instead of written.
                if (!isInsideFolder(newFile, basePath)) {
                    logger.warn("Skipping archive entry outside of the target folder: " + fileName);
                    ze = zis.getNextEntry();
                    continue;
                }
                System.out.println("file unzip : "+ newFile.getAbsoluteFile());
                if (ze.isDirectory()) {
                    newFile.mkdirs();
                }
                else {
                    // Parent folders are created first because a file entry may arrive before, or
                    // without, its directory entry.
                    new File(newFile.getParent()).mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        int len;
                        // read on a ZipInputStream stops at the end of the current entry, so this
                        // loop copies exactly one entry in chunks of up to 1024 bytes.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
                ze = zis.getNextEntry();
            }
            return true;
        }
        catch (Exception e) {
            String message = "Error while retrieving the new CodeGymTasks project.";
            logger.error(message + " : " + e.getClass().getName());
            NotificationCenter.showErrorMessage(message,"Error");
            return false;
        }
    }

    /**
     * Compares canonical paths and appends a separator, so a sibling with a longer name is not
     * taken as inside. With base /home/u/work, /home/u/work/a passes but /home/u/workshop/a fails;
     * the base itself also passes.
     */
    private static boolean isInsideFolder(File file, String canonicalBasePath) throws IOException {
        String filePath = file.getCanonicalPath();
        String prefix = canonicalBasePath.endsWith(File.separator) ? canonicalBasePath : canonicalBasePath + File.separator;
        return filePath.equals(canonicalBasePath) || filePath.startsWith(prefix);
    }

    /**
     * Opens a single-folder chooser with no project or parent component and returns the folder
     * path, or null after a notification when nothing usable was picked.
     */
    private static String chooseCodeGymTasksFolder() {
        FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor();
        descriptor.setTitle("Select Folder");
        VirtualFile virtualFile = FileChooser.chooseFile(descriptor, null, null);
        if(virtualFile!=null && virtualFile.isDirectory()){
            return virtualFile.getPath();
        }
        String message = "No folder selected for the CodeGymTasks project!";
        logger.warn(message);
        NotificationCenter.showErrorMessage(message,"Error");
        return null;
    }

    /**
     * Fetches the XML plugin descriptor and compares its version with the installed
     * com.codegym.plugin2 version. Returns true only when a newer major version exists and the
     * user declined to update; every other outcome, including errors, returns false.
     */
    public static boolean isPluginNeedUpdate(Project project) {
        try{
            XmlMapper mapper = new XmlMapper();
            InputStream descriptorStream = RestApiClientFactory.CLIENT.getWebResourceAsStream(Configuration.getProperties().getStringWithAppendedHost("codegym.plugin.descriptor.url"));
            PluginDescriptor descriptor = mapper.readValue(descriptorStream, PluginDescriptor.class);
            // ModuleDescriptor.Version compares each component numerically, so 1.10 counts as
            // newer than 1.9.
            if (ModuleDescriptor.Version.parse(descriptor.version).compareTo(ModuleDescriptor.Version.parse(PluginManager.getPlugin(PluginId.getId("com.codegym.plugin2")).getVersion())) > 0) {
                int answer = Messages.showYesNoDialog(project, Configuration.getMessages().getString("plugin.need.update"), Configuration.getMessages().getString("plugin.need.update.title"), Messages.getQuestionIcon());
                // Accepting installs through updatePlugin and returns false; an exception thrown
                // there lands in the catch below and also yields false.
                if (answer == Messages.YES) {
                    updatePlugin(descriptor.pluginUrl);
                    return false;
                }
                // Only the integer parts are compared here. Remote 2.1 against installed 1.9 gives
                // 2 > 1 and returns true, while 1.10 against 1.9 gives 1 and 1 and falls through
                // to false. A version with two dots, such as 1.2.3, makes Double.valueOf throw and
                // ends in false.
                if (Double.valueOf(descriptor.version).intValue() > Double.valueOf(PluginManager.getPlugin(PluginId.getId("com.codegym.plugin2")).getVersion()).intValue()) {
                    return true;
                }
            }else{
                return false;
            }
        }
        catch (Exception e){
            String message = "Error while verifying the version of the CodeGym plugin.";
            logger.error(message + " : " + e.getClass().getName());
            if (Configuration.isDebugMode()) {
                NotificationCenter.showErrorMessage(message,"Error");
            }
        }
        return false;
    }

    /**
     * Downloads the plugin file to the temp directory and schedules the installed copy for
     * deletion at the next start. Then it installs the new file through whichever installer the
     * running build provides and offers a restart.
     */
    private static void updatePlugin(String pluginURL) throws Exception {
        File tempDirectory = new File(System.getProperty("java.io.tmpdir"));
         // The extension follows the URL, so the descriptor loader gets a .jar or .zip name; the
         // fixed file name means each update overwrites the previous download.
         String pluginExtension = pluginURL.contains(".jar") ? ".jar" : ".zip";
        File jarPlugin = new File(tempDirectory, "CodeGymIdeaPlugin" + pluginExtension);
        // The secret key travels as a query parameter; both the channel and the file stream close
        // on leaving the block.
        try (ReadableByteChannel rbc = Channels.newChannel(RestApiClientFactory.CLIENT.getWebResourceAsStream(pluginURL + "?secret=" + RestApiClientFactory.CLIENT.getSecretKey()));
             FileOutputStream fos = new FileOutputStream(jarPlugin)) {
            // transferFrom copies at most 16777216 bytes (16 MiB), starting at file position 0.
            fos.getChannel().transferFrom(rbc, 0L, 16777216L);
        }
        // A null descriptor means the file could not be read as a plugin; the user sees an error
        // dialog and nothing is installed.
        IdeaPluginDescriptorImpl pluginDescriptor = PluginDownloader.loadDescriptionFromJar(jarPlugin);
        if (pluginDescriptor == null) {
            logger.warn("Error while loading the plugin descriptor from the file.");
            Messages.showErrorDialog(MessageFormat.format(Configuration.getMessages().getString("fail.to.load.plugin.descriptor.from.file"), jarPlugin.getName()), CommonBundle.getErrorTitle());
            return;
        }
        IdeaPluginDescriptor alreadyInstalledPlugin = PluginManager.getPlugin(pluginDescriptor.getPluginId());
        if (alreadyInstalledPlugin != null) {
            File oldFile = alreadyInstalledPlugin.getPath();
            if (oldFile != null) {
                // The DeleteCommand is queued in the startup action script, so the old plugin
                // files are removed on the next IDE start, not now.
                StartupActionScriptManager.addActionCommand(new StartupActionScriptManager.DeleteCommand(oldFile));
            }
        }
        // Installer signatures differ between builds, so reflection picks one by baseline. Below
        // 139 it calls PluginDownloader.install(File, String, boolean); from 139 to 162,
        // PluginInstaller.install with the same arguments; from 163 to 180, the descriptor is
        // added; from 181 on, install(File, boolean, File, IdeaPluginDescriptor) with a null third
        // argument. Calling by reflection lets this class load on any of these builds.
        int baselineVersion = ApplicationInfo.getInstance().getBuild().getBaselineVersion();
        String message = "Exception while updating the CodeGym plugin, baselineVersion = " + baselineVersion;
        if (baselineVersion < 139) {
            try {
                Class.forName("com.intellij.openapi.updateSettings.impl.PluginDownloader").getMethod("install", File.class, String.class, boolean.class).invoke(null,jarPlugin, jarPlugin.getName(), true);
            } catch (Exception e) {
                logger.error(message + " : " + e.getClass().getName());
                NotificationCenter.showErrorMessage(message,"Error");
            }
        } else if (baselineVersion < 163) {
            try {
                Class.forName("com.intellij.ide.plugins.PluginInstaller").getMethod("install", File.class, String.class, boolean.class).invoke(null,jarPlugin, jarPlugin.getName(), true);
            } catch (Exception e) {
                logger.error(message + " : " + e.getClass().getName());
                NotificationCenter.showErrorMessage(message,"Error");
            }
        } else if (baselineVersion < 181) {
            try {
                Class.forName("com.intellij.ide.plugins.PluginInstaller").getMethod("install", File.class, String.class, boolean.class, IdeaPluginDescriptor.class).invoke(null,jarPlugin, jarPlugin.getName(), true, pluginDescriptor);
            } catch (Exception e) {
                logger.error(message + " : " + e.getClass().getName());
                NotificationCenter.showErrorMessage(message,"Error");
            }
        } else {
            try {
                Class.forName("com.intellij.ide.plugins.PluginInstaller").getMethod("install", File.class, boolean.class, File.class, IdeaPluginDescriptor.class).invoke(null,jarPlugin, true, null, pluginDescriptor);
            } catch (Exception e) {
                logger.error(message + " : " + e.getClass().getName());
                NotificationCenter.showErrorMessage(message,"Error");
            }
        }
        // The restart prompt appears even when the install call above failed; Yes saves everything
        // and restarts the IDE.
        final int answer = Messages.showYesNoDialog(Configuration.getMessages().getString("plugin.restart.idea.message"), Configuration.getMessages().getString("plugin.updated"), Messages.getQuestionIcon());
        if (answer == Messages.YES) {
            ApplicationManager.getApplication().saveAll();
            ApplicationManager.getApplication().restart();
        }
    }

    /**
     * Sums the children's preferred heights and raises the container's preferred height to that
     * sum, keeping its width and never shrinking it. For example, children of 30, 40 and 50 in a
     * container preferring 100 give 120.
     */
    public static void fitComponentHeightToInnerComponents(JComponent jComponent) {
        int totalHeight = 0;
        for (Component c:jComponent.getComponents()) {
            totalHeight+=c.getPreferredSize().height;
        }

        if(totalHeight>jComponent.getPreferredSize().height){
            jComponent.setPreferredSize(new Dimension(jComponent.getPreferredSize().width,totalHeight));
        }
    }

    /**
     * Rewrites the four search filter keys in the base directory's CodeGymPlugin.properties and
     * keeps all other keys; without the file nothing is saved.
     */
    public static void saveSearchFilters(String searchQuery, String codeGymQuest, String codeGymLevel, String codeGymTaskStatus, Project project) {
        try{
            // The refresh is recursive and asynchronous, and the 200 ms sleep blocks the calling
            // thread to give it time before the children are listed.
            project.getBaseDir().refresh(true, true);
            Thread.sleep(200);
            VirtualFile[] rootFiles = project.getBaseDir().getChildren();
            VirtualFile codeGymProperties = null;
            for (VirtualFile virtualFile : rootFiles) {
                if (virtualFile.getName().contains("CodeGymPlugin.properties")) {
                    codeGymProperties = virtualFile;
                    break;
                }
            }
            if (codeGymProperties != null) {
                Properties projectProperties = new Properties();
                InputStream inputStream = codeGymProperties.getInputStream();
                projectProperties.load(inputStream);
                // Properties rejects null values, so a null filter throws here; the catch logs it
                // and the file stays unchanged.
                projectProperties.setProperty("codegym.quest.filter", codeGymQuest);
                projectProperties.setProperty("codegym.level.filter", codeGymLevel);
                projectProperties.setProperty("codegym.status.filter", codeGymTaskStatus);
                projectProperties.setProperty("codegym.query.filter", searchQuery);
                inputStream.close();
                savePropertiesToVirtualFileAsync(codeGymProperties, projectProperties);
            }
        } catch (Exception e){
            String message = "Error while trying to save search filters in CodeGymPlugin.properties.";
            logger.error(message + " : " + e.getClass().getName());
            if (Configuration.isDebugMode()) {
                NotificationCenter.showErrorMessage(message,"Error");
            }
        }
    }

    /**
     * Stores the last task's directory path and key by the same load, change and write cycle as
     * saveSearchFilters; a null key or path throws in setProperty and nothing is written.
     */
    public static void saveLastTaskKeyAndDirectoryPath(String key, String path, Project project) {
        try{
            LocalFileSystem.getInstance().refresh(true);
            VirtualFile[] rootFiles = project.getBaseDir().getChildren();
            VirtualFile codeGymProperties = null;
            for (VirtualFile virtualFile : rootFiles) {
                if (virtualFile.getName().contains("CodeGymPlugin.properties")) {
                    codeGymProperties = virtualFile;
                    break;
                }
            }
            if (codeGymProperties != null) {
                Properties projectProperties = new Properties();
                InputStream inputStream = codeGymProperties.getInputStream();
                projectProperties.load(inputStream);
                projectProperties.setProperty("codegym.last.task.path", path);
                projectProperties.setProperty("codegym.last.task.key", key);
                inputStream.close();
                savePropertiesToVirtualFileAsync(codeGymProperties, projectProperties);
            }
        } catch (Exception e){
            String message = "Error while trying to store the path or key of the last task in CodeGymPlugin.properties.";
            logger.error(message + " : " + e.getClass().getName());
            if (Configuration.isDebugMode()) {
                NotificationCenter.showErrorMessage(message,"Error");
            }
        }
    }

    /**
     * Replaces the file's whole content with the given properties inside a write action, which VFS
     * changes require; runWriteAction runs the Runnable before returning. Properties.store still
     * adds a date comment line and escapes special characters.
     */
    private static void savePropertiesToVirtualFileAsync(final VirtualFile virtualFile, final Properties properties) {
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
             public void run() {
                 try {
                     // The file itself is passed as the requestor of the change event.
                     OutputStream outputStream = virtualFile.getOutputStream(virtualFile);
                     properties.store(outputStream, null);
                     outputStream.flush();
                     outputStream.close();
                 } catch (Exception e) {
                    String message = "Error while saving the properties file.";
                    logger.error(message + " : " + e.getClass().getName());
                    NotificationCenter.showErrorMessage(message,"Error");
                }
             }});
    }

    /**
     * Scans the condition file line by line and, from the first line mentioning taskKey, extracts
     * the first value from com.codegym up to a double quote. For taskKey="com.codegym.task.t1" the
     * match is com.codegym.task.t1" and removing the quote leaves com.codegym.task.t1; if that
     * line has no match, the scan still stops and returns null.
     */
    private static String getTaskKeyFromConditionFile(VirtualFile virtualFile) {
        String taskKey = null;
        try (Scanner scanner = new Scanner(virtualFile.getInputStream(),"UTF-8").useDelimiter("\n")) {
            while (scanner.hasNext()) {
                String s = scanner.next();
                if (s.contains("taskKey")) {
                    // The dot in the pattern is unescaped and matches any character; the lazy
                    // group stops at the first quote after the prefix.
                    final Pattern pattern = Pattern.compile("com.codegym(.*?)\"");
                    final Matcher matcher = pattern.matcher(s);
                    if (matcher.find()) {
                        taskKey = matcher.group().replace("\"", "");
                    }
                    break;
                }
            }
        }
        catch (IOException e){
            logger.error("Error while retrieving the task key from the tcs file.",e.getMessage());
        }
        return taskKey;
    }

    /**
     * Skips the first two lines and returns the third as the title, or null when the file has
     * fewer than three lines. Only \n splits lines, so a file with CRLF line ends keeps a trailing
     * \r in the title.
     */
    private static String getTaskTitleFromConditionFile(VirtualFile virtualFile) {
        String taskTitle = null;
        try {
            try (Scanner scanner = new Scanner(virtualFile.getInputStream(), "UTF-8").useDelimiter("\n")) {
                if (scanner.hasNext()) scanner.next();
                if (scanner.hasNext()) scanner.next();
                if (scanner.hasNext()) taskTitle = scanner.next();
            }
        }
        catch (Exception e){
            logger.error("Error while retrieving the task title from the tcs file.",e.getMessage());
        }
        return taskTitle;
    }

    /**
     * If the task key alternate (.big) is given, this method removes the ".big" suffix and returns the original task key.
     * Otherwise, it returns the given task key.
     * @param taskKey the task key to normalize.
     */
    public static String getNormalizedTaskKey(String taskKey) {
        // Cuts at the last ".big", dropping it and everything after it, so com.codegym.task.t1.big
        // becomes com.codegym.task.t1; a null key throws NullPointerException.
        return  taskKey.contains(".big") ? taskKey.substring(0,taskKey.lastIndexOf(".big")) : taskKey;
    }

    /**
     * Returns the open CodeGymTasks project with a correct structure, or null.
     */
    public static Project getCodeGymProject() {
        // Name matching here ignores case, unlike storeSecretKeyToProject and
        // isCodeGymProjectIncorrect; the first open project that also passes the structure check
        // is returned.
        Project[] projects = ProjectManager.getInstance().getOpenProjects();
        for (Project project : projects) {
            if (project.getName().equalsIgnoreCase("CodeGymTasks") && isProjectStructureCorrect(project)) {
                return project;
            }
        }
        return null;
    }

    public static String getSession(Project codeGymProject) {
        // The session id is a static field on CodeGymTasksProjectComponent, so one value serves
        // all projects. The project only gates access, and null comes back when the project is
        // null or lacks the component.
        if (codeGymProject != null && codeGymProject.hasComponent(CodeGymTasksProjectComponent.class)) {
            CodeGymTasksProjectComponent projectComponent = codeGymProject.getComponent(CodeGymTasksProjectComponent.class);
            if (projectComponent != null && CodeGymTasksProjectComponent.sessionId != null) {
                return CodeGymTasksProjectComponent.sessionId;
            }
        }
        return null;
    }

    public static void setSession(Project codeGymProject, String sessionID) {
        // Writes the shared static session id only when the project has the component; otherwise
        // the call does nothing.
        if (codeGymProject != null && codeGymProject.hasComponent(CodeGymTasksProjectComponent.class)) {
            CodeGymTasksProjectComponent projectComponent = codeGymProject.getComponent(CodeGymTasksProjectComponent.class);
            if (projectComponent != null) {
                CodeGymTasksProjectComponent.sessionId = sessionID;
            }
        }
    }
    
    public static boolean isJRFile(VirtualFile virtualFile) {
        if(virtualFile==null) return false;
        // A file is tested by its parent directory and a directory by itself. The test needs
        // forward slashes and a separator after task, so a path ending in com/codegym/task without
        // a trailing slash does not match.
        final VirtualFile currentDirectory = virtualFile.isDirectory() ? virtualFile : virtualFile.getParent();
        final String path = currentDirectory.getPath();
        return path.contains("com/codegym/task/");
    }
}
