/*
 * Part of the CameraX stand-in (the camera is a device and is not rebuilt here; ProcessCameraProvider
 * tells how it works): what can be bound to the camera.
 */
package androidx.camera.core;

public abstract class UseCase {
}
