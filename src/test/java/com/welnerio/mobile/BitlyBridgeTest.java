/*
 * Checks that the bitly Bridge's on/off switch is stored in the BitlyPrefs shared preferences and
 * decides whether the SDK gets initialized and is handed the launch intent and each new intent.
 * The SDK's actions are read as log lines under the Bitly tag, so each test compares the logged
 * sequence.
 */
package com.welnerio.mobile;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.welnerio.mobile.bitly.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BitlyBridgeTest {
    /**
     * The single log line the SDK writes when initialized, listing its app id, link domains and
     * schemes.
     */
    private static final String INITIALIZED =
            "initialize YOUR_BITLY_APP_ID domains [links.example.com] schemes [exampleapp]";

    private static boolean storedSwitch() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("BitlyPrefs", Context.MODE_PRIVATE);
        // Defaults to false, so a missing key reads as switched off.
        return prefs.getBoolean("bitly_enabled", false);
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void startServiceStoresTheSwitchOnAndInitializesTheSdkOnce() throws Exception {
        Host.start(new Intent(Intent.ACTION_MAIN));
        assertEquals(Collections.emptyList(), Host.logs("Bitly"));
        // StartService is called twice yet INITIALIZED is logged once, so a repeated start does
        // not initialize again.
        Bridge.StartService();
        Bridge.StartService();
        assertEquals(true, storedSwitch());
        assertEquals(Collections.singletonList(INITIALIZED), Host.logs("Bitly"));
    }

    @Test
    public void stopServiceStoresTheSwitchOffAndIntentsStopReachingTheSdk() throws Exception {
        ActivityController<AndroidPlugin> controller = Host.start(new Intent(Intent.ACTION_MAIN));
        Bridge.StartService();
        Bridge.StopService();
        // Once the service is stopped, even a link on a configured domain is not handed to the
        // SDK.
        controller.newIntent(link("https://links.example.com/x"));
        assertEquals(false, storedSwitch());
        assertEquals(Collections.singletonList(INITIALIZED), Host.logs("Bitly"));
    }

    @Test
    public void whileOnTheOpeningIntentAndEachNewIntentReachTheSdk() throws Exception {
        ActivityController<AndroidPlugin> controller = Host.start(new Intent(Intent.ACTION_MAIN));
        Bridge.StartService();
        controller.newIntent(link("exampleapp://level/3"));
        // A URL outside the configured domains still reaches handleIntent but is logged as passed
        // over.
        controller.newIntent(link("https://elsewhere.example.org/y"));
        assertEquals(Arrays.asList(INITIALIZED, "handleIntent exampleapp://level/3",
                "handleIntent passes over https://elsewhere.example.org/y"), Host.logs("Bitly"));
    }

    @Test
    public void afterARestartTheStoredSwitchDecides() throws Exception {
        Host.start(new Intent(Intent.ACTION_MAIN));
        Bridge.StartService();
        // A fresh launch with the switch stored on initializes the SDK and handles the launch link
        // without any StartService call.
        Host.start(link("https://links.example.com/promo"));
        // The logs are captured here because the next Host.start clears them.
        List<String> on = Host.logs("Bitly");
        Bridge.StopService();
        // With the switch stored off, this launch leaves no Bitly log at all.
        Host.start(link("https://links.example.com/promo"));
        assertEquals(Arrays.asList(INITIALIZED, "handleIntent https://links.example.com/promo"), on);
        assertEquals(Collections.emptyList(), Host.logs("Bitly"));
    }
}
