/*
 * Shows the cached interstitial if one has finished loading, then opens the activity whose class
 * name comes in the "Destination_Activity" extra and finishes. When the ad is closed, or when none
 * is ready, both paths end in open_destination, so the user always moves on.
 */
package com.aws.azavpn.Ad_Module;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;

/**
 * Shows the cached interstitial, then opens the activity named by "Destination_Activity" and
 * finishes.
 */
public class Ad extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Cache_Adds.getInstance().containsAd()) {
            // The listener is set on the shared ad just before show(), so closing it continues
            // navigation from this screen.
            Cache_Adds.getInstance().getAd().setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    open_destination();
                }
            });
            Cache_Adds.getInstance().getAd().show();
        } else {
            open_destination();
        }
    }

    /**
     * A missing extra starts nothing, and an unknown class name is only logged; finish() runs in
     * every case.
     */
    private void open_destination() {
        String destination = getIntent().getStringExtra("Destination_Activity");
        if (destination != null) {
            try {
                startActivity(new Intent(this, Class.forName(destination)));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
