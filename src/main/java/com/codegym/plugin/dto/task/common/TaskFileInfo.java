package com.codegym.plugin.dto.task.common;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One file of a task: its path below the source root, such as
 * "com/codegym/task/task01/task0101/Solution.java", and its content in Base64.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskFileInfo {
    public String path;

    public String content;

    public TaskFileInfo() {
    }

    public TaskFileInfo(String path, String content) {
        this.path = path;
        this.content = content;
    }

    public String getPath() {
        return path;
    }

    public String getContent() {
        return content;
    }

    /**
     * The folders of the path as a Java package, e.g. "com.codegym.task.task01.task0101"; empty
     * for a file without folders.
     */
    @JsonIgnore
    public String getPackage() {
        // Only '/' counts as a folder separator; a path of backslashes gives an empty package. A
        // null path throws.
        int lastSlash = path.lastIndexOf('/');
        return lastSlash < 0 ? "" : path.substring(0, lastSlash).replace('/', '.');
    }

    @JsonIgnore
    public String getFileName() {
        // Without a slash lastIndexOf gives -1, so the whole path is the file name.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
