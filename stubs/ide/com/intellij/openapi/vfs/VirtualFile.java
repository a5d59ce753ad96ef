// Stand-in for IntelliJ IDEA: a file of the virtual file system, here straight over java.io.File.
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

public class VirtualFile {
    private final File file;

    public VirtualFile(File file) {
        this.file = file.getAbsoluteFile();
    }

    public String getPath() {
        return file.getPath().replace(File.separatorChar, '/');
    }

    public String getName() {
        return file.getName();
    }

    public VirtualFile getParent() {
        File parent = file.getParentFile();
        return parent == null ? null : new VirtualFile(parent);
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public VirtualFile[] getChildren() {
        File[] children = file.listFiles();
        if (children == null) {
            return new VirtualFile[0];
        }
        Arrays.sort(children);
        return Arrays.stream(children).map(VirtualFile::new).toArray(VirtualFile[]::new);
    }

    public VirtualFile findChild(String name) {
        File child = new File(file, name);
        return child.exists() ? new VirtualFile(child) : null;
    }

    public VirtualFile createChildDirectory(Object requestor, String name) throws IOException {
        File child = new File(file, name);
        if (!child.mkdir()) {
            throw new IOException("Cannot create the folder " + child);
        }
        return new VirtualFile(child);
    }

    public VirtualFile createChildData(Object requestor, String name) throws IOException {
        File child = new File(file, name);
        if (!child.createNewFile()) {
            throw new IOException("Cannot create the file " + child);
        }
        return new VirtualFile(child);
    }

    public VirtualFile findOrCreateChildData(Object requestor, String name) throws IOException {
        VirtualFile child = findChild(name);
        return child != null ? child : createChildData(requestor, name);
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    /**
     * IntelliJ IDEA lets a file be changed only inside a write action and checks this, while this
     * stub, here and in its other methods that create, write or delete files, changes the disk at
     * once without any such check.
     */
    public OutputStream getOutputStream(Object requestor) throws IOException {
        return new FileOutputStream(file);
    }

    public byte[] contentsToByteArray() throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public void setBinaryContent(byte[] content) throws IOException {
        Files.write(file.toPath(), content);
    }

    /** Text is always read and written as UTF-8 here, so there is nothing to record. */
    public void setCharset(Charset charset) {
    }

    public void delete(Object requestor) throws IOException {
        FileUtils.forceDelete(file);
    }

    /** Nothing is cached, so there is nothing to refresh. */
    public void refresh(boolean asynchronous, boolean recursive) {
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VirtualFile && ((VirtualFile) o).file.equals(file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public String toString() {
        return "file://" + getPath();
    }
}
