// Stand-in for IntelliJ IDEA: an action of plugin.xml, shown as a toolbar button.
package com.intellij.openapi.actionSystem;

public abstract class AnAction {
    public abstract void actionPerformed(AnActionEvent e);
}
