/*
 * Tests the barcode route into the add sheet: a scanned code matching a stored item starts a new
 * unit of it, and an unknown code opens a shop search. ean draws a real EAN-13 image with ZXing.
 * scan taps through to the barcode chooser, starts BarcodeActivity with the intent the app asked
 * for, waits until it finishes and passes its result back to MainActivity. With the
 * vanity.camera.picture system property set, the scanner reads that picture; without it, it
 * reports no camera and the code comes from a picked photo.
 */
package com.welnenex.vanity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import java.io.File;
import java.io.FileOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
    // Job 6: Barcode
    @Test public void barcodeFromCameraOrPhotoAddsAUnitOrSearches() throws Exception {
        // Same barcode as the first scan and quantity 2, so the scan finds this item and the new
        // unit's quantity can be told apart.
        App.seed(App.item("id", "seeded", "name", "독도 토너", "barcode", "4006381333931", "quantity", 2));
        // Granted up front, so no permission request interrupts the scan.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity app = App.launch();
        // Cleared in finally so the second scan, and any later test, runs without it.
        System.setProperty("vanity.camera.picture", ean("4006381333931").getPath());
        try {
            scan(app, null);
        } finally {
            System.clearProperty("vanity.camera.picture");
        }
        App.tap(app, "저장");
        JSONArray items = App.saved().getJSONArray("items");
        assertEquals(2, items.length());
        // Item order isn't fixed; the new unit is whichever entry lacks the seeded id.
        JSONObject unit = items.getJSONObject(items.getJSONObject(0).getString("id").equals("seeded") ? 1 : 0);
        assertEquals("독도 토너", unit.getString("name"));
        assertEquals("4006381333931", unit.getString("barcode"));
        // The new unit gets quantity 1, not the seeded item's 2.
        assertEquals(1, unit.getInt("quantity"));

        // This code matches no item, so the result opens the in-app web search instead of a filled
        // sheet.
        scan(app, Uri.fromFile(ean("8801234567893")));
        WebView web = (WebView) App.views(App.screen(app)).stream().filter(v -> v instanceof WebView).findFirst().get();
        // The search carries the raw 13 digits as its q parameter.
        assertEquals("https://m.coupang.com/nm/search?q=8801234567893", shadowOf(web).getLastLoadedUrl());
    }

    /** From the add sheet's barcode chooser, runs BarcodeActivity until it finishes and hands its result back. */
    static void scan(MainActivity app, Uri photo) throws Exception {
        App.tap(app, "제품 추가");
        App.tap(app, "바코드로 찾기");
        // peek, not get: the started intent stays queued, so App.answer below can still take it.
        Intent started = shadowOf(app).peekNextStartedActivityForResult().intent;
        // Built from the exact intent the app started, so whatever extras the app put on it reach
        // the scanner.
        ActivityController<BarcodeActivity> controller = Robolectric.buildActivity(BarcodeActivity.class, started).setup();
        BarcodeActivity scanner = controller.get();
        App.settle(scanner);
        if (photo != null) {
            // No camera picture set: no camera, so the code is read from a picked photo.
            assertTrue(App.texts(scanner).contains("카메라를 열지 못했어요"));
            App.tap(scanner, "확인");
            App.tap(scanner, "사진에서 바코드 읽기");
            App.answer(scanner, Activity.RESULT_OK, new Intent().setData(photo));
        }
        // The scanner's reading isn't waited for by App.settle, so the looper is run until the
        // scanner has called finish.
        CaptureTest.until(scanner, scanner::isFinishing);
        // Whatever result code and data the scanner set are handed to MainActivity as its activity
        // result.
        App.answer(app, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // Torn down so each scan builds a fresh scanner.
        controller.pause().stop().destroy();
    }

    static File ean(String code) throws Exception {
        // For a 13-digit input ZXing checks the last digit as the EAN check digit and throws if it
        // is wrong, so both test codes must be valid.
        BitMatrix bits = new MultiFormatWriter().encode(code, BarcodeFormat.EAN_13, 600, 300);
        Bitmap bitmap = Bitmap.createBitmap(bits.getWidth(), bits.getHeight(), Bitmap.Config.ARGB_8888);
        // Copies the matrix pixel by pixel: set modules black, the rest white, on an opaque
        // bitmap.
        for (int y = 0; y < bits.getHeight(); y++) for (int x = 0; x < bits.getWidth(); x++) bitmap.setPixel(x, y, bits.get(x, y) ? Color.BLACK : Color.WHITE);
        // Named by code so the two test images don't overwrite each other.
        File file = new File(App.context().getCacheDir(), code + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
