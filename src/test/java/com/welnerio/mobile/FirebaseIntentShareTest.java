/*
 * Covers the remaining plugins through the launched activity: a push-open intent forwarded to
 * Firebase messaging, the launch and new-intent URL kept by IntentInfo, immersive mode on focus,
 * the native share chooser and its result, analytics collection, and the notification status and
 * permission answers sent to FirebaseMessagingManager. Each test starts a fresh process with
 * Host.start and checks Robolectric shadows, log lines under a tag, or Unity messages.
 */
package com.welnerio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.welnerio.appinfo.IntentInfo;
import com.welnerio.mobile.firebase.FirebaseBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FirebaseIntentShareTest {
    /**
     * Prefix of the permission answer; the tests append the result word and the closing bracket.
     */
    private static final String GRANT = "FirebaseMessagingManager.OnPermissionGrant(";

    @Test
    public void openedPushMessageIsForwardedWithItsIdUnderEitherKey() throws Exception {
        ActivityController<AndroidPlugin> controller = Host.start(new Intent(Intent.ACTION_MAIN));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Both id keys are tried, so either spelling must trigger forwarding.
        for (String idKey : Arrays.asList("google.message_id", "message_id")) {
            Intent push = new Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://inbox"))
                    .putExtra("from", "sender-1").putExtra(idKey, "m-1");
            controller.newIntent(push);
            // Forwarding starts a service, so the forwarded intent appears in the shadow
            // application's started-service queue.
            Intent forwarded = app.getNextStartedService();
            // The intent is rebuilt as a messaging RECEIVE aimed at the forwarding service,
            // keeping the id under the same key, the sender and the data URI.
            assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
            assertEquals("com.google.firebase.messaging.MessageForwardingService", forwarded.getComponent().getClassName());
            assertEquals("m-1", forwarded.getStringExtra(idKey));
            assertEquals("sender-1", forwarded.getStringExtra("from"));
            assertEquals(push.getData(), forwarded.getData());
        }
        // An id with no sender, or a sender with no id, forwards nothing.
        controller.newIntent(new Intent().putExtra("message_id", "m-2"));
        controller.newIntent(new Intent().putExtra("from", "sender-1"));
        // Each loop pass already took its intent from the queue, so null here means the last two
        // intents started no service.
        assertNull(app.getNextStartedService());
    }

    @Test
    public void openedByUrlIsTheLaunchUrlThenTheNewIntentsUrl() throws Exception {
        Host.start(new Intent(Intent.ACTION_MAIN));
        // A launch without a data URI yields an empty string, not null.
        assertEquals("", IntentInfo.OpenedByUrl());

        ActivityController<AndroidPlugin> controller =
                Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example.com/a")));
        assertEquals("https://links.example.com/a", IntentInfo.OpenedByUrl());
        // A new intent replaces the stored URL.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://b")));
        assertEquals("exampleapp://b", IntentInfo.OpenedByUrl());
    }

    @Test
    public void gainingFocusMakesTheWindowImmersiveAndLosingItChangesNothing() throws Exception {
        ActivityController<AndroidPlugin> controller = Host.start(new Intent(Intent.ACTION_MAIN));
        View decor = controller.get().getWindow().getDecorView();
        controller.windowFocusChanged(true);
        // The six flags that must all be set together when the window gains focus.
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        assertEquals(immersive, decor.getSystemUiVisibility());
        // The flags are cleared first so that the check shows whether losing focus sets any of
        // them again.
        decor.setSystemUiVisibility(0);
        controller.windowFocusChanged(false);
        assertEquals(0, decor.getSystemUiVisibility());
    }

    @Test
    public void shareOpensAChooserWhoseResultReachesUnity() throws Exception {
        ActivityController<AndroidPlugin> controller = Host.start(new Intent(Intent.ACTION_MAIN));
        // The chooser title and the send subject both take the third argument, and the shared text
        // joins the first two with a newline.
        NativeShare.Share("Play", "https://links.example.com/i", "A game");
        ShadowActivity shadow = shadowOf(controller.get());
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        assertEquals("A game", started.intent.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Play\nhttps://links.example.com/i", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("A game", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // A result for a different request code sends nothing to Unity.
        controller.get().onActivityResult(started.requestCode + 1, Activity.RESULT_OK, null);
        assertEquals(Collections.emptyList(), Host.unity());
        // The matching request reports OnShare with an empty message even when the share is
        // cancelled.
        shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList("NativeShareBridge.OnShare()"), Host.unity());
    }

    @Test
    public void enableTrackingSwitchesAnalyticsCollectionOn() throws Exception {
        Host.start(new Intent(Intent.ACTION_MAIN));
        FirebaseBridge.EnableTracking();
        // Read from log lines under the FirebaseAnalytics tag.
        assertEquals(Collections.singletonList("analytics collection enabled: true"), Host.logs("FirebaseAnalytics"));
    }

    @Test
    public void messagingStatusIsAuthorizedOnlyWhileNotificationsAreOnAndNoChannelIsBlocked() throws Exception {
        Host.start(new Intent(Intent.ACTION_MAIN));
        NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications on and only a default-importance channel, the status is authorized.
        notifications.createNotificationChannel(new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_DEFAULT));
        FirebaseBridge.PollMessagingStatus();
        // A single channel at IMPORTANCE_NONE makes the status denied.
        notifications.createNotificationChannel(new NotificationChannel("ads", "Ads", NotificationManager.IMPORTANCE_NONE));
        FirebaseBridge.PollMessagingStatus();
        // With that channel deleted but notifications disabled, the status stays denied.
        notifications.deleteNotificationChannel("ads");
        shadowOf(notifications).setNotificationsEnabled(false);
        FirebaseBridge.PollMessagingStatus();
        assertEquals(Arrays.asList("FirebaseMessagingManager.OnMessagingStatus(authorized)",
                "FirebaseMessagingManager.OnMessagingStatus(denied)",
                "FirebaseMessagingManager.OnMessagingStatus(denied)"), Host.unity());
    }

    @Test
    public void askingForMessagingPermissionAnswersFromTheUsersChoice() throws Exception {
        ActivityController<AndroidPlugin> controller = Host.start(new Intent(Intent.ACTION_MAIN));
        // Without the permission, asking requests POST_NOTIFICATIONS and sends nothing until the
        // result arrives.
        FirebaseBridge.AskForMessagingPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(Collections.singletonList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(request.requestedPermissions));
        assertEquals(Collections.emptyList(), Host.unity());

        String[] asked = request.requestedPermissions;
        // A result with a wrong request code is dropped, while matching results report denied and
        // then granted in order.
        controller.get().onRequestPermissionsResult(request.requestCode + 1, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        controller.get().onRequestPermissionsResult(request.requestCode, asked, new int[] {PackageManager.PERMISSION_DENIED});
        controller.get().onRequestPermissionsResult(request.requestCode, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        // Once the permission is held, asking answers granted at once without a new request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        FirebaseBridge.AskForMessagingPermission();
        assertEquals(Arrays.asList(GRANT + "denied)", GRANT + "granted)", GRANT + "granted)"), Host.unity());
        // The last request is still the same object, which proves the second ask requested
        // nothing.
        assertTrue(request == shadowOf(controller.get()).getLastRequestedPermission());
    }
}
