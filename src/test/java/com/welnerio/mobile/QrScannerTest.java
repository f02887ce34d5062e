/*
 * Exercises the QR scanner end to end under Robolectric: it renders a QR code or a blank image to
 * a PNG whose path goes into the camera.picture property, opens CameraActivity through the qr
 * Bridge, and checks what reaches CodeScannerBridge along with vibration, sensor listeners,
 * permission handling and the torch. Scans finish asynchronously, so tests poll with
 * Host.idleUntil and close the activity through pause, stop and destroy to collect the final
 * events.
 */
package com.welnerio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.camera.core.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welnerio.mobile.qr.Bridge;
import com.welnerio.mobile.qr.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class QrScannerTest {
    private static final String EVENT = "CodeScannerBridge.onScannerEvent(";

    /** Points the camera at a picture of the text's QR code, or at a blank picture for null. */
    private static void filming(String text) throws Exception {
        // For null, the text "blank" is encoded only to produce a matrix; the null check below
        // then paints every pixel white.
        BitMatrix code = new QRCodeWriter().encode(text == null ? "blank" : text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage picture = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // Each matrix bit maps to one pixel of the 200 by 200 image: a set bit becomes
                // black, anything else white.
                picture.setRGB(x, y, text != null && code.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        ImageIO.write(picture, "png", file);
        // The property can be changed between pause and resume, which is how one test points a
        // backgrounded scanner at a new picture.
        System.setProperty("camera.picture", file.getPath());
    }

    /** Opens the scanner as Unity does, and launches the activity that it starts. */
    private static ActivityController<CameraActivity> openScanner(boolean cameraAllowed) throws Exception {
        ActivityController<AndroidPlugin> main = Host.start(new Intent(Intent.ACTION_MAIN));
        if (cameraAllowed) {
            // Granting first means CameraActivity needs no prompt; passing false leaves it to
            // request CAMERA itself.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        Bridge.OpenScanner();
        // The Bridge only asks the main activity to start the scanner, so the test builds a real
        // CameraActivity from the intent that was started.
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<CameraActivity> scanner = Robolectric.buildActivity(CameraActivity.class, started).setup();
        // Runs posted work so EVENT_OPENED is logged before the scanner is returned.
        Host.idle();
        return scanner;
    }

    /** Reads a field of the scanner activity. */
    private static Object field(ActivityController<CameraActivity> scanner, String name) {
        try {
            Field field = CameraActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(scanner.get());
        } catch (ReflectiveOperationException e) {
            // Rethrown unchecked so that lambdas passed to idleUntil can call this helper.
            throw new AssertionError(e);
        }
    }

    /** Closes the scanner as Android does when it finishes, and returns what Unity heard. */
    private static List<String> close(ActivityController<CameraActivity> scanner) {
        // The close event reaches Unity during teardown, so Unity's messages are read only after
        // destroy and idle.
        scanner.pause().stop().destroy();
        Host.idle();
        return Host.unity();
    }

    @Test
    public void openScannerOpensCameraActivity() throws Exception {
        filming(null);
        openScanner(true);
        // Opening alone sends just EVENT_OPENED.
        assertEquals(Collections.singletonList(EVENT + "EVENT_OPENED)"), Host.unity());
    }

    @Test
    public void aScannedCodeVibratesClosesAndReachesUnityBeforeTheCloseEvent() throws Exception {
        filming("https://links.example.com/qr");
        ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        // An accelerometer is added so the activity can register its orientation listener, which
        // is checked below.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<CameraActivity> scanner = openScanner(true);
        assertTrue(Host.idleUntil(() -> scanner.get().isFinishing()));
        // A successful scan vibrates for 300 ms.
        assertEquals(300, ((ShadowVibrator) shadowOf(RuntimeEnvironment.getApplication().getSystemService(
                android.os.Vibrator.class))).getMilliseconds());
        assertFalse(sensors.getListeners().isEmpty());
        // The scanned text arrives between the open and close events.
        assertEquals(Arrays.asList(EVENT + "EVENT_OPENED)", "CodeScannerBridge.onScannerMessage(https://links.example.com/qr)",
                EVENT + "EVENT_CLOSED)"), close(scanner));
        // The orientation listener stops with the scanner.
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void aScannerBackFromTheBackgroundScansAgain() throws Exception {
        filming(null);
        ActivityController<CameraActivity> scanner = openScanner(true);
        // The scanner is backgrounded while the picture is blank and resumed with a code in view,
        // so scanning must start again after resume.
        scanner.pause().stop();
        filming("https://links.example.com/qr");
        scanner.restart().resume();
        assertTrue(Host.idleUntil(() -> scanner.get().isFinishing()));
        assertTrue(close(scanner).contains("CodeScannerBridge.onScannerMessage(https://links.example.com/qr)"));
    }

    @Test
    public void withoutACodeScanningGoesOnAndOnlyTheCloseEventIsSent() throws Exception {
        filming(null);
        ActivityController<CameraActivity> scanner = openScanner(true);
        // One scanner client serves all the frames.
        Set<Object> clients = Collections.newSetFromMap(new IdentityHashMap<>());
        // Each poll adds the current barcodeScanner to an identity set. The wait must time out
        // with a single client, no finish and only the open event logged.
        assertFalse(Host.idleUntil(() -> clients.add(field(scanner, "barcodeScanner")) && clients.size() > 1
                || scanner.get().isFinishing() || Host.unity().size() > 1));
        assertEquals(Arrays.asList(EVENT + "EVENT_OPENED)", EVENT + "EVENT_CLOSED)"), close(scanner));
    }

    @Test
    public void aDeniedCameraShowsTheRejectionAndCloses() throws Exception {
        filming(null);
        ActivityController<CameraActivity> scanner = openScanner(false);
        ShadowActivity.PermissionsRequest request = shadowOf(scanner.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // A denial shows the qr_permission_rejected string as a toast and finishes the activity.
        scanner.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(RuntimeEnvironment.getApplication().getString(com.welnerio.androidplugin.R.string.qr_permission_rejected),
                ShadowToast.getTextOfLatestToast());
        assertTrue(scanner.get().isFinishing());
        assertEquals(Arrays.asList(EVENT + "EVENT_OPENED)", EVENT + "EVENT_CLOSED)"), close(scanner));
    }

    @Test
    public void theTorchIsOnWhileAFingerIsOnTheOverlay() throws Exception {
        filming(null);
        ActivityController<CameraActivity> scanner = openScanner(true);
        // camera is set asynchronously, so the test waits until it is assigned.
        assertTrue(Host.idleUntil(() -> field(scanner, "camera") != null));
        Camera camera = (Camera) field(scanner, "camera");
        // The second child of the content root receives the touches that switch the torch.
        ViewGroup layout = (ViewGroup) scanner.get().findViewById(android.R.id.content);
        ViewGroup content = (ViewGroup) layout.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // The torch turns on with a finger down and off with the finger up, so it stays lit only
        // while the overlay is pressed.
        content.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(camera.getCameraControl().isTorchOn());
        content.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(camera.getCameraControl().isTorchOn());
    }
}
