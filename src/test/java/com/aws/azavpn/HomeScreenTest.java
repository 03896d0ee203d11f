/*
 * Robolectric tests of the home screen's connect flow. Each test relaunches the app to the home
 * menu and then picks a protocol tab, chooses a server from the server list and reads the profile
 * given to the OpenVPN engine and the status text. The tests cover UDP, TCP and automatic protocol
 * choice, a tunnel that never connects, an unknown country arriving by local broadcast, and the
 * auto-connect setting.
 */
package com.aws.azavpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aws.azavpn.Activity.Change_Server_Module.Change_Server;
import com.aws.azavpn.Activity.Home_Menu_Module.Home_Menu;
import com.aws.azavpn.Activity.Settings_Module.Settings;
import com.aws.azavpn.cache.shared_prefrence;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private Home_Menu home;

    @Before
    public void setUp() throws Exception {
        Host.start();
        home = Host.launch();
    }

    private String shown(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * The same button connects and disconnects; idling the looper runs the work it posts.
     */
    private void tap_connect() {
        home.findViewById(R.id.home_fragment_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shows_best_server_connects_to_a_chosen_server_over_udp_and_disconnects() {
        assertEquals(shared_prefrence.getBestServer_after_calculation().getCountry(), shown(R.id.server_country));
        assertEquals("Tap To Connect", shown(R.id.text_status));

        home.findViewById(R.id.udp_connection).performClick();
        Host.choose_server(home, "Germany");
        assertEquals("Germany", shown(R.id.server_country));
        String config = ProfileManager.getConnectedVpnProfile();
        // (?s) lets .* span newlines, so only the profile's final lines are matched: a remote line
        // for this server with either of two ports, then proto udp.
        assertTrue(config, config.matches("(?s).*\nremote 127\\.0\\.0\\.3 119[45]\nproto udp\n"));
        assertEquals("Connected", shown(R.id.text_status));

        // Tapping while connected tears the tunnel down: the engine's management is gone and the
        // level returns to not connected.
        tap_connect();
        assertNull(Host.openvpn.getManagement());
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.getLastLevel());
        assertEquals("Tap To Connect", shown(R.id.text_status));
    }

    @Test
    public void tcp_tab_connects_over_tcp_and_auto_takes_tcp_without_udp_ports() {
        home.findViewById(R.id.tcp_connection).performClick();
        Host.choose_server(home, "Canada");
        // The TCP tab must end the profile with this server's remote line on port 443 and proto
        // tcp.
        assertTrue(ProfileManager.getConnectedVpnProfile().endsWith("\nremote 127.0.0.5 443\nproto tcp\n"));
        assertEquals("Connected", shown(R.id.text_status));
        // Disconnects here so the auto-mode connection below starts from not connected.
        tap_connect();

        home.findViewById(R.id.auto_connected).performClick();
        Host.choose_server(home, "Japan");
        // In auto mode Japan is connected over TCP on either of two ports, which fits an entry
        // with no UDP ports.
        assertTrue(ProfileManager.getConnectedVpnProfile().matches("(?s).*\nremote 127\\.0\\.0\\.4 (443|8443)\nproto tcp\n"));
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, VpnStatus.getLastLevel());
    }

    @Test
    public void a_tunnel_that_never_connects_is_stopped_by_the_watchdog() {
        home.findViewById(R.id.udp_connection).performClick();
        Host.choose_server(home, "Japan");
        // Japan over UDP fails immediately and leaves the level at error.
        assertEquals(ConnectionStatus.LEVEL_ERROR, VpnStatus.getLastLevel());
        // Advancing the looper by 21 s lets the watchdog stop the engine and show its dialog with
        // an OK button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertNull(Host.openvpn.getManagement());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn) != null);
    }

    @Test
    public void an_unknown_country_shows_the_toast_and_the_united_states() {
        home.findViewById(R.id.change_server).performClick();
        // Opens and closes the list, so the home screen is in the state it is in after a pick,
        // before the broadcast arrives.
        Host.nextActivity(Change_Server.class).finish();
        // A country that matches no entry triggers the failure toast, and the home screen falls
        // back to showing United States.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("custom-message").putExtra("ValueId", "Atlantis"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cant Connect , Please Try Again..!!", ShadowToast.getTextOfLatestToast());
        assertEquals("United States", shown(R.id.server_country));
    }

    @Test
    public void auto_connect_setting_connects_when_the_home_screen_opens() throws Exception {
        home.findViewById(R.id.settings_button).performClick();
        // Turning on the auto-connect switch in Settings makes the next launch connect without a
        // tap.
        Host.nextActivity(Settings.class).findViewById(R.id.switch_value).performClick();
        home = Host.launch();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, VpnStatus.getLastLevel());
        assertEquals("Connected", shown(R.id.text_status));
    }
}
