/*
 * Shows a non-modal, borderless dialog with the task label on top and an advertisement below. The
 * advertisement is either a static image scaled to 600x400 or an HTML page fetched through the
 * shared REST client and rendered in a JavaFX WebView. The HTML path first copies the client's
 * JSESSIONID cookie into a new JVM-wide default cookie handler for the configured host. After
 * init() builds the panels, the constructor hides every dialog button by reflecting on
 * DialogWrapper's private fields.
 */
package com.codegym.plugin.dialog;

import com.codegym.plugin.CodeGymUtil;
import com.codegym.plugin.Configuration;
import com.codegym.plugin.client.RestApiClient;
import com.codegym.plugin.client.RestApiClientFactory;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;

import org.apache.commons.io.IOUtils;
import org.apache.http.cookie.Cookie;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The advertisement implementation of the dialog window.
 * <p>
 * As a data it represent an advertisement information on the server.
 */
public class AdvertisementDialog extends DialogWrapper {

    private static final Logger logger = LoggerFactory.getLogger(AdvertisementDialog.class);

    /**
     * Read by createNorthPanel, which runs inside init(), so it must be assigned before init() is
     * called.
     */
    private final String taskLabel;
    private final Project project;

    public AdvertisementDialog(@Nullable Project project, String taskLabel) {
        super(project, true);
        this.project = project;
        this.taskLabel = taskLabel;
        setModal(false);
        // init() calls createNorthPanel and createCenterPanel, so both fields above must already
        // be set at this point.
        init();
        setSize(600, 430);
        // With the buttons hidden, disabling the OK and Cancel actions also keeps their key
        // bindings from firing.
        this.myOKAction.setEnabled(false);
        this.myCancelAction.setEnabled(false);
        setUndecorated(true);
        JRootPane rootPane = getRootPane();
        rootPane.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, rootPane.getBackground().darker()));
        // hide the dialog's buttons, which are only reachable through reflection
        try {
            // If DialogWrapper lacks this field or its type differs, the exception is swallowed
            // and those buttons stay visible. The two blocks below do the same but log a warning.
            Field myButtonsArray = DialogWrapper.class.getDeclaredField("myButtons");
            myButtonsArray.setAccessible(true);
            for (JButton jButton : (JButton[]) myButtonsArray.get(this)) {
                jButton.setVisible(false);
            }
        } catch (Exception ignored) {
        }
        try {
            Field myOptionsButtonsList = DialogWrapper.class.getDeclaredField("myOptionsButtons");
            myOptionsButtonsList.setAccessible(true);
            for (JButton jButton : (List<JButton>) myOptionsButtonsList.get(this)) {
                jButton.setVisible(false);
            }
        } catch (Exception e) {
            logger.warn("Error while setting button visibility.", e.getMessage());
        }
        try {
            Field myButtonMap = DialogWrapper.class.getDeclaredField("myButtonMap");
            myButtonMap.setAccessible(true);
            for (JButton jb : ((HashMap<Integer, JButton>) myButtonMap.get(this)).values()) {
                jb.setVisible(false);
            }
        } catch (Exception e) {
            logger.warn("Error while setting button visibility.", e.getMessage());
        }
    }

    @Nullable
    @Override
    protected JComponent createNorthPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        JPanel innerPanel = new JPanel(new BorderLayout());
        panel.setPreferredSize(new Dimension(600, 40));
        JLabel titleLabel = new JLabel();
        titleLabel.setText(this.taskLabel);
        innerPanel.add(titleLabel, BorderLayout.NORTH);
        panel.add(innerPanel);
        return panel;
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setPreferredSize(new Dimension(600, 400));
        // Starts false, so a failed property lookup falls back to the HTML panel. For example, if
        // "codegym.html.disable" is "true" (case-insensitive), the static image is used and
        // isWebViewSupported is not called. If the property is missing, Boolean.valueOf yields
        // false and the client's WebView support decides.
        boolean isHtmlDisabled = false;
        try {
            isHtmlDisabled = Boolean.valueOf(CodeGymUtil.getUserPropertyFromProjectByKey("codegym.html.disable", this.project))
                    || !RestApiClientFactory.CLIENT.isWebViewSupported();
        } catch (Exception e) {
            logger.error("Error while getting the use-HTML property from the properties file.", e);
        }
        if (isHtmlDisabled) {
            panel.add(getStaticAdvertisementPanel());
        } else {
            panel.add(getHtmlAdvertisementPanel());
        }
        return panel;
    }

    private JComponent getStaticAdvertisementPanel() {
        JPanel adPanel = new JPanel();
        // Loads the image from the classpath path given in the configuration and scales it to the
        // center panel's 600x400 size.
        final JLabel adLabel = new JLabel(
                new ImageIcon(new ImageIcon(this.getClass().getResource(Configuration.getProperties().getString("codegym.advertisement.icon"))).getImage().getScaledInstance(600, 400, Image.SCALE_DEFAULT))
        );
        adPanel.add(adLabel);
        return adPanel;
    }

    private JComponent getHtmlAdvertisementPanel() {
        // If the shared store has no JSESSIONID cookie, this cookie is added as constructed here,
        // with no domain or path copied.
        HttpCookie httpCookie = new HttpCookie("JSESSIONID", "");
        for (Cookie cookie : RestApiClient.cookieStore.getCookies()) {
            if (!cookie.getName().equals("JSESSIONID"))
                continue;
            httpCookie.setValue(cookie.getValue());
            httpCookie.setVersion(cookie.getVersion());
            httpCookie.setDomain(cookie.getDomain());
            httpCookie.setPath(cookie.getPath());
            // Only the first JSESSIONID found in the store is copied.
            break;
        }
        CookieManager cookieManager = new CookieManager();
        // Replaces the process-wide default handler each time an HTML panel is built, so WebView
        // requests use this manager's cookies.
        CookieHandler.setDefault(cookieManager);
        cookieManager.getCookieStore().add(URI.create(Configuration.getProperties().getString("codegym.cc")), httpCookie);

        final JFXPanel jfxPanel = new JFXPanel();
        jfxPanel.setPreferredSize(new Dimension(600, 400));
        jfxPanel.setAutoscrolls(false);
        // Keeps the JavaFX runtime alive after its last window closes, so a later dialog can still
        // use Platform.runLater.
        Platform.setImplicitExit(false);
        // The WebView must be created on the JavaFX application thread. This method therefore
        // returns the empty panel right away, and the scene is attached later.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    final WebView webView = new WebView();
                    webView.setPrefSize(600, 400);
                    WebEngine webEngine = webView.getEngine();
                    webEngine.setUserStyleSheetLocation(getClass().getResource("/style.css").toString());
                    String advertisementUrl = Configuration.getProperties().getStringWithAppendedHost("codegym.advertisement.url");
                    String content;
                    // try-with-resources closes the resource stream once the page is read fully
                    // into a string.
                    try (InputStream page = RestApiClientFactory.CLIENT.getWebResourceAsStream(advertisementUrl)) {
                        content = IOUtils.toString(page, "UTF-8");
                    }
                    webView.getEngine().loadContent(content);

                    // links to the prices page are opened in the external browser
                    webView.getEngine().locationProperty().addListener(new ChangeListener<String>() {
                        public void changed(ObservableValue<? extends String> observable, final String oldValue, final String newValue) {
                            // Fires on every location change. When the new URL differs and
                            // contains "prices", the view goes back to the previous location and
                            // the new URL opens in the system browser. Both steps are queued on
                            // the FX thread.
                            if (!newValue.equals(oldValue) && newValue.contains("prices")) {
                                Platform.runLater(new Runnable() {
                                    public void run() {
                                        webView.getEngine().load(oldValue);
                                        BrowserUtil.browse(newValue);
                                    }
                                });
                            }
                        }
                    });

                    jfxPanel.setScene(new Scene(webView));
                } catch (Throwable e) {
                    // Any failure, including errors, is only logged, and the panel then stays
                    // without a scene.
                    String message = "Error while loading HTML content.";
                    logger.error(message, e);
                }
            }
        });
        Platform.setImplicitExit(false);
        return jfxPanel;
    }
}
