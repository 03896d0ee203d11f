package com.aws.azavpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;


import apistub.ApiServer;
import com.aws.azavpn.Activity.Change_Server_Module.Change_Server;
import com.aws.azavpn.Activity.Home_Menu_Module.Home_Menu;
import com.aws.azavpn.Activity.Splash_Module.Splash;
import com.aws.azavpn.Ad_Module.Ad;
import com.aws.azavpn.Background_Service.Api_Response_Service;
import com.aws.azavpn.Ad_Module.Cache_Adds;
import com.aws.azavpn.Constant.Constant;
import com.aws.azavpn.fragment.Home_Screen;
import com.aws.azavpn.ikev2_connect.VpnProfileControlActivity;
import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.matrixvpn.strongswan.logic.VpnStateService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedLooper;

/**
 * The host's part that Android does on a device: the stand-in API server, the engines' binders,
 * and building each activity and service that the app asks to start.
 */
public final class Host {
    public static HttpServer api;
    public static OpenVPNService openvpn;
    public static VpnStateService strongswan;

    private Host() {
    }

    /** Starts the stand-in API server once, points the app at it and clears the app's statics. */
    public static void start() throws IOException {
        if (api == null) {
            api = ApiServer.start(0, Paths.get("stubs/api_server/servers.json"));
        }
        Constant.SERVER_URL = "http://127.0.0.1:" + api.getAddress().getPort() + "/servers";
        Constant.isEnableAutoConnect = false;
        VpnProfileControlActivity.mService = null;
        Api_Response_Service.response_model_from_api = null;
        Change_Server.dialog_sync = null;
        Home_Screen.load_add_once = false;
        Cache_Adds.getInstance().setAd(null);
        VpnStatus.updateState(ConnectionStatus.LEVEL_NOTCONNECTED);
        Application app = RuntimeEnvironment.getApplication();
        openvpn = Robolectric.buildService(OpenVPNService.class).create().get();
        strongswan = Robolectric.buildService(VpnStateService.class).create().get();
        ShadowApplication shadow = shadowOf(app);
        Intent openvpn_intent = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        shadow.setComponentNameAndServiceForBindServiceForIntent(openvpn_intent,
                openvpn_intent.getComponent(), openvpn.onBind(openvpn_intent));
        Intent strongswan_intent = new Intent(app, VpnStateService.class);
        shadow.setComponentNameAndServiceForBindServiceForIntent(strongswan_intent,
                strongswan_intent.getComponent(), strongswan.onBind(strongswan_intent));
    }

    /** The app's connectivity service, whose active network the tests take away and give back. */
    public static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Runs the main looper until the condition holds, failing after the time limit. */
    public static void loopUntil(BooleanSupplier done, long millis) {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            looper.poll(50);
            looper.idle();
        }
    }

    /**
     * Launches the app from Splash as a user does: runs the server-list service it starts until
     * the list is broadcast, waits the splash's 5 s and follows it to the home menu.
     */
    public static Home_Menu launch() {
        Intent[] received = new Intent[1];
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent;
            }
        }, new IntentFilter("free_servers"));
        Robolectric.buildActivity(Splash.class).setup();
        if (nextService(Api_Response_Service.class) != null) {
            loopUntil(() -> received[0] != null, 30000);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        if (Cache_Adds.getInstance().containsAd()) {
            nextActivity(Ad.class);
        }
        return nextActivity(Home_Menu.class);
    }

    /** The server list's rows, laid out as on a screen. */
    public static RecyclerView rows(Change_Server list) {
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        return rows;
    }

    /** Taps the row of that country in the server list. */
    public static void tap_row(Change_Server list, String country) {
        RecyclerView rows = rows(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.countryName)).getText().toString().equals(country)) {
                row.findViewById(R.id.parent_items).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row for " + country);
    }

    /** Taps the word shown over a toolbar button where a finger would, through the button's frame. */
    public static void tap_word(View button, String word) {
        ViewGroup frame = (ViewGroup) button.getParent();
        TextView label = (TextView) frame.getChildAt(1);
        assertEquals(word, label.getText().toString());
        float x = label.getWidth() / 2f, y = label.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the server list from the home screen and taps the row of that country. */
    public static Change_Server choose_server(Activity home, String country) {
        home.findViewById(R.id.change_server).performClick();
        Change_Server list = nextActivity(Change_Server.class);
        tap_row(list, country);
        return list;
    }

    /** Builds the IKEv2 profile activity the app started, grants the VPN consent it asks for, and lets the engine answer. */
    public static VpnProfileControlActivity run_profile_activity(String action) {
        VpnProfileControlActivity activity = nextActivity(VpnProfileControlActivity.class);
        assertEquals(action, activity.getIntent().getAction());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null) {
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        return activity;
    }

    /** Builds the activity the app started last, after checking its class. */
    public static <T extends Activity> T nextActivity(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The next start of a service of that class that the app asked for; null when none. Other
     * recorded starts are the engines' binds, which the binders handed over in start() serve.
     */
    public static Intent nextServiceIntent(Class<? extends Service> type) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Builds and starts the next service of that class that the app asked for; null when none. */
    public static <T extends Service> T nextService(Class<T> type) {
        Intent intent = nextServiceIntent(type);
        return intent == null ? null : Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }
}
