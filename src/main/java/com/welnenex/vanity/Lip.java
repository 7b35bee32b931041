/*
 * Supports a lip try-on. It matches a product's shade or name text to one of nine preset colours,
 * compares and samples colours in a bitmap, finds the lip outline with the MediaPipe face
 * landmarker, and paints a translucent, soft-edged colour over it. guess and find work on text
 * alone; landmarker feeds lips, whose Path in bitmap pixels is what paint fills. The outline is an
 * even-odd path of the outer lip line with the inner mouth opening as a hole. paint returns a new
 * bitmap and leaves its input as is.
 */
package com.welnenex.vanity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult;

import java.util.List;
import java.util.Locale;

/** 발라 보기의 입술 찾기와 칠하기. */
final class Lip {
    /** 프리셋 립 색 — COLORS[0]이 처음 색이다. */
    static final int[] COLORS = {
        0xFFC8102E, 0xFFF0645A, 0xFFE8728F, 0xFFC94F6D, 0xFFA8545C,
        0xFFC99A86, 0xFFF26B2A, 0xFF7A2B4A, 0xFF8B4A3C,
    };
    /**
     * Display names for the presets, index-aligned with COLORS and WORDS.
     */
    static final String[] NAMES = {"레드", "코랄", "핑크", "로즈", "말린장미", "누드", "오렌지", "플럼", "브라운"};
    /** 이름 말고도 그 색을 가리키는 말 — NAMES 와 같은 순서. */
    private static final String[][] WORDS = {
        {"빨강", "빨간", "체리", "red", "cherry"},
        {"산호", "coral"},
        {"분홍", "pink"},
        {"장미", "rose"},
        {"말린 장미", "mlbb", "dried rose"},
        {"누디", "베이지", "nude", "beige"},
        {"주황", "orange"},
        {"버건디", "와인", "plum", "burgundy", "wine"},
        {"갈색", "초코", "brown"},
    };
    /* MediaPipe 얼굴 메시 번호 — 바깥 입술선과 안쪽 입술선, 한 바퀴씩. */
    private static final int[] OUTER = {61, 146, 91, 181, 84, 17, 314, 405, 321, 375, 291, 409, 270, 269, 267, 0, 37, 39, 40, 185};
    /**
     * Both rings list 20 landmark indices in order around the mouth; the largest index used is
     * 415.
     */
    private static final int[] INNER = {78, 95, 88, 178, 87, 14, 317, 402, 318, 324, 308, 415, 310, 311, 312, 13, 82, 81, 80, 191};

    /**
     * No instances; only static helpers.
     */
    private Lip() {}

    /** 제품 색상명·이름이 가리키는 프리셋 색. 가장 앞에 나온 말이 이긴다(색상명이 이름보다 앞). 없으면 null. */
    static Integer guess(String hint) {
        // Lower-casing and collapsing whitespace runs let hints like "Dried  Rose" match. Each
        // colour's own name is tried first (k = -1), then its extra words.
        String h = hint.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        int best = -1, at = Integer.MAX_VALUE, len = 0;
        for (int i = 0; i < NAMES.length; i++) {
            for (int k = -1; k < WORDS[i].length; k++) {
                String w = k < 0 ? NAMES[i] : WORDS[i][k];
                int p = find(h, w);
                // The earliest position wins, and on a tie the longer word wins. "rose pink" picks
                // rose at 0 over pink at 5, and "dried rose lipstick" picks the dried-rose preset
                // from "dried rose" at 0 over rose at 6.
                if (p >= 0 && (p < at || p == at && w.length() > len)) {
                    best = i;
                    at = p;
                    len = w.length();
                }
            }
        }
        // No match gives null.
        return best < 0 ? null : COLORS[best];
    }

    /** h 안에서 w 의 위치 — 영어 낱말은 낱말 전체로만("powdered"의 red는 아니다). */
    private static int find(String h, String w) {
        // Korean words match anywhere. An English word must have no latin letter right before or
        // after it, so in "powdered" the red at 5 is skipped because 'e' precedes it, and the
        // search moves on from the next position.
        for (int p = h.indexOf(w); p >= 0; p = h.indexOf(w, p + 1)) {
            int end = p + w.length();
            if (!latin(w.charAt(0))) return p;
            if ((p == 0 || !latin(h.charAt(p - 1))) && (end == h.length() || !latin(h.charAt(end)))) return p;
        }
        return -1;
    }

    /**
     * Only lower-case ASCII letters count, which is enough because hints are lower-cased first.
     */
    private static boolean latin(char c) {
        return c >= 'a' && c <= 'z';
    }

    /** 같은 견본으로 볼 만큼 가까운 두 색. */
    static boolean close(int a, int b) {
        // Sum of absolute channel differences, alpha ignored, must be at most 30: (200,16,46)
        // against (210,20,40) differs by 10+4+6 = 20, so they count as close.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
            + Math.abs(Color.blue(a) - Color.blue(b)) <= 30;
    }

    /** 그림의 (fx, fy) 비율 자리 둘레 5×5 픽셀의 평균 색. */
    static int colorAt(Bitmap bmp, float fx, float fy) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        // Fractions are scaled and clamped into the bitmap, so 1.0 maps to the last column or row.
        int cx = Math.min(w - 1, Math.max(0, (int) (fx * w)));
        int cy = Math.min(h - 1, Math.max(0, (int) (fy * h)));
        int r = 0, g = 0, b = 0, n = 0;
        // The window is cut at the edges, so a corner averages 9 pixels instead of 25; n is at
        // least 1 for any non-empty bitmap.
        for (int y = Math.max(0, cy - 2); y <= Math.min(h - 1, cy + 2); y++) {
            for (int x = Math.max(0, cx - 2); x <= Math.min(w - 1, cx + 2); x++) {
                int c = bmp.getPixel(x, y);
                r += Color.red(c);
                g += Color.green(c);
                b += Color.blue(c);
                n++;
            }
        }
        return Color.rgb(r / n, g / n, b / n);
    }

    /** 얼굴 하나를 찾는 랜드마커. 만들지 못하면 null. */
    static FaceLandmarker landmarker(Context context, RunningMode mode) {
        try {
            // Loads the face_landmarker.task model from assets; any exception during setup returns
            // null.
            FaceLandmarker.FaceLandmarkerOptions options = FaceLandmarker.FaceLandmarkerOptions.builder()
                .setBaseOptions(BaseOptions.builder().setModelAssetPath("face_landmarker.task").build())
                .setRunningMode(mode)
                .build();
            return FaceLandmarker.createFromOptions(context, options);
        } catch (Exception e) {
            return null;
        }
    }

    /** 사진 속 입술 윤곽(비트맵 픽셀). 얼굴이 없으면 null. 랜드마커는 쓰고 닫는다. */
    static Path lips(Context context, Bitmap bmp) {
        // Opens a still-image landmarker for this one call and closes it in finally, even when
        // detection throws.
        FaceLandmarker marker = landmarker(context, RunningMode.IMAGE);
        if (marker == null) return null;
        try {
            return lips(marker.detect(new BitmapImageBuilder(bmp).build()), bmp.getWidth(), bmp.getHeight());
        } catch (Exception e) {
            return null;
        } finally {
            marker.close();
        }
    }

    /** 바깥 입술선에서 안쪽(입 속)을 뺀 윤곽 — even-odd. */
    static Path lips(FaceLandmarkerResult result, int width, int height) {
        if (result == null || result.faceLandmarks().isEmpty()) return null;
        List<NormalizedLandmark> face = result.faceLandmarks().get(0);
        // The face must have more than 415 landmarks, since INNER reaches index 415.
        if (face.size() <= 415) return null;
        Path path = new Path();
        // Even-odd filling makes the inner ring a hole, leaving the open mouth unpainted.
        path.setFillType(Path.FillType.EVEN_ODD);
        contour(path, face, OUTER, width, height);
        contour(path, face, INNER, width, height);
        return path;
    }

    /** 점들의 가운데를 잇는 곡선으로 닫는다. */
    private static void contour(Path path, List<NormalizedLandmark> face, int[] ids, int w, int h) {
        int n = ids.length;
        float[] x = new float[n], y = new float[n];
        for (int i = 0; i < n; i++) {
            // Landmarks are normalised to 0..1, so they are scaled to pixel coordinates.
            x[i] = face.get(ids[i]).x() * w;
            y[i] = face.get(ids[i]).y() * h;
        }
        // Starts at the midpoint of the last and first points and draws a quadratic to each next
        // midpoint, with the landmark as control. The result is a smooth closed curve that passes
        // near, not through, the landmarks.
        path.moveTo((x[n - 1] + x[0]) / 2, (y[n - 1] + y[0]) / 2);
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            path.quadTo(x[i], y[i], (x[i] + x[j]) / 2, (y[i] + y[j]) / 2);
        }
        path.close();
    }

    /** 입술에 색을 amount(0.15~0.95) 만큼 얹은 새 비트맵 — 가장자리는 흐리게, 원본은 그대로. */
    static Bitmap paint(Bitmap bmp, Path lips, int color, float amount) {
        // A mutable ARGB_8888 copy is drawn on, leaving the input bitmap as it was.
        Bitmap out = bmp.copy(Bitmap.Config.ARGB_8888, true);
        RectF box = new RectF();
        lips.computeBounds(box, true);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        // amount is clamped to 0.15..0.95 before becoming alpha, so 0.5 gives 128 and 2.0 gives
        // 242.
        p.setAlpha(Math.round(255 * Math.max(0.15f, Math.min(0.95f, amount))));
        // Blur radius is 8% of the lip box's shorter side, at least 1 pixel: a 200 by 80 box gives
        // 6.4.
        p.setMaskFilter(new BlurMaskFilter(Math.max(1f, Math.min(box.width(), box.height()) * 0.08f),
            BlurMaskFilter.Blur.NORMAL));
        new Canvas(out).drawPath(lips, p);
        return out;
    }
}
