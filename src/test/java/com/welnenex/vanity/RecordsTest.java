/*
 * Drives the shopping list, purchase history and statistics screens of MainActivity under
 * Robolectric. Each test seeds data with App.seed, then appends extra records or items by
 * rewriting vanity.json through add, and only then launches the activity. It taps labelled views
 * through the App helpers. It then checks either the joined screen text from App.texts or the JSON
 * read back through App.saved and find. NOW and LAST pin dates to the first day of this month and
 * of the previous one, so month headings and month filters always have a fixed answer.
 */
package com.welnenex.vanity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import java.time.Duration;
import java.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** Shopping list, purchase history and stats. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    /**
     * The first of the month keeps NOW from falling after today and puts LAST exactly one calendar
     * month earlier, so LAST.minusDays(3) lands in the month before LAST.
     */
    static final LocalDate NOW = LocalDate.now().withDayOfMonth(1), LAST = NOW.minusMonths(1);

    /** A purchase record as the app keeps one. */
    static JSONObject record(String name, LocalDate bought, String source, Object amount, String room) throws Exception {
        // The purchase date is stored in ISO form, the same form the tests later compare against
        // LocalDate.toString().
        JSONObject record = App.item("name", name, "purchased", bought.toString(), "source", source, "room", room);
        // A null amount leaves purchaseAmount absent, which is how these tests model a purchase
        // whose price is unknown.
        if (amount != null) record.put("purchaseAmount", amount);
        return record;
    }

    /** Adds entries to a list of the saved file (after App.seed). */
    static void add(String list, JSONObject... entries) throws Exception {
        JSONObject data = App.saved();
        // Creates the list when the saved document lacks it, so records can be appended after a
        // seed that wrote only items.
        if (!data.has(list)) data.put(list, new JSONArray());
        for (JSONObject entry : entries) data.getJSONArray(list).put(entry);
        // Rewrites the whole file in UTF-8 with the merged document; every test here calls this
        // before App.launch so the activity starts from the final contents.
        java.nio.file.Files.write(new java.io.File(App.context().getFilesDir(), "vanity.json").toPath(), data.toString().getBytes("UTF-8"));
    }

    static JSONObject find(String list, String name) throws Exception {
        JSONArray all = App.saved().getJSONArray(list);
        // Returns the first entry whose name matches exactly, or null, so a missing name surfaces
        // as a NullPointerException at the assertion that reads it.
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optString("name").equals(name)) return all.getJSONObject(i);
        return null;
    }

    /** Drags the view showing the words sideways across most of the screen, as a finger does. */
    static void swipe(Activity activity, String words) {
        // Lets 50 ms of main-looper time pass so posted work runs before the view's position and
        // size are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View view = App.find(activity, words), window = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Starts 4 px inside the view's left edge at its vertical centre; far is 60% of the root
        // width, so on a 1000 px wide window the finger ends 600 px to the right.
        float x = at[0] + 4, y = at[1] + view.getHeight() / 2f, far = window.getWidth() * 0.6f;
        long t = SystemClock.uptimeMillis();
        // Each row holds an action and its x offset: down at 0, a move to half of far, a move to
        // far, and the lift at far.
        float[][] steps = {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, far / 2}, {MotionEvent.ACTION_MOVE, far}, {MotionEvent.ACTION_UP, far}};
        for (float[] step : steps) {
            // All four events use the same time t as both down time and event time; each is
            // recycled back to the pool once dispatched.
            MotionEvent event = MotionEvent.obtain(t, t, (int) step[0], x + step[1], y, 0);
            window.dispatchTouchEvent(event);
            event.recycle();
        }
        App.settle(activity);
    }

    static EditText field(Activity activity, String hint) {
        for (View view : App.views(App.screen(activity)))
            if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        throw new AssertionError("no field " + hint);
    }

    /** Picks the entry of the open popup menu whose title contains the words. */
    static void choose(Activity activity, String words) {
        // Takes the most recently shown popup and calls its click listener directly rather than
        // touching the menu, then settles so the screen reflects the choice.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (menu.getMenu().getItem(i).getTitle().toString().contains(words)) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
                App.settle(activity);
                return;
            }
        }
        throw new AssertionError("no menu entry " + words);
    }

    /**
     * Builds the app's month heading with the month zero-padded, so month 3 reads as 03.
     */
    static String month(LocalDate date) { return date.getYear() + "년 " + String.format("%02d", date.getMonthValue()) + "월"; }

    // Job 7: Shopping
    @Test
    public void shoppingList() throws Exception {
        // One almost-empty item (10 remaining), two items flagged for shopping, and one plain item
        // that must stay off the list.
        App.seed(App.item("name", "수분 크림", "remaining", 10), App.item("name", "클렌징 폼", "shopping", true),
                App.item("name", "립밤", "shopping", true), App.item("name", "토너"));
        MainActivity activity = App.launch();
        App.tap(activity, "다시 살 것");
        String shown = App.texts(activity);
        assertTrue(shown, shown.contains("수분 크림") && shown.contains("클렌징 폼") && shown.contains("립밤"));
        assertFalse(shown.contains("토너"));

        // This tap and the two swipes together must leave all three listed items unflagged, which
        // is checked on the saved items after going back.
        App.tap(activity, "목록에서 빼기");
        swipe(activity, "립밤");
        // An almost-empty item is listed without the flag: a swipe leaves it unflagged (the touch opens it).
        swipe(activity, "수분 크림");
        App.back(activity);
        // optBoolean reads an absent field as false, whereas getBoolean would throw.
        assertFalse(find("items", "클렌징 폼").getBoolean("shopping") || find("items", "립밤").getBoolean("shopping") || find("items", "수분 크림").optBoolean("shopping"));
        assertFalse(App.texts(activity).contains("립밤"));

        // An item added from this screen is expected to be saved flagged for shopping with a
        // quantity of 0.
        App.tap(activity, "추가");
        field(activity, "제품 이름").setText("마스카라");
        App.tap(activity, "저장");
        JSONObject wanted = find("items", "마스카라");
        assertTrue(wanted.getBoolean("shopping"));
        assertEquals(0, wanted.getInt("quantity"));

        // Buying from the list: a single tap on the increase button before saving must end with a
        // quantity of 2 on the item and a boughtQuantity of 2 on the new record.
        App.tap(activity, "마스카라 샀어요");
        App.tap(activity, "수량 늘리기");
        App.tap(activity, "저장");
        JSONArray items = App.saved().getJSONArray("items");
        // The bought item is expected at the front of the saved items list.
        JSONObject unit = items.getJSONObject(0);
        assertEquals("마스카라", unit.getString("name"));
        assertEquals(2, unit.getInt("quantity"));
        assertEquals(LocalDate.now().toString(), unit.getString("purchased"));
        assertEquals(2, find("records", "마스카라").getInt("boughtQuantity"));
        // The purchase record carries the same id as the item it was bought for.
        assertEquals(unit.getString("id"), find("records", "마스카라").getString("id"));
        // Once bought, the item no longer appears on the shopping list on screen.
        assertFalse(App.texts(activity).contains("마스카라"));
    }

    // Job 8: History
    @Test
    public void historyByMonth() throws Exception {
        // serum and again form one reimported purchase (the same key plus the ::reimport:1
        // suffix), so the history must show 세럼 once, under the newer month.
        JSONObject toner = record("토너", NOW, "쿠팡", 9000, "스킨케어");
        JSONObject lotion = record("바디로션", LAST, "컬리", 7000, "바디");
        JSONObject serum = record("세럼", LAST, "쿠팡", 30000, "스킨케어").put("sourceKey", "c-1");
        JSONObject again = record("세럼", NOW, "쿠팡", 30000, "스킨케어").put("sourceKey", "c-1::reimport:1");
        // The seeded items are the products that still exist; the cleansing oil exists only in
        // records.
        App.seed(toner, lotion, again);
        add("records", toner, lotion, serum, again, record("클렌징 오일", NOW, "쿠팡", 15000, "클렌징"));
        MainActivity activity = App.launch();
        App.tap(activity, "구매 기록");
        String shown = App.texts(activity);
        // The current month's heading must come before last month's, so newer months are listed
        // first.
        assertTrue(shown, shown.indexOf(month(NOW)) >= 0 && shown.indexOf(month(NOW)) < shown.indexOf(month(LAST)));
        // indexOf equal to lastIndexOf means 세럼 appears at most once; the next check places it
        // above last month's heading.
        assertEquals(shown.indexOf("세럼"), shown.lastIndexOf("세럼"));
        assertTrue(shown.indexOf("세럼") < shown.indexOf(month(LAST)));
        // A record with no matching item gets the deleted-product suffix, while the toner's line
        // ends straight after its price; an amount of 9000 prints as 9,000원.
        assertTrue(shown.contains("1개 · 쿠팡 · 15,000원 · 지운 제품"));
        assertTrue(shown.contains("1개 · 쿠팡 · 9,000원\n"));
    }

    // Job 9: Stats
    @Test
    public void stats() throws Exception {
        // Records only, with no items: five purchases across two months, one of them without a
        // price.
        App.seed();
        add("records", record("수분 크림", NOW, "쿠팡", 12000, "스킨케어"), record("수분 크림", NOW, "쿠팡", 12000, "스킨케어"),
                record("선크림", NOW, "직접 입력", 5000, "선케어"), record("틴트", NOW, "쿠팡", null, "메이크업"),
                record("샴푸", LAST, "쿠팡", 20000, "헤어"));
        MainActivity activity = App.launch();
        App.tap(activity, "구매 기록");
        App.tap(activity, "통계");
        String shown = App.texts(activity);
        // This month: 12,000 + 12,000 + 5,000 = 29,000 across four records and four units, and the
        // unpriced 틴트 is named as left out of the sum.
        assertTrue(shown, shown.contains("29,000원\n상품 4건 · 4개\n금액 미확인 1건은 합계에서 제외했어요."));
        // The ranking puts 수분 크림 first, with 2 units and 24,000 from two records, and 선크림 second.
        assertTrue(shown.contains("1\n수분 크림\n2개 · 24,000원\n2건\n2\n선크림"));
        // 메이크업 holds only the unpriced record, so its row shows the unknown-amount label instead
        // of a sum.
        assertTrue(shown.contains("선케어\n1건\n5,000원") && shown.contains("메이크업\n1건\n금액 미확인"));

        App.tap(activity, "구매처 전체");
        choose(activity, "쿠팡");
        // Filtering to one source drops 선크림: 24,000 from the two creams, and three records because
        // the unpriced 틴트 still counts.
        assertTrue(App.texts(activity).contains("24,000원\n상품 3건"));
        // Switching the month picker to last month leaves only 샴푸.
        App.tap(activity, month(NOW));
        choose(activity, month(LAST));
        shown = App.texts(activity);
        assertTrue(shown, shown.contains("20,000원\n상품 1건 · 1개") && !shown.contains("수분 크림"));

        // Lets posted work run so the chart view has its size before it is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View bars = null;
        // Keeps the last Bars instance found in the view tree.
        for (View view : App.views(App.screen(activity))) if (view instanceof MainActivity.Bars) bars = view;
        // The chart's accessibility text includes last month's entry, keyed by the yyyy-MM part of
        // the ISO date.
        assertTrue(bars.getContentDescription().toString().contains(LAST.toString().substring(0, 7) + " 20,000원 상품 1건"));
        Bitmap before = draw(bars);
        // A touch near the right edge at mid-height must change the rendered pixels, compared
        // through two bitmaps drawn from the same view.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bars.getWidth() - 4, bars.getHeight() / 2f, 0);
        bars.dispatchTouchEvent(touch);
        assertFalse("touch shows the value", before.sameAs(draw(bars)));
    }

    @Test
    public void purchaseRecordsCountReimportsOnceAndKeepTrashed() throws Exception {
        // Three records share order key o-1 (the plain key and two reimport suffixes), and the
        // ::reimport:1 one carries the latest date; o-2 is a separate order.
        JSONObject first = record("세럼", LAST, "쿠팡", 30000, "스킨케어").put("sourceKey", "o-1");
        JSONObject newest = record("세럼", NOW, "쿠팡", 30000, "스킨케어").put("sourceKey", "o-1::reimport:1");
        JSONObject older = record("세럼", LAST.minusDays(3), "쿠팡", 30000, "스킨케어").put("sourceKey", "o-1::reimport:2");
        JSONObject otherOrder = record("세럼", LAST, "쿠팡", 30000, "스킨케어").put("sourceKey", "o-2");
        JSONObject plain = record("토너", NOW, "직접 입력", 9000, "스킨케어");
        App.seed(plain);
        // The lip balm has a boughtQuantity of 0 and must not count as a purchase.
        add("records", first, newest, older, otherOrder, plain, record("립밤", NOW, "직접 입력", null, "메이크업").put("boughtQuantity", 0));
        MainActivity activity = App.launch();
        StringBuilder ids = new StringBuilder();
        for (JSONObject purchase : activity.purchaseRecords()) ids.append(purchase.getString("id")).append(' ');
        // Expected result: one record for o-1 (the newest-dated), then the o-2 record, then the
        // manual toner, each followed by the space the loop appends.
        assertEquals(newest.get("id") + " " + otherOrder.get("id") + " " + plain.get("id") + " ", ids.toString());

        // Trashing the toner item keeps its purchase counted (still 3); purging it removes the
        // purchase as well (down to 2).
        activity.store.trash(plain.getString("id"));
        assertEquals(3, activity.purchaseRecords().size());
        activity.store.purge(plain.getString("id"));
        assertEquals(2, activity.purchaseRecords().size());
    }

    @Test
    public void statsSumsLeaveOutUnpricedAndFollowFilters() throws Exception {
        App.seed();
        // This month holds only unpriced records; last month has one o-1 purchase stored twice
        // and, added below, eleven records of 1,000.
        add("records", record("틴트", NOW, "쿠팡", null, "메이크업"), record("립밤", NOW, "쿠팡", null, "메이크업"),
                record("세럼", LAST, "쿠팡", 30000, "스킨케어").put("sourceKey", "o-1"),
                record("세럼", LAST, "쿠팡", 30000, "스킨케어").put("sourceKey", "o-1::reimport:1"));
        // Adds 제품 a through 제품 k, one call each, all from the same source and the same month.
        for (char c = 'a'; c <= 'k'; c++) add("records", record("제품 " + c, LAST, "컬리", 1000, "기타"));
        MainActivity activity = App.launch();
        App.tap(activity, "구매 기록");
        App.tap(activity, "통계");
        // With every record unpriced, the total shows the unknown label, both records are still
        // counted, and both are named as excluded.
        assertTrue(App.texts(activity).contains("금액 미확인\n상품 2건 · 2개\n금액 미확인 2건은 합계에서 제외했어요."));
        App.tap(activity, month(NOW));
        choose(activity, month(LAST));
        String shown = App.texts(activity);
        // Last month: 30,000 once for the o-1 pair plus 11 × 1,000 = 41,000 over 12 records. The
        // ranking stops at 10, so 세럼 is 1, 제품 a to 제품 i fill places 2 to 10, and 제품 j is absent.
        assertTrue(shown, shown.contains("41,000원\n상품 12건") && shown.contains("1\n세럼\n") && shown.contains("10\n제품 i\n"));
        assertFalse(shown.contains("제품 j"));
        App.tap(activity, "구매처 전체");
        // Filtering to the second source leaves the eleven 1,000 records: 11,000 for last month
        // and an explicit zero entry for the month before.
        choose(activity, "컬리");
        View bars = null;
        for (View view : App.views(App.screen(activity))) if (view instanceof MainActivity.Bars) bars = view;
        String chart = bars.getContentDescription().toString();
        assertTrue(chart, chart.contains(LAST.toString().substring(0, 7) + " 11,000원 상품 11건")
                && chart.contains(LAST.minusMonths(1).toString().substring(0, 7) + " 0원 상품 0건"));
    }

    static Bitmap draw(View view) {
        // Renders the view into an ARGB bitmap of its current size; a width or height of 0 would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
