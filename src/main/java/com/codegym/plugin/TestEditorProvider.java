/*
 * Registers TestEditor as the editor for the plugin's Validation, Compiler, Code Style and
 * Conditions files, hiding the normal text editor for them. The IDE asks accept about each file
 * and then calls createEditor, which builds a new TestEditor each time. The state methods store
 * nothing, and the component lifecycle methods are empty.
 */
package com.codegym.plugin;

import com.codegym.plugin.client.RestApiClientFactory;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestEditorProvider implements ApplicationComponent, FileEditorProvider, DumbAware {

    private static final Logger logger = LoggerFactory.getLogger(TestEditorProvider.class);

    @Override
    public void initComponent() { }

    @Override
    public void disposeComponent() { }

    @NotNull
    @Override
    public String getComponentName() {
        return "Test Editor";
    }

    @Override
    public boolean accept(@NotNull Project project, @NotNull VirtualFile virtualFile) {
        String fileName = virtualFile.getName();

        // These three names must match exactly, while TestEditor only checks that a name contains
        // them. Any name containing Conditions is tested further.
        if (fileName.equals("Validation") || fileName.equals("Compiler") || fileName.equals("Code Style")) {
            return true;
        } else if (fileName.contains("Conditions")) {
            // Before we open a file we determine whether the server is accessible.

            boolean isConnected = RestApiClientFactory.CLIENT.testConnection();
            // The connection test runs on every such call. An unreachable server leaves the file
            // to the default editor.
            if (!isConnected) {
                return false;
            }

            boolean isHtmlDisabled = false;
            try {
                // Boolean.valueOf gives true only for the text "true" in any letter case. A
                // missing property (null), any other text, or an exception caught below leaves the
                // flag false, so Conditions are still shown.
                isHtmlDisabled = Boolean.valueOf(CodeGymUtil.getUserPropertyFromProjectByKey(
                    "codegym.html.disable", project));
            } catch (Exception e) {
                logger.error("Error while getting the disable-HTML property from the properties file.",
                    e);
            }

            return !isHtmlDisabled; // We show Conditions only if HTML is not disabled
        } else {
            return false;
        }
    }

    @NotNull
    @Override
    public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile virtualFile) {
        logger.debug("create editor invocation for file " + virtualFile);
        return new TestEditor(project, virtualFile);
    }

    @Override
    public void disposeEditor(@NotNull FileEditor fileEditor) { }

    @NotNull
    @Override
    public FileEditorState readState(@NotNull Element element, @NotNull Project project,
                                     @NotNull VirtualFile virtualFile) {
        return FileEditorState.INSTANCE;
    }

    @Override
    public void writeState(@NotNull FileEditorState fileEditorState, @NotNull Project project, @NotNull Element element) { }

    @NotNull
    @Override
    public String getEditorTypeId() {
        return "EditorTypeId";
    }

    @NotNull
    @Override
    public FileEditorPolicy getPolicy() {
        // HIDE_DEFAULT_EDITOR makes accepted files open only in this editor, without the normal
        // text tab.
        return FileEditorPolicy.HIDE_DEFAULT_EDITOR;
    }
}
