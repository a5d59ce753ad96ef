/*
 * Shows a task picker for an IntelliJ plugin. It restores the saved search text, quest, level and
 * status filters from project properties, turns them into a query string, and fetches matching
 * tasks through the shared REST client. Each task is shown as a TaskInfoPanel inside a fixed-size
 * flow panel within a scroll pane. The search, load-more and question listeners share
 * taskInfoPanels, mainPanel and offset: each takes the current panels off, fetches again, adds the
 * panels back and recomputes the panel height. The constructor must restore the filters before
 * building the first query, and must fill taskInfoPanels before init(), because init() builds the
 * center panel from that list.
 */
package com.codegym.plugin.dialog;

import com.codegym.plugin.CodeGymUtil;
import com.codegym.plugin.Configuration;
import com.codegym.plugin.NotificationCenter;
import com.codegym.plugin.TaskInfoSelectorMouseListener;
import com.codegym.plugin.client.RestApiClientFactory;
import com.codegym.plugin.dto.task.TaskInfo;
import com.codegym.plugin.dto.task.question.QuestionFullInfo;
import com.codegym.plugin.panel.TaskInfoPanel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.components.JBScrollPane;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TheNewTaskChooserDialog extends DialogWrapper {

    private static final Logger logger = LoggerFactory.getLogger(TheNewTaskChooserDialog.class);

    private final Project project;
    /**
     * Counts the 100-task pages already requested by the load-more button. It is sent as
     * offset*100 and reset to 0 by a new search or by the question path.
     */
    private int offset = 0;

    private JBScrollPane jbScrollPane;
    /**
     * Built during field initialization, before the constructor body runs, and then reused. The
     * listener it carries reads dialog fields only when clicked.
     */
    private final JPanel moreTasksPanel = getMoreTasksPanel();

    private final JTextField searchField = new JTextField(13);
    private final JPanel mainPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 18, 18));
    private final List<TaskInfoPanel> taskInfoPanels = new ArrayList<>();
    /**
     * Each combo box holds enum constants. toString supplies the visible label, while
     * getFilterParameter supplies the value sent and saved.
     */
    private final ComboBox questComboBox = new ComboBox(CodeGymQuest.values());
    private final ComboBox levelComboBox = new ComboBox(CodeGymLevel.values());
    private final ComboBox statusComboBox = new ComboBox(CodeGymTaskStatus.values());
    private final JButton searchButton = new JButton("Search");
    private final JButton getFromQuestionButton = new JButton("From help");

    public TheNewTaskChooserDialog(@Nullable Project project, boolean canBeParent) {
        super(project, canBeParent);
        this.project = project;

        // Runs before getFilterString so that the first request already uses the restored filters.
        setFilterArguments();

        TaskInfo[] taskInfos = RestApiClientFactory.CLIENT.getFilteredTasks(getFilterString());
        // On null the constructor returns early, skipping init() and the size, resizability and
        // title settings.
        if (taskInfos == null) {
            String message = "You can't display the task list, since it is null.";
            logger.warn(message);

            if (Configuration.isDebugMode()) {
                NotificationCenter.showErrorMessage(message, "Error");
            }

            return;
        }

        for (TaskInfo taskInfo : taskInfos) {
            taskInfoPanels.add(new TaskInfoPanel(taskInfo, project));
        }

        // DialogWrapper.init() calls createCenterPanel, which lays out whatever taskInfoPanels
        // holds at that moment.
        init();
        setSize(995, 500);

        boolean resizable = false;
        // Boolean.valueOf gives true only for "true" in any letter case; a missing property gives
        // false. Any exception during the lookup also leaves the default false.
        try {
            resizable = Boolean.valueOf(CodeGymUtil.getUserPropertyFromProjectByKey("codegym.task.dialog.resizable", project));
        } catch (Exception e) {
            logger.error("Error while getting the resizable property from the properties file.", e);
        }

        setResizable(resizable);
        setTitle("Select Task");
    }

    private void setFilterArguments() {
        String searchQuery = CodeGymUtil.getUserPropertyFromProjectByKey("codegym.query.filter", project);
        if (searchQuery != null && !searchQuery.isEmpty()) searchField.setText(searchQuery);

        String questFilter = CodeGymUtil.getUserPropertyFromProjectByKey("codegym.quest.filter", project);
        if (questFilter != null && !questFilter.isEmpty()) {
            try {
                // valueOf expects a constant name such as QUEST_JAVA_CORE, which is the form
                // SearchListener saves. An unknown name throws IllegalArgumentException and falls
                // back to ALL_QUESTS.
                questComboBox.setSelectedItem(CodeGymQuest.valueOf(questFilter));
            } catch (Exception e) {
                logger.warn("Failed to get quest for the " + questFilter + " filter");
                questComboBox.setSelectedItem(CodeGymQuest.ALL_QUESTS);
            }
        }

        String levelFilter = CodeGymUtil.getUserPropertyFromProjectByKey("codegym.level.filter", project);
        if (levelFilter != null && !levelFilter.isEmpty()) {
            try {
                // Levels are saved as number strings such as "3". getValueByFilter returns ALL for
                // an unmatched string instead of throwing.
                levelComboBox.setSelectedItem(CodeGymLevel.getValueByFilter(levelFilter));
            } catch (Exception e) {
                logger.warn("Failed to get the level from the " + levelFilter + " filter");
                levelComboBox.setSelectedItem(CodeGymLevel.ALL);
            }
        }

        String statusFilter = CodeGymUtil.getUserPropertyFromProjectByKey("codegym.status.filter", project);
        if (statusFilter != null && !statusFilter.isEmpty()) {
            try {
                statusComboBox.setSelectedItem(CodeGymTaskStatus.valueOf(statusFilter));
            } catch (Exception e) {
                logger.warn("Failed to get status for the " + statusFilter + " filter");
                statusComboBox.setSelectedItem(CodeGymTaskStatus.ANY);
            }
        }
    }

    private boolean isMoreTasksButtonVisible() {
        // The button shows only for a nonzero multiple of 100 panels. For example, 100 or 200
        // panels show it, while 0 or 157 hide it, since a short result is treated as the last
        // page.
        return taskInfoPanels.size() != 0 && taskInfoPanels.size() % 100 == 0;
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        // jbScrollPane is assigned here, before verticalScrollToTop queues the runnable that reads
        // it.
        jbScrollPane = new JBScrollPane(getMainTaskChooserPanel());
        jbScrollPane.setPreferredSize(new Dimension(995, 500));
        verticalScrollToTop();

        return jbScrollPane;
    }

    private void verticalScrollToTop() {
        // Deferred with invokeLater so the scroll bar is reset after the pending layout, not
        // before it.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                TheNewTaskChooserDialog.this.jbScrollPane.getVerticalScrollBar().setValue(0);
            }
        });
    }

    private JPanel getMainTaskChooserPanel() {
        ActionListener searchListener = new SearchListener();

        // Freezes the quest box at its own preferred size and gives the level and status boxes the
        // same size, so all three have equal width.
        questComboBox.setPreferredSize(questComboBox.getPreferredSize());
        levelComboBox.setPreferredSize(questComboBox.getPreferredSize());
        statusComboBox.setPreferredSize(questComboBox.getPreferredSize());
        // Listeners are attached only after setFilterArguments has chosen the initial selections,
        // so restoring filters fires no searches. From here on, any combo change or Enter in the
        // field starts a search.
        searchButton.addActionListener(searchListener);
        searchField.addActionListener(searchListener);
        questComboBox.addActionListener(searchListener);
        levelComboBox.addActionListener(searchListener);
        statusComboBox.addActionListener(searchListener);

        mainPanel.setMinimumSize(mainPanel.getPreferredSize());
        mainPanel.setMaximumSize(mainPanel.getPreferredSize());

        JPanel comboPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        comboPanel.add(searchField);
        comboPanel.add(searchButton);
        comboPanel.add(questComboBox);
        comboPanel.add(levelComboBox);
        comboPanel.add(statusComboBox);

        // Boolean.valueOf turns a missing property into false, so the "From help" button appears
        // only when the property reads "true".
        Boolean showExtension = Boolean.valueOf(CodeGymUtil.getUserPropertyFromProjectByKey("codegym.show.extension.question", project));
        if (showExtension) {
            ActionListener questionListener = new QuestionListener();
            getFromQuestionButton.addActionListener(questionListener);
            comboPanel.add(getFromQuestionButton);
        }

        mainPanel.add(comboPanel);

        for (TaskInfoPanel taskInfoPanel : taskInfoPanels) {
            mainPanel.add(taskInfoPanel);
        }

        if (isMoreTasksButtonVisible()) {
            mainPanel.add(moreTasksPanel);
        }

        setCorrectMainPanelHeight();
        verticalScrollToTop();

        return mainPanel;
    }

    private void setCorrectMainPanelHeight() {
        // Three task panels per row, each row 313 px high, plus room for the filter bar
        int additionalLine = taskInfoPanels.size() % 3 == 0 ? 0 : 1;
        // Worked example: 7 panels gives 7/3 = 2 plus additionalLine 1, so 3 rows, and 3*313+115 =
        // 1054 px. With 0 panels the height is 115. The width 970 fits inside the 995-wide scroll
        // pane.
        mainPanel.setPreferredSize(
                new Dimension(970, (taskInfoPanels.size() / 3 + additionalLine) * 313 + 115)
        );
        // Pinning minimum and maximum to the preferred size keeps the layout from stretching or
        // shrinking the panel.
        mainPanel.setMinimumSize(mainPanel.getPreferredSize());
        mainPanel.setMaximumSize(mainPanel.getPreferredSize());
    }

    private class SearchListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Saves the quest and status constant names and the level number string, the same
            // forms setFilterArguments reads back. Saving happens before login, so the filters
            // persist even when login fails.
            CodeGymUtil.saveSearchFilters(
                            searchField.getText(),
                            ((CodeGymQuest) questComboBox.getSelectedItem()).getFilterParameter(),
                            ((CodeGymLevel) levelComboBox.getSelectedItem()).getFilterParameter(),
                            ((CodeGymTaskStatus) statusComboBox.getSelectedItem()).getFilterParameter(),
                            project);

            // A new search starts paging again from the first 100 tasks.
            offset = 0;

            for (TaskInfoPanel taskInfoPanel : taskInfoPanels) {
                taskInfoPanel.setVisible(false);
                mainPanel.remove(taskInfoPanel);
            }

            mainPanel.remove(moreTasksPanel);
            taskInfoPanels.clear();

            // If login fails, the method returns with the old panels already removed and none
            // added back.
            boolean isAuthorized = RestApiClientFactory.CLIENT.login(project);
            if (!isAuthorized) {
                return;
            }

            String parameters = getFilterString();
            TaskInfo[] taskInfos = RestApiClientFactory.CLIENT.getFilteredTasks(parameters);
            // A failed request (null) shows an empty list; the client has already told the user.
            if (taskInfos == null) {
                taskInfos = new TaskInfo[0];
            }

            for (TaskInfo taskInfo : taskInfos) {
                taskInfoPanels.add(new TaskInfoPanel(taskInfo, project));
            }

            // Every panel in the list is added back in list order after the earlier removal.
            for (TaskInfoPanel taskInfoPanel : taskInfoPanels) {
                taskInfoPanel.setVisible(true);
                mainPanel.add(taskInfoPanel);
            }

            if (isMoreTasksButtonVisible()) {
                mainPanel.add(moreTasksPanel);
            }

            setCorrectMainPanelHeight();
            mainPanel.revalidate();
            mainPanel.repaint();
            // New search results scroll back to the top, while loading more keeps the current
            // scroll position.
            verticalScrollToTop();
        }
    }

    private class MoreTasksListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Incremented before login. If login or the request fails, the index still advances, but
            // the panels shown come back without the more-tasks button, and a search starts again.
            offset++;

            // Panels are removed from the view but taskInfoPanels is not cleared, so the new page
            // is appended to the existing list. For example, 100 + 100 panels are shown together
            // as 200.
            for (TaskInfoPanel taskInfoPanel : taskInfoPanels) {
                taskInfoPanel.setVisible(false);
                mainPanel.remove(taskInfoPanel);
            }

            mainPanel.remove(moreTasksPanel);

            boolean isAuthorized = RestApiClientFactory.CLIENT.login(project);

            String parameters = getFilterString();
            // Worked example: after the first click offset is 1, giving "&offset=100", and after
            // the second it is 2, giving "&offset=200".
            parameters += "&offset=" + offset * 100;
            // Without authorization no request is made, and the empty result below simply restores
            // the existing panels.
            TaskInfo[] taskInfos = isAuthorized ? RestApiClientFactory.CLIENT.getFilteredTasks(parameters) : null;
            if (taskInfos == null) {
                taskInfos = new TaskInfo[0];
            }

            for (TaskInfo taskInfo : taskInfos) {
                taskInfoPanels.add(new TaskInfoPanel(taskInfo, project));
            }

            for (TaskInfoPanel taskInfoPanel : taskInfoPanels) {
                taskInfoPanel.setVisible(true);
                mainPanel.add(taskInfoPanel);
            }

            // Both checks are needed. If the appended page is empty, the total stays a multiple of
            // 100, for example 200, so only the length check hides the button.
            if (isMoreTasksButtonVisible() && taskInfos.length != 0) {
                mainPanel.add(moreTasksPanel);
            }

            setCorrectMainPanelHeight();
            mainPanel.revalidate();
            // No scroll reset here, so the view stays where the user clicked.
            mainPanel.repaint();
        }
    }

    private class QuestionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {

            // Returns null on cancel. An empty entry is not null and goes on to the request.
            String questionKID = Messages.showInputDialog("Please enter the question's key or ID:", "Question Key or ID", Messages.getQuestionIcon());
            // A cancelled prompt leaves the dialog as it is.
            if (questionKID == null) {
                return;
            }

            // The same reset as a new search, clearing the list and the load-more button.
            offset = 0;

            for (TaskInfoPanel taskInfoPanel : taskInfoPanels) {
                taskInfoPanel.setVisible(false);
                mainPanel.remove(taskInfoPanel);
            }

            mainPanel.remove(moreTasksPanel);
            taskInfoPanels.clear();

            // Disposes the dialog's window before any request, so the remaining steps run with the
            // picker already closed.
            Window parentWindow = SwingUtilities.windowForComponent(mainPanel);
            if (parentWindow != null) {
                parentWindow.dispose();
            }

            boolean isAuthorized = RestApiClientFactory.CLIENT.login(project);
            if (!isAuthorized) {
                return;
            }

            // If no question comes back, nothing is written to the project.
            QuestionFullInfo question = RestApiClientFactory.CLIENT.getFilesFromQuestion(questionKID);
            if (question == null) {
                return;
            }

            TaskInfo selectedTaskInfo = RestApiClientFactory.CLIENT.getTask(question.taskInfo.key);
            // Files are written only when the question carries a user solution with at least one
            // file; otherwise the path ends after the fetches.
            if (question.taskSolutionInfo != null && question.taskSolutionInfo.userSolution.files != null && question.taskSolutionInfo.userSolution.files.length > 0) {
                TaskInfoSelectorMouseListener.WriteTaskTemplateAction writeTaskTemplateAction = new TaskInfoSelectorMouseListener.WriteTaskTemplateAction(project, question.taskSolutionInfo.userSolution, selectedTaskInfo, true);
                Application application = ApplicationManager.getApplication();
                // Project files may be changed only inside a write action. runWriteAction runs it
                // synchronously, so the task directory can be read right afterwards.
                application.runWriteAction(writeTaskTemplateAction);
                VirtualFile currentDirectory = writeTaskTemplateAction.getTaskDirectory();
                // Stores the task key and the directory written, marking them as the last task for
                // this project.
                CodeGymUtil.saveLastTaskKeyAndDirectoryPath(selectedTaskInfo.key, currentDirectory.getPath(), project);
            }
        }
    }

    private String getFilterString() {
        // The two base parameters are always sent; the others are appended only when not set to
        // their "all" value. Example: level 3, Java Core, any status and query "for loop" give
        // filter=MY&profile=PLUGIN&level=3&quest=QUEST_JAVA_CORE&query=for+loop.
        StringBuilder filterBuilder = new StringBuilder("filter=MY&profile=PLUGIN");

        final CodeGymLevel codeGymLevel = (CodeGymLevel) levelComboBox.getSelectedItem();
        final CodeGymQuest codeGymQuest = (CodeGymQuest) questComboBox.getSelectedItem();
        final CodeGymTaskStatus codeGymTaskStatus = (CodeGymTaskStatus) statusComboBox.getSelectedItem();
        final String searchQuery = searchField.getText();

        if (codeGymLevel != CodeGymLevel.ALL) {
            filterBuilder.append("&level=").append(codeGymLevel.getFilterParameter());
        }

        if (codeGymQuest != CodeGymQuest.ALL_QUESTS) {
            filterBuilder.append("&quest=").append(codeGymQuest.getFilterParameter());
        }

        if (codeGymTaskStatus != CodeGymTaskStatus.ANY) {
            filterBuilder.append("&status=").append(codeGymTaskStatus.getFilterParameter());
        }

        // A whitespace-only query is ignored. Any other query is sent untrimmed and URL-encoded,
        // with a space becoming "+".
        if (!searchQuery.trim().isEmpty()) {
            try {
                filterBuilder.append("&query=").append(URLEncoder.encode(searchQuery, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // The catch is required by the encode signature; UTF-8 is a charset every Java
                // runtime must support.
                logger.error("Error while setting the request's encoding parameters.", e.getMessage());
            }
        }

        return filterBuilder.toString();
    }

    /**
     * A single instance serves the whole dialog and is added or removed by the listeners. Removing
     * it when it is not a child of mainPanel does nothing.
     */
    private JPanel getMoreTasksPanel() {
        JPanel moreTasksPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        moreTasksPanel.setPreferredSize(new Dimension(970, 30));

        JButton moreTasksButton = new JButton("Load 100 more tasks");
        moreTasksButton.addActionListener(new MoreTasksListener());

        moreTasksPanel.add(moreTasksButton);

        return moreTasksPanel;
    }

    /**
     * ALL's -1 is never sent, because getFilterString skips ALL. It can still be saved as "-1" and
     * maps back to ALL through getValueByFilter.
     */
    private enum CodeGymLevel {
        ALL("All levels", -1),
        ZERO("Level 0", 0),
        ONE("Level 1", 1),
        TWO("Level 2", 2),
        THREE("Level 3", 3),
        FOUR("Level 4", 4),
        FIVE("Level 5", 5),
        SIX("Level 6", 6),
        SEVEN("Level 7", 7),
        EIGHT("Level 8", 8),
        NINE("Level 9", 9),
        TEN("Level 10", 10);

        private final String levelName;
        private final int levelFilterParameter;

        CodeGymLevel(String levelName, int levelFilterParameter) {
            this.levelName = levelName;
            this.levelFilterParameter = levelFilterParameter;
        }

        @Override
        public String toString() {
            return levelName;
        }

        String getFilterParameter() {
            return String.valueOf(levelFilterParameter);
        }

        /**
         * Linear match on the number string. An unmatched value such as "42" yields ALL instead of
         * an exception.
         */
        static CodeGymLevel getValueByFilter(String levelFilterParameter) {
            CodeGymLevel[] allValues = CodeGymLevel.values();
            for (CodeGymLevel value : allValues) {
                if (String.valueOf(value.levelFilterParameter).equals(levelFilterParameter)) {
                    return value;
                }
            }
            return ALL;
        }
    }

    /**
     * Each constant pairs a visible label with a module name. The filter parameter is the constant
     * name, not either string.
     */
    public enum CodeGymQuest {
        ALL_QUESTS("All quests", ""),
        QUEST_JAVA_SYNTAX("Java Syntax Quest", "1.JavaSyntax"),
        QUEST_JAVA_CORE("Java Core Quest", "2.JavaCore"),
        QUEST_JAVA_MULTITHREADING("Java Multithreading Quest", "3.JavaMultithreading"),
        QUEST_JAVA_COLLECTIONS("Java Collections Quest", "4.JavaCollections");

        private final String questName;
        private final String moduleName;

        CodeGymQuest(String questName, String moduleName) {
            this.questName = questName;
            this.moduleName = moduleName;
        }

        @Override
        public String toString() {
            return questName;
        }

        String getFilterParameter() {
            // super.toString() is Enum's toString, which returns the constant name because the
            // override above returns the label; for example, QUEST_JAVA_SYNTAX rather than "Java
            // Syntax Quest".
            return super.toString();
        }

        public String getModuleName() {
            return moduleName;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private enum CodeGymTaskStatus {
        ANY("Any status"),
        ASSIGNED("Available"),
        IN_PROGRESS("In progress"),
        SOLVED("Completed"),
        SOLVED_FINAL("Closed"),
        UNKNOWN("Unknown status");

        private final String statusName;

        CodeGymTaskStatus(String statusName) {
            this.statusName = statusName;
        }

        @Override
        public String toString() {
            return statusName;
        }

        String getFilterParameter() {
            // Returns the constant name, such as IN_PROGRESS, because the override above returns
            // the visible label instead.
            return super.toString();
        }
    }
}
