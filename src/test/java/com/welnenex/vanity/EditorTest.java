/*
 * Robolectric tests drive MainActivity's product editor through its labelled controls and check
 * the JSON the app saves in vanity.json. The first test rejects a nameless save, discards an
 * abandoned draft, then fills every field of a new product and compares each stored value. The
 * second seeds two products and runs one of them through an edit, an abandoned edit, using one up,
 * a skin reaction, the try-on launch and a repurchase, then trashes the other. The helpers
 * pickDate, which answers the date dialog a button opens, and named, which finds a stored object
 * by name, serve both tests.
 */
package com.welnenex.vanity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The product editor as MainActivity opens it: a new product and a stored one. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Takes the newest dialog as the picker the button opened, so the cast fails if the tap opened
     * any other kind of dialog.
     */
    static void pickDate(MainActivity activity, String button, LocalDate day) {
        App.tap(activity, button);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from zero, so March (getMonthValue 3) is passed as 2.
        dialog.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.settle(activity);
    }

    /**
     * Linear scan that returns the first object whose name matches exactly, or null when nothing
     * matches or the list is empty.
     */
    static JSONObject named(JSONArray list, String name) {
        for (int i = 0; i < list.length(); i++) if (list.optJSONObject(i).optString("name").equals(name)) return list.optJSONObject(i);
        return null;
    }

    // Job 4: Product editor (new product)
    @Test
    public void newProductIsSavedWithEveryFieldOnlyWithAName() throws Exception {
        // One product is seeded so vanity.json exists with content; its bytes are the baseline
        // that proves later that the refused save and the abandoned draft wrote nothing.
        App.seed(App.item("name", "토너"));
        File file = new File(App.context().getFilesDir(), "vanity.json");
        byte[] before = Files.readAllBytes(file.toPath());
        MainActivity activity = App.launch();
        App.tap(activity, "제품 추가");
        App.tap(activity, "직접 입력");
        // A name typed and then left with back must not be stored; the check that no "임시" record
        // exists at the end confirms this.
        ShelfTest.type(activity, "제품 이름", "임시");
        App.back(activity);
        assertTrue(App.texts(activity).contains("바코드로 찾기"));
        // The editor reopens empty, so saving right away is refused with the name-required
        // message.
        App.tap(activity, "직접 입력");
        App.tap(activity, "저장");
        assertTrue(App.texts(activity).contains("이름을 적어 주세요"));
        App.tap(activity, "확인");
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));

        // Values are padded and formatted on purpose: per the expected table, spaces are trimmed,
        // "12,900" becomes 12900, and the ingredient list loses its "전성분:" prefix and its repeated
        // 정제수.
        String[][] fields = { { "제품 이름", " 벨벳 립 틴트 " }, { "브랜드", " 롬앤 " }, { "색상·호수", "03 베리" }, { "용량", "4g" },
            { "단위", "자루" }, { "구매 금액", "12,900" }, { "교체 알림", "180" }, { "재구매 주기", "60" },
            { "바코드", " 8809000000017 " }, { "전성분", "전성분: 정제수, 글리세린, 정제수" }, { "메모", "촉촉" } };
        for (String[] field : fields) ShelfTest.type(activity, field[0], field[1]);
        // Row 11 of the category list is chosen; the expected values show it sets room 메이크업 and
        // subtype 틴트.
        App.tap(activity, "선택");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 11, 11);
        App.settle(activity);
        // One quantity step gives quantity and boughtQuantity 2, one remaining step gives 99, and
        // six shelf-life steps give paoMonths 6.
        App.tap(activity, "수량 늘리기");
        App.tap(activity, "남은 양 줄이기");
        for (int i = 0; i < 6; i++) App.tap(activity, "개봉 후 사용 기간 늘리기");
        // Dates are relative to today so the test holds on any day; LocalDate.toString gives the
        // yyyy-MM-dd form the app stores.
        LocalDate today = LocalDate.now();
        pickDate(activity, "개봉일", today.minusDays(5));
        pickDate(activity, "유통기한", today.plusYears(2));
        pickDate(activity, "구매일", today.minusDays(9));
        App.tap(activity, "다시 살 것에 담기");
        App.tap(activity, "저장");

        assertTrue(App.texts(activity).contains("오늘 확인할 것"));
        JSONObject saved = named(App.saved().getJSONArray("items"), "벨벳 립 틴트");
        String[][] expected = { { "brand", "롬앤" }, { "room", "메이크업" }, { "subtype", "틴트" }, { "shade", "03 베리" },
            { "volume", "4g" }, { "unit", "자루" }, { "quantity", "2" }, { "boughtQuantity", "2" }, { "remaining", "99" },
            { "paoMonths", "6" }, { "opened", today.minusDays(5).toString() }, { "expires", today.plusYears(2).toString() },
            { "purchased", today.minusDays(9).toString() }, { "purchaseAmount", "12900" }, { "cycleDays", "180" },
            { "purchaseCycleDays", "60" }, { "barcode", "8809000000017" }, { "ingredients", "정제수, 글리세린" },
            { "note", "촉촉" }, { "shopping", "true" } };
        // The key is the failure message, so a mismatch names its field; optString renders numbers
        // and booleans as text, e.g. 12900 as "12900" and true as "true".
        for (String[] pair : expected) assertEquals(pair[0], pair[1], saved.optString(pair[0]));
        // The records array must hold an exact copy of the saved item.
        assertEquals(saved.toString(), named(App.saved().getJSONArray("records"), "벨벳 립 틴트").toString());
        assertEquals(null, named(App.saved().getJSONArray("items"), "임시"));
    }

    // Job 4: Product editor (stored product)
    @Test
    public void storedProductEditsUsesUpRestocksNotesTriesOnAndTrashes() throws Exception {
        // The photo path and the shade feed the try-on intent checked below; the toner has no
        // photo.
        JSONObject tint = App.item("name", "벨벳 틴트", "brand", "롬앤", "room", "메이크업", "subtype", "틴트",
                "shade", "03", "quantity", 2, "photo", "/data/tint.png");
        App.seed(tint, App.item("name", "토너"));
        String id = tint.getString("id");
        MainActivity activity = App.launch();
        App.tap(activity, "벨벳 틴트");
        ShelfTest.type(activity, "메모", "저녁용");
        App.tap(activity, "저장");
        // This second note is left with back, so only "저녁용" may be stored and the id must be
        // unchanged.
        App.tap(activity, "벨벳 틴트");
        ShelfTest.type(activity, "메모", "버려질 메모");
        App.back(activity);
        JSONObject stored = App.saved().getJSONArray("items").getJSONObject(0);
        assertEquals(id, stored.getString("id"));
        assertEquals("저녁용", stored.getString("note"));

        App.tap(activity, "벨벳 틴트");
        // Using one up takes quantity from 2 to 1 and logs one event.
        App.tap(activity, "하나 다 썼어요");
        stored = App.saved().getJSONArray("items").getJSONObject(0);
        assertEquals(1, stored.getInt("quantity"));
        assertEquals(1, stored.getJSONArray("events").length());

        App.tap(activity, "피부 반응 남기기");
        ShelfTest.type(activity, "메모", "살짝 따가움");
        App.tap(activity, "저장");
        JSONObject reaction = App.saved().getJSONArray("items").getJSONObject(0).getJSONArray("reactions").getJSONObject(0);
        // With only a note typed, the reaction is stored as "잘 맞아요".
        assertEquals("잘 맞아요", reaction.getString("reaction"));
        assertEquals("살짝 따가움", reaction.getString("note"));

        App.tap(activity, "발라 보기");
        Intent lip = shadowOf(activity).getNextStartedActivity();
        assertEquals(LipActivity.class.getName(), lip.getComponent().getClassName());
        assertEquals("/data/tint.png", lip.getStringExtra("photo"));
        // The hint is the shade then the name, joined by a space.
        assertEquals("03 벨벳 틴트", lip.getStringExtra("hint"));

        App.tap(activity, "샀어요");
        App.tap(activity, "수량 늘리기");
        App.tap(activity, "저장");
        JSONArray items = App.saved().getJSONArray("items");
        // After the repurchase the list grows from two entries to three, and the first, still the
        // tint, has quantity 2, mirrored in records.
        assertEquals(3, items.length());
        JSONObject unit = items.getJSONObject(0);
        assertEquals("벨벳 틴트", unit.getString("name"));
        assertEquals(2, unit.getInt("quantity"));
        assertEquals(unit.toString(), App.saved().getJSONArray("records").getJSONObject(0).toString());

        App.tap(activity, "토너");
        // The toner has no photo, so no try-on button is offered for it.
        assertFalse(App.texts(activity).contains("발라 보기"));
        App.tap(activity, "휴지통으로 옮기기");
        // Trashing moves the toner from items into trash and returns to the home screen.
        assertEquals(null, named(App.saved().getJSONArray("items"), "토너"));
        assertEquals("토너", App.saved().getJSONArray("trash").getJSONObject(0).getString("name"));
        assertTrue(App.texts(activity).contains("오늘 확인할 것"));
    }
}
