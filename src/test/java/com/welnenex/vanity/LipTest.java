/*
 * A Robolectric test of LipActivity's lip try-on that feeds it synthetic faces, a skin-coloured
 * square with or without a red oval mouth, first as album picks and then as live camera frames.
 * pixel samples one point on the lower lip, and change polls through CaptureTest.until until that
 * point differs from the previous colour and returns the new colour as the next baseline. Each
 * step therefore asserts only that the painting changed, not which exact colour came out. The same
 * test also covers holding to see the original, sharing a JPEG, a picture with no mouth, and live
 * frames.
 */
package com.welnenex.vanity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class LipTest {
    /**
     * Opaque ARGB colours; the mouth must read RED exactly whenever the unpainted picture is
     * shown.
     */
    static final int SKIN = 0xFFE8C4A8, RED = 0xFFC0303C;

    // Job 21: Lip try-on
    @Test public void albumPhotoIsPaintedAndLiveFramesToo() throws Exception {
        // Camera permission is granted before setup so the later live mode can open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        File mouth = face("mouth.png", true);
        App.forgetFileRoots();
        ActivityController<LipActivity> controller = Robolectric.buildActivity(LipActivity.class,
            new Intent(App.context(), LipActivity.class).putExtra("hint", "코랄 틴트")).setup();
        LipActivity lip = controller.get();
        App.tap(lip, "앨범");
        App.answer(lip, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mouth)));
        // The first paint must differ from the raw RED mouth; each later step compares with the
        // colour before it.
        int coral = change(lip, RED);
        App.tap(lip, "플럼");
        int plum = change(lip, coral);
        App.tap(lip, "다른 색");
        // Sets the first SeekBar on the custom-colour screen to 120.
        App.views(App.screen(lip)).stream().filter(v -> v instanceof SeekBar).findFirst().map(v -> (SeekBar) v).get().setProgress(120);
        App.tap(lip, "이 색으로");
        int custom = change(lip, plum);
        SeekBar strength = (SeekBar) App.find(lip, "진하기");
        // Calls the strength listener directly with fromUser true, as a drag by the user would
        // report it.
        shadowOf(strength).getOnSeekBarChangeListener().onProgressChanged(strength, 80, true);
        int strong = change(lip, custom);
        // Holding the picture shows the original; letting go, the painted one.
        lip.stage.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertEquals(RED, pixel(lip));
        lip.stage.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(strong, pixel(lip));

        App.tap(lip, "사진 공유");
        // The share goes through a chooser, so the real send intent is its EXTRA_INTENT.
        Intent send = shadowOf(lip).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.welnenex.vanity.photos", shared.getAuthority());
        byte[] jpeg = Files.readAllBytes(new File(new File(App.context().getFilesDir(), "camera"), shared.getLastPathSegment()).toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, proving the shared file is a JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        App.tap(lip, "다른 사진");
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item 1 of the popup leads to a picker, answered next with a face that has no mouth.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        App.answer(lip, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(face("plain.png", false))));
        CaptureTest.until(lip, () -> App.texts(lip).contains("얼굴을 못 찾았어요"));

        // Points the camera at the mouth picture; the finally block clears it so later tests are
        // unaffected and tears the activity down.
        System.setProperty("vanity.camera.picture", mouth.getPath());
        try {
            App.tap(lip, "실시간");
            // The camera stand-in's frames of the red mouth come out painted.
            change(lip, RED);
        } finally {
            System.clearProperty("vanity.camera.picture");
            controller.pause().stop().destroy();
        }
    }

    /** The colour the stage shows on the lower lip, 0 before it shows a picture. */
    static int pixel(LipActivity lip) {
        Drawable shown = lip.stage.getDrawable();
        // Point (200, 292) lies inside the oval face draws (x 120 to 280, y 250 to 310), below its
        // centre at y 280, so it samples the lower lip.
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap().getPixel(200, 292) : 0;
    }

    /** Waits for the stage to show a picture whose lower lip is no longer the given colour. */
    static int change(LipActivity lip, int from) throws Exception {
        // Requiring a non-zero pixel stops an empty stage from counting as a change.
        CaptureTest.until(lip, () -> pixel(lip) != 0 && pixel(lip) != from);
        return pixel(lip);
    }

    /** A face-coloured picture, with a red mouth or none. */
    static File face(String name, boolean mouth) throws Exception {
        // 400 by 400 ARGB; PNG is lossless, so the 100 quality is ignored and the colours survive
        // exactly.
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(SKIN);
        Paint paint = new Paint();
        paint.setColor(RED);
        if (mouth) canvas.drawOval(120, 250, 280, 310, paint);
        File file = new File(App.context().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
