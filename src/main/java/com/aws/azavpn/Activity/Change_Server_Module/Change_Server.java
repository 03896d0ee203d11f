/*
 * Shows the server list screen: a one-page ViewPager holding a free_server fragment, a banner ad,
 * and a refresh button that reloads server data through Api_Response_Service. How a refresh starts
 * depends on VPN state. If VpnProfileControlActivity.isConnected() is true or a tunnel-style
 * interface is up, a confirmation dialog first disconnects the VPN; otherwise it goes ahead
 * directly when a network is present. Each refresh shows a progress dialog kept in the static
 * dialog_sync and calls sync_again, which restarts the service with user_case 2. The activity
 * holds two service bindings with different lifetimes: VpnStateService from onCreate to onDestroy,
 * and OpenVPNService from onResume to onPause.
 */
package com.aws.azavpn.Activity.Change_Server_Module;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.aws.azavpn.Background_Service.Api_Response_Service;
import com.aws.azavpn.Constant.Constant;
import com.aws.azavpn.Dialog.Dialog_Box;
import com.aws.azavpn.Dialog.Dialog_Box_Builder;
import com.aws.azavpn.Dialog.Dialog_Box_Interface;
import com.aws.azavpn.R;
import com.aws.azavpn.fragment.Home_Screen;
import com.aws.azavpn.fragment.free_server;
import com.aws.azavpn.ikev2_connect.VpnProfileControlActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.mukesh.countrypicker.Country_Flag_Picker;
import com.mukesh.countrypicker.Country_Names;
import com.mukesh.countrypicker.listeners.Country_Picker_Listener_Interface;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.matrixvpn.strongswan.logic.VpnStateService;

public class Change_Server extends AppCompatActivity implements Country_Picker_Listener_Interface {
    /**
     * Static, rebuilt with this activity as listener in both onCreate and onResume, so it always
     * points at the most recently created or resumed instance.
     */
    public static Country_Flag_Picker countryFlagPickerScreen;
    @SuppressLint("StaticFieldLeak")
    public static ProgressBar progress_sync_again;
    /**
     * Static and replaced by a new Dialog on every refresh; the timers compare against their own
     * captured dialog so they act only on the dialog they showed.
     */
    public static Dialog dialog_sync;
    Typeface Typeface1, Typeface2;
    ImageView toolbar_back_button;
    ImageView toolbar_refresh_button;
    /**
     * Connection for OpenVPNService, created in onCreate and used by the bind in onResume and the
     * unbind in onPause; onResume always runs after onCreate, so it is non-null by the time it is
     * bound.
     */
    ServiceConnection mConnection;
    private AdView adView;
    private RelativeLayout layout;
    protected OpenVPNService mService;

    public VpnStateService vpn_service;


    /**
     * Connection for VpnStateService; vpn_service is null until the bind completes and again after
     * a disconnect, which is why the OK handler checks it before use.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Change_Server.this.vpn_service = ((VpnStateService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Change_Server.this.vpn_service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_server);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The banner view is built in code and added to the server_banner container by
        // loadAdmobBanner, so adView and layout must both be set before that call.
        adView = new AdView(this);
        layout = findViewById(R.id.server_banner);
        loadAdmobBanner();
        Home_Screen.showInterstitial();

        // The bind is asynchronous, so a refresh tapped before onServiceConnected runs finds
        // vpn_service still null.
        bindService(new Intent(Change_Server.this, VpnStateService.class), mServiceConnection, Context.BIND_AUTO_CREATE);


        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Bound to OpenVPNService: keep its instance for stopping the VPN later
                OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
                mService = binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
            }
        };

        // Built with this activity as listener; onSelectCountry below is empty, so a selection
        // triggers nothing on this screen.
        countryFlagPickerScreen = new Country_Flag_Picker.Builder()
                .with(this)
                .listener(this)
                .build();
        toolbar_back_button = findViewById(R.id.toolbar_back_button);
        // The refresh button uses the id toolbar_back_button2, not the back button's id.
        toolbar_refresh_button = findViewById(R.id.toolbar_back_button2);

        Typeface1 = Typeface.createFromAsset(getAssets(), "quicksand_medium.ttf");
        Typeface2 = Typeface.createFromAsset(getAssets(), "quicksand_medium.ttf");


        ViewPager viewPager = findViewById(R.id.viewpager);
        // The adapter reports a single page, so the ViewPager only ever shows one free_server
        // fragment.
        SimpleFragmentPagerAdapter_only_free simpleFragmentPagerAdapter = new SimpleFragmentPagerAdapter_only_free(getSupportFragmentManager());
        viewPager.setAdapter(simpleFragmentPagerAdapter);

        toolbar_back_button.setOnClickListener(view -> {
            finish();
        });


        toolbar_refresh_button.setOnClickListener(view -> {
            // The checks run in order: VpnProfileControlActivity first, then tunnel interfaces,
            // then plain connectivity. The first match decides the branch, and with no network and
            // no VPN only a toast is shown.
            if (VpnProfileControlActivity.isConnected()) {

                new Dialog_Box_Builder(Change_Server.this)
                        .setTitle("Already Connected")
                        .setSubTitle("Disconnect Vpn to Refresh Servers")
                        .setCancalable(true)
                        .setTitleFont(Typeface1)
                        .setSubTitleFont(Typeface2)
                        .setPositiveButton("OK", new Dialog_Box_Interface() {
                            @Override
                            public void onClick(Dialog_Box dialog_box) {
                                // Only the CONNECTING and CONNECTED states act here. In any other
                                // state, or while the service is not bound (vpn_service null), the
                                // positive button does nothing and the dialog stays open.
                                if (vpn_service == null) {
                                    return;
                                }
                                // Here the VPN is disconnected and the progress dialog shown as in
                                // the CONNECTED case, but no timer is started for this dialog, so
                                // it is not dismissed after six seconds by this code.
                                if (vpn_service.getState() == VpnStateService.State.CONNECTING) {
                                    vpn_service.disconnect();
                                    if (dialog_box != null)
                                        dialog_box.dismiss();

                                    dialog_sync = new Dialog(Change_Server.this);
                                    dialog_sync.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog_sync.setContentView(R.layout.data_refresh);
                                    progress_sync_again = dialog_sync.findViewById(R.id.imageDialog);
                                    progress_sync_again.setVisibility(View.VISIBLE);
                                    dialog_sync.setCancelable(true);

                                    if (!isFinishing()) {
                                        dialog_sync.show();
                                    }

                                    sync_again(Change_Server.this);
                                } else if (vpn_service.getState() == VpnStateService.State.CONNECTED) {
                                    vpn_service.disconnect();
                                    if (dialog_box != null)
                                        dialog_box.dismiss();

                                    dialog_sync = new Dialog(Change_Server.this);
                                    dialog_sync.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog_sync.setContentView(R.layout.data_refresh);
                                    progress_sync_again = dialog_sync.findViewById(R.id.imageDialog);
                                    progress_sync_again.setVisibility(View.VISIBLE);
                                    dialog_sync.setCancelable(true);

                                    if (!isFinishing()) {
                                        dialog_sync.show();
                                    }


                                    final Dialog shown_dialog = dialog_sync;
                                    // Counts 6000 ms in 1000 ms steps with an empty onTick, so
                                    // only onFinish matters: about six seconds after the refresh
                                    // starts it hides the progress dialog.
                                    new CountDownTimer(6000, 1000) {
                                        @Override
                                        public void onTick(long l) {
                                        }

                                        @Override
                                        public void onFinish() {
                                            if (!isFinishing()) {
                                                // dialog_sync is static and replaced on every
                                                // refresh, so this timer leaves a newer dialog to
                                                // its own timer.
                                                if (dialog_sync == shown_dialog && shown_dialog.isShowing()) {
                                                    dialog_sync.dismiss();
                                                    progress_sync_again.setVisibility(View.INVISIBLE);
                                                }
                                            }
                                        }
                                    }.start();


                                    // sync_again checks connectivity again, so if the network
                                    // dropped once the VPN was disconnected, the user gets a toast
                                    // and the dialog just waits for its timer.
                                    sync_again(Change_Server.this);
                                }
                            }
                        })
                        .setNegativeButton("CANCEL", dialog_box -> {
                            if (dialog_box != null)
                                dialog_box.dismiss();
                        })
                        .build().show();


            } else if (check_if_vpn_is_connected()) {

                new Dialog_Box_Builder(Change_Server.this)
                        .setTitle("Already Connected")
                        .setSubTitle("Disconnect Vpn to Refresh Servers")
                        .setCancalable(true)
                        .setTitleFont(Typeface1)
                        .setSubTitleFont(Typeface2)
                        .setPositiveButton("OK", dialog_box -> {
                            // The profile is always marked disconnected. The management stop runs
                            // only while OpenVPNService is bound, in which case mService is set,
                            // and has a management interface; otherwise only the profile state
                            // changes.
                            ProfileManager.setConntectedVpnProfileDisconnected(Change_Server.this);
                            if (mService != null && mService.getManagement() != null)
                                mService.getManagement().stopVPN(false);
                            if (dialog_box != null)
                                dialog_box.dismiss();

                            dialog_sync = new Dialog(Change_Server.this);
                            dialog_sync.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog_sync.setContentView(R.layout.data_refresh);
                            progress_sync_again = dialog_sync.findViewById(R.id.imageDialog);
                            progress_sync_again.setVisibility(View.VISIBLE);
                            dialog_sync.setCancelable(true);

                            if (!isFinishing()) {
                                dialog_sync.show();
                            }


                            // Same capture-and-compare guard as in the VpnStateService branch, so
                            // an older timer never closes a newer refresh's dialog.
                            final Dialog shown_dialog = dialog_sync;
                            new CountDownTimer(6000, 1000) {
                                @Override
                                public void onTick(long l) {
                                }

                                @Override
                                public void onFinish() {
                                    if (!isFinishing()) {
                                        if (dialog_sync == shown_dialog && shown_dialog.isShowing()) {
                                            dialog_sync.dismiss();
                                            progress_sync_again.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }
                            }.start();


                            sync_again(Change_Server.this);

                        })
                        .setNegativeButton("CANCEL", dialog_box -> {
                            if (dialog_box != null)
                                dialog_box.dismiss();
                        })
                        .build().show();
            } else if (isNetworkAvailable_server_list()) {

                dialog_sync = new Dialog(Change_Server.this);
                dialog_sync.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog_sync.setContentView(R.layout.data_refresh);
                progress_sync_again = dialog_sync.findViewById(R.id.imageDialog);
                progress_sync_again.setVisibility(View.VISIBLE);
                dialog_sync.setCancelable(true);

                if (!isFinishing()) {
                    dialog_sync.show();
                }


                // Captures this refresh's dialog for the identity check in onFinish.
                final Dialog shown_dialog = dialog_sync;
                new CountDownTimer(6000, 1000) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                        if (!isFinishing()) {
                            if (dialog_sync == shown_dialog && shown_dialog.isShowing()) {
                                dialog_sync.dismiss();
                                progress_sync_again.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }.start();


                sync_again(Change_Server.this);
            } else {
                Toast.makeText(Change_Server.this, "Internet Is Required..!!", Toast.LENGTH_SHORT).show();
            }
        });


    }

    /**
     * Stops any running Api_Response_Service and then starts it again with the extra user_case set
     * to 2. Nothing happens if ctx is null, and only a toast is shown when there is no network.
     * All callers pass this activity, and the service intents use this activity, not ctx.
     */
    public void sync_again(Context ctx) {
        if (isNetworkAvailable_server_list()) {
            if (ctx != null) {
                stopService(new Intent(Change_Server.this, Api_Response_Service.class));
                Intent apiService = new Intent(Change_Server.this, Api_Response_Service.class);
                apiService.putExtra("user_case", 2);
                startService(apiService);
            }
        } else {
            Toast.makeText(Change_Server.this, "Internet Is Required..!!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets the size to LARGE_BANNER and the unit id from Constant.admob_banner, and makes the
     * server_banner container visible before adding the view, so the space is shown whether or not
     * an ad loads.
     */
    private void loadAdmobBanner() {

        adView.setAdSize(AdSize.LARGE_BANNER);
        layout.setVisibility(View.VISIBLE);
        layout.addView(adView);
        adView.setAdUnitId(Constant.admob_banner);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }
        });
        adView.loadAd(adRequest);
    }

    /**
     * True only when an active network exists and reports itself connected; with no active
     * network, getActiveNetworkInfo returns null and the result is false.
     */
    public boolean isNetworkAvailable_server_list() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public void onSelectCountry(Country_Names country) {
    }

    // Detects an active VPN by looking for tunnel-style interface names
    public static boolean check_if_vpn_is_connected() {
        // Walks every interface. iface takes a name only from interfaces that are up, and a down
        // interface leaves iface on the previous up one, so that name is tested again. The match
        // is by substring, so a name such as tun0 or ppp0 sets the result true and stops the loop.
        // If the interface list cannot be read, the SocketException is printed and false is
        // returned.
        boolean vpnInUse = false;
        String iface = "";
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp())
                    iface = networkInterface.getName();
                if (iface != null && (iface.contains("tun") || iface.contains("ppp") || iface.contains("pptp"))) {
                    vpnInUse = true;
                    break;
                }
            }
        } catch (SocketException e1) {
            e1.printStackTrace();
        }
        return vpnInUse;
    }


    /**
     * Single-page adapter: getCount is 1, so only position 0 is requested, and each getItem call
     * builds a new free_server fragment.
     */
    private static class SimpleFragmentPagerAdapter_only_free extends FragmentPagerAdapter {
        public SimpleFragmentPagerAdapter_only_free(FragmentManager fm) {
            // Ensure that the super constructor is called
            super(fm);
        }

        @NotNull
        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new free_server();
            } else {
                return new free_server();
            }
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Page 0 has an empty title, so no tab text is shown; any other position gets null.
            if (position == 0) {
                return "";
            }
            return null;
        }
    }

    @Override
    public void onResume() {
        // Rebuilt on each resume so the picker's context and listener are this live activity.
        countryFlagPickerScreen = new Country_Flag_Picker.Builder()
                .with(this)
                .listener(this)
                .build();
        // Binding with the START_SERVICE action, paired with the unbind in onPause, keeps mService
        // available only while the screen is in the foreground, which the OpenVPN stop in the
        // refresh dialog relies on.
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");

        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);


        super.onResume();
    }



    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Adds a boolean only when the framework saved nothing, so the bundle passed on is never
        // empty.
        if (outState.isEmpty()) {
            outState.putBoolean("bug:fix", true);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the VpnStateService binding made in onCreate; the OpenVPNService binding has
        // already been released in onPause.
        unbindService(mServiceConnection);

        super.onDestroy();
    }


    @Override
    protected void onPause() {

        // Paired with the bind in onResume, so each pause releases the binding that the next
        // resume recreates.
        if (mConnection != null)
            unbindService(mConnection);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // finish() runs before the default back handling, so the screen closes even if the default
        // handling alone would not close it.
        Change_Server.this.finish();
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
