// Stand-in for IntelliJ IDEA: the stand-in has no structure view.
package com.intellij.ide.structureView;

public interface StructureViewBuilder {
}
