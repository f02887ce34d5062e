/*
 * Lets Unity ask about and request notification permission and switch on analytics, answering
 * through UnitySendMessage to the FirebaseMessagingManager object instead of return values.
 * AskForMessagingPermission replies at once when no request is needed, or starts a
 * POST_NOTIFICATIONS request whose answer later arrives in onRequestPermissionsResult, which the
 * host must forward. PollMessagingStatus reports whether notifications can be shown, counting a
 * blocked channel as disabled. Every call reads mainApp, so initialize must run first; when the
 * context or activity is null, a permission or tracking call returns without replying.
 */
package com.welnerio.mobile.firebase;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welnerio.mobile.plugin.Main;
import com.welnerio.mobile.plugin.PluginWrapper;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class FirebaseBridge extends PluginWrapper {

    public static final boolean DEBUG = false;

    private static final String TAG = FirebaseBridge.class.getName();
    /**
     * Marks this plugin's own permission request, since results for every request reach every
     * plugin.
     */
    private static final int PERMISSION_REQUEST_CODE = 41826;
    private static final String UNITY_RECEIVER = "FirebaseMessagingManager";

    private static FirebaseBridge instance;
    public static FirebaseBridge getInstance() {
        if (instance == null) {
            instance = new FirebaseBridge();
        }
        return instance;
    }

    public static void EnableTracking() {
        getInstance().doEnableTracking();
    }

    public static void PollMessagingStatus() {
        getInstance().doPollMessagingStatus();
    }

    public static void AskForMessagingPermission() {
        getInstance().doAskForMessagingPermission();
    }

    private Main mainApp;

    @Override
    public void initialize(Main main) {
        this.mainApp = main;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] results) {
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        // Below Android 13 there is no runtime notification permission, so the request is reported
        // as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnPermissionGrant", "granted");
            return;
        }
        // Only a POST_NOTIFICATIONS entry produces a reply; if the arrays lack it, for example
        // empty arrays from an interrupted request, Unity gets no OnPermissionGrant message.
        for (int idx = 0; idx < permissions.length && idx < results.length; idx++) {
            String permission = permissions[idx];
            int result = results[idx];
            if (Manifest.permission.POST_NOTIFICATIONS.equals(permission)) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnPermissionGrant", "granted");
                } else {
                    UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnPermissionGrant", "denied");
                }
            }
        }
    }

    private void doPollMessagingStatus() {

        // A null context counts as disabled here, so Unity receives "denied" rather than no reply.
        if (areNotificationsEnabled()) {

            UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnMessagingStatus", "authorized");

        } else {

            UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnMessagingStatus", "denied");

        }
    }

    private void doEnableTracking() {
        Context context = mainApp.getCurrentContext();
        if (context == null) {
            return;
        }
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        if (firebaseAnalytics == null) {
            return;
        }
        // Collection is only ever switched on here; nothing in this bridge turns it off.
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
    }

    private void doAskForMessagingPermission() {
        // before Android 13 we do not use push permission and implicitly grant permission
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnPermissionGrant", "granted");
            return;
        }

        Context context = mainApp.getCurrentContext();
        if (context == null) {
            return;
        }
        // An already granted permission is reported without showing the system dialog.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnPermissionGrant", "granted");
            return;
        }
        Activity activity = mainApp.getCurrentActivity();
        if (activity == null) {
            return;
        }
        // The answer arrives asynchronously in onRequestPermissionsResult under
        // PERMISSION_REQUEST_CODE.
        activity.requestPermissions(
                new String[] {Manifest.permission.POST_NOTIFICATIONS},
                PERMISSION_REQUEST_CODE);
    }

    /**
     * Returns true only when app notifications are on and, from Android 8, no notification channel
     * has importance NONE; a single blocked channel makes the whole result false, while an app
     * with no channels gets the app-level setting.
     */
    public boolean areNotificationsEnabled() {

        Context context = mainApp.getCurrentContext();
        if (context == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager
                    = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            boolean areNotificationsEnabled = notificationManager.areNotificationsEnabled();

            if (!areNotificationsEnabled) return false;

            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            for (NotificationChannel channel : channels) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    areNotificationsEnabled = false;
                    break;
                }
            }

            return areNotificationsEnabled;

        } else {
            // Channels do not exist before Android 8, so only the app-level setting is checked.
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
    }
}
