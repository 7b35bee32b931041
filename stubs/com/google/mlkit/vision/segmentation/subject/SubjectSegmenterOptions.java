// Stands in for ML Kit's SubjectSegmenterOptions (play-services-mlkit-subject-segmentation): which outputs to make.
package com.google.mlkit.vision.segmentation.subject;

public class SubjectSegmenterOptions {
    final boolean foregroundBitmap;

    private SubjectSegmenterOptions(boolean foregroundBitmap) { this.foregroundBitmap = foregroundBitmap; }

    /**
     * Unlike ML Kit's, this builder enables only the foreground bitmap.
     */
    public static class Builder {
        private boolean foregroundBitmap;

        public Builder enableForegroundBitmap() {
            foregroundBitmap = true;
            return this;
        }

        public SubjectSegmenterOptions build() { return new SubjectSegmenterOptions(foregroundBitmap); }
    }
}
