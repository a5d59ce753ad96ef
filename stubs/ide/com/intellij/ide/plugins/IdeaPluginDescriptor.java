// Stand-in for IntelliJ IDEA: what the host knows of a plug-in.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.io.File;

public interface IdeaPluginDescriptor {
    PluginId getPluginId();

    String getVersion();

    File getPath();
}
