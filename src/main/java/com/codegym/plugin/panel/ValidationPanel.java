/*
 * Builds a Swing panel that shows the outcome of a task check stored in the static
 * taskValidationResult. The panel holds a result icon, an HTML summary, a caption, and then one
 * row per requirement with a status icon, the description, an optional premium notice and an
 * optional mentor recommendation. The constructor reads the static field, so callers must set it
 * before building the panel; if it is null the panel stays empty. Most sizes are fixed widths of
 * around 800 pixels, and heights are estimated from character counts rather than measured text. On
 * a passed result, building the summary also reports task completion through GAService; any
 * failure there is only logged.
 */
package com.codegym.plugin.panel;

import com.codegym.plugin.CodeGymUtil;
import com.codegym.plugin.Configuration;
import com.codegym.plugin.NotificationCenter;
import com.codegym.plugin.client.RestApiClientFactory;
import com.codegym.plugin.dto.task.PremiumStatus;
import com.codegym.plugin.dto.task.TaskInfo;
import com.codegym.plugin.dto.task.common.TaskJobResultStatus;
import com.codegym.plugin.dto.task.validation.Recommendation;
import com.codegym.plugin.dto.task.validation.TaskValidationRequirementInfo;
import com.codegym.plugin.dto.task.validation.TaskValidationRequirementStatus;
import com.codegym.plugin.dto.task.validation.TaskValidationResult;
import com.codegym.plugin.service.GAService;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A vertical BoxLayout stacks the sections. Each section fixes its minimum, preferred and maximum
 * size so BoxLayout does not stretch it past 800 pixels.
 */
public class ValidationPanel extends JPanel {
    private static final Logger logger = LoggerFactory.getLogger(ValidationPanel.class);

    /**
     * Shared static state: the constructor renders whatever result is stored here when it runs.
     * getRecommendationPanel may also rewrite descriptions inside this object.
     */
    public static TaskValidationResult taskValidationResult;

    public ValidationPanel(final KeyAdapter keyAdapter, final MouseAdapter mouseAdapter) {
        // Returning early leaves a panel with no children and no listeners. The panel keeps
        // JPanel's default layout.
        if (taskValidationResult == null) return;

        setAutoscrolls(true);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JPanel topIconResultPanel = getTopResultIconPanel(taskValidationResult);
        add(topIconResultPanel);

        JPanel topGeneralResultPanel = getTopGeneralResultPanel(taskValidationResult);
        add(topGeneralResultPanel);

        JPanel captionPanel = getCaptionPanel();
        add(captionPanel);
        add(Box.createVerticalStrut(10));

        // Each requirement becomes one row followed by a 10-pixel gap, in the order the list holds
        // them.
        for (TaskValidationRequirementInfo requirementInfo : taskValidationResult.validationRequirements) {
            add(getValidationRequirementPanel(requirementInfo));
            add(Box.createVerticalStrut(10));
        }

        // Listeners are attached only after every section is added, and only to direct children
        // such as the section panels and struts. Components nested deeper, like the text panes, do
        // not receive them.
        for (Component component : this.getComponents()) {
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
     * Each row pairs a 78-pixel icon column with a 722-pixel content column, which together fill
     * the 800-pixel row width. The content column's height decides the height of the whole row.
     */
    private JPanel getValidationRequirementPanel(final TaskValidationRequirementInfo requirementInfo) {
        JPanel validationRequirementPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        JPanel leftPanel = new JPanel();
        JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));

        leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.X_AXIS));
        // The same colour is used for the caption underline in getCaptionPanel, so the icon column
        // and the caption line match.
        leftPanel.setBackground(new Color(3629182));
        rightPanel.setBackground(this.getBackground().darker());
        rightPanel.setPreferredSize(new Dimension(722, 78));
        validationRequirementPanel.setBackground(this.getBackground().darker());

        JTextArea requirementTextArea = getRequirementTextArea(requirementInfo.description);
        JLabel requirementLabel = this.getRequirementLabel(requirementInfo);

        leftPanel.add(requirementLabel);

        // The notice appears only for a known premium marker. getRequirementLabel, in contrast,
        // switches to the premium icon for any non-null value, including UNKNOWN.
        if (requirementInfo.premiumRequired != null && requirementInfo.premiumRequired != PremiumStatus.UNKNOWN) {
            rightPanel.add(getPremiumRequiredPanel());
        }

        rightPanel.add(requirementTextArea);

        // A recommendation is added only when the requirement did not succeed and the
        // recommendation has a description or a premium marker. The text area's border is then
        // replaced with 15 pixels on top and none below, which overrides the centring border
        // chosen in getRequirementTextArea.
        if (requirementInfo.status != TaskValidationRequirementStatus.SUCCESS && requirementInfo.recommendation != null
                && (requirementInfo.recommendation.description != null || requirementInfo.recommendation.premiumRequired != null)) {
            requirementTextArea.setBorder(BorderFactory.createMatteBorder(15, 10, 0, 10, this.getBackground().darker()));

            JPanel recommendationPanel = getRecommendationPanel(requirementInfo.recommendation);
            rightPanel.add(recommendationPanel);
        }

        // This must run after every child is in rightPanel, because the icon column and the row
        // copy rightPanel's preferred height afterwards.
        CodeGymUtil.fitComponentHeightToInnerComponents(rightPanel);

        // The icon column takes the content column's height but a fixed 78-pixel width.
        Dimension leftPanelSize = new Dimension(rightPanel.getPreferredSize());
        leftPanelSize.width = 78;
        leftPanel.setPreferredSize(leftPanelSize);

        validationRequirementPanel.add(leftPanel);
        validationRequirementPanel.add(rightPanel);

        // Setting minimum, preferred and maximum to the same 800-by-height size pins the row, so
        // BoxLayout neither stretches nor squeezes it.
        Dimension validationPanelSize = new Dimension(800, rightPanel.getPreferredSize().height);
        validationRequirementPanel.setPreferredSize(validationPanelSize);
        validationRequirementPanel.setMaximumSize(validationPanelSize);
        validationRequirementPanel.setMinimumSize(validationPanelSize);

        return validationRequirementPanel;
    }

    private JPanel getPremiumRequiredPanel() {
        // A fixed 712-by-20 strip sits above the description inside the 722-pixel content column.
        JPanel premiumRequiredPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,0, 0));

        premiumRequiredPanel.setPreferredSize(new Dimension(712, 20));
        JTextPane premiumTextPane =  new JTextPane();
        premiumRequiredPanel.setBackground(this.getBackground().darker());
        premiumTextPane.setBackground(this.getBackground().darker());

        premiumTextPane.setContentType("text/html");
        premiumTextPane.setEditable(false);
        premiumTextPane.setFont(new Font("SansSerif", Font.PLAIN, 18));

        // The content type was set to HTML first, so the markup is rendered rather than shown as
        // text. The inner span colours the subscription name.
        premiumTextPane.setText("<html><span style=\"font-size: 14pt; font-family: arial\">To see the status of this requirement, you need a " +
                "<span style=\"color:F67C17\">PREMIUM</span> subscription" +
                "</span></html>");

        premiumRequiredPanel.add(premiumTextPane);

        return premiumRequiredPanel;
    }

    /**
     * The teacher icon sits to the left and the text pane to the right, inside a wrapper that is
     * 20 pixels wider than the pane.
     */
    private JPanel getRecommendationPanel(final Recommendation recommendation) {
        JPanel recommendationPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

        JLabel teacherLabel = new JLabel(new ImageIcon(getClass().getResource("/icons/teachers/dark_grand_master.png")));
        recommendationPanel.add(teacherLabel);

        recommendationPanel.setBackground(this.getBackground().darker());

        JTextPane recommendationTextPane = new JTextPane();

        // For PREMIUM_PRO the pane shows an HTML notice. The description on the shared result
        // object is also overwritten with plain text, so the height estimate below uses the
        // notice's length, and any later rebuild from the same result shows this text.
        if (recommendation.premiumRequired == PremiumStatus.PREMIUM_PRO) {
            recommendationTextPane.setContentType("text/html");

            recommendationTextPane.setText("<html><span style=\"font-size: 14pt; font-family: arial\">The recommendation is hidden. To see a recommendation for this requirement, you need a <span style=\"color:F67C17\">PREMIUM-PRO</span> subscription." +
                    "</span></html>");

            recommendation.description = "The recommendation is hidden. To see a recommendation for this requirement, you need a Premium Pro subscription.";
        } else {
            // Any other premium value, including null, shows the description as plain text.
            recommendationTextPane.setText(recommendation.description);
        }

        recommendationTextPane.setMargin(JBUI.insets(15));
        recommendationTextPane.setEditable(false);
        recommendationTextPane.setBackground(recommendationPanel.getBackground());
        recommendationTextPane.setFont(new Font("SansSerif", Font.ITALIC, 14));

        Border titledBorder = new TitledBorder(BorderFactory.createMatteBorder(3, 3, 3, 3, this.getBackground().darker()), "recommendation from your mentor", TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, null, Color.yellow);
        Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 10, 5);
        recommendationTextPane.setBorder(BorderFactory.createCompoundBorder(titledBorder, emptyBorder));

        // Estimate the extra wrapped lines from the text length to grow the height
        int additionalLinesCount = 0;
        if (recommendation.description != null) {
            // Integer division counts one extra line per 76 characters. A 200-character
            // description gives 200 / 76 = 2 lines, and text under 76 characters gives none.
            additionalLinesCount = recommendation.description.length() / 76;
        }

        // Each extra line adds 20 pixels. Two extra lines add 40 pixels to the pane's natural
        // preferred height.
        int heightIncrement = (additionalLinesCount * 20);
        Dimension recommendationTextAreaSize = recommendationTextPane.getPreferredSize();

        // The width is forced to 620 regardless of content, so the wrap estimate above assumes
        // text lays out at about 76 characters in this width.
        recommendationTextAreaSize.width = 620;
        recommendationTextAreaSize.height += heightIncrement;

        recommendationTextPane.setPreferredSize(recommendationTextAreaSize);

        JPanel recommendationWrapper = new JPanel();
        recommendationWrapper.add(recommendationTextPane);
        recommendationWrapper.setBackground(this.getBackground().darker());

        Dimension labelSize = recommendationWrapper.getPreferredSize();
        labelSize.width = 640;
        recommendationWrapper.setPreferredSize(labelSize);

        recommendationPanel.add(recommendationWrapper);
        // Reading and then setting the preferred size freezes the size calculated now. Later
        // changes to the children will not resize the panel.
        Dimension recommendationPanelSize = recommendationPanel.getPreferredSize();
        recommendationPanel.setPreferredSize(recommendationPanelSize);

        return recommendationPanel;
    }

    /**
     * The height is estimated rather than measured. With integer division and one extra line, a
     * 150-character description gives 150 / 95 + 1 = 2 lines, and 40 pixels are added to the
     * natural preferred height.
     */
    private JTextArea getRequirementTextArea(final String description) {
        JTextArea requirementTextArea = new JTextArea(description);
        int linesCount = (description.length() / 95) + 1;

        requirementTextArea.setEditable(false);
        requirementTextArea.setLineWrap(true);
        requirementTextArea.setWrapStyleWord(true);
        requirementTextArea.setFont(new Font("SansSerif", Font.PLAIN, 14));
        requirementTextArea.setBackground(this.getBackground().darker());

        Dimension requirementTextAreaSize = requirementTextArea.getPreferredSize();
        requirementTextAreaSize.width = 720;
        // Text with fewer than 95 characters still adds one 20-pixel line.
        requirementTextAreaSize.height += linesCount * 20;
        requirementTextArea.setPreferredSize(requirementTextAreaSize);

        Border border;
        // Tall text gets fixed 15-pixel top and 10-pixel bottom padding. Shorter text is centred
        // vertically against an 82-pixel height: a 55-pixel area gets (82 - 55) / 2 = 13 pixels on
        // top and none below.
        if (requirementTextArea.getPreferredSize().height >= 65) {
            border = BorderFactory.createMatteBorder(15, 10, 10, 10, this.getBackground().darker());
        } else {
            border = BorderFactory.createMatteBorder(((82 - requirementTextArea.getPreferredSize().height) / 2), 10, 0, 10, this.getBackground().darker());
        }
        requirementTextArea.setBorder(border);

        return requirementTextArea;
    }

    private JPanel getTopResultIconPanel(final TaskValidationResult taskValidationResult) {
        // A null status is reported to the user, but building continues. The null then falls
        // through to the timeout or fail icon below.
        if (taskValidationResult.validationStatus == null) {
            String message = "The task verification status is unknown.";
            logger.warn(message);
            NotificationCenter.showErrorMessage(message + " Please try again.", "Error");
        }

        JPanel resultLabelPanelWrapper = new JPanel();
        resultLabelPanelWrapper.setPreferredSize(new Dimension(800, 80));

        JLabel resultLabel;
        // Boolean.TRUE.equals treats a null status as not passed. A pass outranks a TIMEOUT job
        // status.
        if (Boolean.TRUE.equals(taskValidationResult.validationStatus)) {
            resultLabel = new JLabel(new ImageIcon(getClass().getResource(Configuration.getProperties().getString("codegym.task.pass.icon"))));
        } else if (taskValidationResult.status == TaskJobResultStatus.TIMEOUT) {
            resultLabel = new JLabel(new ImageIcon(getClass().getResource(Configuration.getProperties().getString("codegym.task.timeout.icon"))));
        } else {
            resultLabel = new JLabel(new ImageIcon(getClass().getResource(Configuration.getProperties().getString("codegym.task.fail.icon"))));
        }
        Dimension resultLabelSize = resultLabel.getPreferredSize();
        // The wrapper is widened to 800 pixels and keeps the icon's height. This replaces the
        // 800-by-80 size set earlier.
        resultLabelSize.width = 800;

        resultLabelPanelWrapper.setPreferredSize(resultLabelSize);
        resultLabelPanelWrapper.setMaximumSize(resultLabelSize);
        resultLabelPanelWrapper.setMinimumSize(resultLabelSize);
        resultLabelPanelWrapper.add(resultLabel);

        return resultLabelPanelWrapper;
    }

    private JPanel getTopGeneralResultPanel(final TaskValidationResult taskValidationResult) {
        JPanel topValidationPanel = new JPanel();

        JTextPane validationTextPane = new JTextPane();
        validationTextPane.setContentType("text/html");
        validationTextPane.setEditable(false);
        validationTextPane.setFont(new Font("SansSerif", Font.PLAIN, 18));

        // The icon's resource URL is inserted into the img tag below so the HTML pane can load the
        // image.
        String darkMatterIconLocation = getClass().getResource("/icons/common/dark-matter.png").toString();

        if (Boolean.TRUE.equals(taskValidationResult.validationStatus)) {
            StringBuilder topPanelTextBuilder = new StringBuilder();
            topPanelTextBuilder
                    .append("<html><span style=\"font-size: 18pt; font-family: arial\">The task passed testing!<br><br>")
                    .append("<span style=\"font-size: 14pt; font-family: arial\">Your solution to the task was better than <span style=\"color:F67C17\">").append(taskValidationResult.youBetterThen).append("</span>% other students.<br>")
                    .append("<span style=\"font-size: 14pt; font-family: arial\">You solved it in <span style=\"color:F67C17\">").append(taskValidationResult.yourAttempts).append("</span> attempts.")
                    .append("<br>The average number of attempts for this task is <span style=\"color:F67C17\">").append(taskValidationResult.averageAttempts).append("</span>.")
                    .append("<br>This task has been completed by <span style=\"color:F67C17\">").append(taskValidationResult.userSolvedCount).append("</span> students.");

            // The closing tags depend on the branch. Without a reward only the open 14-point span
            // and html are closed; with a reward the extra 18-point span is closed as well.
            if (taskValidationResult.rewardDarkMatter == null) {
                topPanelTextBuilder.append("</span></html>");
            } else {
                topPanelTextBuilder
                        .append("</span><br><br><span style=\"font-size: 18pt; font-family: arial\">")
                        .append("Your reward: ")
                        .append("<img src=").append(darkMatterIconLocation).append(" height=\"26\" width=\"26\"> x").append(taskValidationResult.rewardDarkMatter)
                        .append("</span></span></html>");
            }

            validationTextPane.setText(topPanelTextBuilder.toString());

            // Reporting happens only when a project, a stored last task key, the task info and a
            // GAService are all present. It runs while the panel is being built.
            try {
                Project project = CodeGymUtil.getCodeGymProject();

                if (project != null) {
                    String taskKey = CodeGymUtil.getUserPropertyFromProjectByKey("codegym.last.task.key", project);

                    if (taskKey != null) {
                        TaskInfo taskInfo = RestApiClientFactory.CLIENT.getTask(taskKey);
                        GAService gaService = GAService.get(project);

                        if (taskInfo != null && gaService != null) {
                            gaService.reportCompleteTask(project, String.valueOf(taskInfo.quest.level), String.valueOf(taskInfo.quest.lesson), taskKey);
                        }
                    }
                }
            } catch (Exception e) {
                // Only the exception's class name is logged. The summary text is already set, so
                // the panel still renders normally.
                String message = "Error while sending a task completed event to GA!";
                logger.error(message + " : " + e.getClass().getName());
            }
        } else if (taskValidationResult.status == TaskJobResultStatus.TIMEOUT) {
            validationTextPane.setText("<html><span style=\"font-size: 18pt; font-family: arial\">The program ran <span style=\"font-size: 22pt; color: #F61717; font-family: arial\">too long</span> and was closed!</span></html>");
        } else {
            validationTextPane.setText("<html><span style=\"font-size: 18pt; font-family: arial\">The task <span style=\"font-size: 22pt; color: #F61717; font-family: arial\">failed</span> to pass testing!</span></html>");
        }

        // Centring is applied after setText, because setText replaces the document content.
        // Alignment set earlier would be lost.
        StyledDocument doc = validationTextPane.getStyledDocument();
        SimpleAttributeSet center = new SimpleAttributeSet();
        StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
        doc.setParagraphAttributes(0, doc.getLength(), center, false);

        topValidationPanel.add(validationTextPane);

        // The height comes from the pane's content, and the width is forced to 800. Min and max
        // then lock the panel to that size for BoxLayout.
        Dimension panelSize = topValidationPanel.getPreferredSize();
        panelSize.width = 800;
        topValidationPanel.setPreferredSize(panelSize);
        topValidationPanel.add(validationTextPane);
        topValidationPanel.setMaximumSize(topValidationPanel.getPreferredSize());
        topValidationPanel.setMinimumSize(topValidationPanel.getPreferredSize());

        // Outside the Darcula theme the pane takes the panel background. Under Darcula the pane's
        // default background is kept.
        if (!UIUtil.isUnderDarcula()) {
            validationTextPane.setBackground(UIUtil.getPanelBackground());
        }

        return topValidationPanel;
    }

    /**
     * A fixed 800-by-40 caption with a 3-pixel bottom line separates the summary from the
     * requirement rows.
     */
    private JPanel getCaptionPanel() {
        JLabel validationResultLabel = new JLabel();
        validationResultLabel.setFont(new Font("SansSerif", Font.PLAIN, 20));
        validationResultLabel.setPreferredSize(new Dimension(800, 30));
        validationResultLabel.setMaximumSize(validationResultLabel.getPreferredSize());
        validationResultLabel.setMinimumSize(validationResultLabel.getPreferredSize());
        validationResultLabel.setText("Detailed information about verification of your program:");

        JPanel captionPanel = new JPanel();
        captionPanel.setPreferredSize(new Dimension(800, 40));
        captionPanel.add(validationResultLabel);
        captionPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 3, 0, new Color(3629182)));
        captionPanel.setMaximumSize(captionPanel.getPreferredSize());
        captionPanel.setMinimumSize(captionPanel.getPreferredSize());

        return captionPanel;
    }

    /**
     * Each icon path comes from a Configuration property key and is loaded as a class-path
     * resource.
     */
    private JLabel getRequirementLabel(final TaskValidationRequirementInfo requirementInfo) {
        JLabel requirementLabel;

        // Order matters. UNKNOWN status shows the question icon even when premium is required, and
        // a premium marker hides success or failure. Unlike getValidationRequirementPanel, any
        // non-null premiumRequired, including UNKNOWN, selects the premium icon here.
        if (requirementInfo.status == TaskValidationRequirementStatus.UNKNOWN) {
            requirementLabel = new JLabel(new ImageIcon(getClass().getResource(Configuration.getProperties().getString("codegym.question.icon"))));
        } else if (requirementInfo.premiumRequired != null) {
            requirementLabel = new JLabel(new ImageIcon(getClass().getResource(Configuration.getProperties().getString("codegym.premium.required.icon"))));
        } else if (requirementInfo.status == TaskValidationRequirementStatus.SUCCESS) {
            requirementLabel = new JLabel(new ImageIcon(getClass().getResource(Configuration.getProperties().getString("codegym.checkmark.icon"))));
        } else {
            // This fallback also covers a null status and any status other than UNKNOWN or
            // SUCCESS, as long as no premium marker is set.
            requirementLabel = new JLabel(new ImageIcon(getClass().getResource(Configuration.getProperties().getString("codegym.cancel.icon"))));
        }

        return requirementLabel;
    }
}
