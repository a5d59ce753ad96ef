/*
 * Data holder that Jackson XML fills from a plugin element: version numbers, a plugin address and
 * an update message, in public fields.
 */
package com.codegym.plugin;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.io.Serializable;

@JacksonXmlRootElement(localName = "plugin")
class PluginDescriptor implements Serializable {

    @JacksonXmlProperty(localName = "version")
    public String version;
    /**
     * Both version fields bind to ints, so a non-numeric value fails deserialization.
     */
    @JacksonXmlProperty(localName = "api-version")
    public int apiVersion;
    @JacksonXmlProperty(localName = "update-version")
    public int updateVersion;
    @JacksonXmlProperty(localName = "plugin-url")
    public String pluginUrl;
    @JacksonXmlProperty(localName = "message")
    public String updateMessage;
}
