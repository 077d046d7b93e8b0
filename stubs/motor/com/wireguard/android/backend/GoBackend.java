/*
 * Stand-in for the WireGuard engine (wireguard-go, reached through libwg-go on a phone), which
 * cannot be had here. It takes the tunnel interface's descriptor and the settings in WireGuard's
 * configuration format, checks them and keeps them while the tunnel is on; it moves no packets.
 * On a phone the real engine takes its place.
 */
package com.wireguard.android.backend;

import java.util.HashMap;
import java.util.Map;

public final class GoBackend {

    private static final Map<Integer, String> tunnels = new HashMap<>();
    private static int last;

    /** Returns the tunnel's handle, or a negative number when the engine refuses to start. */
    public static synchronized int wgTurnOn(String ifName, int tunFd, String settings) {
        if (ifName == null || ifName.isEmpty() || tunFd < 0 || settings == null) return -1;
        boolean privateKey = false, publicKey = false, endpoint = false, allowedIp = false;
        for (String line : settings.split("\n")) {
            int eq = line.indexOf('=');
            if (eq <= 0) return -2;
            String value = line.substring(eq + 1);
            switch (line.substring(0, eq)) {
                case "private_key": privateKey = value.matches("[0-9a-f]{64}"); break;
                case "public_key": publicKey = value.matches("[0-9a-f]{64}"); break;
                case "endpoint": endpoint = value.matches("[^:\\s]+:[0-9]{1,5}"); break;
                case "allowed_ip": allowedIp = value.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}/[0-9]{1,2}"); break;
                default: return -2;
            }
        }
        if (!(privateKey && publicKey && endpoint && allowedIp)) return -3;
        tunnels.put(++last, settings);
        return last;
    }

    public static synchronized void wgTurnOff(int handle) {
        tunnels.remove(handle);
    }

    /** The settings the tunnel was started with, or null when it is off. */
    public static synchronized String wgGetConfig(int handle) {
        return tunnels.get(handle);
    }

    private GoBackend() { }
}
