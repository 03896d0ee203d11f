package com.aws.azavpn.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aws.azavpn.Activity.Change_Server_Module.Change_Server;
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

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.matrixvpn.strongswan.logic.VpnStateService;

/**
 * The main screen: the chosen server, the protocol choice ("DATA" tab_name) and the connect
 * button, which starts or stops the OpenVPN or IKEv2 tunnel.
 */
public class Home_Screen extends Fragment implements VpnStatus.StateListener,
        VpnStateService.VpnStateListener, Country_Picker_Listener_Interface {
    public static boolean load_add_once;
    Activity activity;
    Country_Names countryNamesNames;
    OpenVPNService openvpn_service;
    VpnStateService strongswam_service;
    ImageView flag_icon, home_fragment_icon;
    TextView server_country, text_status;
    ConnectionStatus openVpnStatus;
    boolean isVpnConnected;
    CountDownTimer timer_connecting;
    CountDownTimer watchdog;
    SharedPreferences sharedPreferences;
    Country_Flag_Picker countryFlagPicker;

    private final BroadcastReceiver server_receiver = new Home_Screen$2(this);
    private final BroadcastReceiver auto_server_receiver = new Home_Screen$4(this);
    private final BroadcastReceiver ikev2_server_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String value = intent.getStringExtra("ValueId2");
            if (value != null && value.length() > 0) {
                show_server(value);
                if (countryNamesNames == null) {
                    Toast.makeText(context, "Cant Connect , Please Try Again..!!", Toast.LENGTH_SHORT).show();
                }
            }
            if ("ikev2".equals(intent.getStringExtra("protocol_value2"))) {
                ikev2_connection();
            }
        }
    };

    private final ServiceConnection openvpn_connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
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
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_screen, container, false);
        sharedPreferences = activity.getSharedPreferences("DATA", Context.MODE_PRIVATE);
        flag_icon = view.findViewById(R.id.flag_icon);
        server_country = view.findViewById(R.id.server_country);
        text_status = view.findViewById(R.id.text_status);
        home_fragment_icon = view.findViewById(R.id.home_fragment_icon);
        countryFlagPicker = new Country_Flag_Picker.Builder().with(activity).listener(this).build();

        api_response_pojo bestServer = shared_prefrence.getBestServer_after_calculation();
        if (bestServer != null) {
            show_server(bestServer.getCountry());
        }

        // the protocol buttons' ids are the tab_name values that the server list reads back
        RadioGroup protocol_group = view.findViewById(R.id.protocol_group);
        protocol_group.check(getResources().getIdentifier(
                sharedPreferences.getString("tab_name", "auto_connected"), "id", activity.getPackageName()));
        protocol_group.setOnCheckedChangeListener((group, checkedId) -> sharedPreferences.edit()
                .putString("tab_name", getResources().getResourceEntryName(checkedId)).apply());

        home_fragment_icon.setOnClickListener(v -> {
            if (VpnProfileControlActivity.isConnected()) {
                startActivity(new Intent(activity, VpnProfileControlActivity.class)
                        .setAction(VpnProfileControlActivity.DISCONNECT));
                show_disconnected();
            } else if (isVpnConnected || openVpnStatus == ConnectionStatus.LEVEL_CONNECTED) {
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

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
        broadcastManager.registerReceiver(server_receiver, new IntentFilter("custom-message"));
        broadcastManager.registerReceiver(ikev2_server_receiver, new IntentFilter("custom-messages"));
        broadcastManager.registerReceiver(auto_server_receiver, new IntentFilter("custom-messages_server_ovpn"));
        VpnStatus.addStateListener(this);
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
            showInterstitial();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
        broadcastManager.unregisterReceiver(server_receiver);
        broadcastManager.unregisterReceiver(ikev2_server_receiver);
        broadcastManager.unregisterReceiver(auto_server_receiver);
        VpnStatus.removeStateListener(this);
        if (strongswam_service != null) {
            strongswam_service.unregisterListener(this);
        }
        activity.unbindService(openvpn_connection);
        activity.unbindService(strongswan_connection);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    void show_server(String country) {
        countryNamesNames = countryFlagPicker.getCountryByName(country);
        if (countryNamesNames == null) {
            flag_icon.setImageBitmap(decodeSampledBitmapFromResource(getResources(), R.drawable.america, 50, 50));
            server_country.setText("United States");
        } else {
            flag_icon.setImageBitmap(decodeSampledBitmapFromResource(getResources(), countryNamesNames.getFlag(), 50, 50));
            server_country.setText(country);
        }
    }

    /**
     * Connects with the protocol that "DATA" tab_name names; auto takes OpenVPN over UDP when the
     * server lists UDP ports, else TCP.
     */
    public void perform_connection(Activity activity) {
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
            if (server != null && server.ovpnUdpPorts != null && !server.ovpnUdpPorts.isEmpty()) {
                udp_connection();
            } else {
                tcp_connection();
            }
        }
    }

    public void udp_connection() {
        openvpn_connection("udp", new Home_Screen$7(this, 20000, 1000));
    }

    public void tcp_connection() {
        openvpn_connection("tcp", new Home_Screen$9(this, 20000, 1000));
    }

    /**
     * The best server as stored, with its ports from the cached server list.
     */
    private api_response_pojo chosen_server() {
        api_response_pojo bestServer = shared_prefrence.getBestServer_after_calculation();
        ArrayList<api_response_pojo> servers = shared_prefrence.getAllServers();
        if (bestServer != null && servers != null) {
            for (api_response_pojo server : servers) {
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
        if (server == null || openvpn_service == null) {
            return;
        }
        ArrayList<String> ports = protocol.equals("udp") ? server.ovpnUdpPorts : server.ovpnTcpPorts;
        String config = new String(Base64.decode(sharedPreferences.getString("vpn_cert", ""), Base64.DEFAULT),
                StandardCharsets.UTF_8).replaceAll("(?m)^(remote|proto) .*$", "")
                + "\nremote " + server.getServer_ip() + (ports == null || ports.isEmpty() ? "" : " " + ports.get(0))
                + "\nproto " + protocol + "\n";
        show_connecting(new_watchdog);
        openvpn_service.startVPN(config);
    }

    private void ikev2_connection() {
        api_response_pojo server = chosen_server();
        if (server == null) {
            return;
        }
        show_connecting(new Home_Screen$8(this, 20000, 1000));
        Intent intent = new Intent(activity, VpnProfileControlActivity.class);
        intent.setAction(VpnProfileControlActivity.START_PROFILE);
        intent.putExtra("Best_server_Strong_Swan", server.getServer_ip());
        startActivity(intent);
    }

    private void stop_timers() {
        if (watchdog != null) {
            watchdog.cancel();
        }
        if (timer_connecting != null) {
            timer_connecting.cancel();
        }
        isVpnConnected = false;
    }

    private void show_connecting(CountDownTimer new_watchdog) {
        stop_timers();
        timer_connecting = new CountDownTimer(20000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                text_status.setText("Connecting" + "...".substring((int) (millisUntilFinished / 500 % 4)));
            }

            @Override
            public void onFinish() {
                text_status.setText("Tap To Connect");
            }
        }.start();
        watchdog = new_watchdog.start();
    }

    private void show_disconnected() {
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
        if (watchdog != null) {
            watchdog.onTick(0);
            watchdog.cancel();
            watchdog = null;
        }
    }

    @Override
    public void updateState(ConnectionStatus level) {
        openVpnStatus = level;
        if (level == ConnectionStatus.LEVEL_CONNECTED) {
            on_engine_connected();
        }
    }

    @Override
    public void stateChanged() {
        if (VpnProfileControlActivity.isConnected()) {
            on_engine_connected();
        }
    }

    @Override
    public void onSelectCountry(Country_Names country) {
    }

    public static void showInterstitial() {
        if (Cache_Adds.getInstance().containsAd()) {
            Cache_Adds.getInstance().getAd().show();
        }
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        return free_server_adapter.decodeSampledBitmapFromResource(res, resId, reqWidth, reqHeight);
    }
}
