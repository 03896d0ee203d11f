/*
 * Robolectric tests of how the server list is fetched, stored and ranked by ping. The first run
 * must store the API's Settings in the "DATA" preferences, cache the servers in API order and keep
 * the lowest-latency one as best. The other cases point the static Constant.SERVER_URL at an
 * ApiServer that sends an empty body or at a port where nothing listens. They expect the cached
 * list, or with no cache a built-in list of three countries. A direct PingUtil check closes the
 * file.
 */
package com.aws.azavpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import apistub.ApiServer;
import com.aws.azavpn.Activity.Change_Server_Module.Change_Server;
import com.aws.azavpn.Activity.Home_Menu_Module.Home_Menu;
import com.aws.azavpn.Activity.Splash_Module.Splash;
import com.aws.azavpn.Background_Service.Api_Response_Service;
import com.aws.azavpn.Constant.Constant;
import com.aws.azavpn.cache.shared_prefrence;
import com.aws.azavpn.pojo.api_response_pojo;
import com.aws.azavpn.utils.PingUtil;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    /**
     * The app's "DATA" preferences, which the tests read back key by key.
     */
    private SharedPreferences data;

    @Before
    public void setUp() throws Exception {
        Host.start();
        data = RuntimeEnvironment.getApplication().getSharedPreferences("DATA", Context.MODE_PRIVATE);
    }

    /**
     * Joins names with a ';' after each, so United States then Germany gives "United
     * States;Germany;", and the assertions therefore also check order.
     */
    private static String countries(ArrayList<api_response_pojo> servers) {
        StringBuilder names = new StringBuilder();
        for (api_response_pojo server : servers) {
            names.append(server.getCountry()).append(';');
        }
        return names.toString();
    }

    /** The API answers an empty body from here on. */
    private static void api_answers_empty() throws Exception {
        // An empty file makes ApiServer answer 200 with no body, because a length of 0 is sent as
        // -1. Port 0 lets the system pick a free port, which is read back from getAddress.
        Path empty = Files.createTempFile("empty", ".json");
        Constant.SERVER_URL = "http://127.0.0.1:" + ApiServer.start(0, empty).getAddress().getPort() + "/servers";
    }

    /** The API's address answers nothing from here on. */
    private static void api_is_down() throws Exception {
        // The server is started only to get a free port. stop(0) closes it without waiting for
        // open exchanges, so later requests to that URL find nothing listening.
        HttpServer stopped = ApiServer.start(0, Files.createTempFile("any", ".json"));
        Constant.SERVER_URL = "http://127.0.0.1:" + stopped.getAddress().getPort() + "/servers";
        stopped.stop(0);
    }

    @Test
    public void first_run_stores_settings_pings_servers_caches_and_broadcasts_the_best() throws Exception {
        Host.launch();
        // Expected certificate values come from the Settings object of servers.json, the file
        // ApiServer.main serves by default.
        JSONObject settings = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/api_server/servers.json")), "UTF-8")).getJSONObject("Settings");
        assertEquals("stub-user", data.getString("username_ipsec", null));
        assertEquals("stub-pass", data.getString("password_ipsec", null));
        assertEquals("127.0.0.1", data.getString("ipsec_server", null));
        assertEquals(settings.getString("certs"), data.getString("vpn_cert", null));
        assertEquals("stub-inter", data.getString("admob_inter", null));
        assertEquals("stub-banner", data.getString("admob_banner", null));
        // A KeyStore must be loaded before it can be queried. The stored alias must be the one
        // this store holds for the certificate that Api_Response_Service.convertCert builds from
        // ipsec_certs.
        KeyStore store = KeyStore.getInstance("LocalCertificateStore");
        store.load(null, null);
        assertEquals(store.getCertificateAlias(Api_Response_Service.convertCert(settings.getString("ipsec_certs"))),
                data.getString("ikev2_decrypted_alias", null));

        ArrayList<api_response_pojo> cached = shared_prefrence.getAllServers();
        assertEquals("United States;Germany;Japan;Canada;", countries(cached));
        api_response_pojo best = shared_prefrence.getBestServer_after_calculation();
        // Latencies look like "12 ms": the number before the space is parsed, and best must not
        // exceed any cached value, so 12 against 30 passes.
        for (api_response_pojo server : cached) {
            assertTrue(server.getLatency_value().endsWith(" ms"));
            assertTrue(Integer.parseInt(best.getLatency_value().split(" ")[0])
                    <= Integer.parseInt(server.getLatency_value().split(" ")[0]));
        }
    }

    @Test
    public void without_an_answer_the_cached_list_is_used() throws Exception {
        Host.launch();
        // The API now answers empty, and the static server list and admob_inter are cleared.
        // Values seen afterwards must therefore come from this new Splash run, and admob_inter
        // becoming "stub-inter" marks that it has finished.
        api_answers_empty();
        Api_Response_Service.response_model_from_api = null;
        Constant.admob_inter = "";
        Robolectric.buildActivity(Splash.class).setup();
        Host.nextService(Api_Response_Service.class);
        Host.loopUntil(() -> Constant.admob_inter.equals("stub-inter"), 30000);
        assertEquals("United States;Germany;Japan;Canada;", countries(Api_Response_Service.response_model_from_api));
    }

    @Test
    public void without_an_answer_or_a_cache_the_built_in_list_is_pinged() throws Exception {
        api_is_down();
        Robolectric.buildActivity(Splash.class).setup();
        Host.nextService(Api_Response_Service.class);
        Host.loopUntil(() -> shared_prefrence.getBestServer_after_calculation() != null, 30000);
        // Runs work posted to the main thread before the stored list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("United Kingdom;France;Netherlands;", countries(shared_prefrence.getAllServers()));
        assertTrue(shared_prefrence.getBestServer_after_calculation().getServer_ip().startsWith("127.0.0.1"));
        assertEquals("backup-user", data.getString("username_ipsec", null));
    }

    @Test
    public void a_refresh_without_an_answer_after_an_offline_start_pings_the_built_in_list() throws Exception {
        // An installed app with no active network starts no service from Splash and goes straight
        // to Home_Menu after five seconds. The original network info is kept so it can be restored
        // below.
        data.edit().putBoolean("isAppInstalled_first_time", true).apply();
        ConnectivityManager connectivity = Host.connectivity();
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(Splash.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Home_Menu home = Host.nextActivity(Home_Menu.class);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        api_is_down();
        home.findViewById(R.id.change_server).performClick();
        Change_Server list = Host.nextActivity(Change_Server.class);
        // Refresh runs with the API down. Once the sync dialog closes, the list must show the
        // three built-in rows.
        Host.tap_word(list.findViewById(R.id.toolbar_back_button2), "Refresh");
        Host.nextService(Api_Response_Service.class);
        Host.loopUntil(() -> !Change_Server.dialog_sync.isShowing(), 30000);
        assertEquals(3, Host.rows(list).getChildCount());
    }

    @Test
    public void ping_measures_loopback_and_rates_a_server_without_address_never_best() {
        // Loopback must answer below 10000, while an empty address must give at least 10000.
        // Because the lowest value wins, a server with no address ranks after any reachable one.
        api_response_pojo server = new api_response_pojo();
        server.setServer_ip("127.0.0.2");
        assertTrue(PingUtil.ping(server) < 10000);
        server.setServer_ip("");
        assertTrue(PingUtil.ping(server) >= 10000);
    }
}
