/*
 * Part of the CameraX stand-in (the camera is a device and is not rebuilt here; ProcessCameraProvider
 * tells how it works): which lens to use; the stand-in camera is the one
 * back lens.
 */
package androidx.camera.core;

public final class CameraSelector {
    public static final int LENS_FACING_BACK = 1;

    private CameraSelector() {
    }

    public static final class Builder {
        public Builder requireLensFacing(int lensFacing) {
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector();
        }
    }
}
