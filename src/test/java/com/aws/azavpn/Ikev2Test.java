/*
 * Robolectric tests of the IKEv2 connect button on the home screen and of picking a server while a
 * strongSwan tunnel runs. setUp launches Home_Menu and clicks the ikev2_connected tab, so every
 * test starts on that tab. Each test taps home_fragment_icon and then has
 * Host.run_profile_activity run VpnProfileControlActivity with START_PROFILE or DISCONNECT. The
 * Host.strongswan state is read after that call, while the text_status label may already change on
 * the tap alone.
 */
package com.aws.azavpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.aws.azavpn.Activity.Home_Menu_Module.Home_Menu;
import com.aws.azavpn.cache.shared_prefrence;
import com.aws.azavpn.ikev2_connect.VpnProfileControlActivity;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.matrixvpn.strongswan.logic.CharonVpnService;
import org.matrixvpn.strongswan.logic.VpnStateService;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Ikev2Test {
    private Home_Menu home;

    @Before
    public void setUp() throws Exception {
        Host.start();
        home = Host.launch();
        home.findViewById(R.id.ikev2_connected).performClick();
    }

    /**
     * Reads the text_status label; the tests expect "Connected" once a tunnel is up and "Tap To
     * Connect" right after a tap while connected.
     */
    private String status() {
        return ((TextView) home.findViewById(R.id.text_status)).getText().toString();
    }

    @Test
    public void connect_button_starts_the_profile_and_disconnects_it_again() {
        home.findViewById(R.id.home_fragment_icon).performClick();
        VpnProfileControlActivity start = Host.run_profile_activity(VpnProfileControlActivity.START_PROFILE);
        // The Best_server_Strong_Swan extra must equal the IP of the server cached as best, so the
        // first tunnel goes to the ping winner.
        assertEquals(shared_prefrence.getBestServer_after_calculation().getServer_ip(),
                start.getIntent().getStringExtra("Best_server_Strong_Swan"));
        assertEquals(VpnStateService.State.CONNECTED, Host.strongswan.getState());
        assertEquals("stub-user", Host.strongswan.getProfile().getUsername());
        assertEquals("Connected", status());

        // A second tap while connected changes the label at once, but the state only becomes
        // DISABLED after the DISCONNECT run below.
        home.findViewById(R.id.home_fragment_icon).performClick();
        assertEquals("Tap To Connect", status());
        Host.run_profile_activity(VpnProfileControlActivity.DISCONNECT);
        assertEquals(VpnStateService.State.DISABLED, Host.strongswan.getState());
    }

    @Test
    public void a_server_chosen_on_the_ikev2_tab_replaces_the_running_tunnel() {
        home.findViewById(R.id.home_fragment_icon).performClick();
        Host.run_profile_activity(VpnProfileControlActivity.START_PROFILE);

        Host.choose_server(home, "Canada");
        assertEquals("Canada", ((TextView) home.findViewById(R.id.server_country)).getText().toString());
        // Choosing Canada while connected is expected to start CharonVpnService. Taking that start
        // and idling the main looper must leave the tunnel DISABLED before START_PROFILE runs
        // again with 127.0.0.5.
        Host.nextService(CharonVpnService.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VpnStateService.State.DISABLED, Host.strongswan.getState());
        VpnProfileControlActivity start = Host.run_profile_activity(VpnProfileControlActivity.START_PROFILE);
        assertEquals("127.0.0.5", start.getIntent().getStringExtra("Best_server_Strong_Swan"));
        assertTrue(VpnProfileControlActivity.isConnected());
        assertEquals("Connected", status());
    }

    @Test
    public void a_server_chosen_on_the_auto_tab_connects_openvpn_once_after_the_ikev2_tunnel_is_down() {
        home.findViewById(R.id.home_fragment_icon).performClick();
        Host.run_profile_activity(VpnProfileControlActivity.START_PROFILE);
        home.findViewById(R.id.auto_connected).performClick();
        Host.choose_server(home, "Canada");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.getLastLevel());
        Host.nextService(CharonVpnService.class);
        Host.nextService(CharonVpnService.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(VpnStateService.State.DISABLED, Host.strongswan.getState());
        assertTrue(ProfileManager.getConnectedVpnProfile().endsWith("\nremote 127.0.0.5 1194\nproto udp\n"));
        assertEquals("Connected", status());
    }
}
