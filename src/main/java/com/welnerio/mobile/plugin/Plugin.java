/*
 * Callbacks a host activity sends to each plugin: initialize once with the Main host at
 * registration, then lifecycle, intent, activity-result, permission and focus events.
 */
package com.welnerio.mobile.plugin;

import android.content.Intent;

public interface Plugin {
    void initialize(Main main);
    void onCreate();
    void onStart();
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
    void onNewIntent(Intent intent);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    void onWindowFocusChanged(boolean hasFocus);
}
