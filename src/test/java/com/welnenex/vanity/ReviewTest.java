/*
 * Exercises the import review for shop orders. Lines left in the orderDrafts of vanity.json are
 * opened from the connections screen, then selected, edited, categorised and saved as items and
 * records. Pictures come through a process-wide java.net.ResponseCache, so image requests to
 * matching hosts receive local PNG bytes, and the @After hook removes that cache. Work on the
 * app's network threads is awaited by polling the screen text with waitFor. The second test calls
 * review, valid, accept and fillDetails directly to check which lines are ready, how ::reimport:N
 * keys avoid keys already held in items, records or trash, and that filling touches only empty
 * fields.
 */
package com.welnenex.vanity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.SecureCacheResponse;
import java.net.URI;
import java.net.URLConnection;
import java.security.Principal;
import java.security.cert.Certificate;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Pins a 393×852 dp screen at xhdpi for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w393dp-h852dp-xhdpi")
public class ReviewTest {
    /** The shops' image hosts, served the picture from the JDK's response cache instead of the network. */
    static void serve(byte[] picture) {
        ResponseCache.setDefault(new ResponseCache() {
            public CacheResponse get(URI uri, String method, Map<String, List<String>> asked) {
                // Only hosts matching the pattern get an answer; for any other host, null sends
                // the connection to the network as usual.
                return !uri.getHost().matches(".*(coupangcdn\\.com|pstatic\\.net)") ? null : new SecureCacheResponse() {
                    public Map<String, List<String>> getHeaders() {
                        // The headers map is copied into a HashMap because Map.of rejects null
                        // keys, and the null key carries the status line as URLConnection expects.
                        Map<String, List<String>> headers = new HashMap<>(Map.of("Content-Type", List.of("image/png")));
                        headers.put(null, List.of("HTTP/1.1 200 OK"));
                        return headers;
                    }
                    // Returns a new stream on each call, so every request reads the whole picture.
                    public InputStream getBody() { return new ByteArrayInputStream(picture); }
                    // A SecureCacheResponse is used for https requests; these accessors report a
                    // cipher suite and no certificates or principals.
                    public String getCipherSuite() { return "TLS_AES_128_GCM_SHA256"; }
                    public List<Certificate> getLocalCertificateChain() { return null; }
                    public List<Certificate> getServerCertificateChain() { return null; }
                    public Principal getPeerPrincipal() { return null; }
                    public Principal getLocalPrincipal() { return null; }
                };
            }
            // Returning null stores nothing, so nothing fetched during the test is added to the
            // cache.
            public CacheRequest put(URI uri, URLConnection connection) { return null; }
        });
    }

    /**
     * ResponseCache.setDefault is JVM-wide, so it is cleared after each test to put later tests
     * back on the normal path.
     */
    @After public void stopServing() { ResponseCache.setDefault(null); }

    static JSONObject line(String id, String name, int quantity, String status) throws Exception {
        // Each line is dated yesterday, priced at 1000 and tied to one source; tests override any
        // field with put.
        return new JSONObject().put("id", id).put("name", name).put("date", LocalDate.now().minusDays(1).toString())
            .put("quantity", quantity).put("status", status).put("amount", 1000).put("source", "쿠팡");
    }

    static void write(JSONObject data) throws Exception {
        // Writes the whole save file directly, bypassing App.seed, so items, records, trash and
        // orderDrafts can be set together.
        Files.write(new File(App.context().getFilesDir(), "vanity.json").toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void answerDialog(MainActivity a, int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Clicks a button of the most recent dialog and then lets the screen settle.
        App.settle(a);
    }

    /** The app's network pool has three threads, so waits until the screen shows the words. */
    static String waitFor(MainActivity a, String words) throws Exception {
        // Polls up to 300 times at 100 ms, about 30 s, settling the UI each round; it returns the
        // last text even if the words never appear, so callers still assert on it.
        for (int i = 0; i < 300 && !App.texts(a).contains(words); i++) { Thread.sleep(100); App.settle(a); }
        return App.texts(a);
    }

    static JSONObject bySource(JSONArray list, String key) {
        for (int i = 0; i < list.length(); i++) if (list.optJSONObject(i).optString("sourceKey").equals(key)) return list.optJSONObject(i);
        // Fails with the whole list in the message when no entry carries the key.
        throw new AssertionError("no " + key + " in " + list);
    }

    // Job 16: Import review
    @Test
    public void reviewSelectsEditsAdvisesAndSaves() throws Exception {
        // A flat 60×60 PNG is served for every matched image URL, so saved photos can be compared
        // byte for byte.
        Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 140));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        serve(png.toByteArray());
        // Only the toner and the cream have image URLs; the palette and the pad have none, which
        // matches the later count of two products whose photo could not be checked.
        JSONObject toner = line("쿠팡|111", "독도 토너", 1, "배송완료").put("amount", 15900)
            .put("imageURL", "https://thumbnail.coupangcdn.com/thumbnails/remote/230x230ex/image/toner.jpg")
            .put("productURL", "https://www.coupang.com/vp/products/111?itemId=5&src=list");
        JSONObject palette = line("쿠팡|222", "아이 팔레트", 1, "배송중");
        JSONObject pad = line("쿠팡|333", "시카 패드", 2, "배송완료");
        JSONObject cream = line("네이버 쇼핑|444", "아토 크림", 1, "배송완료").put("amount", 19800)
            .put("source", "네이버 쇼핑").put("imageURL", "https://shop-phinf.pstatic.net/cream.jpg");
        // The cream already exists as an item with its key, and the pad's key appears only in
        // records, so the pad is offered as a previously deleted product.
        write(new JSONObject()
            .put("items", new JSONArray().put(App.item("name", "아토 크림", "sourceKey", "네이버 쇼핑|444")))
            .put("records", new JSONArray().put(App.item("name", "시카 패드", "sourceKey", "쿠팡|333")))
            .put("orderDrafts", new JSONObject().put("coupang", new JSONObject().put("items", new JSONArray().put(toner).put(palette).put(pad)))
                .put("naver", new JSONObject().put("items", new JSONArray().put(cream)))));
        MainActivity a = ShopTest.connections();
        App.tap(a, "쿠팡 읽은 제품 이어서 확인");
        String screen = App.texts(a);
        // Two lines start selected, the delivered toner and pad; the palette is still in transit
        // and shows a prompt to check its details, so selecting all still gives 2.
        assertTrue(screen, screen.contains("선택한 2개 추가") && screen.contains("이전에 삭제한 제품 · 선택하면 다시 추가해요") && screen.contains("배송중 · 정보 확인"));
        App.tap(a, "전체 해제");
        assertTrue(App.texts(a).contains("제품을 선택하세요"));
        App.tap(a, "전체 선택");
        assertTrue(App.texts(a).contains("선택한 2개 추가"));

        // Edits the palette: its amount field, found by its current value 1000, gets formatted
        // text that must be read back as 31000.
        App.tap(a, "아이 팔레트 수정");
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        App.views(App.screen(a)).stream().filter(v -> v instanceof EditText && ((EditText) v).getText().toString().equals("1000"))
            .forEach(v -> ((EditText) v).setText("31,000원"));
        // Picks the second entry of the status list, after which the palette becomes selectable
        // and the count rises to 3.
        App.tap(a, "배송중");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.settle(a);
        App.tap(a, "아이 팔레트 선택");
        assertTrue(App.texts(a).contains("선택한 3개 추가"));

        App.tap(a, "분류 추천");
        // Category suggestions ask for consent before sending product names, and the request runs
        // only after the positive answer, so the screen is polled for the arrow.
        assertTrue(App.texts(a).contains("분류할 상품 이름을 Google Gemini로 보낼까요?"));
        answerDialog(a, AlertDialog.BUTTON_POSITIVE);
        screen = waitFor(a, " → ");
        assertTrue(screen, screen.contains("시카 패드 → 스킨케어"));
        App.tap(a, "추천 분류 적용");
        assertFalse(App.texts(a).contains("기타 · 분류 확인 필요"));

        App.tap(a, "선택한 3개 추가");
        // Saving finishes off the main thread, so the screen is polled until the confirmation
        // message appears.
        screen = waitFor(a, "제품을 저장했어요.");
        assertTrue(screen, screen.contains("3개 제품을 저장했어요.") && screen.contains("사진을 확인하지 못한 2개"));
        JSONObject saved = App.saved();
        JSONObject tonerItem = bySource(saved.getJSONArray("items"), "쿠팡|111");
        assertTrue(Arrays.equals(png.toByteArray(), Files.readAllBytes(new File(tonerItem.getString("photo")).toPath())));
        // The src parameter is dropped from the product URL, and the line amount becomes
        // purchaseAmount.
        assertEquals("https://www.coupang.com/vp/products/111?itemId=5 15900", tonerItem.getString("productURL") + " " + tonerItem.get("purchaseAmount"));
        assertEquals(31000, bySource(saved.getJSONArray("items"), "쿠팡|222").getInt("purchaseAmount"));
        // The pad's key was already in records, so it is saved under the first reimport suffix,
        // with its category and its quantity of 2.
        JSONObject padItem = bySource(saved.getJSONArray("items"), "쿠팡|333::reimport:1");
        assertEquals("스킨케어 2", padItem.getString("room") + " " + padItem.get("boughtQuantity"));
        // One existing record plus one for each of the three saved lines.
        assertEquals(4, saved.getJSONArray("records").length());
        // The learned category is stored under the product name with its space removed.
        assertEquals("스킨케어", saved.getJSONObject("categories").getString("시카패드"));
        // Saving clears that shop's draft.
        assertFalse(saved.getJSONObject("orderDrafts").has("coupang"));
        answerDialog(a, AlertDialog.BUTTON_POSITIVE);

        App.tap(a, "구매 기록");
        App.tap(a, "쿠팡 구매내역 가져오기");
        App.tap(a, "네이버 쇼핑 읽은 제품 이어서 확인");
        // The cream line matches an existing item by key, so instead of adding a product the fill
        // action sets that item's missing amount and photo.
        App.tap(a, "기존 제품의 빈 사진·금액 채우기");
        assertTrue(waitFor(a, "보완했어요").contains("1개 제품의 사진·금액을 보완했어요."));
        JSONObject creamItem = bySource(App.saved().getJSONArray("items"), "네이버 쇼핑|444");
        assertEquals(19800, creamItem.getInt("purchaseAmount"));
        assertTrue(Arrays.equals(png.toByteArray(), Files.readAllBytes(new File(creamItem.getString("photo")).toPath())));
    }

    // Review rules: which lines are ready, re-import keys skip keys in use (trash too), fillDetails fills only what is empty
    @Test
    public void readyRulesReimportKeysAndFilling() throws Exception {
        // k1 and k4::reimport:1 are items (k1 already priced), k2 exists only as a record, and
        // k2::reimport:1 sits in trash.
        write(new JSONObject()
            .put("items", new JSONArray().put(App.item("sourceKey", "k1", "purchaseAmount", 5000)).put(App.item("sourceKey", "k4::reimport:1")))
            .put("records", new JSONArray().put(App.item("sourceKey", "k2")))
            .put("trash", new JSONArray().put(App.item("sourceKey", "k2::reimport:1"))));
        MainActivity a = App.launch();
        // The k lines pass the checks or collide with stored keys; each z line fails one check:
        // quantity 0 or 10000, a blank name, a null date, a status other than delivered, or the
        // excluded flag.
        JSONArray found = new JSONArray().put(line("k1", "토너", 1, "배송완료").put("amount", 7000)).put(line("k2", "세럼", 1, "배송완료"))
            .put(line("k3", "크림", 9999, "배송완료")).put(line("z0", "로션", 0, "배송완료")).put(line("z1", "로션", 10000, "배송완료"))
            .put(line("z2", " ", 1, "배송완료")).put(line("z3", "로션", 1, "배송완료").put("date", JSONObject.NULL)).put(line("z4", "로션", 1, "결제완료"))
            .put(line("z5", "로션", 1, "배송완료").put("excluded", true)).put(line("k4", "패드", 1, "배송완료").put("amount", 3000));
        a.review("", found, "coupang", null, a::home);
        // Preselected are k2, found only in records, and k3 with quantity 9999; k1 and k4 (via the
        // stored k4::reimport:1) match items, and no z line is ready.
        assertEquals(new java.util.HashSet<>(Arrays.asList("k2", "k3")), a.selected);
        assertEquals(2, a.accept(a.valid()));
        // 9999 is kept as the quantity, so the accepted upper bound lies between 9999 and 10000.
        assertEquals(9999, bySource(a.store.list("records"), "k3").getInt("boughtQuantity"));
        // k2::reimport:1 is already in trash, so the new key moves on to ::reimport:2; bySource
        // throws if that key is missing.
        bySource(a.store.list("items"), "k2::reimport:2");
        // linePhotos maps a line id to the photo path that fillDetails may copy in.
        a.linePhotos.put("k4", "/photo.png");
        // Only one of the two matched entries changes: k1 already has 5000, so its 7000 is
        // ignored, while k4's record receives both the amount and the photo.
        assertEquals(1, a.fillDetails(Arrays.asList(found.getJSONObject(0), found.getJSONObject(9))));
        assertEquals(5000, bySource(a.store.list("items"), "k1").getInt("purchaseAmount"));
        JSONObject pad = bySource(a.store.list("records"), "k4::reimport:1");
        assertEquals(3000, pad.getInt("purchaseAmount"));
        assertEquals("/photo.png", pad.getString("photo"));
    }
}
