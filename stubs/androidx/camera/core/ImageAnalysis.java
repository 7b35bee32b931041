// Stands in for CameraX's ImageAnalysis use case (androidx.camera:camera-core): hands camera frames to an analyzer
// on its executor, one at a time (the next only after the last is closed).
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageAnalysis {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;
    private final AtomicBoolean idle = new AtomicBoolean(true);

    private ImageAnalysis() {}

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /**
     * Called by the stand-in camera for each frame: passes a copy of the picture to the analyzer unless it still
     * holds an unclosed frame, where the frame is dropped as with STRATEGY_KEEP_ONLY_LATEST.
     */
    public void offerFrameInternal(Bitmap picture) {
        Executor executor;
        Analyzer analyzer;
        synchronized (this) {
            executor = this.executor;
            analyzer = this.analyzer;
        }
        if (analyzer == null || !idle.compareAndSet(true, false)) return;
        AtomicBoolean open = new AtomicBoolean(true);
        ImageProxy frame = new ImageProxy() {
            @Override public Bitmap toBitmap() { return picture.copy(Bitmap.Config.ARGB_8888, false); }

            @Override public ImageInfo getImageInfo() { return () -> 0; }

            @Override public void close() { if (open.getAndSet(false)) idle.set(true); }
        };
        try {
            executor.execute(() -> analyzer.analyze(frame));
        } catch (RejectedExecutionException shutDown) {
            frame.close();
        }
    }

    public static final class Builder {
        /** The stand-in camera's frames are the picture as it is, so resolution and format settings change nothing. */
        public Builder setTargetResolution(Size resolution) { return this; }

        public Builder setBackpressureStrategy(int strategy) { return this; }

        public Builder setOutputImageFormat(int format) { return this; }

        public ImageAnalysis build() { return new ImageAnalysis(); }
    }
}
