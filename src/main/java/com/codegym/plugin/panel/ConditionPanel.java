/*
 * Shows a task's condition as HTML in a JavaFX WebView embedded in Swing. Callers set the static
 * taskKey before construction; the constructor adds a spacer and a JFXPanel whose scene is built
 * later on the JavaFX thread. That thread fetches the page through the REST client, applies
 * /style.css and loads the HTML. Failures are logged and shown as an error notification and do not
 * propagate.
 */
package com.codegym.plugin.panel;

import com.codegym.plugin.Configuration;
import com.codegym.plugin.NotificationCenter;
import com.codegym.plugin.client.RestApiClientFactory;
import com.intellij.util.ui.UIUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.io.InputStream;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConditionPanel extends JPanel {
    private static final Logger logger = LoggerFactory.getLogger(ConditionPanel.class);

    /**
     * Read only during construction; null leaves the panel empty with no listeners attached.
     */
    public static String taskKey;

    public ConditionPanel(KeyAdapter keyAdapter, MouseAdapter mouseAdapter) {
        if (taskKey == null) {
            return;
        }
        setAutoscrolls(true);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        add(Box.createVerticalStrut(10));
        add(getConditionInnerPanel(taskKey));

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
     * Returns at once with an empty JFXPanel; Platform.runLater builds the scene afterwards, so
     * the content appears only once the JavaFX thread runs the task.
     */
    private JComponent getConditionInnerPanel(final String taskKey) {
        final JFXPanel jfxPanel = new JFXPanel();
        jfxPanel.setBackground(Color.RED);

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    WebView webView = new WebView();
                    // String.format puts taskKey into the pattern returned by
                    // getStringWithAppendedHost.
                    String conditionUrl = String.format(Configuration.getProperties().getStringWithAppendedHost("codegym.task.condition.url"), taskKey);
                    final StringBuilder conditionUrlBuilder = new StringBuilder(conditionUrl);
                    webView.getEngine().setUserStyleSheetLocation(getClass().getResource("/style.css").toString());
                    webView.setMinSize(100, 100);
                    // Outside the Darcula theme the query daynight=light is appended; under
                    // Darcula the URL stays unchanged.
                    if (!UIUtil.isUnderDarcula()) {
                        conditionUrlBuilder.append("?daynight=light");
                    }
                    String html;
                    // The page is read as UTF-8 text, and try-with-resources closes the stream
                    // even if reading fails.
                    try (InputStream page = RestApiClientFactory.CLIENT.getWebResourceAsStream(conditionUrlBuilder.toString())) {
                        html = IOUtils.toString(page, "UTF-8");
                    }
                    // loadContent renders the downloaded string, so the request goes through the
                    // plugin's REST client and the WebView never fetches the URL itself.
                    webView.getEngine().loadContent(html);
                    final StackPane stackPane = new StackPane();
                    stackPane.getChildren().add(webView);
                    jfxPanel.setScene(new Scene(stackPane));
                    jfxPanel.setBackground(Color.MAGENTA);
                } catch (Throwable e) {
                    final String msg = "Error while loading HTML content.";
                    logger.error(msg, e);
                    NotificationCenter.showErrorMessage(msg, "Error");
                }
            }
        });

        // Stops JavaFX from shutting down when its last window closes, so later JFXPanels in the
        // same JVM can still use the toolkit.
        Platform.setImplicitExit(false);
        return jfxPanel;
    }
}
