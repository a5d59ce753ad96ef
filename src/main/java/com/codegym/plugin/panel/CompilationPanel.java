/*
 * Builds a Swing panel listing server-side compilation errors for a task. Callers assign the
 * static taskCompilationResult before constructing the panel, and the constructor reads it once.
 * It adds a caption with a bottom rule, then one shaded block per error from
 * getCompilationErrorInfoPanel. The given key and mouse adapters go to the panel and its direct
 * children, so input over them reaches the caller.
 */
package com.codegym.plugin.panel;

import com.codegym.plugin.Configuration;
import com.codegym.plugin.dto.task.compilation.TaskCompilationErrorInfo;
import com.codegym.plugin.dto.task.compilation.TaskCompilationResult;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class CompilationPanel extends JPanel {
    /**
     * Shared by all instances and read only during construction, so assigning it later does not
     * change a panel that already exists.
     */
    public static TaskCompilationResult taskCompilationResult;

    public CompilationPanel(KeyAdapter keyAdapter, MouseAdapter mouseAdapter) {
        // With no result the panel stays empty: no layout or caption, and the adapters are not
        // attached either.
        if (taskCompilationResult == null) {
            return;
        }
        setAutoscrolls(true);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // label
        JLabel compilationResultLabel = new JLabel("The task doesn't compile on the server!");
        compilationResultLabel.setFont(new Font(compilationResultLabel.getFont().getName(), Font.PLAIN, 20));
        compilationResultLabel.setPreferredSize(new Dimension(780, 30));
        // Pinning maximum and minimum to the preferred size stops BoxLayout from stretching or
        // shrinking the caption.
        compilationResultLabel.setMaximumSize(compilationResultLabel.getPreferredSize());
        compilationResultLabel.setMinimumSize(compilationResultLabel.getPreferredSize());
        JPanel captionPanel = new JPanel();
        captionPanel.setPreferredSize(new Dimension(800, 40));
        captionPanel.add(compilationResultLabel);
        captionPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 3, 0, new Color(3629182)));
        captionPanel.setMaximumSize(captionPanel.getPreferredSize());
        captionPanel.setMinimumSize(captionPanel.getPreferredSize());
        add(captionPanel);
        add(Box.createVerticalStrut(10));

        // One block per error in array order; an empty array leaves only the caption and the
        // spacer.
        for (TaskCompilationErrorInfo errorInfo : taskCompilationResult.compilationErrors) {
            add(getCompilationErrorInfoPanel(errorInfo));
        }

        // Only direct children get the adapters; the text area nested inside each error block is
        // not covered.
        Component[] components = getComponents();
        for (Component component : components) {
            if (keyAdapter != null) {
                component.addKeyListener(keyAdapter);
            }
            if (mouseAdapter != null) {
                component.addMouseListener(mouseAdapter);
            }
        }
        if (keyAdapter != null) {
            this.addKeyListener(keyAdapter);
        }
        if (mouseAdapter != null) {
            this.addMouseListener(mouseAdapter);
        }
    }

    /**
     * Lays out one error as an icon followed by a read-only wrapped text area, inside a darker
     * panel whose 10px border, drawn in the normal background colour, separates the blocks.
     */
    private JPanel getCompilationErrorInfoPanel(TaskCompilationErrorInfo errorInfo) {
        JPanel compilationErrorInfoPanel = new JPanel();
        compilationErrorInfoPanel.setBackground(getBackground().darker());
        compilationErrorInfoPanel.setBorder(BorderFactory.createMatteBorder(10, 10, 10, 10, getBackground()));

        JTextArea compilerMessage = new JTextArea("Error in " + errorInfo.fileName + " on line " + errorInfo.errorLine + "\n"
                + errorInfo.compilerMessage);
        compilerMessage.setEditable(false);
        compilerMessage.setLineWrap(true);
        compilerMessage.setWrapStyleWord(true);
        // The base height is read before the font is set and before any wrapping width exists,
        // then doubled as an allowance for wrapped lines; the max and min sizes are later pinned
        // to this estimate.
        compilerMessage.setPreferredSize(new Dimension(680, compilerMessage.getPreferredSize().height * 2));
        compilerMessage.setBackground(compilationErrorInfoPanel.getBackground());
        compilerMessage.setFont(new Font("SansSerif", Font.PLAIN, 14));
        compilerMessage.setBorder(BorderFactory.createMatteBorder(10, 10, 10, 10, compilerMessage.getBackground()));
        compilerMessage.setMaximumSize(compilerMessage.getPreferredSize());
        compilerMessage.setMinimumSize(compilerMessage.getPreferredSize());

        // The icon is a classpath resource, resolved relative to this class, whose path comes from
        // the codegym.cancel.icon property.
        JLabel errorLabel = new JLabel(new ImageIcon(this.getClass().getResource(Configuration.getProperties().getString("codegym.cancel.icon"))));

        compilationErrorInfoPanel.add(errorLabel);
        compilationErrorInfoPanel.add(compilerMessage);

        // Adds 30 to the text height for the 10px top and bottom border plus FlowLayout's default
        // 5px vertical gaps; a 60px text area gives a 90px-high, 800px-wide block.
        compilationErrorInfoPanel.setPreferredSize(new Dimension(800, compilerMessage.getPreferredSize().height + 30));
        compilationErrorInfoPanel.setMaximumSize(compilationErrorInfoPanel.getPreferredSize());
        compilationErrorInfoPanel.setMinimumSize(compilationErrorInfoPanel.getPreferredSize());
        return compilationErrorInfoPanel;
    }

}
