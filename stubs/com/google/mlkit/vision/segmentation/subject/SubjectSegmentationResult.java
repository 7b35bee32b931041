// Stands in for ML Kit's SubjectSegmentationResult (play-services-mlkit-subject-segmentation).
package com.google.mlkit.vision.segmentation.subject;

import android.graphics.Bitmap;

public class SubjectSegmentationResult {
    private final Bitmap foreground;

    SubjectSegmentationResult(Bitmap foreground) { this.foreground = foreground; }

    /** The picture with its background transparent, or null when the options did not ask for it. */
    public Bitmap getForegroundBitmap() { return foreground; }
}
