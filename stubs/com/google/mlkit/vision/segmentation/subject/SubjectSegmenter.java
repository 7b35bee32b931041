// Stands in for ML Kit's SubjectSegmenter (play-services-mlkit-subject-segmentation), a plain stand-in with no model:
// the background is the region joined to the picture's edge whose colour is close to the edge's most common colour.
package com.google.mlkit.vision.segmentation.subject;

import android.graphics.Bitmap;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SubjectSegmenter implements OptionalModuleApi {
    private static final Executor WORK = Executors.newCachedThreadPool(job -> {
        Thread thread = new Thread(job, "subject-segmenter");
        thread.setDaemon(true);
        return thread;
    });
    /** How far (summed over R, G and B) a pixel may be from the background colour and still count as background. */
    private static final int TOLERANCE = 60;
    private final SubjectSegmenterOptions options;
    private volatile boolean closed;

    SubjectSegmenter(SubjectSegmenterOptions options) { this.options = options; }

    /** The stand-in runs in this process, so there is no optional module to install. */
    @Override public Feature[] getOptionalFeatures() { return new Feature[0]; }

    /** Segments off the main thread; the task's listeners run on the main thread. */
    public Task<SubjectSegmentationResult> process(InputImage image) {
        if (closed) return Tasks.forException(new IllegalStateException("This detector is already closed!"));
        return Tasks.call(WORK, () -> new SubjectSegmentationResult(
                options.foregroundBitmap ? foreground(image.getBitmapInternal()) : null));
    }

    public void close() { closed = true; }

    private static Bitmap foreground(Bitmap picture) {
        int width = picture.getWidth(), height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        // The background colour: the most common edge colour, counted in 16-level steps per channel.
        Map<Integer, Integer> counts = new HashMap<>();
        int[] edge = new int[2 * (width + height)];
        int n = 0;
        for (int x = 0; x < width; x++) { edge[n++] = x; edge[n++] = (height - 1) * width + x; }
        for (int y = 0; y < height; y++) { edge[n++] = y * width; edge[n++] = y * width + width - 1; }
        int background = 0, best = 0;
        for (int i = 0; i < n; i++) {
            int count = counts.merge(pixels[edge[i]] & 0xf0f0f0, 1, Integer::sum);
            if (count > best) { best = count; background = pixels[edge[i]]; }
        }
        // Flood fill from the edge through pixels near that colour; those become transparent.
        boolean[] seen = new boolean[pixels.length];
        int[] queue = new int[pixels.length];
        int head = 0, tail = 0;
        for (int i = 0; i < n; i++) {
            if (!seen[edge[i]] && near(pixels[edge[i]], background)) { seen[edge[i]] = true; queue[tail++] = edge[i]; }
        }
        while (head < tail) {
            int at = queue[head++], x = at % width;
            pixels[at] = 0;
            int[] next = {x > 0 ? at - 1 : -1, x < width - 1 ? at + 1 : -1, at - width, at + width};
            for (int to : next) {
                if (to >= 0 && to < pixels.length && !seen[to] && near(pixels[to], background)) { seen[to] = true; queue[tail++] = to; }
            }
        }
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, width, 0, 0, width, height);
        return out;
    }

    private static boolean near(int a, int b) {
        return Math.abs((a >> 16 & 0xff) - (b >> 16 & 0xff)) + Math.abs((a >> 8 & 0xff) - (b >> 8 & 0xff))
                + Math.abs((a & 0xff) - (b & 0xff)) <= TOLERANCE;
    }
}
