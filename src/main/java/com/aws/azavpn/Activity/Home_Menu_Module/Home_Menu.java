/*
 * Locks the main screen to portrait, places a Home_Screen fragment in home_container on first
 * creation, and makes the settings button open Settings.
 */
package com.aws.azavpn.Activity.Home_Menu_Module;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.aws.azavpn.Activity.Settings_Module.Settings;
import com.aws.azavpn.R;
import com.aws.azavpn.fragment.Home_Screen;

/**
 * The main screen: hosts the home screen fragment and opens Settings.
 */
public class Home_Menu extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_menu);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The fragment is added only on a fresh start; after a recreation the fragment manager
        // restores the existing one, and replacing it again would throw away its restored state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.home_container, new Home_Screen())
                    .commit();
        }
        findViewById(R.id.settings_button).setOnClickListener(view ->
                startActivity(new Intent(Home_Menu.this, Settings.class)));
    }
}
