// Stand-in for IntelliJ IDEA: the stand-in always uses Swing's light look.
package com.intellij.util.ui;

import java.awt.Color;

import javax.swing.UIManager;

public class UIUtil {
    public static boolean isUnderDarcula() {
        return false;
    }

    public static Color getPanelBackground() {
        return UIManager.getColor("Panel.background");
    }
}
