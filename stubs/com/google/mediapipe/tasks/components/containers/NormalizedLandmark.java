// Stand-in for MediaPipe's com.google.mediapipe.tasks.components.containers.NormalizedLandmark
// (tasks-vision isn't served): a point in 0..1 image fractions.
package com.google.mediapipe.tasks.components.containers;

/**
 * Unlike MediaPipe's, these landmarks carry no visibility or presence values.
 */
public class NormalizedLandmark {
    private final float x, y, z;

    private NormalizedLandmark(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static NormalizedLandmark create(float x, float y, float z) {
        return new NormalizedLandmark(x, y, z);
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }

    public float z() {
        return z;
    }
}
