// Stand-in for IntelliJ IDEA: the stand-in keeps no editor states, so it names no level.
package com.intellij.openapi.fileEditor;

public enum FileEditorStateLevel {
}
