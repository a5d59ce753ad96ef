// Stand-in for IntelliJ IDEA: a component that plugin.xml registers for each project; it is
// constructed with the Project.
package com.intellij.openapi.components;

public interface ProjectComponent {
    void initComponent();

    void projectOpened();

    void projectClosed();

    void disposeComponent();

    String getComponentName();
}
