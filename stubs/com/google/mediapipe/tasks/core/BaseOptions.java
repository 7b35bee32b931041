// Stand-in for MediaPipe's com.google.mediapipe.tasks.core.BaseOptions (tasks-vision isn't served).
// The model path is kept but never read: the stand-in landmarker needs no model file.
package com.google.mediapipe.tasks.core;

public class BaseOptions {
    final String modelAssetPath;

    private BaseOptions(String modelAssetPath) {
        this.modelAssetPath = modelAssetPath;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String modelAssetPath;

        public Builder setModelAssetPath(String path) {
            modelAssetPath = path;
            return this;
        }

        public BaseOptions build() {
            return new BaseOptions(modelAssetPath);
        }
    }
}
