// Stand-in for the OpenVPN engine's control handle of a running tunnel.
package de.blinkt.openvpn.core;

public interface OpenVPNManagement {
    void stopVPN(boolean replaceConnection);
}
