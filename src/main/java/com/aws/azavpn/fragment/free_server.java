/*
 * Shows the VPN server list in a RecyclerView and keeps it current. When the view is inflated,
 * init_list picks the list and the cached best server. The list is the cached copy from
 * shared_prefrence when it is non-empty, otherwise the static response_model_from_api shared with
 * the background API service. init_list attaches a free_server_adapter right away only while a VPN
 * is up, and otherwise defers to show_Server_list_Free, which attaches one with a freshly built
 * country picker. While the fragment is resumed, a local broadcast with action "free_servers"
 * brings a new list and best server, which replace the adapter and close the sync dialog of
 * Change_Server.
 */
package com.aws.azavpn.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aws.azavpn.Activity.Change_Server_Module.Change_Server;
import com.aws.azavpn.R;
import com.aws.azavpn.adapter.free_server_adapter;
import com.aws.azavpn.cache.shared_prefrence;
import com.aws.azavpn.ikev2_connect.VpnProfileControlActivity;
import com.aws.azavpn.pojo.api_response_pojo;
import com.mukesh.countrypicker.Country_Flag_Picker;
import com.mukesh.countrypicker.Country_Names;
import com.mukesh.countrypicker.listeners.Country_Picker_Listener_Interface;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;

import static com.aws.azavpn.Background_Service.Api_Response_Service.response_model_from_api;

public class free_server extends Fragment implements Country_Picker_Listener_Interface {
    /**
     * Country picker handed to every adapter this fragment builds; it stays null until
     * show_Server_list_Free or the broadcast receiver creates one, so an adapter built earlier in
     * init_list receives null.
     */
    public Country_Flag_Picker countryFlagPickerScreen;
    /**
     * Host activity captured in onAttach; the broadcast receiver only rebinds the list when this
     * is non-null, so a host that is not a FragmentActivity never gets refreshed.
     */
    public FragmentActivity free_servers_activity;
    public RecyclerView change_server_Recyclerview;
    View view;
    SharedPreferences sharedPreferences;
    String best_server_city;
    /**
     * Best server passed to each adapter; init_list sets it to an empty api_response_pojo and
     * replaces it with the cached calculated best server when one exists.
     */
    api_response_pojo bestServer;
    free_server_adapter free_server_adapter;
    Typeface Typeface1;
    Typeface Typeface2;
    Country_Names selected_country;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity)
            this.free_servers_activity = (FragmentActivity) context;
    }

    /**
     * The arguments are an empty Bundle; nothing in this class reads them.
     */
    public static free_server newInstance() {
        free_server fragment = new free_server();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.free_servers, container, false);
        change_server_Recyclerview = view.findViewById(R.id.recyclerView);
        if (getActivity() != null) {
            sharedPreferences = getActivity().getSharedPreferences("DATA", Context.MODE_PRIVATE);
        }
        // init_list must come first because it sets bestServer, and show_Server_list_Free does
        // nothing while bestServer is null. When no VPN is detected, init_list has already called
        // show_Server_list_Free, so it runs twice and the second call replaces the adapter with a
        // new one.
        init_list();
        show_Server_list_Free();
        return view;
    }

    /**
     * A non-empty cached list overwrites the static response_model_from_api, so the cache wins
     * over whatever the API service last stored; otherwise the static list is kept and only its
     * size is logged.
     */
    private void init_list() {
        if (shared_prefrence.getAllServers() != null) {

            if (!shared_prefrence.getAllServers().isEmpty() && !shared_prefrence.getAllServers().equals("")) {
                response_model_from_api = shared_prefrence.getAllServers();
            } else {
                if (response_model_from_api != null && !response_model_from_api.isEmpty()) {
                    Log.d("Response_model", "" + response_model_from_api.size());
                }
            }
        } else {
            if (response_model_from_api != null && !response_model_from_api.isEmpty()) {
                Log.d("Response_model_2", "" + response_model_from_api.size());
            }
        }
        // Starts as an empty object so show_Server_list_Free and the adapter get a non-null best
        // server even when none has been calculated.
        bestServer = new api_response_pojo();
        try {
            if (getActivity() != null) {
                if (shared_prefrence.getBestServer_after_calculation() != null) {
                    bestServer = shared_prefrence.getBestServer_after_calculation();
                    best_server_city = bestServer.getCity();

                    // Fonts are loaded only when the cached best server has a city; a null city
                    // leaves them unset.
                    if (best_server_city != null) {
                        Log.d(getClass().getSimpleName() + ":Lowest", best_server_city);
                        Log.d(getClass().getSimpleName() + ":" + "BestServerIP", bestServer.getCity());
                        Typeface1 = Typeface.createFromAsset(getActivity().getAssets(), "quicksand_medium.ttf");
                        Typeface2 = Typeface.createFromAsset(getActivity().getAssets(), "quicksand_medium.ttf");

                    }
                }
            }
        } catch (NullPointerException e) {
            // A NullPointerException from the cache lookup or the assets shows its message as a
            // toast instead of crashing; bestServer keeps whatever value it had reached.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        // A connection counts as up when the bound VPN state service reports CONNECTED without
        // error, or, as a fallback, when a tunnel-like network interface is up; both paths build
        // the same adapter.
        if (VpnProfileControlActivity.isConnected()) {
            free_server_adapter = new free_server_adapter(getActivity(), response_model_from_api, countryFlagPickerScreen, bestServer);
            change_server_Recyclerview.setLayoutManager(new LinearLayoutManager(getActivity()));
            ViewCompat.setNestedScrollingEnabled(change_server_Recyclerview, false);
            change_server_Recyclerview.setAdapter(free_server_adapter);
            if (free_server_adapter != null) {
                free_server_adapter.notifyDataSetChanged();
                change_server_Recyclerview.invalidate();
            }
        } else {

            if (check_if_vpn_connected()) {
                free_server_adapter = new free_server_adapter(getActivity(), response_model_from_api, countryFlagPickerScreen, bestServer);
                change_server_Recyclerview.setLayoutManager(new LinearLayoutManager(getActivity()));
                ViewCompat.setNestedScrollingEnabled(change_server_Recyclerview, false);
                change_server_Recyclerview.setAdapter(free_server_adapter);
                if (free_server_adapter != null) {
                    free_server_adapter.notifyDataSetChanged();
                    change_server_Recyclerview.invalidate();
                }
            } else {
                // show all free servers
                show_Server_list_Free();

            }
        }
    }

    /**
     * Scans the network interfaces and returns true at the first one that is up and whose name
     * contains tun, ppp or pptp, so an up interface named tun0 gives true. It returns false when
     * no name matches or when enumeration throws SocketException; being static, it needs no
     * fragment state.
     */
    public static boolean check_if_vpn_connected() {
        String iface = "";
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp())
                    iface = networkInterface.getName();
                Log.d("DEBUG", "IFACE NAME: " + iface);
                if (iface != null && (iface.contains("tun") || iface.contains("ppp") || iface.contains("pptp"))) {
                    return true;
                }
            }
        } catch (SocketException e1) {
            e1.printStackTrace();
        }
        return false;
    }

    @Override
    public void onSelectCountry(Country_Names country) {

    }

    /**
     * Builds a new country picker with this fragment as listener, then an adapter over
     * response_model_from_api. Nothing is shown when there is no activity, bestServer is null or
     * the static list is null. An empty static list is refilled from the cache, and if the cache
     * is also empty or null the RecyclerView keeps its previous adapter.
     */
    private void show_Server_list_Free() {
        if (getActivity() != null) {
            countryFlagPickerScreen = new Country_Flag_Picker.Builder().with(getActivity()).listener(this).build();
            selected_country = countryFlagPickerScreen.getCountryByName("");
            if (bestServer != null && response_model_from_api != null) {
                if (response_model_from_api.size() == 0) {
                    response_model_from_api = shared_prefrence.getAllServers();
                    if (response_model_from_api != null && !response_model_from_api.isEmpty()) {
                        Log.d("response_model__1", "" + response_model_from_api.size());
                        free_server_adapter = new free_server_adapter(getActivity(), response_model_from_api, countryFlagPickerScreen, bestServer);
                        change_server_Recyclerview.setLayoutManager(new LinearLayoutManager(getActivity()));
                        ViewCompat.setNestedScrollingEnabled(change_server_Recyclerview, false);
                        if (free_server_adapter != null) {
                            change_server_Recyclerview.setAdapter(free_server_adapter);
                            free_server_adapter.notifyDataSetChanged();
                            change_server_Recyclerview.invalidate();
                        }
                    }
                } else {
                    Log.d("response_model__2", "" + response_model_from_api.size());
                    free_server_adapter = new free_server_adapter(getActivity(), response_model_from_api, countryFlagPickerScreen, bestServer);
                    change_server_Recyclerview.setLayoutManager(new LinearLayoutManager(getActivity()));
                    ViewCompat.setNestedScrollingEnabled(change_server_Recyclerview, false);
                    if (free_server_adapter != null) {
                        change_server_Recyclerview.setAdapter(free_server_adapter);
                        free_server_adapter.notifyDataSetChanged();
                        change_server_Recyclerview.invalidate();
                    }
                }
            }
        }
    }

    /**
     * Receives refreshed data from local broadcasts with action free_servers. The extras feed a
     * new picker and adapter only; the static response_model_from_api and the bestServer field are
     * left as they were.
     */
    private BroadcastReceiver refreshServerBroadcastListener_free_Server = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("free_servers")) {

                // update server list
                if (getActivity() != null) {
                    if (getActivity() != null) {
                        // The broadcast must carry extras: allServers as a parcelable list and
                        // bestServer as a single api_response_pojo.
                        ArrayList<api_response_pojo> all_servers = intent.getExtras().getParcelableArrayList("allServers");
                        api_response_pojo best_server = (api_response_pojo) intent.getExtras().get("bestServer");
                        countryFlagPickerScreen = new Country_Flag_Picker.Builder().with(getActivity()).listener(free_server.this).build();
                        free_server_adapter = new free_server_adapter(getActivity(), all_servers, countryFlagPickerScreen, best_server);
                        // The adapter is attached only while the fragment is added and onAttach
                        // captured a FragmentActivity, so a broadcast arriving while detached does
                        // not touch the view.
                        if (free_servers_activity != null && isAdded()) {
                            if (change_server_Recyclerview != null) {
                                change_server_Recyclerview.setLayoutManager(new LinearLayoutManager(getActivity()));
                                ViewCompat.setNestedScrollingEnabled(change_server_Recyclerview, false);
                                change_server_Recyclerview.setNestedScrollingEnabled(false);
                                change_server_Recyclerview.setAdapter(free_server_adapter);
                            }
                            if (free_server_adapter != null) {
                                free_server_adapter.notifyDataSetChanged();
                            }
                            // A refresh also closes the sync dialog opened from Change_Server and
                            // hides its progress view, both reached through static fields of that
                            // class.
                            if (Change_Server.dialog_sync != null && Change_Server.dialog_sync.isShowing()) {
                                Change_Server.dialog_sync.dismiss();
                                Change_Server.progress_sync_again.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // The receiver is live only between onResume and onPause, so refresh broadcasts sent
            // while the fragment is paused are not delivered here.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshServerBroadcastListener_free_Server, new IntentFilter("free_servers"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshServerBroadcastListener_free_Server);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshServerBroadcastListener_free_Server);
        }
    }
}
