// Stand-in for IntelliJ IDEA: a position inside a file editor.
package com.intellij.openapi.fileEditor;

public interface FileEditorLocation {
}
