// Stand-in for the OpenVPN engine's profile store: only the connected profile's config is kept.
package de.blinkt.openvpn.core;

import android.content.Context;

public class ProfileManager {
    private static volatile String connectedVpnProfile;

    private ProfileManager() {
    }

    public static void setConnectedVpnProfile(String config) {
        connectedVpnProfile = config;
    }

    public static String getConnectedVpnProfile() {
        return connectedVpnProfile;
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        connectedVpnProfile = null;
    }
}
