/*
 * Part of the CameraX stand-in (the camera is a device and is not rebuilt here; ProcessCameraProvider
 * tells how it works): switches the torch, whose state a test reads with
 * isTorchOn, as the device's torch is.
 */
package androidx.camera.core;

public final class CameraControl {
    private volatile boolean torchOn;

    public void enableTorch(boolean torch) {
        torchOn = torch;
    }

    public boolean isTorchOn() {
        return torchOn;
    }
}
