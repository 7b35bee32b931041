package com.welnenex.vanity;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Editor {
    int tab = 0;
    JSONArray lines;
    final Map<String, String> lineRooms = new HashMap<>();
    final Map<String, String> linePhotos = new HashMap<>();
    final Map<String, Integer> remainingCounts = new HashMap<>();
    final Set<String> editedRooms = new HashSet<>();
    boolean classifying;
    boolean saving;
    JSONArray categoryAdvice = new JSONArray();
    String reviewShop;
    String categoryError;
    boolean importing;
    String importFailure;
    String importKind = "종이 영수증";
    int importRun = 0;
    String importProgress = "";
    void classifyUnknown() {
        JSONArray unknown = new JSONArray();
        // Sends at most 20 lines per request. It only takes lines still in the default room whose
        // name has no remembered category.
        for (int i = 0; i < lines.length() && unknown.length() < 20; i++) {
            JSONObject orderLine = lines.optJSONObject(i);
            String id = orderLine.optString("id");
            if (!excluded(orderLine)
                    && "기타".equals(lineRooms.getOrDefault(id, "기타"))
                    && store.data.optJSONObject("categories").optString(Store.key(orderLine.optString("name"))).isEmpty()) {
                JSONObject item = new JSONObject();
                Store.put(item, "id", id);
                String name = orderLine.optString("name");
                Store.put(item, "name", name.length() > 200 ? name.substring(0, 200) : name);
                unknown.put(item);
            }
        }
        // Nothing is sent when no line qualifies or a request is already running.
        if (unknown.length() == 0 || classifying) return;
        classifying = true;
        categoryError = null;
        drawReview();
        network.execute(() -> {
            JSONArray advice = new JSONArray();
            String failure = "AI 분류에 연결하지 못했어요. 기본 분류와 직접 선택은 계속 사용할 수 있어요.";
            try {
                JSONObject request = new JSONObject();
                Store.put(request, "mode", "classify");
                Store.put(request, "items", unknown);
                JSONArray received = Api.request(MainActivity.this, "/", request, 30_000).optJSONArray("items");
                for (int r = 0; received != null && r < received.length(); r++) {
                    JSONObject item = received.optJSONObject(r);
                    String room = builtin(item.optString("category"));
                    String id = item.optString("id");
                    // Advice is kept only for lines still in the default room that the user has
                    // not edited, so it never overrides a hand-picked room.
                    if (!room.equals("기타") && !editedRooms.contains(id)
                            && "기타".equals(lineRooms.getOrDefault(id, "기타"))) {
                        JSONObject value = new JSONObject();
                        Store.put(value, "id", id);
                        Store.put(value, "room", room);
                        advice.put(value);
                    }
                }
                // If the request throws, the connection message set above stays. A reply with no
                // usable advice gets its own message.
                failure = advice.length() == 0 ? "분류를 확신하지 못했어요. 상품 이름을 눌러 직접 골라 주세요." : null;
            } catch (Exception ignored) {}
            String error = failure;
            runOnUiThread(() -> {
                classifying = false;
                categoryAdvice = advice;
                categoryError = error;
                if (error != null) haptic("error");
                // The review may have been left before the answer arrived. Then there is nothing
                // to redraw.
                if (lines != null) drawReview();
            });
        });
    }
    void saveSelected(boolean repairOnly) {
        ScreenTime.trackEvent("import_save");
        ArrayList<JSONObject> selected = new ArrayList<>();
        // Repair mode takes lines already imported and not excluded, so their photo, link and
        // amount can be filled in. Otherwise valid() decides.
        if (repairOnly) for (int i = 0; i < lines.length(); i++) {
            JSONObject orderLine = lines.optJSONObject(i);
            if (hasImportedItem(orderLine.optString("id")) && !orderLine.optBoolean("excluded")) selected.add(orderLine);
        } else selected.addAll(valid());
        if (saving || selected.isEmpty()) return;
        saving = true;
        drawReview();
        network.execute(() -> {
            // One 120-second deadline is shared by all photo downloads in this save, not applied
            // to each one.
            long deadline = System.currentTimeMillis() + 120_000;
            ArrayList<JSONObject> photoQueue = new ArrayList<>();
            for (JSONObject item : selected)
                if (!linePhotos.containsKey(item.optString("id")) && !nul(item, "imageURL")) photoQueue.add(item);
            // At most three photo downloads run at once.
            ExecutorService pool = Executors.newFixedThreadPool(3);
            ArrayList<Future<?>> tasks = new ArrayList<>();
            for (JSONObject item : photoQueue) tasks.add(pool.submit(() -> {
                if (System.currentTimeMillis() > deadline) return;
                try {
                    File photo = Api.image(MainActivity.this, item.optString("imageURL"));
                    // Pool threads write this map at the same time, so each put holds the map's
                    // lock.
                    synchronized (linePhotos) { linePhotos.put(item.optString("id"), photo.getAbsolutePath()); }
                } catch (Exception ignored) {}
            }));
            for (Future<?> task : tasks) {
                // Waits only for the time left, but never less than 1 ms. A task not done by the
                // deadline is given up on.
                try { task.get(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS); }
                catch (Exception ignored) {}
            }
            // Interrupts downloads still running, so those lines are saved without a photo.
            pool.shutdownNow();
            runOnUiThread(() -> {
                int missingPhotos = 0;
                // Only lines with source "쿠팡" count toward the missing-photo note.
                for (JSONObject item : selected)
                    if (item.optString("source").equals("쿠팡")
                            && !linePhotos.containsKey(item.optString("id"))) missingPhotos++;
                int saved = repairOnly ? fillDetails(selected) : accept(selected);
                if (saved > 0) {
                    // Only rooms the user picked by hand are remembered for later imports.
                    for (JSONObject item : selected) if (editedRooms.contains(item.optString("id")))
                        store.remember(item.optString("name"), lineRooms.get(item.optString("id")));
                    orderDrafts().remove(reviewShop);
                    haptic("success");
                }
                int savedCount = saved, photoMissing = missingPhotos;
                // "saving" is cleared only once persist finishes, so a second save cannot start
                // while the first is still being written.
                persist(() -> {
                    saving = false;
                    new AlertDialog.Builder(this)
                            .setTitle("제품 저장")
                            .setMessage((repairOnly ? savedCount + "개 제품의 사진·금액을 보완했어요." : savedCount + "개 제품을 저장했어요.")
                                    + (savedCount > 0 && photoMissing > 0 ? " 사진을 확인하지 못한 "
                                    + photoMissing + "개는 상품 정보만 저장했어요." : ""))
                            .setCancelable(false)
                            .setPositiveButton("확인", (dialog, which) -> {
                                // After a save, "lines" is cleared and the app goes home. A late
                                // classify answer sees null and skips the redraw.
                                if (savedCount > 0) { lines = null; tab = 0; home(); }
                                else drawReview();
                            })
                            .show();
                });
            });
        });
    }
    int accept(List<JSONObject> selected) {
        int added = 0;
        for (JSONObject line : selected) {
            String id = line.optString("id");
            LocalDate purchased = parsed(line);
            int bought = line.optInt("quantity", 0);
            // When the user has not set a remaining count, it equals the bought quantity.
            int remaining = remainingCounts.getOrDefault(id, bought);
            // Lines that are excluded, not delivered, already imported, undated, blank-named, or
            // outside 1..9999 bought or 0..9999 remaining are skipped. Skipped lines do not count
            // toward the result.
            if (!line.optBoolean("excluded") && line.optString("status").equals("배송완료") && !hasImportedItem(id)
                    && purchased != null && bought >= 1 && bought <= 9999 && remaining >= 0 && remaining <= 9999
                    && !line.optString("name").trim().isEmpty()) {
                JSONObject item = Store.newItem();
                String value = line.optString("name").trim();
                Store.put(item, "name", value.length() > 160 ? value.substring(0, 160) : value);
                Store.put(item, "room", lineRooms.getOrDefault(id, "기타"));
                Store.put(item, "quantity", remaining);
                Store.put(item, "boughtQuantity", bought);
                Store.put(item, "purchased", purchased.toString());
                Store.put(item, "note", line.optString("note"));
                Store.put(item, "source", line.optString("source"));
                String sourceKey = id;
                // When imported(id) holds, the new item gets a suffixed sourceKey so it never
                // reuses id.
                if (imported(id)) {
                    int reimport = 1;
                    while (imported(id + "::reimport:" + reimport) || sourceKeyUsed(id + "::reimport:" + reimport)) reimport++;
                    sourceKey = id + "::reimport:" + reimport;
                }
                Store.put(item, "sourceKey", sourceKey);
                if (!nul(line, "amount")) Store.put(item, "purchaseAmount", line.optLong("amount"));
                String product = Api.coupangProduct(line.optString("productURL"));
                if (product != null) Store.put(item, "productURL", product);
                String imagePath = linePhotos.get(id);
                if (imagePath != null) {
                    Store.put(item, "photo", imagePath);
                    Store.put(item, "photoSourceURL", line.optString("imageURL"));
                }
                // Renewal memory belongs to the product identity, not a particular
                // order. Carry the newest known cadence into this purchase snapshot.
                JSONObject remembered = null;
                // "purchased" holds yyyy-MM-dd text from LocalDate.toString, so comparing strings
                // orders by date and the newest item with the same name key wins.
                for (JSONObject saved : store.items()) if (Store.key(saved.optString("name"))
                        .equals(Store.key(value)) && (remembered == null
                        || saved.optString("purchased").compareTo(remembered.optString("purchased")) > 0)) remembered = saved;
                if (remembered != null && remembered.optInt("purchaseCycleDays") > 0)
                    Store.put(item, "purchaseCycleDays", remembered.optInt("purchaseCycleDays"));
                store.upsert("items", item);
                // "records" gets a separate copy, so later edits to the item do not alter the
                // record.
                store.upsert("records", Store.copy(item));
                added++;
            }
        }
        return added;
    }
    
    boolean sourceKeyUsed(String key) {
        // Keys in the trash count as used too.
        for (String store : new String[]{"items", "records", "trash"}) {
            JSONArray array = this.store.list(store);
            for (int i = 0; i < array.length(); i++)
                if (array.optJSONObject(i).optString("sourceKey").equals(key)) return true;
        }
        return false;
    }

    int fillDetails(List<JSONObject> selected) {
        int changed = 0;
        for (JSONObject line : selected) {
            String id = line.optString("id");
            for (JSONObject item : store.items()) {
                String source = item.optString("sourceKey");
                // Matches the plain id and any reimport suffix. Only the first matching item is
                // looked at because of the break below, even when nothing on it changes.
                if (!source.equals(id) && !source.startsWith(id + "::reimport:")) continue;
                boolean update = false;
                if (item.optString("photo").isEmpty() && linePhotos.containsKey(id)) {
                    Store.put(item, "photo", linePhotos.get(id));
                    Store.put(item, "photoSourceURL", line.optString("imageURL"));
                    update = true;
                }
                String product = Api.coupangProduct(line.optString("productURL"));
                if (item.optString("productURL").isEmpty() && product != null) {
                    Store.put(item, "productURL", product);
                    update = true;
                }
                // Only a missing amount is filled in.
                if (!item.has("purchaseAmount") && !nul(line, "amount")
                        && line.optLong("amount") >= 0 && line.optLong("amount") <= 1_000_000_000L) {
                    Store.put(item, "purchaseAmount", line.optLong("amount"));
                    update = true;
                }
                if (update) {
                    // Only records gets a fresh copy. The item itself was changed in place above.
                    store.upsert("records", Store.copy(item));
                    changed++;
                }
                break;
            }
        }
        return changed;
    }

    void photoImport(String shopType, File capturedPhoto, Runnable onDone) {
        ScreenTime.trackScreen("photo_import");
        shell("사진으로 추가", backAction = () -> {
            // Bumping importRun makes the run number held by any import in progress stale.
            importRun++;
            importing = false;
            onDone.run();
        });
        ScrollView scroll = scroller();
        LinearLayout content = column();
        content.setPadding(0, dp(8), 0, dp(24));
        scroll.addView(content);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Redraws with no captured photo, so a shared receipt is read only once, by the call at
        // the end.
        Runnable retry = () -> photoImport(shopType, null, onDone);
        if (capturedPhoto != null) card(content).addView(
                text("공유한 영수증을 읽어요. 날짜가 안 보이면 " + Store.label(LocalDate.now()) + "로 넣어요.",
                14, -14869732));
        LinearLayout optionsCard = card(content);
        if (shopType != null) {
            optionsCard.addView(text(shopType + " 제품으로 추가해요. 결과에서 분류를 바꿀 수 있어요.",
                    14, -14869732));
            optionsCard.addView(divider());
        }
        View consent = toggle("AI 사진 인식 사용", aiConsented(),
                enabled -> prefs().edit().putBoolean("photoAIConsent", enabled).apply());
        // Locked during an import. runImport reads consent once at the start of each run.
        consent.setEnabled(!importing);
        optionsCard.addView(consent);
        optionsCard.addView(text(
                "AI를 켜면 선택한 사진을 Google Gemini에 보내 제품과 영수증을 읽어요. 사진은 우리 서버에 저장하지 않아요. 끄면 기기에서 글자만 읽어요.",
                12, -8753040));
        gap(optionsCard, 10);
        optionsCard.addView(segmented(new String[]{"종이 영수증", "쿠팡 주문내역 캡처"},
                importKind.equals("종이 영수증") ? 0 : 1, choice -> {
            if (importing) return;
            importKind = choice == 0 ? "종이 영수증" : "쿠팡 주문내역 캡처";
            retry.run();
        }), new LinearLayout.LayoutParams(-1, dp(40)));
        gap(optionsCard, 6);
        LinearLayout selection = column();
        listRow(selection, "photo", "사진 선택하기", null, () -> {
            if (importing) return;
            launch(photos(8), result -> {
                ArrayList<Uri> pickedPhotos = new ArrayList<>();
                // Takes at most 8 picked photos. Any extra ones are dropped, with a toast.
                if (result.getClipData() != null) for (int i = 0;
                        i < Math.min(8, result.getClipData().getItemCount()); i++)
                    pickedPhotos.add(result.getClipData().getItemAt(i).getUri());
                else if (result.getData() != null) pickedPhotos.add(result.getData());
                if (result.getClipData() != null && result.getClipData().getItemCount() > 8)
                    toast("사진은 한 번에 8장까지 읽어요");
                if (!pickedPhotos.isEmpty()) runImport(
                        pickedPhotos, null, shopType, capturedPhoto != null, retry, onDone);
            });
        });
        selection.addView(divider());
        listRow(selection, "camera", "영수증 사진 찍기", null, () -> {
            if (importing) return;
            ScreenTime.trackTap("영수증 사진 찍기");
            camera(photo -> runImport(
                    null, photo, shopType, false, retry, onDone));
        });
        optionsCard.addView(selection);
        TextView hint = text("결과에서 상품명·구매일·수량을 확인한 뒤 추가하세요.", 12, -8753040);
        hint.setPadding(dp(4), 0, 0, dp(8));
        content.addView(hint);
        if (importing) {
            LinearLayout progress = row();
            progress.setBackground(bg(-1, 18));
            progress.setPadding(dp(16), dp(10), dp(8), dp(10));
            progress.addView(new ProgressBar(this), new LinearLayout.LayoutParams(dp(28), dp(28)));
            weighted(progress, text("  " + importProgress, 15, -14869732));
            progress.addView(button("취소", () -> {
                ScreenTime.trackTap("취소");
                importRun++;
                importing = false;
                retry.run();
            }), new LinearLayout.LayoutParams(-2, dp(44)));
            LinearLayout.LayoutParams progressLayout = new LinearLayout.LayoutParams(-1, -2);
            progressLayout.bottomMargin = dp(12);
            content.addView(progress, progressLayout);
        }
        if (importFailure != null) card(content).addView(text(importFailure, 14, -8753040));
        card(content).addView(text(
                "쿠팡은 주문 날짜와 상품명·가격·수량이 함께 보이게 캡처해 주세요. 반품·취소 상품은 추가하지 않아요.",
                14, -8753040));
        // A shared receipt starts reading as soon as the screen is built.
        if (capturedPhoto != null) runImport(null, capturedPhoto, shopType, true, retry, onDone);
    }

    void runImport(List<Uri> uris, File shared, String shopType,
                           boolean cleanup, Runnable retry, Runnable onDone) {
        ScreenTime.trackEvent("pro_photo_import");
        // Each run gets a new number. That number is passed to readNext alongside the current
        // importRun.
        int run = ++importRun;
        importing = true;
        importFailure = null;
        // Kind and consent are fixed for this run, so changing them midway only affects the next
        // run.
        String kind = importKind;
        boolean cloud = aiConsented();
        // A shared file always counts as one photo.
        int total = shared == null ? uris.size() : 1;
        importProgress = "1/" + total + "장 읽는 중";
        retry.run();
        readNext(0, total, uris, shared, kind, cloud, shopType, run, new ArrayList<>(),
                cleanup, retry, onDone);
    }

}
