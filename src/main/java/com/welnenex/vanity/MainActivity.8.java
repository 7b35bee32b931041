package com.welnenex.vanity;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Review screen for imported order lines. Selection, rooms, photos and remaining counts are kept
 * in maps keyed by the line "id", so every line needs a distinct id.
 */
public class MainActivity extends Editor {
    final Set<String> selected = new HashSet<>();
    final Map<String, String> lineRooms = new HashMap<>();
    final Map<String, String> linePhotos = new HashMap<>();
    final Map<String, Integer> remainingCounts = new HashMap<>();
    /**
     * Ids whose room the user set by hand, or that advice already filled. Category advice never
     * overwrites these.
     */
    final Set<String> editedRooms = new HashSet<>();
    JSONArray lines, categoryAdvice = new JSONArray();
    String categoryError;
    Runnable reviewBack;
    boolean saving, classifying, showInfo, showOmitted;

    void drawReview() {
        ScreenTime.trackScreen("import_review");
        // Back does nothing while a save is running, and otherwise keeps the current choices as a
        // draft before leaving.
        shell("제품 선택", backAction = () -> { if (saving) return; preserveDraft(); reviewBack.run(); });
        Button advice = button(classifying ? "분류 추천 중" : "분류 추천", this::askClassify);
        // Disabled while classifying or saving, so only one classify request runs at a time and
        // none starts during a save.
        advice.setBackground(null); advice.setTextSize(14); advice.setEnabled(!classifying && !saving);
        headerRight.addView(advice, new LinearLayout.LayoutParams(-2,dp(44)));
        ScrollView scroll = scroller(); LinearLayout content = column();
        content.setPadding(0, dp(8), 0, dp(16)); scroll.addView(content);
        body.addView(scroll, new LinearLayout.LayoutParams(-1,0,1));
        if (categoryError != null || categoryAdvice.length() > 0) {
            section(content, "분류 추천"); LinearLayout card = card(content);
            if (categoryError != null) card.addView(text(categoryError, 12, 0xff7a7070));
            for (int i = 0; i < categoryAdvice.length(); i++) {
                JSONObject a = categoryAdvice.optJSONObject(i);
                card.addView(text(lineName(a.optString("id")) + " → " + a.optString("room"), 15, 0xff1d1b1c));
            }
            if (categoryAdvice.length() > 0) {
                card.addView(button("추천 분류 적용", () -> {
                    ScreenTime.trackTap("apply-category-advice");
                    for (int i = 0; i < categoryAdvice.length(); i++) {
                        JSONObject a = categoryAdvice.optJSONObject(i); String id = a.optString("id");
                        // Advice fills only rooms still at the default "기타" that the user has not
                        // touched. Marking them edited stops a later round of advice from
                        // replacing them.
                        if (!editedRooms.contains(id) && "기타".equals(lineRooms.getOrDefault(id, "기타")))
                        { lineRooms.put(id, a.optString("room")); editedRooms.add(id); }
                    }
                    // The applied advice is cleared so the card disappears after the redraw.
                    categoryAdvice = new JSONArray(); preserveDraft(); drawReview();
                }), new LinearLayout.LayoutParams(-1,dp(44)));
                gap(card, 6);
                card.addView(button("추천 취소", () -> {
                    categoryAdvice = new JSONArray(); drawReview();
                }), new LinearLayout.LayoutParams(-1,dp(44)));
            }
        }
        int readyCount = 0; for (int i = 0; i < lines.length(); i++) if (ready(lines.optJSONObject(i))) readyCount++;
        int selectedCount = valid().size();
        LinearLayout selectBar = row(); selectBar.setPadding(dp(4),0,0,0);
        weighted(selectBar, text(selectedCount + "개 선택", 14, 0xff7a7070));
        // readyCount changes inside the loop, so the lambda gets this final copy. It reflects the
        // count at draw time.
        int readyTotal = readyCount;
        Button selectAll = button(selectedCount == readyCount ? "전체 해제" : "전체 선택", () -> {
            ScreenTime.trackTap("select-all-orders");
            // If every ready line is already selected, this deselects all. Otherwise it adds every
            // ready line and leaves lines that are not ready unselected.
            if (valid().size() == readyTotal) selected.clear();
            else for (int i = 0; i < lines.length(); i++)
                if (ready(lines.optJSONObject(i))) selected.add(lines.optJSONObject(i).optString("id"));
            preserveDraft(); drawReview();
        });
        selectAll.setBackground(null); selectAll.setTextSize(14);
        selectBar.addView(selectAll, new LinearLayout.LayoutParams(-2,dp(44)));
        content.addView(selectBar);
        LinearLayout card = card(content); card.setPadding(dp(6),dp(4),dp(8),dp(4));
        boolean first = true;
        for (int i = 0; i < lines.length(); i++) {
            // Excluded lines are left out here and listed in the collapsible section below
            // instead.
            if (excluded(lines.optJSONObject(i))) continue;
            if (!first) card.addView(divider()); first = false; card.addView(orderRow(i));
        }
        TextView tap = text("이름을 누르면 수량·날짜를 고칠 수 있어요.", 12, 0xff7a7070);
        tap.setPadding(dp(4),0,0,dp(8)); content.addView(tap);
        ArrayList<JSONObject> ignored = new ArrayList<>(); boolean staleImported = false;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            if (excluded(line)) ignored.add(line);
            // Set when an already imported product has a line that is not flagged excluded. The
            // repair button below appears only when there is also at least one excluded line.
            if (hasImportedItem(line.optString("id")) && !line.optBoolean("excluded")) staleImported = true;
        }
        if (!ignored.isEmpty()) {
            LinearLayout section = card(content);
            if (staleImported) {
                section.addView(button("기존 제품의 빈 사진·금액 채우기", () -> {
                    // Passes true to saveSelected, which the "채우기" label ties to filling empty
                    // photos and amounts on existing products.
                    ScreenTime.trackTap("repair-order-details"); saveSelected(true);
                }), new LinearLayout.LayoutParams(-1,dp(44))); gap(section, 6);
            }
            listToggle(section, "제외된 상품 " + ignored.size() + "개", showOmitted,
                () -> { showOmitted = !showOmitted; drawReview(); });
            if (showOmitted) for (JSONObject line : ignored) {
                LinearLayout item = column(); item.setPadding(0,dp(4),0,dp(4));
                TextView name = text(line.optString("name"), 14, 0xff1d1b1c); name.setMaxLines(2); item.addView(name);
                item.addView(text(imported(line.optString("id")) ? "이미 추가함" : line.optString("status"), 12, 0xff7a7070));
                section.addView(item);
            }
        }
        LinearLayout info = card(content);
        listToggle(info, "읽어온 정보 안내", showInfo, () -> { showInfo = !showInfo; drawReview(); });
        if (showInfo) info.addView(text("읽은 날짜와 수량을 확인해 주세요. 쇼핑몰 구매내역은 배송완료 상품만 추가할 수 있어요. 네이버 구매확정은 배송완료로 표시해요. 영수증 금액은 문자 인식 결과이며 구매일·상품명·수량을 직접 확인해야 해요. 서로 다른 사진에 같은 상품이 보이면 한 번만 선택하세요.", 12, 0xff7a7070));
        LinearLayout footer = column(); footer.setPadding(0,dp(10),0,dp(10));
        Button save = primary(saving ? "사진과 제품 저장 중…" : selectedCount == 0 ? "제품을 선택하세요" : "선택한 " + selectedCount + "개 추가",
            () -> { ScreenTime.trackTap("save-selected"); saveSelected(false); });
        save.setEnabled(selectedCount > 0 && !saving); footer.addView(save,new LinearLayout.LayoutParams(-1,dp(50)));
        body.addView(footer,new LinearLayout.LayoutParams(-1,-2));
        ((LinearLayout.LayoutParams)footer.getLayoutParams()).leftMargin = 0;
    }

    void listToggle(LinearLayout parent, String title, boolean expanded, Runnable action) {
        LinearLayout toggle = row(); toggle.setMinimumHeight(dp(44)); weighted(toggle, text(title, 15, 0xff1d1b1c));
        ImageView chevron = new ImageView(this); chevron.setImageDrawable(new Ui.Icon("chevron_right", 0xff7a7070, 18));
        chevron.setRotation(expanded ? 90 : 0); toggle.addView(chevron);
        toggle.setClickable(true); toggle.setBackgroundResource(rippleRes());
        toggle.setContentDescription(title + (expanded ? " 접기" : " 펼치기"));
        toggle.setOnClickListener(v -> { ScreenTime.trackTap(title); haptic("light"); action.run(); });
        parent.addView(toggle);
    }

    String lineName(String id) {
        // Linear search by id. An unknown id shows the generic "상품".
        for (int i = 0; i < lines.length(); i++) if (lines.optJSONObject(i).optString("id").equals(id))
            return lines.optJSONObject(i).optString("name"); return "상품";
    }

    View orderRow(int index) {
        JSONObject line = lines.optJSONObject(index); String id = line.optString("id"); boolean keep = selected.contains(id);
        LinearLayout item = row(); item.setPadding(0,dp(6),0,dp(6));
        ImageView check = new ImageView(this); check.setScaleType(ImageView.ScaleType.CENTER); check.setImageDrawable(checkCircle(keep));
        check.setContentDescription(line.optString("name") + " 선택"); check.setSelected(keep);
        check.setOnClickListener(v -> { ScreenTime.trackTap("선택"); haptic("selection");
            // Deselecting always works. Tapping a line that is not ready opens the editor instead
            // of selecting it, and the return skips the redraw.
            if (selected.contains(id)) selected.remove(id); else if (!ready(line)) { editLine(index); return; } else selected.add(id);
            preserveDraft(); drawReview(); });
        item.addView(check, new LinearLayout.LayoutParams(dp(44),dp(52)));
        LinearLayout content = row(); String linePlatform = line.optString("source");
        // Lines from these sources always get a photo slot, even with no stored photo. A
        // placeholder icon stands in when the image URL is null.
        boolean webImages = linePlatform.equals("쿠팡") || linePlatform.equals("컬리") || linePlatform.equals("네이버 쇼핑");
        if (linePhotos.containsKey(id) || webImages) { ImageView photo = new ImageView(this); photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photo.setBackground(bg(0x0f000000,8)); photo.setClipToOutline(true);
            if (!nul(line,"imageURL")) remoteImage(photo, line.optString("imageURL"));
            else { photo.setImageDrawable(new Ui.Icon("photo", 0xff7a7070, 22)); photo.setScaleType(ImageView.ScaleType.CENTER);
                photo.setContentDescription("상품 사진 없음"); }
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(dp(56),dp(56)); pp.rightMargin = dp(10); content.addView(photo,pp); }
        LinearLayout labels = column(); TextView name = text(line.optString("name"),16,0xff1d1b1c); name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END); labels.addView(name);
        // Remaining falls back to the line's quantity, and to 0 when the line has none.
        labels.addView(text((nul(line,"date")?"구매일 확인 필요":line.optString("date")) + " · " + remainingCounts.getOrDefault(id, line.optInt("quantity",0)) + "개 남음",12,0xff7a7070));
        if (nul(line,"imageURL") && webImages) labels.addView(text("사진 주소 미확인 · 저장 후 직접 추가할 수 있어요",11,0xff7a7070));
        String room = lineRooms.getOrDefault(id, "기타");
        labels.addView(text(room.equals("기타") ? "기타 · 분류 확인 필요" : "분류: " + room,12,0xff7a7070));
        labels.addView(text(nul(line,"amount")?"금액 미확인":money(line.optLong("amount")),12,0xff7a7070));
        // The line was imported before, but no matching product exists now, so selecting it adds
        // the product again.
        if (imported(id) && !hasImportedItem(id)) labels.addView(text("이전에 삭제한 제품 · 선택하면 다시 추가해요",12,0xff8b4a5c));
        if (!ready(line)) labels.addView(text(line.optString("status","상태 확인 필요") + " · 정보 확인",12,0xffe08a1e));
        weighted(content,labels); content.setClickable(true); content.setBackgroundResource(rippleRes());
        content.setOnClickListener(v -> { ScreenTime.trackTap("상품 사진"); editLine(index); }); weighted(item,content);
        ImageButton edit = iconButton("chevron_right", line.optString("name")+" 수정", () -> editLine(index));
        edit.setImageDrawable(new Ui.Icon("chevron_right", 0xff7a7070, 16)); item.addView(edit,new LinearLayout.LayoutParams(dp(44),dp(44))); return item;
    }

    GradientDrawable circle(boolean filled) {
        GradientDrawable shape = new GradientDrawable(); shape.setShape(GradientDrawable.OVAL); shape.setSize(dp(25),dp(25));
        if (filled) shape.setColor(0xff8b4a5c); else shape.setStroke(dp(1.5f),0x66000000); return shape;
    }

    Drawable checkCircle(boolean filled) {
        if (!filled) return circle(false); Drawable[] layers = {circle(true), new Ui.Icon("check", 0xffffffff, 17)};
        // Layer 1 is the white check icon, centred on the filled circle.
        LayerDrawable drawable = new LayerDrawable(layers); drawable.setLayerGravity(1, Gravity.CENTER); return drawable;
    }

    void editLine(int index) {
        ScreenTime.trackScreen("import_line_editor"); JSONObject line = lines.optJSONObject(index);
        String id = line.optString("id"); JSONObject draft = new JSONObject();
        // The quantity draft is at least 1, even when the line reads 0. Remaining may stay 0.
        Store.put(draft,"quantity",Math.max(1,line.optInt("quantity",1))); Store.put(draft,"remaining",remainingCounts.getOrDefault(id, line.optInt("quantity",0)));
        LinearLayout form = column(); form.setPadding(dp(20),dp(4),dp(20),0);
        EditText name = input("상품 이름", line.optString("name"), 1); form.addView(name);
        // The value is wrapped in an array so the date picker callback can replace it. Null means
        // no date is set, and it is saved as JSON null.
        final String[][] selectedDate = {{nul(line,"date") ? null : line.optString("date")}};
        Button date = button(selectedDate[0][0] == null ? "구매일 · 날짜 선택" : "구매일 · " + selectedDate[0][0], () -> {});
        date.setOnClickListener(v -> pickDate(selectedDate[0][0] == null ? LocalDate.now() : Store.date(selectedDate[0][0]), true,
            ld -> { selectedDate[0][0] = ld.toString(); date.setText("구매일 · "+selectedDate[0][0]); }));
        form.addView(date, new LinearLayout.LayoutParams(-1,dp(44)));
        EditText price = input("구매 금액(원)", nul(line,"amount") ? "" : String.valueOf(line.optLong("amount")), 2); form.addView(price);
        // Steppers are built while editing points at draft, so "quantity" and "remaining" are
        // stored in draft, which the 완료 handler reads. The previous editing value is restored
        // right after.
        JSONObject old = editing; editing = draft; form.addView(stepper("주문 수량", "개", "quantity",1,9999));
        form.addView(stepper("남은 수량", "개", "remaining",0,9999)); editing = old;
        String[] initialRoom = {lineRooms.getOrDefault(id, "기타")}; List<String> roomChoices = store.rooms();
        // A room missing from the store's list is appended so the picker can show the line's
        // current room.
        if (!roomChoices.contains(initialRoom[0])) roomChoices.add(initialRoom[0]);
        form.addView(picker("분류", roomChoices.toArray(new String[0]), initialRoom[0], selectedRoom -> initialRoom[0] = selectedRoom));
        String[] status = {line.optString("status","상태 확인 필요")};
        form.addView(picker("주문 상태", new String[]{"상태 확인 필요","배송완료","배송중","결제완료","상품준비중","반품완료","취소완료"}, status[0], selected -> status[0] = selected));
        ScrollView scroll = scroller(); scroll.addView(form);
        new AlertDialog.Builder(this).setTitle("제품 정보 수정").setView(scroll).setNegativeButton("취소",null)
            .setPositiveButton("완료",(d,w)->{ ScreenTime.trackTap("완료"); Store.put(line,"name",name.getText().toString().trim()); Store.put(line,"date",selectedDate[0][0]==null?JSONObject.NULL:selectedDate[0][0]);
                // Non-digits are stripped, so "12,000원" becomes 12000. More than 10 digits is
                // replaced before parsing to avoid long overflow, and the result is capped at
                // 1,000,000,000: "99999999999" and "9999999999" both become 1000000000. Empty
                // input stores JSON null.
                String digits = price.getText().toString().replaceAll("\\D",""); Store.put(line,"amount",digits.isEmpty()?JSONObject.NULL:Long.valueOf(Math.min(1_000_000_000L, Long.parseLong(digits.length() > 10 ? "1000000000" : digits))));
                // Remaining is kept outside the line, in remainingCounts, and only quantity goes
                // into the line.
                Store.put(line,"quantity",draft.optInt("quantity")); remainingCounts.put(id,draft.optInt("remaining"));
                // A room counts as hand-edited only when it differs from the stored entry.
                if (!initialRoom[0].equals(lineRooms.get(id))) { lineRooms.put(id, initialRoom[0]); editedRooms.add(id); }
                // Nothing is written to the line until 완료. 취소 leaves the line and the maps
                // unchanged.
                Store.put(line,"status",status[0]); haptic("light"); preserveDraft(); drawReview(); }).show();
    }

    /**
     * Asks for consent first. Only the positive button calls classifyUnknown.
     */
    void askClassify() { ScreenTime.trackTap("classify-unknown");
        new AlertDialog.Builder(this).setTitle("분류할 상품 이름을 Google Gemini로 보낼까요?")
            .setMessage("사진·구매일·금액·주문번호·로그인 정보는 보내지 않아요.")
            .setNegativeButton("취소",null).setPositiveButton("이름만 보내 추천받기",(d,w)->classifyUnknown()).show(); }

}
