// Stand-in for MediaPipe's com.google.mediapipe.framework.image.MPImage (tasks-vision isn't served):
// an image backed by a Bitmap.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class MPImage {
    final Bitmap bitmap;

    MPImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
