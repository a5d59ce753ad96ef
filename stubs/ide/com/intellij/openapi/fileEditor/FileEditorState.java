// Stand-in for IntelliJ IDEA: the saved state of a file editor.
package com.intellij.openapi.fileEditor;

public interface FileEditorState {
    FileEditorState INSTANCE = new FileEditorState() {
    };
}
