// Stands in for ML Kit's TextRecognition (com.google.mlkit:text-recognition-korean): recognizers backed by tesseract.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions;

public final class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(KoreanTextRecognizerOptions options) {
        return new TextRecognizer(options.languages);
    }
}
