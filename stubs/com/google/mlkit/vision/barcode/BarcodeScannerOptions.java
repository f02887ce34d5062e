/*
 * Stand-in for ML Kit's BarcodeScannerOptions (ML Kit is not served here; BarcodeScanner tells how
 * the stand-in scans): the formats to look for.
 */
package com.google.mlkit.vision.barcode;

import java.util.HashSet;
import java.util.Set;

public final class BarcodeScannerOptions {
    final Set<Integer> formats;

    private BarcodeScannerOptions(Set<Integer> formats) {
        this.formats = formats;
    }

    public static final class Builder {
        private final Set<Integer> formats = new HashSet<>();

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats.clear();
            formats.add(format);
            for (int more : moreFormats) {
                formats.add(more);
            }
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
