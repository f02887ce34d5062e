/*
 * Part of the CameraX stand-in (the camera is a device and is not rebuilt here; ProcessCameraProvider
 * tells how it works): the stand-in camera has a flash unit.
 */
package androidx.camera.core;

public final class CameraInfo {
    public boolean hasFlashUnit() {
        return true;
    }
}
