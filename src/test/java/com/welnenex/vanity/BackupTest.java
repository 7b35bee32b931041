/*
 * Robolectric tests for the backup flow: exporting the stored data to a document the user picks,
 * and reading one back. The helpers write a document into the cache folder and drive the shelf's
 * 백업 screen through App.tap and App.answer, which hands a picker result back to the activity as if
 * the user had chosen a file. exportAndImport seeds an item with a photo, a record and a trashed
 * item, exports, damages the data and deletes the photo, then restores and checks each part comes
 * back. The second test feeds malformed backups and checks the saved file stays unchanged.
 */
package com.welnenex.vanity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Backup file export and import. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    static File document(String name, String text) throws Exception {
        // Documents live in the cache folder, apart from files/vanity.json and the photos, so a
        // restore can't be reading the app's own data.
        File file = new File(App.context().getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Opens 백업 파일 불러오기 from the shelf, picks the file and confirms. */
    static void restore(Activity activity, File file) {
        App.tap(activity, "백업");
        App.tap(activity, "백업 파일 불러오기");
        // answer takes the intent the app started last and returns the file as the chosen
        // document; the action check below proves it was an open-document picker.
        Intent asked = App.answer(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        // 바꾸기 confirms replacing the current data with the file's.
        App.tap(activity, "바꾸기");
    }

    // Job 12: Backup
    @Test
    public void exportAndImport() throws Exception {
        // The photo lies in the files folder; the export is expected to carry it keyed by this
        // file name.
        File photo = new File(App.context().getFilesDir(), "p1.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Bytes kept to compare with both the exported Base64 and the file the restore writes
        // back.
        byte[] picture = Files.readAllBytes(photo.toPath());
        JSONObject cream = App.item("name", "수분 크림", "photo", photo.getAbsolutePath(),
                "reactions", new JSONArray().put(new JSONObject().put("id", "r1").put("date", "2024-01-02").put("reaction", "잘 맞아요")));
        App.seed(cream);
        // The "records" and "trash" lists are filled as well, so the export must carry more than
        // "items".
        RecordsTest.add("records", cream);
        RecordsTest.add("trash", App.item("name", "옛 향수", "deletedAt", Store.today()));
        MainActivity activity = App.launch();

        App.tap(activity, "백업");
        App.tap(activity, "백업 파일 만들기");
        File target = document("backup.json", "");
        Intent asked = App.answer(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());
        // The suggested file name is the app's name plus Store.today, checked exactly.
        assertEquals("내화장대-" + Store.today() + ".json", asked.getStringExtra(Intent.EXTRA_TITLE));
        JSONObject backup = new JSONObject(new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        assertEquals("vanity", backup.getString("app"));
        // Photos travel inside the backup as Base64 without line breaks, under "photos" keyed by
        // file name.
        assertArrayEquals(picture, Base64.decode(backup.getJSONObject("photos").getString("p1.png"), Base64.NO_WRAP));
        App.back(activity);

        // Break what the restore must repair: the cream goes to trash, its record is removed, the
        // change is saved, and the photo file is deleted; settle waits for the disk write.
        activity.store.trash(cream.getString("id"));
        activity.store.list("records").remove(0);
        activity.persist(null);
        photo.delete();
        App.settle(activity);
        restore(activity, target);
        JSONObject saved = App.saved();
        JSONObject item = saved.getJSONArray("items").getJSONObject(0);
        assertEquals("수분 크림", item.getString("name"));
        assertEquals("잘 맞아요", item.getJSONArray("reactions").getJSONObject(0).getString("reaction"));
        // The restored item's photo path points at a file holding the original bytes again, though
        // that file was deleted above.
        assertArrayEquals(picture, Files.readAllBytes(new File(item.getString("photo")).toPath()));
        // Exactly one record again and the old perfume back in trash, both from the backup rather
        // than the damaged state.
        assertEquals(1, saved.getJSONArray("records").length());
        assertEquals("옛 향수", saved.getJSONArray("trash").getJSONObject(0).getString("name"));
        assertTrue(App.texts(activity).contains("수분 크림"));
    }

    @Test
    public void importRefusesWrongOrBrokenFilesAndKeepsData() throws Exception {
        App.seed(App.item("name", "토너"));
        MainActivity activity = App.launch();
        // Saved text before any attempt; each refused file must leave it string for string the
        // same.
        String before = App.saved().toString();
        // Four ways to fail: another app's backup, no "data", JSON cut off midway, and no JSON at
        // all.
        String[] files = {"{\"app\":\"other\",\"data\":{\"items\":[]}}", "{\"app\":\"vanity\"}", "{\"app\":\"vanity\",\"data\":{\"items\":[",
                "not json"};
        for (String text : files) {
            restore(activity, document("wrong.json", text));
            // Each one ends in the 불러오지 못했어요 dialog, dismissed with 확인 before the saved file is
            // compared.
            assertTrue(text, App.texts(activity).contains("불러오지 못했어요"));
            App.tap(activity, "확인");
            assertEquals(text, before, App.saved().toString());
            // Back leaves the backup screen so the shelf, still listing 토너, can be checked before
            // the next file.
            App.back(activity);
            assertTrue(App.texts(activity).contains("토너"));
        }
    }
}
