/*
 * A static helper with no instances; isOnline looks at the device's network interfaces, not at
 * whether any host can be reached.
 */
package com.obnedex.nadira.abde.basiyte;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkCheck {

    private NetworkCheck() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isOnline() {
        boolean result = false;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The loop stops at the first interface that is up and not loopback; with no
            // interfaces (a null enumeration) the result stays false.
            while (interfaces != null && interfaces.hasMoreElements() && !result) {
                NetworkInterface networkInterface = interfaces.nextElement();
                result = networkInterface.isUp() && !networkInterface.isLoopback();
            }
        } catch (SocketException e) {
            // An interface that cannot be queried counts as offline.
            result = false;
        }
        return result;
    }
}
