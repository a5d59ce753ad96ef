// Stand-in for IntelliJ IDEA: the host's version; the stand-in answers build 181.
package com.intellij.openapi.application;

import com.intellij.openapi.util.BuildNumber;

public class ApplicationInfo {
    private static final ApplicationInfo instance = new ApplicationInfo();

    public static ApplicationInfo getInstance() {
        return instance;
    }

    public String getFullVersion() {
        return "IDE stand-in 181";
    }

    public String getApiVersion() {
        return "181";
    }

    public BuildNumber getBuild() {
        return new BuildNumber(181);
    }
}
