// Stand-in for IntelliJ IDEA: its combo box is a plain Swing one here.
package com.intellij.openapi.ui;

import javax.swing.JComboBox;

public class ComboBox<E> extends JComboBox<E> {
    public ComboBox(E[] items) {
        super(items);
    }
}
