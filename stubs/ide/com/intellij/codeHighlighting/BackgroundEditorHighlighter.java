// Stand-in for IntelliJ IDEA: the stand-in highlights nothing.
package com.intellij.codeHighlighting;

public interface BackgroundEditorHighlighter {
}
