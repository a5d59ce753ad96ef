// Stand-in for IntelliJ IDEA: the window of a project: the plug-in's actions as a toolbar, the
// project's files as a tree and the editor tabs. Closing the window closes the project.
package launcher;

import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class ProjectFrame extends JFrame {
    private final ProjectImpl project;
    private final FileEditorManager editorManager;
    private final JTree tree = new JTree();

    public ProjectFrame(ProjectImpl project) {
        super(project.getName());
        this.project = project;
        project.frame = this;
        editorManager = FileEditorManager.getInstance(project);

        JToolBar toolbar = new JToolBar();
        for (Map.Entry<String, String> action : PluginManager.getLoadedPlugin().actions.entrySet()) {
            try {
                AnAction anAction = (AnAction) Class.forName(action.getKey()).getDeclaredConstructor().newInstance();
                JButton button = new JButton(action.getValue());
                // The action runs as soon as the button is pressed. IntelliJ IDEA calls the
                // action's update first and does not run an action that it left disabled or
                // hidden, and this stub never makes that check.
                button.addActionListener(e -> anAction.actionPerformed(new AnActionEvent(project, getSelectedFile())));
                toolbar.add(button);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the action " + action.getKey(), e);
            }
        }

        refreshTree();
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                VirtualFile file = getTreeSelection();
                if (e.getClickCount() == 2 && file != null && !file.isDirectory()) {
                    editorManager.openFile(file, true);
                }
            }
        });
        // New files mostly come with a file that opens, such as a downloaded task.
        project.getMessageBus().subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerListener() {
            @Override
            public void fileOpened(FileEditorManager source, VirtualFile file) {
                SwingUtilities.invokeLater(() -> refreshTree());
            }
        });

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), editorManager.getTabs());
        split.setDividerLocation(300);
        add(toolbar, BorderLayout.NORTH);
        add(split, BorderLayout.CENTER);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the last open project ends the whole application here, whereas IntelliJ
                // IDEA shows its welcome screen instead.
                if (ProjectManager.getInstance().closeProject(project) && ProjectManager.getInstance().getOpenProjects().length == 0) {
                    ApplicationManager.getApplication().exit();
                }
            }
        });
        setSize(1280, 800);
        setVisible(true);
    }

    /** The file of the selected tab, or else the file selected in the tree. */
    VirtualFile getSelectedFile() {
        VirtualFile file = editorManager.getSelectedFile();
        return file != null ? file : getTreeSelection();
    }

    private VirtualFile getTreeSelection() {
        Object node = tree.getLastSelectedPathComponent();
        return node == null ? null : (VirtualFile) ((DefaultMutableTreeNode) node).getUserObject();
    }

    private void refreshTree() {
        tree.setModel(new DefaultTreeModel(node(project.getBaseDir())));
        for (int row = 0; row < tree.getRowCount(); row++) {
            tree.expandRow(row);
        }
    }

    private static DefaultMutableTreeNode node(VirtualFile file) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(file) {
            @Override
            public String toString() {
                return file.getName();
            }
        };
        for (VirtualFile child : file.getChildren()) {
            node.add(node(child));
        }
        return node;
    }
}
