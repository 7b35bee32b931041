/*
 * Tests the app's reading of shop order pages without a real browser: the scripts the app
 * evaluates in its WebView are run by Node against a JSON page description. await steps the main
 * looper until a new evaluation callback appears, answer runs that script in node with PRELUDE
 * building location and document from the page, and reply hands the output back to the app, while
 * scroll answers scrollBy requests. The same node path runs ReadOrders.js directly, and
 * MainActivity.Batch is tested for date bounds, merges and count limits. A node executable must be
 * on the PATH.
 */
package com.welnenex.vanity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w393dp-h852dp-xhdpi")
public class OrderReadingTest {
    /** The fake page P for node: location, body text, links [href, text, img] and buttons. */
    static final String PRELUDE = "globalThis.location = {hostname: P.host, pathname: P.path};\n"
        + "globalThis.document = {title: '', body: {innerText: P.text}, querySelector: () => null, querySelectorAll: s => s == 'a[href]'\n"
        + "  ? (P.links || []).map(l => ({href: l[0], innerText: l[1], querySelector: () => l[2] && {src: l[2], getAttribute: () => null}}))\n"
        + "  : s == 'img[alt]' ? [] : (P.buttons || []).map(t => ({innerText: t, getAttribute: () => null, click() {}}))};\n";
    /**
     * The Coupang host and order-list path used as a recognised order page in several tests.
     */
    static final String COUPANG = "mc.coupang.com", LIST = "/ssr/desktop/order/list";
    /**
     * Keyed by the whole program text, so answering the same page to the same script, which the
     * read loops do repeatedly, runs node only once.
     */
    final Map<String, String> cache = new HashMap<>();
    /**
     * The callback already answered; await waits for a different one, so a finished request is not
     * mistaken for a new one.
     */
    ValueCallback<String> last;

    /**
     * Gives the WebView shadow a current package to report for the length of each test.
     */
    @Before public void webView() { ShadowWebView.setCurrentWebViewPackage(new PackageInfo()); }

    /** What evaluateJavascript would hand back for the expression run on the page. */
    String node(String expression, JSONObject page) throws Exception {
        // Prints JSON.stringify of the result, matching evaluateJavascript's JSON-encoded value; a
        // string result is therefore quoted once more, which read() unwraps with JSONTokener.
        String program = "const P = " + page + ";\n" + PRELUDE + "process.stdout.write(JSON.stringify(" + expression + "));";
        if (cache.containsKey(program)) return cache.get(program);
        File js = File.createTempFile("page", ".js");
        Files.write(js.toPath(), program.getBytes(StandardCharsets.UTF_8));
        // Stderr is merged into stdout so a script error shows up as the assertion message when
        // node exits non-zero.
        Process node = new ProcessBuilder("node", js.getPath()).redirectErrorStream(true).start();
        String out = new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, node.waitFor());
        js.delete();
        cache.put(program, out);
        return out;
    }

    static JSONObject page(String host, String path, String... lines) throws Exception {
        return new JSONObject().put("host", host).put("path", path).put("text", String.join("\n", lines));
    }

    /**
     * Formats today minus the given days in a shop's own style, e.g. "yyyy. M. d" or
     * "yyyy.MM.dd.".
     */
    static String day(int daysAgo, String pattern) { return LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern(pattern)); }

    /**
     * The draft the app saved for that shop under orderDrafts.
     */
    static JSONObject draft(String shop) throws Exception { return App.saved().getJSONObject("orderDrafts").getJSONObject(shop); }

    /** Answers the script the app evaluated last as the page would, and lets the app's loop go on. */
    void answer(MainActivity a, JSONObject page) throws Exception {
        String script = await(a);
        // Ordinary requests go here; scroll requests must go through scroll instead.
        assertFalse(script.contains("scrollBy("));
        reply(a, node(script, page));
    }

    void scroll(MainActivity a, boolean moved) {
        assertTrue(await(a).contains("scrollBy("));
        // Replies "true" or "false" for whether the page moved.
        reply(a, String.valueOf(moved));
    }

    /** Waits out the app's delays (and text recognition) until it asks the page something new. */
    String await(MainActivity a) {
        // Up to 3000 rounds: runs the next scheduled looper task if one exists, otherwise sleeps
        // 10 ms for background work, and stops early once reading ends or a new callback appears.
        for (int i = 0; i < 3000 && a.reading && (callback(a) == null || callback(a) == last); i++) {
            if (!shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) shadowOf(Looper.getMainLooper()).runToNextTask();
            else try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue("the app asked nothing", callback(a) != null && callback(a) != last);
        return shadowOf(a.web).getLastEvaluatedJavascript();
    }

    static ValueCallback<String> callback(MainActivity a) { return shadowOf(a.web).getLastEvaluatedJavascriptCallback(); }

    void reply(MainActivity a, String value) {
        // Stored before the call so the next await ignores this callback.
        last = callback(a);
        last.onReceiveValue(value);
        App.settle(a);
    }

    static MainActivity browser(String shop) {
        MainActivity a = ShopTest.connections();
        App.tap(a, shop + " 구매내역 읽어오기");
        return a;
    }

    // Job 15: Automatic order reading
    @Test
    public void coupangReadsByScreenWithTextRecognitionAndStopsAtTheDateBound() throws Exception {
        // The first screen's page text yields no item, so the order must come from recognising the
        // text of the overlaid TextView.
        MainActivity a = browser("쿠팡");
        // The first screen's text is not readable; its screenshot shows the order.
        TextView shown = new TextView(a);
        shown.setText(day(1, "yyyy. M. d") + "\n배송 완료\nRound Lab Toner 200ml\n15,900 원 1 개");
        shown.setTextSize(30); shown.setTextColor(Color.BLACK); shown.setBackgroundColor(Color.WHITE); shown.setLineSpacing(0, 1.6f);
        a.web.addView(shown, new android.view.ViewGroup.LayoutParams(-1, -1));
        // Robolectric's WebView stand-in never takes its frame from layout; a device's would.
        a.web.setRight(786); a.web.setBottom(1200);
        JSONObject unreadable = page(COUPANG, LIST, "주문목록", "전체");
        App.tap(a, "자동 읽기");
        assertTrue(App.texts(a).contains("읽기 중지"));
        answer(a, unreadable);
        // The next script carries the recognised "Toner" line; answering it gives the draft the
        // amount 15900 from "15,900 원".
        assertTrue(await(a).contains("Toner"));
        answer(a, unreadable);
        assertEquals(15900, draft("coupang").getJSONArray("items").getJSONObject(0).getInt("amount"));
        scroll(a, true);
        // After a real scroll, the 40-day-old order falls before the selected period, so it is
        // left out and the loop stops.
        answer(a, page(COUPANG, LIST, day(3, "yyyy. M. d") + " 주문", "배송완료", "시카 패드", "23,000원 2개",
            day(40, "yyyy. M. d") + " 주문", "배송완료", "오래된 선크림", "9,000원 1개"));
        String screen = App.texts(a);
        assertTrue(screen, screen.contains("Round Lab Toner") && screen.contains("시카 패드") && screen.contains("선택한 2개 추가")
            && screen.contains("선택 기간보다 이전 주문 날짜까지 확인했어요."));
        assertFalse(screen.contains("오래된 선크림"));
        assertTrue(draft("coupang").getString("message").contains("선택 기간보다 이전 주문 날짜까지 확인했어요."));
    }

    static JSONObject naver(boolean next, String... lines) throws Exception {
        // "이전" is always present; the second button reads "다음" only when a next page exists.
        return page("order.pay.naver.com", "/home", lines).put("buttons", new JSONArray().put("이전").put(next ? "다음" : "이전"));
    }

    // Job 15: Naver reads page after page with NextOrderPage.js; rereads of a screen merge
    @Test
    public void naverPagesOnUntilThereIsNoNextPage() throws Exception {
        MainActivity a = browser("네이버 쇼핑");
        JSONObject first = naver(true, day(1, "yyyy.MM.dd.") + " 결제", "시카 크림", "23,000원", "구매확정",
            day(2, "yyyy.MM.dd.") + " 결제", "잡티 세럼", "31,000원 2개", "배송완료");
        JSONObject second = naver(false, day(4, "yyyy.MM.dd.") + " 결제", "아토 로션", "19,800원", "구매확정",
            day(5, "yyyy.MM.dd.") + " 결제", "쿠션 리필", "12,000원", "취소완료");
        App.tap(a, "자동 읽기");
        for (JSONObject page : new JSONObject[]{first, second}) {
            // Each page is read over three screens that do not move, then NextOrderPage.js is
            // answered, and for the first page the app then waits for the second page to load.
            for (int screen = 0; screen < 3; screen++) { answer(a, page); scroll(a, false); }
            answer(a, page); // NextOrderPage.js
            if (page == first) answer(a, second); // the app waits for the new page
        }
        String screen = App.texts(a);
        // Rereads merge, so four orders give four draft items, of which the cancelled 쿠션 리필 is the
        // excluded one.
        assertTrue(screen, screen.contains("선택한 3개 추가") && screen.contains("제외된 상품 1개") && screen.contains("아토 로션"));
        assertEquals(4, draft("naver").getJSONArray("items").length());
        assertTrue(draft("naver").getString("message").contains("현재 목록 끝까지 읽었어요."));
    }

    static JSONObject kurly(int count) throws Exception {
        StringBuilder lines = new StringBuilder("주문 내역");
        // Builds count orders dated today, each 15,000원 and 배송완료; zero leaves only the header
        // line.
        for (int i = 0; i < count; i++) lines.append('\n').append(day(0, "yyyy.MM.dd")).append("\n컬리 크림 ").append(i).append("\n15,000원\n배송완료");
        return page("www.kurly.com", "/mypage/order", lines.toString());
    }

    static String alertAndClose(MainActivity a) {
        // The screen is captured before the dialog is dismissed with its positive button.
        String screen = App.texts(a);
        ReviewTest.answerDialog(a, DialogInterface.BUTTON_POSITIVE);
        return screen;
    }

    /**
     * Checks the stop message and the product-selection screen, goes back, optionally picks a new
     * scope from the readScope menu, and restarts with "목록 읽기" when the scope is "불러온 목록"; returns
     * the screen captured before leaving.
     */
    static String read(MainActivity a, String scope, String stopped) throws Exception {
        String message = draft("kurly").getString("message"), screen = App.texts(a);
        assertTrue(message, message.contains(stopped) && screen.contains("제품 선택"));
        App.back(a);
        if (scope != null) { App.find(a, a.readScope).performClick(); ShopTest.menu(a, scope); }
        App.tap(a, a.readScope.equals("불러온 목록") ? "목록 읽기" : "자동 읽기");
        return screen;
    }

    // Job 15: every stop condition of the read loop; a left read keeps a draft
    @Test
    public void readStopsOnEachCondition() throws Exception {
        MainActivity a = browser("컬리");
        App.tap(a, "자동 읽기");
        // A login page ends the read with an alert.
        answer(a, page("www.kurly.com", "/member/login", "로그인", "아이디", "비밀번호"));
        assertTrue(alertAndClose(a).contains("로그인이 필요해요"));
        App.tap(a, "자동 읽기");
        // Five screens without an item in a row end the read; the first screen is not scrolled to.
        for (int screen = 0; screen < 5; screen++) { if (screen > 0) scroll(a, true); answer(a, kurly(0)); }
        assertTrue(alertAndClose(a).contains("연속된 화면에서 상품을 식별하지 못해 멈췄어요"));
        App.tap(a, "자동 읽기");
        // One-item screens with 1.5 s of idle each until the app stops; the expected stop is the
        // 45-screen limit.
        do { answer(a, kurly(1)); scroll(a, true); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); } while (a.reading);
        read(a, null, "45개 화면까지 읽고 멈췄어요");
        // Moves the recorded start 100_000 earlier so the next answer ends on the 90-second
        // message.
        a.readStarted -= 100_000;
        answer(a, kurly(1));
        read(a, null, "90초 동안 읽은 결과예요");
        answer(a, kurly(2));
        App.tap(a, "읽기 중지");
        // Each read call checks the stop reason of the read just ended and sets the scope for the
        // next one: stopped by the user with 2 items, then the 10-item limit met from 12 items,
        // then 3 items read from the loaded list.
        assertTrue(read(a, "상품 10개", "사용자가 중지한 시점까지의 결과예요").contains("선택한 2개 추가"));
        answer(a, kurly(12));
        assertTrue(read(a, "불러온 목록", "지정한 상품 수까지 읽었어요.").contains("선택한 10개 추가"));
        answer(a, kurly(3));
        assertTrue(read(a, "최근 7일", "상품 3개를 읽었어요.").contains("선택한 3개 추가"));
        answer(a, kurly(4));
        // Leaving mid-read keeps a draft of the four items, offered again on the shop screen.
        App.back(a);
        assertTrue(App.texts(a).contains("컬리 읽은 제품 이어서 확인"));
        assertEquals(4, draft("kurly").getJSONArray("items").length());
    }

    JSONObject read(JSONObject page, JSONArray visual, JSONArray boxes, String carry) throws Exception {
        String script = Files.readString(Paths.get("src/main/assets/ReadOrders.js"));
        // The script becomes the body of an arrow function that receives the visual lines, the
        // carried date and the line boxes, so node evaluates it as one expression.
        String out = node("((__householdVisualLines, __householdCarryDate, __householdVisualBoxes) => " + script + ")(" + visual + "," + MainActivity.json(carry) + "," + boxes + ")", page);
        return new JSONObject((String) new JSONTokener(out).nextValue());
    }

    static String fields(JSONObject item, String... keys) {
        StringJoiner out = new StringJoiner("|");
        // A missing key becomes "null", as in the excluded field expected for the serum.
        for (String key : keys) out.add(String.valueOf(item.opt(key)));
        return out.toString();
    }

    static JSONObject box(double x, double y) throws Exception {
        // Six boxes match six recognised lines: y .2 and .235 sit close, so "자작나무 수분" and "선크림
        // 50ml" join into one name, and "19,000원" and "1개" share y .3 side by side.
        return new JSONObject().put("x", x).put("y", y).put("width", 0.3).put("height", 0.03);
    }

    // ReadOrders.js on page text and on recognised lines: items, ids across screens, and each code
    @Test
    public void readOrdersGivesItemsAndEachCode() throws Exception {
        String[] lines = {"주문목록", day(1, "yyyy. M. d") + " 주문", "배송완료", "그린티 세럼", "22,000원 1개",
            day(2, "yyyy. M. d") + " 주문", "주문번호 31000123456", "취소완료", "다이브인 크림", "18,000원 x 2"};
        JSONObject full = read(page(COUPANG, LIST, lines).put("links", new JSONArray().put(new JSONArray()
            .put("https://www.coupang.com/vp/products/777?itemId=1").put("다이브인 크림").put("https://thumbnail.coupangcdn.com/c.jpg"))), null, null, null);
        // tailDate is the date of the last order on the screen, two days ago.
        assertEquals("ok|" + day(2, "yyyy-MM-dd"), fields(full, "code", "tailDate"));
        JSONObject serum = full.getJSONArray("items").getJSONObject(0), cream = full.getJSONArray("items").getJSONObject(1);
        assertEquals("그린티 세럼|" + day(1, "yyyy-MM-dd") + "|1|22000|배송완료|쿠팡|null",
            fields(serum, "name", "date", "quantity", "amount", "status", "source", "excluded"));
        // The cancelled cream is excluded; "18,000원 x 2" gives quantity 2 and amount 18000, and
        // /vp/products/777 gives productID 777.
        assertEquals("2|18000|31000123456|777|https://thumbnail.coupangcdn.com/c.jpg|true", fields(cream, "quantity", "amount", "orderID", "productID", "imageURL", "excluded"));
        // The same line on a screen scrolled past its date takes the carried date and keeps its id.
        JSONObject scrolled = read(page(COUPANG, LIST, Arrays.copyOfRange(lines, 2, 5)), null, null, day(1, "yyyy-MM-dd"));
        assertEquals(serum.toString(), scrolled.getJSONArray("items").getJSONObject(0).toString());

        JSONObject seen = read(page(COUPANG, LIST), new JSONArray(Arrays.asList(day(3, "yyyy. M. d"), "배송완료", "자작나무 수분", "선크림 50ml", "19,000원", "1개")),
            new JSONArray().put(box(0, .1)).put(box(0, .15)).put(box(0, .2)).put(box(0, .235)).put(box(0, .3)).put(box(.5, .3)), null);
        assertEquals("자작나무 수분 선크림 50ml|" + day(3, "yyyy-MM-dd") + "|1|19000|배송완료",
            fields(seen.getJSONArray("items").getJSONObject(0), "name", "date", "quantity", "amount", "status"));

        String[][] codes = {{"login", "nid.naver.com", "/nidlogin.login", "로그인"}, {"blocked", COUPANG, LIST, "Access Denied"},
            {"wrong_page", "www.coupang.com", "/np/search", "검색 결과"}, {"empty", "www.kurly.com", "/mypage/order", "주문 내역\n주문 내역이 없습니다."},
            {"unrecognized", COUPANG, LIST, "주문목록"}};
        // Each row lists the expected code, then host, path and body text.
        for (String[] c : codes) assertEquals(c[0], read(page(c[1], c[2], c[3]), null, null, null).getString("code"));
    }

    static JSONObject bought(String id, String name, int daysAgo) throws Exception {
        // 99 days ago means no known date, and -1 is tomorrow.
        return new JSONObject().put("id", id).put("name", name).put("quantity", 1).put("source", "쿠팡").put("status", "배송완료").put("amount", 1000)
            .put("date", daysAgo == 99 ? JSONObject.NULL : LocalDate.now().minusDays(daysAgo).toString());
    }

    static String ids(MainActivity.Batch batch) {
        StringBuilder out = new StringBuilder();
        for (JSONObject item : batch.selected()) out.append(item.optString("id"));
        return out.toString();
    }

    // Batch: date bounds, merges by id and by likeness, count limits
    @Test
    public void batchBoundsMergesAndLimits() throws Exception {
        MainActivity a = App.launch();
        MainActivity.Batch week = a.new Batch("최근 7일");
        // c at 7 days and d dated tomorrow drop out; e with no date stays, giving "abe".
        week.append(new JSONArray().put(bought("a", "토너", 0)).put(bought("b", "세럼", 6).put("excluded", true)).put(bought("c", "크림", 7)).put(bought("d", "로션", -1)).put(bought("e", "패드", 99)));
        assertEquals("abe", ids(week));
        assertFalse(week.reachedTarget());
        assertTrue(week.message("").contains("구매일 미확인"));
        // Repeats merge: a keeps its amount 1000 and status 배송완료 over the null and unknown values,
        // e2 merges into e by its name and gives it a date, and b stays excluded.
        week.append(new JSONArray().put(bought("a", "토너", 0).put("amount", JSONObject.NULL).put("status", "상태 확인 필요")).put(bought("e2", "패드", 1)).put(bought("b", "세럼", 6)));
        assertEquals("abe", ids(week));
        assertTrue(week.items.get(1).optBoolean("excluded"));
        assertEquals("1000|배송완료", fields(week.items.get(0), "amount", "status"));
        assertEquals(day(1, "yyyy-MM-dd"), week.items.get(2).getString("date"));
        assertFalse(week.message("").contains("구매일 미확인"));
        week.append(new JSONArray().put(bought("f", "앰플", 1)).put(bought("g", "밤", 9)));
        // After g, dated 9 days ago and outside the week, the target counts as reached.
        assertTrue(week.reachedTarget());

        MainActivity.Batch ten = a.new Batch("상품 10개");
        // reachedTarget is false until ten items are in; twelve are appended, but only ten are
        // selected.
        for (int i = 0; i < 12; i++) { assertEquals(i >= 10, ten.reachedTarget()); ten.append(new JSONArray().put(bought("n" + i, "크림 " + i, 99))); }
        assertEquals(10, ten.selected().size());

        a.periodStart = LocalDate.now().minusDays(30);
        a.periodEnd = LocalDate.now().minusDays(20);
        MainActivity.Batch period = a.new Batch("기간 선택");
        period.append(new JSONArray().put(bought("p", "토너", 31)).put(bought("q", "세럼", 25)).put(bought("r", "크림", 19)));
        // The window is 30 to 20 days ago, so p at 31 and r at 19 fall outside and only q at 25
        // remains.
        assertEquals("q", ids(period));
    }
}
