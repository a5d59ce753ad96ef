/*
 * Checks the plug-in update path, triggered by a click on Help. The portal is given a small jar
 * built here and an announced version. Version 1.1 is offered, installed into the plug-ins folder,
 * and the loaded plug-in is queued for deletion at the next start. Version 2.0 instead makes the
 * plug-in refuse to go on. The announced version is cleared in finally so that other tests see no
 * update.
 */
package com.codegym.plugin;

import com.codegym.plugin.button.HelpButton;
import com.intellij.ide.plugins.PluginInstaller;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.ide.startup.StartupActionScriptManager;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;

import static com.codegym.plugin.TestSupport.answer;
import static com.codegym.plugin.TestSupport.messages;
import static com.codegym.plugin.TestSupport.portal;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginUpdateTest {

    /**
     * Builds a minimal jar holding only META-INF/plugin.xml with the id and the given version;
     * try-with-resources closes the jar so its entry is complete before the portal serves it.
     */
    private static File pluginJar(String version) throws Exception {
        File jar = File.createTempFile("plugin", ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("META-INF/plugin.xml"));
            out.write(("<idea-plugin><id>com.codegym.plugin2</id><version>" + version + "</version></idea-plugin>").getBytes(StandardCharsets.UTF_8));
        }
        return jar;
    }

    @Test
    void aNewerVersionIsInstalledOrAMajorOneMustBe() throws Exception {
        Project project = TestSupport.sharedProject();
        TestSupport.reset();
        // The installed file is named from the id and the version; it is deleted first so the
        // assertion below can only pass on a fresh install.
        File installed = new File(PluginInstaller.PLUGINS_FOLDER, "com.codegym.plugin2-1.1.jar");
        installed.delete();
        portal.pluginJar = pluginJar("1.1");
        portal.announcedVersion = "1.1";
        try {
            // The answer 0 picks the first option of the update prompt.
            answer("A new version of the plug-in is available", 0);
            TestSupport.click(project, new HelpButton(), null);
            assertTrue(installed.isFile());
            assertTrue(messages.contains("The plug-in has been updated. Restart the IDE now to use the new version?"));
            // The path of the loaded plug-in must be queued for deletion among the startup
            // commands.
            assertTrue(StartupActionScriptManager.getPendingCommands().stream()
                    .anyMatch(command -> command.toString().equals("delete " + PluginManager.getLoadedPlugin().getPath())));

            // Reset removes the queued answer, so any dialog shown from here on gets none. The
            // refusal for 2.0 may appear later, which is why it is waited for.
            TestSupport.reset();
            portal.announcedVersion = "2.0";
            TestSupport.click(project, new HelpButton(), null);
            TestSupport.waitFor("the refusal", () -> messages.contains("The plugin must be updated to the latest version to continue working."));
        } finally {
            portal.announcedVersion = null;
        }
    }
}
