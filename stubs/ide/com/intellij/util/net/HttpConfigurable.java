// Stand-in for IntelliJ IDEA: the proxy settings; the stand-in uses no proxy.
package com.intellij.util.net;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

public class HttpConfigurable {
    private static final HttpConfigurable instance = new HttpConfigurable();

    public String PROXY_HOST = "";
    public int PROXY_PORT = 80;

    public static HttpConfigurable getInstance() {
        return instance;
    }

    public ProxySelector getOnlyBySettingsSelector() {
        return new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        };
    }

    /**
     * This is always an empty string here, whereas IntelliJ IDEA returns the login set in its
     * proxy settings.
     */
    public String getProxyLogin() {
        return "";
    }

    public String getPlainProxyPassword() {
        return "";
    }
}
