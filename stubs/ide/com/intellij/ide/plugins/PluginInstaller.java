// Stand-in for IntelliJ IDEA: installs a plug-in file into the stand-in's plug-in folder (the
// plug-in reaches this by reflection).
package com.intellij.ide.plugins;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class PluginInstaller {
    public static final File PLUGINS_FOLDER = new File(System.getProperty("idea.plugins.path",
            new File(System.getProperty("java.io.tmpdir"), "ide-stand-in/plugins").getPath()));

    /**
     * The old version, if any, is removed by the startup script that the caller records, so
     * existingPlugin needs no work here.
     */
    public static boolean install(File pluginFile, boolean deleteSource, File existingPlugin, IdeaPluginDescriptor descriptor) throws IOException {
        Files.createDirectories(PLUGINS_FOLDER.toPath());
        File target = new File(PLUGINS_FOLDER, descriptor.getPluginId().idString() + "-" + descriptor.getVersion() + ".jar");
        // Copies at once; IntelliJ schedules installation for its next start.
        Files.copy(pluginFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (deleteSource) {
            Files.delete(pluginFile.toPath());
        }
        System.out.println("Installed " + target);
        return true;
    }
}
