// Stand-in for MediaPipe tasks-vision's com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker, which
// isn't served. It needs no model file: it takes the largest lip-red connected area of the picture as the mouth
// of one face and places the outer and inner lip-contour landmarks of the 478-point face mesh (MediaPipe's
// numbering) around it; the other landmarks sit at the mouth's centre. No such area: a result with no faces.
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.mediapipe.framework.image.BitmapExtractor;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each call samples one pixel per grid cell, a cell being max(width, height) / 240 pixels wide (at
 * least one), so a 1000 × 500 picture gives a 250 × 125 grid; cells in a red hue band with enough
 * saturation and brightness are joined breadth-first into areas. The largest area is taken as the
 * mouth unless it has fewer than max(6, cells / 1000) cells; per grid column the outer and inner
 * lip edges are found, and contour points are spread at tenths of the mouth's width.
 */
public class FaceLandmarker implements AutoCloseable {
    /** Left corner, lower lip left to right, right corner, upper lip right to left. */
    private static final int[] OUTER = {61, 146, 91, 181, 84, 17, 314, 405, 321, 375, 291, 409, 270, 269, 267, 0, 37, 39, 40, 185};
    private static final int[] INNER = {78, 95, 88, 178, 87, 14, 317, 402, 318, 324, 308, 415, 310, 311, 312, 13, 82, 81, 80, 191};

    private final RunningMode mode;
    private boolean closed;
    private long lastMs = Long.MIN_VALUE;

    private FaceLandmarker(RunningMode mode) {
        this.mode = mode;
    }

    /**
     * Context and base options are ignored, so no model is loaded and a wrong model path raises no
     * error, unlike MediaPipe, which fails here when the model can't be loaded.
     */
    public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) {
        return new FaceLandmarker(options.runningMode);
    }

    public FaceLandmarkerResult detect(MPImage image) {
        check(RunningMode.IMAGE);
        return find(BitmapExtractor.extract(image));
    }

    public FaceLandmarkerResult detectForVideo(MPImage image, long timestampMs) {
        check(RunningMode.VIDEO);
        if (timestampMs <= lastMs) throw new IllegalArgumentException("timestamps must increase");
        lastMs = timestampMs;
        return find(BitmapExtractor.extract(image));
    }

    @Override
    public void close() {
        closed = true;
    }

    private void check(RunningMode needed) {
        if (closed) throw new IllegalStateException("landmarker is closed");
        if (mode != needed) throw new IllegalStateException("running mode is " + mode + ", not " + needed);
    }

    private static FaceLandmarkerResult find(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int step = Math.max(1, Math.max(w, h) / 240);
        int gw = (w + step - 1) / step, gh = (h + step - 1) / step;
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        /* 0: not lip-red, -1: lip-red not yet labelled, n > 0: area n */
        int[] label = new int[gw * gh];
        float[] hsv = new float[3];
        for (int i = 0; i < label.length; i++) {
            int c = px[Math.min(h - 1, i / gw * step + step / 2) * w + Math.min(w - 1, i % gw * step + step / 2)];
            Color.colorToHSV(c, hsv);
            boolean red = (hsv[0] >= 330 || hsv[0] <= 15) && hsv[1] >= 0.3f && hsv[2] >= 0.2f;
            label[i] = red && Color.alpha(c) > 127 ? -1 : 0;
        }
        int[] queue = new int[label.length];
        int best = 0, bestSize = 0, n = 0;
        for (int i = 0; i < label.length; i++) {
            if (label[i] != -1) continue;
            int head = 0, tail = 0;
            label[i] = ++n;
            queue[tail++] = i;
            while (head < tail) {
                int j = queue[head++], x = j % gw;
                for (int k : new int[] {x > 0 ? j - 1 : -1, x < gw - 1 ? j + 1 : -1, j - gw, j + gw}) {
                    if (k >= 0 && k < label.length && label[k] == -1) {
                        label[k] = n;
                        queue[tail++] = k;
                    }
                }
            }
            if (tail > bestSize) {
                bestSize = tail;
                best = n;
            }
        }
        if (bestSize < Math.max(6, label.length / 1000)) return new FaceLandmarkerResult(Collections.emptyList());

        int minX = gw, maxX = -1;
        for (int i = 0; i < label.length; i++) {
            if (label[i] != best) continue;
            minX = Math.min(minX, i % gw);
            maxX = Math.max(maxX, i % gw);
        }
        /* per column: outer top, inner upper, inner lower, outer bottom edges (grid rows) */
        float[][] cols = new float[maxX - minX + 1][];
        for (int x = minX; x <= maxX; x++) cols[x - minX] = column(label, gw, gh, x, best);
        float[] left = near(cols, 0), right = near(cols, cols.length - 1);
        float cx = (minX + maxX + 1) / 2f * step / w;
        float cy = (left[0] + left[3] + right[0] + right[3]) / 4 * step / h;
        float[][] pts = new float[478][];
        for (int c = 0; c < 2; c++) {
            int[] ids = c == 0 ? OUTER : INNER;
            for (int k = 0; k < 20; k++) {
                if (k == 0 || k == 10) {
                    float[] col = k == 0 ? left : right;
                    pts[ids[k]] = new float[] {(k == 0 ? minX : maxX + 1) * (float) step / w, (col[0] + col[3]) / 2 * step / h};
                    continue;
                }
                float t = (k < 10 ? k : 20 - k) / 10f;
                int x = Math.round(t * (maxX - minX));
                float[] col = near(cols, x);
                float y = k < 10 ? (c == 0 ? col[3] : col[2]) : (c == 0 ? col[0] : col[1]);
                pts[ids[k]] = new float[] {(minX + x + 0.5f) * step / w, y * step / h};
            }
        }
        List<NormalizedLandmark> face = new ArrayList<>(478);
        for (float[] p : pts) {
            // Depth is always 0, unlike MediaPipe's z estimate.
            face.add(p == null ? NormalizedLandmark.create(cx, cy, 0) : NormalizedLandmark.create(Math.min(1, p[0]), Math.min(1, p[1]), 0));
        }
        return new FaceLandmarkerResult(Collections.singletonList(face));
    }

    /** The area's rows in column x, or null when it has none there; a closed mouth's inner edges meet mid-way. */
    private static float[] column(int[] label, int gw, int gh, int x, int area) {
        int top = -1, bottom = -1;
        for (int y = 0; y < gh; y++) {
            if (label[y * gw + x] != area) continue;
            if (top < 0) top = y;
            bottom = y;
        }
        if (top < 0) return null;
        int upper = top, lower = bottom;
        while (upper <= bottom && label[upper * gw + x] == area) upper++;
        while (lower >= top && label[lower * gw + x] == area) lower--;
        if (upper > bottom) {
            float mid = (top + bottom + 1) / 2f;
            return new float[] {top, mid, mid, bottom + 1};
        }
        return new float[] {top, upper, lower + 1, bottom + 1};
    }

    /** The nearest column to i that holds the area. */
    private static float[] near(float[][] cols, int i) {
        for (int d = 0; ; d++) {
            if (i - d >= 0 && cols[i - d] != null) return cols[i - d];
            if (i + d < cols.length && cols[i + d] != null) return cols[i + d];
        }
    }

    public static final class FaceLandmarkerOptions {
        final RunningMode runningMode;
        final BaseOptions baseOptions;

        private FaceLandmarkerOptions(Builder b) {
            runningMode = b.runningMode;
            baseOptions = b.baseOptions;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private RunningMode runningMode = RunningMode.IMAGE;
            private BaseOptions baseOptions;

            public Builder setBaseOptions(BaseOptions options) {
                baseOptions = options;
                return this;
            }

            public Builder setRunningMode(RunningMode mode) {
                runningMode = mode;
                return this;
            }

            public FaceLandmarkerOptions build() {
                return new FaceLandmarkerOptions(this);
            }
        }
    }
}
