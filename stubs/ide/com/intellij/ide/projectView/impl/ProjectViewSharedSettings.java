// Stand-in for IntelliJ IDEA: settings of the project view, reached through ServiceManager.
package com.intellij.ide.projectView.impl;

public class ProjectViewSharedSettings {
    private boolean autoscrollFromSource;
    private boolean autoscrollToSource;

    public void setAutoscrollFromSource(boolean autoscrollFromSource) {
        this.autoscrollFromSource = autoscrollFromSource;
    }

    public void setAutoscrollToSource(boolean autoscrollToSource) {
        this.autoscrollToSource = autoscrollToSource;
    }
}
