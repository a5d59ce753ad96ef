// Stand-in for IntelliJ IDEA: string helpers.
package com.intellij.openapi.util.text;

public class StringUtil {
    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
