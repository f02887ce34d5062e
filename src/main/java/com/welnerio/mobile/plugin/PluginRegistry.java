/*
 * Fans each host activity callback out to every registered plugin, passing arguments through
 * unchanged. Registration calls initialize right away with the shared Main, so a plugin is set up
 * before any later callback reaches it. Plugins sit in a HashSet, so callbacks reach them in no
 * guaranteed order, not necessarily the order of registration.
 */
package com.welnerio.mobile.plugin;

import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class PluginRegistry {

    private Main mainApp;
    private Set<Plugin> plugins;

    public PluginRegistry (Main mainApp) {
        plugins = new HashSet<>();
        this.mainApp = mainApp;
    }

    /**
     * initialize runs even when add finds an equal plugin already present, so re-registering
     * initializes it again without adding a second entry.
     */
    public void registerPlugin(Plugin plugin) {
        plugins.add(plugin);
        plugin.initialize(mainApp);
    }

    public void onCreate() {
        for (Plugin plugin: plugins) {
            plugin.onCreate();
        }
    }

    public void onStart() {
        for (Plugin plugin: plugins) {
            plugin.onStart();
        }
    }

    public void onResume() {
        for (Plugin plugin: plugins) {
            plugin.onResume();
        }
    }

    public void onPause() {
        for (Plugin plugin: plugins) {
            plugin.onPause();
        }
    }

    public void onStop() {
        for (Plugin plugin: plugins) {
            plugin.onStop();
        }
    }

    public void onDestroy() {
        for (Plugin plugin: plugins) {
            plugin.onDestroy();
        }
    }

    public void onNewIntent(final Intent intent) {
        for (Plugin plugin: plugins) {
            plugin.onNewIntent(intent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Plugin plugin: plugins) {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(
            int requestCode, @androidx.annotation.NonNull String[] permissions, @androidx.annotation.NonNull int[] grantResults) {
        // Every plugin sees every permission result, so each must filter by its own request code.
        for (Plugin plugin: plugins) {
            plugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onWindowFocusChanged(final boolean hasFocus) {
        for (Plugin plugin: plugins) {
            plugin.onWindowFocusChanged(hasFocus);
        }
    }
}
