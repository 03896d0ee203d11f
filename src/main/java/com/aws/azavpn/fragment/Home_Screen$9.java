package com.aws.azavpn.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.view.Window;
import android.widget.Button;

import com.aws.azavpn.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.Objects;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;

/**
 * OpenVPN watchdog that posts its work to the UI thread; on expiry it also resets the icon and
 * status text to the idle state.
 */
class Home_Screen$9 extends CountDownTimer {
    final Home_Screen homeScreen;

    Home_Screen$9(Home_Screen home_Screen, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.homeScreen = home_Screen;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // The icon loads once, and once more only when the first load throws.
        if (!(this.homeScreen.openVpnStatus == null || !this.homeScreen.openVpnStatus.equals(ConnectionStatus.LEVEL_CONNECTED))) {
            this.homeScreen.isVpnConnected = true;
            if (this.homeScreen.activity != null && this.homeScreen.isAdded()) {
                this.homeScreen.activity.runOnUiThread(() -> {
                    try {
                        // Each load checks isFinishing again, because the activity may start
                        // finishing between the tick and the posted runnable.
                        if (this.homeScreen.activity != null && this.homeScreen.isAdded() && !this.homeScreen.activity.isFinishing()) {
                            Glide.with(this.homeScreen.activity).load(R.drawable.vpn_connected_icon).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(this.homeScreen.home_fragment_icon);
                            Home_Screen.showInterstitial();
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        if (this.homeScreen.activity != null && this.homeScreen.isAdded() && !this.homeScreen.activity.isFinishing()) {
                            Glide.with(this.homeScreen.activity).load(R.drawable.vpn_connected_icon).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(this.homeScreen.home_fragment_icon);
                            Home_Screen.showInterstitial();
                        }
                    }
                    // The connecting timer is cancelled after the icon update, so its text cannot
                    // overwrite "connected".
                    if (this.homeScreen.timer_connecting != null) {
                        this.homeScreen.timer_connecting.cancel();
                    }
                    if (this.homeScreen.activity != null && this.homeScreen.isAdded()) {
                        this.homeScreen.text_status.setText(R.string.state_connected);
                        Home_Screen.showInterstitial();
                    }
                });
            }
        }
    }

    @Override
    public void onFinish() {
        // Cleared before the UI post so the flag is already false when the runnable runs.
        this.homeScreen.isVpnConnected = false;
        if (this.homeScreen.activity != null && this.homeScreen.isAdded()) {
            this.homeScreen.activity.runOnUiThread(() -> {
                ProfileManager.setConntectedVpnProfileDisconnected(this.homeScreen.activity);
                // Without a management interface nothing is stopped and no dialog appears; only
                // the profile is marked disconnected.
                if (this.homeScreen.openvpn_service != null && this.homeScreen.openvpn_service.getManagement() != null) {
                    this.homeScreen.openvpn_service.getManagement().stopVPN(false);
                    if (this.homeScreen.activity != null && this.homeScreen.isAdded()) {
                        Dialog dialog = new Dialog(this.homeScreen.activity);
                        dialog.requestWindowFeature(1);
                        dialog.setContentView(R.layout.cant_connect);
                        ((Window) Objects.requireNonNull(dialog.getWindow())).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        Button retry = (Button) dialog.findViewById(R.id.ok_btn);
                        dialog.setCancelable(true);
                        // Icon and "Tap To Connect" reset only when the dialog is actually shown.
                        if (!this.homeScreen.activity.isFinishing()) {
                            dialog.show();
                            Glide.with(this.homeScreen.activity).load(R.drawable.vpn_disconnected_icon).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(this.homeScreen.home_fragment_icon);
                            this.homeScreen.text_status.setText("Tap To Connect");
                        }
                        // Retry only closes the dialog; no reconnect is started from here.
                        retry.setOnClickListener(view -> {
                            if (!this.homeScreen.activity.isFinishing()) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                }
            });
        }
    }
}
