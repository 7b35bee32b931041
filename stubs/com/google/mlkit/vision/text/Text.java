// Stands in for ML Kit's recognized Text (com.google.mlkit:text-recognition-korean): blocks of lines with their boxes.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.List;

public class Text {
    private final List<TextBlock> blocks;

    public Text(List<TextBlock> blocks) { this.blocks = blocks; }

    public List<TextBlock> getTextBlocks() { return blocks; }

    /**
     * Unlike ML Kit's, these blocks carry no text or box, only lines.
     */
    public static class TextBlock {
        private final List<Line> lines;

        public TextBlock(List<Line> lines) { this.lines = lines; }

        public List<Line> getLines() { return lines; }
    }

    public static class Line {
        private final String text;
        private final Rect box;

        public Line(String text, Rect box) {
            this.text = text;
            this.box = box;
        }

        public String getText() { return text; }

        public Rect getBoundingBox() { return box; }
    }
}
