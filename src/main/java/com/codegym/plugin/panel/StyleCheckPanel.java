/*
 * Builds a Swing panel listing code-style remarks for a task. Callers set the static
 * taskStyleCheckResult before construction, and the constructor reads it once. It adds a caption
 * whose text depends on stylecheckStatus, then a row from getStyleErrorInfoPanel for each error,
 * each followed by a 10px spacer. Every row pairs a 78px status strip, whose icon
 * getStatusCheckLabel picks from premiumRequired, with a message from getStyleCheckMessage that is
 * either a premium notice or the error text. Key and mouse adapters are attached to the panel and
 * its direct children.
 */
package com.codegym.plugin.panel;

import com.codegym.plugin.CodeGymUtil;
import com.codegym.plugin.Configuration;
import com.codegym.plugin.dto.task.PremiumStatus;
import com.codegym.plugin.dto.task.stylecheck.TaskStyleCheckErrorInfo;
import com.codegym.plugin.dto.task.stylecheck.TaskStyleCheckResult;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextPane;

public class StyleCheckPanel extends JPanel {
    /**
     * Shared by all instances and read once by the constructor; null leaves the panel empty, with
     * no layout and no listeners.
     */
    public static TaskStyleCheckResult taskStyleCheckResult;

    public StyleCheckPanel(KeyAdapter keyAdapter, MouseAdapter mouseAdapter) {
        if (taskStyleCheckResult == null) {
            return;
        }
        setAutoscrolls(true);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // label
        JLabel styleCheckResultLabel = new JLabel();
        styleCheckResultLabel.setFont(new Font(styleCheckResultLabel.getFont().getName(), Font.PLAIN, 20));
        styleCheckResultLabel.setPreferredSize(new Dimension(780, 30));
        // Pinning minimum and maximum to the preferred size keeps BoxLayout from resizing the
        // caption.
        styleCheckResultLabel.setMaximumSize(styleCheckResultLabel.getPreferredSize());
        styleCheckResultLabel.setMinimumSize(styleCheckResultLabel.getPreferredSize());
        // True gives the caption saying nothing was found, and false gives the list heading; the
        // rows from stylecheckErrors are added in both cases.
        if (taskStyleCheckResult.stylecheckStatus) {
            styleCheckResultLabel.setText("Comments on code style were not found!");
        } else {
            styleCheckResultLabel.setText("Comments on code style");
        }
        JPanel captionPanel = new JPanel();
        captionPanel.setPreferredSize(new Dimension(800, 40));
        captionPanel.add(styleCheckResultLabel);
        captionPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 3, 0, new Color(3629182)));
        captionPanel.setMaximumSize(captionPanel.getPreferredSize());
        captionPanel.setMinimumSize(captionPanel.getPreferredSize());
        add(captionPanel);
        add(Box.createVerticalStrut(10));

        // The strut follows every row, including the last one, so the list also ends with a 10px
        // gap.
        for (TaskStyleCheckErrorInfo error : taskStyleCheckResult.stylecheckErrors) {
            add(getStyleErrorInfoPanel(error));
            add(Box.createVerticalStrut(10));
        }

        // Adapters reach only the direct children (caption, struts and rows), not the text
        // components nested inside the rows.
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
     * Builds one row: the status strip and the message panel sit side by side in a zero-gap
     * FlowLayout, and 78 + 722 fills the 800px row width.
     */
    private JPanel getStyleErrorInfoPanel(TaskStyleCheckErrorInfo error) {
        JPanel styleErrorInfoPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        JPanel statusCheckPanel = new JPanel();
        JPanel messagePanel = new JPanel();

        statusCheckPanel.setLayout(new BoxLayout(statusCheckPanel, BoxLayout.X_AXIS));
        statusCheckPanel.setBackground(new Color(3629182));
        messagePanel.setBackground(getBackground().darker());
        messagePanel.setPreferredSize(new Dimension(722, 78));
        styleErrorInfoPanel.setBackground(getBackground().darker());

        //status image
        JLabel statusCheckIcon = getStatusCheckLabel(error.premiumRequired);
        statusCheckPanel.add(statusCheckIcon);

        messagePanel.add(getStyleCheckMessage(error));
        // This must run before the panel's preferred size is copied below; otherwise the strip and
        // the row would take the unfitted 78px height.
        CodeGymUtil.fitComponentHeightToInnerComponents(messagePanel);

        // The strip copies the fitted message height so both columns line up; only its width is
        // forced to 78.
        Dimension statusCheckPanelSize = new Dimension(messagePanel.getPreferredSize());
        statusCheckPanelSize.width = 78;
        statusCheckPanel.setPreferredSize(statusCheckPanelSize);
        styleErrorInfoPanel.add(statusCheckPanel);
        styleErrorInfoPanel.add(messagePanel);

        // Row height follows the message panel, and pinning all three sizes keeps the vertical
        // BoxLayout from stretching the row.
        Dimension styleErrorInfoPanelSize = new Dimension(800, messagePanel.getPreferredSize().height);
        styleErrorInfoPanel.setPreferredSize(styleErrorInfoPanelSize);
        styleErrorInfoPanel.setMaximumSize(styleErrorInfoPanelSize);
        styleErrorInfoPanel.setMinimumSize(styleErrorInfoPanelSize);
        return styleErrorInfoPanel;
    }

    /**
     * PREMIUM_PRO errors get an HTML notice in place of the details. Every other status, null
     * included, gets the file, line and message as wrapped plain text.
     */
    private JComponent getStyleCheckMessage(TaskStyleCheckErrorInfo error) {
        if (error.premiumRequired == PremiumStatus.PREMIUM_PRO) {
            JTextPane messageText = new JTextPane();
            messageText.setBackground(getBackground().darker());
            messageText.setContentType("text/html");
            messageText.setEditable(false);
            messageText.setFont(new Font("SansSerif", Font.PLAIN, 18));
            messageText.setText("<html><br><span style=\"font-size: 14pt; font-family: arial\">To access code style recommendations, you need a <span style=\"color:F67C17\">PREMIUM-PRO </span>subscription</span></html>");
            return messageText;
        } else {
            final StringBuilder text = new StringBuilder("Error in ");
            text.append(error.fileName);
            text.append(" on line ");
            text.append(error.line).append("\n");
            text.append(error.message);
            JTextArea messageText = new JTextArea(text.toString());

            messageText.setEditable(false);
            messageText.setLineWrap(true);
            messageText.setWrapStyleWord(true);
            // Rounds the length up to whole 106-character lines; 250 characters give 2 full lines
            // plus 1 for the remainder of 38, so 3.
            int multiplier = text.length() / 106 + (text.length() % 106 > 0 ? 1 : 0); //estimated line count at 106 characters per line
            // The preferred height comes from the text before the font and width are set. It is
            // scaled by lines + 1 and then by 1.1, so a 20px base with 3 lines gives (int)(20 * 4
            // * 1.1) = 88.
            int height = (int) (messageText.getPreferredSize().height * (multiplier + 1) * 1.1);
            messageText.setPreferredSize(new Dimension(680, height));
            messageText.setBackground(getBackground().darker());
            messageText.setFont(new Font("SansSerif", Font.PLAIN, 14));
            messageText.setBorder(BorderFactory.createMatteBorder(10, 10, 10, 10, messageText.getBackground()));
            messageText.setMaximumSize(messageText.getPreferredSize());
            messageText.setMinimumSize(messageText.getPreferredSize());
            return messageText;
        }
    }

    /**
     * A null status gets the cancel icon and any non-null status gets the premium-required icon;
     * both are classpath resources named by configuration properties.
     */
    private JLabel getStatusCheckLabel(PremiumStatus premiumStatus) {
        JLabel statusCheckLabel;
        if (premiumStatus == null) {
            statusCheckLabel = new JLabel(new ImageIcon(this.getClass().getResource(Configuration.getProperties().getString("codegym.cancel.icon"))));
        } else {
            statusCheckLabel = new JLabel(new ImageIcon(this.getClass().getResource(Configuration.getProperties().getString("codegym.premium.required.icon"))));
        }
        return statusCheckLabel;
    }
}
