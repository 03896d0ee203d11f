/*
 * Robolectric tests of the server-list screen opened from the home menu. setUp clears the app's
 * static state, launches the app to the home menu and saves the active network so tests can remove
 * it and restore it. The tests check the cached list and its checked row, what tapping a server
 * does with and without a network, refreshing online and offline, and refreshing while an IKEv2
 * tunnel is up. The app's activity and service starts are only recorded, so Host builds each one
 * explicitly.
 */
package com.aws.azavpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aws.azavpn.Activity.Change_Server_Module.Change_Server;
import com.aws.azavpn.Activity.Home_Menu_Module.Home_Menu;
import com.aws.azavpn.Background_Service.Api_Response_Service;
import com.aws.azavpn.cache.shared_prefrence;
import com.aws.azavpn.ikev2_connect.VpnProfileControlActivity;
import com.aws.azavpn.pojo.api_response_pojo;
import com.google.android.gms.ads.AdView;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.matrixvpn.strongswan.logic.VpnStateService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangeServerTest {
    private Home_Menu home;
    private NetworkInfo network;

    @Before
    public void setUp() throws Exception {
        Host.start();
        home = Host.launch();
        network = Host.connectivity().getActiveNetworkInfo();
    }

    /**
     * Clicking only records the start, and Host.nextActivity builds the recorded Change_Server
     * activity.
     */
    private Change_Server open_list() {
        home.findViewById(R.id.change_server).performClick();
        return Host.nextActivity(Change_Server.class);
    }

    /**
     * Consumes the next recorded start of the refresh service and returns its user_case extra,
     * defaulting to 0.
     */
    private static int refresh_user_case() {
        return Host.nextServiceIntent(Api_Response_Service.class).getIntExtra("user_case", 0);
    }

    @Test
    public void opens_with_the_cached_servers_the_best_highlighted_and_the_banner() {
        Change_Server list = open_list();
        RecyclerView rows = Host.rows(list);
        assertEquals(4, rows.getChildCount());
        String best = shared_prefrence.getBestServer_after_calculation().getCity();
        // Comparing booleans checks both directions: only the row whose city matches the best
        // server's city has its radio button checked.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            String city = ((TextView) row.findViewById(R.id.cityName)).getText().toString();
            assertEquals(city.equals(best), ((RadioButton) row.findViewById(R.id.radioBtn)).isChecked());
        }
        // The banner container's first child is expected to be an AdView that has already loaded.
        assertTrue(((AdView) ((ViewGroup) list.findViewById(R.id.server_banner)).getChildAt(0)).isLoaded());
        // tap_word first checks that the label reads Back, then taps through the button's frame.
        Host.tap_word(list.findViewById(R.id.toolbar_back_button), "Back");
        assertTrue(list.isFinishing());
    }

    @Test
    public void a_tapped_server_becomes_the_best_and_is_sent_only_with_a_network() {
        // Removes the network before the list opens, so the first tap happens offline.
        shadowOf(Host.connectivity()).setActiveNetworkInfo(null);
        Change_Server list = open_list();
        // Offline, the tap still saves Japan as the best server, but the list stays open and no
        // connection is started.
        Host.tap_row(list, "Japan");
        assertEquals("Japan", shared_prefrence.getBestServer_after_calculation().getCountry());
        assertFalse(list.isFinishing());
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.getLastLevel());

        shadowOf(Host.connectivity()).setActiveNetworkInfo(network);
        // With the network restored, the same tap closes the list and the home screen shows Japan.
        Host.tap_row(list, "Japan");
        assertTrue(list.isFinishing());
        assertEquals("Japan", ((TextView) home.findViewById(R.id.server_country)).getText().toString());
    }

    @Test
    public void refresh_reloads_the_list_online_and_asks_for_internet_offline() {
        Change_Server list = open_list();
        Host.tap_word(list.findViewById(R.id.toolbar_back_button2), "Refresh");
        // dialog_sync is the static sync dialog that stays visible while the refresh runs.
        assertTrue(Change_Server.dialog_sync.isShowing());
        Intent refresh = Host.nextServiceIntent(Api_Response_Service.class);
        assertEquals(2, refresh.getIntExtra("user_case", 0));
        // The recorded refresh start is not run automatically, so the service is built and started
        // with its intent. The test then loops until the dialog closes, failing after 30 s.
        Robolectric.buildService(Api_Response_Service.class, refresh).create().startCommand(0, 1);
        Host.loopUntil(() -> !Change_Server.dialog_sync.isShowing(), 30000);
        assertEquals(4, Host.rows(list).getChildCount());
        // After the refresh, every saved server must carry at least one TCP port.
        for (api_response_pojo server : shared_prefrence.getAllServers()) {
            assertFalse(server.ovpnTcpPorts.isEmpty());
        }

        shadowOf(Host.connectivity()).setActiveNetworkInfo(null);
        // Offline, the refresh click shows a toast instead of starting the service.
        list.findViewById(R.id.toolbar_back_button2).performClick();
        assertEquals("Internet Is Required..!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refresh_with_ikev2_up_disconnects_it_after_the_dialog() {
        // Selects IKEv2, taps connect and lets the profile activity receive VPN consent, so the
        // tunnel is up before the list opens.
        home.findViewById(R.id.ikev2_connected).performClick();
        home.findViewById(R.id.home_fragment_icon).performClick();
        Host.run_profile_activity(VpnProfileControlActivity.START_PROFILE);
        Change_Server list = open_list();
        list.findViewById(R.id.toolbar_back_button2).performClick();
        // Refreshing with the tunnel up first shows the Already Connected dialog. Pressing OK
        // disconnects the tunnel and then starts the refresh with user_case 2.
        assertEquals("Already Connected",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.main_heading)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        // Runs the posted disconnect and service start before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VpnStateService.State.DISABLED, Host.strongswan.getState());
        assertEquals(2, refresh_user_case());
    }
}
