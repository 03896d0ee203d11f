package com.aws.azavpn;

import android.widget.TextView;

import com.aws.azavpn.Activity.Home_Menu_Module.Home_Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from its launcher with the stand-in API server and prints the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void start() throws Exception {
        Host.start();
        Home_Menu home = Host.launch();
        System.out.println("Home screen: " + ((TextView) home.findViewById(R.id.text_status)).getText()
                + " | server: " + ((TextView) home.findViewById(R.id.server_country)).getText());
    }
}
