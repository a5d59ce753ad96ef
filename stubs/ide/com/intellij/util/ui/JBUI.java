// Stand-in for IntelliJ IDEA: sizes are not scaled here.
package com.intellij.util.ui;

import java.awt.Insets;

public class JBUI {
    public static Insets insets(int all) {
        return new Insets(all, all, all, all);
    }
}
