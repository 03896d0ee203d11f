package com.aws.azavpn.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.aws.azavpn.Activity.Change_Server_Module.Change_Server;
import com.aws.azavpn.Activity.Splash_Module.Splash;
import com.aws.azavpn.R;

import de.blinkt.openvpn.core.ProfileManager;

/**
 * Receives the server-change broadcast: updates the flag and country label from "ValueId", then
 * reconnects over TCP or UDP according to "protocol_value".
 */
class Home_Screen$2 extends BroadcastReceiver {
    final Home_Screen homeScreen;

    Home_Screen$2(Home_Screen home_Screen) {
        this.homeScreen = home_Screen;
    }

    @Override
    @SuppressLint({"SetTextI18n"})
    public void onReceive(Context context, Intent intent) {
        String value = intent.getStringExtra("ValueId");
        String protocol_value = intent.getStringExtra("protocol_value");
        // An absent or empty "ValueId" skips the label update but still lets the protocol switch
        // below run.
        if (value != null && value.length() > 0) {
            this.homeScreen.countryNamesNames = Change_Server.countryFlagPickerScreen.getCountryByName(value);
            // An unknown country name stops the current OpenVPN connection and falls back to the
            // United States flag and label.
            if (this.homeScreen.countryNamesNames == null) {
                Toast.makeText(context, "Cant Connect , Please Try Again..!!", Toast.LENGTH_SHORT).show();
                // UI and profile work runs only while the fragment is attached, so a broadcast
                // that arrives after detach cannot touch a null activity.
                if (!(this.homeScreen.activity == null || !this.homeScreen.isAdded())) {
                    ProfileManager.setConntectedVpnProfileDisconnected(this.homeScreen.activity);
                    if (!(this.homeScreen.openvpn_service == null || this.homeScreen.openvpn_service.getManagement() == null)) {
                        this.homeScreen.openvpn_service.getManagement().stopVPN(false);
                    }
                    this.homeScreen.flag_icon.setImageBitmap(Home_Screen.decodeSampledBitmapFromResource(this.homeScreen.activity.getResources(), R.drawable.america, 50, 50));
                    this.homeScreen.server_country.setText("United States");
                }
            } else if (!(this.homeScreen.activity == null || !this.homeScreen.isAdded())) {
                this.homeScreen.flag_icon.setImageBitmap(Home_Screen.decodeSampledBitmapFromResource(this.homeScreen.activity.getResources(), this.homeScreen.countryNamesNames.getFlag(), 50, 50));
                this.homeScreen.server_country.setText("" + value);
            }
        }
        // With no protocol extra, only the label changes and no reconnect happens.
        if (protocol_value == null) {
            return;
        }
        // matches() tests the whole string, so only exactly "tcp" picks TCP; any other non-null
        // value, including "TCP", falls through to UDP.
        if (protocol_value.matches("tcp")) {
            // An active connection is stopped first and the reconnect is posted 500 ms later; the
            // return keeps tcp_connection from also running at once.
            if (Splash.isVpnConnectionActive()) {
                ProfileManager.setConntectedVpnProfileDisconnected(this.homeScreen.activity);
                if (!(this.homeScreen.openvpn_service == null || this.homeScreen.openvpn_service.getManagement() == null)) {
                    this.homeScreen.openvpn_service.getManagement().stopVPN(false);
                }
                // Give the running connection time to stop before reconnecting
                new Handler().postDelayed(() -> this.homeScreen.tcp_connection(), 500);
                return;
            }
            this.homeScreen.tcp_connection();
        } else if (Splash.isVpnConnectionActive()) {
            ProfileManager.setConntectedVpnProfileDisconnected(this.homeScreen.activity);
            if (!(this.homeScreen.openvpn_service == null || this.homeScreen.openvpn_service.getManagement() == null)) {
                this.homeScreen.openvpn_service.getManagement().stopVPN(false);
            }
            new Handler().postDelayed(() -> this.homeScreen.udp_connection(), 500);
        } else {
            this.homeScreen.udp_connection();
        }

    }
}
