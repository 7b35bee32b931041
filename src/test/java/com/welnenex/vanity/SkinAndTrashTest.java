/*
 * Robolectric tests for the skin reaction log and the trash, seeding saved items, tapping through
 * the screens, and checking both the text shown and the JSON saved through RecordsTest helpers.
 */
package com.welnenex.vanity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import java.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Skin log and trash. */
@RunWith(RobolectricTestRunner.class)
public class SkinAndTrashTest {
    /**
     * Reaction entry dated daysAgo days before today in ISO form, as the skin log stores it.
     */
    static JSONObject reaction(String id, int daysAgo, String how, String note) throws Exception {
        return new JSONObject().put("id", id).put("date", LocalDate.now().minusDays(daysAgo).toString()).put("reaction", how).put("note", note);
    }

    // Job 10: Skin log
    @Test
    public void skinLog() throws Exception {
        // One reaction each, 10 and 3 days old; the log must list the 3-day-old one first, newest
        // on top.
        App.seed(App.item("name", "수분 크림", "reactions", new JSONArray().put(reaction("r1", 10, "보통이에요", "조금 건조"))),
                App.item("name", "선크림", "reactions", new JSONArray().put(reaction("r2", 3, "자극이 있었어요", "눈가 따가움"))));
        MainActivity activity = App.launch();
        App.tap(activity, "피부 기록");
        String shown = App.texts(activity);
        assertTrue(shown, shown.indexOf("자극이 있었어요") >= 0 && shown.indexOf("자극이 있었어요") < shown.indexOf("보통이에요"));

        // No reaction is picked, so the saved entry shows the default reaction; the new entry goes
        // in at index 0 with today's date.
        App.tap(activity, "피부 반응 추가");
        App.tap(activity, "수분 크림");
        RecordsTest.field(activity, "메모 (선택)").setText("촉촉해요");
        App.tap(activity, "저장");
        JSONArray saved = RecordsTest.find("items", "수분 크림").getJSONArray("reactions");
        assertEquals("잘 맞아요", saved.getJSONObject(0).getString("reaction"));
        assertEquals("촉촉해요", saved.getJSONObject(0).getString("note"));
        assertEquals(LocalDate.now().toString(), saved.getJSONObject(0).getString("date"));
        shown = App.texts(activity);
        // Today's note must appear above the 3-day-old one.
        assertTrue(shown, shown.indexOf("촉촉해요") >= 0 && shown.indexOf("촉촉해요") < shown.indexOf("눈가 따가움"));

        // Swiping removes a reaction at once, leaving only today's; a long press instead asks
        // through a menu.
        RecordsTest.swipe(activity, "조금 건조");
        assertEquals(1, RecordsTest.find("items", "수분 크림").getJSONArray("reactions").length());
        App.longPress(activity, "눈가 따가움");
        App.tap(activity, "삭제");
        assertEquals(0, RecordsTest.find("items", "선크림").getJSONArray("reactions").length());
        shown = App.texts(activity);
        assertFalse(shown, shown.contains("조금 건조") || shown.contains("눈가 따가움"));
    }

    // Job 11: Trash
    @Test
    public void trash() throws Exception {
        // Deleted 5, 3 and 40 days ago; each item also has a record with the same id.
        String[] names = {"아이크림", "헤어오일", "옛 향수"};
        int[] daysAgo = {5, 3, 40};
        App.seed();
        for (int i = 0; i < 3; i++) {
            JSONObject item = App.item("name", names[i], "id", "t" + i);
            RecordsTest.add("records", item);
            RecordsTest.add("trash", Store.copy(item).put("deletedAt", LocalDate.now().minusDays(daysAgo[i]).toString()));
        }
        MainActivity activity = App.launch();
        App.tap(activity, "휴지통");
        String shown = App.texts(activity);
        // Items stay 30 days: deleted 5 days ago leaves 25, and the 40-day-old one is no longer
        // listed.
        assertTrue(shown, shown.contains("아이크림") && shown.contains("25일 뒤 사라져요") && shown.contains("헤어오일"));
        assertFalse(shown.contains("옛 향수"));

        // Restoring puts the item back at the head of items with its id and removes it from the
        // trash.
        App.tap(activity, "아이크림 다시 넣기");
        assertEquals("t0", App.saved().getJSONArray("items").getJSONObject(0).getString("id"));
        assertEquals(null, RecordsTest.find("trash", "아이크림"));
        assertFalse(App.texts(activity).contains("아이크림"));

        // Swiping in the trash asks for confirmation; accepting deletes the item and its record,
        // while other records stay.
        RecordsTest.swipe(activity, "헤어오일");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.settle(activity);
        assertEquals(null, RecordsTest.find("trash", "헤어오일"));
        assertEquals(null, RecordsTest.find("records", "헤어오일"));
        assertTrue(RecordsTest.find("records", "아이크림") != null);
        assertFalse(App.texts(activity).contains("헤어오일"));
    }
}
