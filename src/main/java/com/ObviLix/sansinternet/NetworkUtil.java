/*
 * Answers from the local interface list alone whether the device has a network connection up.
 */
package com.ObviLix.sansinternet;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * True while a network interface other than loopback is up.
     */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when the device has no interfaces, which counts
            // as no network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Any interface that is up and not loopback is enough; whether it reaches the
                // internet is not checked.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A SocketException is logged and treated as no network.
            e.printStackTrace();
        }
        return false;
    }
}
