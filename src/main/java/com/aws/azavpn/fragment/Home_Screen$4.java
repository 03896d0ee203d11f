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
import com.aws.azavpn.ikev2_connect.VpnProfileControlActivity;

import de.blinkt.openvpn.core.ProfileManager;

import org.matrixvpn.strongswan.logic.CharonVpnService;

/**
 * Same flag and label update as the "ValueId" receiver, but reads "ValueId_ovpn" and
 * "protocol_value_vpn" and reconnects through perform_connection.
 */
class Home_Screen$4 extends BroadcastReceiver {
    final Home_Screen homeScreen;

    Home_Screen$4(Home_Screen home_Screen) {
        this.homeScreen = home_Screen;
    }

    @Override
    @SuppressLint({"SetTextI18n"})
    public void onReceive(Context context, Intent intent) {
        String value = intent.getStringExtra("ValueId_ovpn");
        String protocol_value = intent.getStringExtra("protocol_value_vpn");
        if (value != null && value.length() > 0) {
            this.homeScreen.countryNamesNames = Change_Server.countryFlagPickerScreen.getCountryByName(value);
            if (this.homeScreen.countryNamesNames == null) {
                Toast.makeText(context, "Cant Connect , Please Try Again pleasee..!!", Toast.LENGTH_SHORT).show();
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
        if (protocol_value == null) {
            return;
        }
        // Only exactly "auto" triggers a reconnect, and only while the activity is set; other
        // protocol values only update the label.
        if (protocol_value.matches("auto") && this.homeScreen.activity != null) {
            // When IKEv2 is up, a disconnect is sent to CharonVpnService and the only reconnect is
            // scheduled after 1000 ms.
            if (VpnProfileControlActivity.isConnected()) {
                // No disconnect is sent while mService is null, yet the delayed reconnect is still
                // posted.
                if (VpnProfileControlActivity.mService != null) {
                    Intent serviceIntent = new Intent(this.homeScreen.activity, CharonVpnService.class);
                    serviceIntent.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                    this.homeScreen.activity.startService(serviceIntent);
                }
                // Reconnect once the IKEv2 tunnel had time to go down
                new Handler().postDelayed(() -> this.homeScreen.perform_connection(this.homeScreen.activity), 1000);
                return;
            }
            // When OpenVPN is active, the tunnel is stopped and the reconnect is posted after 500 ms.
            if (Splash.isVpnConnectionActive()) {
                ProfileManager.setConntectedVpnProfileDisconnected(this.homeScreen.activity);
                if (!(this.homeScreen.openvpn_service == null || this.homeScreen.openvpn_service.getManagement() == null)) {
                    this.homeScreen.openvpn_service.getManagement().stopVPN(false);
                }
                new Handler().postDelayed(() -> this.homeScreen.perform_connection(this.homeScreen.activity), 500);
                return;
            }
            // Reached only when neither tunnel is up, so the connection starts at once.
            this.homeScreen.perform_connection(this.homeScreen.activity);
        }
    }
}
