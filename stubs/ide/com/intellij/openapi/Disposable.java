// Stand-in for IntelliJ IDEA: an object with resources to release.
package com.intellij.openapi;

public interface Disposable {
    void dispose();
}
