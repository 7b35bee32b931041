package com.welnenex.vanity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Editor {
    int tab = 0; // 0 화장대, 1 다시 살 것, 2 구매 기록, 3 피부 기록
    String roomFilter = null;
    String query = "";
    boolean lowOnly = false;
    int historyMode = 0;

    static final String[][] SHOPS = {
        {"coupang", "쿠팡", "https://mc.coupang.com/ssr/desktop/order/list"},
        {"kurly", "컬리", "https://www.kurly.com/mypage/order"},
        {"naver", "네이버 쇼핑", "https://order.pay.naver.com/home"},
    };
    static final String[] SCOPES = {"오늘", "최근 7일", "기간 선택", "최근 10일", "상품 10개", "상품 30개", "상품 50개", "상품 100개", "불러온 목록"};
    String shopId;
    WebView web;
    boolean pageBusy, pageUnavailable;
    int bottomWaits;
    int pageNumber;
    /**
     * The first seven characters of an ISO yyyy-MM-dd date give the yyyy-MM month.
     */
    String statMonth = LocalDate.now().toString().substring(0, 7);
    String statSource = "전체";
    /**
     * The default matches one of the SCOPES entries.
     */
    String readScope = "최근 10일";
    LocalDate periodStart = LocalDate.now(), periodEnd = LocalDate.now();
    TextView webStatus;
    Button readButton, scopeButton, periodButton;
    ProgressBar webBusy;
    boolean reading, saving;
    long readStarted;
    int readRun = 0;
    int step;
    int unreadable;
    String carryDate;
    boolean showInfo;
    boolean showOmitted;

    // 담는 중(대기열)
    JSONArray lines = null;
    final Set<String> selected = new HashSet<>();
    final Map<String, String> lineRooms = new HashMap<>();
    final Map<String, String> linePhotos = new HashMap<>();
    final Map<String, Integer> remainingCounts = new HashMap<>();
    final Set<String> editedRooms = new HashSet<>();
    JSONArray categoryAdvice = new JSONArray();
    String categoryError;
    boolean classifying;
    Batch batch = null;
    String lastDraft = null;

    String importKind = "종이 영수증";
    int importRun = 0;
    String importProgress = "";
    String importFailure;
    boolean importing;

    Runnable reviewBack;
    String reviewMessage;
    String reviewShop;

    Update update;

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        ScreenTime.init(this);
        getWindow().setStatusBarColor(0xFFF8F4F2);
        getWindow().setNavigationBarColor(0xFFFFFFFF);
        // 피사체 분리 모델을 미리 받아 둔다
        ModuleInstall.getClient(this).deferredInstall(
                SubjectSegmentation.getClient(new SubjectSegmenterOptions.Builder()
                        .enableForegroundBitmap().build()));
        store = new Store(this);
        // When the store cannot be opened, onCreate stops here, so the back callback, reminders
        // and update are never set up. That is why onResume and onDestroy check update for null.
        if (!store.healthy) {
            new AlertDialog.Builder(this).setTitle("저장 자료를 열지 못했어요")
                    .setMessage("기존 파일을 보존했어요. 앱을 삭제하지 말고 자료 복구를 요청해 주세요.")
                    .setCancelable(false).setPositiveButton("닫기", (a, b) -> finish()).show();
            return;
        }
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // With no screen-level back action, the task goes to the background instead of
                // finishing the activity.
                if (backAction != null) backAction.run();
                else moveTaskToBack(true);
            }
        });
        ReminderReceiver.schedule(this);
        update = new Update(this);
        home();
        handleShare(getIntent());
    }
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); handleShare(i); }
    @Override protected void onResume() {
        super.onResume();
        // This array is indexed by tab, so its order must follow the tab numbering and tab must
        // stay within 0 to 3.
        ScreenTime.trackScreen(new String[]{"shelf", "shopping", "history", "skin_log"}[tab]);
        if (update != null) update.check(false);
    }
    @Override protected void onDestroy() { if (update != null) update.close(); super.onDestroy(); }

    SharedPreferences prefs() { return getSharedPreferences("prefs", MODE_PRIVATE); }

    @Override
    void home() {
        // The back action and the item being edited are cleared before a screen is rebuilt, so an
        // old screen's handler cannot run on the new one.
        backAction = null; editing = null;
        if (tab == 0) {
            if (prefs().getBoolean("vanity-list-mode", false)) inventory();
            else shelf();
        }
        else if (tab == 1) shopping(); else if (tab == 2) history(); else skinLog();
        // home is only reached after update has been created in onCreate.
        tabBar(); update.attach();
    }
    void tabBar() {
        LinearLayout bar = row();
        bar.setBackgroundColor(0xFFFFFFFF); bar.setElevation(dp(4));
        String[][] tabs = {{"half", "화장대"}, {"bag_fill", "다시 살 것"}, {"clock_fill", "구매 기록"}, {"face", "피부 기록"}};
        for (int i = 0; i < 4; i++) {
            LinearLayout btn = column(); btn.setGravity(Gravity.CENTER);
            int color = i == tab ? 0xFF8B4A5C : 0xFF1D1B1C;
            ImageView icon = new ImageView(this);
            icon.setImageDrawable(new Ui.Icon(tabs[i][0], color, 24));
            btn.addView(icon);
            TextView label = text(tabs[i][1], 11, color);
            if (i == tab) label.setTypeface(Typeface.DEFAULT_BOLD);
            btn.addView(label);
            btn.setClickable(true); btn.setBackgroundResource(rippleRes());
            btn.setContentDescription(tabs[i][1]);
            btn.setSelected(i == tab);
            int idx = i;
            btn.setOnClickListener(v -> {
                // Tapping the current tab neither logs nor rebuilds.
                if (idx == tab) return;
                ScreenTime.trackTap("tab_" + new String[]{"vanity", "shopping", "history", "skin_log"}[idx]);
                haptic("selection");
                tab = idx; home();
            });
            // Zero width with weight 1 splits the bar into four equal parts.
            bar.addView(btn, new LinearLayout.LayoutParams(0, dp(58), 1));
        }
        root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        bottomBar = bar;
        // Insets are requested again so the newly added bar is laid out with them.
        root.requestApplyInsets();
    }
    void shelf() {
        ScreenTime.trackScreen("shelf");
        shell("내 화장대", null);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFF5EDE8, 0xFFEFE3DC}));
        getWindow().setStatusBarColor(0xFFF5EDE8);
        headerLeft.addView(iconButton("trash", "휴지통", this::trashScreen),
                new LinearLayout.LayoutParams(dp(44), dp(44)));
        headerLeft.addView(iconButton("backup", "백업", this::backupScreen),
                new LinearLayout.LayoutParams(dp(44), dp(44)));
        // The list-mode flag is saved first, so the home call that follows picks inventory.
        headerRight.addView(iconButton("list", "목록으로 보기", () -> {
            prefs().edit().putBoolean("vanity-list-mode", true).apply(); home();
        }), new LinearLayout.LayoutParams(dp(44), dp(44)));
        headerRight.addView(iconButton("plus", "제품 추가", () -> addSheet(null)),
                new LinearLayout.LayoutParams(dp(44), dp(44)));
        body.setPadding(0, 0, 0, 0);
        ScrollView scroll = scroller();
        LinearLayout col = column();
        col.setPadding(0, dp(4), 0, dp(24));
        scroll.addView(col);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1, -2);
        mp.leftMargin = mp.rightMargin = dp(34);
        col.addView(mirror(), mp);

        // 제품이 있는 보관장소만, 버릴 날이 빠른 제품이 앞으로
        List<JSONObject> keep = new ArrayList<>();
        // Items with no quantity read as 0 and are left off the shelf.
        for (JSONObject it : store.items()) if (it.optInt("quantity") > 0) keep.add(it);
        // Built-in rooms keep their fixed order. Other rooms follow once each, sorted by the
        // TreeSet. An item without a room falls under the empty name.
        List<String> rooms = new ArrayList<>(Arrays.asList(Store.BUILTIN_ROOMS));
        TreeSet<String> extra = new TreeSet<>();
        for (JSONObject it : keep) if (!rooms.contains(it.optString("room"))) extra.add(it.optString("room"));
        rooms.addAll(extra);

        boolean any = false;
        for (String room : rooms) {
            List<JSONObject> group = new ArrayList<>();
            for (JSONObject it : keep) if (it.optString("room").equals(room)) group.add(it);
            // Rooms with no items, built-in ones included, are not drawn.
            if (group.isEmpty()) continue;
            // Items without a discard date sort last through LocalDate.MAX.
            group.sort(Comparator.comparing(
                    (JSONObject i) -> Store.discardDate(i) == null ? LocalDate.MAX : Store.discardDate(i)));
            col.addView(shelfRow(room, group));
            any = true;
        }
        if (!any) {
            LinearLayout floor = column(); // 빈 화장대
            floor.setPadding(0, dp(14), 0, 0);
            floor.addView(new View(this), new LinearLayout.LayoutParams(-1, dp(90)));
            LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(-1, dp(12));
            pl.leftMargin = pl.rightMargin = dp(10);
            floor.addView(plank(), pl);
            Button add = iconText("plus", "첫 화장품 올려두기", () -> addSheet(null), true);
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, dp(50));
            ap.setMargins(dp(20), dp(20), dp(20), dp(20));
            floor.addView(add, ap);
            col.addView(floor);
        }
    }

    View mirror() {
        // This counts every stored item, not only those with quantity above zero. One item can
        // count as both soon and empty, so the total can exceed the item count.
        int soon = 0, empty = 0;
        for (JSONObject it : store.items()) {
            Integer d = Store.discardDaysLeft(it);
            // A missing discard date becomes 99, so it never counts as soon. Past dates are
            // negative and do count.
            if ((d == null ? 99 : d) <= 14) soon++;
            if (Store.almostEmpty(it)) empty++;
        }
        LinearLayout m = column();
        m.setGravity(Gravity.CENTER_HORIZONTAL);
        // 위쪽 모서리는 큰 반경, 아래쪽은 둥근 사각
        m.setPadding(dp(12), dp(34), dp(12), dp(20));
        m.setMinimumHeight(dp(150));
        float big = dp(120), round = dp(18);
        GradientDrawable face = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFFFFFFFF, 0xFFEDF2F6, 0xFFF7FAFC});
        // Radii go in x,y pairs: top-left, top-right, bottom-right, bottom-left. So the first four
        // values shape the top corners and the last four the bottom.
        face.setCornerRadii(new float[]{big, big, big, big, round, round, round, round});
        face.setStroke(dp(7), 0xFFE2C9A8);
        m.setBackground(face);
        m.setElevation(dp(3));

        LinearLayout studs = row();
        for (int i = 0; i < 3; i++) {
            View v = new View(this);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL); dot.setColor(0xFFFFE6A6);
            v.setBackground(dot); v.setElevation(dp(2));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(8), dp(8));
            lp.leftMargin = lp.rightMargin = dp(5);
            studs.addView(v, lp);
        }
        m.addView(studs);
        gap(m, 8);
        m.addView(text("오늘 확인할 것", 15, 0xFF7A7070));
        gap(m, 6);
        int total = soon + empty;
        if (total == 0) m.addView(bold("모두 넉넉해요", 15, 0xFF1D1B1C));
        else {
            if (soon > 0) m.addView(countLine(soon, " 버릴 날이 2주 안"));
            if (empty > 0) m.addView(countLine(empty, " 거의 다 씀"));
        }
        String desc = "오늘 확인할 것, " + (total == 0 ? "모두 넉넉해요"
                : (soon > 0 ? soon + "개 버릴 날이 2주 안 " : "") + (empty > 0 ? empty + "개 거의 다 씀" : ""));
        m.setContentDescription(desc);
        m.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        return m;
    }

    TextView countLine(int n, String tail) { // 숫자와 "개"만 강조
        SpannableString s = new SpannableString(n + "개" + tail);
        // The span covers the digits plus the one-character "개". For example, n = 12 gives w = 3,
        // which covers "12개".
        int w = String.valueOf(n).length() + 1;
        s.setSpan(new ForegroundColorSpan(0xFFBF382B), 0, w, 0);
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, w, 0);
        TextView t = text("", 15, 0xFF1D1B1C);
        t.setText(s);
        return t;
    }

    View plank() {
        View p = new View(this);
        GradientDrawable wood = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFE6C7A4, 0xFFC79A6C});
        wood.setCornerRadius(dp(3));
        p.setBackground(wood);
        p.setElevation(dp(5));
        return p;
    }

    View shelfRow(String room, List<JSONObject> items) {
        LinearLayout row = column();
        row.setPadding(0, dp(14), 0, 0);
        TextView label = bold(room, 14, 0xFF6B595C); // 보관장소 이름
        label.setPadding(dp(20), 0, 0, dp(4));
        row.addView(label);
        // 제품이 많으면 옆으로 넘긴다
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setClipChildren(false); hs.setClipToPadding(false); // 그림자가 잘리지 않게

        FrameLayout stack = new FrameLayout(this);
        // The minimum width makes a short shelf still span the screen.
        stack.setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
        stack.setClipChildren(false);
        // A row is at least the screen width, otherwise 76dp per item plus 28dp for the 14dp
        // padding on each side. For example, 5 items gives dp(5*76+28) = dp(408).
        int shelfW = Math.max(getResources().getDisplayMetrics().widthPixels,
                dp(items.size() * 76 + 28));
        // The plank is 20dp narrower than the row and shifted 10dp, which leaves a 10dp inset on
        // each side.
        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(shelfW - dp(20), dp(12));
        // The 104dp top margin equals the bottleH of 104 passed below, so the plank sits at the
        // base of the bottles. Keep the two values equal.
        pl.topMargin = dp(104); pl.leftMargin = dp(10);
        stack.addView(plank(), pl); // 선반

        LinearLayout bottles = row();
        bottles.setGravity(Gravity.TOP);
        bottles.setPadding(dp(14), 0, dp(14), dp(8));
        for (JSONObject it : items)
            bottles.addView(shelfItem(it, 104), new LinearLayout.LayoutParams(dp(76), -2));
        stack.addView(bottles, new FrameLayout.LayoutParams(-2, -2));
        hs.addView(stack);
        row.addView(hs);
        return row;
    }

    View shelfItem(JSONObject item, int bottleH) {
        LinearLayout col = column();
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout holder = new FrameLayout(this);
        holder.setClipChildren(false);
        if (!item.optString("photo").isEmpty()) {
            ImageView cutout = new ImageView(this);
            cutout.setScaleType(ImageView.ScaleType.FIT_END);
            cutout.setAdjustViewBounds(true);
            cutout.setMaxWidth(dp(62));
            cutout.setMaxHeight(dp(bottleH - 10));
            cutout.setElevation(dp(1.5f));
            loadImage(cutout, item.optString("photo"), 300);
            holder.addView(cutout, new FrameLayout.LayoutParams(
                    dp(62), dp(bottleH - 10), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        } else { // 사진이 없는 제품은 보틀 그림으로
            BottleView bottle = new BottleView(this);
            holder.addView(bottle.set(item), new FrameLayout.LayoutParams(
                    dp(72), dp(bottleH - 14), Gravity.BOTTOM));
        }
        // 뱃지: 30일 안이면 D 숫자, 거의 다 쓴 제품은 남은 % 표시
        Integer dl = Store.discardDaysLeft(item);
        String badge = null;
        // A discard date within 30 days, including a past one, takes priority over the
        // almost-empty badge. A negative count shows as expired, and zero shows as D-0.
        if (dl != null && dl <= 30) {
            badge = dl < 0 ? "기한 지남" : "D-" + dl;
        } else if (Store.almostEmpty(item)) { badge = item.optInt("remaining") + "%"; }
        if (badge != null) {
            // Red means 14 days or less, or almost empty. Orange is left for 15 to 30 days. A
            // missing date counts as 99, so it is never urgent.
            boolean urgent = (dl == null ? 99 : dl) <= 14 || Store.almostEmpty(item);
            TextView tag = bold(badge, 11, 0xFFFFFFFF);
            tag.setBackground(bg(urgent ? 0xFFBF382B : 0xFFE08A1E, 10));
            tag.setPadding(dp(6), dp(1), dp(6), dp(1));
            FrameLayout.LayoutParams tagParams = new FrameLayout.LayoutParams(
                    -2, -2, Gravity.TOP | Gravity.END);
            // The negative margin pushes the tag 2dp past the holder's edge. The holder does not
            // clip children, so the tag stays visible.
            tagParams.topMargin = dp(6); tagParams.rightMargin = -dp(2);
            holder.addView(tag, tagParams);
        }
        col.addView(holder, new LinearLayout.LayoutParams(dp(72), dp(bottleH)));
        col.addView(new View(this), new LinearLayout.LayoutParams(1, dp(14)));
        TextView nm = text(item.optString("name"), 11, 0xFF6B595C);
        nm.setMaxLines(1); nm.setEllipsize(TextUtils.TruncateAt.END); nm.setGravity(Gravity.CENTER);
        col.addView(nm, new LinearLayout.LayoutParams(dp(68), -2));
        col.setClickable(true); col.setBackgroundResource(rippleRes());
        // An empty badge or brand would leave a space at the ends, and trim removes it.
        col.setContentDescription(String.join(" ", item.optString("brand"),
                item.optString("name"), badge == null ? "" : badge).trim());
        col.setOnClickListener(v -> { ScreenTime.trackTap("shelf-"); haptic("light"); openDetail(item); });
        return col;
    }
    void openDetail(JSONObject item) {
        // The item is looked up again by id, so the editor gets the stored copy rather than the
        // object captured when the shelf was drawn. If the item is gone, the tap does nothing.
        JSONObject cur = store.find("items", item.optString("id"));
        if (cur != null) openEditor(cur, true, false, this::home);
    }
}
