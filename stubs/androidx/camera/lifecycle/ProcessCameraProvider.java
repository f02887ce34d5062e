/*
 * Stand-in for CameraX's camera provider (the camera is a device and is not rebuilt here): one
 * provider a process with one back camera (androidx.camera.core.Camera), which bindToLifecycle
 * opens with its use cases and unbindAll closes.
 */
package androidx.camera.lifecycle;

import android.app.Activity;
import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class ProcessCameraProvider {
    private static ProcessCameraProvider instance;
    private final Camera camera = new Camera();

    private ProcessCameraProvider() {
    }

    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (instance == null) {
            instance = new ProcessCameraProvider();
        }
        return Futures.immediateFuture(instance);
    }

    public Camera bindToLifecycle(Activity lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        camera.open(useCases);
        return camera;
    }

    public void unbindAll() {
        camera.close();
    }
}
