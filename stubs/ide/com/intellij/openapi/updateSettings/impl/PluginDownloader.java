// Stand-in for IntelliJ IDEA: reads a downloaded plug-in's description.
package com.intellij.openapi.updateSettings.impl;

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl;

import java.io.File;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class PluginDownloader {
    /** Null when the file is no jar or holds no META-INF/plugin.xml. */
    public static IdeaPluginDescriptorImpl loadDescriptionFromJar(File file) {
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry("META-INF/plugin.xml");
            if (entry == null) {
                return null;
            }
            try (InputStream xml = jar.getInputStream(entry)) {
                return new IdeaPluginDescriptorImpl(xml, file);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
