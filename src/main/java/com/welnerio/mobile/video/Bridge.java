/*
 * Keeps one shared video plugin, created on the first getInstance call, which records the host
 * passed to initialize and inherits every other callback as a no-op.
 */
package com.welnerio.mobile.video;

import com.welnerio.mobile.plugin.Main;
import com.welnerio.mobile.plugin.PluginWrapper;

public class Bridge extends PluginWrapper {
    private Main mainApp;
    private static Bridge instance = null;

    public static Bridge getInstance() {
        if (instance == null) {
            instance = new Bridge();
        }
        return instance;
    }

    @Override
    public void initialize(Main mainApp) {
        this.mainApp = mainApp;
    }
}
