package com.welnenex.vanity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Editor {

    /**
     * Sums boughtQuantity per unit, with "개" as the default unit and 0 for a missing quantity.
     * TreeMap orders units as text, so 2개, 1개 and 3ml give "3ml · 3개". An empty list gives "".
     */
    static String quantities(List<JSONObject> items) {
        TreeMap<String, Integer> stat = new TreeMap<>();
        for (JSONObject item : items) {
            stat.merge(item.optString("unit", "개"), item.optInt("boughtQuantity"), Integer::sum);
        }
        ArrayList<String> chips = new ArrayList<>();
        for (Map.Entry<String, Integer> e : stat.entrySet()) chips.add(e.getValue() + e.getKey());
        return String.join(" · ", chips);
    }

    // 피부 반응 기록

    void skinLog() {
        ScreenTime.trackScreen("skin_log"); shell("피부 기록", null);
        ImageButton plus = iconButton("plus", "피부 반응 추가", this::pickForNote);
        // The button is greyed out when there are no items. The picker also hides items with
        // quantity 0, so its list can still be empty.
        plus.setEnabled(!store.items().isEmpty());
        plus.setAlpha(store.items().isEmpty() ? 0.35f : 1f);
        headerRight.addView(plus, new LinearLayout.LayoutParams(dp(44), dp(44)));
        ScrollView sc = scroller(); LinearLayout c = column(); c.setPadding(0, dp(8), 0, dp(24)); sc.addView(c);
        body.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        ArrayList<JSONObject[]> pairs = new ArrayList<>();
        for (JSONObject item : store.items()) {
            JSONArray rx = item.optJSONArray("reactions");
            if (rx == null) continue;
            for (int j = 0; j < rx.length(); j++) pairs.add(new JSONObject[]{item, rx.optJSONObject(j)});
        }
        // Dates are compared as text, newest first. This is chronological only while all dates
        // share one fixed-width format.
        pairs.sort((x, y) -> y[1].optString("date").compareTo(x[1].optString("date")));
        if (pairs.isEmpty()) {
            c.addView(emptyCard("face", "피부 반응을 남겨 보세요",
                    "잘 맞았는지, 자극이 있었는지 적어 두면\n다음에 살 때 참고할 수 있어요.", null));
            return;
        }
        LinearLayout card = card(c);
        for (int i = 0; i < pairs.size(); i++) {
            JSONObject item = pairs.get(i)[0]; JSONObject rx = pairs.get(i)[1];
            View row = noteRow(rx, item);
            // 밀어서 삭제, 꾹 눌러도 삭제
            Runnable delete = () -> { ScreenTime.trackTap("삭제"); JSONObject live = store.find("items", item.optString("id")); if (live == null) return; JSONArray old = live.optJSONArray("reactions"); JSONArray next = new JSONArray(); for (int j = 0; j < old.length(); j++) if (!old.optJSONObject(j).optString("id").equals(rx.optString("id"))) next.put(old.opt(j)); Store.put(live, "reactions", next); haptic("warning"); persist(this::home); };
            swipeToDelete(row, delete);
            row.setOnLongClickListener(v -> { new AlertDialog.Builder(this).setTitle("이 기록을 지울까요?").setNegativeButton("취소", null).setPositiveButton("삭제", (d, w) -> delete.run()).show(); return true; });
            row.setOnClickListener(v -> { });   // 탭해도 아무 동작 없음
            card.addView(row);
            // Dividers go only between rows, not after the last one.
            if (i < pairs.size() - 1) card.addView(divider());
        }
    }

    void pickForNote() {
        ScreenTime.trackTap("피부 반응 추가"); ScreenTime.trackScreen("pick_product"); shell("어떤 제품인가요?", backAction = this::home);
        ScrollView sc = scroller(); LinearLayout c = column(); c.setPadding(0, dp(4), 0, dp(24)); sc.addView(c);
        body.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout card = column(); card.setBackground(bg(Color.WHITE, 18)); card.setClipToOutline(true); c.addView(card);
        for (JSONObject item : store.items()) {
            if (item.optInt("quantity") <= 0) continue;
            View row = itemRow(item); row.setClickable(true); row.setBackgroundResource(rippleRes());
            row.setOnClickListener(v -> { ScreenTime.trackTap("pick-item"); haptic("light"); home(); skinNote(item, this::home); });
            card.addView(row);
        }
    }

    // 휴지통 · 백업

    void trashScreen() {
        ScreenTime.trackScreen("trash"); shell("휴지통", backAction = this::home);
        ScrollView sc = scroller(); LinearLayout c = column(); c.setPadding(0, dp(4), 0, dp(24)); sc.addView(c);
        body.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView notice = text("지운 제품은 30일 동안 여기 있어요. 다시 넣으면 구매 기록도 함께 돌아와요.", 12, 0xFF7A7070);
        notice.setPadding(dp(4), 0, dp(4), dp(10)); c.addView(notice);
        List<JSONObject> trash = store.trashList();
        if (trash.isEmpty()) c.addView(emptyCard("trash", "휴지통이 비어 있어요", "지운 제품이 여기 모여요.", null));
        else {
            LinearLayout card = card(c);
            for (int i = 0; i < trash.size(); i++) {
                JSONObject item = trash.get(i); LocalDate deleted = Store.date(item.optString("deletedAt"));
                // Days left is 30 minus the days since deletion, never below 0. Deleted 12 days
                // ago gives 18; deleted 40 days ago gives 0.
                long days = Math.max(0, 30 - ChronoUnit.DAYS.between(deleted, LocalDate.now()));
                LinearLayout row = row(); row.setPadding(0, dp(8), 0, dp(8)); row.setBackground(bg(Color.WHITE, 0));
                LinearLayout info = column(); info.addView(bold(item.optString("name"), 16, 0xFF1D1B1C));
                info.addView(text(Store.label(deleted) + " 지움 · " + days + "일 뒤 사라져요", 12, 0xFF7A7070));
                weighted(row, info);
                Button restore = button("다시 넣기", () -> { ScreenTime.trackTap("restore-"); store.restore(item.optString("id")); haptic("success"); persist(this::trashScreen); });
                restore.setTextSize(14); restore.setContentDescription(item.optString("name") + " 다시 넣기"); row.addView(restore, new LinearLayout.LayoutParams(-2, dp(44)));
                // Cancelling by button or by back redraws the trash screen from the store.
                swipeToDelete(row, () -> new AlertDialog.Builder(this).setTitle("영구 삭제할까요?").setMessage("구매 기록과 통계에서도 빠지고 되돌릴 수 없어요.").setNegativeButton("취소", (d, w) -> trashScreen()).setOnCancelListener(d -> trashScreen()).setPositiveButton("영구 삭제", (d, w) -> { ScreenTime.trackTap("영구 삭제"); store.purge(item.optString("id")); haptic("warning"); persist(this::trashScreen); }).show());
                card.addView(row);
                if (i < trash.size() - 1) card.addView(divider());
            }
        }
    }

    /** 백업·연결·개인정보. 백업 파일 v1 에는 제품·사진·구매 기록·피부 기록이 함께 들어간다. */
    void backupScreen() {
        ScreenTime.trackScreen("backup"); shell("백업", backAction = this::home);
        ScrollView sc = scroller(); LinearLayout c = column(); c.setPadding(0, dp(4), 0, dp(24)); sc.addView(c);
        body.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout backup = card(c);
        listRow(backup, "download", "백업 파일 만들기", "제품·사진·구매 기록·피부 기록", this::exportBackup);
        backup.addView(divider()); listRow(backup, "backup", "백업 파일 불러오기", null, this::importBackup);
        LinearLayout other = card(c);
        listRow(other, "link", "구매내역 연결", null, () -> connections(this::backupScreen));
        other.addView(divider()); listRow(other, "lock", "저장과 개인정보", null, () -> privacy(this::backupScreen));
        TextView version = text("내 화장대 · " + versionName(), 12, 0xFF7A7070); version.setGravity(Gravity.CENTER); c.addView(version, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Produces text like "1.2 (34)". Any failure yields an empty string.
     */
    String versionName() { try { PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0); return info.versionName + " (" + info.getLongVersionCode() + ")"; } catch (Exception e) { return ""; } }

    void exportBackup() {
        launch(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "내화장대-" + Store.today() + ".json"), result -> {
            Uri uri = result.getData(); if (uri == null) return;
            // The snapshot bytes are taken on the UI thread. The background job parses its own
            // copy, so edits it makes never touch the live store.
            Dialog progress = progress("백업 파일 만드는 중"); byte[] snap = store.snapshot();
            disk.execute(() -> {
                boolean ok = true; try {
                    JSONObject snapshot = new JSONObject(new String(snap, StandardCharsets.UTF_8)); JSONObject photos = new JSONObject();
                    // Photos are keyed by bare file name, so when two paths share a name only the
                    // first is stored. Empty paths and paths that are not regular files are
                    // skipped. Each photo is read with a cap of 20,971,520 bytes (20 MiB) and
                    // Base64-encoded without line breaks.
                    for (String key : new String[]{"items", "records", "trash"}) { JSONArray arr = snapshot.optJSONArray(key); if (arr == null) continue; for (int i = 0; i < arr.length(); i++) for (String field : new String[]{"photo", "originalPhoto"}) { String path = arr.optJSONObject(i).optString(field); File file = new File(path); if (!path.isEmpty() && !photos.has(file.getName()) && file.isFile()) try (InputStream in = new FileInputStream(file)) { photos.put(file.getName(), Base64.encodeToString(Api.bytes(in, 20_971_520), Base64.NO_WRAP)); } } }
                    JSONObject out = new JSONObject(); out.put("app", "vanity"); out.put("version", 1); out.put("data", snapshot); out.put("photos", photos);
                    // Mode "wt" truncates the target, so an older, longer file leaves no trailing
                    // bytes.
                    try (OutputStream stream = getContentResolver().openOutputStream(uri, "wt")) { stream.write(out.toString().getBytes(StandardCharsets.UTF_8)); }
                } catch (Exception e) { ok = false; }
                // The result is copied into a final local so the UI lambda can capture it.
                boolean done = ok; runOnUiThread(() -> { progress.dismiss(); if (done) { haptic("success"); toast("백업 파일을 만들었어요"); } else alert("백업하지 못했어요", "저장 공간을 확인하고 다시 시도해 주세요."); });
            });
        });
    }

    void importBackup() {
        launch(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE), result -> {
            Uri uri = result.getData(); if (uri == null) return;
            new AlertDialog.Builder(this).setTitle("지금 화장대를 백업 파일 내용으로 바꿀까요?").setMessage("지금 기기에 있는 제품 목록은 백업 파일 내용으로 바뀌어요.").setNegativeButton("취소", null).setPositiveButton("바꾸기", (d, w) -> {
                Dialog progress = progress("백업 불러오는 중");
                disk.execute(() -> {
                    String error = "백업 파일을 읽지 못했어요."; try { try (InputStream input = getContentResolver().openInputStream(uri)) {
                        // The read is capped at 314,572,800 bytes (300 MiB). A file whose "app" is
                        // not "vanity", or that has no "data" object, is rejected through the same
                        // error path as unreadable JSON.
                        JSONObject root = new JSONObject(new String(Api.bytes(input, 314_572_800), StandardCharsets.UTF_8)); if (!"vanity".equals(root.optString("app")) || root.optJSONObject("data") == null) throw new IOException();
                        JSONObject data = root.getJSONObject("data"); JSONObject photos = root.optJSONObject("photos"); HashMap<String, String> paths = new HashMap<>();
                        // Each photo gets a new random file name in app storage. Only a ".png"
                        // ending is kept; every other name is saved as ".jpg". The map links the
                        // backup's name to the new absolute path.
                        if (photos != null) for (Iterator<String> names = photos.keys(); names.hasNext(); ) { String name = names.next(); File out = new File(getFilesDir(), UUID.randomUUID() + (name.endsWith(".png") ? ".png" : ".jpg")); try (OutputStream stream = new FileOutputStream(out)) { stream.write(Base64.decode(photos.getString(name), Base64.NO_WRAP)); } paths.put(name, out.getAbsolutePath()); }
                        // 사진 경로를 이 기기의 실제 파일 위치로 바꾼다 — 없는 사진은 빠진다
                        for (String key : new String[]{"items", "records", "trash"}) { JSONArray arr = data.optJSONArray(key); if (arr == null) continue; for (int i = 0; i < arr.length(); i++) for (String field : new String[]{"photo", "originalPhoto"}) { JSONObject obj = arr.optJSONObject(i); String old = obj.optString(field); if (old.isEmpty()) continue; String mapped = paths.get(new File(old).getName()); if (mapped == null) obj.remove(field); else obj.put(field, mapped); } }
                        // fresh.data is the same object as data, so keys filled in below still
                        // reach the new store. Missing lists become empty arrays so later reads
                        // find them.
                        Store fresh = new Store(this); fresh.data = data; for (String key : new String[]{"items", "records", "draft", "trash", "customRooms"}) if (!data.has(key)) data.put(key, new JSONArray());
                        if (!data.has("categories")) data.put("categories", new JSONObject());
                        if (!data.has("connected")) data.put("connected", new JSONObject());
                        // The store is swapped only after the write returns without throwing. Any
                        // earlier exception leaves the current store in place.
                        fresh.write(fresh.snapshot()); store = fresh;
                    } error = null; } catch (Exception ignored) { }
                    String finalError = error; runOnUiThread(() -> { progress.dismiss(); if (finalError != null) alert("불러오지 못했어요", finalError); else { haptic("success"); home(); toast("백업을 불러왔어요"); } });
                });
            }).show();
        });
    }

}
