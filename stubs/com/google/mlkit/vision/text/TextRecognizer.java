// Stands in for ML Kit's on-device TextRecognizer (com.google.mlkit:text-recognition-korean): hands the picture to
// Debian's tesseract (tesseract-ocr, tesseract-ocr-kor) and returns the lines it reads with their boxes.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TextRecognizer {
    private static final Executor WORK = Executors.newCachedThreadPool(job -> {
        Thread thread = new Thread(job, "text-recognizer");
        thread.setDaemon(true);
        return thread;
    });
    private final String languages;
    private volatile boolean closed;

    TextRecognizer(String languages) { this.languages = languages; }

    /** Recognizes off the main thread; the task's listeners run on the main thread. */
    public Task<Text> process(InputImage image) {
        if (closed) return Tasks.forException(new IllegalStateException("This detector is already closed!"));
        return Tasks.call(WORK, () -> recognize(image.getBitmapInternal()));
    }

    public void close() { closed = true; }

    private Text recognize(Bitmap picture) throws Exception {
        // Transparent pixels would reach tesseract as black, so the picture is laid on white first.
        Bitmap opaque = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(opaque);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(picture, 0, 0, null);
        File png = File.createTempFile("ocr", ".png");
        String base = png.getPath().substring(0, png.getPath().length() - 4);
        File tsv = new File(base + ".tsv"), txt = new File(base + ".txt");
        try {
            try (FileOutputStream out = new FileOutputStream(png)) {
                opaque.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Page segmentation mode 11 (sparse text) keeps separate pieces of text apart, one block per group.
            Process process = new ProcessBuilder("tesseract", png.getPath(), base, "-l", languages, "--psm", "11", "txt", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            int code = process.waitFor();
            if (code != 0) throw new IOException("tesseract failed with exit code " + code);
            return parse(Files.readString(tsv.toPath()), Files.readString(txt.toPath()));
        } finally {
            png.delete();
            tsv.delete();
            txt.delete();
        }
    }

    /**
     * Joins tesseract's words (TSV level 5) into lines, and lines into blocks, each line boxed around its words.
     * The TSV cuts Korean words into syllables, so a line's text is the plain-text line with the same letters,
     * which keeps the words as the picture spaces them; with no such line its words are joined by spaces.
     */
    static Text parse(String tsv, String txt) {
        List<String> plain = new ArrayList<>();
        for (String row : txt.split("\n")) if (!row.trim().isEmpty()) plain.add(row.trim());
        int next = 0;
        Map<String, Map<String, List<String[]>>> blocks = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] f = row.split("\t", -1);
            if (f.length < 12 || !f[0].equals("5") || f[11].trim().isEmpty()) continue;
            blocks.computeIfAbsent(f[2], k -> new LinkedHashMap<>())
                    .computeIfAbsent(f[3] + "/" + f[4], k -> new ArrayList<>()).add(f);
        }
        List<Text.TextBlock> result = new ArrayList<>();
        for (Map<String, List<String[]>> block : blocks.values()) {
            List<Text.Line> lines = new ArrayList<>();
            for (List<String[]> words : block.values()) {
                StringBuilder text = new StringBuilder(), letters = new StringBuilder();
                Rect box = null;
                for (String[] f : words) {
                    int left = Integer.parseInt(f[6]), top = Integer.parseInt(f[7]);
                    Rect word = new Rect(left, top, left + Integer.parseInt(f[8]), top + Integer.parseInt(f[9]));
                    if (box == null) box = word; else box.union(word);
                    if (text.length() > 0) text.append(' ');
                    text.append(f[11].trim());
                    letters.append(f[11].trim());
                }
                int at = next;
                while (at < plain.size() && !plain.get(at).replace(" ", "").equals(letters.toString())) at++;
                if (at < plain.size()) { text = new StringBuilder(plain.get(at)); next = at + 1; }
                lines.add(new Text.Line(text.toString(), box));
            }
            result.add(new Text.TextBlock(lines));
        }
        return new Text(result);
    }
}
