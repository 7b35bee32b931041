/*
 * Builds screen pieces shared by the app's screens, and the product editor itself: form rows
 * (steppers, pickers, date pickers, toggles), list rows, photo capture and background removal,
 * barcode lookup, an in-app web search of a shopping site that pulls product details, and
 * skin-reaction notes. Data lives in JSONObjects and reaches disk through persist. persist
 * snapshots the Store on the calling thread, writes the bytes on the disk executor, then runs a
 * follow-up on the UI thread. openEditor edits a copy of the product and rebuilds the whole screen
 * through its draw runnable whenever a photo, barcode or action changes the draft; the Store's
 * items and records lists get the draft only on save. Slow work runs on the disk or network
 * executors and posts results back with runOnUiThread. stepper binds to whatever editing holds
 * when it is called, so draw sets editing before building its steppers.
 */
package com.welnenex.vanity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** 제품 편집 화면과 여러 화면이 함께 쓰는 도우미. */
abstract class Editor extends Ui {
    /**
     * Shared data store: persist snapshots it, and the editor reads, upserts, consumes and trashes
     * items through it.
     */
    Store store;
    /** 시스템 뒤로 가기가 실행하는 현재 화면의 뒤로 동작. */
    Runnable backAction;
    /** stepper()가 만들어질 때 편집하는 객체. */
    JSONObject editing;
    /** 내려받은 원격 사진 주소 → 파일 경로. 다시 그릴 때마다 새로 받지 않게. */
    final Map<String, String> remote = new ConcurrentHashMap<>();

    /**
     * Supplied by the concrete screen: home, a progress dialog that callers here dismiss
     * themselves, and the restock dialog opened from the editor's bought button.
     */
    abstract void home();
    abstract Dialog progress(String text);
    abstract void restockDialog(JSONObject item);

    /** 디스크 스레드에서 저장한 뒤 UI 스레드에서 after를 실행한다. */
    void persist(Runnable after) {
        // The snapshot is taken here, on the calling thread, so the bytes written reflect the
        // store at this call even if later edits happen before the disk thread runs.
        byte[] bytes = store.snapshot();
        disk.execute(() -> {
            boolean ok = true;
            // A write exception only flips the flag. The alert shows on the UI thread and after
            // still runs, so callers move on or redraw whether or not the save worked.
            try { store.write(bytes); } catch (Exception e) { ok = false; }
            boolean saved = ok;
            runOnUiThread(() -> {
                if (!saved) alert("저장하지 못했어요", "저장 공간을 확인한 뒤 다시 시도해 주세요.");
                if (after != null) after.run();
            });
        });
    }

    /** 옆으로 충분히 밀면 action, 덜 밀면 제자리로. 탭과 길게 누르기는 그대로 뷰에 간다. */
    void swipeToDelete(View view, Runnable action) {
        // One-element arrays let the lambda keep the down position and the dragging state across
        // events. The same listener is shared by the row and its clickable descendants, so they
        // also share this state.
        float[] start = new float[1];
        boolean[] dragging = new boolean[1];
        View.OnTouchListener listener = (v, e) -> {
            float dx = e.getRawX() - start[0];
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    start[0] = e.getRawX(); dragging[0] = false;
                    // 누를 수 없는 뷰는 DOWN을 받아야 이어지는 움직임을 받는다.
                    return !v.isClickable() && !v.isLongClickable();
                case MotionEvent.ACTION_MOVE:
                    // A drag starts only once horizontal travel passes dp(16). The parent is then
                    // told not to intercept, so a scrolling list does not take the gesture. The
                    // touched view gets a synthetic CANCEL, so its pressed state and any pending
                    // click or long press are dropped.
                    if (!dragging[0] && Math.abs(dx) > dp(16)) {
                        dragging[0] = true;
                        if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(true);
                        MotionEvent cancel = MotionEvent.obtain(e); cancel.setAction(MotionEvent.ACTION_CANCEL);
                        v.onTouchEvent(cancel); cancel.recycle();
                    }
                    // The whole row follows the finger, even when the touch began on a clickable
                    // child.
                    if (dragging[0]) view.setTranslationX(dx);
                    return dragging[0];
                case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
                    // Without a drag the event is left unconsumed, so an ordinary tap or long
                    // press still reaches the view's own handlers.
                    if (!dragging[0]) return false;
                    dragging[0] = false;
                    view.animate().translationX(0).start();
                    // The row always springs back. action fires only on a real UP whose travel
                    // exceeds the larger of dp(72) and a third of the row width: for a 900-pixel
                    // row with dp(72) under 300, the finger must travel more than 300 pixels. A
                    // CANCEL never triggers it.
                    if (e.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > Math.max(dp(72), view.getWidth() / 3f)) action.run();
                    return true;
                default: return dragging[0];
            }
        };
        // Breadth-first walk over the row's view tree; the list grows as children are appended, so
        // the index loop reaches every descendant. Only the root and clickable views get the
        // listener, because clickable children would otherwise take touches before the row sees
        // them.
        ArrayList<View> views = new ArrayList<>(Arrays.asList(view));
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (v == view || v.isClickable()) v.setOnTouchListener(listener);
            if (v instanceof ViewGroup) for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) views.add(((ViewGroup) v).getChildAt(j));
        }
    }

    /** 이름, 카운터, "N 단위". 만들 때의 editing 객체의 key를 min..max 안에서 바꾼다. */
    View stepper(String label, String unit, String key, int min, int max) {
        // Captures editing at build time, so a later change of editing does not redirect this row.
        // The stored value is clamped and written back at once, so a missing key becomes min:
        // paoMonths absent with min 0 is stored as 0.
        JSONObject target = editing;
        Store.put(target, key, Math.max(min, Math.min(max, target.optInt(key, min))));
        LinearLayout row = row(); row.setMinimumHeight(dp(52));
        weighted(row, text(label, 15, INK));
        TextView value = bold(target.optInt(key) + " " + unit, 16, INK);
        value.setPadding(0, 0, dp(10), 0); row.addView(value);
        // An empty label falls back to a generic quantity name for the counter. Each reported
        // delta is applied and clamped again, so remaining at 98 plus a delta of 5 stops at 100.
        row.addView(counter(label.isEmpty() ? "수량" : label, delta -> {
            int n = Math.max(min, Math.min(max, target.optInt(key) + delta));
            Store.put(target, key, n); value.setText(n + " " + unit);
        }));
        return row;
    }

    /**
     * Row whose button shows the current choice and opens a single-choice dialog; picking an entry
     * updates the button text and reports the choice through chosen.
     */
    View picker(String label, String[] choices, String current, Consumer<String> chosen) {
        LinearLayout row = row(); row.setMinimumHeight(dp(52));
        weighted(row, text(label, 15, INK));
        Button[] value = new Button[1];
        // The checked entry comes from the button's current text, not from current, so reopening
        // the dialog marks the last pick. The placeholder text matches no choice, giving index -1
        // and nothing checked.
        value[0] = button(current.isEmpty() ? "선택" : current, () -> new AlertDialog.Builder(this).setTitle(label)
                .setSingleChoiceItems(choices, Arrays.asList(choices).indexOf(value[0].getText().toString()), (d, i) -> {
                    d.dismiss(); value[0].setText(choices[i]); chosen.accept(choices[i]); }).show());
        row.addView(value[0], new LinearLayout.LayoutParams(-2, dp(44)));
        return row;
    }

    /** past가 true면 오늘 뒤의 날은 고를 수 없다. */
    void pickDate(LocalDate initial, boolean past, Consumer<LocalDate> done) {
        // A null initial opens the dialog on today.
        LocalDate from = initial == null ? LocalDate.now() : initial;
        DatePickerDialog dialog = new DatePickerDialog(this, (v, y, m, d) -> {
            // DatePickerDialog months run 0 to 11, hence m + 1 here and getMonthValue() - 1 when
            // opening.
            LocalDate day = LocalDate.of(y, m + 1, d);
            // Besides setMaxDate, this clamp turns any later-than-today result into today when
            // past is set.
            done.accept(past && day.isAfter(LocalDate.now()) ? LocalDate.now() : day);
        }, from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
        if (past) dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
    }

    /**
     * Switch row; every change is recorded as a tap named by the label before changed gets the new
     * state.
     */
    View toggle(String label, boolean on, Consumer<Boolean> changed) {
        Switch s = new Switch(this);
        s.setText(label); s.setTextSize(16); s.setTextColor(INK); s.setMinHeight(dp(48)); s.setChecked(on);
        s.setOnCheckedChangeListener((b, checked) -> { ScreenTime.trackTap(label); changed.accept(checked); });
        return s;
    }

    /** 사진(없으면 병 그림), 이름, 브랜드 · 분류 · 확인할 것. */
    View itemRow(JSONObject item) {
        LinearLayout row = row(); row.setPadding(dp(14), dp(10), dp(14), dp(10)); row.setMinimumHeight(dp(64));
        View picture;
        // Without a photo path the row shows a bottle drawing set up from the item; otherwise the
        // photo file is loaded with a size argument of 200.
        if (item.optString("photo").isEmpty()) picture = new BottleView(this).set(item);
        else {
            ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            loadImage(image, item.optString("photo"), 200); picture = image;
        }
        LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(dp(44), dp(52)); size.rightMargin = dp(12);
        row.addView(picture, size);
        LinearLayout texts = column();
        TextView name = bold(item.optString("name"), 16, INK); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(name);
        ArrayList<String> parts = new ArrayList<>();
        // Brand and room are joined with a middle dot, skipping empty ones.
        for (String s : new String[] { item.optString("brand"), item.optString("room") }) if (!s.isEmpty()) parts.add(s);
        Integer left = Store.discardDaysLeft(item);
        // A countdown appears only within 30 days: 5 days left gives "D-5", 0 gives "D-0", and a
        // negative count shows the expired label.
        if (left != null && left <= 30) parts.add(left < 0 ? "기한 지남" : "D-" + left);
        if (Store.almostEmpty(item)) parts.add(item.optInt("remaining") + "% 남음");
        // The subtitle uses the alert colour when the item expires soon or is almost empty,
        // otherwise the muted colour.
        texts.addView(text(String.join(" · ", parts), 13, Store.expiresSoon(item) || Store.almostEmpty(item) ? ALERT : MUTED));
        weighted(row, texts);
        return row;
    }

    /** 다른 주소로 다시 쓰인 뷰에는 늦게 온 사진을 넣지 않는다. */
    void remoteImage(ImageView view, String url) {
        // The tag records which url this view now wants. The view is blanked first so an old image
        // does not linger while the new one loads.
        view.setTag(url);
        view.setImageDrawable(null);
        // Already-downloaded urls load from the cached path without going to the network.
        if (remote.containsKey(url)) { loadImage(view, remote.get(url), 300); return; }
        network.execute(() -> {
            try {
                // Runs on the network executor; the concurrent map matters because it is written
                // here and read on the UI thread. A failed download is swallowed and not cached,
                // so the next call tries again.
                String path = Api.image(this, url).getAbsolutePath();
                remote.put(url, path);
                // Loads only if the view's tag still equals this url, so a recycled view that was
                // reassigned meanwhile keeps its newer image.
                runOnUiThread(() -> { if (url.equals(view.getTag())) loadImage(view, path, 300); });
            } catch (Exception ignored) { }
        });
    }

    String assetText(String name) {
        try (InputStream in = getAssets().open(name)) {
            // Reads the whole asset through Api.bytes with a 4,000,000 limit and decodes it as
            // UTF-8; a missing asset or any read error yields an empty string.
            return new String(Api.bytes(in, 4_000_000), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Photo AI consent flag from the private prefs file; false until something stores true.
     */
    boolean aiConsented() { return getSharedPreferences("prefs", MODE_PRIVATE).getBoolean("photoAIConsent", false); }

    /**
     * Maps free-text category to the first built-in room whose name it contains, checked in
     * BUILTIN_ROOMS order; null or no match gives the catch-all room.
     */
    static String builtin(String category) {
        for (String room : Store.BUILTIN_ROOMS) if (category != null && category.contains(room)) return room;
        return "기타";
    }

    void hideKeyboard() {
        View focus = getCurrentFocus();
        // With nothing focused, the root view's window token is used so the keyboard can still be
        // closed; a focused field also loses focus afterwards.
        getSystemService(InputMethodManager.class).hideSoftInputFromWindow((focus != null ? focus : root).getWindowToken(), 0);
        if (focus != null) focus.clearFocus();
    }

    /**
     * TextWatcher adapter that reports the full text after each change and ignores the before and
     * during callbacks.
     */
    static class Watch implements TextWatcher {
        final Consumer<String> changed;
        Watch(Consumer<String> changed) { this.changed = changed; }
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override public void afterTextChanged(Editable s) { changed.accept(s.toString()); }
    }

    /** 카메라 앱이 파일에 사진을 써 넣었을 때만 넘긴다. */
    void camera(Consumer<File> taken) {
        withCamera(() -> {
            try {
                // The capture goes to a new random file under files/camera. It is exposed to the
                // camera app through the FileProvider authority made from the package name plus
                // .photos, with read and write grants.
                File dir = new File(getFilesDir(), "camera");
                dir.mkdirs();
                File file = new File(dir, UUID.randomUUID() + ".jpg");
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".photos", file));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Whatever result comes back, taken is called only if the file has content, so a
                // cancelled capture leaves it uncalled.
                launch(intent, r -> { if (file.length() > 0) taken.accept(file); });
            } catch (Exception e) {
                // Any exception while building or launching the intent shows an alert pointing to
                // the album instead.
                alert("카메라를 열지 못했어요", "앨범에서 사진을 골라 주세요.");
            }
        });
    }

    void barcodeChooser(Consumer<String> read) {
        // Scanning happens in BarcodeActivity, which returns the value under the code extra; null
        // or blank results are ignored, and the rest are trimmed.
        launch(new Intent(this, BarcodeActivity.class), r -> {
            String code = r.getStringExtra("code");
            if (code != null && !code.trim().isEmpty()) read.accept(code.trim());
        });
    }

    /** 보유 목록, 구매 기록, 휴지통 순으로 같은 바코드의 제품을 찾는다. */
    JSONObject knownBarcode(String code, String skipId) {
        // A blank code matches nothing. Codes are compared trimmed on both sides, and the first
        // match in list order wins, so an owned item beats a purchase record with the same
        // barcode. skipId excludes the product being edited.
        if (code.trim().isEmpty()) return null;
        for (String list : new String[] { "items", "records", "trash" }) {
            JSONArray all = store.list(list);
            for (int i = 0; i < all.length(); i++) {
                JSONObject known = all.optJSONObject(i);
                if (known != null && code.trim().equals(known.optString("barcode").trim()) && !known.optString("id").equals(skipId)) return known;
            }
        }
        return null;
    }

    /** coupangSearch가 넘긴 {name, brand, price, url, photo, imageURL}로 빈 제품을 채운다. */
    void applyProduct(JSONObject product, JSONObject source) {
        // Name and brand are overwritten with trimmed values, even when empty. Price, URL and
        // photo are copied only when present, so a zero price or a URL the parser rejects leaves
        // the product's existing values.
        String name = source.optString("name").trim();
        Store.put(product, "name", name);
        Store.put(product, "brand", source.optString("brand").trim());
        if (source.optLong("price") > 0) Store.put(product, "purchaseAmount", source.optLong("price"));
        String url = Api.coupangProduct(source.optString("url"));
        if (url != null) Store.put(product, "productURL", url);
        // photoSourceURL is set only together with photo, keeping the local file paired with its
        // source address.
        if (!source.optString("photo").isEmpty()) {
            Store.put(product, "photo", source.optString("photo"));
            Store.put(product, "photoSourceURL", source.optString("imageURL"));
        }
        Store.put(product, "source", "쿠팡");
        // The room is suggested from the new name.
        Store.put(product, "room", store.suggestedRoom(name));
    }

    /** 피사체만 남긴 PNG의 경로, 실패하면 null을 UI 스레드에서 넘긴다. */
    void cutout(String path, Consumer<String> done) {
        // Decoding runs off the UI thread, with 1600 passed as the size limit.
        disk.execute(() -> {
            Bitmap bitmap = decode(path, 1600);
            try {
                // Any exception while building the client or the input image, including a bitmap
                // that failed to decode, lands in the catch and reports null.
                SubjectSegmentation.getClient(new SubjectSegmenterOptions.Builder().enableForegroundBitmap().build())
                        .process(InputImage.fromBitmap(bitmap, 0))
                        .addOnSuccessListener(result -> disk.execute(() -> {
                            String saved = null;
                            Bitmap front = result.getForegroundBitmap();
                            File file = new File(getFilesDir(), UUID.randomUUID() + ".png");
                            try (FileOutputStream out = new FileOutputStream(file)) {
                                // A missing foreground bitmap or a failed compress leaves saved
                                // null, so done receives null rather than a path.
                                if (front != null && front.compress(Bitmap.CompressFormat.PNG, 100, out)) saved = file.getAbsolutePath();
                            } catch (Exception ignored) { }
                            String clean = saved;
                            runOnUiThread(() -> done.accept(clean));
                        }))
                        .addOnFailureListener(e -> runOnUiThread(() -> done.accept(null)));
            } catch (Exception e) {
                runOnUiThread(() -> done.accept(null));
            }
        });
    }

    /** 쿠팡 검색을 WebView로 열고, 제품 페이지에서 이름·가격·사진을 읽어 넘긴다. */
    void coupangSearch(String query, Consumer<JSONObject> picked, Runnable cancel) {
        ScreenTime.trackScreen("coupang_search");
        WebView web = new WebView(this);
        // Back destroys the WebView before calling cancel, and the same runnable becomes the
        // system back action.
        shell("쿠팡에서 찾기", backAction = () -> { web.destroy(); cancel.run(); });
        body.setPadding(0, 0, 0, 0);
        // Script run in the page. It prefers a JSON-LD Product block (name, brand name, first
        // offer price, first image). It falls back to og:title or the page title, the price meta
        // tag or a visible price element, and og:image, and returns the fields as a JSON string.
        String read = "(function(){function m(p){var e=document.querySelector('meta[property=\"'+p+'\"]');return e?e.content:''}"
                + "var d={};document.querySelectorAll('script[type=\"application/ld+json\"]').forEach(function(s){try{var j=JSON.parse(s.textContent);if(j['@type']=='Product')d=j}catch(e){}});"
                + "var o=[].concat(d.offers||[])[0]||{},p=document.querySelector('.total-price strong,.prod-sale-price,.price-value');"
                + "return JSON.stringify({name:d.name||m('og:title')||document.title,brand:d.brand&&d.brand.name||'',"
                + "price:String(o.price||m('product:price:amount')||(p?p.textContent:'')),image:[].concat(d.image||[])[0]||m('og:image')})})()";
        Button take = primary("이 제품 추가", () -> {
            // Acts only when the current page url is recognised as a product page; otherwise the
            // tap does nothing.
            String url = Api.coupangProduct(String.valueOf(web.getUrl()));
            if (url != null) web.evaluateJavascript(read, value -> {
                JSONObject product;
                // evaluateJavascript returns the script's string result JSON-encoded. The tokener
                // first unwraps the quoted string, then JSONObject parses its contents. Anything
                // unparsable becomes an empty object and fails the name check.
                try { product = new JSONObject((String) new JSONTokener(value).nextValue()); } catch (Exception e) { product = new JSONObject(); }
                // Strips a trailing site-name suffix after a dash, bar or colon, as found in page
                // titles.
                String name = product.optString("name").replaceAll("\\s*[-|:]\\s*쿠팡!?\\s*$", "").trim();
                if (name.isEmpty()) { toast("제품 정보를 읽지 못했어요"); return; }
                String digits = product.optString("price").replaceAll("\\D", ""), image = product.optString("image");
                Store.put(product, "name", name);
                Store.put(product, "url", url);
                // Price keeps only digits, so "12,900원" becomes 12900; no digits, or more than 10
                // of them, stores 0 instead of parsing.
                Store.put(product, "price", digits.isEmpty() || digits.length() > 10 ? 0 : Long.parseLong(digits));
                // Protocol-relative image addresses get an https scheme.
                String src = image.startsWith("//") ? "https:" + image : image;
                JSONObject found = product;
                Dialog busy = progress("사진 가져오는 중");
                network.execute(() -> {
                    String photo = null;
                    // The photo is downloaded on the network executor; a failure only leaves the
                    // product without a photo, and it is still delivered.
                    try { photo = Api.image(this, src).getAbsolutePath(); } catch (Exception ignored) { }
                    String saved = photo;
                    runOnUiThread(() -> {
                        busy.dismiss();
                        if (saved != null) { Store.put(found, "photo", saved); Store.put(found, "imageURL", src); }
                        // The WebView is destroyed before the product is handed on, ending the
                        // search page.
                        web.destroy();
                        picked.accept(found);
                    });
                });
            });
        });
        // Hidden until doUpdateVisitedHistory sees a product url.
        take.setVisibility(View.GONE);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only top-level navigations are filtered; subframe loads pass through.
                if (!request.isForMainFrame()) return false;
                Uri url = request.getUrl();
                String host = url.getHost() == null ? "" : url.getHost(), scheme = url.getScheme();
                // Blocks any main-frame navigation that is not http or https, or that leaves the
                // site's domain and its subdomains; returning true cancels the load.
                if (!"https".equals(scheme) && !"http".equals(scheme) || !host.equals("coupang.com") && !host.endsWith(".coupang.com")) return true;
                // Plain http on an allowed host is reloaded as https.
                if ("http".equals(scheme)) { view.loadUrl(url.buildUpon().scheme("https").build().toString()); return true; }
                return false;
            }
            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
                // Checked on each history update, which includes in-page url changes, so the add
                // button tracks whether the current page is a product.
                take.setVisibility(Api.coupangProduct(url) != null ? View.VISIBLE : View.GONE);
            }
        });
        body.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout.LayoutParams bar = new LinearLayout.LayoutParams(-1, dp(50));
        bar.setMargins(dp(16), dp(8), dp(16), dp(8));
        body.addView(take, bar);
        // An empty query opens the mobile home page; otherwise the query is URL-encoded into the
        // search address.
        web.loadUrl(query.isEmpty() ? "https://m.coupang.com/" : "https://m.coupang.com/nm/search?q=" + Uri.encode(query));
    }

    /** 피부 반응 {id, date, reaction, note}을 제품의 reactions 맨 앞에 넣는다. */
    void skinNote(JSONObject item, Runnable back) {
        ScreenTime.trackScreen("skin_note");
        String[] reactions = { "잘 맞아요", "보통이에요", "트러블이 났어요", "자극이 있었어요" };
        // The reaction starts with a random id, today's date and the first choice, so saving
        // without touching the picker records the first reaction.
        JSONObject reaction = new JSONObject();
        Store.put(reaction, "id", UUID.randomUUID().toString());
        Store.put(reaction, "date", Store.today());
        Store.put(reaction, "reaction", reactions[0]);
        LinearLayout box = column(); box.setPadding(dp(20), dp(4), dp(20), 0);
        box.addView(picker("피부 반응", reactions, reactions[0], how -> Store.put(reaction, "reaction", how)));
        EditText note = input("메모 (선택)", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        box.addView(note);
        new AlertDialog.Builder(this).setTitle(Store.fullName(item)).setView(box).setNegativeButton("취소", null)
                .setPositiveButton("저장", (d, w) -> {
                    ScreenTime.trackTap("skin-note-save");
                    Store.put(reaction, "note", note.getText().toString().trim());
                    // Builds a new array with the reaction first, followed by the old entries, so
                    // the newest note leads; a missing list yields a single entry.
                    JSONArray old = item.optJSONArray("reactions"), next = new JSONArray().put(reaction);
                    for (int i = 0; old != null && i < old.length(); i++) next.put(old.opt(i));
                    Store.put(item, "reactions", next);
                    haptic("success");
                    // back runs after the write attempt, on the UI thread.
                    persist(back);
                }).show();
    }

    /**
     * Row for one reaction: reaction title beside its date label, the product's full name, and the
     * note only when non-empty.
     */
    View noteRow(JSONObject reaction, JSONObject item) {
        LinearLayout row = column(); row.setPadding(0, dp(10), 0, dp(10));
        LinearLayout top = row();
        weighted(top, bold(reaction.optString("reaction"), 16, INK));
        top.addView(text(Store.label(Store.date(reaction.optString("date"))), 12, MUTED));
        row.addView(top);
        row.addView(text(Store.fullName(item), 13, MUTED));
        if (!reaction.optString("note").isEmpty()) row.addView(text(reaction.optString("note"), 14, INK));
        return row;
    }

    /** 제품 편집. 복사본을 고치고 저장할 때만 store에 넣는다. 뒤로 가면 저장하지 않는다. */
    void openEditor(JSONObject item, boolean stored, boolean takePhoto, Runnable back) {
        // The tracked screen name separates an existing product's detail from a new product.
        ScreenTime.trackScreen(stored ? "product_detail" : "product_editor");
        // All edits go to this copy; the stored item changes only through save or the action
        // buttons, so backing out discards edits.
        JSONObject draft = Store.copy(item);
        String id = draft.optString("id");
        // roomPicked turns true once the user chooses a room by hand, which stops name-based
        // suggestions and lets save remember the choice. draw holds the screen builder so
        // callbacks can rebuild the screen.
        boolean[] roomPicked = { false };
        Runnable[] draw = new Runnable[1];
        // A new photo drops originalPhoto, so the restore button goes away and background removal
        // is offered again.
        Consumer<String> setPhoto = path -> { draft.remove("originalPhoto"); Store.put(draft, "photo", path); draw[0].run(); };
        Runnable save = () -> {
            String name = draft.optString("name").trim();
            if (name.isEmpty()) { alert("이름을 적어 주세요", "제품 이름이 있어야 저장할 수 있어요."); return; }
            // Text fields are trimmed once at save time, since the watchers store raw text.
            for (String key : new String[] { "name", "brand", "shade", "volume", "unit", "barcode", "note" }) Store.put(draft, key, draft.optString(key).trim());
            // 성분은 목록으로 다듬어 두고, 비어 있으면 같은 제품(ingredientKey)에 이미 적어 둔 성분을 쓴다.
            String ingredients = String.join(", ", Api.parseIngredients(draft.optString("ingredients"))), key = Api.ingredientKey(draft);
            // Scans items, then records, for another product with the same ingredient key. A
            // match's text is taken only while ingredients is still empty, so the first non-empty
            // one wins and typed ingredients are never replaced. A null key skips the scan.
            for (String list : new String[] { "items", "records" }) for (int i = 0; key != null && i < store.list(list).length(); i++) {
                JSONObject other = store.list(list).optJSONObject(i);
                if (ingredients.isEmpty() && other != null && key.equals(Api.ingredientKey(other))) ingredients = other.optString("ingredients");
            }
            Store.put(draft, "ingredients", ingredients);
            // For a new product with a bought quantity, the bought quantity becomes the quantity,
            // at least 1: quantity 3 gives 3, quantity 0 gives 1.
            if (!stored && draft.optInt("boughtQuantity") > 0) Store.put(draft, "boughtQuantity", Math.max(1, draft.optInt("quantity")));
            store.upsert("items", draft);
            // records gets its own copy so the two lists do not share one JSONObject.
            store.upsert("records", Store.copy(draft));
            // Only a hand-picked room is remembered for this name.
            if (roomPicked[0]) store.remember(name, draft.optString("room"));
            haptic("success");
            persist(back);
        };
        draw[0] = () -> {
            // Set before any stepper is built, so the steppers bind to this draft.
            editing = draft;
            // Rebuilds the whole screen; the back action leaves without saving.
            shell(stored ? "제품 정보" : "제품 추가", backAction = back);
            headerRight.addView(primary("저장", save), new LinearLayout.LayoutParams(-2, dp(40)));
            ScrollView scroll = scroller(); LinearLayout form = column();
            form.setPadding(0, dp(4), 0, dp(24)); scroll.addView(form);
            body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

            String photo = draft.optString("photo");
            LinearLayout top = card(form); top.setGravity(Gravity.CENTER_HORIZONTAL);
            if (photo.isEmpty()) top.addView(new BottleView(this).set(draft), new LinearLayout.LayoutParams(dp(90), dp(140)));
            else {
                ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setContentDescription("제품 사진"); loadImage(image, photo, 800);
                top.addView(image, new LinearLayout.LayoutParams(dp(180), dp(180)));
            }
            LinearLayout tools = row(); top.addView(tools);
            tools.addView(iconButton("camera", "사진 찍기", () -> camera(file -> setPhoto.accept(file.getAbsolutePath()))));
            tools.addView(iconButton("photo", "앨범에서 고르기", () -> launch(photos(1), r -> {
                Uri uri = r.getData();
                if (uri != null) disk.execute(() -> {
                    File file = new File(getFilesDir(), UUID.randomUUID() + ".jpg");
                    try (InputStream in = getContentResolver().openInputStream(uri)) {
                        Files.copy(in, file.toPath());
                        runOnUiThread(() -> setPhoto.accept(file.getAbsolutePath()));
                    } catch (Exception e) { runOnUiThread(() -> toast("사진을 열지 못했어요")); }
                });
            })));
            // After a background removal the original path is kept, so this button swaps it back;
            // setPhoto then clears originalPhoto.
            if (draft.has("originalPhoto")) tools.addView(button("원래 사진", () -> setPhoto.accept(draft.optString("originalPhoto"))));
            else if (!photo.isEmpty()) tools.addView(button("배경 지우기", () -> {
                Dialog busy = progress("사진 배경 지우는 중");
                // The busy dialog closes in every outcome because done is always called on the UI
                // thread.
                cutout(photo, clean -> {
                    busy.dismiss();
                    if (clean == null) { toast("배경을 지우지 못했어요"); return; }
                    // Keeps the pre-cutout path in originalPhoto for the restore button, then
                    // redraws.
                    Store.put(draft, "photo", clean); Store.put(draft, "originalPhoto", photo); draw[0].run();
                });
            }));

            LinearLayout info = card(form);
            Runnable[] fillRoom = new Runnable[1];
            BiFunction<String, String, View> field = (key, label) -> {
                // Keys ending in Days, and purchaseAmount, are numeric. ingredients and note get
                // multi-line text, and the rest single-line text. A numeric field shows empty when
                // its value is 0 or missing.
                boolean number = key.endsWith("Days") || key.equals("purchaseAmount");
                int type = number ? InputType.TYPE_CLASS_NUMBER : key.equals("ingredients") || key.equals("note")
                        ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_CLASS_TEXT;
                LinearLayout box = column(); box.setPadding(0, dp(6), 0, 0);
                box.addView(text(label, 12, MUTED));
                EditText input = input(label, number ? draft.optLong(key) > 0 ? String.valueOf(draft.optLong(key)) : "" : draft.optString(key), type);
                input.addTextChangedListener(new Watch(t -> {
                    // Numeric input keeps digits only, and at most the first 9: "12,000" stores
                    // 12000, and a twelve-digit entry stores its first nine digits. Clearing the
                    // field removes the key.
                    String digits = t.replaceAll("\\D", "");
                    if (!number) Store.put(draft, key, t);
                    else if (digits.isEmpty()) draft.remove(key);
                    else Store.put(draft, key, Long.parseLong(digits.substring(0, Math.min(9, digits.length()))));
                    // 새 제품은 방을 직접 고르기 전까지 이름으로 방을 정한다.
                    if (key.equals("name") && !stored && !roomPicked[0] && !t.trim().isEmpty()
                            && !store.suggestedRoom(t.trim()).equals(draft.optString("room"))) {
                        // Applies only when the suggestion differs from the current room. It
                        // clears the subtype, which belonged to the old room, and rebuilds the
                        // room pickers.
                        Store.put(draft, "room", store.suggestedRoom(t.trim())); Store.put(draft, "subtype", ""); fillRoom[0].run();
                    }
                }));
                box.addView(input);
                return box;
            };
            info.addView(field.apply("name", "제품 이름"));
            info.addView(field.apply("brand", "브랜드"));
            LinearLayout rooms = column(); info.addView(rooms);
            fillRoom[0] = () -> {
                rooms.removeAllViews();
                // A draft without a room shows the catch-all room. A room missing from the store's
                // list is added to the choices so the picker can still show it.
                String room = draft.optString("room", "기타");
                List<String> choices = store.rooms();
                if (!choices.contains(room)) choices.add(room);
                rooms.addView(picker("분류", choices.toArray(new String[0]), room, chosen -> {
                    roomPicked[0] = true;
                    // Changing the room clears the subtype; the pickers are rebuilt either way so
                    // the subtype list matches the room.
                    if (!chosen.equals(draft.optString("room"))) { Store.put(draft, "room", chosen); Store.put(draft, "subtype", ""); }
                    fillRoom[0].run();
                }));
                // The subtype picker appears only for rooms that define subtypes.
                if (Store.subtypes(room).length > 0)
                    rooms.addView(picker("종류", Store.subtypes(room), draft.optString("subtype"), chosen -> Store.put(draft, "subtype", chosen)));
            };
            fillRoom[0].run();
            info.addView(field.apply("shade", "색상·호수"));
            info.addView(field.apply("volume", "용량"));
            info.addView(field.apply("unit", "단위"));

            LinearLayout amounts = card(form);
            // The quantity unit is read once per draw, so an edited unit field shows up on the
            // next rebuild.
            amounts.addView(stepper("수량", draft.optString("unit", "개"), "quantity", 0, 9999));
            amounts.addView(stepper("남은 양", "%", "remaining", 0, 100));
            amounts.addView(stepper("개봉 후 사용 기간", "개월", "paoMonths", 0, 60));
            for (String[] date : new String[][] { { "opened", "개봉일" }, { "expires", "유통기한" }, { "purchased", "구매일" } }) {
                Button[] pick = new Button[1];
                Runnable show = () -> {
                    LocalDate day = Store.date(draft.optString(date[0]));
                    pick[0].setText(date[1] + " · " + (day == null ? "선택" : Store.label(day)));
                };
                // Expiry dates may lie in the future; opening and purchase dates are limited to
                // today or earlier.
                pick[0] = button("", () -> pickDate(Store.date(draft.optString(date[0])), !date[0].equals("expires"),
                        day -> { Store.put(draft, date[0], day.toString()); show.run(); }));
                pick[0].setContentDescription(date[1]);
                // 길게 누르면 날짜를 지운다.
                pick[0].setOnLongClickListener(v -> { draft.remove(date[0]); show.run(); return true; });
                show.run();
                LinearLayout.LayoutParams spaced = new LinearLayout.LayoutParams(-1, dp(48)); spaced.topMargin = dp(6);
                amounts.addView(pick[0], spaced);
            }

            LinearLayout more = card(form);
            more.addView(field.apply("purchaseAmount", "구매 금액(원)"));
            more.addView(field.apply("cycleDays", "교체 알림 · 구매 후 며칠"));
            // When present, suggested holds the recorded interval in days and the number of
            // purchases, both shown in the label.
            int[] suggested = store.suggestedDays(draft);
            more.addView(field.apply("purchaseCycleDays", "재구매 주기(일)"
                    + (suggested == null ? "" : " · 기록상 " + suggested[0] + "일마다 (" + suggested[1] + "번 구매)")));
            LinearLayout code = row();
            weighted(code, field.apply("barcode", "바코드"));
            // A scanned code goes straight into the draft, and the screen is rebuilt so the
            // barcode field shows it.
            code.addView(iconButton("barcode", "바코드 찍기", () -> barcodeChooser(scanned -> { Store.put(draft, "barcode", scanned); draw[0].run(); })));
            more.addView(code);
            more.addView(field.apply("ingredients", "전성분"));
            more.addView(field.apply("note", "메모"));
            more.addView(toggle("다시 살 것에 담기", draft.optBoolean("shopping"), on -> Store.put(draft, "shopping", on)));

            // Action buttons exist only for stored products, since they act on the live item by
            // id.
            if (!stored) return;
            LinearLayout actions = card(form);
            actions.addView(rowButton("check", "하나 다 썼어요", () -> {
                JSONObject live = store.find("items", id);
                // Checks the live item, not the draft, so a stale draft quantity cannot allow
                // using up what is gone.
                if (live == null || live.optInt("quantity") <= 0) { toast("남은 수량이 없어요"); return; }
                store.consume(id);
                // After consume changes the stored item, its quantity, events and shopping flag
                // are copied into the draft so a later save does not write back the old values.
                for (String key : new String[] { "quantity", "events", "shopping" }) Store.put(draft, key, live.opt(key));
                haptic("success");
                // The redraw runs after the write attempt.
                persist(draw[0]);
            }));
            actions.addView(rowButton("bag", "샀어요", () -> restockDialog(draft)));
            actions.addView(rowButton("face", "피부 반응 남기기", () -> {
                JSONObject live = store.find("items", id);
                // The note is added to the live item; afterwards the draft takes the live
                // reactions so saving keeps the new note.
                if (live != null) skinNote(live, () -> { Store.put(draft, "reactions", live.optJSONArray("reactions")); toast("피부 기록에 남겼어요"); });
            }));
            // Shown only for lip products; the try-on screen gets the photo path and a hint of
            // shade plus name.
            if (Store.isLip(draft)) actions.addView(rowButton("drop", "발라 보기", () -> startActivity(new Intent(this, LipActivity.class)
                    .putExtra("photo", draft.optString("photo"))
                    .putExtra("hint", (draft.optString("shade") + " " + draft.optString("name")).trim()))));
            // Moves the stored item to the trash by id, then saves and leaves.
            form.addView(cardButton("휴지통으로 옮기기", ALERT, () -> { store.trash(id); haptic("warning"); persist(back); }));
        };
        draw[0].run();
        // With takePhoto the camera opens right after the first draw, and a captured file replaces
        // the photo.
        if (takePhoto) camera(file -> setPhoto.accept(file.getAbsolutePath()));
    }
}
