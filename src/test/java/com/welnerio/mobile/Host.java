/*
 * Simulates a fresh app process for the tests: it clears each plugin class's static instance field
 * by reflection, resets BillingClient's test state and the captured logs, then builds
 * AndroidPlugin through Robolectric's full setup. Tests then run queued main-looper work with idle
 * or idleUntil and read the Unity messages and other output from ShadowLog by tag.
 */
package com.welnerio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts AndroidPlugin as a new process would, and reads what Unity hears. */
final class Host {
    /**
     * Lists every plugin class the activity registers; each must declare a static field named
     * instance, or newProcess throws.
     */
    private static final Class<?>[] PLUGINS = {
            com.welnerio.appinfo.IntentInfo.class, ImmersiveMode.class, PlayServices.class,
            com.welnerio.mobile.firebase.FirebaseBridge.class, com.welnerio.mobile.video.Bridge.class,
            com.welnerio.mobile.qr.Bridge.class, com.welnerio.mobile.billing.Bridge.class,
            com.welnerio.mobile.bitly.Bridge.class};

    private Host() {
    }

    /** Forgets the plugins' singletons, as a new process starts without them. */
    static void newProcess() throws ReflectiveOperationException {
        for (Class<?> plugin : PLUGINS) {
            Field instance = plugin.getDeclaredField("instance");
            instance.setAccessible(true);
            // The field is static, so the owner passed is null.
            instance.set(null, null);
        }
        BillingClient.resetForTest();
        // Clearing the logs means unity() and logs() return only output from the new launch.
        ShadowLog.clear();
    }

    /** Launches AndroidPlugin with the intent, created, started, resumed and visible. */
    static ActivityController<AndroidPlugin> start(Intent intent) throws ReflectiveOperationException {
        newProcess();
        // setup drives create, start, postCreate, resume and visible in turn.
        return Robolectric.buildActivity(AndroidPlugin.class, intent).setup();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for five seconds at the most. */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and returns false after five seconds, so callers can assert that a
        // condition never became true.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** What Unity heard, each as "GameObject.method(message)". */
    static List<String> unity() {
        // Unity messages are the log lines under UnityPlayer's TAG.
        return logs(UnityPlayer.TAG);
    }

    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
