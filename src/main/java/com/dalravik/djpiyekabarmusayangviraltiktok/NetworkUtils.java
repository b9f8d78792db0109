/*
 * Scans the device's network interfaces and returns true at the first one that is up and not
 * loopback; this says nothing about whether any host can be reached.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network state checks that need no Context.
 */
public final class NetworkUtils {

    /**
     * True when some network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when there are none, which counts as no
            // network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
