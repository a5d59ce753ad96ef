// Stand-in for IntelliJ IDEA: the data keys that the plug-in reads.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.vfs.VirtualFile;

public class PlatformDataKeys {
    public static final DataKey<VirtualFile> VIRTUAL_FILE = new DataKey<>();
}
