// Stands in for ML Kit's BarcodeScanner (com.google.mlkit:barcode-scanning), whose decoder is an Android-only native
// library: decodes with ZXing (com.google.zxing:core) the formats the options name.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Codes are found by ZXing on the binarized upright bitmap; a box joins ZXing's result points, so
 * a one-dimensional code's box is just the line read across it, not ML Kit's box round the whole
 * code.
 */
public class BarcodeScanner {
    private static final Executor WORK = Executors.newCachedThreadPool(job -> {
        Thread thread = new Thread(job, "barcode-scanner");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private volatile boolean closed;

    BarcodeScanner(int formats) {
        EnumSet<BarcodeFormat> wanted = EnumSet.noneOf(BarcodeFormat.class);
        if ((formats & Barcode.FORMAT_CODE_128) != 0) wanted.add(BarcodeFormat.CODE_128);
        if ((formats & Barcode.FORMAT_EAN_13) != 0) wanted.add(BarcodeFormat.EAN_13);
        if ((formats & Barcode.FORMAT_EAN_8) != 0) wanted.add(BarcodeFormat.EAN_8);
        if ((formats & Barcode.FORMAT_UPC_A) != 0) wanted.add(BarcodeFormat.UPC_A);
        if ((formats & Barcode.FORMAT_UPC_E) != 0) wanted.add(BarcodeFormat.UPC_E);
        // Other format bits are dropped; with none of these five asked for, ZXing tries every
        // format, while ML Kit would seek only those named.
        if (!wanted.isEmpty()) hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    /** Scans off the main thread; the task's listeners run on the main thread. No code found gives an empty list. */
    public Task<List<Barcode>> process(InputImage image) {
        if (closed) return Tasks.forException(new IllegalStateException("This detector is already closed!"));
        return Tasks.call(WORK, () -> scan(image.getBitmapInternal()));
    }

    public void close() { closed = true; }

    private List<Barcode> scan(Bitmap picture) {
        int width = picture.getWidth(), height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        List<Barcode> found = new ArrayList<>();
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bits, hints);
        } catch (NotFoundException none) {
            return found;
        }
        for (Result result : results) {
            Rect box = null;
            for (ResultPoint point : result.getResultPoints() == null ? new ResultPoint[0] : result.getResultPoints()) {
                if (point == null) continue;
                int x = Math.round(point.getX()), y = Math.round(point.getY());
                if (box == null) box = new Rect(x, y, x, y); else box.union(x, y);
            }
            found.add(new Barcode(result.getText(), box));
        }
        return found;
    }
}
