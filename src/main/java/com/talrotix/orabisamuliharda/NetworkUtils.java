package com.talrotix.orabisamuliharda;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether a network can be reached at all.
 */
final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the machine has no interfaces at all; the
            // loop then ends without entering and the method reports false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException ex) {
            return false;
        }
        return false;
    }
}
