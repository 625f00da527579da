/*
 * Builds a machine name for the usage report from the hardware address of the first interface that
 * has one, or "unknown" when none does. Subclasses share the settings store through
 * propertyHandler.
 */
package mp3tag.userAnalyzer;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

/**
 * Names this machine in the usage report by the hardware address of its first network interface.
 */
public abstract class AbstractMacAnalyzer {

    static final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();

    static String getMacAddress() throws SocketException {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] address = networkInterface.getHardwareAddress();
            // Interfaces that report a null or empty hardware address are skipped.
            if (address != null && address.length > 0) {
                StringBuilder mac = new StringBuilder();
                for (byte b : address) {
                    // Each byte becomes two upper-case hex digits, joined by '-'; e.g. bytes 0x0A
                    // and -1 give "0A-FF".
                    mac.append(mac.length() > 0 ? "-" : "").append(String.format("%02X", b));
                }
                return mac.toString();
            }
        }
        return "unknown";
    }
}
