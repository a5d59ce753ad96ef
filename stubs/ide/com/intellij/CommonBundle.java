// Stand-in for IntelliJ IDEA: the common message bundle.
package com.intellij;

public class CommonBundle {
    public static String getErrorTitle() {
        return "Error";
    }
}
