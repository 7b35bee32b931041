// Stands in for ML Kit's Korean text recognizer options (com.google.mlkit:text-recognition-korean): picks
// tesseract's Korean and Latin models.
package com.google.mlkit.vision.text.korean;

public final class KoreanTextRecognizerOptions {
    /** The tesseract -l argument. */
    public final String languages = "kor+eng";

    private KoreanTextRecognizerOptions() {}

    public static final class Builder {
        public KoreanTextRecognizerOptions build() { return new KoreanTextRecognizerOptions(); }
    }
}
