/*
 * Connects the Bitly SDK to the host activity's lifecycle behind an on/off flag stored in shared
 * preferences. initialize reads the flag and, when it is set, initializes the SDK; onCreate and
 * onNewIntent then hand the activity's intents to Bitly only while the flag is on. The static
 * StartService and StopService entry points change the flag both in memory and in preferences, and
 * starting also initializes the SDK, which the initialized guard allows at most once per instance.
 * Both entry points need initialize to have run first, because preferences are reached through
 * mainApp's current activity.
 */
package com.welnerio.mobile.bitly;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;

import com.bitly.Bitly;
import com.bitly.Response;
import com.welnerio.mobile.plugin.Main;
import com.welnerio.mobile.plugin.PluginWrapper;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

public class Bridge extends PluginWrapper {

    public static final boolean BITLY_DEBUG = false;

    private static final String TAG = Bridge.class.getName();
    private static final String SHARED_PREFS = "BitlyPrefs";
    private static final String PREF_ENABLED = "bitly_enabled";

    private static Bridge instance;

    /**
     * Lazily creates one shared instance on first call; the static entry points act on it.
     */
    public static Bridge getInstance() {
        if (instance == null) {
            instance = new Bridge();
        }
        return instance;
    }

    public static void StartService () {
        getInstance().startService();
    }

    public static void StopService () {
        getInstance().stopService();
    }

    private boolean initialized = false;
    private boolean enabled = false;
    private Main mainApp;

    @Override
    public void initialize(Main main) {
        this.mainApp = main;
        // A missing preference reads as false, so on a fresh install nothing reaches Bitly until
        // StartService is called.
        this.enabled = readBitlyEnabled();
        if (enabled) {
            initializeSdk();
        }
    }

    @Override
    public void onCreate() {
        Activity currentActivity = mainApp.getCurrentActivity();
        Intent intent = currentActivity.getIntent();
        // Forwards the intent that started the activity, so the launching intent is handled as
        // well as later ones delivered through onNewIntent.
        if (enabled) {
            Bitly.handleIntent(intent);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (enabled) {
            Bitly.handleIntent(intent);
        }
    }

    private void startService() {
        enabled = true;
        writeBitlyEnabled(true);
        initializeSdk();
    }

    /**
     * initialized stays true, so a later startService skips SDK setup and only resumes intent
     * forwarding.
     */
    private void stopService() {
        enabled = false;
        writeBitlyEnabled(false);
    }

    private void initializeSdk() {
        if (initialized) {
            return;
        }
        initialized = true;
        Application application = UnityPlayer.currentActivity.getApplication();
        // Values come from string resources looked up by name; any that is missing comes back as
        // an empty string.
        String bitlyAppId = readMetaValue(application, "bitly_app_id");
        String bitlyDomain = readMetaValue(application, "bitly_domain");
        String bitlyScheme = readMetaValue(application, "bitly_scheme");

        Bitly.initialize(
                mainApp.getCurrentContext(),
                bitlyAppId,
                Arrays.asList(bitlyDomain),
                Arrays.asList(bitlyScheme),
                new Bitly.Callback() {
                    @Override
                    public void onResponse(@Nullable Response response) {
                    }

                    @Override
                    public void onError(@Nullable com.bitly.Error error) {
                        Log.d(TAG, "error happened: " + error.getErrorMessage());
                    }
                });
    }
    private boolean readBitlyEnabled() {
        return getSharedPreferences().getBoolean(PREF_ENABLED, false);
    }

    private void writeBitlyEnabled(boolean enabled) {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_ENABLED, enabled);
        editor.apply();
    }

    private SharedPreferences getSharedPreferences() {
        Activity currentActivity = mainApp.getCurrentActivity();
        return currentActivity.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    }

    private String readMetaValue(Application application, String key) {
        try {
            String packageName = application.getPackageName();
            // getIdentifier returns 0 for an unknown name, and getString(0) throws, which the
            // catch turns into an empty string.
            int resourceId = application.getResources().getIdentifier(key, "string", packageName);
            return application.getString(resourceId);
        } catch (Exception e) {
            Log.e(TAG, "Error while reading meta value: " + key, e);
            return "";
        }
    }
}
