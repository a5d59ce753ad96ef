// Stand-in for IntelliJ IDEA: the loaded plug-in is the one whose META-INF/plugin.xml is on the class path.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;

public class PluginManager {
    private static IdeaPluginDescriptorImpl loadedPlugin;

    public static synchronized IdeaPluginDescriptorImpl getLoadedPlugin() {
        if (loadedPlugin == null) {
            try {
                URL url = PluginManager.class.getResource("/META-INF/plugin.xml");
                File path = "jar".equals(url.getProtocol())
                        ? new File(((JarURLConnection) url.openConnection()).getJarFileURL().toURI())
                        : new File(url.toURI()).getParentFile().getParentFile();
                try (InputStream xml = url.openStream()) {
                    loadedPlugin = new IdeaPluginDescriptorImpl(xml, path);
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read META-INF/plugin.xml from the class path", e);
            }
        }
        return loadedPlugin;
    }

    /**
     * Only the single plugin.xml on the class path is known, whereas IntelliJ looks up any
     * installed plug-in by its id.
     */
    public static IdeaPluginDescriptor getPlugin(PluginId id) {
        return getLoadedPlugin().getPluginId().equals(id) ? loadedPlugin : null;
    }
}
