// Stand-in for MediaPipe's com.google.mediapipe.framework.image.BitmapExtractor (tasks-vision isn't served);
// the stand-in FaceLandmarker reads the picture through it.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public final class BitmapExtractor {
    private BitmapExtractor() {}

    public static Bitmap extract(MPImage image) {
        if (image.bitmap == null) throw new IllegalArgumentException("no bitmap in this image");
        return image.bitmap;
    }
}
