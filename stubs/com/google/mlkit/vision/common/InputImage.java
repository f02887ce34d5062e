/*
 * Stand-in for ML Kit's InputImage (ML Kit is not served here; BarcodeScanner tells how the
 * stand-in scans): a camera frame and its rotation.
 */
package com.google.mlkit.vision.common;

import android.media.Image;

public final class InputImage {
    private final Image mediaImage;
    private final int rotationDegrees;

    private InputImage(Image mediaImage, int rotationDegrees) {
        this.mediaImage = mediaImage;
        this.rotationDegrees = rotationDegrees;
    }

    /**
     * Takes any rotation, where ML Kit accepts only 0, 90, 180 or 270.
     */
    public static InputImage fromMediaImage(Image mediaImage, int rotationDegrees) {
        return new InputImage(mediaImage, rotationDegrees);
    }

    public Image getMediaImage() {
        return mediaImage;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
