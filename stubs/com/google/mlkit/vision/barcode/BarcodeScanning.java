// Stands in for ML Kit's BarcodeScanning (com.google.mlkit:barcode-scanning): scanners backed by ZXing.
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
    private BarcodeScanning() {}

    public static BarcodeScanner getClient(BarcodeScannerOptions options) { return new BarcodeScanner(options.formats); }
}
