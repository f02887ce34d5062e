/*
 * Stand-in for ML Kit's Barcode (ML Kit is not served here; BarcodeScanner tells how the stand-in
 * scans): a code found in a frame.
 */
package com.google.mlkit.vision.barcode.common;

public final class Barcode {
    public static final int FORMAT_QR_CODE = 256;
    private final String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
