package com.welnenex.vanity;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Editor {
  /**
   * 0 shows the purchase list, 1 shows stats.
   */
  int historyMode = 0;
  /**
   * "yyyy-MM", the first 7 characters of today's ISO date.
   */
  String statMonth = LocalDate.now().toString().substring(0, 7);
  String statSource = "전체";



  void shopping() {
    ScreenTime.trackScreen("shopping");
    shell("다시 살 것", null);
    headerRight.addView(iconButton("plus", "추가", () -> {
      JSONObject item = Store.newItem();
      // Items added here start with zero quantity and zero bought, already on the shopping list.
      Store.put(item, "quantity", 0); Store.put(item, "boughtQuantity", 0);
      Store.put(item, "shopping", true);
      openEditor(item, false, false, this::home);
    }), new LinearLayout.LayoutParams(dp(44), dp(44)));
    ScrollView scroll = scroller(); LinearLayout content = column();
    content.setPadding(0, dp(4), 0, dp(24)); scroll.addView(content); body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    ArrayList<JSONObject> items = new ArrayList<>();
    // An item shows if it is flagged for shopping or Store.almostEmpty holds, even when it is not
    // flagged.
    for (JSONObject item : store.items()) if (item.optBoolean("shopping") || Store.almostEmpty(item)) items.add(item);
    if (items.isEmpty()) { content.addView(emptyCard("bag", "다시 살 제품이 없어요", "남은 양이 20% 아래로 내려가면 여기에 모여요.", null)); return; }
    for (JSONObject item : items) {
      LinearLayout card = column(); card.setBackground(bg(-1, 18)); card.setPadding(0, dp(2), 0, dp(12));
      View row = itemRow(item); row.setClickable(true); row.setOnClickListener(v -> openDetail(item)); card.addView(row);
      LinearLayout actionRow = row(); actionRow.setPadding(dp(14), 0, dp(14), 0);
      // The remove button appears only for flagged items, because an almost-empty item is listed
      // without the flag.
      if (item.optBoolean("shopping")) { Button toggle = button("목록에서 빼기", () -> toggleShop(item)); toggle.setTextSize(14); actionRow.addView(toggle, new LinearLayout.LayoutParams(-2, dp(44))); }
      actionRow.addView(fill()); Button restock = primary("샀어요", () -> restockDialog(item)); restock.setTextSize(14); restock.setContentDescription(item.optString("name") + " 샀어요");
      actionRow.addView(restock, new LinearLayout.LayoutParams(-2, dp(44))); card.addView(actionRow);
      swipeToDelete(card, () -> toggleShop(item));
      LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(-1, -2); cardLp.bottomMargin = dp(10); content.addView(card, cardLp);
    }
  }

  void toggleShop(JSONObject item) {
    ScreenTime.trackTap("목록에서 빼기");
    // The stored item is looked up by id and changed. An id that is no longer stored does nothing.
    JSONObject target = store.find("items", item.optString("id")); if (target == null) return;
    Store.put(target, "shopping", !target.optBoolean("shopping"));
    store.upsert("records", Store.copy(target)); haptic("light"); persist(this::home);
  }

  void restockDialog(JSONObject item) {
    ScreenTime.trackTap("restock-"); ScreenTime.trackScreen("restock");
    LinearLayout box = column(); box.setPadding(dp(20), dp(4), dp(20), 0);
    box.addView(bold(item.optString("name"), 16, -14869732)); gap(box, 6);
    box.addView(bold("산 수량", 14, -8753040));
    JSONObject draft = new JSONObject(); Store.put(draft, "n", 1);
    // stepper는 editing 객체를 편집하므로 잠시 바꿔 끼운 뒤 되돌림
    JSONObject savedContext = editing; editing = draft;
    // The count ranges from 1 to 9999 and starts at 1 from draft.
    View qty = stepper("", item.optString("unit", "개"), "n", 1, 9999); editing = savedContext; box.addView(qty);
    new AlertDialog.Builder(this).setTitle("샀어요").setView(box)
      .setNegativeButton("취소", null).setPositiveButton("저장", (d, w) -> {
        ScreenTime.trackTap("restock-save");
        store.restock(item.optString("id"), draft.optInt("n", 1)); haptic("success"); persist(this::home);
      }).show();
  }

  List<JSONObject> purchaseRecords() {
    LinkedHashMap<String, JSONObject> latest = new LinkedHashMap<>();
    JSONArray records = store.list("records");
    for (int i = 0; i < records.length(); i++) {
      JSONObject record = records.optJSONObject(i);
      // Records with no bought quantity are not purchases and are skipped.
      if (record == null || record.optInt("boughtQuantity") <= 0) continue;
      // 다시 가져온 같은 주문은 원래 sourceKey 기준으로 하나로 묶고, 가장 최근 구매만 남김
      String key = record.optString("sourceKey").isEmpty() ? record.optString("id") : record.optString("sourceKey").split("::reimport:")[0];
      JSONObject seen = latest.get(key);
      // Dates compare as strings, which orders correctly only for yyyy-MM-dd text. On equal dates
      // the record seen first is kept.
      if (seen == null || record.optString("purchased").compareTo(seen.optString("purchased")) > 0) latest.put(key, record);
    }
    return new ArrayList<>(latest.values());
  }

  /**
   * Korean grouping, e.g. 12345 becomes "12,345원".
   */
  static String money(long amount) { return String.format(Locale.KOREA, "%,d원", amount); }

  void history() {
    ScreenTime.trackScreen(historyMode == 0 ? "history" : "stats"); shell("", null);
    String[] modeLabels = {"구매 내역", "통계"};
    LinearLayout modeTabs = segmented(modeLabels, historyMode, index -> { historyMode = index; home(); });
    header.addView(modeTabs, new FrameLayout.LayoutParams(dp(220), dp(38), Gravity.CENTER));
    headerRight.addView(iconButton("download", "쿠팡 구매내역 가져오기", () -> connections(this::home)), new LinearLayout.LayoutParams(dp(44), dp(44)));
    ScrollView scroll = scroller(); LinearLayout content = column();
    content.setPadding(0, dp(8), 0, dp(24)); scroll.addView(content); body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    if (historyMode == 1) { stats(content); return; }
    List<JSONObject> purchases = purchaseRecords();
    if (purchases.isEmpty()) { content.addView(emptyCard("clock", "아직 구매 기록이 없어요", "제품을 추가하면 산 날짜와 가격을 함께 기억해요.", null)); return; }
    // Reverse string order puts the newest month first.
    TreeMap<String, List<JSONObject>> byMonth = new TreeMap<>(Comparator.reverseOrder());
    // The month key is the first 7 characters of purchased (yyyy-MM). A record with no purchased
    // value falls under "0000-00".
    for (JSONObject purchase : purchases) byMonth.computeIfAbsent(purchase.optString("purchased", "0000-00").substring(0, 7), key -> new ArrayList<>()).add(purchase);
    for (Map.Entry<String, List<JSONObject>> section : byMonth.entrySet()) {
      section(content, section.getKey().replace("-", "년 ") + "월");
      LinearLayout card = card(content); List<JSONObject> monthly = section.getValue();
      monthly.sort((a, b) -> b.optString("purchased").compareTo(a.optString("purchased")));
      for (int i = 0; i < monthly.size(); i++) {
        // A purchase whose item is gone from items is labelled "지운 제품" and gets no click handler.
        JSONObject purchase = monthly.get(i); boolean active = store.find("items", purchase.optString("id")) != null;
        LinearLayout row = row(); row.setGravity(Gravity.TOP); row.setPadding(0, dp(8), 0, dp(8));
        LocalDate date = Store.date(purchase.optString("purchased")); TextView day = bold(date == null ? "" : date.getDayOfMonth() + "일", 14, -7648676); day.setMinWidth(dp(40)); row.addView(day);
        LinearLayout copy = column(); copy.addView(bold(purchase.optString("name"), 16, -14869732));
        copy.addView(text(purchase.optInt("boughtQuantity") + purchase.optString("unit", "개") + " · " + purchase.optString("source") + (purchase.has("purchaseAmount") ? " · " + money(purchase.optLong("purchaseAmount")) : "") + (active ? "" : " · 지운 제품"), 12, -8753040));
        weighted(row, copy);
        if (active) { row.setClickable(true); row.setBackgroundResource(rippleRes()); row.setOnClickListener(v -> { ScreenTime.trackTap("·"); openDetail(purchase); }); }
        // The divider goes only between rows, never after the last one.
        card.addView(row); if (i < monthly.size() - 1) card.addView(divider());
      }
    }
  }



  LinearLayout segmented(String[] labels, int selected, Consumer<Integer> choose) {
    LinearLayout tabs = row(); tabs.setBackground(bg(0x14000000, 10)); tabs.setPadding(dp(2), dp(2), dp(2), dp(2));
    for (int i = 0; i < labels.length; i++) { final int index = i;
      TextView tab = text(labels[i], 14, i == selected ? -14869732 : -8753040); tab.setGravity(Gravity.CENTER);
      if (i == selected) { tab.setTypeface(Typeface.DEFAULT_BOLD); tab.setBackground(bg(-1, 8)); }
      tab.setClickable(true); tab.setSelected(i == selected);
      // Tapping the selected tab does nothing, so there is no rebuild or tap event.
      tab.setOnClickListener(v -> { if (index == selected) return; ScreenTime.trackTap(labels[index]); haptic("selection"); choose.accept(index); });
      tabs.addView(tab, new LinearLayout.LayoutParams(0, -1, 1));
    }
    return tabs;
  }

  void stats(LinearLayout content) {
    List<JSONObject> purchases = purchaseRecords();
    TreeSet<String> sources = new TreeSet<>(); TreeSet<String> months = new TreeSet<>(Comparator.reverseOrder());
    // The current month is always offered, even when it has no purchases.
    months.add(LocalDate.now().toString().substring(0, 7));
    for (JSONObject purchase : purchases) { sources.add(purchase.optString("source")); months.add(purchase.optString("purchased", "0000-00").substring(0, 7)); }
    ArrayList<String> sourceFilters = new ArrayList<>(Arrays.asList("전체", "쿠팡", "컬리", "직접 입력"));
    // The fixed filters come first. Any other source follows in alphabetical order from the
    // TreeSet, with no duplicates.
    for (String source : sources) if (!sourceFilters.contains(source)) sourceFilters.add(source);
    ArrayList<JSONObject> scoped = new ArrayList<>();
    for (JSONObject purchase : purchases) if (statSource.equals("전체") || purchase.optString("source").equals(statSource)) scoped.add(purchase);
    ArrayList<JSONObject> monthly = new ArrayList<>();
    for (JSONObject purchase : scoped) if (purchase.optString("purchased").startsWith(statMonth)) monthly.add(purchase);
    LinearLayout filterCard = card(content); LinearLayout filters = row();
    Button monthButton = button(statMonth.replace("-", "년 ") + "월", () -> {}); monthButton.setBackground(null); monthButton.setPadding(0, 0, 0, 0); label(monthButton, "unfold", statMonth.replace("-", "년 ") + "월", 16, true);
    // The month is read back from the menu title by undoing the label format, "yyyy년 MM월" back to
    // "yyyy-MM". The label at 157 and this parse must change together.
    monthButton.setOnClickListener(view -> { ScreenTime.trackTap("stats-month"); PopupMenu menu = new PopupMenu(this, view); for (String value : months) menu.getMenu().add(value.replace("-", "년 ") + "월"); menu.setOnMenuItemClickListener(item -> { statMonth = item.getTitle().toString().replace("년 ", "-").replace("월", ""); haptic("selection"); home(); return true; }); menu.show(); });
    filters.addView(monthButton); filters.addView(fill());
    Button sourceButton = button(statSource, () -> {}); sourceButton.setBackground(null); sourceButton.setPadding(0, 0, 0, 0); label(sourceButton, "unfold", statSource, 16, true);
    sourceButton.setContentDescription("구매처 " + statSource);
    // The "✓ " mark on the current choice is stripped so statSource matches a raw source value
    // again.
    sourceButton.setOnClickListener(view -> { ScreenTime.trackTap("stats-source"); PopupMenu menu = new PopupMenu(this, view); for (String value : sourceFilters) menu.getMenu().add((value.equals(statSource) ? "✓ " : "") + value); menu.setOnMenuItemClickListener(item -> { statSource = item.getTitle().toString().replace("✓ ", ""); haptic("selection"); home(); return true; }); menu.show(); });
    filters.addView(sourceButton); filterCard.addView(filters);
    // Unpriced purchases stay out of the total and are counted separately, so the note below can
    // report them.
    long total = 0; int unpriced = 0; for (JSONObject purchase : monthly) { if (purchase.has("purchaseAmount")) total += purchase.optLong("purchaseAmount"); else unpriced++; }
    section(content, "선택한 달의 구매 · " + statSource); LinearLayout summary = card(content);
    summary.addView(text(unpriced > 0 ? "확인된 구매 금액" : "구매 금액", 14, -8753040));
    // "금액 미확인" replaces the total only when every purchase that month is unpriced. An empty month
    // shows 0원.
    summary.addView(bold(!monthly.isEmpty() && unpriced == monthly.size() ? "금액 미확인" : money(total), 28, -7648676));
    summary.addView(text("상품 " + monthly.size() + "건 · " + (quantities(monthly).isEmpty() ? "구매 기록 없음" : quantities(monthly)), 15, -14869732));
    if (unpriced > 0) summary.addView(text("금액 미확인 " + unpriced + "건은 합계에서 제외했어요.", 12, -8753040));

    section(content, "월별 구매 금액 · " + statSource); LinearLayout chartCard = card(content);
    // The chart covers six months ending at statMonth, oldest first: labels[0] is statMonth minus
    // 5 months and labels[5] is statMonth.
    LocalDate month = LocalDate.parse(statMonth + "-01"); String[] labels = new String[6]; long[] totals = new long[6]; int[] counts = new int[6];
    for (int i = 0; i < 6; i++) { labels[i] = month.minusMonths(5 - i).toString().substring(0, 7);
      // This uses scoped, not monthly, so every chart month follows the source filter. An unpriced
      // purchase adds to the count and adds 0 to the total, because optLong falls back to 0.
      for (JSONObject purchase : scoped) if (purchase.optString("purchased").startsWith(labels[i])) { counts[i]++; totals[i] += purchase.optLong("purchaseAmount"); } }
    chartCard.addView(new Bars(labels, totals, counts), new LinearLayout.LayoutParams(-1, dp(190)));
    chartCard.addView(text("금액이 확인된 상품의 표시 금액을 합산했어요.", 12, -8753040));

    section(content, "자주 산 제품"); LinearLayout rankingCard = card(content);
    LinkedHashMap<String, List<JSONObject>> grouped = new LinkedHashMap<>();
    // The key is the trimmed, lower-cased name, so "Soap " and "soap" count as one product. The
    // row shows the first record's name.
    for (JSONObject purchase : monthly) grouped.computeIfAbsent(purchase.optString("name").trim().toLowerCase(Locale.ROOT), key -> new ArrayList<>()).add(purchase);
    // Groups are ordered by purchase count, most first. Equal counts fall back to the first
    // record's name in ascending order.
    ArrayList<List<JSONObject>> ranking = new ArrayList<>(grouped.values()); ranking.sort((a, b) -> a.size() == b.size() ? a.get(0).optString("name").compareTo(b.get(0).optString("name")) : b.size() - a.size());
    if (ranking.isEmpty()) rankingCard.addView(text("선택한 달에 해당 구매처의 구매 기록이 없어요.", 15, -8753040));
    // Only the top 10 groups are shown.
    for (int i = 0; i < Math.min(10, ranking.size()); i++) { List<JSONObject> group = ranking.get(i); LinearLayout r = row(); r.setGravity(Gravity.TOP); r.setPadding(0, dp(6), 0, dp(6));
      TextView rank = bold(String.valueOf(i + 1), 15, -7648676); rank.setMinWidth(dp(24)); r.addView(rank);
      LinearLayout copy = column(); copy.addView(bold(group.get(0).optString("name"), 16, -14869732));
      long amount = 0; int unpricedItems = 0; for (JSONObject item : group) { if (item.has("purchaseAmount")) amount += item.optLong("purchaseAmount"); else unpricedItems++; }
      copy.addView(text(quantities(group) + " · " + (unpricedItems == group.size() ? "금액 미확인" : money(amount)), 12, -8753040)); weighted(r, copy);
      r.addView(text(group.size() + "건", 15, -14869732)); rankingCard.addView(r); }

    section(content, "분류별 구매"); LinearLayout roomCard = card(content);
    // Built-in rooms keep their fixed order. Rooms found only in purchases are appended in the
    // order they first appear.
    ArrayList<String> rooms = new ArrayList<>(Arrays.asList(Store.BUILTIN_ROOMS));
    for (JSONObject purchase : monthly) if (!rooms.contains(purchase.optString("room"))) rooms.add(purchase.optString("room"));
    boolean hasRooms = false;
    for (String room : rooms) {
      ArrayList<JSONObject> roomItems = new ArrayList<>(); for (JSONObject purchase : monthly) if (purchase.optString("room").equals(room)) roomItems.add(purchase);
      if (roomItems.isEmpty()) continue; hasRooms = true; LinearLayout r = row(); r.setMinimumHeight(dp(48)); weighted(r, text(room, 16, -14869732));
      LinearLayout tail = column(); tail.setGravity(Gravity.END); TextView count = text(roomItems.size() + "건", 15, -14869732); count.setGravity(Gravity.END); tail.addView(count);
      // The total shows as soon as any purchase in the room is priced. Unpriced ones add nothing.
      long roomTotal = 0; boolean roomPriced = false; for (JSONObject purchase : roomItems) if (purchase.has("purchaseAmount")) { roomPriced = true; roomTotal += purchase.optLong("purchaseAmount"); }
      tail.addView(text(roomPriced ? money(roomTotal) : "금액 미확인", 12, -8753040)); r.addView(tail); roomCard.addView(r); }
    // With no room matching a purchase, the card is hidden rather than left empty.
    if (!hasRooms) roomCard.setVisibility(View.GONE);
    TextView note = text("저장한 구매 기록을 기준으로 하며 삭제한 제품도 포함하고, 휴지통에서 영구 삭제한 것만 빠져요. 삭제 후 다시 가져온 같은 주문은 한 번만 세요. 상품 1건은 주문 전체가 아닌 상품 한 줄이에요. 할인·배송비·반품으로 실제 지출과 다를 수 있어요.", 12, -8753040);
    note.setPadding(dp(4), dp(4), dp(4), 0); content.addView(note);
  }

}
