/*
 * Covers the home shelf, the list view with its search, filters, custom rooms and trash, the add
 * sheet's five entry paths, an unreadable save file, and the back button. Tests seed items with
 * App.seed and launch MainActivity. They drive it with App taps, long presses and raw
 * MotionEvents, then check the joined screen text or the JSON from App.saved. The helpers here
 * find fields by hint prefix, check that labels appear in order, and locate the embedded WebView.
 */
package com.welnenex.vanity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The vanity tab: shelf, list mode, the add sheet, a broken save file and back. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
    /**
     * Negative days give a future date, so ago(-10) is ten days from today.
     */
    static String ago(int days) { return LocalDate.now().minusDays(days).toString(); }

    /**
     * Matches on the start of the hint, so a long placeholder can be found by its first words.
     */
    static EditText field(Activity activity, String hint) {
        for (View view : App.views(App.screen(activity)))
            if (view instanceof EditText && String.valueOf(((EditText) view).getHint()).startsWith(hint)) return (EditText) view;
        throw new AssertionError("no field " + hint);
    }

    static void type(Activity activity, String hint, String text) {
        field(activity, hint).setText(text);
        App.settle(activity);
    }

    static String names(JSONArray items) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.length(); i++) out.append(items.optJSONObject(i).optString("name")).append(';');
        return out.toString();
    }

    /**
     * Each part must be found after the start of the previous match; at starts at -1, so the first
     * search begins at 0.
     */
    static void inOrder(String text, String... parts) {
        int at = -1;
        for (String part : parts) {
            int next = text.indexOf(part, at + 1);
            // next > at also fails when indexOf returns -1.
            assertTrue(part + " after " + at + " in\n" + text, next > at);
            at = next;
        }
    }

    static WebView web(Activity activity) {
        // Returns the first WebView found in the screen's view tree.
        for (View view : App.views(App.screen(activity))) if (view instanceof WebView) return (WebView) view;
        throw new AssertionError("no web view");
    }

    // Job 1: Shelf
    @Test
    public void shelfShowsStockByRoomSoonestFirstWithBadges() throws Exception {
        MainActivity empty = App.launch();
        // On an empty shelf, the first-item button opens the add options.
        App.tap(empty, "첫 화장품 올려두기");
        assertTrue(App.texts(empty).contains("바코드로 찾기"));

        // All dates are relative to today: the ampoule's opened date plus its one-month period
        // after opening is already past, even though its expiry is far off.
        App.seed(App.item("name", "수분 크림", "expires", ago(-40)),
                App.item("name", "토너", "brand", "라운드랩", "expires", ago(-10)),
                App.item("name", "앰플", "opened", ago(40), "paoMonths", 1, "expires", ago(-300)),
                App.item("name", "쿠션", "room", "메이크업", "remaining", 15),
                App.item("name", "빈 병", "quantity", 0, "expires", ago(1)),
                App.item("name", "네일", "room", "여행 파우치", "expires", ago(-20)));
        MainActivity activity = App.launch();
        String shown = App.texts(activity);
        // Two items fall within two weeks, the ampoule already past and the toner at 10 days,
        // while the nail item at 20 days does not; the empty bottle, though expired, is not
        // counted, and the cushion at 15% counts as almost used up.
        assertTrue(shown, shown.contains("2개 버릴 날이 2주 안") && shown.contains("1개 거의 다 씀"));
        // Rooms appear in order, and within 스킨케어 items are sorted soonest first, with past dates
        // at the top.
        inOrder(shown, "스킨케어", "앰플 기한 지남", "라운드랩 토너 D-10", "수분 크림",
                "메이크업", "쿠션 15%", "여행 파우치", "네일 D-20");
        // A date 40 days away gets no countdown, and an item with quantity 0 is hidden.
        assertFalse(shown.contains("수분 크림 D-") || shown.contains("빈 병"));

        // Tapping an item opens its info sheet with the name already filled in.
        App.tap(activity, "토너");
        assertTrue(App.texts(activity).contains("제품 정보"));
        assertEquals("토너", field(activity, "제품 이름").getText().toString());
    }

    // Job 2: List mode
    @Test
    public void listModeSearchesFiltersMakesRoomsAndTrashes() throws Exception {
        App.seed(App.item("name", "수분 크림", "brand", "라운드랩", "ingredients", "정제수, 판테놀"),
                App.item("name", "립 틴트", "brand", "롬앤", "room", "메이크업", "remaining", 10),
                App.item("name", "선크림", "brand", "라운드랩", "room", "선케어"));
        MainActivity activity = App.launch();
        App.tap(activity, "목록으로 보기");
        // The search field matches brand text and ingredient text alike.
        type(activity, "브랜드", "라운드");
        String shown = App.texts(activity);
        assertTrue(shown.contains("수분 크림") && shown.contains("선크림") && !shown.contains("립 틴트"));
        type(activity, "브랜드", "판테놀");
        shown = App.texts(activity);
        assertTrue(shown.contains("수분 크림") && !shown.contains("선크림"));
        type(activity, "브랜드", "");

        // The to-check filter shows only the lip tint, the one item seeded with a remaining value.
        App.tap(activity, "확인할 것 1");
        shown = App.texts(activity);
        assertTrue(shown.contains("립 틴트") && !shown.contains("수분 크림"));
        App.tap(activity, "전체 3");
        // A room chip filters the list, and a second tap on the same chip removes the filter.
        App.tap(activity, "선케어");
        shown = App.texts(activity);
        assertTrue(shown.contains("선크림") && !shown.contains("수분 크림") && !shown.contains("립 틴트"));
        App.tap(activity, "선케어");

        // A blank name and an existing room name must both be refused, leaving the saved file byte
        // for byte unchanged.
        byte[] before = App.saved().toString().getBytes(StandardCharsets.UTF_8);
        for (String name : new String[] { " ", "스킨케어" }) {
            App.tap(activity, "분류 만들기");
            type(activity, "예:", name);
            App.tap(activity, "만들기");
        }
        assertArrayEquals(before, App.saved().toString().getBytes(StandardCharsets.UTF_8));
        App.tap(activity, "분류 만들기");
        type(activity, "예:", "여행 파우치");
        App.tap(activity, "만들기");
        // Custom rooms are stored by name in customRooms.
        assertEquals("[\"여행 파우치\"]", App.saved().getJSONArray("customRooms").toString());
        assertTrue(App.texts(activity).contains("찾는 제품이 없어요"));
        App.longPress(activity, "여행 파우치");
        App.tap(activity, "분류 지우기");
        assertEquals(0, App.saved().getJSONArray("customRooms").length());
        assertFalse(App.texts(activity).contains("여행 파우치"));

        App.longPress(activity, "립 틴트");
        App.tap(activity, "삭제");
        // Climbs from the label to the first long-clickable ancestor, which is the row that takes
        // the swipe.
        View row = App.find(activity, "선크림");
        while (!row.isLongClickable()) row = (View) row.getParent();
        long t = SystemClock.uptimeMillis();
        // Down at x 10, a move to 200 and a lift at 1500, 16 ms apart, at y 20 in the row's own
        // coordinates.
        float[] xs = { 10, 200, 1500 };
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        for (int i = 0; i < 3; i++) row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, actions[i], xs[i], 20, 0));
        App.settle(activity);
        assertEquals("수분 크림;", names(App.saved().getJSONArray("items")));
        // Trash keeps the deletion order: the long-press delete first, then the swipe.
        assertEquals("립 틴트;선크림;", names(App.saved().getJSONArray("trash")));
        shown = App.texts(activity);
        assertTrue(shown.contains("전체 1") && !shown.contains("선크림"));
    }

    // Job 3: Add sheet
    @Test
    public void addSheetOptionsReachTheirNextStep() throws Exception {
        // Camera permission is granted so the barcode and camera paths reach their activities.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = App.launch();
        App.tap(activity, "제품 추가");
        App.tap(activity, "쿠팡에서 찾기");
        // The shop search loads the shop's mobile home page in the embedded WebView.
        assertEquals("https://m.coupang.com/", shadowOf(web(activity)).getLastLoadedUrl());
        App.back(activity);

        App.tap(activity, "바코드로 찾기");
        // The barcode result comes back with spaces around the code, and the search URL must
        // receive it trimmed.
        Intent started = App.answer(activity, Activity.RESULT_OK, new Intent().putExtra("code", " 8809000000017 "));
        assertEquals(BarcodeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://m.coupang.com/nm/search?q=8809000000017", shadowOf(web(activity)).getLastLoadedUrl());
        App.back(activity);

        App.tap(activity, "사진 찍기");
        // peek reads the capture intent without removing it from the started-activity queue.
        Intent camera = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFFCC6688);
        // Writes a JPEG into files/camera, named by the last path segment of the output URI,
        // before answering RESULT_OK.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "camera/" + output.getLastPathSegment()))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        App.answer(activity, Activity.RESULT_OK, null);
        String shown = App.texts(activity);
        // A returned picture leads to the add sheet with its photo and background-removal options.
        assertTrue(shown, shown.contains("제품 추가") && shown.contains("제품 사진") && shown.contains("배경 지우기"));
        App.back(activity);

        App.tap(activity, "직접 입력");
        shown = App.texts(activity);
        // Manual entry opens the form without a photo field.
        assertTrue(shown.contains("저장") && shown.contains("제품 이름") && !shown.contains("제품 사진"));
        App.back(activity);

        App.tap(activity, "영수증·캡처로 추가");
        assertTrue(App.texts(activity).contains("사진으로 추가"));
        App.tap(activity, "사진 선택하기");
        // The receipt path asks the system photo picker for an image.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    // Job 22: Broken save file
    @Test
    public void brokenSaveFileShowsADialogAndIsNeverOverwritten() throws Exception {
        File file = new File(App.context().getFilesDir(), "vanity.json");
        // The JSON is cut off partway, so it cannot be parsed at launch.
        byte[] broken = "{\"items\":[{\"id\":\"a\",\"name\":\"크림\"".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), broken);
        MainActivity activity = App.launch();
        assertTrue(App.texts(activity).contains("저장 자료를 열지 못했어요"));
        App.tap(activity, "닫기");
        assertTrue(activity.isFinishing());
        // The file keeps its exact bytes after the dialog closes the activity.
        assertArrayEquals(broken, Files.readAllBytes(file.toPath()));
    }

    // Job 23: Back
    @Test
    public void backRunsEachScreensBackActionElseMovesTheTaskBack() throws Exception {
        App.seed(App.item("name", "토너"));
        MainActivity activity = App.launch();
        // Each pair is a label to tap and text that must show afterwards.
        String[][] trips = { { "휴지통", "지운 제품은 30일" }, { "토너", "하나 다 썼어요" }, { "목록으로 보기", "전체 1" },
            { "선반으로 보기", "오늘 확인할 것" }, { "백업", "백업 파일 만들기" }, { "저장과 개인정보", "기기에 보관하는 것" } };
        // null means no back press, so the next tap starts from that screen: the list view leads
        // to the shelf view, and backup leads to the privacy page, whose back returns to backup.
        String[] backTo = { "오늘 확인할 것", "오늘 확인할 것", null, null, null, "백업 파일 만들기" };
        for (int i = 0; i < trips.length; i++) {
            App.tap(activity, trips[i][0]);
            assertTrue(trips[i][0], App.texts(activity).contains(trips[i][1]));
            if (backTo[i] == null) continue;
            App.back(activity);
            assertTrue(trips[i][0], App.texts(activity).contains(backTo[i]));
        }
        // One more back from the backup screen returns home.
        App.back(activity);
        assertTrue(App.texts(activity).contains("오늘 확인할 것"));
        App.tap(activity, "피부 기록");
        App.tap(activity, "피부 반응 추가");
        assertTrue(App.texts(activity).contains("어떤 제품인가요?"));
        // The first back closes the reaction form and stays on the skin tab.
        App.back(activity);
        assertTrue(App.texts(activity).contains("피부 반응을 남겨 보세요"));
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // With nothing left to close, back moves the task to the background instead of finishing
        // the activity.
        App.back(activity);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
