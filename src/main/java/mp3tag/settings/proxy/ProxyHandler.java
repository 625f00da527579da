/*
 * Applies proxy settings to the whole JVM and stores them in the property file so they can be
 * restored later. setProxySetting sets or clears the standard http and https proxy system
 * properties, installs a default Authenticator when a user name is given, and then writes all six
 * values through the property handler. getProxySettingsFromPropertyFile reads back the keys that
 * setProxySetting writes, decrypting the password, and rebuilds a ProxySettings from them.
 */
package mp3tag.settings.proxy;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ProxyHandler {

    private static final Logger logger = Logger.getLogger(ProxyHandler.class);

    public static void setProxySetting(ProxySettings proxySetting) {
        logger.info("Set proxy settings to " + proxySetting);

        IPropertyHandler propertyFileHandler = PropertyFileHandler.getInstance();

        // Each proxy block depends on its port, not its host: an empty port removes both host and
        // port even when a host is filled in. For example, host "proxy.local" with port "" leaves
        // no http proxy configured.
        if (StringUtils.isNotEmpty(proxySetting.getHttpPort())) {
            System.setProperty("http.proxyHost", proxySetting.getHttpProxy());
            System.setProperty("http.proxyPort", proxySetting.getHttpPort());
        } else {
            System.getProperties().remove("http.proxyHost");
            System.getProperties().remove("http.proxyPort");
        }

        if (StringUtils.isNotEmpty(proxySetting.getHttpsPort())) {
            System.setProperty("https.proxyHost", proxySetting.getHttpsProxy());
            System.setProperty("https.proxyPort", proxySetting.getHttpsPort());
        } else {
            System.getProperties().remove("https.proxyHost");
            System.getProperties().remove("https.proxyPort");
        }

        if (StringUtils.isNotEmpty(proxySetting.getProxyUser())) {
            // The anonymous Authenticator holds the proxySetting reference, so the user and
            // password are read each time the JVM asks for credentials. A null password would
            // throw from toCharArray at that point, not here. The else branch only clears the two
            // properties and does not call Authenticator.setDefault.
            Authenticator.setDefault(
                    new Authenticator() {
                        @Override
                        public PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(
                                    proxySetting.getProxyUser(), proxySetting.getProxyPassword().toCharArray());
                        }
                    }
            );
            System.setProperty("http.proxyUser", proxySetting.getProxyUser());
            System.setProperty("http.proxyPassword", proxySetting.getProxyPassword());
        } else {
            System.getProperties().remove("http.proxyUser");
            System.getProperties().remove("http.proxyPassword");
        }

        // All six values are written whether or not they are empty, so clearing a field also
        // overwrites its stored value. The password goes through encryptText, which is why the
        // reading side calls decryptText.
        propertyFileHandler.setProperty("httpProxyUrl", proxySetting.getHttpProxy());
        propertyFileHandler.setProperty("httpProxyPort", proxySetting.getHttpPort());
        propertyFileHandler.setProperty("httpsProxyUrl", proxySetting.getHttpsProxy());
        propertyFileHandler.setProperty("httpsProxyPort", proxySetting.getHttpsPort());
        propertyFileHandler.setProperty("proxyUsername", proxySetting.getProxyUser());
        propertyFileHandler.setProperty("proxyPassword", PropertyFileHandler.encryptText(proxySetting.getProxyPassword()));
    }

    public static ProxySettings getProxySettingsFromPropertyFile(){
        IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();
        // The argument order is user, password, http host, http port, https host, https port, and
        // it must match the ProxySettings constructor.
        ProxySettings proxySettings = new ProxySettings(
                propertyHandler.getProperty("proxyUsername"),
                PropertyFileHandler.decryptText(propertyHandler.getProperty("proxyPassword")),
                propertyHandler.getProperty("httpProxyUrl"),
                propertyHandler.getProperty("httpProxyPort"),
                propertyHandler.getProperty("httpsProxyUrl"),
                propertyHandler.getProperty("httpsProxyPort"));

        logger.info("Read proxy from properties " + proxySettings);

        return proxySettings;
    }


}
