// Stand-in for MediaPipe's com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult
// (tasks-vision isn't served): the landmarks of each face found, none when no face was found.
package com.google.mediapipe.tasks.vision.facelandmarker;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;

import java.util.List;

public class FaceLandmarkerResult {
    private final List<List<NormalizedLandmark>> faceLandmarks;

    FaceLandmarkerResult(List<List<NormalizedLandmark>> faceLandmarks) {
        this.faceLandmarks = faceLandmarks;
    }

    public List<List<NormalizedLandmark>> faceLandmarks() {
        return faceLandmarks;
    }
}
