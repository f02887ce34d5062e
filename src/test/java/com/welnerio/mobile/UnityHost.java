package com.welnerio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start. Unity is the host that loads AndroidPlugin, so this does Unity's part, and Android's
 * part that Robolectric leaves to its caller: it launches AndroidPlugin as the app's main activity
 * (with the launch URL that -Durl gives, if any), then makes the calls listed one a line in the
 * file that -Dcalls names, as Unity's C# scripts do: a class of the plugin, a static method, and
 * its string arguments, in double quotes where they hold spaces, a comma list for a String[].
 * After each call it runs the main looper until the app has been quiet for a moment, and prints
 * the call's return value and every message sent to Unity. As Android would, it answers each
 * permission request as a user who taps Allow, launches an activity of this app that a call
 * started and closes it when it finishes or the calls end, and answers an activity of another app
 * with RESULT_CANCELED, as a user who backs out.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    private static final long QUIET_MILLIS = 500;
    private static final long MOST_MILLIS = 10000;
    private static final List<String> STAND_IN_TAGS =
            Arrays.asList("Bitly", "FirebaseAnalytics", "FirebaseMessaging", "CameraStandIn", "BillingStore");
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private ActivityController<AndroidPlugin> main;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private final Map<Activity, ShadowActivity.PermissionsRequest> answered = new HashMap<>();
    private int logsRead;

    @Test
    public void run() throws Exception {
        String url = System.getProperty("url", "");
        Intent launch = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        main = Robolectric.buildActivity(AndroidPlugin.class, launch).setup().windowFocusChanged(true);
        settle();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            List<String> words = new ArrayList<>();
            Matcher matcher = WORD.matcher(line);
            while (matcher.find()) {
                words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            }
            if (words.size() < 2 || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                Object value = call(words.get(0), words.get(1), words.subList(2, words.size()));
                System.out.println("  returned: " + value);
            } catch (InvocationTargetException e) {
                System.out.println("  threw: " + e.getCause());
            }
            settle();
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(opened)) {
            close(controller);
        }
        settle();
    }

    /** Calls a public static method of the plugin, as Unity's AndroidJavaClass.CallStatic does. */
    private static Object call(String className, String methodName, List<String> args) throws Exception {
        if (!className.startsWith("com.welnerio.")) {
            throw new IllegalArgumentException("Unity calls the plugin's classes alone, not " + className);
        }
        for (Method method : Class.forName(className).getMethods()) {
            if (!method.getName().equals(methodName) || !Modifier.isStatic(method.getModifiers())
                    || method.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = new Object[args.size()];
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < values.length; i++) {
                values[i] = types[i] == String[].class ? args.get(i).split(",")
                        : types[i] == String.class ? args.get(i) : null;
            }
            if (!Arrays.asList(values).contains(null)) {
                return method.invoke(null, values);
            }
        }
        throw new NoSuchMethodException(className + "." + methodName + " with " + args.size() + " string arguments");
    }

    /** Runs the main looper, answering as Android would, until the app has been quiet a while. */
    private void settle() throws Exception {
        long start = System.currentTimeMillis();
        long lastEvent = start;
        while (System.currentTimeMillis() - lastEvent < QUIET_MILLIS
                && System.currentTimeMillis() - start < MOST_MILLIS) {
            shadowOf(Looper.getMainLooper()).idle();
            if (answerAsAndroid() | printMessages()) {
                lastEvent = System.currentTimeMillis();
            }
            Thread.sleep(10);
        }
    }

    private boolean answerAsAndroid() throws Exception {
        boolean acted = false;
        List<ActivityController<? extends Activity>> live = new ArrayList<>(opened);
        live.add(0, main);
        for (ActivityController<? extends Activity> controller : live) {
            Activity activity = controller.get();
            ShadowActivity shadow = shadowOf(activity);
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && answered.get(activity) != request) {
                answered.put(activity, request);
                System.out.println("  allowed: " + String.join(", ", request.requestedPermissions));
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                acted = true;
            }
            ShadowActivity.IntentForResult started;
            while ((started = shadow.getNextStartedActivityForResult()) != null) {
                acted = true;
                ComponentName component = started.intent.getComponent();
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                    continue; // the permission request, answered above
                } else if (component != null && component.getPackageName().equals(activity.getPackageName())) {
                    System.out.println("  launched: " + component.getClassName());
                    opened.add(Robolectric.buildActivity(
                            Class.forName(component.getClassName()).asSubclass(Activity.class), started.intent).setup());
                } else {
                    System.out.println("  backed out of: " + started.intent);
                    shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
                }
            }
            if (activity != main.get() && activity.isFinishing()) {
                close(controller);
                acted = true;
            }
        }
        return acted;
    }

    private void close(ActivityController<? extends Activity> controller) {
        System.out.println("  closed: " + controller.get().getClass().getName());
        controller.pause().stop().destroy();
        opened.remove(controller);
    }

    /** Prints each message sent to Unity, and what the stand-ins of outside services log. */
    private boolean printMessages() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        boolean printed = false;
        for (; logsRead < logs.size(); logsRead++) {
            ShadowLog.LogItem log = logs.get(logsRead);
            if (log.tag.equals(UnityPlayer.TAG)) {
                System.out.println("  Unity got: " + log.msg);
                printed = true;
            } else if (STAND_IN_TAGS.contains(log.tag)) {
                System.out.println("  " + log.tag + ": " + log.msg);
            }
        }
        return printed;
    }
}
