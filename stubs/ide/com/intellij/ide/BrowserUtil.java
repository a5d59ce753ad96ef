// Stand-in for IntelliJ IDEA: there is no browser here, so the address is printed.
package com.intellij.ide;

public class BrowserUtil {
    public static void browse(String url) {
        System.out.println("Browse: " + url);
    }
}
