// Stand-in for IntelliJ IDEA: the build number of the host.
package com.intellij.openapi.util;

public class BuildNumber {
    private final int baselineVersion;

    public BuildNumber(int baselineVersion) {
        this.baselineVersion = baselineVersion;
    }

    public int getBaselineVersion() {
        return baselineVersion;
    }
}
