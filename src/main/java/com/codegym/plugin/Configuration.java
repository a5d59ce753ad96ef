/*
 * Loads properties files bundled on the class path into two lazily created shared instances, one
 * for plugin settings and one for messages, and reads values by key. getStringWithAppendedHost
 * joins the value stored under the host key with the value of the requested key. isDebugMode
 * instead reads a properties file from the task project's root folder on every call.
 */
package com.codegym.plugin;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves a property file
 *
 */
public class Configuration {

    private static final Logger logger = LoggerFactory.getLogger(Configuration.class);

    private static Configuration instanceProperties = null;

    /**
     * Synchronized so concurrent first calls build one instance; the file is read once and then
     * cached.
     */
    public synchronized static Configuration getProperties() {
        if (instanceProperties == null) {
            instanceProperties = new Configuration("plugin.properties");
        }
        return instanceProperties;
    }

    private static Configuration instanceMessages = null;

    public synchronized static Configuration getMessages() {
        if (instanceMessages == null) {
            instanceMessages = new Configuration("messages.properties");
        }
        return instanceMessages;
    }

    private Properties props = null;

    /**
     * Private, so instances come only from the two factory methods.
     */
    private Configuration(String fileName) {
        props = new Properties();
        try {
            // getResourceAsStream returns null for a missing resource; the reader then throws and
            // the catch below handles it.
            InputStream fis = Configuration.class.getClassLoader().getResourceAsStream(fileName);
            props.load(new InputStreamReader(fis, Charset.forName("UTF-8")));
            fis.close();

        } catch (Exception e) {
            // A missing or unreadable bundled properties file is logged and leaves the properties
            // empty, so every key reads as null; the IDE keeps running.
            logger.error("Failed to load the property from " + fileName + ".", e);
        }
    }

    public synchronized String getString(String key) {
        // An absent key yields null rather than an empty string, so callers must check.
        if (props.containsKey(key)) {
            return String.valueOf(props.get(key));
        }
        return null;
    }

    public synchronized String getStringWithAppendedHost(String key) {
        // Both keys must exist; a host value p and a key value v give pv, with no separator
        // inserted.
        if (props.containsKey(key) && props.containsKey("codegym.cc")) {
            return String.valueOf(props.get("codegym.cc")) + String.valueOf(props.get(key));
        }
        return null;
    }

    public static boolean isDebugMode() {
        try {
            Project codeGymProject = CodeGymUtil.getCodeGymProject();
            if (codeGymProject == null) {
                return false;
            }

            // Only direct children of the base folder are scanned, and the first name containing
            // the file name wins.
            VirtualFile[] rootFiles = codeGymProject.getBaseDir().getChildren();
            VirtualFile codeGymProperties = null;
            for (VirtualFile virtualFile : rootFiles) {
                if (virtualFile.getName().contains("CodeGymPlugin.properties")) {
                    codeGymProperties = virtualFile;
                    break;
                }
            }

            if (codeGymProperties != null) {
                Properties projectProperties = new Properties();
                try (InputStream inputStream = codeGymProperties.getInputStream()) {
                    projectProperties.load(inputStream);
                }

                // parseBoolean gives false for a missing key or any value other than true,
                // ignoring case.
                return Boolean.parseBoolean(projectProperties.getProperty("codegym.debug.mode"));
            }

            return false;
        } catch (Exception e) {
            logger.error("Error while retrieving the isDebugMode option.", e);
            return false;
        }
    }
}
