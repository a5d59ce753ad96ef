// Stand-in for IntelliJ IDEA: the project as the host sees it.
package com.intellij.openapi.project.ex;

import com.intellij.openapi.project.Project;

public interface ProjectEx extends Project {
    void setProjectName(String name);

    void save();
}
