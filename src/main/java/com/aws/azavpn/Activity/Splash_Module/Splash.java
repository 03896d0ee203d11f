/*
 * Decides where the app goes after launch: it loads start-up settings, then after a 5000 ms delay
 * sends the user either through an ad screen or straight to the home menu. When a VPN is already
 * up, init_data restores the stored ad ids, initialises ads and schedules the navigation itself,
 * and do_next then does nothing. Otherwise do_next marks the first install in the "DATA"
 * preferences and starts Api_Response_Service with user_case 1. On first install it starts the
 * service without checking the network, and on later launches only when a network is available. In
 * every case it schedules the same delayed navigation. checkAdAndNavigate_next_screen is the
 * single exit point and finishes the activity.
 */
package com.aws.azavpn.Activity.Splash_Module;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.aws.azavpn.Activity.Home_Menu_Module.Home_Menu;
import com.aws.azavpn.Ad_Module.Ad;
import com.aws.azavpn.Ad_Module.Cache_Adds;
import com.aws.azavpn.Background_Service.Api_Response_Service;
import com.aws.azavpn.Constant.Constant;
import com.aws.azavpn.ikev2_connect.VpnProfileControlActivity;
import com.google.android.gms.ads.MobileAds;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Splash extends AppCompatActivity {
    /**
     * The app's default preferences, held statically so other screens can reach them; assigned in
     * init_data and reassigned in do_next.
     */
    public static SharedPreferences global_sharedPreferences;

    /**
     * The "DATA" file, shared with the Settings screen.
     */
    SharedPreferences splash_sharedPreferences;

    Boolean isAppInstalled_first_time;
    boolean isLogin_first_time;
    /**
     * Launch-time copy of "firstscreen_counter_value" (default 0), exposed statically; nothing in
     * this class changes it.
     */
    public static int FirstScreenCounter_Value;


    @Override
    @SuppressLint({"ObsoleteSdkInt"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // init_data must run first because it assigns splash_sharedPreferences, which do_next
        // reads.
        init_data();
        do_next();
    }

    private void do_next() {

        // These are the same two VPN checks as in init_data; when either is true, navigation was
        // already scheduled there, so nothing more happens here.
        if (isVpnConnectionActive()) {
        }
        else if (VpnProfileControlActivity.isConnected()) {
        }
        else {
            if (splash_sharedPreferences != null) {
                // The default false sends a fresh install into the first branch once, since the
                // flag is written as true right after.
                isAppInstalled_first_time = splash_sharedPreferences.getBoolean("isAppInstalled_first_time", false);

                if (!isAppInstalled_first_time) {
                    global_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                    SharedPreferences.Editor editor = splash_sharedPreferences.edit();
                    if (editor != null) {
                        editor.putBoolean("isAppInstalled_first_time", true).apply();
                    }


                    Handler handler1 = new Handler();
                    // Navigation is scheduled before the service start is attempted, so it happens
                    // even if startService fails.
                    handler1.postDelayed(this::checkAdAndNavigate_next_screen, 5000);

                    // startService can throw IllegalStateException when the system refuses a
                    // background service start; it is caught and printed so the splash still moves
                    // on.
                    try {
                        Intent intent = new Intent(this, Api_Response_Service.class);
                        intent.putExtra("user_case", 1);
                        startService(intent);
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                }
                else {
                    global_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // With no active network the service is not started, and the splash only waits
                    // and then navigates.
                    if (isNetworkAvailable()) {
                        try {
                            Intent intent = new Intent(this, Api_Response_Service.class);
                            intent.putExtra("user_case", 1);
                            startService(intent);

                        } catch (IllegalStateException ex) {
                            ex.printStackTrace();
                        }

                        if (splash_sharedPreferences != null) {
                            // Whatever "is_login_value" holds, both outcomes schedule the same
                            // 5000 ms navigation.
                            isLogin_first_time = splash_sharedPreferences.getBoolean("is_login_value", false);

                            if (!isLogin_first_time) {

                                Handler handler1 = new Handler();
                                handler1.postDelayed(this::checkAdAndNavigate_next_screen, 5000);
                                //this is next screen
                            } else {

                                Handler handler1 = new Handler();
                                handler1.postDelayed(this::checkAdAndNavigate_next_screen, 5000);
                                // this is next screen

                            }
                        }
                    }
                    else {
                        Handler handler = new Handler();
                        // When offline, the preference is read inside the delayed task, so the
                        // check happens 5000 ms later rather than now.
                        handler.postDelayed(() -> {
                            if (splash_sharedPreferences != null) {
                                isLogin_first_time = splash_sharedPreferences.getBoolean("is_login_value", false);

                                if (!isLogin_first_time) {
                                    checkAdAndNavigate_next_screen();
                                } else {

                                    checkAdAndNavigate_next_screen();
                                }
                            }

                        }, 5000);
                    }
                }
            }
        }
    }

    private void init_data() {

        Window window = getWindow();
        // These flags drop the translucent status bar, let the window draw the system bar
        // backgrounds and lay it out with no limits, so the splash can extend under the system
        // bars.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        global_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        splash_sharedPreferences = getSharedPreferences("DATA", Context.MODE_PRIVATE);

        // The "radio_btn" switch from Settings becomes the auto-connect flag on every launch.
        Constant.isEnableAutoConnect = splash_sharedPreferences.getBoolean("radio_btn", false);


        FirstScreenCounter_Value = splash_sharedPreferences.getInt("firstscreen_counter_value", 0);
        // with a VPN already up, load the stored ad ids and move on without refreshing them
        if (isVpnConnectionActive() || VpnProfileControlActivity.isConnected()) {
            if (splash_sharedPreferences != null) {


                // The ad ids are cleared, then reloaded from their keys in "DATA".
                Constant.admob_app_id="";
                Constant.admob_banner="";
                Constant.admob_native="";
                Constant.admob_inter="";

                Constant.admob_app_id= splash_sharedPreferences.getString("admob_app_id","");
                Constant.admob_banner= splash_sharedPreferences.getString("admob_banner","");
                Constant.admob_native= splash_sharedPreferences.getString("admob_native","");
                Constant.admob_inter= splash_sharedPreferences.getString("admob_inter","");

                Log.d("AuthFailure",Constant.admob_app_id+"         "+Constant.admob_banner+"   "+Constant.admob_inter);

                // The ad SDK is initialised with the restored app id before Constant.init_adds is
                // called.
                MobileAds.initialize(getApplicationContext(), Constant.admob_app_id);

                Constant.init_adds();

                Handler handler1 = new Handler();
                // This is the only navigation path while a VPN is active, because do_next skips
                // that case.
                handler1.postDelayed(Splash.this::checkAdAndNavigate_next_screen, 5000);
            }
        }
    }

    private void checkAdAndNavigate_next_screen() {
        // When Cache_Adds holds an ad, the Ad screen is opened with this activity's simple name,
        // Home_Menu's class name as the destination and an empty source Intent as extras.
        if (Cache_Adds.getInstance().containsAd()) {
            Intent intent = new Intent(this, Ad.class);
            intent.putExtra("Current_Activity", getClass().getSimpleName());
            intent.putExtra("SourceIntentData", new Intent());
            intent.putExtra("Destination_Activity", Home_Menu.class.getName());
            startActivity(intent);
        } else {
            Intent intent = new Intent(Splash.this, Home_Menu.class);
            startActivity(intent);
        }
        // finish removes the splash from the back stack, so Back on the next screen does not
        // return here.
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when no network is active, and that counts as
        // unavailable.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(
                CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // an active VPN shows up as the "tun0" network interface
    public static boolean isVpnConnectionActive() {
        // Any exception while listing interfaces is swallowed, and the check then uses only the
        // names gathered so far, so an early failure reports no VPN.
        List<String> networks = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp())
                    networks.add(networkInterface.getName());
            }
        } catch (Exception ex) {
        }

        // The match is exact, so an interface with another name, such as "tun1", does not count as
        // a VPN.
        return networks.contains("tun0");
    }
}
