// Stand-in for IntelliJ IDEA: the id of a plug-in.
package com.intellij.openapi.extensions;

public record PluginId(String idString) {
    public static PluginId getId(String idString) {
        return new PluginId(idString);
    }
}
