/*
 * Adds no drawing or behavior of its own and only builds a plain View in the given context.
 */
package com.welnerio.mobile.qr;

import android.content.Context;
import android.view.View;

/**
 * The transparent view that CameraActivity lays over the camera preview to receive touches.
 */
public class ScannerOverlay extends View {
    public ScannerOverlay(Context context) {
        super(context);
    }
}
