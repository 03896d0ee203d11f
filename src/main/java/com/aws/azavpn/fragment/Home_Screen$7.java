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
 * Connection watchdog for OpenVPN: each tick checks for LEVEL_CONNECTED, and if the countdown ends
 * first the tunnel is stopped and a dialog is shown.
 */
class Home_Screen$7 extends CountDownTimer {
    final Home_Screen homeScreen;

    Home_Screen$7(Home_Screen home_Screen, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.homeScreen = home_Screen;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // A null status counts as not connected. The timer is not cancelled here, so every tick
        // while connected repeats onConnected.
        if (!(this.homeScreen.openVpnStatus == null || !this.homeScreen.openVpnStatus.equals(ConnectionStatus.LEVEL_CONNECTED))) {
            this.homeScreen.isVpnConnected = true;
            if (this.homeScreen.activity != null && this.homeScreen.isAdded()) {
                // UI changes are posted with runOnUiThread so they run on the main thread of the
                // activity.
                this.homeScreen.activity.runOnUiThread(() -> onConnected());
            }
        }
    }

    @Override
    public void onFinish() {
        // onFinish also runs after a connected phase unless something cancels this timer first,
        // and then it resets isVpnConnected to false.
        this.homeScreen.isVpnConnected = false;
        if (this.homeScreen.activity != null && this.homeScreen.isAdded()) {
            this.homeScreen.activity.runOnUiThread(() -> onTimeout());
        }
    }

    /**
     * showConnectedIcon runs once, and once more only when the first attempt throws.
     */
    private void onConnected() {
        try {
            showConnectedIcon();
        } catch (Exception exception) {
            exception.printStackTrace();
            showConnectedIcon();
        }

        // Stops the separate connecting timer so its state no longer replaces "connected".
        if (this.homeScreen.timer_connecting != null)
            this.homeScreen.timer_connecting.cancel();
        if (this.homeScreen.activity != null && this.homeScreen.isAdded()) {
            this.homeScreen.text_status.setText(R.string.state_connected);
            Home_Screen.showInterstitial();
        }
    }

    private void onTimeout() {
        // The profile is always marked disconnected, but the dialog appears only when the
        // management interface exists.
        ProfileManager.setConntectedVpnProfileDisconnected(this.homeScreen.activity);
        if (this.homeScreen.openvpn_service != null && this.homeScreen.openvpn_service.getManagement() != null) {
            this.homeScreen.openvpn_service.getManagement().stopVPN(false);
            if (this.homeScreen.activity != null && this.homeScreen.isAdded()) {
                Dialog dialog = new Dialog(this.homeScreen.activity);
                dialog.requestWindowFeature(1);
                dialog.setContentView(R.layout.cant_connect);
                ((Window) Objects.requireNonNull(dialog.getWindow())).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                Button retry = (Button) dialog.findViewById(R.id.ok_btn);
                dialog.setCancelable(true);
                if (!this.homeScreen.activity.isFinishing()) {
                    dialog.show();
                }
                retry.setOnClickListener(view -> {
                    if (!this.homeScreen.activity.isFinishing()) {
                        if (dialog.isShowing()) {
                            Glide.with(this.homeScreen.activity)
                                    .load(R.drawable.vpn_disconnected_icon)
                                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                                    .into(this.homeScreen.home_fragment_icon);
                        }
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    private void showConnectedIcon() {
        if (this.homeScreen.activity != null && this.homeScreen.isAdded() && !this.homeScreen.activity.isFinishing()) {
            Glide.with(this.homeScreen.activity).load(R.drawable.vpn_connected_icon).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(this.homeScreen.home_fragment_icon);
            Home_Screen.showInterstitial();
        }

    }
}
