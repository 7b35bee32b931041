// Stands in for ML Kit's Barcode (com.google.mlkit:barcode-scanning): a decoded code with its raw value and box.
package com.google.mlkit.vision.barcode.common;

import android.graphics.Rect;

public class Barcode {
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_UPC_A = 512;
    public static final int FORMAT_UPC_E = 1024;

    private final String rawValue;
    private final Rect box;

    public Barcode(String rawValue, Rect box) {
        this.rawValue = rawValue;
        this.box = box;
    }

    public String getRawValue() { return rawValue; }

    public Rect getBoundingBox() { return box; }
}
