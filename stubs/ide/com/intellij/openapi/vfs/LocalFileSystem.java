// Stand-in for IntelliJ IDEA: the local file system; nothing is cached, so refreshes need no work.
package com.intellij.openapi.vfs;

import java.io.File;
import java.util.List;

public class LocalFileSystem {
    private static final LocalFileSystem instance = new LocalFileSystem();

    public static LocalFileSystem getInstance() {
        return instance;
    }

    public VirtualFile findFileByIoFile(File file) {
        return file.exists() ? new VirtualFile(file) : null;
    }

    public VirtualFile refreshAndFindFileByIoFile(File file) {
        return findFileByIoFile(file);
    }

    public void refresh(boolean asynchronous) {
    }

    public void refreshFiles(List<VirtualFile> files) {
    }
}
