/*
 * Checks that launching AndroidPlugin registers all eight plugin singletons and that the activity
 * relays each of its callbacks to every registered plugin. It reads the registry's private set by
 * reflection, adds a recording plugin, then drives focus, intent, activity result, permission
 * result and lifecycle events through Robolectric and compares the recorded order.
 */
package com.welnerio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.welnerio.mobile.plugin.PluginRegistry;
import com.welnerio.mobile.plugin.PluginWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AndroidPluginTest {

    @Test
    public void startsWithEveryPluginRegisteredAndForwardsItsLifecycleToThem() throws Exception {
        ActivityController<AndroidPlugin> controller = Host.start(new Intent(Intent.ACTION_MAIN));
        // Host.start clears the singletons before launch, so containsAll below passes only if the
        // registry holds the very instances that getInstance returns now.
        PluginRegistry registry = (PluginRegistry) field(controller.get(), AndroidPlugin.class, "pluginRegistry");
        Set<?> plugins = (Set<?>) field(registry, PluginRegistry.class, "plugins");
        assertEquals(8, plugins.size());
        assertTrue(plugins.containsAll(Arrays.asList(
                com.welnerio.appinfo.IntentInfo.getInstance(), ImmersiveMode.getInstance(),
                PlayServices.getInstance(), com.welnerio.mobile.firebase.FirebaseBridge.getInstance(),
                com.welnerio.mobile.video.Bridge.getInstance(), com.welnerio.mobile.qr.Bridge.getInstance(),
                com.welnerio.mobile.billing.Bridge.getInstance(), com.welnerio.mobile.bitly.Bridge.getInstance())));

        List<String> heard = new ArrayList<>();
        // This recorder is registered after setup, so it hears none of the launch's create, start
        // or resume and only the calls driven below.
        registry.registerPlugin(new PluginWrapper() {
            @Override public void onNewIntent(Intent intent) { heard.add("newIntent"); }
            @Override public void onWindowFocusChanged(boolean hasFocus) { heard.add("focus " + hasFocus); }
            @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { heard.add("result " + requestCode); }
            @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) { heard.add("permissions " + requestCode); }
            @Override public void onPause() { heard.add("pause"); }
            @Override public void onResume() { heard.add("resume"); }
            @Override public void onStop() { heard.add("stop"); }
            @Override public void onStart() { heard.add("start"); }
            @Override public void onDestroy() { heard.add("destroy"); }
        });
        controller.windowFocusChanged(true).newIntent(new Intent());
        controller.get().onActivityResult(7, 0, null);
        controller.get().onRequestPermissionsResult(9, new String[0], new int[0]);
        // restart runs onStart again before resume, so the recorder logs start ahead of resume,
        // and onRestart leaves no entry because Plugin has no hook for it here.
        controller.pause().stop().restart().resume().pause().stop().destroy();
        // The expected list follows the calls above one for one; the second pause and stop come
        // from the cycle that ends in destroy.
        assertEquals(Arrays.asList("focus true", "newIntent", "result 7", "permissions 9", "pause", "stop",
                "start", "resume", "pause", "stop", "destroy"), heard);
    }

    /**
     * Reads a field declared on type itself, not an inherited one, and setAccessible lets the test
     * read it even though it is private.
     */
    private static Object field(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
