// Stand-in for IntelliJ IDEA: how a provider's editor stands beside the text editor.
package com.intellij.openapi.fileEditor;

public enum FileEditorPolicy {
    /** The provider's editor is shown instead of the text editor. */
    HIDE_DEFAULT_EDITOR
}
