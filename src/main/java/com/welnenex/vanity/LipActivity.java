/*
 * Lets the user try a lip colour on a still photo or on the live front camera. In photo mode,
 * selfie or album hands a decoder to load, which decodes and finds the lip outline on the network
 * executor and then stores face and lips on the UI thread. render then paints the photo in the
 * background and shows only the newest request, using renderId. In live mode, startLive binds a
 * CameraX analyzer to its own single-thread executor, and frame mirrors, detects and paints each
 * camera image with the volatile liveColor and liveAmount. draw rebuilds the whole screen, and
 * refresh rebuilds the stage overlays and controls from the state fields.
 */
package com.welnenex.vanity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.FileProvider;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** 발라 보기 — 사진이나 실시간 카메라에서 입술을 찾아 립 색을 칠해 본다. */
public class LipActivity extends Ui {
    /** 제품 사진 — 스포이트로 색을 찍는 데 쓴다. */
    String productPhoto;
    /**
     * Starts at the first preset; onCreate replaces it when Lip.guess recognises the hint.
     */
    int color = Lip.COLORS[0];
    /**
     * Kept in 0.15..0.95 by the slider, which maps progress 0..80 onto it; the default 0.6 puts
     * the thumb at progress 45.
     */
    float amount = 0.6f;
    /**
     * Chooses between photo and live layouts in draw and refresh, and blocks photo rendering while
     * true.
     */
    boolean live = false;
    /** 누르고 있는 동안 원본을 보여 준다. */
    boolean comparing = false;

    ImageView stage;
    ImageButton shareButton;
    /**
     * Child 0 is always stage; refresh removes every child after it and re-adds its overlays.
     */
    FrameLayout stageBox;
    ProgressBar spinner;
    TextView noFaceTag;
    LinearLayout swatches, controls;

    /** 바르기 전 사진 */
    Bitmap face;
    /** 입술 윤곽 — 인식된 그림이 없으면 null(그때는 "얼굴을 못 찾았어요"가 뜬다). */
    Path lips;
    /**
     * The painted photo, or null until render finishes; load clears it so share and compare stay
     * off for a new photo.
     */
    Bitmap result;
    /**
     * True while load decodes in the background; refresh shows the spinner from it.
     */
    boolean working = false;
    /** 사진은 열렸는데 입술 윤곽을 못 찾았다 — 안내 태그를 띄운다. */
    boolean noFace = false;
    /** 가장 최근 요청 한 장만 쓴다 — 빠른 색 조작 때 늦게 도착한 옛 결과가 화면을 덮지 못하게.*/
    int renderId = 0;

    /* 실시간 — 분석기와 마커는 한 백그라운드 스레드에서 돈다. */
    ExecutorService analysis;
    /**
     * Kept so stopLive can unbind the camera use cases.
     */
    ProcessCameraProvider provider;
    /**
     * Created lazily on the analysis thread and closed there by stopLive, so it is only touched
     * from one thread.
     */
    FaceLandmarker liveMarker;
    /**
     * Last timestamp passed to detectForVideo, used to keep timestamps strictly increasing.
     */
    long lastMs = 0;
    /** UI 스레드가 쓰고 분석 스레드가 읽는다. */
    volatile int liveColor;
    volatile float liveAmount;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        ScreenTime.init(this);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);

        // May be null or empty; drawSwatches then leaves out the eyedropper swatch.
        productPhoto = getIntent().getStringExtra("photo");
        String hint = getIntent().getStringExtra("hint");
        // A missing hint is passed as an empty string; a null guess keeps the default colour.
        Integer guess = Lip.guess(hint == null ? "" : hint);
        if (guess != null) color = guess;
        // The live copies start equal to the photo values so a switch to live mode paints with the
        // same colour and strength.
        liveColor = color;
        liveAmount = amount;
        draw();
        ScreenTime.trackScreen("lip_tryon");
    }

    void draw() {
        shell("발라 보기", this::finish);

        shareButton = iconButton("share", "사진 공유", this::share);
        headerRight.addView(shareButton, new LinearLayout.LayoutParams(dp(48), dp(48)));

        /* 모드 — [사진][실시간] 분할 */
        LinearLayout split = row();
        split.setBackground(bg(LINE, 12));
        split.setPadding(dp(3), dp(3), dp(3), dp(3));
        // Builds the two segments and highlights the one matching live; with live false,
        // "사진".equals("실시간") is false, which equals live, so the photo segment is on.
        for (String m : new String[] {"사진", "실시간"}) {
            boolean on = m.equals("실시간") == live;
            Button b = button(m, () -> mode(m.equals("실시간")));
            b.setBackground(on ? bg(Color.WHITE, 10) : null);
            b.setTextColor(on ? INK : MUTED);
            if (on) b.setTypeface(Typeface.DEFAULT_BOLD);
            b.setMinHeight(dp(44));
            b.setMinimumHeight(dp(44));
            weighted(split, b);
        }
        body.addView(split, new LinearLayout.LayoutParams(-1, dp(50)));
        gap(body, 12);

        /* 스테이지 — 화면 높이의 반까지 */
        stageBox = new FrameLayout(this);
        stageBox.setBackground(bg(0xFFEFE9E6, 18));
        stageBox.setClipToOutline(true);
        stage = new ImageView(this);
        stage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        stageBox.addView(stage, new FrameLayout.LayoutParams(-1, -1));
        spinner = new ProgressBar(this);
        spinner.setVisibility(View.GONE);
        stageBox.addView(spinner, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER));
        noFaceTag = bold("얼굴을 못 찾았어요", 14, INK);
        noFaceTag.setBackground(bg(0xE6FFFFFF, 20));
        noFaceTag.setPadding(dp(14), dp(10), dp(14), dp(10));
        noFaceTag.setVisibility(View.GONE);
        FrameLayout.LayoutParams tag = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        tag.bottomMargin = dp(12);
        stageBox.addView(noFaceTag, tag);
        // Half the screen height, capped at dp(520); on a 2400 px screen at density 3 that is
        // min(1560, 1200) = 1200 px.
        int h = Math.min(dp(520), (int) (getResources().getDisplayMetrics().heightPixels * 0.5));
        body.addView(stageBox, new LinearLayout.LayoutParams(-1, h));
        gap(body, 12);

        controls = column();
        body.addView(controls);
        // Hold-to-compare is only active in photo mode once a result exists; returning false
        // otherwise leaves the touch unhandled.
        stage.setOnTouchListener((v, e) -> {
            if (live || result == null) return false;
            if (e.getAction() == MotionEvent.ACTION_DOWN) setComparing(true);
            if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
                setComparing(false);
            // Consuming DOWN is what makes the matching UP or CANCEL arrive here to end the
            // comparison.
            return true;
        });
        refresh();
    }

    /** 누름/떼기의 콘텐츠 교체. */
    void setComparing(boolean c) {
        comparing = c;
        stage.setContentDescription(c ? "바르기 전" : "바른 모습");
        // The original is shown while holding, and also when no painted result exists yet.
        stage.setImageBitmap(c || result == null ? face : result);
    }

    void mode(boolean toLive) {
        // Tapping the already selected segment does nothing, not even haptics.
        if (toLive == live) return;
        haptic("selection");
        if (toLive) {
            // The switch to live happens only inside the callback given to withCamera.
            withCamera(() -> {
                live = true;
                // draw runs before startLive so the stage exists when the first frame is posted.
                draw();
                startLive();
            });
        } else {
            // The camera is released before the flag changes, so frames still in flight are
            // dropped by the live check in frame.
            stopLive();
            live = false;
            draw();
        }
    }

    void refresh() {
        /* 스테이지 위 덧붙임을 모두 떼고 스피너와 안내 태그를 다시 붙인다. */
        stageBox.removeViews(1, stageBox.getChildCount() - 1);
        stageBox.addView(spinner, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER));
        FrameLayout.LayoutParams tag = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        tag.bottomMargin = dp(12);
        stageBox.addView(noFaceTag, tag);

        spinner.setVisibility(working ? View.VISIBLE : View.GONE);
        // The no-face tag only makes sense for a still photo, so live mode always hides it.
        noFaceTag.setVisibility(noFace && !live ? View.VISIBLE : View.GONE);
        shareButton.setVisibility(!live && result != null ? View.VISIBLE : View.GONE);

        // Empty photo state: a placeholder icon plus selfie and album buttons pinned to the bottom
        // of the stage.
        if (!live && face == null) {
            /* 빈 상태 — 셀카·앨범 버튼 */
            stage.setImageDrawable(new Ui.Icon("face", 0x55000000, 64));
            stage.setScaleType(ImageView.ScaleType.CENTER);
            LinearLayout v = row();
            v.setPadding(dp(16), 0, dp(16), dp(16));
            Button dark = iconText("camera", "셀카 찍기", this::selfie, true);
            Button light = iconText("photo", "앨범", this::album, false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(48), 1);
            lp.rightMargin = dp(10);
            v.addView(dark, lp);
            v.addView(light, new LinearLayout.LayoutParams(0, dp(48), 1));
            FrameLayout.LayoutParams vp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
            stageBox.addView(v, vp);
        } else if (!live) {
            stage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            /* 결과가 있으면 결과, 없으면 원본 */
            stage.setImageBitmap(result != null ? result : face);
            /* 우상단 "다른 사진" */
            ImageButton repick = iconButton("camera", "다른 사진", null);
            repick.setBackground(bg(0xE6FFFFFF, 22));
            repick.setOnClickListener(v -> {
                ScreenTime.trackTap("다른 사진");
                PopupMenu pop = new PopupMenu(this, v);
                pop.getMenu().add("셀카 찍기");
                pop.getMenu().add("앨범");
                pop.setOnMenuItemClickListener(item -> {
                    ScreenTime.trackTap(item.getTitle().toString());
                    // Any item other than "앨범" falls through to the selfie path.
                    if (item.getTitle().equals("앨범")) album(); else selfie();
                    return true;
                });
                pop.show();
            });
            FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.TOP | Gravity.END);
            rp.topMargin = dp(10);
            rp.rightMargin = dp(10);
            stageBox.addView(repick, rp);
        } else {
            /* 실시간 — 얼굴을 꽉 채운다 */
            stage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        controls.removeAllViews();
        // Photo mode with no picture has nothing to tint, so colour controls are left out.
        if (face == null && !live) return;
        buildControls();
    }

    void buildControls() {
        /* 색 견본 — 제품 사진 스포이트, 프리셋, 다른 색 */
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        swatches = row();
        scroll.addView(swatches);
        controls.addView(scroll);
        drawSwatches();

        /* 진함 슬라이더 */
        LinearLayout slider = row();
        slider.setMinimumHeight(dp(48));
        ImageView lo = new ImageView(this);
        lo.setImageDrawable(new Ui.Icon("drop", MUTED, 20));
        slider.addView(lo);
        SeekBar bar = new SeekBar(this);
        bar.setMax(80);
        // Reverses the mapping in onProgressChanged: (0.6 − 0.15) × 100 = 45. The listener is
        // attached afterwards, so this does not fire a render.
        bar.setProgress(Math.round((amount - 0.15f) * 100));
        bar.setContentDescription("진하기");
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int v, boolean user) {
                amount = 0.15f + v / 100f;
                // Written on the UI thread and read by frame on the analysis thread without a
                // separate render call.
                liveAmount = amount;
                // Only user drags re-render; programmatic progress changes only update the values.
                if (user) render();
            }

            public void onStartTrackingTouch(SeekBar s) {
            }

            public void onStopTrackingTouch(SeekBar s) {
                haptic("selection");
            }
        });
        weighted(slider, bar);
        ImageView hi = new ImageView(this);
        hi.setImageDrawable(new Ui.Icon("drop_fill", color, 20));
        // The tag lets setColor find this icon and recolour it without a dedicated field.
        hi.setTag("hi");
        slider.addView(hi);
        controls.addView(slider);
    }

    void drawSwatches() {
        swatches.removeAllViews();
        if (productPhoto != null && !productPhoto.isEmpty()) {
            ImageView a = new ImageView(this);
            a.setScaleType(ImageView.ScaleType.CENTER_CROP);
            a.setBackground(bg(Color.WHITE, 22));
            a.setClipToOutline(true);
            a.setContentDescription("제품 사진에서 색 찍기");
            loadImage(a, productPhoto, 200);
            a.setOnClickListener(v -> {
                ScreenTime.trackTap("제품 사진에서 색 찍기");
                pickFromProduct();
            });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(40), dp(40));
            p.setMargins(dp(2), dp(2), dp(8), dp(2));
            swatches.addView(a, p);
        }
        // Lip.NAMES is indexed in step with Lip.COLORS to label each swatch.
        for (int i = 0; i < Lip.COLORS.length; i++) {
            int c = Lip.COLORS[i];
            String name = Lip.NAMES[i];
            ImageView d = new ImageView(this);
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            gd.setColor(c);
            d.setBackground(gd);
            // Uses Lip.close instead of equality, so a custom or eyedropped colour near a preset
            // still marks that preset.
            boolean chosen = Lip.close(c, color);
            if (chosen) d.setImageDrawable(new Ui.Icon("check", Color.WHITE, 18));
            d.setScaleType(ImageView.ScaleType.CENTER);
            d.setContentDescription(name + (chosen ? ", 선택됨" : ""));
            d.setOnClickListener(v -> {
                ScreenTime.trackTap("색 " + name);
                setColor(c);
            });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(36), dp(36));
            p.setMargins(dp(4), dp(4), dp(4), dp(4));
            swatches.addView(d, p);
        }
        Button custom = button("다른 색", this::customColor);
        custom.setTextSize(13);
        LinearLayout.LayoutParams ct = new LinearLayout.LayoutParams(-2, dp(44));
        ct.leftMargin = dp(6);
        swatches.addView(custom, ct);
    }

    void setColor(int c) {
        color = c;
        liveColor = c;
        // Rebuilding the swatches moves the check mark to the new colour.
        drawSwatches();
        View hi = controls.findViewWithTag("hi");
        if (hi instanceof ImageView) ((ImageView) hi).setImageDrawable(new Ui.Icon("drop_fill", c, 20));
        // In live mode render returns at once; frame picks the colour up from liveColor instead.
        render();
    }

    /** 색상·채도·밝기 슬라이더로 색을 직접 고른다. */
    void customColor() {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        LinearLayout v = column();
        v.setPadding(dp(20), dp(8), dp(20), 0);
        View preview = new View(this);
        preview.setBackground(bg(color, 12));
        v.addView(preview, new LinearLayout.LayoutParams(-1, dp(44)));
        String[] names = {"색상", "채도", "밝기"};
        // Hue runs 0..360 in degrees; saturation and value are 0..1 in HSV and are scaled to
        // 0..100 for the bars.
        int[] maxes = {360, 100, 100};
        for (int i = 0; i < 3; i++) {
            v.addView(text(names[i], 13, MUTED));
            SeekBar sb = new SeekBar(this);
            sb.setMax(maxes[i]);
            // Example: saturation 0.62 becomes progress 62, while hue 200 stays 200.
            sb.setProgress(Math.round(i == 0 ? hsv[0] : hsv[i] * 100));
            final int channel = i;
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar s, int p, boolean u) {
                    // Only the preview changes while dragging; the colour is applied from hsv only
                    // on "이 색으로".
                    hsv[channel] = channel == 0 ? p : p / 100f;
                    preview.setBackground(bg(Color.HSVToColor(hsv), 12));
                }

                public void onStartTrackingTouch(SeekBar s) {
                }

                public void onStopTrackingTouch(SeekBar s) {
                }
            });
            v.addView(sb, new LinearLayout.LayoutParams(-1, dp(44)));
        }
        new AlertDialog.Builder(this)
            .setTitle("다른 색").setView(v)
            .setNegativeButton("취소", null)
            .setPositiveButton("이 색으로", (d, w) -> setColor(Color.HSVToColor(hsv)))
            .show();
    }

    /** 스포이트 — 터치 좌표를 이미지 안 좌표로 되돌려 한 점의 색을 찍는다. */
    void pickFromProduct() {
        // If the product photo cannot be decoded, no dialog opens.
        Bitmap bmp = decode(productPhoto, 900);
        if (bmp == null) return;
        ImageView v = new ImageView(this);
        v.setImageBitmap(bmp);
        v.setAdjustViewBounds(true);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("립 색이 보이는 곳을 눌러 주세요")
            .setView(v)
            .setNegativeButton("취소", null)
            .create();
        v.setOnTouchListener((view, e) -> {
            // Acts only on release but still consumes every event so the UP is delivered.
            if (e.getAction() != MotionEvent.ACTION_UP) return true;
            Matrix inv = new Matrix();
            // The inverted image matrix maps view coordinates back into bitmap pixels; padding is
            // removed first because the image matrix works inside the content area.
            v.getImageMatrix().invert(inv);
            float[] pt = {e.getX() - v.getPaddingLeft(), e.getY() - v.getPaddingTop()};
            inv.mapPoints(pt);
            // Taps on the letterbox around the image are ignored and the dialog stays open.
            if (pt[0] < 0 || pt[1] < 0 || pt[0] >= bmp.getWidth() || pt[1] >= bmp.getHeight()) return true;
            // Passes coordinates normalised to 0..1; a tap at x 450 in a 900-pixel-wide bitmap
            // gives 0.5.
            int c = Lip.colorAt(bmp, pt[0] / bmp.getWidth(), pt[1] / bmp.getHeight());
            setColor(c);
            dialog.dismiss();
            return true;
        });
        dialog.show();
    }

    /* ── 사진 ───────────────────────────────────────── */

    File selfieFile;

    void selfie() {
        withCamera(() -> {
            try {
                File dir = new File(getFilesDir(), "camera");
                dir.mkdirs();
                // A random name per shot, so earlier captures are never overwritten.
                selfieFile = new File(dir, UUID.randomUUID() + ".jpg");
                // The ".photos" FileProvider authority lets the camera app write to a file inside
                // app storage.
                Uri out = FileProvider.getUriForFile(this, getPackageName() + ".photos", selfieFile);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
                // Several extra keys ask for the front camera.
                intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
                // The grant flags let the receiving camera app write the image to the output Uri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                launch(intent, r -> {
                    // An empty file means nothing was saved, for example when capture was
                    // cancelled, so nothing is loaded.
                    if (selfieFile.length() > 0) load(() -> decode(selfieFile.getAbsolutePath(), 1600));
                });
            } catch (Exception e) {
                alert("카메라를 열지 못했어요", "앨범에서 사진을 골라 주세요.");
            }
        });
    }

    void album() {
        launch(photos(1), r -> {
            Uri uri = r.getData();
            // No Uri means the user backed out of the picker.
            if (uri == null) return;
            load(() -> {
                try {
                    // The picked stream is copied to a fixed cache file so decode can read it by
                    // path; each pick overwrites it.
                    File src = new File(getCacheDir(), "tryon-source.jpg");
                    try (InputStream in = getContentResolver().openInputStream(uri);
                         OutputStream out = new FileOutputStream(src)) {
                        // Passes a 40 MiB limit (41,943,040 bytes) to Api.bytes.
                        out.write(Api.bytes(in, 40 * 1024 * 1024));
                    }
                    return decode(src.getAbsolutePath(), 1600);
                } catch (Exception e) {
                    return null;
                }
            });
        });
    }

    void load(Callable<Bitmap> decode) {
        ScreenTime.trackEvent("pro_lip_tryon");
        // State is reset before the background work so refresh shows the spinner and hides the old
        // result, tag and share button.
        working = true;
        noFace = false;
        result = null;
        lips = null;
        refresh();
        network.execute(() -> {
            Bitmap bmp = null;
            // A failing decoder is treated the same as one returning null.
            try { bmp = decode.call(); } catch (Exception e) { }
            /* 입술 찾기와 칠하기는 ARGB_8888 로 맞춰 한다 */
            if (bmp != null && bmp.getConfig() != Bitmap.Config.ARGB_8888) {
                // The copy is taken only when the config differs.
                bmp = bmp.copy(Bitmap.Config.ARGB_8888, false);
            }
            // Lip detection runs here on the background thread, not on the UI thread.
            Path found = bmp != null ? Lip.lips(this, bmp) : null;
            // An effectively final copy is needed because bmp is reassigned above and the lambda
            // must capture it.
            Bitmap shot = bmp;
            runOnUiThread(() -> {
                working = false;
                if (shot == null) {
                    refresh();
                    alert("사진을 열지 못했어요", "다른 사진을 골라 주세요.");
                    return;
                }
                face = shot;
                lips = found;       /* null 이면 얼굴을 못 찾은 것 */
                // A null outline keeps the photo on screen but shows the no-face tag; render then
                // returns without painting.
                noFace = found == null;
                if (noFace) haptic("warning");
                refresh();
                render();
            });
        });
    }

    void render() {
        if (live || face == null || lips == null) return;
        // Each request gets a new id. If taps issue ids 5, 6 and 7, the callbacks for 5 and 6 see
        // renderId 7 and are dropped.
        final int id = ++renderId;
        // Snapshots the inputs so a colour change during painting cannot mix values from two
        // requests.
        final Bitmap base = face;
        final Path outline = lips;
        final int c = color;
        final float a = amount;
        /* 칠하기는 백그라운드에서, 가장 최근 요청 한 장만 화면에 올린다. */
        network.execute(() -> {
            Bitmap done = Lip.paint(base, outline, c, a);
            runOnUiThread(() -> {
                // Also dropped if the user switched to live mode while painting.
                if (id != renderId || live) return;      /* 옛 결과 */
                result = done;
                /* 꾹 눌러 비교 중엔 결과를 보관만 한다. */
                if (!comparing) stage.setImageBitmap(done);
                // A result now exists, so sharing becomes available even though refresh has not
                // run.
                shareButton.setVisibility(View.VISIBLE);
            });
        });
    }

    /** 칠한 사진을 파일로 저장해 공유한다. */
    void share() {
        if (result == null) return;
        try {
            File dir = new File(getFilesDir(), "camera");
            dir.mkdirs();
            // The fixed file name means each share overwrites the previous export.
            File file = new File(dir, "발라보기.jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                result.compress(Bitmap.CompressFormat.JPEG, 92, out);
            }
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".photos", file);
            Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, "발라 보기"));
        } catch (Exception e) {
            alert("공유하지 못했어요", "다시 시도해 주세요.");
        }
    }

    /* ── 실시간 — 분석기 → 비트맵 → paint → 화면 ──── */

    void startLive() {
        // A fresh single-thread executor per session; frame and the marker close in stopLive run
        // on it in order.
        analysis = Executors.newSingleThreadExecutor();
        camera(this, provider -> {
            this.provider = provider;
            ImageAnalysis analyzer = new ImageAnalysis.Builder()
                .setTargetResolution(new Size(480, 640))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                .build();
            analyzer.setAnalyzer(analysis, this::frame);
            try {
                // Unbinding first releases any earlier use cases before the front camera is bound.
                provider.unbindAll();
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, analyzer);
            } catch (Exception e) {
                alert("앞 카메라를 열지 못했어요", "사진 방식으로 발라 볼 수 있어요.");
            }
        });
    }

    /** 카메라 프레임을 돌리고 거울로 뒤집은 뒤 입술을 칠해 보여 준다. */
    void frame(ImageProxy image) {
        try {
            // If the landmarker cannot be made, frames are still shown, just unpainted.
            if (liveMarker == null) liveMarker = Lip.landmarker(this, RunningMode.VIDEO);
            Bitmap img = image.toBitmap();
            int turn = image.getImageInfo().getRotationDegrees();
            Matrix m = new Matrix();
            // Rotation is applied first, then the horizontal flip, so the mirror acts on the
            // upright image.
            m.postRotate(turn);
            m.postScale(-1, 1);                       /* 미리보기처럼 거울로. */
            img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), m, true);
            // detectForVideo needs increasing timestamps; with lastMs 1000 and uptime still 1000
            // the frame gets 1001.
            long now = Math.max(lastMs + 1, SystemClock.uptimeMillis());
            lastMs = now;
            FaceLandmarker marker = liveMarker;
            Path line = marker == null ? null :
                Lip.lips(marker.detectForVideo(new BitmapImageBuilder(img).build(), now),
                    img.getWidth(), img.getHeight());
            // Without a detected outline the plain mirrored frame is shown.
            Bitmap shown = line == null ? img : Lip.paint(img, line, liveColor, liveAmount);
            runOnUiThread(() -> {
                // Re-checks live, because a frame finished after switching back to photo mode must
                // not replace the photo.
                if (live && stage != null) stage.setImageBitmap(shown);
            });
        } catch (Exception e) {
            /* 프레임 하나의 실패는 조용히 넘긴다. */
        } finally {
            // Closing the proxy in every case is what lets CameraX deliver the next frame.
            image.close();
        }
    }

    void stopLive() {
        if (provider != null) provider.unbindAll();
        provider = null;
        ExecutorService run = analysis;
        if (run != null) {
            analysis = null;
            /* 마커의 close는 돌고 있는 detect가 끝난 다음 같은 스레드에서. */
            run.execute(() -> {
                if (liveMarker != null) liveMarker.close();
                liveMarker = null;
            });
            run.shutdown();
        }
    }

    /** 백그라운드로 가면 카메라를 놓아 준다. */
    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen in live mode returns it to photo mode with the camera released.
        if (live) {
            stopLive();
            live = false;
            draw();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /** CameraX 공급자를 비동기로 받는다. 실패하면 "카메라를 열지 못했어요"만 띄운다. */
    static void camera(Ui ui, Consumer<ProcessCameraProvider> then) {
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(ui);
        // The listener runs on the main executor, so the consumer and any alert run on the UI
        // thread; a failed future shows the alert instead.
        future.addListener(() -> {
            try {
                then.accept(future.get());
            } catch (Exception e) {
                ui.alert("카메라를 열지 못했어요", "찍어 둔 사진으로 할 수 있어요.");
            }
        }, ui.getMainExecutor());
    }
}
