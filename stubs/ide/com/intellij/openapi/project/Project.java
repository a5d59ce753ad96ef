// Stand-in for IntelliJ IDEA: a folder opened as a project.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.MessageBus;

public interface Project extends Disposable {
    String getName();

    String getBasePath();

    VirtualFile getBaseDir();

    String getLocationHash();

    <T> T getComponent(Class<T> type);

    boolean hasComponent(Class<?> type);

    MessageBus getMessageBus();
}
