/*
 * Robolectric tests of the Splash start-up and of the Settings switches. A first run must set
 * isAppInstalled_first_time and start Api_Response_Service with user_case 1. Once the settings are
 * stored, an Ad activity must show and finish before Home_Menu opens. Later runs wait five seconds
 * and start the service only while a network is active. Switch changes must be stored in "DATA"
 * and shown again when Settings reopens.
 */
package com.aws.azavpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.aws.azavpn.Activity.Home_Menu_Module.Home_Menu;
import com.aws.azavpn.Activity.Settings_Module.Settings;
import com.aws.azavpn.Activity.Splash_Module.Splash;
import com.aws.azavpn.Ad_Module.Ad;
import com.aws.azavpn.Background_Service.Api_Response_Service;
import com.github.angads25.toggle.widget.LabeledSwitch;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private SharedPreferences data;

    @Before
    public void setUp() throws Exception {
        Host.start();
        data = RuntimeEnvironment.getApplication().getSharedPreferences("DATA", Context.MODE_PRIVATE);
    }

    /**
     * Asserts that no activity starts during setup, then moves the main looper clock on five
     * seconds, after which callers expect Home_Menu.
     */
    private void splash_waits_5_seconds() {
        Robolectric.buildActivity(Splash.class).setup();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void first_run_loads_servers_and_shows_the_ad_before_the_home_menu() {
        Robolectric.buildActivity(Splash.class).setup();
        // Splash sets this flag during setup, before the five-second wait.
        assertTrue(data.getBoolean("isAppInstalled_first_time", false));
        Intent start = Host.nextServiceIntent(Api_Response_Service.class);
        assertEquals(1, start.getIntExtra("user_case", 0));
        // Robolectric only records started services, so the test builds the service from the
        // captured intent and runs startCommand itself.
        Robolectric.buildService(Api_Response_Service.class, start).create().startCommand(0, 1);
        // Waiting for admob_inter shows the API answer was handled. The next five seconds let the
        // Ad activity start and finish itself before Home_Menu.
        Host.loopUntil(() -> data.contains("admob_inter"), 30000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(Host.nextActivity(Ad.class).isFinishing());
        Host.nextActivity(Home_Menu.class);
    }

    @Test
    public void later_runs_start_the_service_online_only() {
        data.edit().putBoolean("isAppInstalled_first_time", true).apply();
        splash_waits_5_seconds();
        assertEquals(1, Host.nextServiceIntent(Api_Response_Service.class).getIntExtra("user_case", 0));
        Host.nextActivity(Home_Menu.class);

        // With no active network, the second Splash run starts no service but still opens
        // Home_Menu.
        shadowOf(Host.connectivity()).setActiveNetworkInfo(null);
        splash_waits_5_seconds();
        assertNull(Host.nextService(Api_Response_Service.class));
        Host.nextActivity(Home_Menu.class);
    }

    @Test
    public void settings_switches_are_stored_and_shown_again() {
        Home_Menu home = Host.launch();
        home.findViewById(R.id.settings_button).performClick();
        Settings settings = Host.nextActivity(Settings.class);
        // The tap stores radio_btn2 at once. After Back, the reopened Settings must show
        // switch_value2 on and switch_value off, read from the stored values.
        settings.findViewById(R.id.switch_value2).performClick();
        assertTrue(data.getBoolean("radio_btn2", false));
        Host.tap_word(settings.findViewById(R.id.back_pressed), "Back");
        assertTrue(settings.isFinishing());

        home.findViewById(R.id.settings_button).performClick();
        settings = Host.nextActivity(Settings.class);
        assertTrue(((LabeledSwitch) settings.findViewById(R.id.switch_value2)).isOn());
        assertFalse(((LabeledSwitch) settings.findViewById(R.id.switch_value)).isOn());
    }
}
