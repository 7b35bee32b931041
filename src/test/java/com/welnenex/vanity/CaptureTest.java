/*
 * Tests the ways a product reaches the add sheet from outside the app: a shop product page in the
 * in-app WebView, a receipt or order-list photo, and a share from another app, plus the rules that
 * turn receipt text lines into rows. Page scripts are run for real by node: the test writes a fake
 * document object, appends the script the app asked the WebView to evaluate, and feeds node's
 * output back as the evaluation result. Pictures are black text drawn on white. until repeats
 * App.settle while work on other threads finishes, failing after 30 seconds with the screen's
 * texts.
 */
package com.welnenex.vanity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ResponseCache;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Adding from Coupang, from receipt photos and from shares; the receipt line rules. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * Store line, column titles, two item lines and a total; only the two item lines should become
     * rows, which the "선택한 2개 추가" checks below rely on.
     */
    static final String[] RECEIPT = {"올리브영 명동점", "상품명 단가 수량 금액", "독도 토너 8900 2 17800", "수분 크림 15000 1 15000", "합계 32800"};

    // Job 5: Coupang search
    @Test public void coupangProductPageFillsANewProduct() throws Exception {
        // An image address on the shop's image host; ReviewTest.serve answers with the PNG below,
        // and the finally clears the default ResponseCache afterwards.
        String image = "https://thumbnail.coupangcdn.com/thumbnails/remote/492x492ex/image/test.png";
        // A blue block on white, so the cut-out can be checked by alpha at a corner and at the
        // centre.
        Bitmap shot = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        new Canvas(shot).drawColor(Color.WHITE);
        Paint ink = new Paint();
        ink.setColor(0xFF3366AA);
        new Canvas(shot).drawRect(100, 50, 200, 250, ink);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        ReviewTest.serve(png.toByteArray());
        try {
            MainActivity app = App.launch();
            App.tap(app, "제품 추가");
            App.tap(app, "쿠팡에서 찾기");
            WebView web = (WebView) App.views(App.screen(app)).stream().filter(v -> v instanceof WebView).findFirst().get();
            ShadowWebView page = shadowOf(web);
            assertEquals("https://m.coupang.com/", page.getLastLoadedUrl());
            WebViewClient client = page.getWebViewClient();
            // true means the WebView doesn't load the page itself: addresses off the shop's site
            // stay out.
            assertTrue("other sites stay out", client.shouldOverrideUrlLoading(web, ShopTest.request("https://example.com/a", true)));
            String product = "https://m.coupang.com/vm/products/7342?itemId=55&src=search";
            // false: product pages load inside the WebView.
            assertFalse(client.shouldOverrideUrlLoading(web, ShopTest.request(product, true)));
            web.loadUrl(product);
            // Called by hand so the client learns the product page is current before 이 제품 추가 is
            // tapped.
            client.doUpdateVisitedHistory(web, product, false);
            App.tap(app, "이 제품 추가");
            // The fake page answers querySelector only for og:image and returns one JSON-LD-like
            // Product from querySelectorAll, with a brand and a price written with comma and 원.
            String fake = "const page = {'og:image': '" + image + "'}; const document = {title: '쿠팡', "
                + "querySelector: s => { const m = /property=\"([^\"]+)\"/.exec(s); return m && page[m[1]] ? {content: page[m[1]]} : null; }, "
                + "querySelectorAll: s => [{textContent: JSON.stringify({'@type': 'Product', name: '라운드랩 독도 토너 200ml', "
                + "brand: {name: '라운드랩'}, offers: [{price: '12,900원'}]})}]};\n";
            // The script the app evaluated runs in node against that fake document, and its JSON
            // output goes to the app's callback as the WebView would deliver it.
            page.getLastEvaluatedJavascriptCallback().onReceiveValue(node(fake + "process.stdout.write(JSON.stringify(" + page.getLastEvaluatedJavascript() + "));"));
            until(app, () -> App.texts(app).contains("라운드랩 독도 토너 200ml"));
            App.tap(app, "저장");
            JSONObject saved = App.saved().getJSONArray("items").getJSONObject(0);
            assertEquals("라운드랩", saved.getString("brand"));
            // The written price becomes 12900: comma and currency word dropped.
            assertEquals(12900, saved.getLong("purchaseAmount"));
            // The saved product address keeps itemId, drops the src parameter and uses the desktop
            // host instead of the mobile one.
            assertEquals("https://www.coupang.com/vp/products/7342?itemId=55", saved.getString("productURL"));
            assertEquals(image, saved.getString("photoSourceURL"));
            // The photo is the cut-out PNG: the white around the product is gone, the product stays.
            Bitmap cut = BitmapFactory.decodeFile(saved.getString("photo"));
            assertTrue(saved.getString("photo").endsWith(".png"));
            // Corner, white background, fully transparent; centre, inside the blue block, fully
            // opaque.
            assertEquals(0, Color.alpha(cut.getPixel(5, 5)));
            assertEquals(255, Color.alpha(cut.getPixel(150, 150)));
        } finally {
            ResponseCache.setDefault(null);
        }
    }

    // Job 17: Photo import
    @Test public void receiptPhotoReachesReviewWithAndWithoutAi() throws Exception {
        // A date three days back in dotted form, inserted as the line after the store name.
        String day = LocalDate.now().minusDays(3).format(DateTimeFormatter.ofPattern("yyyy.MM.dd"));
        List<String> lines = new java.util.ArrayList<>(Arrays.asList(RECEIPT));
        lines.add(1, day + " 14:30");
        Uri receipt = Uri.fromFile(picture("receipt.png", lines.toArray(new String[0])));
        MainActivity app = App.launch();
        App.tap(app, "제품 추가");
        App.tap(app, "영수증·캡처로 추가");
        App.tap(app, "사진 선택하기");
        App.answer(app, Activity.RESULT_OK, new Intent().setData(receipt));
        until(app, () -> App.texts(app).contains("제품 선택"));
        // Without AI the on-device reading finds both item lines.
        assertTrue(App.texts(app), App.texts(app).contains("선택한 2개 추가"));
        App.back(app);
        // With AI switched on the same photo is read again; only the toner's name is checked in
        // the review.
        App.tap(app, "AI 사진 인식 사용");
        App.tap(app, "사진 선택하기");
        App.answer(app, Activity.RESULT_OK, new Intent().setData(receipt));
        until(app, () -> App.texts(app).contains("제품 선택"));
        assertTrue(App.texts(app), App.texts(app).contains("독도 토너"));
        App.back(app);
        App.tap(app, "사진 선택하기");
        // Delivered without settling, so the reading is still running when 취소 is tapped.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(receipt));
        App.tap(app, "취소");
        // The server's late answer must not open the review.
        app.network.shutdown();
        assertTrue(app.network.awaitTermination(60, TimeUnit.SECONDS));
        App.settle(app);
        assertFalse(App.texts(app).contains("제품 선택"));
        assertFalse(App.texts(app).contains("읽는 중"));
        // Bytes that are no image must end in the 사진을 읽지 못했어요 message rather than a review.
        File broken = new File(App.context().getCacheDir(), "broken.jpg");
        Files.write(broken.toPath(), "no picture".getBytes(StandardCharsets.UTF_8));
        App.tap(app, "사진 선택하기");
        App.answer(app, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(broken)));
        assertTrue(App.texts(app).contains("사진을 읽지 못했어요"));
    }

    // Job 17: Photo import (Coupang capture, read on the device)
    @Config(shadows = Loaded.class)
    @Test public void coupangCaptureIsReadOnTheDevice() throws Exception {
        // Reset because the static may still hold a WebView from an earlier test.
        Loaded.last = null;
        // The spaced date form an order list shows, three days back.
        String day = LocalDate.now().minusDays(3).format(DateTimeFormatter.ofPattern("yyyy. M. d"));
        MainActivity app = App.launch();
        App.tap(app, "제품 추가");
        App.tap(app, "영수증·캡처로 추가");
        App.tap(app, "쿠팡 주문내역 캡처");
        App.tap(app, "사진 선택하기");
        // One order: date, delivery status, product name, then price and count.
        App.answer(app, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("order.png", day, "배송완료", "닥터지 시카 진정 패드 70매", "12,900 원 1 개"))));
        // Waits until the app has loaded its blank page in a WebView and evaluated its reading
        // script there.
        until(app, () -> Loaded.last != null && Loaded.last.getLastEvaluatedJavascriptCallback() != null);
        // OrderReadingTest.node runs that script off the device with an empty object, and its
        // answer goes back as the evaluation result.
        Loaded.last.getLastEvaluatedJavascriptCallback().onReceiveValue(new OrderReadingTest().node(Loaded.last.getLastEvaluatedJavascript(), new JSONObject()));
        until(app, () -> App.texts(app).contains("제품 선택"));
        // The row shows the price as 12,900원 and exactly one row is ready to add.
        assertTrue(App.texts(app), App.texts(app).contains("시카 진정 패드") && App.texts(app).contains("12,900원") && App.texts(app).contains("선택한 1개 추가"));
    }

    /** A WebView whose loaded page finishes, as a device's blank page does; keeps the last one. */
    @Implements(WebView.class)
    public static class Loaded extends ShadowWebView {
        static ShadowWebView last;
        /**
         * Keeps this shadow, then reports the page as loaded before the default handling, so the
         * app's page-finished code runs and evaluates its script.
         */
        @Implementation @Override protected void loadDataWithBaseURL(String base, String data, String type, String encoding, String history) {
            last = this;
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(base, data, type, encoding, history);
        }
    }

    // Job 18: Share into the app
    @Test public void sharedReceiptAndCoupangLink() throws Exception {
        // An image share carrying the receipt as its stream; the receipt has no date line.
        Intent image = new Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture("shared.png", RECEIPT)));
        MainActivity app = App.launch(image);
        // The receipt shows no date: lines get today's, which makes them ready to add.
        until(app, () -> App.texts(app).contains("제품 선택"));
        assertTrue(App.texts(app), App.texts(app).contains("선택한 2개 추가"));
        // A text share: the subject becomes the name, and the link is picked out from the words
        // around it.
        MainActivity linked = App.launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "독도 토너")
            .putExtra(Intent.EXTRA_TEXT, "이거 사야지 https://m.coupang.com/vm/products/7342?itemId=55&src=share"));
        App.tap(linked, "저장");
        JSONObject saved = App.saved().getJSONArray("items").getJSONObject(0);
        assertEquals("독도 토너", saved.getString("name"));
        // An item from a shared link is saved as one to buy.
        assertTrue(saved.getBoolean("shopping"));
        assertEquals("https://www.coupang.com/vp/products/7342?itemId=55", saved.getString("productURL"));
    }

    @Test public void receiptLineRules() {
        // Store line, date line, phone line, a numbered item line, a line whose price × quantity
        // misses its total, a name alone with its numbers on the next line, a line with one price,
        // the total, and an item after the total.
        List<JSONObject> rows = MainActivity.receiptLines(Arrays.asList("이마트 성수점", "2024.5.3 10:12", "TEL 02-123-4567",
            "1 클렌징 폼 9,900 2 19,800", "립밤 3,000 2 5,000", "선크림 대용량", "21,000 1 21,000", "기타상품 5,000",
            "합계 50,800", "샴푸 1,000 1 1,000"), "f");
        // Four rows: store, date and phone lines and the total are dropped, and so is the line
        // after the total.
        assertEquals(4, rows.size());
        assertEquals("클렌징 폼", rows.get(0).optString("name"));
        assertEquals(2, rows.get(0).optInt("quantity"));
        // 9,900 × 2 = 19,800 agrees, so quantity 2 and amount 19800 are kept and the leading 1
        // leaves the name.
        assertEquals(19800, rows.get(0).optLong("amount"));
        assertEquals("2024-05-03", rows.get(0).optString("date"));
        // 3,000 × 2 = 6,000 differs from 5,000: quantity stays empty and the amount is the line's
        // last number.
        assertTrue("price × quantity ≠ total keeps no quantity", rows.get(1).isNull("quantity"));
        assertEquals(5000, rows.get(1).optLong("amount"));
        // The name-only line is joined with the next line's numbers, 21,000 × 1 = 21,000.
        assertEquals("선크림 대용량", rows.get(2).optString("name"));
        assertEquals(21000, rows.get(2).optLong("amount"));
        assertEquals("기타상품", rows.get(3).optString("name"));
        // A single number gives no amount, and a note beginning 수량과 금액 is attached instead.
        assertTrue(rows.get(3).isNull("amount"));
        assertTrue(rows.get(3).optString("note").startsWith("수량과 금액"));
        // An impossible calendar day gives no date rather than a rolled-over one.
        assertTrue(MainActivity.receiptLines(Arrays.asList("2024.2.30", "토너 1,000 1 1,000"), "f").get(0).isNull("date"));
    }

    static String node(String script) throws Exception {
        File file = File.createTempFile("page", ".js");
        Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
        // Needs node on the path of the machine running the tests.
        Process process = new ProcessBuilder("node", file.getPath()).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit fails the test with node's error output as the message.
        assertEquals(new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8), 0, process.waitFor());
        return out;
    }

    /** Black lines of text on white, as a photographed receipt. */
    static File picture(String name, String... lines) throws Exception {
        // Height is 100 px a line plus 120; baselines start at 110 and step by 100, so every line
        // fits.
        Bitmap bitmap = Bitmap.createBitmap(1000, 120 + lines.length * 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(56);
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 60, 110 + i * 100, paint);
        File file = new File(App.context().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Runs the main looper until the condition holds, for work on threads App.settle doesn't wait for. */
    static void until(Activity activity, BooleanSupplier done) throws InterruptedException {
        // Thirty seconds from now, then the wait fails listing what is on screen.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out:\n" + App.texts(activity));
            // Sleeps between rounds so other threads get time to finish.
            Thread.sleep(50);
            App.settle(activity);
        }
    }
}
