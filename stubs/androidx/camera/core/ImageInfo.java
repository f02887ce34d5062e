/*
 * Part of the CameraX stand-in (the camera is a device and is not rebuilt here; ProcessCameraProvider
 * tells how it works): what is known of a frame.
 */
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
