/*
 * Immutable holder of the proxy values that the settings dialog and the settings file pass around;
 * it only stores and returns them.
 */
package mp3tag.settings.proxy;

/**
 * Proxy hosts, ports and credentials as the settings dialog and the settings file hold them.
 */
public class ProxySettings {

    private final String proxyUser;
    private final String proxyPassword;
    private final String httpProxy;
    /**
     * Ports stay text as entered and nothing here parses them, so empty or non-numeric input
     * passes through unchanged.
     */
    private final String httpPort;
    private final String httpsProxy;
    private final String httpsPort;

    public ProxySettings(String proxyUser, String proxyPassword, String httpProxy, String httpPort, String httpsProxy, String httpsPort) {
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
        this.httpProxy = httpProxy;
        this.httpPort = httpPort;
        this.httpsProxy = httpsProxy;
        this.httpsPort = httpsPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public String getHttpProxy() {
        return httpProxy;
    }

    public String getHttpPort() {
        return httpPort;
    }

    public String getHttpsProxy() {
        return httpsProxy;
    }

    public String getHttpsPort() {
        return httpsPort;
    }

    /**
     * The password is left out, since this text is logged.
     */
    @Override
    public String toString() {
        // A null field prints as "null", e.g. an unset HTTP proxy shows as http=null:null.
        return "ProxySettings{user=" + proxyUser + ", http=" + httpProxy + ":" + httpPort + ", https=" + httpsProxy + ":" + httpsPort + "}";
    }
}
