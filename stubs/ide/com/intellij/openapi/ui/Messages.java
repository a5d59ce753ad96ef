// Stand-in for IntelliJ IDEA: message dialogs as Swing option panes (OK and Yes are 0).
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class Messages {
    public static final int OK = 0;
    public static final int YES = 0;

    /**
     * Set by tests to answer dialogs without a person: it gets each dialog's message and returns
     * the answer (the button index for Yes/No, the text for an input dialog; ignored otherwise),
     * or null for a dialog closed without an answer.
     */
    public static Function<String, Object> testAnswer;

    public static Icon getQuestionIcon() {
        return UIManager.getIcon("OptionPane.questionIcon");
    }

    public static Icon getWarningIcon() {
        return UIManager.getIcon("OptionPane.warningIcon");
    }

    public static void showInfoMessage(String message, String title) {
        show(message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showErrorDialog(String message, String title) {
        show(message, title, JOptionPane.ERROR_MESSAGE);
    }

    public static String showInputDialog(String message, String title, Icon icon) {
        if (testAnswer != null) {
            return (String) testAnswer.apply(message);
        }
        return (String) JOptionPane.showInputDialog(null, message, title, JOptionPane.QUESTION_MESSAGE, icon, null, null);
    }

    public static int showYesNoDialog(Project project, String message, String title, Icon icon) {
        // The project is ignored; IntelliJ places the dialog over the project's window.
        return showYesNoDialog(message, title, icon);
    }

    public static int showYesNoDialog(String message, String title, Icon icon) {
        if (testAnswer != null) {
            Object answer = testAnswer.apply(message);
            return answer == null ? JOptionPane.CLOSED_OPTION : (Integer) answer;
        }
        return JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, icon);
    }

    private static void show(String message, String title, int type) {
        if (testAnswer != null) {
            testAnswer.apply(message);
        } else {
            JOptionPane.showMessageDialog(null, message, title, type);
        }
    }
}
