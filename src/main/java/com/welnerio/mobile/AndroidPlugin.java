/*
 * Hosts the Unity player activity and passes its lifecycle, focus, new-intent, activity-result and
 * permission callbacks on to a PluginRegistry that onCreate fills with eight plugin singletons.
 * Each forwarding callback calls the superclass first and the registry after. onActivityResult
 * also hands results to NativeShare, and onNewIntent passes push messages that arrive as intent
 * extras to the Firebase MessageForwardingService. As the plugins' Main, it supplies the
 * application context and Unity's current activity.
 */
package com.welnerio.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.MessageForwardingService;
import com.welnerio.appinfo.IntentInfo;
import com.welnerio.mobile.firebase.FirebaseBridge;
import com.welnerio.mobile.plugin.Main;
import com.welnerio.mobile.plugin.PluginRegistry;
import com.welnerio.mobile.video.Bridge;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class AndroidPlugin extends UnityPlayerActivity implements Main {
    private static final String EXTRA_FROM = "from";
    private static final String EXTRA_MESSAGE_ID_KEY = "google.message_id";
    private static final String EXTRA_MESSAGE_ID_KEY_SERVER = "message_id";

    private PluginRegistry pluginRegistry;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Destroy any existing player; super.onCreate creates a fresh one
        if (mUnityPlayer != null) {
            mUnityPlayer.destroy();
            mUnityPlayer = null;
        }
        super.onCreate(savedInstanceState);

        // Every other callback uses pluginRegistry, so they rely on onCreate having run first. All
        // plugins are registered before pluginRegistry.onCreate is called.
        pluginRegistry = new PluginRegistry(this);
        pluginRegistry.registerPlugin(IntentInfo.getInstance());
        pluginRegistry.registerPlugin(ImmersiveMode.getInstance());
        pluginRegistry.registerPlugin(PlayServices.getInstance());
        pluginRegistry.registerPlugin(FirebaseBridge.getInstance());
        pluginRegistry.registerPlugin(Bridge.getInstance());
        pluginRegistry.registerPlugin(com.welnerio.mobile.qr.Bridge.getInstance());
        pluginRegistry.registerPlugin(com.welnerio.mobile.billing.Bridge.getInstance());
        pluginRegistry.registerPlugin(com.welnerio.mobile.bitly.Bridge.getInstance());

        pluginRegistry.onCreate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        pluginRegistry.onNewIntent(intent);
        // Makes getIntent() return this intent, also when it carries no extras.
        // IntentInfo.getOpenedByUrl reads it from there.
        setIntent(intent);

        Bundle extra = intent.getExtras();
        if (extra == null) {
            return;
        }
        // An intent counts as a push message only when it has a "from" extra and a message id,
        // read from "google.message_id" or, if that is absent, from "message_id". Extras holding
        // "from" and only "message_id" are forwarded through that fallback, and extras with just
        // "from" are ignored.
        String from = extra.getString(EXTRA_FROM);
        String messageId = extra.getString(EXTRA_MESSAGE_ID_KEY);
        if (messageId == null) {
            messageId = extra.getString(EXTRA_MESSAGE_ID_KEY_SERVER);
        }
        if (from != null && messageId != null) {
            Intent forwardingIntent = new Intent(this, MessageForwardingService.class);
            forwardingIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
            // Copies all extras and the data URI onto a RECEIVE-action intent before queuing it
            // for the service.
            forwardingIntent.putExtras(intent);
            forwardingIntent.setData(intent.getData());
            MessageForwardingService.enqueueWork(this, forwardingIntent);
        }
    }

    @Override
    public Context getCurrentContext() {
        // Gives the application context rather than this activity, so holders of it are not tied
        // to the activity's lifetime.
        return getApplicationContext();
    }

    @Override
    public Activity getCurrentActivity() {
        // Gives Unity's static current activity rather than this, so plugins act on whatever
        // activity Unity tracks.
        return UnityPlayer.currentActivity;
    }

    @Override
    public void onStart() {
        super.onStart();
        pluginRegistry.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        pluginRegistry.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        pluginRegistry.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        pluginRegistry.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        pluginRegistry.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        pluginRegistry.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        pluginRegistry.onActivityResult(requestCode, resultCode, data);
        // NativeShare is not a registered plugin, so results are passed to it directly; it ignores
        // request codes other than its own.
        NativeShare.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        pluginRegistry.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
