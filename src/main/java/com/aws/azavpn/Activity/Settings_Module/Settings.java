/*
 * Shows a settings screen whose two switches mirror boolean flags in the private "DATA"
 * preferences file. It reads the flags once when the screen is created and writes each change back
 * as soon as a switch is toggled. The "radio_btn" flag stored here is the one Splash loads into
 * Constant.isEnableAutoConnect at every launch. A static helper opens a URL in any installed app
 * that can view it.
 */
package com.aws.azavpn.Activity.Settings_Module;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.aws.azavpn.R;
import com.github.angads25.toggle.widget.LabeledSwitch;

public class Settings extends AppCompatActivity {

    ImageView back_pressed;
    LabeledSwitch switch_value,switch_value2,switch_value3;
    boolean radio_btn_checked,radio_btn_checked2,radio_btn_checked3;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_feature);
       setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // "DATA" is the same preferences file Splash reads, so the key names written here must
        // match the ones used there.
        sharedPreferences = getSharedPreferences("DATA", Context.MODE_PRIVATE);
        switch_value = findViewById(R.id.switch_value);
        switch_value2 = findViewById(R.id.switch_value2);

        if(sharedPreferences !=null){
            // These defaults apply when a key was never written, so on a fresh install both
            // switches start off.
            radio_btn_checked = sharedPreferences.getBoolean("radio_btn", false);
            radio_btn_checked2 = sharedPreferences.getBoolean("radio_btn2", false);
            radio_btn_checked3 = sharedPreferences.getBoolean("radio_btn3", true);

            // The initial state is applied before the toggle listeners are registered below, so
            // loading it writes nothing back.
            switch_value.setOn(radio_btn_checked);
            switch_value2.setOn(radio_btn_checked2);
        }


        back_pressed = findViewById(R.id.back_pressed);
        // Each toggle stores its new state at once; apply() writes to disk asynchronously, but
        // reads in the same process see the new value from memory right away.
        switch_value.setOnToggledListener((toggleableView, isOn) -> {
            if (sharedPreferences!=null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor!=null)
                {
                    editor.putBoolean("radio_btn",isOn);
                    editor.apply();
                }
            }
        });

        switch_value2.setOnToggledListener((toggleableView, isOn) -> {

            if (sharedPreferences!=null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor!=null)
                {
                    editor.putBoolean("radio_btn2", isOn);
                    editor.apply();
                }
            }

        });


        back_pressed.setOnClickListener(view -> onBackPressed());
    }

    /**
     * Opens the url with ACTION_VIEW only when the context is non-null and some installed activity
     * resolves the intent; otherwise it returns silently instead of throwing
     * ActivityNotFoundException.
     */
    public static void viewwBrowser(final Context context, final String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (context != null && intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
