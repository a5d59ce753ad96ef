// Stand-in for IntelliJ IDEA: marks parts that work while indexes are built (the stand-in builds none).
package com.intellij.openapi.project;

public interface DumbAware {
}
