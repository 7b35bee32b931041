// Stands in for ML Kit's InputImage (com.google.mlkit:vision-common): the picture to read, kept upright as a Bitmap
// for the stand-in recognizers in stubs/.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) { this.bitmap = bitmap; }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (rotationDegrees % 360 == 0) return new InputImage(bitmap);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        return new InputImage(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    /** Decodes the picture at uri, turned upright by its EXIF orientation. */
    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = in == null ? null : BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) throw new IOException("Image not readable: " + uri);
        int turn = 0;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            turn = orientation == 6 ? 90 : orientation == 3 ? 180 : orientation == 8 ? 270 : 0;
        } catch (Exception noExif) {
        }
        return fromBitmap(bitmap, turn);
    }

    /** The upright picture, for the stand-in recognizers. */
    public Bitmap getBitmapInternal() { return bitmap; }
}
