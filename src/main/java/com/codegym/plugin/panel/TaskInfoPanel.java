/*
 * Builds a fixed-size Swing card for one task, showing the teacher portrait, title and quest
 * position, HTML description, dark-matter reward, status badge, task-type icon and premium tier.
 * The constructor calls one builder per section; each returns a small JPanel that copies the
 * card's darkened background. The sections go in order into a left-aligned FlowLayout with no
 * gaps, so their preferred widths decide how they wrap into rows. Once every section is added, one
 * TaskInfoSelectorMouseListener built from the project is attached across the whole component
 * tree.
 */
package com.codegym.plugin.panel;

import com.codegym.plugin.TaskInfoSelectorMouseListener;
import com.codegym.plugin.dto.task.PremiumStatus;
import com.codegym.plugin.dto.task.TaskInfo;
import com.codegym.plugin.dto.task.TaskStatus;
import com.codegym.plugin.dto.task.TaskType;
import com.codegym.plugin.dto.teacher.Teacher;
import com.intellij.openapi.project.Project;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.border.Border;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.commons.lang.StringEscapeUtils;

public class TaskInfoPanel extends JPanel {

    /**
     * Set once in the constructor and returned by getTaskInfo, so whoever holds the card can tell
     * which task it represents.
     */
    private final TaskInfo taskInfo;

    public TaskInfoPanel(TaskInfo taskInfo, Project project) {
        this.taskInfo = taskInfo;
        // With zero gaps the inner width is 305 minus the 5+5 border, which is 295. The 295-wide
        // description panel fills that exactly and so sits on a row of its own.
        this.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        this.setPreferredSize(new Dimension(305, 295));
        // Must run before the builders below, because each of them reads this.getBackground() to
        // colour its own panel.
        this.setBackground(getBackground().darker());


        JPanel teacherImagePanel = getTeacherImagePanel(taskInfo.teacher);
        JPanel titleInfoPanel = getTitleInfoPanel(taskInfo);
        JPanel descriptionPanel = getDescriptionPanel(taskInfo.description);
        JPanel darkMatterPanel = getDarkMatterPanel(taskInfo.reward);
        JPanel statusPanel = getStatusPanel(taskInfo.userStatus);
        JPanel taskTypePanel = getTaskTypePanel(taskInfo.type);

        // A 5-pixel-high spacer whose 120-pixel width sits in the flow just before the premium
        // panel.
        JPanel emptyPanel = getEmptyPanel();

        JPanel premiumPanel = getPremiumPanel(taskInfo.premiumRequired);

        this.add(teacherImagePanel);
        this.add(titleInfoPanel);
        this.add(descriptionPanel);

        this.add(darkMatterPanel);
        this.add(statusPanel);
        this.add(taskTypePanel);
        this.add(emptyPanel);
        this.add(premiumPanel);

        // Must stay after every add call, because the walk only reaches the children present now;
        // a component added later would get no listener.
        setMouseListenerRecursively(this, new TaskInfoSelectorMouseListener(project));
    }

    private JPanel getEmptyPanel() {

        JPanel emptyPanel = new JPanel();
        emptyPanel.setPreferredSize(new Dimension(120, 5));
        emptyPanel.setBackground(this.getBackground());

        return emptyPanel;
    }

    private JPanel getPremiumPanel(PremiumStatus premiumRequired) {

        var premiumPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        premiumPanel.setBackground(this.getBackground());
        // The size is fixed whatever the tier, so an empty label for other statuses still reserves
        // the same 125x20 slot and the layout does not shift.
        premiumPanel.setPreferredSize(new Dimension(125, 20));

        JLabel premiumLabel = new JLabel();
        premiumLabel.setForeground(new Color(0xF77204));
        premiumLabel.setFont(new Font("SansSerif", Font.BOLD, 10));

        if (premiumRequired == PremiumStatus.PREMIUM) {
            // The leading spaces push the shorter word to the right inside the fixed-width panel.
            premiumLabel.setText("     PREMIUM");
        } else if (premiumRequired == PremiumStatus.PREMIUM_PRO) {
            premiumLabel.setText("  PREMIUM-PRO");
        }
        premiumPanel.add(premiumLabel);

        return premiumPanel;

    }


    /**
     * A null panel or one with no children is skipped entirely, so the card must already hold its
     * sections when this is called.
     */
    private void setMouseListenerRecursively(JPanel jPanel, TaskInfoSelectorMouseListener taskInfoMouseListener) {

        // A panel with children gets the listener here; a nested panel with children gets it from
        // the recursive call alone, and an empty one from the addMouseListener below, so each
        // component carries it once.
        if (jPanel != null && jPanel.getComponents().length != 0) {
            jPanel.addMouseListener(taskInfoMouseListener);
            for (Component component : jPanel.getComponents()) {
                if (component instanceof JPanel && ((JPanel) component).getComponents().length != 0) {
                    setMouseListenerRecursively((JPanel) component, taskInfoMouseListener);
                } else {
                    component.addMouseListener(taskInfoMouseListener);
                }
            }
        }
    }

    private JPanel getTeacherImagePanel(Teacher teacher) {

        var teacherImagePanel = new JPanel();
        teacherImagePanel.setBackground(this.getBackground());

        // This icon is the fallback for any teacher that matches no case below. A null teacher
        // fails at the switch, which cannot dispatch on null.
        ImageIcon teacherIcon = new ImageIcon(getClass().getResource("/icons/teachers/kim.png"));
        switch (teacher) {
            case ZOIDBERG:
                teacherIcon = new ImageIcon(getClass().getResource("/icons/teachers/zoidberg.png"));
                break;
            case BENDER:
                teacherIcon = new ImageIcon(getClass().getResource("/icons/teachers/diego.png"));
                break;
            case PROFESSOR:
                teacherIcon = new ImageIcon(getClass().getResource("/icons/teachers/professor.png"));
                break;
            case HERMES:
                teacherIcon = new ImageIcon(getClass().getResource("/icons/teachers/risha.png"));
                break;
            case LEELA:
                teacherIcon = new ImageIcon(getClass().getResource("/icons/teachers/elly.png"));
                break;
            case FRY:
                teacherIcon = new ImageIcon(getClass().getResource("/icons/teachers/julio.png"));
                break;
            // EMY loads the same file as the fallback, only by an explicit case.
            case EMY:
                teacherIcon = new ImageIcon(getClass().getResource("/icons/teachers/kim.png"));
                break;
            case ZAPP:
                teacherIcon = new ImageIcon(getClass().getResource("/icons/teachers/john.png"));
                break;
        }

        teacherImagePanel.add(new JLabel(teacherIcon));

        return teacherImagePanel;
    }

    private JPanel getTitleInfoPanel(TaskInfo taskInfo) {

        JPanel titleInfoPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        titleInfoPanel.setBackground(this.getBackground());
        titleInfoPanel.setPreferredSize(new Dimension(224, 80));


        JTextPane titleTextPane = new JTextPane();
        titleTextPane.setBackground(this.getBackground());

        // -1 is opaque white (0xFFFFFFFF). A light foreground such as (187,187,187) brightens to
        // min(255, 187/0.7) = 255 in every channel, giving white text for a dark theme. A dark
        // foreground stays far from white and selects black.
        int rgbColor = this.getForeground().brighter().getRGB();
        String color = rgbColor == -1 ? "white":"black";


        titleTextPane.setPreferredSize(new Dimension(224, 40));
        titleTextPane.setEditable(false);
        titleTextPane.setContentType("text/html");
        // The title goes through convertStringToHtml, so markup characters are escaped and line
        // breaks survive as <br>.
        titleTextPane.setText("<html><span style=\"font-size: 15pt; font-family: arial; font-weight: bold; color: "

                + color + "\">"


                + convertStringToHtml(taskInfo.title) + "</span></html>");


        JTextPane subTitleTextPane = new JTextPane();
        subTitleTextPane.setBackground(this.getBackground());
        subTitleTextPane.setPreferredSize(new Dimension(135, 35));
        subTitleTextPane.setEditable(false);
        subTitleTextPane.setContentType("text/html");
        // The quest title is escaped but its newlines are not converted, and no colour is set.
        // Level 3 and lesson 7 render as "3 level, 7 lesson" on the second line.
        subTitleTextPane.setText("<html><span style=\"font-size: 12pt; font-family: arial\">"
                + StringEscapeUtils.escapeHtml(taskInfo.quest.title) + "<br>" + taskInfo.quest.level + " level, " + taskInfo.quest.lesson + " lesson" + "</span></html>");


        // The stars image is static and does not depend on any task field.
        var starsPanel = new JPanel();
        JLabel starsLabel = new JLabel(new ImageIcon(getClass().getResource("/icons/common/stars.png")));
        starsPanel.setPreferredSize(new Dimension(90, 30));
        starsPanel.setBackground(this.getBackground());
        starsPanel.add(starsLabel);

        titleInfoPanel.add(titleTextPane);
        titleInfoPanel.add(subTitleTextPane);
        titleInfoPanel.add(starsPanel);

        return titleInfoPanel;
    }

    private JPanel getDescriptionPanel(String description) {

        JPanel descriptionPanel = new JPanel();
        descriptionPanel.setBackground(this.getBackground());

        JTextPane descriptionTextPane = new JTextPane();
        descriptionTextPane.setBackground(this.getBackground());

        descriptionTextPane.setEditable(false);
        descriptionTextPane.setPreferredSize(new Dimension(285, 140));
        descriptionTextPane.setContentType("text/html");

        // Same rule as the title: text is white only when the brightened foreground is pure opaque
        // white, otherwise black.
        int rgbColor = this.getForeground().brighter().getRGB();
        String color = rgbColor == -1 ? "white":"black";

        descriptionTextPane.setText("<html><span style=\"font-size: 12pt; font-family: arial; color: "

                + color + "\">"


                + convertStringToHtml(description)
                + "</span></html>");

        descriptionPanel.add(descriptionTextPane);
        // The outer panel is 10 pixels wider and taller than the 285x140 text pane it wraps, which
        // leaves room for the default FlowLayout gaps around it.
        descriptionPanel.setPreferredSize(new Dimension(295, 150));

        return descriptionPanel;
    }

    private JPanel getDarkMatterPanel(Integer reward) {
        var darkMatterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        darkMatterPanel.setBackground(this.getBackground());
        darkMatterPanel.setPreferredSize(new Dimension(60, 38));
        JTextPane darkMatterTextPane = new JTextPane();
        darkMatterTextPane.setBackground(this.getBackground());
        darkMatterTextPane.setEditable(false);
        darkMatterTextPane.setPreferredSize(new Dimension(35, 35));
        darkMatterTextPane.setContentType("text/html");

        // The HTML pane loads images only by URL, so the classpath resource is turned into its URL
        // string and placed in the img tag.
        String darkMatterIconLocation = getClass().getResource("/icons/common/dark-matter.png").toString();

        darkMatterTextPane.setText("<html><span style=\"font-size: 18pt; font-family: arial\">"
                        + "<img src="
                        + darkMatterIconLocation
                        + " height=\"30\" width=\"30\">"
                        + "</span></html>"
        );
        var rewardLabel = new JLabel();
        rewardLabel.setSize(20, 10);
        // A reward of 5 reads "x5"; a null Integer concatenates as "xnull".
        rewardLabel.setText("x" + reward);
        rewardLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
        darkMatterPanel.add(darkMatterTextPane);
        darkMatterPanel.add(rewardLabel);

        return darkMatterPanel;
    }

    private JPanel getStatusPanel(TaskStatus userStatus) {

        JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        statusPanel.setBackground(this.getBackground());
        statusPanel.setPreferredSize(new Dimension(205, 28));

        Border emptyBorder = BorderFactory.createEmptyBorder(2, 5, 0, 5);
        JTextPane statusTextPane = new JTextPane();


        StyledDocument doc = statusTextPane.getStyledDocument();

        // Sets centred paragraph alignment on the pane's styled document, whose range at this
        // point spans the empty content.
        SimpleAttributeSet center = new SimpleAttributeSet();
        StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
        doc.setParagraphAttributes(0, doc.getLength(), center, false);

        statusTextPane.setFont(new Font("SansSerif", Font.BOLD, 12));

        // A null status fails here. Each case sizes the badge to its label, from 80 wide for
        // CLOSED to 110 for IN PROGRESS.
        switch (userStatus) {
            case IN_PROGRESS:
                statusTextPane.setBackground(this.getBackground());
                statusTextPane.setForeground(Color.cyan);
                statusTextPane.setText("IN PROGRESS");
                Border cyanBorder =
                        BorderFactory.createMatteBorder(1, 1, 1, 1, Color.cyan);
                statusTextPane.setBorder(BorderFactory.createCompoundBorder(cyanBorder, emptyBorder));
                statusTextPane.setPreferredSize(new Dimension(110, 22));
                break;
            case ASSIGNED:
                // ASSIGNED is the one status drawn filled, a solid green background with white
                // text, and it is labelled AVAILABLE rather than by its own name.
                statusTextPane.setBackground(new Color(0x0EAF2B));
                statusTextPane.setForeground(Color.white);
                statusTextPane.setText("AVAILABLE");
                Border greenBorder =
                        BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(0x0EAF2B));
                statusTextPane.setBorder(BorderFactory.createCompoundBorder(greenBorder, emptyBorder));
                statusTextPane.setPreferredSize(new Dimension(90, 22));
                break;
            case SOLVED:
                statusTextPane.setBackground(this.getBackground());
                // COMPLETED and CLOSED differ only in wording and width; both use the inherited
                // foreground and a light grey border.
                statusTextPane.setText("COMPLETED");
                Border greyBorder =
                        BorderFactory.createMatteBorder(1, 1, 1, 1, Color.gray.brighter());
                statusTextPane.setBorder(BorderFactory.createCompoundBorder(greyBorder, emptyBorder));
                statusTextPane.setPreferredSize(new Dimension(90, 22));
                break;
            case SOLVED_FINAL:
                statusTextPane.setBackground(this.getBackground());
                statusTextPane.setText("CLOSED");
                Border greyBorder1 =
                        BorderFactory.createMatteBorder(1, 1, 1, 1, Color.gray.brighter());
                statusTextPane.setBorder(BorderFactory.createCompoundBorder(greyBorder1, emptyBorder));
                statusTextPane.setPreferredSize(new Dimension(80, 22));
                break;
            // Any status without its own case, whether present now or added to the enum later,
            // shows as UNAVAILABLE with a dark red border.
            default:
                statusTextPane.setBackground(this.getBackground());
                statusTextPane.setText("UNAVAILABLE");
                Border redBorder =
                        BorderFactory.createMatteBorder(1, 1, 1, 1, Color.red.darker());
                statusTextPane.setBorder(BorderFactory.createCompoundBorder(redBorder, emptyBorder));
                statusTextPane.setPreferredSize(new Dimension(105, 22));
        }
        statusPanel.add(statusTextPane);

        return statusPanel;
    }

    private JPanel getTaskTypePanel(TaskType type) {

        JPanel taskTypePanel = new JPanel();
        taskTypePanel.setBackground((this.getBackground()));

        JLabel taskTypeLabel;

        // A null type fails at the switch; BONUS, BIG_PROJECT and PRACTIC get dedicated icons and
        // every other type gets the home icon.
        switch (type) {
            case BONUS:
                taskTypeLabel = new JLabel(new ImageIcon(getClass().getResource("/icons/taskTypes/ico-star.png")));
                break;
            case BIG_PROJECT:
                taskTypeLabel = new JLabel(new ImageIcon(getClass().getResource("/icons/taskTypes/ico-folder.png")));
                break;
            case PRACTIC:
                taskTypeLabel = new JLabel(new ImageIcon(getClass().getResource("/icons/taskTypes/ico-file.png")));
                break;
            default:taskTypeLabel = new JLabel(new ImageIcon(getClass().getResource("/icons/taskTypes/ico-home.png")));
        }

        taskTypePanel.add(taskTypeLabel);

        return taskTypePanel;

    }

    /**
     * The order matters: escaping first keeps the inserted <br> tags from being escaped
     * themselves. For example "a<b\nc" becomes "a&lt;b" followed by <br> and then "c".
     */
    private String convertStringToHtml(String original) {
        String escaped = StringEscapeUtils.escapeHtml(original);
        return escaped.replace("\n", "<br>");
    }

    /**
     * Returns the same TaskInfo object passed to the constructor, not a copy.
     */
    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

}
