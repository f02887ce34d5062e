/*
 * Shows a landscape camera screen that reads one QR code with CameraX and ML Kit and reports to
 * the Unity object CodeScannerBridge. onStart posts EVENT_OPENED, then starts the camera or asks
 * for CAMERA permission, and a refusal shows a toast and finishes. startScanning obtains the
 * camera provider, bindPreview binds preview and frame analysis to this activity, and the analyzer
 * passes frames one at a time to the scanner until a code is read, after which the camera is
 * unbound, the phone vibrates and the activity finishes. onStop releases the camera resources and
 * then posts the code, if any, followed by EVENT_CLOSED.
 */
package com.welnerio.mobile.qr;

import static android.view.Surface.ROTATION_0;
import static android.view.Surface.ROTATION_180;
import static android.view.Surface.ROTATION_270;
import static android.view.Surface.ROTATION_90;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static com.google.mlkit.vision.barcode.common.Barcode.FORMAT_QR_CODE;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraActivity extends AppCompatActivity {

    private static final String TAG = CameraActivity.class.getName();
    private static final String UNITY_RECEIVER = "CodeScannerBridge";
    private static final String EVENT_OPENED = "EVENT_OPENED";
    private static final String EVENT_CLOSED = "EVENT_CLOSED";

    private PreviewView previewView;
    /**
     * Set by bindPreview and null until then; the torch handler uses it and ignores touches while
     * it is null.
     */
    private Camera camera;
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                Log.d(TAG,"CameraActivity, permission granted: " + isGranted);
                onRequestedActivityResult(isGranted);
            }
    );

    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private ExecutorService cameraExecutor;
    private OrientationEventListener orientationEventListener;
    private BarcodeScanner barcodeScanner;
    /**
     * Null until the first successful scan; once set, the analyzer drops every frame and onStop
     * sends it to Unity.
     */
    private String codeFound;
    /**
     * Set before a frame goes to the scanner and cleared in both its listeners, so frames arriving
     * meanwhile are closed unanalyzed and at most one is processed at a time.
     */
    private boolean isScanning = false;
    /**
     * Created with the constructing thread's looper; posting to it delays the Unity messages until
     * the current lifecycle callback has returned.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        codeFound = null;
        // The sensor can pick either landscape side; the orientation listener in bindPreview keeps
        // frame rotation in step.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        ConstraintLayout constraintLayout = new ConstraintLayout(this);
        constraintLayout.setLayoutParams(new ConstraintLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        previewView = new PreviewView(this);
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        constraintLayout.addView(previewView, new ConstraintLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Added after the preview so it is drawn above it and receives the touches.
        ScannerOverlay overlay = new ScannerOverlay(this);
        constraintLayout.addView(overlay, new ConstraintLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        setContentView(constraintLayout);

        // Every touch is consumed; a press turns the torch on and a release turns it off, and
        // other actions change nothing.
        overlay.setOnTouchListener((v, event) -> {
            try {
                if(camera == null) return true;
                if(camera.getCameraInfo() == null) return true;
                if(!camera.getCameraInfo().hasFlashUnit()) return true;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    camera.getCameraControl().enableTorch(true);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    camera.getCameraControl().enableTorch(false);
                    return true;
                }
            } catch (Exception e) {
                Log.e(TAG, "setOnTouchListener", e);
            }
            return true;
        });
    }

    @Override
    protected void onStart() {
        // Posted before super.onStart, but delivered only after onStart returns.
        handler.post(() -> {
            Log.d(TAG, "CodeScannerBridge, onScannerEvent, EVENT_OPENED");
            sendToUnity("onScannerEvent", EVENT_OPENED);
        });
        super.onStart();
        if (hasCameraPermission()) {
            enableCameraByPermission();
        } else {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    @Override
    protected void onStop() {

        // Unbinds only when the provider has resolved, so get() cannot block here. The provider
        // and the executor are then released, so the next onStart binds the camera again.
        if (cameraProviderFuture != null && cameraProviderFuture.isDone()) {
            try {
                ProcessCameraProvider processCameraProvider = cameraProviderFuture.get();
                processCameraProvider.unbindAll();
            } catch (Exception e) {
                Log.e(TAG, "onStop", e);
            }
            cameraProviderFuture = null;
            cameraExecutor.shutdown();
        }
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }

        // Closes the scanner client of the current binding.
        if (barcodeScanner != null) {
            barcodeScanner.close();
        }
        // The code message is queued before EVENT_CLOSED, so Unity gets the result before the
        // close event; if nothing was scanned only EVENT_CLOSED is sent.
        handler.post(() -> {
            if (codeFound != null) {
                Log.d(TAG, "CodeScannerBridge, onScannerMessage, " + codeFound);
                sendToUnity("onScannerMessage", codeFound);
            }
            Log.d(TAG, "CodeScannerBridge, onScannerEvent, EVENT_CLOSED");
            sendToUnity("onScannerEvent", EVENT_CLOSED);
        });
        super.onStop();
    }

    private void startScanning() {
        // The provider is requested at most once until onStop releases it; later calls return
        // immediately.
        if (cameraProviderFuture != null) {
            return;
        }
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // A single thread runs the analyzer, so frames are handled in order.
        cameraExecutor = Executors.newSingleThreadExecutor();
        // Runs on the main executor, because binding to the lifecycle has to happen on the main
        // thread.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider processCameraProvider = cameraProviderFuture.get();
                bindPreview(processCameraProvider);
            } catch (ExecutionException | InterruptedException e) {
                // Without a camera there is nothing to scan: finishing sends EVENT_CLOSED.
                Log.e(TAG, "startScanning", e);
                finish();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindPreview(@NonNull ProcessCameraProvider processCameraProvider) {
        // The provider can resolve after the activity has begun finishing; binding is then
        // skipped.
        if (isDestroyed() || isFinishing() || processCameraProvider == null) {
            return;
        }
        // Clears use cases from any earlier binding before adding new ones.
        processCameraProvider.unbindAll();
        Preview preview = new Preview.Builder().build();
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();
        // KEEP_ONLY_LATEST keeps only the newest frame that arrives while one is still being
        // analyzed, rather than queuing them all.
        ImageAnalysis imageAnalysis =
                new ImageAnalysis.Builder()
                        .setTargetResolution(new Size(1280, 720))
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
        orientationEventListener = new OrientationEventListener(getApplicationContext()) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Maps device degrees to a target rotation: 90 falls in 45 to 134 and gives
                // ROTATION_270, 180 gives ROTATION_180, while 0 to 44, 315 to 359 and -1 for an
                // unknown orientation all fall to ROTATION_0.
                if (45 <= orientation && orientation <= 134) {
                    imageAnalysis.setTargetRotation(ROTATION_270);
                } else if (135 <= orientation && orientation <= 224) {
                    imageAnalysis.setTargetRotation(ROTATION_180);
                } else if (225 <= orientation && orientation <= 314) {
                    imageAnalysis.setTargetRotation(ROTATION_90);
                } else {
                    imageAnalysis.setTargetRotation(ROTATION_0);
                }
            }
        };
        orientationEventListener.enable();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        // One scanner client serves every frame of this binding; onStop closes it.
        BarcodeScannerOptions options =
                new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(FORMAT_QR_CODE)
                        .build();
        barcodeScanner = BarcodeScanning.getClient(options);

        // Every path closes the ImageProxy, since CameraX delivers no further frame until the
        // current one is closed.
        imageAnalysis.setAnalyzer(cameraExecutor, imageProxy -> {
            @SuppressLint("UnsafeOptInUsageError")
            final Image mediaImage = imageProxy.getImage();
            if (mediaImage == null || isScanning || codeFound != null) {
                imageProxy.close();
                return;
            }
            // Passes the frame's rotation so ML Kit reads the code upright.
            final InputImage inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
            isScanning = true;
            barcodeScanner
                    .process(inputImage)
                    .addOnSuccessListener(barcodes -> {
                        // Only the first barcode is kept; the scanner is closed at once, and
                        // unbinding and finishing are posted to the view's main-thread queue.
                        if (barcodes.size() > 0) {
                            barcodeScanner.close();
                            codeFound = barcodes.get(0).getRawValue();
                            Log.d(TAG, "Scanned: " + codeFound);
                            previewView.post(() -> {
                                processCameraProvider.unbindAll();
                                onCodeFound();
                            });
                        }
                        isScanning = false;
                        imageProxy.close();
                    })
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "Scanner failure", e);
                        isScanning = false;
                        imageProxy.close();
                    });
        });
        // The returned Camera gives the torch handler access to the flash; binding to this
        // activity's lifecycle stops the use cases when it stops.
        camera = processCameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview);
    }

    private void onCodeFound() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 300 ms; finish then leads to onStop, which sends the code to Unity.
        vibrator.vibrate(300);
        finish();
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void onRequestedActivityResult(boolean isGranted) {
        // Requires both the launcher's answer and a fresh permission check before starting the
        // camera.
        if (isGranted && hasCameraPermission()) {
            enableCameraByPermission();
        } else {
            Context context = getApplicationContext();
            // The message text is the string resource named qr_permission_rejected, looked up by
            // name at run time.
            final String message = context.getString(
                    context.getResources().getIdentifier("qr_permission_rejected", "string", context.getPackageName()));
            Toast.makeText(getApplicationContext(),
                    message,
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void enableCameraByPermission() {

        if (previewView == null) {
            return;
        }

        // Posting defers startScanning to the main thread's queue instead of running it inside
        // onStart or the permission callback.
        previewView.post(this::startScanning);
    }

    /**
     * UnitySendMessage calls the named method on the CodeScannerBridge object with a single string
     * argument.
     */
    private static void sendToUnity(String method, String data) {
        UnityPlayer.UnitySendMessage(UNITY_RECEIVER, method, data);
    }
}
