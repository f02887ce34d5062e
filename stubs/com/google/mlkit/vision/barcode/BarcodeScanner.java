/*
 * Stand-in for ML Kit's barcode scanner (ML Kit is not served here): it hands the frame's
 * luminance plane to ZXing, which finds a QR code and reads its text. It reads QR codes alone; a
 * frame without one gives an empty list, and a closed scanner fails.
 */
package com.google.mlkit.vision.barcode;

import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class BarcodeScanner implements AutoCloseable {
    private final BarcodeScannerOptions options;
    private volatile boolean closed;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    /**
     * Runs at once and returns a finished task, ignoring the image's rotation, where ML Kit
     * decodes in the background, uses the rotation and reads every requested format; here only QR
     * codes are read.
     */
    public Task<List<Barcode>> process(InputImage inputImage) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("the scanner is closed"));
        }
        List<Barcode> barcodes = new ArrayList<>();
        if (options.formats.contains(Barcode.FORMAT_QR_CODE)) {
            Image image = inputImage.getMediaImage();
            Image.Plane luminance = image.getPlanes()[0];
            ByteBuffer buffer = luminance.getBuffer();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, luminance.getRowStride(),
                    image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
            try {
                String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
                barcodes.add(new Barcode(text));
            } catch (ReaderException noCode) {
                // No readable QR code in this frame.
            }
        }
        return Tasks.forResult(barcodes);
    }

    @Override
    public void close() {
        closed = true;
    }
}
