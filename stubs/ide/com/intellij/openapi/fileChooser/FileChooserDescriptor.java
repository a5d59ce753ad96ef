// Stand-in for IntelliJ IDEA: what a file chooser may choose.
package com.intellij.openapi.fileChooser;

public class FileChooserDescriptor {
    final boolean chooseFolders;
    String title;

    FileChooserDescriptor(boolean chooseFolders) {
        this.chooseFolders = chooseFolders;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
