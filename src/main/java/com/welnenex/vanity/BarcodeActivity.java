/*
 * Shows a live back-camera preview and scans its frames for retail barcodes, returning the first
 * chosen code as the "code" extra with RESULT_OK and then finishing. Frames arrive on a single
 * analysis thread in frame, which rotates each one upright, shows it in the preview ImageView and
 * passes at most one frame at a time to the ML Kit scanner. Both the camera path and the
 * photo-album path end in found, whose done flag makes sure the result is set and the screen
 * finished only once. onDestroy stops the analysis executor and closes the scanner.
 */
package com.welnenex.vanity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BarcodeActivity extends Ui {
    BarcodeScanner scanner;
    ImageView view;
    /**
     * busy and done are volatile because they are written from the analysis thread, the scanner's
     * completion callbacks and the album path, and read across those threads.
     */
    volatile boolean busy, done;
    final ExecutorService analysis = Executors.newSingleThreadExecutor();

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ScreenTime.init(this);
        ScreenTime.trackScreen("barcode_scanner");
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        scanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E, Barcode.FORMAT_CODE_128)
                .build());
        shell("바코드 찍기", this::finish);
        headerRight.addView(iconButton("photo", "사진에서 바코드 읽기", this::album),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        body.setPadding(0, 0, 0, 0);
        FrameLayout camera = new FrameLayout(this);
        camera.setBackgroundColor(Color.BLACK);
        view = new ImageView(this);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        camera.addView(view, new FrameLayout.LayoutParams(-1, -1));
        View guide = new View(this);
        guide.setBackground(outline(0, Color.WHITE, 18));
        FrameLayout.LayoutParams guideLayout = new FrameLayout.LayoutParams(-1, dp(170), Gravity.CENTER);
        guideLayout.leftMargin = guideLayout.rightMargin = dp(36);
        camera.addView(guide, guideLayout);
        body.addView(camera, new LinearLayout.LayoutParams(-1, 0, 1));
        withCamera(() -> LipActivity.camera(this, this::start));
    }

    void start(ProcessCameraProvider camera) {
        ImageAnalysis analyzer = new ImageAnalysis.Builder()
                .setTargetResolution(new Size(720, 1280))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888).build();
        // STRATEGY_KEEP_ONLY_LATEST together with the single-thread executor drops stale frames
        // while one is still being analysed.
        analyzer.setAnalyzer(analysis, this::frame);
        try {
            // Unbinding first leaves this analyzer as the only use case bound to the lifecycle.
            camera.unbindAll();
            camera.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, analyzer);
        } catch (Exception exception) {
            alert("카메라를 열지 못했어요", "오른쪽 위 사진 단추로 찍어 둔 사진에서 읽을 수 있어요.");
        }
    }

    void frame(ImageProxy image) {
        try {
            Bitmap bitmap = image.toBitmap();
            Matrix matrix = new Matrix();
            matrix.postRotate(image.getImageInfo().getRotationDegrees());
            // Rotating by the frame's rotation degrees makes the preview upright, so the scanner
            // is then given rotation 0.
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            runOnUiThread(() -> view.setImageBitmap(rotated));
            // The preview still updates while a scan is in flight; only the scanning step is
            // skipped. busy is cleared on completion, whether the scan succeeds or fails.
            if (busy || done) return;
            busy = true;
            scanner.process(InputImage.fromBitmap(rotated, 0))
                    .addOnSuccessListener(this::found)
                    .addOnCompleteListener(task -> busy = false);
        } catch (Exception ignored) {
        } finally {
            // Closing every proxy, including after an exception, is what lets CameraX deliver the
            // next frame.
            image.close();
        }
    }

    /**
     * Picks the code whose bounding box has the largest area and returns whether one qualified,
     * even if a result was already sent. For boxes of 100x40 (4000) and 200x50 (10000), the second
     * code wins. A code with no box scores 0, which still beats the starting -1.
     */
    boolean found(List<Barcode> codes) {
        String best = null;
        int bestSize = -1;
        for (Barcode code : codes) {
            String value = code.getRawValue() == null ? "" : code.getRawValue().trim();
            Rect box = code.getBoundingBox();
            int size = box == null ? 0 : box.width() * box.height();
            if (!value.isEmpty() && value.length() <= 64 && size > bestSize) {
                best = value;
                bestSize = size;
            }
        }
        if (best == null || done) return best != null;
        done = true;
        haptic("success");
        setResult(RESULT_OK, new Intent().putExtra("code", best));
        finish();
        return true;
    }

    void album() {
        launch(photos(1), data -> {
            if (data.getData() == null) return;
            try {
                scanner.process(InputImage.fromFilePath(this, data.getData()))
                        .addOnSuccessListener(codes -> {
                            // A false result from found means no usable code was in the photo.
                            if (!found(codes)) alert("사진에서 바코드를 못 찾았어요", "바코드가 크게 보이는 사진을 골라 주세요.");
                        })
                        .addOnFailureListener(error -> alert("바코드를 읽지 못했어요", "잠시 뒤 다시 해 주세요."));
            } catch (Exception exception) {
                alert("사진을 열지 못했어요", "다른 사진을 골라 주세요.");
            }
        });
    }

    @Override protected void onDestroy() {
        analysis.shutdown();
        if (scanner != null) scanner.close();
        super.onDestroy();
    }
}
