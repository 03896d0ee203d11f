package com.aws.azavpn.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.view.Window;
import android.widget.Button;

import com.aws.azavpn.R;
import com.aws.azavpn.ikev2_connect.VpnProfileControlActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.Objects;

/**
 * IKEv2 watchdog: each tick polls VpnProfileControlActivity.isConnected(), and on expiry the
 * strongSwan service is disconnected and the dialog is shown.
 */
class Home_Screen$8 extends CountDownTimer {
    final Home_Screen homeScreen;

    Home_Screen$8(Home_Screen home_Screen, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.homeScreen = home_Screen;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // The isVpnConnected guard makes the connected UI and interstitial run once per connection
        // instead of on every tick.
        if (VpnProfileControlActivity.isConnected() && !this.homeScreen.isVpnConnected) {
            this.homeScreen.isVpnConnected = true;
            if (this.homeScreen.timer_connecting != null) {
                this.homeScreen.timer_connecting.cancel();
            }
            if (this.homeScreen.activity != null && this.homeScreen.isAdded()) {
                this.homeScreen.text_status.setText(R.string.state_connected);
                Glide.with(this.homeScreen.activity).load(R.drawable.vpn_connected_icon).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(this.homeScreen.home_fragment_icon);
                Home_Screen.showInterstitial();
            }
        }
    }

    /**
     * Unlike the OpenVPN watchdogs, this runs directly with no runOnUiThread, relying on the
     * CountDownTimer callback thread.
     */
    @Override
    public void onFinish() {
        this.homeScreen.isVpnConnected = false;
        if (this.homeScreen.activity != null && this.homeScreen.isAdded()) {
            // The dialog is shown even when strongswam_service is null and nothing was
            // disconnected.
            if (this.homeScreen.strongswam_service != null) {
                this.homeScreen.strongswam_service.disconnect();
            }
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
                            Glide.with(this.homeScreen.activity).load(R.drawable.vpn_disconnected_icon).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(this.homeScreen.home_fragment_icon);
                        }
                        dialog.dismiss();
                    }
                });
                // Switches the icon to disconnected right away, whatever the retry button later
                // does.
                if (!this.homeScreen.activity.isFinishing()) {
                    Glide.with(this.homeScreen.activity).load(R.drawable.vpn_disconnected_icon).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(this.homeScreen.home_fragment_icon);
                }
            }
        }
    }
}
