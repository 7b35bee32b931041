package com.welnenex.vanity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Editor {
    String lastDraft;
    String roomFilter = null;
    String query = "";
    boolean lowOnly = false;

    void inventory() {
        ScreenTime.trackScreen("list");
        shell("내 화장대", null);
        headerLeft.addView(iconButton("trash", "휴지통", this::trashScreen), new LinearLayout.LayoutParams(dp(44), dp(44)));
        // Turns list mode off in prefs before home(), so home shows the shelf view.
        headerRight.addView(iconButton("grid", "선반으로 보기", () -> { prefs().edit().putBoolean("vanity-list-mode", false).apply(); home(); }), new LinearLayout.LayoutParams(dp(44), dp(44)));
        headerRight.addView(iconButton("plus", "제품 추가", () -> addSheet(roomFilter)), new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout search = row();
        search.setBackground(bg(-1, 12));
        search.setPadding(dp(12), 0, dp(4), 0);
        ImageView searchIcon = new ImageView(this);
        searchIcon.setImageDrawable(new Ui.Icon("search", -8753040, 20));
        search.addView(searchIcon);
        EditText searchField = input("브랜드·제품·성분 검색", query, InputType.TYPE_CLASS_TEXT);
        searchField.setBackground(null);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Consumes the search action only to hide the keyboard, because filtering already runs on
        // every text change.
        searchField.setOnEditorActionListener((v, actionId, event) -> { hideKeyboard(); return true; });
        weighted(search, searchField);
        ImageButton clear = iconButton("close", "검색 지우기", () -> searchField.setText(""));
        clear.setImageDrawable(new Ui.Icon("close", -8753040, 18));
        // The field may reopen with a previous query, so the clear button starts visible in that
        // case.
        clear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
        search.addView(clear, new LinearLayout.LayoutParams(dp(44), dp(44)));
        body.addView(search, new LinearLayout.LayoutParams(-1, dp(50)));
        gap(body, 10);
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = row();
        scroller.addView(chips);
        body.addView(scroller);
        gap(body, 10);
        ScrollView scroll = scroller();
        LinearLayout rows = column();
        rows.setPadding(0, 0, 0, dp(24));
        scroll.addView(rows);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // Holder so the refresh lambda can re-run itself from its own callbacks
        Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            chips.removeAllViews();
            int needs = 0;
            for (JSONObject product : store.items()) if (store.needsBuying(product)) needs++;
            // "All" is selected only when neither the category filter nor the restock filter is
            // on, and tapping it resets both.
            chips.addView(chip("전체 " + store.items().size(), roomFilter == null && !lowOnly, () -> { roomFilter = null; lowOnly = false; refresh[0].run(); }));
            // The restock filter combines with a category filter rather than replacing it.
            chips.addView(chip("확인할 것 " + needs, lowOnly, () -> { lowOnly = !lowOnly; refresh[0].run(); }));
            for (String room : store.rooms()) {
                // Tapping the selected category again turns the filter off.
                View one = chip(room, room.equals(roomFilter), () -> { roomFilter = room.equals(roomFilter) ? null : room; refresh[0].run(); });
                // Only user-made categories can be deleted with a long press; built-in ones have
                // no long-press handler.
                if (store.isCustom(room)) one.setOnLongClickListener(v -> { new AlertDialog.Builder(this).setTitle(room)
                        .setNegativeButton("취소", null).setPositiveButton("분류 지우기", (dialog, which) -> {
                            ScreenTime.trackTap("분류 지우기");
                            JSONArray rooms = store.list("customRooms");
                            // Walks backwards so that remove(i) does not shift the next match into
                            // an index the loop has already passed; every duplicate of the name is
                            // dropped. Only the customRooms list is edited here, and products keep
                            // their "room" value.
                            for (int i = rooms.length() - 1; i >= 0; i--) if (rooms.optString(i).equals(room)) rooms.remove(i);
                            // Clears the filter if it pointed at the deleted category, since no
                            // chip could show it as selected any more.
                            if (room.equals(roomFilter)) roomFilter = null;
                            persist(refresh[0]);
                        }).show(); return true; });
                chips.addView(one);
            }
            ImageButton add = iconButton("plus", "분류 만들기", () -> { EditText name = input("예: 여행 파우치, 네일", "", InputType.TYPE_CLASS_TEXT);
                FrameLayout box = new FrameLayout(this); box.setPadding(dp(20), 0, dp(20), 0); box.addView(name);
                new AlertDialog.Builder(this).setTitle("새 분류").setMessage("나만의 분류를 만들어요.").setView(box).setNegativeButton("취소", null)
                        .setPositiveButton("만들기", (dialog, which) -> { ScreenTime.trackTap("만들기");
                            // An empty name, or one that matches any existing category, closes the
                            // dialog without any change or message.
                            String entered = name.getText().toString().trim(); if (entered.isEmpty() || store.rooms().contains(entered)) return;
                            store.list("customRooms").put(entered); roomFilter = entered; persist(refresh[0]); }).show(); });
            add.setBackground(bg(-1, 20));
            chips.addView(add, new LinearLayout.LayoutParams(dp(44), dp(40)));

            rows.removeAllViews();
            // Lowercases with Locale.ROOT so matching does not change with the device language.
            ArrayList<JSONObject> shown = new ArrayList<>(); String queryText = query.toLowerCase(Locale.ROOT);
            for (JSONObject product : store.items()) {
                if (roomFilter != null && !product.optString("room").equals(roomFilter)) continue;
                if (lowOnly && !store.needsBuying(product)) continue;
                // A product matches when the query appears in its name, brand or ingredients. An
                // empty query keeps everything that passed the category and restock filters.
                if (!queryText.isEmpty() && !product.optString("name").toLowerCase(Locale.ROOT).contains(queryText)
                        && !product.optString("brand").toLowerCase(Locale.ROOT).contains(queryText)
                        && !product.optString("ingredients").toLowerCase(Locale.ROOT).contains(queryText)) continue;
                shown.add(product);
            }
            // noProducts separates an empty vanity from filters that hide every product. Only the
            // first case offers the purchase-history link. The early return skips building the
            // list card.
            if (shown.isEmpty()) { boolean noProducts = store.items().isEmpty();
                rows.addView(emptyCard(query.isEmpty() ? "grid" : "search", noProducts ? "화장대에 화장품을 모아 보세요" : "찾는 제품이 없어요",
                        noProducts ? "쿠팡에서 찾아 추가하거나 쿠팡 구매내역에서\n가져올 수 있어요." : "검색어나 분류를 바꿔 보세요.", () -> addSheet(roomFilter)));
                if (noProducts) { gap(rows, 12); rows.addView(iconText("link", "쿠팡 구매내역 연결", () -> connections(this::home), true),
                        new LinearLayout.LayoutParams(-1, dp(50))); }
                return; }
            LinearLayout card = column(); card.setBackground(bg(-1, 18)); card.setClipToOutline(true); rows.addView(card);
            for (JSONObject product : shown) { View item = itemRow(product); item.setBackground(bg(-1, 0)); item.setClickable(true);
                item.setOnClickListener(v -> { ScreenTime.trackTap("item-"); haptic("light"); openDetail(product); });
                // Swipe and long press both move the product to the trash by id and then redraw
                // through persist.
                swipeToDelete(item, () -> { ScreenTime.trackTap("삭제"); store.trash(product.optString("id")); haptic("warning"); persist(refresh[0]); });
                item.setOnLongClickListener(v -> { new AlertDialog.Builder(this).setTitle(Store.fullName(product))
                        .setNegativeButton("취소", null).setPositiveButton("삭제", (dialog, which) -> { store.trash(product.optString("id")); haptic("warning"); persist(refresh[0]); }).show(); return true; });
                card.addView(item); }
        };
        // query is trimmed, but the clear button follows the raw text. A spaces-only entry
        // therefore shows the button while filtering nothing.
        searchField.addTextChangedListener(new Editor.Watch(text -> { query = text.trim(); clear.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE); refresh[0].run(); }));
        // First render; after this, the chips, the search field and every delete path re-run the
        // same closure.
        refresh[0].run();
    }
    View chip(String text, boolean selected, Runnable action) { TextView chip = text(text, 14, selected ? -1 : -8753040);
        if (selected) chip.setTypeface(Typeface.DEFAULT_BOLD);
        chip.setBackground(bg(selected ? -7648676 : -1, 20)); chip.setPadding(dp(16), dp(6), dp(16), dp(6)); chip.setMinHeight(dp(40));
        chip.setClickable(true); chip.setSelected(selected); chip.setOnClickListener(v -> { ScreenTime.trackTap("chip " + text); haptic("selection"); action.run(); });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); params.rightMargin = dp(8);
        chip.setLayoutParams(params); chip.setGravity(Gravity.CENTER); return chip;
    }

    View emptyCard(String iconName, String title, String detail, Runnable add) {
        LinearLayout card = column(); card.setGravity(Gravity.CENTER_HORIZONTAL); card.setBackground(bg(-1, 20));
        card.setPadding(dp(16), dp(32), dp(16), dp(32));
        ImageView icon = new ImageView(this); icon.setImageDrawable(new Ui.Icon(iconName, -7648676, 36));
        card.addView(icon); gap(card, 12); card.addView(bold(title, 17, -14869732));
        gap(card, 6); TextView body = text(detail, 14, -8753040); body.setGravity(Gravity.CENTER); card.addView(body);
        if (add != null) { gap(card, 12); card.addView(iconText("plus", "제품 추가", add, false), new LinearLayout.LayoutParams(-2, dp(46))); }
        return card;
    }

    void addSheet(String initialRoom) {
        ScreenTime.trackScreen("add_product");
        shell("제품 추가", backAction = this::home); ScrollView scroll = scroller();
        LinearLayout panel = column(); panel.setPadding(dp(2), dp(4), dp(2), dp(24)); scroll.addView(panel);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout recommended = column(); recommended.setPadding(dp(16), dp(16), dp(16), dp(16));
        // The cast relies on outline() returning a GradientDrawable. It widens the border to 2dp
        // to mark this option as the recommended one.
        recommended.setBackground(outline(-1, -7648676, 18)); ((GradientDrawable) recommended.getBackground()).setStroke(dp(2), -7648676);
        LinearLayout header = row(); header.addView(optionIcon("search"));
        LinearLayout copy = column(); copy.setPadding(dp(12), 0, 0, 0);
        LinearLayout titleRow = row(); titleRow.addView(bold("쿠팡에서 찾기", 17, -14869732));
        TextView badge = bold("추천", 11, -1); badge.setBackground(bg(-7648676, 10)); badge.setPadding(dp(7), dp(2), dp(7), dp(2));
        LinearLayout.LayoutParams badgeMargin = new LinearLayout.LayoutParams(-2, -2); badgeMargin.leftMargin = dp(6); titleRow.addView(badge, badgeMargin);
        copy.addView(titleRow); copy.addView(text("깔끔한 제품 사진을 그대로 가져와요", 14, -8753040));
        weighted(header, copy); recommended.addView(header); gap(recommended, 12);
        LinearLayout compare = row();
        compare.addView(compare("쿠팡 사진", new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-1, -1})), new LinearLayout.LayoutParams(0, -2, 1));
        compare.addView(new View(this), new LinearLayout.LayoutParams(dp(10), 1));
        compare.addView(compare("직접 찍은 사진", new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-3556696, -7570837})), new LinearLayout.LayoutParams(0, -2, 1));
        recommended.addView(compare); gap(recommended, 10); recommended.addView(text("이름·용량·가격도 같이 채워져요", 12, -8753040));
        recommended.setClickable(true); recommended.setForeground(getDrawable(rippleRes()));
        // Starts a Coupang search with no query. Cancelling returns to this sheet with the same
        // starting category.
        recommended.setContentDescription("쿠팡에서 찾기, 추천"); recommended.setOnClickListener(v -> { ScreenTime.trackTap("add-from-coupang"); haptic("light"); coupangSearch("", product -> prepare(product, initialRoom), () -> addSheet(initialRoom)); });
        panel.addView(recommended); gap(panel, 10);
        option(panel, "barcode", "바코드로 찾기", "제품 뒷면 바코드를 비춰요", "add-from-barcode", () -> barcodeChooser(code -> openFromBarcode(code, initialRoom)));
        option(panel, "camera", "사진 찍기", "쿠팡에 없는 제품", "add-from-camera", () -> openEditor(blank(initialRoom), false, true, () -> afterAdd(initialRoom)));
        option(panel, "edit", "직접 입력", "사진 없이 이름만 적어요", "add-manual", () -> openEditor(blank(initialRoom), false, false, () -> afterAdd(initialRoom)));
        option(panel, "receipt", "영수증·캡처로 추가", "주문 캡처나 영수증 사진", "photo-import", () -> photoImport(initialRoom, null, () -> addSheet(initialRoom)));
    }
    /**
     * Records the draft id so afterAdd can tell whether the editor saved it. A null category falls
     * back to "스킨케어".
     */
    JSONObject blank(String initialRoom) { JSONObject product = Store.newItem();
        Store.put(product, "room", initialRoom == null ? "스킨케어" : initialRoom);
        lastDraft = product.optString("id"); return product; }
    void afterAdd(String initialRoom) {
        // The draft appears in items only if it was saved. In that case go home; otherwise the add
        // was abandoned and the sheet reopens.
        if (lastDraft != null && store.find("items", lastDraft) != null) { home(); return; }
        addSheet(initialRoom);
    }

    ImageView optionIcon(String name) { ImageView icon = new ImageView(this); icon.setImageDrawable(new Ui.Icon(name, -7648676, 22));
        icon.setScaleType(ImageView.ScaleType.CENTER); icon.setBackground(bg(-659992, 12)); icon.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44))); return icon; }
    View compare(String label, GradientDrawable gradient) { LinearLayout column = column(); column.setGravity(Gravity.CENTER_HORIZONTAL);
        // Keeps the hairline at least 1px where 0.7dp would round down to 0 on low-density
        // screens.
        FrameLayout image = new FrameLayout(this); gradient.setCornerRadius(dp(12)); gradient.setStroke(Math.max(1, dp(0.7f)), 0x0f000000);
        image.setBackground(gradient); JSONObject product = Store.newItem(); Store.put(product, "name", "샘플");
        FrameLayout.LayoutParams shotLayout = new FrameLayout.LayoutParams(-1, dp(60), Gravity.BOTTOM);
        shotLayout.bottomMargin = dp(6); image.addView(new BottleView(this).set(product), shotLayout); column.addView(image, new LinearLayout.LayoutParams(-1, dp(80))); gap(column, 5);
        // Hides the sample illustration from accessibility services; the clickable card already
        // carries a content description.
        column.addView(text(label, 12, -8753040)); column.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); return column; }
    void option(LinearLayout panel, String iconName, String title, String detail, String name, Runnable action) {
        LinearLayout row = row(); row.setPadding(dp(14), dp(14), dp(14), dp(14)); row.setBackground(bg(-1, 16));
        row.addView(optionIcon(iconName)); LinearLayout copy = column(); copy.setPadding(dp(12), 0, 0, 0);
        copy.addView(bold(title, 17, -14869732)); copy.addView(text(detail, 14, -8753040)); weighted(row, copy);
        row.setClickable(true); row.setForeground(getDrawable(rippleRes()));
        row.setContentDescription(title); row.setOnClickListener(v -> { ScreenTime.trackTap(name); haptic("light"); action.run(); });
        panel.addView(row); gap(panel, 10); }
    /**
     * With no photo, the editor opens at once. Otherwise the background cutout runs behind a
     * blocking dialog.
     */
    void prepare(JSONObject source, String fallbackRoom) { JSONObject product = blank(fallbackRoom); applyProduct(product, source);
        if (product.optString("photo").isEmpty()) { openEditor(product, false, false, () -> afterAdd(fallbackRoom)); return; }
        Dialog busy = progress("사진 배경 지우는 중"); String original = product.optString("photo");
        // A null result keeps the downloaded photo. originalPhoto is set only when a cut-out image
        // replaces it.
        cutout(original, clean -> { busy.dismiss(); if (clean != null) { Store.put(product, "originalPhoto", original); Store.put(product, "photo", clean); }
            openEditor(product, false, false, () -> afterAdd(fallbackRoom)); });
    }
    Dialog progress(String text) { LinearLayout box = row(); box.setPadding(dp(24), dp(24), dp(24), dp(24));
        box.addView(new ProgressBar(this), new LinearLayout.LayoutParams(dp(32), dp(32))); box.addView(text("  " + text, 15, -14869732));
        // Not cancelable, so the user cannot dismiss it mid-task; the caller must call dismiss().
        AlertDialog dialog = new AlertDialog.Builder(this).setView(box).setCancelable(false).create(); dialog.show(); return dialog; }
    void openFromBarcode(String code, String fallbackRoom) {
        JSONObject prefilled = knownBarcode(code, "");
        // An unknown barcode becomes the search query for a Coupang search.
        if (prefilled == null) { coupangSearch(code, product -> prepare(product, fallbackRoom), () -> addSheet(fallbackRoom)); return; }
        // A fresh id makes the copy a separate product instead of sharing the id of the one it
        // came from.
        JSONObject product = Store.copy(prefilled); Store.put(product, "id", UUID.randomUUID().toString());
        lastDraft = product.optString("id");
        // Resets per-purchase state: one unit, full remaining amount, empty history and reactions,
        // bought today, off the shopping list. The copy's opened date and sourceKey are dropped.
        Store.put(product, "quantity", 1); Store.put(product, "boughtQuantity", 1); Store.put(product, "remaining", 100);
        Store.put(product, "events", new JSONArray()); Store.put(product, "reactions", new JSONArray());
        Store.put(product, "purchased", Store.today()); Store.put(product, "shopping", false);
        product.remove("opened"); product.remove("sourceKey");
        openEditor(product, false, false, () -> afterAdd(fallbackRoom));
    }
}
