// Stands in for CameraX's CameraSelector (androidx.camera:camera-core): which camera to open.
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector(0);
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector(1);

    /** CameraX's lens facing: 0 front, 1 back. The stand-in camera shows the same picture either way. */
    final int lensFacing;

    private CameraSelector(int lensFacing) { this.lensFacing = lensFacing; }
}
