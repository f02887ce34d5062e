/*
 * Keeps the Unity activity in sticky immersive full screen: each time the window gains focus it
 * hides the status and navigation bars and lays content out beneath them, and it does nothing on
 * focus loss. initialize must have stored the Main host before the first focus change.
 */
package com.welnerio.mobile;

import android.view.View;

import com.welnerio.mobile.plugin.Main;
import com.welnerio.mobile.plugin.PluginWrapper;

public class ImmersiveMode extends PluginWrapper {
    private Main mainApp;
    private static ImmersiveMode instance = null;

    public static ImmersiveMode getInstance() {
        if (instance == null) {
            instance = new ImmersiveMode();
        }
        return instance;
    }

    @Override
    public void initialize(Main mainApp) {
        this.mainApp = mainApp;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            mainApp
                    .getCurrentActivity()
                    .getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
