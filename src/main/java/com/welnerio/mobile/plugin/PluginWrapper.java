/*
 * Gives every plugin empty bodies for all Plugin callbacks, so a subclass overrides only the
 * lifecycle, intent, activity result, permission result and focus events it cares about and
 * ignores the rest.
 */
package com.welnerio.mobile.plugin;

import android.content.Intent;

/**
 * Base class of every plugin: each callback does nothing unless a plugin overrides it.
 */
public class PluginWrapper implements Plugin {
    @Override
    public void initialize(Main main) {
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }
}
