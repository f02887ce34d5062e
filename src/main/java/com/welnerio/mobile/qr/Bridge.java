/*
 * Lets Unity open the QR scanner: the static OpenScanner call takes the current activity from the
 * host stored by initialize and starts CameraActivity from it.
 */
package com.welnerio.mobile.qr;

import android.app.Activity;
import android.content.Intent;

import com.welnerio.mobile.plugin.Main;
import com.welnerio.mobile.plugin.PluginWrapper;

/**
 * Opens the QR scanner for Unity. CameraActivity reports what it scans to "CodeScannerBridge".
 */
public class Bridge extends PluginWrapper {
    private Main mainApp;
    private static Bridge instance = null;

    public static Bridge getInstance() {
        if (instance == null) {
            instance = new Bridge();
        }
        return instance;
    }

    /**
     * Needs initialize to have run on the shared instance first, because otherwise mainApp is null
     * and this call throws.
     */
    public static void OpenScanner() {
        Activity activity = getInstance().mainApp.getCurrentActivity();
        activity.startActivity(new Intent(activity, CameraActivity.class));
    }

    @Override
    public void initialize(Main mainApp) {
        this.mainApp = mainApp;
    }
}
