// Stand-in for IntelliJ IDEA: a component that plugin.xml registers for the application.
package com.intellij.openapi.components;

public interface ApplicationComponent {
    void initComponent();

    void disposeComponent();

    String getComponentName();
}
