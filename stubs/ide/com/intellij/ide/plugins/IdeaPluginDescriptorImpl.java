// Stand-in for IntelliJ IDEA: a plug-in described by its META-INF/plugin.xml.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IdeaPluginDescriptorImpl implements IdeaPluginDescriptor {
    private final PluginId pluginId;
    private final String version;
    private final File path;
    /** Class names of the components, in plugin.xml order. */
    public final List<String> applicationComponents;
    public final List<String> projectComponents;
    /** Class name to text of each action, in plugin.xml order. */
    public final Map<String, String> actions = new LinkedHashMap<>();

    /**
     * Only the id, version, component classes and each action's class and text are read here;
     * IntelliJ's descriptor also reads the name, vendor, dependencies and extensions.
     */
    public IdeaPluginDescriptorImpl(InputStream pluginXml, File path) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pluginXml).getDocumentElement();
        this.path = path;
        pluginId = PluginId.getId(root.getElementsByTagName("id").item(0).getTextContent().trim());
        version = root.getElementsByTagName("version").item(0).getTextContent().trim();
        applicationComponents = componentClasses(root, "application-components");
        projectComponents = componentClasses(root, "project-components");
        NodeList actionElements = root.getElementsByTagName("action");
        for (int i = 0; i < actionElements.getLength(); i++) {
            Element action = (Element) actionElements.item(i);
            actions.put(action.getAttribute("class"), action.getAttribute("text"));
        }
    }

    private static List<String> componentClasses(Element root, String section) {
        List<String> classes = new ArrayList<>();
        NodeList sections = root.getElementsByTagName(section);
        for (int i = 0; i < sections.getLength(); i++) {
            NodeList names = ((Element) sections.item(i)).getElementsByTagName("implementation-class");
            for (int j = 0; j < names.getLength(); j++) {
                classes.add(names.item(j).getTextContent().trim());
            }
        }
        return classes;
    }

    @Override
    public PluginId getPluginId() {
        return pluginId;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public File getPath() {
        return path;
    }
}
