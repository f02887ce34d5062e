/*
 * Part of the CameraX stand-in (the camera is a device and is not rebuilt here; ProcessCameraProvider
 * tells how it works): a frame handed to an analyzer, which closes it
 * when done.
 */
package androidx.camera.core;

import android.media.Image;

public final class ImageProxy implements AutoCloseable {
    private final Image image;
    private final Runnable onClose;

    ImageProxy(Image image, Runnable onClose) {
        this.image = image;
        this.onClose = onClose;
    }

    public Image getImage() {
        return image;
    }

    /** The stand-in camera's frames are upright whatever the device's rotation. */
    public ImageInfo getImageInfo() {
        return () -> 0;
    }

    @Override
    public void close() {
        image.close();
        onClose.run();
    }
}
