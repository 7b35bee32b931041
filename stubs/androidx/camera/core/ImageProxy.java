// Stands in for CameraX's ImageProxy (androidx.camera:camera-core): one camera frame, closed when done with.
package androidx.camera.core;

import android.graphics.Bitmap;

public interface ImageProxy extends AutoCloseable {
    Bitmap toBitmap();

    ImageInfo getImageInfo();

    @Override void close();
}
