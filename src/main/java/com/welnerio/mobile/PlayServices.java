/*
 * Keeps one shared PlayServices plugin, created on the first getInstance call, which stores the
 * host handed to initialize and leaves every other callback as a no-op.
 */
package com.welnerio.mobile;

import com.welnerio.mobile.plugin.Main;
import com.welnerio.mobile.plugin.PluginWrapper;

public class PlayServices extends PluginWrapper {
    private Main mainApp;
    private static PlayServices instance = null;

    public static PlayServices getInstance() {
        if (instance == null) {
            instance = new PlayServices();
        }
        return instance;
    }

    @Override
    public void initialize(Main mainApp) {
        this.mainApp = mainApp;
    }
}
