/*
 * Runs the home screen of a VPN client: it shows the chosen server's flag and country, saves the
 * protocol choice in the "DATA" preferences, and starts or stops an OpenVPN or IKEv2 tunnel from
 * one button. onCreateView wires the views, registers three local broadcast receivers and binds
 * both engine services, and onDestroyView undoes each of these. A connect goes from
 * perform_connection to a protocol method, which calls show_connecting to start a 20-second status
 * animation and a watchdog timer that polls for the tunnel. Engine callbacks end the watchdog
 * early through on_engine_connected, while a watchdog that runs out stops the tunnel and shows a
 * can't-connect dialog.
 */
package com.aws.azavpn.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aws.azavpn.Activity.Change_Server_Module.Change_Server;
import com.aws.azavpn.Activity.Splash_Module.Splash;
import com.aws.azavpn.Ad_Module.Cache_Adds;
import com.aws.azavpn.Constant.Constant;
import com.aws.azavpn.R;
import com.aws.azavpn.adapter.free_server_adapter;
import com.aws.azavpn.cache.shared_prefrence;
import com.aws.azavpn.ikev2_connect.VpnProfileControlActivity;
import com.aws.azavpn.pojo.api_response_pojo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.mukesh.countrypicker.Country_Flag_Picker;
import com.mukesh.countrypicker.Country_Names;
import com.mukesh.countrypicker.listeners.Country_Picker_Listener_Interface;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.matrixvpn.strongswan.logic.CharonVpnService;
import org.matrixvpn.strongswan.logic.VpnStateService;

/**
 * The main screen: the chosen server, the protocol choice ("DATA" tab_name) and the connect
 * button, which starts or stops the OpenVPN or IKEv2 tunnel.
 */
public class Home_Screen extends Fragment implements VpnStatus.StateListener,
        VpnStateService.VpnStateListener, Country_Picker_Listener_Interface {
    /**
     * Read and cleared in onResume, so one setting leads to at most one ad. Being static, it
     * outlives this fragment instance.
     */
    public static boolean load_add_once;
    /**
     * Set in onAttach and cleared in onDetach; receivers, timers and delayed callbacks can outlive
     * the view, so they check it for null before touching the screen.
     */
    Activity activity;
    /**
     * Null when the last name lookup failed. Connecting never reads it: the server always comes
     * from chosen_server.
     */
    Country_Names selected_country;
    OpenVPNService openvpn_service;
    /**
     * Null until the bind completes and again after the service disconnects; onDestroyView
     * unregisters the listener only when it is set.
     */
    VpnStateService strongswam_service;
    ImageView flag_icon, home_fragment_icon;
    TextView server_country, text_status;
    /**
     * Last level pushed by VpnStatus through updateState, null before the first push. The OpenVPN
     * watchdogs and the connect button read it to tell whether the tunnel is up.
     */
    ConnectionStatus openVpnStatus;
    /**
     * Set true by a watchdog that saw the tunnel up; stop_timers and each watchdog's onFinish
     * reset it. Ikev2_Watchdog tests it so its connected UI runs once per attempt.
     */
    boolean isVpnConnected;
    /**
     * Drives only the "Connecting" text, apart from the watchdog, so on_engine_connected can end
     * the watchdog while the watchdog's tick cancels this timer.
     */
    CountDownTimer timer_connecting;
    /**
     * Holds the watchdog of the current attempt; on_engine_connected cancels it and sets it to
     * null, after which stop_timers skips it.
     */
    CountDownTimer watchdog;
    SharedPreferences sharedPreferences;
    Country_Flag_Picker countryFlagPicker;

    /**
     * Registered in onCreateView and unregistered in onDestroyView by the same instance, so these
     * must stay single final fields; a new instance would not unregister the old one.
     */
    private final BroadcastReceiver server_receiver = new Server_Receiver(this);
    private final BroadcastReceiver auto_server_receiver = new Auto_Server_Receiver(this);
    /**
     * Handles "custom-messages": ValueId2 names the country to show, and IKEv2 starts only when
     * protocol_value2 is exactly "ikev2", whether or not the country lookup succeeded.
     */
    private final BroadcastReceiver ikev2_server_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String value = intent.getStringExtra("ValueId2");
            if (value != null && value.length() > 0) {
                show_server(value);
                // show_server has already drawn the fallback flag for an unknown name, so this
                // toast is the only sign the name was not found.
                if (selected_country == null) {
                    Toast.makeText(context, "Cant Connect , Please Try Again..!!", Toast.LENGTH_SHORT).show();
                }
            }
            // The literal comes first, so a missing extra is simply false instead of a
            // NullPointerException.
            if ("ikev2".equals(intent.getStringExtra("protocol_value2"))) {
                ikev2_connection();
            }
        }
    };

    /**
     * Bound in onCreateView with BIND_AUTO_CREATE, so this callback fires once the OpenVPN service
     * exists, before or after the view is shown.
     */
    private final ServiceConnection openvpn_connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast needs the service's own LocalBinder, so this only works for an in-process
            // bind.
            openvpn_service = ((OpenVPNService.LocalBinder) service).getService();
            // Settings' auto-connect switch: connect as soon as the engine is there
            if (Constant.isEnableAutoConnect && openVpnStatus != ConnectionStatus.LEVEL_CONNECTED
                    && !VpnProfileControlActivity.isConnected() && activity != null) {
                perform_connection(activity);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            openvpn_service = null;
        }
    };

    private final ServiceConnection strongswan_connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Registration has to wait for the binder, so stateChanged callbacks only start after
            // this point.
            strongswam_service = ((VpnStateService.LocalBinder) service).getService();
            strongswam_service.registerListener(Home_Screen.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            strongswam_service = null;
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_screen, container, false);
        // Same file that perform_connection reads, so the radio choice saved below applies to the
        // next connect.
        sharedPreferences = activity.getSharedPreferences("DATA", Context.MODE_PRIVATE);
        flag_icon = view.findViewById(R.id.flag_icon);
        server_country = view.findViewById(R.id.server_country);
        text_status = view.findViewById(R.id.text_status);
        home_fragment_icon = view.findViewById(R.id.home_fragment_icon);
        // Only used here to map a country name to its flag resource.
        countryFlagPicker = new Country_Flag_Picker.Builder().with(activity).listener(this).build();

        // Until a server broadcast arrives, the screen shows the stored best server, if one was
        // saved.
        api_response_pojo bestServer = shared_prefrence.getBestServer_after_calculation();
        if (bestServer != null) {
            show_server(bestServer.getCountry());
        }

        // the protocol buttons' ids are the tab_name values that the server list reads back
        RadioGroup protocol_group = view.findViewById(R.id.protocol_group);
        // getIdentifier turns the stored name back into a view id; perform_connection compares the
        // same names: udp_connection, tcp_connection, ikev2_connected, and treats anything else as
        // auto.
        protocol_group.check(getResources().getIdentifier(
                sharedPreferences.getString("tab_name", "auto_connected"), "id", activity.getPackageName()));
        // The entry name is stored rather than the numeric id, which is not guaranteed to stay the
        // same across builds.
        protocol_group.setOnCheckedChangeListener((group, checkedId) -> sharedPreferences.edit()
                .putString("tab_name", getResources().getResourceEntryName(checkedId)).apply());

        // Order matters: IKEv2 is tested first, then OpenVPN by the watchdog flag or the last
        // engine level; only when neither is up does a tap connect. Example: openVpnStatus
        // LEVEL_CONNECTED with isVpnConnected false still disconnects.
        home_fragment_icon.setOnClickListener(v -> {
            if (VpnProfileControlActivity.isConnected()) {
                // The IKEv2 stop goes through the activity's DISCONNECT action, not through the
                // bound strongSwan service.
                startActivity(new Intent(activity, VpnProfileControlActivity.class)
                        .setAction(VpnProfileControlActivity.DISCONNECT));
                show_disconnected();
            } else if (isVpnConnected || openVpnStatus == ConnectionStatus.LEVEL_CONNECTED) {
                // Marks the profile disconnected and then asks the management interface to stop;
                // with no service or interface only the profile flag and the screen change.
                ProfileManager.setConntectedVpnProfileDisconnected(activity);
                if (openvpn_service != null && openvpn_service.getManagement() != null) {
                    openvpn_service.getManagement().stopVPN(false);
                }
                show_disconnected();
            } else {
                perform_connection(activity);
            }
        });
        view.findViewById(R.id.change_server).setOnClickListener(v ->
                startActivity(new Intent(activity, Change_Server.class)));

        // Everything added from here on is removed in onDestroyView; anything new registered here
        // needs its removal there, or an old instance keeps getting events after the view is gone.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
        broadcastManager.registerReceiver(server_receiver, new IntentFilter("custom-message"));
        broadcastManager.registerReceiver(ikev2_server_receiver, new IntentFilter("custom-messages"));
        broadcastManager.registerReceiver(auto_server_receiver, new IntentFilter("custom-messages_server_ovpn"));
        VpnStatus.addStateListener(this);
        // The START_SERVICE action travels with the bind intent; once bound, openvpn_connection
        // may auto-connect.
        activity.bindService(new Intent(activity, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE),
                openvpn_connection, Context.BIND_AUTO_CREATE);
        activity.bindService(new Intent(activity, VpnStateService.class), strongswan_connection, Context.BIND_AUTO_CREATE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // set by the server list before it closes, so that an ad shows on the way back
        if (load_add_once) {
            load_add_once = false;
            // Cleared before showing, so a second resume shows nothing until the flag is set
            // again.
            showInterstitial();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors onCreateView step for step, removing receivers, listeners and both bindings.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
        broadcastManager.unregisterReceiver(server_receiver);
        broadcastManager.unregisterReceiver(ikev2_server_receiver);
        broadcastManager.unregisterReceiver(auto_server_receiver);
        VpnStatus.removeStateListener(this);
        // The strongSwan listener exists only if that service connection had completed.
        if (strongswam_service != null) {
            strongswam_service.unregisterListener(this);
        }
        activity.unbindService(openvpn_connection);
        activity.unbindService(strongswan_connection);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Later callbacks see null here and skip their screen updates.
        activity = null;
    }

    /**
     * Maps a country name to its flag through this fragment's picker and updates both views;
     * selected_country ends null for an unknown name.
     */
    void show_server(String country) {
        selected_country = countryFlagPicker.getCountryByName(country);
        if (selected_country == null) {
            // Unknown names fall back to the America flag and "United States" text, although the
            // server that connects is unchanged.
            flag_icon.setImageBitmap(decodeSampledBitmapFromResource(getResources(), R.drawable.america, 50, 50));
            server_country.setText("United States");
        } else {
            flag_icon.setImageBitmap(decodeSampledBitmapFromResource(getResources(), selected_country.getFlag(), 50, 50));
            server_country.setText(country);
        }
    }

    /**
     * Connects with the protocol that "DATA" tab_name names; auto takes OpenVPN over UDP when the
     * server lists UDP ports, else TCP.
     */
    public void perform_connection(Activity activity) {
        // Reads the preference fresh on each call through the given activity. Example:
        // "ikev2_connected" goes to ikev2_connection; "auto_connected", or any name not listed,
        // takes the auto branch below.
        String tab_name = activity.getSharedPreferences("DATA", Context.MODE_PRIVATE)
                .getString("tab_name", "auto_connected");
        if (tab_name.equals("udp_connection")) {
            udp_connection();
        } else if (tab_name.equals("tcp_connection")) {
            tcp_connection();
        } else if (tab_name.equals("ikev2_connected")) {
            ikev2_connection();
        } else {
            api_response_pojo server = chosen_server();
            // Example: ovpnUdpPorts [1194] picks UDP; a null or empty list, or no server at all,
            // picks TCP.
            if (server != null && server.ovpnUdpPorts != null && !server.ovpnUdpPorts.isEmpty()) {
                udp_connection();
            } else {
                tcp_connection();
            }
        }
    }

    public void udp_connection() {
        // 20000 ms with 1000 ms ticks: about twenty status checks before the watchdog gives up.
        openvpn_connection("udp", new Udp_Watchdog(this, 20000, 1000));
    }

    public void tcp_connection() {
        openvpn_connection("tcp", new Tcp_Watchdog(this, 20000, 1000));
    }

    /**
     * The best server as stored, with its ports from the cached server list.
     */
    private api_response_pojo chosen_server() {
        api_response_pojo bestServer = shared_prefrence.getBestServer_after_calculation();
        ArrayList<api_response_pojo> servers = shared_prefrence.getAllServers();
        if (bestServer != null && servers != null) {
            for (api_response_pojo server : servers) {
                // Matching is by server IP. With no match, or no cached list, the stored best
                // server is returned as is, possibly without port lists; a null result means no
                // server was saved.
                if (bestServer.getServer_ip().equals(server.getServer_ip())) {
                    return server;
                }
            }
        }
        return bestServer;
    }

    /**
     * Builds the client config from the stored "vpn_cert" for the chosen server and a port of
     * the protocol, and starts the engine with it under the watchdog.
     */
    private void openvpn_connection(String protocol, CountDownTimer new_watchdog) {
        api_response_pojo server = chosen_server();
        // With no server or no bound engine nothing happens at all: no status text, no watchdog.
        if (server == null || openvpn_service == null) {
            return;
        }
        // A null or empty list later leaves the port off the remote line.
        ArrayList<String> ports = protocol.equals("udp") ? server.ovpnUdpPorts : server.ovpnTcpPorts;
        String config = new String(Base64.decode(sharedPreferences.getString("vpn_cert", ""), Base64.DEFAULT),
                StandardCharsets.UTF_8).replaceAll("(?m)^(remote|proto) .*$", "")
                + "\nremote " + server.getServer_ip() + (ports == null || ports.isEmpty() ? "" : " " + ports.get(0))
                + "\nproto " + protocol + "\n";
        // The watchdog is in place before the engine starts, so an early LEVEL_CONNECTED callback
        // finds one to end.
        show_connecting(new_watchdog);
        openvpn_service.startVPN(config);
    }

    private void ikev2_connection() {
        api_response_pojo server = chosen_server();
        if (server == null) {
            return;
        }
        show_connecting(new Ikev2_Watchdog(this, 20000, 1000));
        Intent intent = new Intent(activity, VpnProfileControlActivity.class);
        intent.setAction(VpnProfileControlActivity.START_PROFILE);
        // Only the server IP travels to the IKEv2 side, under the "Best_server_Strong_Swan" extra.
        intent.putExtra("Best_server_Strong_Swan", server.getServer_ip());
        startActivity(intent);
    }

    /**
     * Cancels both timers of the last attempt so their onFinish cannot stop or reset a new one.
     */
    private void stop_timers() {
        if (watchdog != null) {
            watchdog.cancel();
        }
        if (timer_connecting != null) {
            timer_connecting.cancel();
        }
        // A new attempt thus starts as not connected, which the once-only test in Ikev2_Watchdog
        // relies on.
        isVpnConnected = false;
    }

    private void show_connecting(CountDownTimer new_watchdog) {
        // Clears the previous attempt first, so two watchdogs never run at once through these
        // fields.
        stop_timers();
        timer_connecting = new CountDownTimer(20000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Index = millisUntilFinished / 500 % 4. Example: 19500 gives 3, no dots; 19000
                // gives 2, "."; 18500 gives 1, ".."; 18000 gives 0, "..."; then it repeats.
                text_status.setText("Connecting" + "...".substring((int) (millisUntilFinished / 500 % 4)));
            }

            @Override
            public void onFinish() {
                text_status.setText("Tap To Connect");
            }
        }.start();
        // start returns the same timer, so the field holds the running watchdog.
        watchdog = new_watchdog.start();
    }

    private void show_disconnected() {
        // Cancels timers and flag first, so a pending watchdog timeout cannot show the dialog
        // after a user disconnect.
        stop_timers();
        Glide.with(activity).load(R.drawable.vpn_disconnected_icon)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(home_fragment_icon);
        text_status.setText("Tap To Connect");
    }

    /**
     * The engine reports the tunnel up: the watchdog's check runs at once and the watchdog ends,
     * so that its timeout no longer stops the tunnel.
     */
    private void on_engine_connected() {
        // onTick(0) runs the watchdog's connected check at once instead of waiting up to 1000 ms;
        // it must come before cancel, and it is a no-op for a watchdog whose check fails.
        if (watchdog != null) {
            watchdog.onTick(0);
            watchdog.cancel();
            watchdog = null;
        }
    }

    @Override
    public void updateState(ConnectionStatus level) {
        // Stored before on_engine_connected, because the OpenVPN watchdogs' onTick reads this
        // field.
        openVpnStatus = level;
        if (level == ConnectionStatus.LEVEL_CONNECTED) {
            on_engine_connected();
        }
    }

    @Override
    public void stateChanged() {
        // This callback carries no state, so the IKEv2 status is read from
        // VpnProfileControlActivity.
        if (VpnProfileControlActivity.isConnected()) {
            on_engine_connected();
        }
    }

    @Override
    public void onSelectCountry(Country_Names country) {
    }

    public static void showInterstitial() {
        // Shows nothing when the cache holds no ad.
        if (Cache_Adds.getInstance().containsAd()) {
            Cache_Adds.getInstance().getAd().show();
        }
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        // Every flag on this screen is decoded at 50 by 50 through the adapter's helper.
        return free_server_adapter.decodeSampledBitmapFromResource(res, resId, reqWidth, reqHeight);
    }

    /**
     * Handles "custom-message": ValueId names the country to show, protocol_value chooses TCP or
     * UDP. It holds the fragment explicitly and checks its attachment before screen work.
     */
    static class Server_Receiver extends BroadcastReceiver {
        final Home_Screen homeScreen;

        Server_Receiver(Home_Screen home_Screen) {
            this.homeScreen = home_Screen;
        }

        @Override
        @SuppressLint({"SetTextI18n"})
        public void onReceive(Context context, Intent intent) {
            String value = intent.getStringExtra("ValueId");
            String protocol_value = intent.getStringExtra("protocol_value");
            if (value != null && value.length() > 0) {
                // Looks the name up through the server list screen's static picker, not this
                // fragment's.
                this.homeScreen.selected_country = Change_Server.countryFlagPickerScreen.getCountryByName(value);
                if (this.homeScreen.selected_country == null) {
                    Toast.makeText(context, "Cant Connect , Please Try Again..!!", Toast.LENGTH_SHORT).show();
                    // For an unknown country the running OpenVPN tunnel is stopped and the
                    // fallback flag shown, only while attached; execution still goes on to the
                    // protocol branch below.
                    if (!(this.homeScreen.activity == null || !this.homeScreen.isAdded())) {
                        ProfileManager.setConntectedVpnProfileDisconnected(this.homeScreen.activity);
                        if (!(this.homeScreen.openvpn_service == null || this.homeScreen.openvpn_service.getManagement() == null)) {
                            this.homeScreen.openvpn_service.getManagement().stopVPN(false);
                        }
                        this.homeScreen.flag_icon.setImageBitmap(Home_Screen.decodeSampledBitmapFromResource(this.homeScreen.activity.getResources(), R.drawable.america, 50, 50));
                        this.homeScreen.server_country.setText("United States");
                    }
                } else if (!(this.homeScreen.activity == null || !this.homeScreen.isAdded())) {
                    this.homeScreen.flag_icon.setImageBitmap(Home_Screen.decodeSampledBitmapFromResource(this.homeScreen.activity.getResources(), this.homeScreen.selected_country.getFlag(), 50, 50));
                    this.homeScreen.server_country.setText("" + value);
                }
            }
            if (protocol_value == null) {
                return;
            }
            // matches needs the whole string to be "tcp"; "TCP", or any other value, takes the UDP
            // branch.
            if (protocol_value.matches("tcp")) {
                // Either branch connects to chosen_server's stored best server, not the country
                // named in the broadcast.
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
                // Same stop-then-wait-500 ms pattern as TCP, then UDP.
                new Handler().postDelayed(() -> this.homeScreen.udp_connection(), 500);
            } else {
                this.homeScreen.udp_connection();
            }

        }
    }

    /**
     * Handles "custom-messages_server_ovpn": updates the country like Server_Receiver, but only
     * protocol "auto" connects, through perform_connection, so the saved tab_name still picks the
     * protocol.
     */
    static class Auto_Server_Receiver extends BroadcastReceiver {
        final Home_Screen homeScreen;

        Auto_Server_Receiver(Home_Screen home_Screen) {
            this.homeScreen = home_Screen;
        }

        @Override
        @SuppressLint({"SetTextI18n"})
        public void onReceive(Context context, Intent intent) {
            String value = intent.getStringExtra("ValueId_ovpn");
            String protocol_value = intent.getStringExtra("protocol_value_vpn");
            if (value != null && value.length() > 0) {
                // Same lookup and fallback as Server_Receiver, with its own extra names.
                this.homeScreen.selected_country = Change_Server.countryFlagPickerScreen.getCountryByName(value);
                if (this.homeScreen.selected_country == null) {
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
                    this.homeScreen.flag_icon.setImageBitmap(Home_Screen.decodeSampledBitmapFromResource(this.homeScreen.activity.getResources(), this.homeScreen.selected_country.getFlag(), 50, 50));
                    this.homeScreen.server_country.setText("" + value);
                }
            }
            if (protocol_value == null) {
                return;
            }
            // Any other protocol, or a detached fragment, changes only the displayed country.
            if (protocol_value.matches("auto") && this.homeScreen.activity != null) {
                // When IKEv2 is up, a disconnect is sent to CharonVpnService and the only reconnect is
                // scheduled after 1000 ms.
                if (VpnProfileControlActivity.isConnected()) {
                    if (VpnProfileControlActivity.mService != null) {
                        // The DISCONNECT action is sent to CharonVpnService directly, and only
                        // when VpnProfileControlActivity holds a service.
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

    /**
     * Polls each second whether OpenVPN reports LEVEL_CONNECTED; on_engine_connected ends it
     * early, and if it runs all 20 s onFinish treats the attempt as failed.
     */
    static class Udp_Watchdog extends CountDownTimer {
        final Home_Screen homeScreen;

        Udp_Watchdog(Home_Screen home_Screen, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.homeScreen = home_Screen;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Reads as: status is non-null and equals LEVEL_CONNECTED.
            if (!(this.homeScreen.openVpnStatus == null || !this.homeScreen.openVpnStatus.equals(ConnectionStatus.LEVEL_CONNECTED))) {
                this.homeScreen.isVpnConnected = true;
                if (this.homeScreen.activity != null && this.homeScreen.isAdded()) {
                    // View changes are posted with runOnUiThread, so this check may run on
                    // whatever thread calls onTick.
                    this.homeScreen.activity.runOnUiThread(() -> onConnected());
                }
            }
        }

        @Override
        public void onFinish() {
            // Reset before the attachment check, so the flag is cleared even when the screen is
            // gone.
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

            // Ends the "Connecting" animation so its own onFinish cannot overwrite the connected
            // text.
            if (this.homeScreen.timer_connecting != null)
                this.homeScreen.timer_connecting.cancel();
            if (this.homeScreen.activity != null && this.homeScreen.isAdded()) {
                this.homeScreen.text_status.setText(R.string.state_connected);
                Home_Screen.showInterstitial();
            }
        }

        private void onTimeout() {
            // Marks the profile disconnected first; stopping and the dialog need the management
            // interface, so without one no dialog appears.
            ProfileManager.setConntectedVpnProfileDisconnected(this.homeScreen.activity);
            if (this.homeScreen.openvpn_service != null && this.homeScreen.openvpn_service.getManagement() != null) {
                this.homeScreen.openvpn_service.getManagement().stopVPN(false);
                if (this.homeScreen.activity != null && this.homeScreen.isAdded()) {
                    Dialog dialog = new Dialog(this.homeScreen.activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.cant_connect);
                    Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    Button retry = dialog.findViewById(R.id.ok_btn);
                    dialog.setCancelable(true);
                    // A dialog on a finishing activity is not shown, but the retry listener is
                    // still set.
                    if (!this.homeScreen.activity.isFinishing()) {
                        dialog.show();
                    }
                    // The button only resets the icon and closes the dialog; it does not start a
                    // new attempt.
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
            // Each load is guarded, since Glide needs a live activity and the fragment may have
            // detached.
            if (this.homeScreen.activity != null && this.homeScreen.isAdded() && !this.homeScreen.activity.isFinishing()) {
                Glide.with(this.homeScreen.activity).load(R.drawable.vpn_connected_icon).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(this.homeScreen.home_fragment_icon);
                Home_Screen.showInterstitial();
            }

        }
    }

    /**
     * Polls each second whether IKEv2 is up. Unlike the OpenVPN watchdogs it changes views
     * directly and tests isVpnConnected, so its connected UI runs once per attempt.
     */
    static class Ikev2_Watchdog extends CountDownTimer {
        final Home_Screen homeScreen;

        Ikev2_Watchdog(Home_Screen home_Screen, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.homeScreen = home_Screen;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Setting the flag here stops later ticks, including the onTick(0) from stateChanged,
            // from repeating the work.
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

        @Override
        public void onFinish() {
            this.homeScreen.isVpnConnected = false;
            if (this.homeScreen.activity != null && this.homeScreen.isAdded()) {
                // The disconnect uses the bound strongSwan state service; when it is not bound,
                // only the dialog and icon change.
                if (this.homeScreen.strongswam_service != null) {
                    this.homeScreen.strongswam_service.disconnect();
                }
                if (this.homeScreen.activity != null && this.homeScreen.isAdded()) {
                    Dialog dialog = new Dialog(this.homeScreen.activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.cant_connect);
                    Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    Button retry = dialog.findViewById(R.id.ok_btn);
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
                    // The icon resets right away, whether or not the dialog showed.
                    if (!this.homeScreen.activity.isFinishing()) {
                        Glide.with(this.homeScreen.activity).load(R.drawable.vpn_disconnected_icon).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(this.homeScreen.home_fragment_icon);
                    }
                }
            }
        }
    }

    /**
     * TCP twin of Udp_Watchdog: same LEVEL_CONNECTED test and 20 s limit, with the connected and
     * timeout work written inline.
     */
    static class Tcp_Watchdog extends CountDownTimer {
        final Home_Screen homeScreen;

        Tcp_Watchdog(Home_Screen home_Screen, long millisInFuture, long countDownInterval) {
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
                        // Cancelling ends the animation before the connected text is set, so the
                        // text stays.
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
            // Reset before the attachment check, matching Udp_Watchdog.
            this.homeScreen.isVpnConnected = false;
            if (this.homeScreen.activity != null && this.homeScreen.isAdded()) {
                this.homeScreen.activity.runOnUiThread(() -> {
                    // Everything below runs on the UI thread, including the stop call.
                    ProfileManager.setConntectedVpnProfileDisconnected(this.homeScreen.activity);
                    if (this.homeScreen.openvpn_service != null && this.homeScreen.openvpn_service.getManagement() != null) {
                        this.homeScreen.openvpn_service.getManagement().stopVPN(false);
                        if (this.homeScreen.activity != null && this.homeScreen.isAdded()) {
                            Dialog dialog = new Dialog(this.homeScreen.activity);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.cant_connect);
                            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            Button retry = dialog.findViewById(R.id.ok_btn);
                            dialog.setCancelable(true);
                            if (!this.homeScreen.activity.isFinishing()) {
                                dialog.show();
                                // Unlike Udp_Watchdog's timeout, this also puts back the idle icon
                                // and "Tap To Connect" text, but only when the dialog is shown.
                                Glide.with(this.homeScreen.activity).load(R.drawable.vpn_disconnected_icon).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(this.homeScreen.home_fragment_icon);
                                this.homeScreen.text_status.setText("Tap To Connect");
                            }
                            // Retry only closes the dialog; it does not start a new attempt.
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
}
