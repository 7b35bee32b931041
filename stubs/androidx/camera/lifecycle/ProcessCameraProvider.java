// Stands in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle) with a plain stand-in camera: its
// frames are the picture file named by the system property vanity.camera.picture; without one there is no camera.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Each bind decodes the picture once and offers that same bitmap to each use case every 100 ms
 * from one shared daemon thread, and rebinding a use case cancels its earlier frames; the selector
 * is ignored, unlike CameraX, which picks the camera with it, and nothing is returned where
 * CameraX returns the bound Camera.
 */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(job -> {
        Thread thread = new Thread(job, "camera-frames");
        thread.setDaemon(true);
        return thread;
    });
    private static final long FRAME_MS = 100;
    private final Map<ImageAnalysis, ScheduledFuture<?>> bound = new HashMap<>();

    private ProcessCameraProvider() {}

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    /**
     * Starts frames for the use cases while owner is at least started, until they are unbound or owner is destroyed.
     * Call on the main thread.
     */
    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, ImageAnalysis... useCases) {
        String path = System.getProperty("vanity.camera.picture");
        Bitmap picture = path == null ? null : BitmapFactory.decodeFile(path);
        if (picture == null) throw new IllegalArgumentException("No available camera can be found");
        Lifecycle lifecycle = owner.getLifecycle();
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to create LifecycleCamera with destroyed lifecycle.");
        }
        Map<ImageAnalysis, ScheduledFuture<?>> mine = new HashMap<>();
        for (ImageAnalysis useCase : useCases) {
            mine.put(useCase, CLOCK.scheduleWithFixedDelay(() -> {
                if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) useCase.offerFrameInternal(picture);
            }, 0, FRAME_MS, TimeUnit.MILLISECONDS));
        }
        synchronized (bound) {
            mine.forEach((useCase, frames) -> {
                ScheduledFuture<?> earlier = bound.put(useCase, frames);
                if (earlier != null) earlier.cancel(false);
            });
        }
        lifecycle.addObserver((LifecycleEventObserver) (source, event) -> {
            if (event != Lifecycle.Event.ON_DESTROY) return;
            synchronized (bound) {
                mine.forEach((useCase, frames) -> {
                    frames.cancel(false);
                    bound.remove(useCase, frames);
                });
            }
        });
    }

    public void unbindAll() {
        synchronized (bound) {
            for (ScheduledFuture<?> frames : bound.values()) frames.cancel(false);
            bound.clear();
        }
    }
}
