/*
 * Fetches the VPN server list and its settings from a remote endpoint, falls back to a cached list
 * or a bundled backup JSON, measures latency to each server and broadcasts the results. Work
 * starts in onStartCommand when the intent carries a user_case extra: case 1 runs a GET through
 * hit_api unless a VPN is already up, and any other case runs a POST refresh. Parsed servers
 * collect in the static response_model_from_api list, which multiThreadingPingAll pings in
 * parallel to find the lowest-latency server. When pinging completes, the best server and the full
 * list are written to preferences and sent in a local "free_servers" broadcast, and the service
 * stops itself. Along the way, AdMob IDs and IKEv2/OpenVPN credentials from the reply are copied
 * into Constant fields and the "DATA" preferences.
 */
package com.aws.azavpn.Background_Service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.aws.azavpn.Constant.Constant;
import com.aws.azavpn.cache.shared_prefrence;
import com.aws.azavpn.ikev2_connect.VpnProfileControlActivity;
import com.aws.azavpn.pojo.api_response_pojo;
import com.aws.azavpn.utils.PingUtil;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;

import de.blinkt.openvpn.core.OpenVPNService;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.matrixvpn.strongswan.logic.TrustedCertificateManager;
import org.matrixvpn.strongswan.logic.VpnStateService;

/**
 * Static fields outlive a single service instance, so a later instance sees the lists, scenario
 * and counter left by earlier runs.
 */
public class Api_Response_Service extends JobIntentService implements VpnStateService.VpnStateListener {

    /**
     * Loop index shared by both server-parsing loops; after a complete parse it equals the number
     * of servers read.
     */
    public static int serverIndex;
    api_response_pojo response_model;
    /**
     * Servers that get pinged, broadcast and cached; each fetch path clears or replaces this list,
     * so readers see whatever the latest run left.
     */
    public static ArrayList<api_response_pojo> response_model_from_api;
    /**
     * Servers built by decrypt_response, which carry no city or server IP.
     */
    public static ArrayList<api_response_pojo> response_array;
    protected OpenVPNService openvpn_service;
    ServiceConnection service_connection;
    /**
     * UTF-8 text of the Base64-decoded certs setting; empty when that setting is empty or fails to
     * decode.
     */
    public static String cert_Value;
    SharedPreferences sharedPreferences;
    String ip_name;
    /**
     * Counts startWork calls across all instances; it is only ever incremented.
     */
    public static int retry_counter;
    public static int counter = 0;
    JSONObject adMobObject, serverObject;
    /**
     * Selects the fetch path in startWork: 1 means the GET guarded by a VPN check, and any other
     * value means the POST refresh.
     */
    static Integer intentScenario;
    /**
     * Server with the lowest ping seen so far; pool threads write it while holding the lock on the
     * service.
     */
    api_response_pojo bestServer;
    String currentDate;
    int count = 0;
    public String decryption = "";
    /**
     * Starts at PingUtil.UNREACHABLE, so a server becomes best only with a strictly lower ping; it
     * is not reset between runs on the same instance.
     */
    float lowestPing = PingUtil.UNREACHABLE;

    public Api_Response_Service() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * Posts an empty form to serverUrl and parses a reply with decrypt_servers_again, which reads
     * only the servers array and leaves settings and AdMob IDs unchanged.
     */
    private void refreshServersRequest(final Context context, final String serverUrl) {
        sharedPreferences = getSharedPreferences("DATA", MODE_PRIVATE);
        if (sharedPreferences != null) {
            ip_name = sharedPreferences.getString("ip", "");
        }
        // Each call makes its own queue and stops it in both callbacks, so no queue threads stay
        // alive after this single request.
        final RequestQueue requestQueue = Volley.newRequestQueue(context);
        final StringRequest volleyStringRequest =
                new StringRequest(Request.Method.POST, serverUrl, response -> {
                    requestQueue.stop();
                    count = 0;
                    // Cleared first because decrypt_servers_again only appends.
                    if (response_model_from_api != null) {
                        response_model_from_api.clear();
                    }
                    decrypt_servers_again(response);
                }, error -> {
                    requestQueue.stop();
                    // The lists can still be null here when this path runs before the GET path has
                    // ever created them.
                    if (response_model_from_api == null) {
                        response_model_from_api = new ArrayList<>();
                    }
                    if (response_array == null) {
                        response_array = new ArrayList<>();
                    }
                    // With a cache, the cached list replaces the current one and nothing is pinged
                    // or broadcast; without one, the bundled backup goes through the same two
                    // parsers hit_api uses, and those do ping.
                    if (shared_prefrence.getAllServers() != null) {
                        response_model_from_api.clear();
                        response_model_from_api = shared_prefrence.getAllServers();
                    } else {
                        response_model_from_api.clear();
                        decrypt_response(Constant.BACKUP_JSON);
                        decryption_again(Constant.BACKUP_JSON);
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        return params;
                    }
                };
        requestQueue.add(volleyStringRequest);
        // Allows a 3 s timeout per attempt and up to 3 retries; a backoff multiplier of 1.0
        // doubles the timeout on each retry.
        volleyStringRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 3, 1.0f));
    }

    /**
     * Work starts here, not in onHandleWork, and only when the intent has a user_case extra, which
     * must be an Integer for the cast to succeed. Without the extra, the scenario is reset to 1
     * but nothing is fetched.
     */
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null && intent.getExtras().get("user_case") != null) {
            intentScenario = (Integer) intent.getExtras().get("user_case");
            startWork();
        } else {
            intentScenario = 1;
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * A non-empty body is parsed twice: decrypt_response reads settings and certificates, then
     * decryption_again reads servers and AdMob IDs and starts pinging. An empty body or any error
     * falls back to check_cache_data.
     */
    public void hit_api(Context context) {
        if (context != null) {
            // The queue uses the service itself as its context; the context argument is only
            // null-checked.
            RequestQueue requestQueue = Volley.newRequestQueue(this);
            StringRequest stringRequest = new StringRequest(Request.Method.GET, Constant.SERVER_URL, response -> {
                requestQueue.stop();
                if (response.isEmpty()) {
                    check_cache_data();
                } else {
                    decrypt_response(response);
                    decryption_again(response);
                }
            }, error -> {
                requestQueue.stop();
                check_cache_data();
            });
            // Uses a 5 s first timeout and up to 3 retries; with multiplier 3, Volley raises each
            // retry's timeout by three times its current value: 5 s, 20 s, 80 s, 320 s.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 3));
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Expects sharedPreferences and response_model_from_api to be set already, as startWork does
     * before hit_api. With a cached list, it restores the AdMob IDs that decryption_again saved
     * and initializes ads without pinging again; without one, it clears the IDs and parses the
     * bundled backup like a live reply.
     */
    private void check_cache_data() {
        if (shared_prefrence.getAllServers() != null) {
            response_model_from_api.clear();
            response_model_from_api = shared_prefrence.getAllServers();
            Log.d("response_model_from_api", "" + response_model_from_api.size());
            Constant.admob_app_id = "";
            Constant.admob_banner = "";
            Constant.admob_native = "";
            Constant.admob_inter = "";
            Constant.admob_app_id = sharedPreferences.getString("admob_app_id", "");
            Constant.admob_banner = sharedPreferences.getString("admob_banner", "");
            Constant.admob_native = sharedPreferences.getString("admob_native", "");
            Constant.admob_inter = sharedPreferences.getString("admob_inter", "");
            Log.d("AuthFailureError_2", Constant.admob_app_id + "         " + Constant.admob_banner + "   " + Constant.admob_inter);
            MobileAds.initialize(getApplicationContext(), Constant.admob_app_id);
            Constant.init_adds();
        } else {
            Constant.admob_app_id = "";
            Constant.admob_banner = "";
            Constant.admob_native = "";
            Constant.admob_inter = "";
            response_model_from_api.clear();
            decrypt_response(Constant.BACKUP_JSON);
            decryption_again(Constant.BACKUP_JSON);
        }
    }


    /**
     * Rebuilds response_model_from_api from the servers array, including the city and server IP
     * that decrypt_response skips, and also empties response_array. Both servers and Admob must be
     * present, because a missing Admob array throws before any server is read. A server with a
     * missing field ends the parse there: servers before it are kept, but the ping never starts.
     */
    private void decryption_again(String response) {
        response_array.clear();
        response_model_from_api.clear();
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray serversArray = jsonObject.getJSONArray("servers");
            JSONArray adMobArray = jsonObject.getJSONArray("Admob");

            if (serversArray.length() > 0) {
                for (serverIndex = 0; serverIndex < serversArray.length(); serverIndex++) {
                    serverObject = serversArray.getJSONObject(serverIndex);
                    api_response_pojo server = new api_response_pojo();
                    server.setId(serverObject.getInt("id"));
                    server.setCountry_name(serverObject.getString("country_name"));
                    server.setCountry(serverObject.getString("country"));
                    server.setCity(serverObject.getString("city"));
                    server.setServer_ip(serverObject.getString("server_ip"));
                    server.setCategory(serverObject.getInt("category"));
                    // Load is a fixed 20 for every server, not a value read from the reply.
                    server.setLoad(20);
                    server.ovpnTcpPorts = getOvpnPorts(serverObject, "tcp");
                    server.ovpnUdpPorts = getOvpnPorts(serverObject, "udp");
                    Log.d("d", "Latency_Calculation_ServiceLogData->decryption_again(): " + server.ovpnUdpPorts);
                    Log.d("d", "Latency_Calculation_ServiceLogData->decryption_again(): " + server.ovpnTcpPorts);
                    response_model_from_api.add(server);
                }
            }
            if (adMobArray.length() > 0) {
                // Only the first Admob entry is used.
                adMobObject = adMobArray.getJSONObject(0);
                Constant.admob_app_id = "";
                Constant.admob_banner = "";
                Constant.admob_inter = "";
                Constant.admob_native = "";
                Constant.admob_app_id = adMobObject.getString("App_Id");
                Constant.admob_banner = adMobObject.getString("admob_banner");
                Constant.admob_inter = adMobObject.getString("admob_inter");
                Constant.admob_native = adMobObject.getString("admob_native");
                Log.d("Ad_mob_data", Constant.admob_app_id + "              " + Constant.admob_banner + "       " + Constant.admob_inter + "              " + Constant.admob_native);
                if (sharedPreferences != null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    if (editor != null) {
                        // The removals are applied on their own first; the same editor then
                        // applies the new values in a second apply.
                        editor.remove("admob_app_id").remove("admob_banner").remove("admob_inter").remove("admob_native").apply();
                        editor.putString("admob_app_id", Constant.admob_app_id);
                        editor.putString("admob_banner", Constant.admob_banner);
                        editor.putString("admob_inter", Constant.admob_inter);
                        editor.putString("admob_native", Constant.admob_native);
                        editor.apply();
                        // Ads are initialized only when preferences and an editor are available,
                        // right after the new IDs are saved.
                        MobileAds.initialize(getApplicationContext(), Constant.admob_app_id);
                        Constant.init_adds();
                    }
                }
            }
            // Pinging starts only when at least one server was parsed; with none, no broadcast is
            // sent.
            if (response_model_from_api != null && response_model_from_api.size() > 0) {
                multiThreadingPingAll();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the Settings object first. It saves the IPsec username, password and server to
     * preferences, installs the IPsec certificate and keeps the OpenVPN certs both decoded in
     * cert_Value and raw under vpn_cert. Every key is read before anything is stored, so a missing
     * servers array or Settings key aborts the method with nothing saved.
     */
    private void decrypt_response(String response) {
        if (response != null) {
            response_array.clear();
            sharedPreferences = getSharedPreferences("DATA", MODE_PRIVATE);
            if (sharedPreferences != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray serversArray = jsonObject.getJSONArray("servers");
                    JSONObject settingsObject = jsonObject.getJSONObject("Settings");
                    String certs = settingsObject.getString("certs");
                    String username = settingsObject.getString("username");
                    String password = settingsObject.getString("password");
                    String ipsecCerts = settingsObject.getString("ipsec_certs");
                    String ipsecServer = settingsObject.getString("ipsec_server");
                    if (sharedPreferences != null) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        if (editor != null) {
                            editor.putString("username_ipsec", username);
                            editor.putString("password_ipsec", password);
                            editor.putString("ipsec_server", ipsecServer);
                            editor.apply();
                        }
                    }

                    // Needs sharedPreferences set, which the lines above ensure.
                    save_ikev2_Certificate(ipsecCerts);

                    // Stays empty when certs is empty or fails to decode, which leaves cert_Value
                    // as an empty string.
                    byte[] decoded = new byte[0];
                    try {
                        if (!certs.isEmpty())
                            decoded = Base64.decode(certs, Base64.DEFAULT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    cert_Value = new String(decoded, StandardCharsets.UTF_8);
                    if (!certs.isEmpty()) {
                        if (sharedPreferences != null) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            if (editor != null) {
                                editor.remove("vpn_cert");
                                editor.putString("vpn_cert", "" + certs).apply();
                                Log.d("cert_values", certs);
                            }
                        }
                    }
                    int size = serversArray.length();
                    if (size != 0) {
                        for (int index = 0; index < serversArray.length(); index++) {
                            serverObject = serversArray.getJSONObject(index);
                            // A server entry with a bad field is skipped, and the loop moves on to
                            // the next one.
                            try {
                                response_model = new api_response_pojo();
                                response_model.setId(serverObject.getInt("id"));
                                response_model.setCountry_name(serverObject.getString("country_name"));
                                response_model.setCountry(serverObject.getString("country"));
                                response_model.setCategory(serverObject.getInt("category"));
                                response_model.setLoad(20);
                                response_model.ovpnTcpPorts = getOvpnPorts(serverObject, "tcp");
                                response_model.ovpnUdpPorts = getOvpnPorts(serverObject, "udp");
                                response_array.add(response_model);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Appends every server in the reply to response_model_from_api, creating the list if needed,
     * and pings them once any exist. A missing field stops the loop at that server; the servers
     * added before it stay in the list, but the exception skips the ping call.
     */
    private void decrypt_servers_again(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray serversArray = jsonObject.getJSONArray("servers");
            for (serverIndex = 0; serverIndex < serversArray.length(); serverIndex++) {
                JSONObject serverObject = serversArray.getJSONObject(serverIndex);
                api_response_pojo server = new api_response_pojo();
                server.setId(serverObject.getInt("id"));
                server.setCountry_name(serverObject.getString("country_name"));
                server.setCity(serverObject.getString("city"));
                server.setServer_ip(serverObject.getString("server_ip"));
                server.setCategory(serverObject.getInt("category"));
                server.setLoad(20);
                server.setCountry(serverObject.getString("country"));
                server.ovpnTcpPorts = getOvpnPorts(serverObject, "tcp");
                server.ovpnUdpPorts = getOvpnPorts(serverObject, "udp");
                if (response_model_from_api == null) {
                    response_model_from_api = new ArrayList<>();
                }
                response_model_from_api.add(server);
            }
            if (response_model_from_api.size() > 0) {
                multiThreadingPingAll();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return list of ovpnPorts according to Udp and Tcp protocol
     */
    public ArrayList<String> getOvpnPorts(JSONObject data, String type) {
        ArrayList<String> ports = new ArrayList<>();
        try {
            // openvpn_ports is a comma list of protocol:port entries. An entry is kept when it
            // contains type in any letter case, and then the exact "type:" prefix is removed. For
            // "tcp:443,udp:1194,tcp:80" and type tcp, the result holds 443 and 80. A missing key
            // gives an empty list.
            String ovpnPorts = data.getString("openvpn_ports");
            ArrayList<String> allPorts = new ArrayList<>(Arrays.asList(ovpnPorts.split(",")));
            for (int i = 0; i < allPorts.size(); i++) {
                if (allPorts.get(i).toLowerCase().contains(type.toLowerCase())) {
                    ports.add(allPorts.get(i).replace(type + ":", ""));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Shuffled, so the port order varies from call to call.
        Collections.shuffle(ports);
        return ports;
    }


    /**
     * Decodes the PEM text and stores it in the LocalCertificateStore key store under an empty
     * alias. It records the alias that store reports for the certificate as ikev2_decrypted_alias,
     * then resets the TrustedCertificateManager singleton. Requires sharedPreferences to be set;
     * checked failures are only logged.
     */
    public void save_ikev2_Certificate(String certificateString) {
        try {
            final X509Certificate cert = convertCert(certificateString);

            final KeyStore localTrust = KeyStore.getInstance("LocalCertificateStore");
            // A KeyStore must be loaded before it accepts entries; the null arguments load it
            // without a source stream or password.
            localTrust.load(null, null);
            localTrust.setCertificateEntry("", cert);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("ikev2_decrypted_alias", localTrust.getCertificateAlias(cert));
                editor.apply();
            }

            TrustedCertificateManager.getInstance().reset();
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException exception) {
            exception.printStackTrace();
        }
    }


    /**
     * Strips the PEM header (with its newline) and the footer, Base64-decodes the rest and parses
     * it as an X.509 certificate. Null or blank input returns null rather than throwing; a parse
     * failure is rethrown wrapped in a new CertificateException.
     */
    public static X509Certificate convertCert(String certificate) throws CertificateException {
        X509Certificate decoded_cert = null;
        try {
            if (certificate != null && !certificate.trim().isEmpty()) {
                byte[] decoded_byte = Base64.decode(certificate
                        .replace("-----BEGIN CERTIFICATE-----\n", "")
                        .replace("-----END CERTIFICATE-----", ""), Base64.DEFAULT);
                CertificateFactory certificateFactory = CertificateFactory
                        .getInstance("X509");
                decoded_cert = (X509Certificate) certificateFactory
                        .generateCertificate(new ByteArrayInputStream(decoded_byte));
            }
            return decoded_cert;
        } catch (CertificateException exception) {
            throw new CertificateException(exception);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    @Nullable
    public IBinder onBind(@NotNull Intent intent) {
        return null;
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Only records the scenario from the queued intent; no fetch starts from here.
        if (intent.getExtras() != null && intent.getExtras().get("user_case") != null) {
            intentScenario = (Integer) intent.getExtras().get("user_case");
        } else {
            intentScenario = 1;
        }
    }


    /**
     * Each call increments retry_counter and builds a ServiceConnection that keeps the OpenVPN
     * service from its binder once connected. Scenario 1 fetches through hit_api unless both the
     * interface check and VpnProfileControlActivity report a connection. Any other scenario
     * refreshes through a POST without checking the VPN state.
     */
    private void startWork() {
        retry_counter++;
        service_connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
                openvpn_service = binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {

            }
        };
        sharedPreferences = getSharedPreferences("DATA", MODE_PRIVATE);
        if (sharedPreferences != null) {
            ip_name = sharedPreferences.getString("ip", null);

            if (intentScenario.equals(1)) {
                if (!Check_if_vpn_connected() || !VpnProfileControlActivity.isConnected()) {
                    // Fresh lists are needed because check_cache_data and the parsers clear them
                    // without a null check.
                    response_model_from_api = new ArrayList<>();
                    response_array = new ArrayList<>();
                    hit_api(this);
                }
            } else {
                refreshServersRequest(this, Constant.SERVER_URL);
            }

        } else {
            Log.d("SP_NULL", "SP cannot be null");
        }
    }


    /**
     * iface keeps the name of the most recent interface that is up, and that name is tested on
     * every step. The method returns true as soon as it contains tun, ppp or pptp, so a down
     * interface never matches on its own name. A SocketException is logged and counts as no VPN.
     */
    public static boolean Check_if_vpn_connected() {
        String iface = "";
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp())
                    iface = ni.getName();

                if (iface.contains("tun") || iface.contains("ppp") || iface.contains("pptp")) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void stateChanged() {
    }

    /**
     * True when the text parses as a JSON object or, failing that, as a JSON array.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pings every server in response_model_from_api on a fixed thread pool and receives the
     * results on the main thread. Each ping writes its latency text onto the server and may
     * replace bestServer. onComplete shuts down the pool, caches the best server and the list,
     * broadcasts them and stops the service; onError only shuts down the pool.
     */
    void multiThreadingPingAll() {
        // The pool gets half the server count when there are more than 2 servers, otherwise 2,
        // capped at 100. For example, 7 servers give 3 threads, 1 server gives 2 and 300 servers
        // give 100.
        int poolSize = response_model_from_api.size() > 2 ? response_model_from_api.size() / 2 : 2;
        poolSize = poolSize < 100 ? poolSize : 100;
        ExecutorService executor = Executors.newFixedThreadPool(poolSize);

        Observable
                .fromIterable(response_model_from_api)
                .flatMap(pojo -> {
                    final Observable<api_response_pojo> objectObservable = Observable
                            .fromCallable(() -> {
                                float value = PingUtil.ping(pojo);
                                // Latency is truncated to whole milliseconds, so 42.8 becomes "42
                                // ms".
                                pojo.latency_value = String.valueOf((int) value).concat(" ms");
                                // Several pool threads finish concurrently, so comparing against
                                // lowestPing and updating bestServer must happen as one locked
                                // step.
                                synchronized (Api_Response_Service.this) {
                                    if (value < lowestPing) {
                                        lowestPing = value;
                                        bestServer = pojo;
                                    }
                                }
                                return pojo;
                            })
                            .subscribeOn(Schedulers.from(executor));

                    // a server whose ping fails or times out stays in the list without a latency
                    return (RxJavaPlugins.getErrorHandler() != null
                            ? objectObservable.timeout(15, TimeUnit.SECONDS)
                            : objectObservable).onErrorReturnItem(pojo);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<api_response_pojo>() {
                    // Start time of the run, used to log the total ping duration on completion.
                    long x;

                    @Override
                    public void onSubscribe(Disposable d) {
                        x = System.currentTimeMillis();
                    }

                    @Override
                    public void onNext(api_response_pojo pojo) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Ping errors are already turned into items inside flatMap, so this runs
                        // only for failures outside a single ping.
                        if (executor != null) {
                            executor.shutdown();
                        }
                    }

                    @Override
                    public void onComplete() {
                        Log.d("PingSpeed", "onComplete: " + (System.currentTimeMillis() - x));
                        if (executor != null) {
                            executor.shutdown();
                        }
                        // bestServer is still null when no ping went below PingUtil.UNREACHABLE in
                        // any run on this instance; it is then not saved, but it is still put in
                        // the broadcast as null.
                        saveBestServerInPreferences();
                        saveServersListInPreferences();

                        Intent intent = new Intent("free_servers");
                        intent.putExtra("bestServer", bestServer);
                        intent.putParcelableArrayListExtra("allServers", response_model_from_api);
                        LocalBroadcastManager.getInstance(Api_Response_Service.this).sendBroadcast(intent);
                        // The service stops itself only after the results have been broadcast.
                        stopService(new Intent(Api_Response_Service.this, Api_Response_Service.class));
                    }
                });
    }

    private void saveBestServerInPreferences() {
        if (bestServer != null) {
            shared_prefrence.storeValueToPreference(shared_prefrence.bestServer_after_calculation, bestServer);
        }
    }

    /**
     * Serializes the whole list with Gson and stores it under My_Cache_List only when the result
     * is non-empty, valid JSON. An empty list serializes to [], which is valid, so it is still
     * stored.
     */
    private void saveServersListInPreferences() {
        String filelist_string = new Gson().toJson(response_model_from_api);
        if (filelist_string != null && !filelist_string.equals("") && !filelist_string.isEmpty() && isJSONValid(filelist_string)) {
            String my_cache_key = "My_Cache_List";
            shared_prefrence.storeValueToPreference(my_cache_key, filelist_string);
        }
    }
}
