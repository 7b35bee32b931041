/*
 * Runs the app's single activity. It has four tabs: shelf or list, re-buy list, purchase history
 * with statistics, and skin notes. Each tab and the screens it opens is drawn by a method that
 * calls shell(), fills body and sets backAction, which decides where back goes. Product data lives
 * in store, and most changes are followed by persist with the screen to redraw. Purchases arrive
 * through two pipelines that both end in review(): an in-app shop browser that runs ReadOrders.js
 * one screen at a time into a Batch, and a photo import that reads receipts or order captures
 * either on the device or through Api.request. In review the user picks and edits lines, and
 * accept or fillDetails write them to items and records, while unfinished reviews stay in
 * orderDrafts per shop; the counters readRun and importRun tag each asynchronous run so callbacks
 * of a cancelled or replaced run return without touching state.
 */
package com.welnenex.vanity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions;
import java.io.ByteArrayOutputStream;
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
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.ToDoubleFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Every screen is rebuilt from scratch, so the state a screen needs across redraws is kept in the
 * fields below rather than in its views.
 */
public class MainActivity extends Editor {
    /**
     * Indexes fixed four-element arrays in onResume and tabBar, so it must stay within 0..3;
     * home() draws skinLog for any value other than 0, 1 and 2.
     */
    int tab = 0; // 0 화장대, 1 다시 살 것, 2 구매 기록, 3 피부 기록
    /**
     * null shows every room. A room chip sets it to that room, tapping the same chip again clears
     * it, and it is cleared when its custom room is removed.
     */
    String roomFilter = null;
    /**
     * Trimmed search text. It survives redraws, so returning to the list restores the filter; it
     * is matched without regard to case against name, brand and ingredients.
     */
    String query = "";
    /**
     * When true, the list keeps only items for which store.needsBuying is true; the 전체 chip resets
     * it together with roomFilter.
     */
    boolean lowOnly = false;

    /**
     * Each row is {id, label, order-list URL}. Rows are also used by index: SHOPS[0] is the
     * fallback of shopById and gets the first shop card, and SHOPS[2] gets the second card. The id
     * forms the prefs key shop-connection-<id> and the orderDrafts key.
     */
    static final String[][] SHOPS = {
        {"coupang", "쿠팡", "https://mc.coupang.com/ssr/desktop/order/list"},
        {"kurly", "컬리", "https://www.kurly.com/mypage/order"},
        {"naver", "네이버 쇼핑", "https://order.pay.naver.com/home"},
    };
    /**
     * The labels double as behaviour: scopeDays, scopeLimit, scopeTime and scopeScreens parse
     * these exact strings, so renaming one changes how a read is bounded. 불러온 목록 reads the loaded
     * page once without scrolling.
     */
    static final String[] SCOPES = {"오늘", "최근 7일", "기간 선택", "최근 10일", "상품 10개", "상품 30개", "상품 50개", "상품 100개", "불러온 목록"};
    /**
     * Shop open in the browser. The WebViewClient, the connection-state writes in readStep and
     * pollNext, and preserveRead, which uses it as the orderDrafts key, all read it.
     */
    String shopId;
    WebView web;
    /**
     * Set by the WebViewClient. pageBusy is true between page start and finish; pageUnavailable is
     * true when the finished page's text matches a not-found phrase. startRead refuses to begin
     * while either is true.
     */
    boolean pageBusy, pageUnavailable;
    /**
     * Counts consecutive scroll attempts that moved the page by 2px or less; three in a row are
     * taken as the end of the loaded list.
     */
    int bottomWaits;
    /**
     * Pages advanced in the current read. A next page is followed only for the naver shop and only
     * while this is below 20.
     */
    int pageNumber;
    /**
     * yyyy-MM, the first seven characters of an ISO date. This lets stats match purchased dates
     * with startsWith, and Bars compares it with its month keys.
     */
    String statMonth = LocalDate.now().toString().substring(0, 7);
    String statSource = "전체";
    String readScope = "최근 10일";
    /**
     * Used only by the 기간 선택 scope. choosePeriod keeps periodEnd no earlier than periodStart, and
     * Batch reads both when a read starts.
     */
    LocalDate periodStart = LocalDate.now(), periodEnd = LocalDate.now();
    TextView webStatus;
    Button readButton, scopeButton, periodButton;
    ProgressBar webBusy;
    /**
     * reading is true from startRead until finishRead or cancelRead. saving blocks back
     * navigation, a second save and the advice button while saveSelected works.
     */
    boolean reading, saving;
    /**
     * Start of the current read in milliseconds. readStep and its next-page branch compare the
     * elapsed time with scopeTime.
     */
    long readStarted;
    /**
     * Generation of the shop read. startRead and cancelRead increment it, and every delayed step
     * and script callback compares the value it captured, so callbacks of an ended read return
     * without effect.
     */
    int readRun = 0;
    /**
     * Screens processed in this read, unreadable ones included. Reaching scopeScreens ends the
     * read.
     */
    int step;
    /**
     * Consecutive screens whose result code was not ok; the fifth in a row ends the read, and a
     * good screen or a page change resets it.
     */
    int unreadable;
    /**
     * tailDate reported by the previous screen and passed as the reader script's second argument.
     * It is cleared at the start of a read and when a new page opens.
     */
    String carryDate;
    boolean showInfo;
    boolean showOmitted;

    // 담는 중(대기열)
    JSONArray lines = null;
    /**
     * Ids of the review lines the user ticked. Only lines that are also ready count toward saving,
     * see valid().
     */
    final Set<String> selected = new HashSet<>();
    /**
     * Line id to chosen room. review fills it from the recommendation, the draft and learned
     * categories; editLine and applied advice change it.
     */
    final Map<String, String> lineRooms = new HashMap<>();
    /**
     * Line id to the local path of a downloaded product photo. Pool threads in saveSelected fill
     * it while holding its lock. Entries stay after a failed save, so a retry does not download
     * them again.
     */
    final Map<String, String> linePhotos = new HashMap<>();
    /**
     * Line id to the remaining count set in editLine. A line with no entry uses its order
     * quantity.
     */
    final Map<String, Integer> remainingCounts = new HashMap<>();
    /**
     * Line ids whose room was set by hand or by applied advice. Learned categories and new advice
     * do not replace these rooms, and saveSelected passes only these to store.remember.
     */
    final Set<String> editedRooms = new HashSet<>();
    /**
     * Pending {id, room} suggestions from classifyUnknown. They are shown until applied or
     * dismissed and are not part of the saved draft.
     */
    JSONArray categoryAdvice = new JSONArray();
    String categoryError;
    boolean classifying;
    /**
     * Lines gathered by the running read; null when no read is active or once it has been handed
     * to review.
     */
    Batch batch = null;
    /**
     * Id of the last blank product given to the editor, so afterAdd can tell a saved draft from a
     * cancelled one.
     */
    String lastDraft = null;

    String importKind = "종이 영수증";
    /**
     * Generation of the photo import, used like readRun. It is bumped by runImport, the cancel
     * button and leaving the screen.
     */
    int importRun = 0;
    String importProgress = "";
    String importFailure;
    /**
     * True while photos are being read. photoImport disables its controls and shows the progress
     * row when it is set.
     */
    boolean importing;

    /**
     * Where review goes on back. reviewShop is null for photo imports, which makes preserveDraft
     * do nothing, so photo results are never kept as drafts.
     */
    Runnable reviewBack;
    String reviewMessage;
    String reviewShop;

    Update update;

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        ScreenTime.init(this);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(Color.WHITE);
        // 피사체 분리 모델을 미리 받아 둔다
        ModuleInstall.getClient(this).deferredInstall(
                SubjectSegmentation.getClient(new SubjectSegmenterOptions.Builder()
                        .enableForegroundBitmap().build()));
        // The store is opened before anything reads it. When it reports itself unhealthy, the
        // method returns after the dialog, so no back handler, reminder, update check or screen is
        // set up.
        store = new Store(this);
        if (!store.healthy) {
            new AlertDialog.Builder(this).setTitle("저장 자료를 열지 못했어요")
                    .setMessage("기존 파일을 보존했어요. 앱을 삭제하지 말고 자료 복구를 요청해 주세요.")
                    .setCancelable(false).setPositiveButton("닫기", (a, b) -> finish()).show();
            return;
        }
        // On tab roots backAction is null, and back then moves the task to the background instead
        // of finishing the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (backAction != null) backAction.run();
                else moveTaskToBack(true);
            }
        });
        ReminderReceiver.schedule(this);
        update = new Update(this);
        home();
        // home() draws the current tab first, and a share in the launch intent may then replace it
        // with its own screen.
        handleShare(getIntent());
    }
    /**
     * A share that arrives while the activity already exists goes through the same handler as one
     * at launch.
     */
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); handleShare(i); }
    @Override protected void onResume() {
        super.onResume();
        // The screen name is picked by tab, so tab must be within 0..3 whenever the activity
        // resumes.
        ScreenTime.trackScreen(new String[]{"shelf", "shopping", "history", "skin_log"}[tab]);
        if (update != null) update.check(false);
    }
    @Override protected void onDestroy() { if (update != null) update.close(); super.onDestroy(); }

    /**
     * One private preferences file holds the list-mode flag, the shop-connection-<id> states and
     * the photoAIConsent flag written by photoImport.
     */
    SharedPreferences prefs() { return getSharedPreferences("prefs", MODE_PRIVATE); }

    @Override
    void home() {
        // Clearing the back handler and the object under edit first means no sub-screen state
        // leaks into the rebuilt tab.
        backAction = null; editing = null;
        if (tab == 0) {
            if (prefs().getBoolean("vanity-list-mode", false)) inventory();
            else shelf();
        }
        else if (tab == 1) shopping(); else if (tab == 2) history(); else skinLog();
        // The bar is added after the screen, so it ends up below the body in root.
        tabBar(); update.attach();
    }
    void tabBar() {
        LinearLayout bar = row();
        bar.setBackgroundColor(Color.WHITE); bar.setElevation(dp(4));
        String[][] tabs = {{"half", "화장대"}, {"bag_fill", "다시 살 것"}, {"clock_fill", "구매 기록"}, {"face", "피부 기록"}};
        // The four buttons share the width equally through layout weight 1.
        for (int i = 0; i < 4; i++) {
            LinearLayout btn = column(); btn.setGravity(Gravity.CENTER);
            int color = i == tab ? ACCENT : INK;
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
                // Tapping the current tab is ignored, so the screen is not rebuilt and keeps its
                // scroll position.
                if (idx == tab) return;
                ScreenTime.trackTap("tab_" + new String[]{"vanity", "shopping", "history", "skin_log"}[idx]);
                haptic("selection");
                tab = idx; home();
            });
            bar.addView(btn, new LinearLayout.LayoutParams(0, dp(58), 1));
        }
        root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        // bottomBar is stored and insets are requested again, so the new bar receives the system
        // insets.
        bottomBar = bar;
        root.requestApplyInsets();
    }
    void shelf() {
        ScreenTime.trackScreen("shelf");
        shell("내 화장대", null);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{WALL, 0xFFEFE3DC}));
        getWindow().setStatusBarColor(WALL);
        headerLeft.addView(iconButton("trash", "휴지통", this::trashScreen),
                new LinearLayout.LayoutParams(dp(44), dp(44)));
        headerLeft.addView(iconButton("backup", "백업", this::backupScreen),
                new LinearLayout.LayoutParams(dp(44), dp(44)));
        // The list-mode flag is saved before home(), which reads it back to choose inventory().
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
        // Only items with stock are shown, so entries made on the re-buy tab with quantity 0 stay
        // off the shelf.
        for (JSONObject it : store.items()) if (it.optInt("quantity") > 0) keep.add(it);
        // Built-in rooms keep their fixed order. Any other room found on a shown item is appended
        // in sorted order through the TreeSet.
        List<String> rooms = new ArrayList<>(Arrays.asList(Store.BUILTIN_ROOMS));
        TreeSet<String> extra = new TreeSet<>();
        for (JSONObject it : keep) if (!rooms.contains(it.optString("room"))) extra.add(it.optString("room"));
        rooms.addAll(extra);

        boolean any = false;
        for (String room : rooms) {
            List<JSONObject> group = new ArrayList<>();
            for (JSONObject it : keep) if (it.optString("room").equals(room)) group.add(it);
            if (group.isEmpty()) continue;
            // Items without a discard date sort last through LocalDate.MAX; for example D-3, D-40
            // and an undated item appear in that order.
            group.sort(Comparator.comparing(
                    (JSONObject i) -> Store.discardDate(i) == null ? LocalDate.MAX : Store.discardDate(i)));
            col.addView(shelfRow(room, group));
            any = true;
        }
        // any stays false when no room has a shown item, which draws the empty shelf with a single
        // add button.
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
        int soon = 0, empty = 0;
        // Counts run over every item, including quantity-0 items that the shelf hides, and one
        // item can count in both totals.
        for (JSONObject it : store.items()) {
            Integer d = Store.discardDaysLeft(it);
            // A missing discard date is treated as 99 days, so it never counts as soon. An expired
            // item has negative days and does count.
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
                new int[]{Color.WHITE, 0xFFEDF2F6, 0xFFF7FAFC});
        // Radii come as x/y pairs from top-left clockwise, so the first four values set the large
        // top curve and the last four the small bottom corners.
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
        m.addView(text("오늘 확인할 것", 15, MUTED));
        gap(m, 6);
        int total = soon + empty;
        if (total == 0) m.addView(bold("모두 넉넉해요", 15, INK));
        else {
            if (soon > 0) m.addView(countLine(soon, " 버릴 날이 2주 안"));
            if (empty > 0) m.addView(countLine(empty, " 거의 다 씀"));
        }
        // The text repeats the visible counts as one sentence, because they sit in separate child
        // views.
        String desc = "오늘 확인할 것, " + (total == 0 ? "모두 넉넉해요"
                : (soon > 0 ? soon + "개 버릴 날이 2주 안 " : "") + (empty > 0 ? empty + "개 거의 다 씀" : ""));
        m.setContentDescription(desc);
        m.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        return m;
    }

    TextView countLine(int n, String tail) { // 숫자와 "개"만 강조
        SpannableString s = new SpannableString(n + "개" + tail);
        // w covers the digits plus the following 개. For example n=12 gives w=3, so 12개 is red and
        // bold while the tail stays plain.
        int w = String.valueOf(n).length() + 1;
        s.setSpan(new ForegroundColorSpan(ALERT), 0, w, 0);
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, w, 0);
        TextView t = text("", 15, INK);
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
        TextView label = bold(room, 14, SHELF_TEXT); // 보관장소 이름
        label.setPadding(dp(20), 0, 0, dp(4));
        row.addView(label);
        // 제품이 많으면 옆으로 넘긴다
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setClipChildren(false); hs.setClipToPadding(false); // 그림자가 잘리지 않게

        FrameLayout stack = new FrameLayout(this);
        // The stack is at least one screen wide, so a single item still gets a plank across the
        // screen.
        stack.setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
        stack.setClipChildren(false);
        // Width grows by 76dp per item plus 28dp of side padding; five items need 408dp. The plank
        // is 20dp shorter and starts 10dp in, which leaves 10dp on each side.
        int shelfW = Math.max(getResources().getDisplayMetrics().widthPixels,
                dp(items.size() * 76 + 28));
        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(shelfW - dp(20), dp(12));
        // topMargin 104 equals the bottleH that shelfRow passes to shelfItem, so the plank sits
        // right under the bottles.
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
        // Photos are aligned to the bottom, so cutouts stand on the plank like the drawn bottles.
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
        // Within 30 days the badge shows the days left, or the overdue text when negative.
        // Otherwise an almost-empty item shows its remaining percent: 20 days left shows D-20,
        // while 45 days left and 10% remaining shows 10%.
        if (dl != null && dl <= 30) {
            badge = dl < 0 ? "기한 지남" : "D-" + dl;
        } else if (Store.almostEmpty(item)) { badge = item.optInt("remaining") + "%"; }
        if (badge != null) {
            // Red for 14 days or fewer or for an almost-empty item, orange otherwise; so D-20 is
            // orange, D-5 is red, and a D-25 item that is almost empty is red.
            boolean urgent = (dl == null ? 99 : dl) <= 14 || Store.almostEmpty(item);
            TextView tag = bold(badge, 11, Color.WHITE);
            tag.setBackground(bg(urgent ? ALERT : ORANGE, 10));
            tag.setPadding(dp(6), dp(1), dp(6), dp(1));
            FrameLayout.LayoutParams tagParams = new FrameLayout.LayoutParams(
                    -2, -2, Gravity.TOP | Gravity.END);
            tagParams.topMargin = dp(6); tagParams.rightMargin = -dp(2);
            holder.addView(tag, tagParams);
        }
        col.addView(holder, new LinearLayout.LayoutParams(dp(72), dp(bottleH)));
        col.addView(new View(this), new LinearLayout.LayoutParams(1, dp(14)));
        TextView nm = text(item.optString("name"), 11, SHELF_TEXT);
        nm.setMaxLines(1); nm.setEllipsize(TextUtils.TruncateAt.END); nm.setGravity(Gravity.CENTER);
        col.addView(nm, new LinearLayout.LayoutParams(dp(68), -2));
        col.setClickable(true); col.setBackgroundResource(rippleRes());
        col.setContentDescription(String.join(" ", item.optString("brand"),
                item.optString("name"), badge == null ? "" : badge).trim());
        col.setOnClickListener(v -> { ScreenTime.trackTap("shelf-"); haptic("light"); openDetail(item); });
        return col;
    }
    void openDetail(JSONObject item) {
        // The item is looked up again by id because callers may hold a record or an older object.
        // Nothing opens when the product no longer exists.
        JSONObject cur = store.find("items", item.optString("id"));
        if (cur != null) openEditor(cur, true, false, this::home);
    }

    void inventory() {
        ScreenTime.trackScreen("list");
        shell("내 화장대", null);
        headerLeft.addView(iconButton("trash", "휴지통", this::trashScreen), new LinearLayout.LayoutParams(dp(44), dp(44)));
        headerRight.addView(iconButton("grid", "선반으로 보기", () -> { prefs().edit().putBoolean("vanity-list-mode", false).apply(); home(); }), new LinearLayout.LayoutParams(dp(44), dp(44)));
        headerRight.addView(iconButton("plus", "제품 추가", () -> addSheet(roomFilter)), new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout search = row();
        search.setBackground(bg(Color.WHITE, 12));
        search.setPadding(dp(12), 0, dp(4), 0);
        ImageView searchIcon = new ImageView(this);
        searchIcon.setImageDrawable(new Ui.Icon("search", MUTED, 20));
        search.addView(searchIcon);
        // The field starts with the saved query, so coming back to the list keeps the search.
        EditText searchField = input("브랜드·제품·성분 검색", query, InputType.TYPE_CLASS_TEXT);
        searchField.setBackground(null);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setOnEditorActionListener((v, actionId, event) -> { hideKeyboard(); return true; });
        weighted(search, searchField);
        ImageButton clear = iconButton("close", "검색 지우기", () -> searchField.setText(""));
        clear.setImageDrawable(new Ui.Icon("close", MUTED, 18));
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
        // refresh rebuilds only the chips and rows and leaves the search field alone, so typing
        // keeps focus and the keyboard open.
        refresh[0] = () -> {
            chips.removeAllViews();
            int needs = 0;
            // needs counts every item and ignores the room and search filters.
            for (JSONObject product : store.items()) if (store.needsBuying(product)) needs++;
            // 전체 is shown as selected only when neither a room nor the low-stock filter is active.
            chips.addView(chip("전체 " + store.items().size(), roomFilter == null && !lowOnly, () -> { roomFilter = null; lowOnly = false; refresh[0].run(); }));
            chips.addView(chip("확인할 것 " + needs, lowOnly, () -> { lowOnly = !lowOnly; refresh[0].run(); }));
            for (String room : store.rooms()) {
                // Tapping the active room chip again clears the room filter.
                View one = chip(room, room.equals(roomFilter), () -> { roomFilter = room.equals(roomFilter) ? null : room; refresh[0].run(); });
                // Only custom rooms offer removal on long press. It removes the name from
                // customRooms; this code does not change the room value of any item.
                if (store.isCustom(room)) one.setOnLongClickListener(v -> { new AlertDialog.Builder(this).setTitle(room)
                        .setNegativeButton("취소", null).setPositiveButton("분류 지우기", (dialog, which) -> {
                            ScreenTime.trackTap("분류 지우기");
                            JSONArray rooms = store.list("customRooms");
                            // Walking backwards keeps indexes valid while entries are removed, and
                            // every copy of the name goes.
                            for (int i = rooms.length() - 1; i >= 0; i--) if (rooms.optString(i).equals(room)) rooms.remove(i);
                            if (room.equals(roomFilter)) roomFilter = null;
                            persist(refresh[0]);
                        }).show(); return true; });
                chips.addView(one);
            }
            ImageButton add = iconButton("plus", "분류 만들기", () -> { EditText name = input("예: 여행 파우치, 네일", "", InputType.TYPE_CLASS_TEXT);
                FrameLayout box = new FrameLayout(this); box.setPadding(dp(20), 0, dp(20), 0); box.addView(name);
                new AlertDialog.Builder(this).setTitle("새 분류").setMessage("나만의 분류를 만들어요.").setView(box).setNegativeButton("취소", null)
                        .setPositiveButton("만들기", (dialog, which) -> { ScreenTime.trackTap("만들기");
                            // A blank name or a name already in store.rooms() is ignored silently.
                            // A new room becomes the active filter at once.
                            String entered = name.getText().toString().trim(); if (entered.isEmpty() || store.rooms().contains(entered)) return;
                            store.list("customRooms").put(entered); roomFilter = entered; persist(refresh[0]); }).show(); });
            add.setBackground(bg(Color.WHITE, 20));
            chips.addView(add, new LinearLayout.LayoutParams(dp(44), dp(40)));

            rows.removeAllViews();
            // Lowercasing with Locale.ROOT makes matching the same whatever the device locale.
            ArrayList<JSONObject> shown = new ArrayList<>(); String queryText = query.toLowerCase(Locale.ROOT);
            for (JSONObject product : store.items()) {
                if (roomFilter != null && !product.optString("room").equals(roomFilter)) continue;
                if (lowOnly && !store.needsBuying(product)) continue;
                if (!queryText.isEmpty() && !product.optString("name").toLowerCase(Locale.ROOT).contains(queryText)
                        && !product.optString("brand").toLowerCase(Locale.ROOT).contains(queryText)
                        && !product.optString("ingredients").toLowerCase(Locale.ROOT).contains(queryText)) continue;
                shown.add(product);
            }
            // With no products at all the card offers the shop import; otherwise it says nothing
            // matched and suggests changing the filters.
            if (shown.isEmpty()) { boolean noProducts = store.items().isEmpty();
                rows.addView(emptyCard(query.isEmpty() ? "grid" : "search", noProducts ? "화장대에 화장품을 모아 보세요" : "찾는 제품이 없어요",
                        noProducts ? "쿠팡에서 찾아 추가하거나 쿠팡 구매내역에서\n가져올 수 있어요." : "검색어나 분류를 바꿔 보세요.", () -> addSheet(roomFilter)));
                if (noProducts) { gap(rows, 12); rows.addView(iconText("link", "쿠팡 구매내역 연결", () -> connections(this::home), true),
                        new LinearLayout.LayoutParams(-1, dp(50))); }
                return; }
            LinearLayout card = column(); card.setBackground(bg(Color.WHITE, 18)); card.setClipToOutline(true); rows.addView(card);
            for (JSONObject product : shown) { View item = itemRow(product); item.setBackground(bg(Color.WHITE, 0)); item.setClickable(true);
                item.setOnClickListener(v -> { ScreenTime.trackTap("item-"); haptic("light"); openDetail(product); });
                // Swipe and long press both move the item to the trash through store.trash, then
                // persist and rebuild the list.
                swipeToDelete(item, () -> { ScreenTime.trackTap("삭제"); store.trash(product.optString("id")); haptic("warning"); persist(refresh[0]); });
                item.setOnLongClickListener(v -> { new AlertDialog.Builder(this).setTitle(Store.fullName(product))
                        .setNegativeButton("취소", null).setPositiveButton("삭제", (dialog, which) -> { store.trash(product.optString("id")); haptic("warning"); persist(refresh[0]); }).show(); return true; });
                card.addView(item); }
        };
        // The query is trimmed, but the clear button follows the raw text, so a field holding only
        // spaces still shows the clear button.
        searchField.addTextChangedListener(new Editor.Watch(text -> { query = text.trim(); clear.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE); refresh[0].run(); }));
        refresh[0].run();
    }
    /**
     * Pill-shaped text chip. Selection changes its colours, weight and the accessibility selected
     * flag; the click records the chip text before running the action.
     */
    View chip(String text, boolean selected, Runnable action) { TextView chip = text(text, 14, selected ? Color.WHITE : MUTED);
        if (selected) chip.setTypeface(Typeface.DEFAULT_BOLD);
        chip.setBackground(bg(selected ? ACCENT : Color.WHITE, 20)); chip.setPadding(dp(16), dp(6), dp(16), dp(6)); chip.setMinHeight(dp(40));
        chip.setClickable(true); chip.setSelected(selected); chip.setOnClickListener(v -> { ScreenTime.trackTap("chip " + text); haptic("selection"); action.run(); });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); params.rightMargin = dp(8);
        chip.setLayoutParams(params); chip.setGravity(Gravity.CENTER); return chip;
    }

    View emptyCard(String iconName, String title, String detail, Runnable add) {
        // add may be null, and then the card has no add button.
        LinearLayout card = column(); card.setGravity(Gravity.CENTER_HORIZONTAL); card.setBackground(bg(Color.WHITE, 20));
        card.setPadding(dp(16), dp(32), dp(16), dp(32));
        ImageView icon = new ImageView(this); icon.setImageDrawable(new Ui.Icon(iconName, ACCENT, 36));
        card.addView(icon); gap(card, 12); card.addView(bold(title, 17, INK));
        gap(card, 6); TextView body = text(detail, 14, MUTED); body.setGravity(Gravity.CENTER); card.addView(body);
        if (add != null) { gap(card, 12); card.addView(iconText("plus", "제품 추가", add, false), new LinearLayout.LayoutParams(-2, dp(46))); }
        return card;
    }

    void addSheet(String initialRoom) {
        ScreenTime.trackScreen("add_product");
        // Back from the sheet goes home. Every option carries initialRoom, so the new product
        // lands in the room the sheet was opened from.
        shell("제품 추가", backAction = this::home); ScrollView scroll = scroller();
        LinearLayout panel = column(); panel.setPadding(dp(2), dp(4), dp(2), dp(24)); scroll.addView(panel);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout recommended = column(); recommended.setPadding(dp(16), dp(16), dp(16), dp(16));
        recommended.setBackground(outline(Color.WHITE, ACCENT, 18)); ((GradientDrawable) recommended.getBackground()).setStroke(dp(2), ACCENT);
        LinearLayout header = row(); header.addView(optionIcon("search"));
        LinearLayout copy = column(); copy.setPadding(dp(12), 0, 0, 0);
        LinearLayout titleRow = row(); titleRow.addView(bold("쿠팡에서 찾기", 17, INK));
        TextView badge = bold("추천", 11, Color.WHITE); badge.setBackground(bg(ACCENT, 10)); badge.setPadding(dp(7), dp(2), dp(7), dp(2));
        LinearLayout.LayoutParams badgeMargin = new LinearLayout.LayoutParams(-2, -2); badgeMargin.leftMargin = dp(6); titleRow.addView(badge, badgeMargin);
        copy.addView(titleRow); copy.addView(text("깔끔한 제품 사진을 그대로 가져와요", 14, MUTED));
        weighted(header, copy); recommended.addView(header); gap(recommended, 12);
        LinearLayout compare = row();
        compare.addView(compare("쿠팡 사진", new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.WHITE, Color.WHITE})), new LinearLayout.LayoutParams(0, -2, 1));
        compare.addView(new View(this), new LinearLayout.LayoutParams(dp(10), 1));
        compare.addView(compare("직접 찍은 사진", new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFC9BAA8, 0xFF8C7A6B})), new LinearLayout.LayoutParams(0, -2, 1));
        recommended.addView(compare); gap(recommended, 10); recommended.addView(text("이름·용량·가격도 같이 채워져요", 12, MUTED));
        recommended.setClickable(true); recommended.setForeground(getDrawable(rippleRes()));
        // Choosing a search result goes to prepare; leaving the search reopens this sheet.
        recommended.setContentDescription("쿠팡에서 찾기, 추천"); recommended.setOnClickListener(v -> { ScreenTime.trackTap("add-from-coupang"); haptic("light"); coupangSearch("", product -> prepare(product, initialRoom), () -> addSheet(initialRoom)); });
        panel.addView(recommended); gap(panel, 10);
        option(panel, "barcode", "바코드로 찾기", "제품 뒷면 바코드를 비춰요", "add-from-barcode", () -> barcodeChooser(code -> openFromBarcode(code, initialRoom)));
        option(panel, "camera", "사진 찍기", "쿠팡에 없는 제품", "add-from-camera", () -> openEditor(blank(initialRoom), false, true, () -> afterAdd(initialRoom)));
        option(panel, "edit", "직접 입력", "사진 없이 이름만 적어요", "add-manual", () -> openEditor(blank(initialRoom), false, false, () -> afterAdd(initialRoom)));
        // Photo import returns here rather than home when it is left.
        option(panel, "receipt", "영수증·캡처로 추가", "주문 캡처나 영수증 사진", "photo-import", () -> photoImport(initialRoom, null, () -> addSheet(initialRoom)));
    }
    JSONObject blank(String initialRoom) { JSONObject product = Store.newItem();
        // Defaults to 스킨케어 when no room is given; the id is kept in lastDraft so afterAdd can tell
        // whether the editor saved it.
        Store.put(product, "room", initialRoom == null ? "스킨케어" : initialRoom);
        lastDraft = product.optString("id"); return product; }
    void afterAdd(String initialRoom) {
        // If the draft now exists in items it was saved and the flow ends at home; otherwise the
        // editor was left without saving and the sheet comes back.
        if (lastDraft != null && store.find("items", lastDraft) != null) { home(); return; }
        addSheet(initialRoom);
    }

    ImageView optionIcon(String name) { ImageView icon = new ImageView(this); icon.setImageDrawable(new Ui.Icon(name, ACCENT, 22));
        icon.setScaleType(ImageView.ScaleType.CENTER); icon.setBackground(bg(WALL, 12)); icon.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44))); return icon; }
    View compare(String label, GradientDrawable gradient) { LinearLayout column = column(); column.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout image = new FrameLayout(this); gradient.setCornerRadius(dp(12)); gradient.setStroke(Math.max(1, dp(0.7f)), 0x0f000000);
        image.setBackground(gradient); JSONObject product = Store.newItem(); Store.put(product, "name", "샘플");
        FrameLayout.LayoutParams shotLayout = new FrameLayout.LayoutParams(-1, dp(60), Gravity.BOTTOM);
        shotLayout.bottomMargin = dp(6); image.addView(new BottleView(this).set(product), shotLayout); column.addView(image, new LinearLayout.LayoutParams(-1, dp(80))); gap(column, 5);
        // Hidden from accessibility together with its children, because it only illustrates the
        // two photo styles.
        column.addView(text(label, 12, MUTED)); column.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); return column; }
    void option(LinearLayout panel, String iconName, String title, String detail, String name, Runnable action) {
        LinearLayout row = row(); row.setPadding(dp(14), dp(14), dp(14), dp(14)); row.setBackground(bg(Color.WHITE, 16));
        row.addView(optionIcon(iconName)); LinearLayout copy = column(); copy.setPadding(dp(12), 0, 0, 0);
        copy.addView(bold(title, 17, INK)); copy.addView(text(detail, 14, MUTED)); weighted(row, copy);
        row.setClickable(true); row.setForeground(getDrawable(rippleRes()));
        row.setContentDescription(title); row.setOnClickListener(v -> { ScreenTime.trackTap(name); haptic("light"); action.run(); });
        panel.addView(row); gap(panel, 10); }
    void prepare(JSONObject source, String fallbackRoom) { JSONObject product = blank(fallbackRoom); applyProduct(product, source);
        // Without a photo the editor opens at once. With one, a blocking dialog shows while cutout
        // runs.
        if (product.optString("photo").isEmpty()) { openEditor(product, false, false, () -> afterAdd(fallbackRoom)); return; }
        Dialog busy = progress("사진 배경 지우는 중"); String original = product.optString("photo");
        // On success the cutout becomes photo and the source stays in originalPhoto. A null result
        // keeps the original photo, and the editor opens either way.
        cutout(original, clean -> { busy.dismiss(); if (clean != null) { Store.put(product, "originalPhoto", original); Store.put(product, "photo", clean); }
            openEditor(product, false, false, () -> afterAdd(fallbackRoom)); });
    }
    Dialog progress(String text) { LinearLayout box = row(); box.setPadding(dp(24), dp(24), dp(24), dp(24));
        box.addView(new ProgressBar(this), new LinearLayout.LayoutParams(dp(32), dp(32))); box.addView(text("  " + text, 15, INK));
        // Already shown and not cancelable, so the caller must dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(box).setCancelable(false).create(); dialog.show(); return dialog; }
    void openFromBarcode(String code, String fallbackRoom) {
        JSONObject prefilled = knownBarcode(code, "");
        // An unknown code falls back to a shop search with the code as the query.
        if (prefilled == null) { coupangSearch(code, product -> prepare(product, fallbackRoom), () -> addSheet(fallbackRoom)); return; }
        // A known code copies the earlier product as a fresh purchase. It gets a new id, one unit
        // bought, 100 remaining, empty events and reactions, today as purchase date, no shopping
        // flag, and no opened date or sourceKey, so it is not tied to an earlier order.
        JSONObject product = Store.copy(prefilled); Store.put(product, "id", UUID.randomUUID().toString());
        lastDraft = product.optString("id");
        Store.put(product, "quantity", 1); Store.put(product, "boughtQuantity", 1); Store.put(product, "remaining", 100);
        Store.put(product, "events", new JSONArray()); Store.put(product, "reactions", new JSONArray());
        Store.put(product, "purchased", Store.today()); Store.put(product, "shopping", false);
        product.remove("opened"); product.remove("sourceKey");
        openEditor(product, false, false, () -> afterAdd(fallbackRoom));
    }

  /**
   * 0 shows the purchase list, 1 the statistics; history() reads it on every redraw.
   */
  int historyMode = 0;

  void shopping() {
    ScreenTime.trackScreen("shopping");
    shell("다시 살 것", null);
    // Entries added here have quantity 0, so they appear on this tab but not on the shelf.
    headerRight.addView(iconButton("plus", "추가", () -> {
      JSONObject item = Store.newItem();
      Store.put(item, "quantity", 0); Store.put(item, "boughtQuantity", 0);
      Store.put(item, "shopping", true);
      openEditor(item, false, false, this::home);
    }), new LinearLayout.LayoutParams(dp(44), dp(44)));
    ScrollView scroll = scroller(); LinearLayout content = column();
    content.setPadding(0, dp(4), 0, dp(24)); scroll.addView(content); body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    ArrayList<JSONObject> items = new ArrayList<>();
    // An item is listed when it is flagged for shopping or when Store.almostEmpty is true.
    for (JSONObject item : store.items()) if (item.optBoolean("shopping") || Store.almostEmpty(item)) items.add(item);
    if (items.isEmpty()) { content.addView(emptyCard("bag", "다시 살 제품이 없어요", "남은 양이 20% 아래로 내려가면 여기에 모여요.", null)); return; }
    for (JSONObject item : items) {
      LinearLayout card = column(); card.setBackground(bg(Color.WHITE, 18)); card.setPadding(0, dp(2), 0, dp(12));
      View row = itemRow(item); row.setClickable(true); row.setOnClickListener(v -> openDetail(item)); card.addView(row);
      LinearLayout actionRow = row(); actionRow.setPadding(dp(14), 0, dp(14), 0);
      // The remove button and the swipe are only for flagged items, because an almost-empty item is
      // listed without the flag.
      if (item.optBoolean("shopping")) { Button toggle = button("목록에서 빼기", () -> toggleShop(item)); toggle.setTextSize(14); actionRow.addView(toggle, new LinearLayout.LayoutParams(-2, dp(44))); }
      actionRow.addView(fill()); Button restock = primary("샀어요", () -> restockDialog(item)); restock.setTextSize(14); restock.setContentDescription(item.optString("name") + " 샀어요");
      actionRow.addView(restock, new LinearLayout.LayoutParams(-2, dp(44))); card.addView(actionRow);
      if (item.optBoolean("shopping")) swipeToDelete(card, () -> toggleShop(item));
      LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(-1, -2); cardLp.bottomMargin = dp(10); content.addView(card, cardLp);
    }
  }

  void toggleShop(JSONObject item) {
    ScreenTime.trackTap("목록에서 빼기");
    // A product deleted meanwhile leaves nothing to toggle.
    JSONObject target = store.find("items", item.optString("id")); if (target == null) return;
    Store.put(target, "shopping", !target.optBoolean("shopping"));
    // The flag is flipped on the live item and a copy is upserted into records, so history
    // reflects it; the tab then redraws after persisting.
    store.upsert("records", Store.copy(target)); haptic("light"); persist(this::home);
  }

  void restockDialog(JSONObject item) {
    ScreenTime.trackTap("restock-"); ScreenTime.trackScreen("restock");
    LinearLayout box = column(); box.setPadding(dp(20), dp(4), dp(20), 0);
    box.addView(bold(item.optString("name"), 16, INK)); gap(box, 6);
    box.addView(bold("산 수량", 14, MUTED));
    // The count lives in a throwaway object that starts at 1, so saving without touching the
    // stepper restocks one unit.
    JSONObject draft = new JSONObject(); Store.put(draft, "n", 1);
    // stepper는 editing 객체를 편집하므로 잠시 바꿔 끼운 뒤 되돌림
    JSONObject savedContext = editing; editing = draft;
    View qty = stepper("", item.optString("unit", "개"), "n", 1, 9999); editing = savedContext; box.addView(qty);
    new AlertDialog.Builder(this).setTitle("샀어요").setView(box)
      .setNegativeButton("취소", null).setPositiveButton("저장", (d, w) -> {
        ScreenTime.trackTap("restock-save");
        // store.restock receives the item id and the chosen count, then the tab redraws after
        // persisting.
        store.restock(item.optString("id"), draft.optInt("n", 1)); haptic("success"); persist(this::home);
      }).show();
  }

  List<JSONObject> purchaseRecords() {
    // Returns one record per purchase, in the order each key was first seen. Records without a
    // positive boughtQuantity, such as re-buy entries, are skipped.
    LinkedHashMap<String, JSONObject> latest = new LinkedHashMap<>();
    JSONArray records = store.list("records");
    for (int i = 0; i < records.length(); i++) {
      JSONObject record = records.optJSONObject(i);
      if (record == null || record.optInt("boughtQuantity") <= 0) continue;
      // 다시 가져온 같은 주문은 원래 sourceKey 기준으로 하나로 묶고, 가장 최근 구매만 남김
      String key = record.optString("sourceKey").isEmpty() ? record.optString("id") : record.optString("sourceKey").split("::reimport:")[0];
      JSONObject seen = latest.get(key);
      // purchased is compared as text, which orders ISO yyyy-MM-dd dates by time; on a tie the
      // record seen first stays.
      if (seen == null || record.optString("purchased").compareTo(seen.optString("purchased")) > 0) latest.put(key, record);
    }
    return new ArrayList<>(latest.values());
  }

  /**
   * Formats with Korean grouping and the 원 suffix, so 12345 becomes 12,345원.
   */
  static String money(long amount) { return String.format(Locale.KOREA, "%,d원", amount); }

  void history() {
    ScreenTime.trackScreen(historyMode == 0 ? "history" : "stats"); shell("", null);
    String[] modeLabels = {"구매 내역", "통계"};
    // Switching mode stores historyMode and redraws the tab through home().
    LinearLayout modeTabs = segmented(modeLabels, historyMode, index -> { historyMode = index; home(); });
    header.addView(modeTabs, new FrameLayout.LayoutParams(dp(220), dp(38), Gravity.CENTER));
    headerRight.addView(iconButton("download", "쿠팡 구매내역 가져오기", () -> connections(this::home)), new LinearLayout.LayoutParams(dp(44), dp(44)));
    ScrollView scroll = scroller(); LinearLayout content = column();
    content.setPadding(0, dp(8), 0, dp(24)); scroll.addView(content); body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    if (historyMode == 1) { stats(content); return; }
    List<JSONObject> purchases = purchaseRecords();
    if (purchases.isEmpty()) { content.addView(emptyCard("clock", "아직 구매 기록이 없어요", "제품을 추가하면 산 날짜와 가격을 함께 기억해요.", null)); return; }
    TreeMap<String, List<JSONObject>> byMonth = new TreeMap<>(Comparator.reverseOrder());
    // Months sort newest first; a record without a purchased date falls under 0000-00.
    for (JSONObject purchase : purchases) byMonth.computeIfAbsent(purchase.optString("purchased", "0000-00").substring(0, 7), key -> new ArrayList<>()).add(purchase);
    for (Map.Entry<String, List<JSONObject>> section : byMonth.entrySet()) {
      // The key yyyy-MM becomes yyyy년 MM월 for the heading.
      section(content, section.getKey().replace("-", "년 ") + "월");
      LinearLayout card = card(content); List<JSONObject> monthly = section.getValue();
      monthly.sort((a, b) -> b.optString("purchased").compareTo(a.optString("purchased")));
      for (int i = 0; i < monthly.size(); i++) {
        // active tells whether the product still exists. Purchases of deleted products stay listed
        // with a note but cannot be opened.
        JSONObject purchase = monthly.get(i); boolean active = store.find("items", purchase.optString("id")) != null;
        LinearLayout row = row(); row.setGravity(Gravity.TOP); row.setPadding(0, dp(8), 0, dp(8));
        LocalDate date = Store.date(purchase.optString("purchased")); TextView day = bold(date == null ? "" : date.getDayOfMonth() + "일", 14, ACCENT); day.setMinWidth(dp(40)); row.addView(day);
        LinearLayout copy = column(); copy.addView(bold(purchase.optString("name"), 16, INK));
        copy.addView(text(purchase.optInt("boughtQuantity") + purchase.optString("unit", "개") + " · " + purchase.optString("source") + (purchase.has("purchaseAmount") ? " · " + money(purchase.optLong("purchaseAmount")) : "") + (active ? "" : " · 지운 제품"), 12, MUTED));
        weighted(row, copy);
        if (active) { row.setClickable(true); row.setBackgroundResource(rippleRes()); row.setOnClickListener(v -> { ScreenTime.trackTap("·"); openDetail(purchase); }); }
        card.addView(row); if (i < monthly.size() - 1) card.addView(divider());
      }
    }
  }

  LinearLayout segmented(String[] labels, int selected, Consumer<Integer> choose) {
    LinearLayout tabs = row(); tabs.setBackground(bg(LINE, 10)); tabs.setPadding(dp(2), dp(2), dp(2), dp(2));
    for (int i = 0; i < labels.length; i++) { final int index = i;
      TextView tab = text(labels[i], 14, i == selected ? INK : MUTED); tab.setGravity(Gravity.CENTER);
      if (i == selected) { tab.setTypeface(Typeface.DEFAULT_BOLD); tab.setBackground(bg(Color.WHITE, 8)); }
      tab.setClickable(true); tab.setSelected(i == selected);
      // Tapping the current segment does nothing; any other tap passes its index to choose.
      tab.setOnClickListener(v -> { if (index == selected) return; ScreenTime.trackTap(labels[index]); haptic("selection"); choose.accept(index); });
      tabs.addView(tab, new LinearLayout.LayoutParams(0, -1, 1));
    }
    return tabs;
  }

  void stats(LinearLayout content) {
    List<JSONObject> purchases = purchaseRecords();
    TreeSet<String> sources = new TreeSet<>(); TreeSet<String> months = new TreeSet<>(Comparator.reverseOrder());
    // The current month is always offered even without purchases, and the menu lists months newest
    // first.
    months.add(LocalDate.now().toString().substring(0, 7));
    for (JSONObject purchase : purchases) { sources.add(purchase.optString("source")); months.add(purchase.optString("purchased", "0000-00").substring(0, 7)); }
    // Four fixed source filters come first; other sources found in records are appended in sorted
    // order.
    ArrayList<String> sourceFilters = new ArrayList<>(Arrays.asList("전체", "쿠팡", "컬리", "직접 입력"));
    for (String source : sources) if (!sourceFilters.contains(source)) sourceFilters.add(source);
    ArrayList<JSONObject> scoped = new ArrayList<>();
    // scoped applies only the source filter and feeds the six-month chart. monthly also applies
    // the month and feeds the summary, ranking and room list.
    for (JSONObject purchase : purchases) if (statSource.equals("전체") || purchase.optString("source").equals(statSource)) scoped.add(purchase);
    ArrayList<JSONObject> monthly = new ArrayList<>();
    for (JSONObject purchase : scoped) if (purchase.optString("purchased").startsWith(statMonth)) monthly.add(purchase);
    LinearLayout filterCard = card(content); LinearLayout filters = row();
    Button monthButton = button(statMonth.replace("-", "년 ") + "월", () -> {}); monthButton.setBackground(null); monthButton.setPadding(0, 0, 0, 0); label(monthButton, "unfold", statMonth.replace("-", "년 ") + "월", 16, true);
    // The month is read back from the menu title by undoing the label format, "yyyy년 MM월" back to
    // "yyyy-MM". The label above and this parse must change together.
    monthButton.setOnClickListener(view -> { ScreenTime.trackTap("stats-month"); PopupMenu menu = new PopupMenu(this, view); for (String value : months) menu.getMenu().add(value.replace("-", "년 ") + "월"); menu.setOnMenuItemClickListener(item -> { statMonth = item.getTitle().toString().replace("년 ", "-").replace("월", ""); haptic("selection"); home(); return true; }); menu.show(); });
    filters.addView(monthButton); filters.addView(fill());
    Button sourceButton = button(statSource, () -> {}); sourceButton.setBackground(null); sourceButton.setPadding(0, 0, 0, 0); label(sourceButton, "unfold", statSource, 16, true);
    sourceButton.setContentDescription("구매처 " + statSource);
    sourceButton.setOnClickListener(view -> { ScreenTime.trackTap("stats-source"); PopupMenu menu = new PopupMenu(this, view); for (String value : sourceFilters) menu.getMenu().add((value.equals(statSource) ? "✓ " : "") + value); menu.setOnMenuItemClickListener(item -> { statSource = item.getTitle().toString().replace("✓ ", ""); haptic("selection"); home(); return true; }); menu.show(); });
    filters.addView(sourceButton); filterCard.addView(filters);
    // Unpriced records are counted, not summed. The headline shows 금액 미확인 only when every record
    // of the month lacks an amount; a month with no records shows 0원.
    long total = 0; int unpriced = 0; for (JSONObject purchase : monthly) { if (purchase.has("purchaseAmount")) total += purchase.optLong("purchaseAmount"); else unpriced++; }
    section(content, "선택한 달의 구매 · " + statSource); LinearLayout summary = card(content);
    summary.addView(text(unpriced > 0 ? "확인된 구매 금액" : "구매 금액", 14, MUTED));
    summary.addView(bold(!monthly.isEmpty() && unpriced == monthly.size() ? "금액 미확인" : money(total), 28, ACCENT));
    summary.addView(text("상품 " + monthly.size() + "건 · " + (quantities(monthly).isEmpty() ? "구매 기록 없음" : quantities(monthly)), 15, INK));
    if (unpriced > 0) summary.addView(text("금액 미확인 " + unpriced + "건은 합계에서 제외했어요.", 12, MUTED));

    section(content, "월별 구매 금액 · " + statSource); LinearLayout chartCard = card(content);
    // Six bars end at statMonth: for month M, labels[0] is M minus 5 and labels[5] is M. counts
    // include unpriced records, while their totals add 0 because optLong returns 0 for a missing
    // amount.
    LocalDate month = LocalDate.parse(statMonth + "-01"); String[] labels = new String[6]; long[] totals = new long[6]; int[] counts = new int[6];
    for (int i = 0; i < 6; i++) { labels[i] = month.minusMonths(5 - i).toString().substring(0, 7);
      for (JSONObject purchase : scoped) if (purchase.optString("purchased").startsWith(labels[i])) { counts[i]++; totals[i] += purchase.optLong("purchaseAmount"); } }
    chartCard.addView(new Bars(labels, totals, counts), new LinearLayout.LayoutParams(-1, dp(190)));
    chartCard.addView(text("금액이 확인된 상품의 표시 금액을 합산했어요.", 12, MUTED));

    section(content, "자주 산 제품"); LinearLayout rankingCard = card(content);
    LinkedHashMap<String, List<JSONObject>> grouped = new LinkedHashMap<>();
    // Records are grouped by trimmed, lowercased name, so "Cream" and "cream " count as one
    // product.
    for (JSONObject purchase : monthly) grouped.computeIfAbsent(purchase.optString("name").trim().toLowerCase(Locale.ROOT), key -> new ArrayList<>()).add(purchase);
    // Most purchases first; equal counts are ordered by the first record's name. Only the top ten
    // are drawn.
    ArrayList<List<JSONObject>> ranking = new ArrayList<>(grouped.values()); ranking.sort((a, b) -> a.size() == b.size() ? a.get(0).optString("name").compareTo(b.get(0).optString("name")) : b.size() - a.size());
    if (ranking.isEmpty()) rankingCard.addView(text("선택한 달에 해당 구매처의 구매 기록이 없어요.", 15, MUTED));
    for (int i = 0; i < Math.min(10, ranking.size()); i++) { List<JSONObject> group = ranking.get(i); LinearLayout r = row(); r.setGravity(Gravity.TOP); r.setPadding(0, dp(6), 0, dp(6));
      TextView rank = bold(String.valueOf(i + 1), 15, ACCENT); rank.setMinWidth(dp(24)); r.addView(rank);
      LinearLayout copy = column(); copy.addView(bold(group.get(0).optString("name"), 16, INK));
      long amount = 0; int unpricedItems = 0; for (JSONObject item : group) { if (item.has("purchaseAmount")) amount += item.optLong("purchaseAmount"); else unpricedItems++; }
      copy.addView(text(quantities(group) + " · " + (unpricedItems == group.size() ? "금액 미확인" : money(amount)), 12, MUTED)); weighted(r, copy);
      r.addView(text(group.size() + "건", 15, INK)); rankingCard.addView(r); }

    section(content, "분류별 구매"); LinearLayout roomCard = card(content);
    ArrayList<String> rooms = new ArrayList<>(Arrays.asList(Store.BUILTIN_ROOMS));
    // Built-in rooms come first in their fixed order, then any other room in the order it first
    // appears in the month.
    for (JSONObject purchase : monthly) if (!rooms.contains(purchase.optString("room"))) rooms.add(purchase.optString("room"));
    boolean hasRooms = false;
    for (String room : rooms) {
      ArrayList<JSONObject> roomItems = new ArrayList<>(); for (JSONObject purchase : monthly) if (purchase.optString("room").equals(room)) roomItems.add(purchase);
      if (roomItems.isEmpty()) continue; hasRooms = true; LinearLayout r = row(); r.setMinimumHeight(dp(48)); weighted(r, text(room, 16, INK));
      LinearLayout tail = column(); tail.setGravity(Gravity.END); TextView count = text(roomItems.size() + "건", 15, INK); count.setGravity(Gravity.END); tail.addView(count);
      // A room shows 금액 미확인 only when none of its records has an amount; otherwise it shows the
      // sum of the priced ones.
      long roomTotal = 0; boolean roomPriced = false; for (JSONObject purchase : roomItems) if (purchase.has("purchaseAmount")) { roomPriced = true; roomTotal += purchase.optLong("purchaseAmount"); }
      tail.addView(text(roomPriced ? money(roomTotal) : "금액 미확인", 12, MUTED)); r.addView(tail); roomCard.addView(r); }
    if (!hasRooms) roomCard.setVisibility(View.GONE);
    TextView note = text("저장한 구매 기록을 기준으로 하며 삭제한 제품도 포함하고, 휴지통에서 영구 삭제한 것만 빠져요. 삭제 후 다시 가져온 같은 주문은 한 번만 세요. 상품 1건은 주문 전체가 아닌 상품 한 줄이에요. 할인·배송비·반품으로 실제 지출과 다를 수 있어요.", 12, MUTED);
    note.setPadding(dp(4), dp(4), dp(4), 0); content.addView(note);
  }

    static String quantities(List<JSONObject> items) {
        // Sums boughtQuantity per unit, with units sorted as text and 개 used when unit is missing.
        // For example 2개, 1개 and 1병 give "3개 · 1병"; an empty list gives an empty string.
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
        // Without products there is nothing to attach a reaction to, so the add button is disabled
        // and dimmed.
        plus.setEnabled(!store.items().isEmpty());
        plus.setAlpha(store.items().isEmpty() ? 0.35f : 1f);
        headerRight.addView(plus, new LinearLayout.LayoutParams(dp(44), dp(44)));
        ScrollView sc = scroller(); LinearLayout c = column(); c.setPadding(0, dp(8), 0, dp(24)); sc.addView(c);
        body.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        // Flattens each item's reactions into (item, reaction) pairs, which are then sorted by
        // date text, newest first.
        ArrayList<JSONObject[]> pairs = new ArrayList<>();
        for (JSONObject item : store.items()) {
            JSONArray rx = item.optJSONArray("reactions");
            if (rx == null) continue;
            for (int j = 0; j < rx.length(); j++) pairs.add(new JSONObject[]{item, rx.optJSONObject(j)});
        }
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
            if (i < pairs.size() - 1) card.addView(divider());
        }
    }

    void pickForNote() {
        ScreenTime.trackTap("피부 반응 추가"); ScreenTime.trackScreen("pick_product"); shell("어떤 제품인가요?", backAction = this::home);
        ScrollView sc = scroller(); LinearLayout c = column(); c.setPadding(0, dp(4), 0, dp(24)); sc.addView(c);
        body.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout card = column(); card.setBackground(bg(Color.WHITE, 18)); card.setClipToOutline(true); c.addView(card);
        for (JSONObject item : store.items()) {
            // Only items in stock can be picked for a skin note.
            if (item.optInt("quantity") <= 0) continue;
            View row = itemRow(item); row.setClickable(true); row.setBackgroundResource(rippleRes());
            // home() runs first and resets backAction and editing before skinNote is opened with
            // home as its return.
            row.setOnClickListener(v -> { ScreenTime.trackTap("pick-item"); haptic("light"); home(); skinNote(item, this::home); });
            card.addView(row);
        }
    }

    // 휴지통 · 백업

    void trashScreen() {
        ScreenTime.trackScreen("trash"); shell("휴지통", backAction = this::home);
        ScrollView sc = scroller(); LinearLayout c = column(); c.setPadding(0, dp(4), 0, dp(24)); sc.addView(c);
        body.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView notice = text("지운 제품은 30일 동안 여기 있어요. 다시 넣으면 구매 기록도 함께 돌아와요.", 12, MUTED);
        notice.setPadding(dp(4), 0, dp(4), dp(10)); c.addView(notice);
        List<JSONObject> trash = store.trashList();
        if (trash.isEmpty()) c.addView(emptyCard("trash", "휴지통이 비어 있어요", "지운 제품이 여기 모여요.", null));
        else {
            LinearLayout card = card(c);
            for (int i = 0; i < trash.size(); i++) {
                JSONObject item = trash.get(i); LocalDate deleted = Store.date(item.optString("deletedAt"));
                // Days left are 30 minus the days since deletion, never below 0; deleted 12 days
                // ago gives 18.
                long days = Math.max(0, 30 - ChronoUnit.DAYS.between(deleted, LocalDate.now()));
                LinearLayout row = row(); row.setPadding(0, dp(8), 0, dp(8)); row.setBackground(bg(Color.WHITE, 0));
                LinearLayout info = column(); info.addView(bold(item.optString("name"), 16, INK));
                info.addView(text(Store.label(deleted) + " 지움 · " + days + "일 뒤 사라져요", 12, MUTED));
                weighted(row, info);
                // Restoring redraws the trash after persisting, so the row disappears.
                Button restore = button("다시 넣기", () -> { ScreenTime.trackTap("restore-"); store.restore(item.optString("id")); haptic("success"); persist(this::trashScreen); });
                restore.setTextSize(14); restore.setContentDescription(item.optString("name") + " 다시 넣기"); row.addView(restore, new LinearLayout.LayoutParams(-2, dp(44)));
                // A swipe asks for confirmation. Cancelling or dismissing redraws the trash
                // screen, while confirming calls store.purge and redraws.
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
        TextView version = text("내 화장대 · " + versionName(), 12, MUTED); version.setGravity(Gravity.CENTER); c.addView(version, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Returns the version name followed by the version code in parentheses; any failure gives an
     * empty string.
     */
    String versionName() { try { PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0); return info.versionName + " (" + info.getLongVersionCode() + ")"; } catch (Exception e) { return ""; } }

    void exportBackup() {
        launch(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "내화장대-" + Store.today() + ".json"), result -> {
            Uri uri = result.getData(); if (uri == null) return;
            // The store's bytes are taken on the UI thread, and the disk thread parses only those
            // bytes.
            Dialog progress = progress("백업 파일 만드는 중"); byte[] snap = store.snapshot();
            disk.execute(() -> {
                boolean ok = true; try {
                    JSONObject snapshot = new JSONObject(new String(snap, StandardCharsets.UTF_8)); JSONObject photos = new JSONObject();
                    // Photos referenced by items, records and trash, in both photo and
                    // originalPhoto, are embedded as Base64 under their file name. A name already
                    // embedded is skipped, and each file read is capped at 20 MiB.
                    for (String key : new String[]{"items", "records", "trash"}) { JSONArray arr = snapshot.optJSONArray(key); if (arr == null) continue; for (int i = 0; i < arr.length(); i++) for (String field : new String[]{"photo", "originalPhoto"}) { String path = arr.optJSONObject(i).optString(field); File file = new File(path); if (!path.isEmpty() && !photos.has(file.getName()) && file.isFile()) try (InputStream in = new FileInputStream(file)) { photos.put(file.getName(), Base64.encodeToString(Api.bytes(in, 20_971_520), Base64.NO_WRAP)); } } }
                    // Format: app "vanity", version 1, data holding the store snapshot, and photos
                    // mapping file name to Base64. importBackup checks app and data.
                    JSONObject out = new JSONObject(); out.put("app", "vanity"); out.put("version", 1); out.put("data", snapshot); out.put("photos", photos);
                    // Mode "wt" truncates an existing document before it is written.
                    try (OutputStream stream = getContentResolver().openOutputStream(uri, "wt")) { stream.write(out.toString().getBytes(StandardCharsets.UTF_8)); }
                } catch (Exception e) { ok = false; }
                // Any exception in the block reports failure; the dialog is dismissed in both
                // cases.
                boolean done = ok; runOnUiThread(() -> { progress.dismiss(); if (done) { haptic("success"); toast("백업 파일을 만들었어요"); } else alert("백업하지 못했어요", "저장 공간을 확인하고 다시 시도해 주세요."); });
            });
        });
    }

    void importBackup() {
        launch(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE), result -> {
            Uri uri = result.getData(); if (uri == null) return;
            // Confirmation comes first because the current data is replaced, not merged.
            new AlertDialog.Builder(this).setTitle("지금 화장대를 백업 파일 내용으로 바꿀까요?").setMessage("지금 기기에 있는 제품 목록은 백업 파일 내용으로 바뀌어요.").setNegativeButton("취소", null).setPositiveButton("바꾸기", (d, w) -> {
                Dialog progress = progress("백업 불러오는 중");
                disk.execute(() -> {
                    String error = "백업 파일을 읽지 못했어요."; try { try (InputStream input = getContentResolver().openInputStream(uri)) {
                        // At most 300 MiB is read. A file whose app is not "vanity" or that has no
                        // data object is rejected through the catch.
                        JSONObject root = new JSONObject(new String(Api.bytes(input, 314_572_800), StandardCharsets.UTF_8)); if (!"vanity".equals(root.optString("app")) || root.optJSONObject("data") == null) throw new IOException();
                        JSONObject data = root.getJSONObject("data"); JSONObject photos = root.optJSONObject("photos"); HashMap<String, String> paths = new HashMap<>();
                        // Each embedded photo gets a new UUID file in app storage: names ending in
                        // .png keep that extension, all others are saved as .jpg. paths maps the
                        // backup file name to the new path.
                        if (photos != null) for (Iterator<String> names = photos.keys(); names.hasNext(); ) { String name = names.next(); File out = new File(getFilesDir(), UUID.randomUUID() + (name.endsWith(".png") ? ".png" : ".jpg")); try (OutputStream stream = new FileOutputStream(out)) { stream.write(Base64.decode(photos.getString(name), Base64.NO_WRAP)); } paths.put(name, out.getAbsolutePath()); }
                        // 사진 경로를 이 기기의 실제 파일 위치로 바꾼다 — 없는 사진은 빠진다
                        for (String key : new String[]{"items", "records", "trash"}) { JSONArray arr = data.optJSONArray(key); if (arr == null) continue; for (int i = 0; i < arr.length(); i++) for (String field : new String[]{"photo", "originalPhoto"}) { JSONObject obj = arr.optJSONObject(i); String old = obj.optString(field); if (old.isEmpty()) continue; String mapped = paths.get(new File(old).getName()); if (mapped == null) obj.remove(field); else obj.put(field, mapped); } }
                        // Missing collections are added empty, so an older or partial backup still
                        // loads with every key the store uses here.
                        Store fresh = new Store(this); fresh.data = data; for (String key : new String[]{"items", "records", "draft", "trash", "customRooms"}) if (!data.has(key)) data.put(key, new JSONArray());
                        if (!data.has("categories")) data.put("categories", new JSONObject());
                        if (!data.has("connected")) data.put("connected", new JSONObject());
                        // The new store replaces the old one only after its snapshot has been
                        // written.
                        fresh.write(fresh.snapshot()); store = fresh;
                    } error = null; } catch (Exception ignored) { }
                    // On success home() redraws from the new store.
                    String finalError = error; runOnUiThread(() -> { progress.dismiss(); if (finalError != null) alert("불러오지 못했어요", finalError); else { haptic("success"); home(); toast("백업을 불러왔어요"); } });
                });
            }).show();
        });
    }

    void privacy(Runnable back) {
        ScreenTime.trackScreen("privacy");
        backAction = back;
        shell("저장과 개인정보", back);
        ScrollView scroll = scroller();
        LinearLayout p = column();
        p.setPadding(0, dp(4), 0, dp(24));
        scroll.addView(p);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        String[][] sections = {{"기기에 보관하는 것",
                        "사용자가 입력하거나 확인 후 가져온 상품명, 구매일, 수량, 주문 식별값, 사용 기록을 앱에 저장합니다.",
                        "제품 목록은 이 기기에 보관합니다. 백업 파일을 만들면 제품·사진·구매 기록이 그 파일에 담기고, 파일을 어디에 둘지는 사용자가 고릅니다. 쇼핑몰 로그인 정보는 백업에 넣지 않습니다. AI 사진 인식을 켠 경우 선택한 제품·영수증·주문내역 사진만 인식 서버를 거쳐 Google Gemini로 전송합니다. 우리 서버는 사진을 저장하지 않습니다. 서비스 제공자의 처리 정책이 적용됩니다."},
                {"쇼핑몰 로그인",
                        "앱 안의 쇼핑몰 화면에 직접 로그인합니다. 쇼핑몰은 로그인과 주문 조회를 위해 해당 서비스 정책에 따라 정보를 처리합니다.",
                        "앱은 비밀번호, 세션 쿠키, 인증 헤더를 읽거나 외부 서버로 전송하는 기능을 포함하지 않습니다. 웹 저장소는 앱이 다시 켜져도 유지됩니다."},
                {"연결 해제와 삭제",
                        "쇼핑몰 화면의 ‘연결 해제’로 해당 쇼핑몰의 웹 저장소를 지울 수 있습니다. 가져온 제품은 목록에서 별도로 삭제할 수 있습니다.",
                        "제품을 삭제해도 주문 식별값은 남으며, 같은 주문을 다시 읽고 선택하면 재등록할 수 있습니다. 앱을 삭제하면 이 기기의 앱 저장 자료가 제거되지만 따로 만든 백업 파일은 남습니다."},
                {"사진 인식",
                        "AI 사진 인식을 끄면 기기에서 글자만 읽습니다. 쇼핑몰 로그인 정보와 비밀번호는 사진 인식 서버로 보내지 않습니다. 민감한 정보가 찍히지 않은 사진을 선택해 주세요."},
                {"확인 알림",
                        "사용자가 직접 정한 일수로 기기에서 알립니다. 자동 사용주기 학습은 아직 제공하지 않습니다."}};
        for (String[] section : sections) {
            section(p, section[0]);
            LinearLayout b = card(p);
            // Element 0 of each section is its heading; the remaining elements are paragraphs
            // separated by 8dp.
            for (int i = 1; i < section.length; i++) {
                if (i > 1) gap(b, 8);
                b.addView(text(section[i], 15, INK));
            }
        }
    }

    static String[] shopById(String id) {
        // An unknown id falls back to the first shop.
        for (String[] shop : SHOPS) if (shop[0].equals(id)) return shop;
        return SHOPS[0];
    }

    JSONObject orderDrafts() {
        // Creates the orderDrafts object inside store.data on first use. Keys are shop ids; values
        // come from preserveRead (message and items) or preserveDraft, which also stores selected,
        // rooms, remaining and edited.
        JSONObject drafts = store.data.optJSONObject("orderDrafts");
        if (drafts == null) {
            drafts = new JSONObject();
            Store.put(store.data, "orderDrafts", drafts);
        }
        return drafts;
    }

    void connections(Runnable back) {
        ScreenTime.trackScreen("connections");
        // refresh reopens this screen with the same back target, and it is passed as the back of
        // every screen opened from here.
        Runnable refresh = () -> connections(back);
        backAction = back;
        shell("구매내역 연결", back);
        ScrollView scroll = scroller();
        LinearLayout p = column();
        p.setPadding(0, dp(4), 0, dp(24));
        scroll.addView(p);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        boolean hasCoupangProduct = false;
        boolean hasNaverProduct = false;
        for (JSONObject item : store.items()) {
            hasCoupangProduct |= item.optString("source").equals("쿠팡");
            hasNaverProduct |= item.optString("source").equals("네이버 쇼핑");
        }
        // A shop with no stored state counts as connected once products were imported from it
        if (prefs().getString("shop-connection-coupang", "").isEmpty() && hasCoupangProduct)
            prefs().edit().putString("shop-connection-coupang", "connected").apply();
        // Only the first and third shops are checked here.
        if (prefs().getString("shop-connection-naver", "").isEmpty() && hasNaverProduct)
            prefs().edit().putString("shop-connection-naver", "connected").apply();
        JSONObject drafts = orderDrafts();
        for (String[] shop : SHOPS) {
            // Each shop with a saved draft gets a card at the top to resume its review.
            JSONObject draft = drafts.optJSONObject(shop[0]);
            if (draft == null) continue;
            JSONArray draftOrders = draft.optJSONArray("items");
            LinearLayout b = card(p);
            listRow(b, "list", shop[1] + " 읽은 제품 이어서 확인",
                    (draftOrders == null ? 0 : draftOrders.length()) + "개 · 선택과 수정 내용을 보관했어요",
                    () -> {
                        ScreenTime.trackTap("resume-orders-" + shop[0]);
                        // Passing the draft lets review restore selection, rooms, remaining counts
                        // and edited ids when the draft has them.
                        review(draft.optString("message"), draftOrders, shop[0], draft, refresh);
                    });
        }
        TextView title = bold("새로 산 제품, 한 번에", 26, INK);
        title.setPadding(dp(4), dp(8), 0, 0);
        p.addView(title);
        TextView sub = text("쿠팡 구매내역을 읽고 화장대에 정리해요.", 14, MUTED);
        sub.setPadding(dp(4), dp(4), 0, dp(14));
        p.addView(sub);
        // The first and third shops get full cards with connection state; the second shop gets
        // only a list row.
        shopCard(p, SHOPS[0], "구매내역을 읽은 뒤 가져올 제품과 남은 수량을 확인해 주세요.", refresh);
        LinearLayout kurly = card(p);
        listRow(kurly, "leaf", "컬리 구매내역 읽어오기", "컬리에 로그인한 뒤 주문내역을 읽어요.",
                () -> browser("kurly", refresh));
        shopCard(p, SHOPS[2], "네이버페이 결제내역의 쇼핑 상품을 읽어요.", refresh);
        LinearLayout lock = card(p);
        LinearLayout lockRow = row();
        ImageView lockIcon = new ImageView(this);
        lockIcon.setImageDrawable(new Ui.Icon("lock", ACCENT, 20));
        lockRow.addView(lockIcon);
        lockRow.addView(bold("  로그인은 쇼핑몰 화면에서", 17, INK));
        lock.addView(lockRow);
        gap(lock, 8);
        lock.addView(text("비밀번호를 별도로 수집하지 않아요. 로그인 상태는 이 기기의 앱 전용 웹 저장소에 유지됩니다.", 14, MUTED));
        gap(lock, 6);
        lock.addView(text("주문은 자동으로 등록하지 않아요. 선택한 범위의 주문목록을 읽고, 확인한 제품만 기기에 저장해요.", 14, MUTED));
        gap(lock, 6);
        lock.addView(text("쇼핑몰 화면 변경이나 추가 인증으로 읽기가 실패할 수 있어요. 다른 앱에 저장된 로그인은 가져오지 않아요.", 12, MUTED));
        gap(lock, 8);
        lock.addView(button("저장과 개인정보 안내", () -> privacy(refresh)), new LinearLayout.LayoutParams(-2, dp(44)));
        TextView footer = text("내 화장대 · " + versionName(), 12, MUTED);
        footer.setGravity(Gravity.CENTER);
        p.addView(footer, new LinearLayout.LayoutParams(-1, -2));
    }

    void shopCard(LinearLayout p, String[] shop, String description, Runnable back) {
        LinearLayout c = card(p);
        c.setPadding(dp(20), dp(20), dp(20), dp(20));
        // The state is connected, login (a read reached a login page), disconnected or empty; only
        // the first two change the text.
        String state = prefs().getString("shop-connection-" + shop[0], "");
        LinearLayout h = row();
        ImageView link = new ImageView(this);
        link.setImageDrawable(new Ui.Icon("link", ACCENT, 26));
        h.addView(link, new LinearLayout.LayoutParams(dp(30), dp(30)));
        LinearLayout n = column();
        n.setPadding(dp(12), 0, 0, 0);
        n.addView(bold(shop[1], 20, INK));
        n.addView(text(state.equals("connected") ? "연결됨" : state.equals("login") ? "다시 로그인 필요" : "로그인 후 구매내역을 읽어요", 14, state.equals("connected") ? ACCENT : MUTED));
        weighted(h, n);
        if (state.equals("connected")) {
            ImageView ok = new ImageView(this);
            ok.setImageDrawable(new Ui.Icon("check_circle", ACCENT, 22));
            h.addView(ok);
        }
        c.addView(h);
        gap(c, 14);
        c.addView(text(description, 14, MUTED));
        gap(c, 14);
        c.addView(primary(shop[1] + " 구매내역 읽어오기", () -> {
            ScreenTime.trackTap("connect-" + shop[0]);
            browser(shop[0], back);
        }), new LinearLayout.LayoutParams(-1, dp(48)));
    }

    static Integer scopeDays(String s) {
        // Days a scope covers. Non-null marks a date-bounded scope, which turns on the date filter
        // and date boundary in Batch; 기간 선택 returns 0 because Batch uses periodStart instead.
        // Count scopes and 불러온 목록 return null.
        return switch (s) {
            case "오늘" -> 1;
            case "최근 7일" -> 7;
            case "최근 10일" -> 10;
            case "기간 선택" -> 0;
            default -> null;
        };
    }

    static Integer scopeLimit(String s) {
        // Count scopes only: "상품 30개" keeps its digits and gives 30.
        return s.startsWith("상품 ") ? Integer.parseInt(s.replaceAll("\\D", "")) : null;
    }

    static long scopeTime(String s) {
        // && binds before ||. The custom period and counts above 10 get 300000 ms (5 minutes), all
        // others 90000 ms, so 상품 10개 gets 90 seconds and 상품 50개 five minutes.
        return s.equals("기간 선택") || scopeLimit(s) != null && scopeLimit(s) > 10 ? 300000 : 90000;
    }

    static int scopeScreens(String s) {
        // Screen cap under the same condition as scopeTime: 150 screens or 45.
        return s.equals("기간 선택") || scopeLimit(s) != null && scopeLimit(s) > 10 ? 150 : 45;
    }

    static boolean absent(JSONObject j, String k) {
        // Missing keys, JSON null and empty strings are absent; 0 and false are present values.
        return !j.has(k) || j.isNull(k) || j.opt(k) instanceof String s && s.isEmpty();
    }

    static LocalDate parsed(JSONObject j) {
        // Null for a null object or an absent date; otherwise whatever Store.date makes of the
        // text.
        return j == null || absent(j, "date") ? null : Store.date(j.optString("date"));
    }

    void browser(String id, Runnable back) {
        // Without a WebView provider the screen is not built and only an alert shows.
        if (WebView.getCurrentWebViewPackage() == null) {
            alert("Android System WebView가 필요해요",
                    "Play 스토어에서 Android System WebView를 설치하거나 업데이트한 뒤 다시 열어 주세요.");
            return;
        }
        ScreenTime.trackScreen("connection_browser");
        String[] shop = shopById(id);
        shopId = id;
        // Leaving stops a running read without review, which keeps its progress as a draft, then
        // destroys the WebView before going back.
        backAction = () -> { cancelRead(false); if (web != null) { web.destroy(); web = null; } back.run(); };
        shell(shop[1] + " 연결", backAction);

        // Reopening the order list stops any read and clears the not-found state.
        Button orders = button("주문목록", () -> { cancelRead(false); pageUnavailable = false; web.loadUrl(shop[2]); });
        orders.setBackground(null); orders.setTextSize(14);
        headerRight.addView(orders, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(44)));
        if (id.equals("naver")) {
            Button login = button("로그인", () -> {
                ScreenTime.trackTap("naver-login");
                cancelRead(false);
                // The login page receives the order-list URL, encoded, as its return address.
                web.loadUrl("https://nid.naver.com/nidlogin.login?url=" + Uri.encode(shop[2]));
            });
            login.setBackground(null); login.setTextSize(14);
            headerRight.addView(login, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(44)));
        }
        ImageButton more = iconButton("more", "연결 설정", null);
        more.setOnClickListener(anchor -> {
            ScreenTime.trackTap("연결 설정");
            PopupMenu menu = new PopupMenu(this, anchor);
            MenuItem pageBack = menu.getMenu().add("웹페이지 뒤로");
            // Page back is enabled only when the WebView has history.
            pageBack.setEnabled(web != null && web.canGoBack());
            menu.getMenu().add("새로고침"); menu.getMenu().add("연결 해제");
            menu.setOnMenuItemClickListener(item -> {
                String title = item.getTitle().toString();
                ScreenTime.trackTap(title);
                // Every menu action stops a running read first, because it changes the page the
                // read is using.
                cancelRead(false);
                if (title.equals("웹페이지 뒤로")) web.goBack();
                else if (title.equals("새로고침")) web.reload();
                else new AlertDialog.Builder(this)
                        .setTitle("이 기기에서 " + shop[1] + " 연결을 해제할까요?")
                        .setNegativeButton("취소", null)
                        .setPositiveButton("연결 해제", (ignored, which) -> disconnect(shop)).show();
                return true;
            });
            menu.show();
        });
        headerRight.addView(more, new LinearLayout.LayoutParams(dp(44), dp(44)));

        body.setPadding(0, 0, 0, 0);
        webBusy = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        webBusy.setIndeterminate(true);
        body.addView(webBusy, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(4)));
        webStatus = text("직접 로그인한 뒤 주문목록을 열어 주세요.", 12, MUTED);
        webStatus.setMaxLines(3);
        webStatus.setPadding(dp(16), 0, dp(16), dp(8));
        body.addView(webStatus);

        web = new WebView(this);
        WebSettings settings = web.getSettings();
        // JavaScript and DOM storage are on for the shop pages and the reader script; file and
        // content access, mixed content and script-opened windows are off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                String scheme = url.getScheme();
                if ("https".equals(scheme) || "http".equals(scheme)) {
                    // Sub-frame navigations load unchecked; only main-frame loads go through the
                    // rules below.
                    if (!request.isForMainFrame()) return false;
                    String host = url.getHost() == null ? "" : url.getHost();
                    // A bare naver payments address with no query or fragment is sent to the order
                    // list instead.
                    if ("naver".equals(shopId)
                            && host.equals("new-m.pay.naver.com")
                            && "/payments".equals(url.getPath())
                            && url.getQuery() == null
                            && url.getFragment() == null) {
                        view.loadUrl(shopById("naver")[2]);
                        return true;
                    }
                    // Only the shop and login domains may open in the main frame.
                    boolean allowed = false;
                    for (String domain : new String[]{"coupang.com", "kurly.com", "kakao.com", "kakaoaccounts.com", "naver.com", "apple.com"}) {
                        // A host matches when it equals a listed domain or ends with a dot plus
                        // it, so login.coupang.com matches, while a host that merely ends in the
                        // same letters without the dot does not.
                        allowed |= host.equals(domain) || host.endsWith("." + domain);
                    }
                    if (!allowed) {
                        webStatus.setText("다른 사이트 이동은 열지 않았어요. 주문목록으로 돌아가 주세요.");
                        return true;
                    }
                    // Allowed http pages are reloaded as https.
                    if ("http".equals(scheme)) { view.loadUrl(url.buildUpon().scheme("https").build().toString()); return true; }
                    return false;
                }
                // Every other scheme is handed to another app instead of the WebView.
                try {
                    if ("intent".equals(scheme)) {
                        Intent intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
                        // Clearing component and selector and adding BROWSABLE limits the intent
                        // to activities that accept links from a browser.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        startActivity(intent);
                    } else startActivity(new Intent(Intent.ACTION_VIEW, url));
                } catch (Exception e) {
                    if ("naver".equals(shopId)) {
                        webStatus.setText("네이버 앱을 열지 못했어요. 이 화면에서 직접 로그인할 수 있어요.");
                        alert("구매내역 확인", "네이버 앱이 설치되어 있는지 확인해 주세요. 설치되어 있다면 최신 버전으로 업데이트해 주세요. 이 화면의 아이디·비밀번호로도 로그인할 수 있어요.");
                    } else toast("해당 앱을 열 수 없어요. 웹에서 로그인해 주세요.");
                }
                // true keeps the WebView from loading the URL itself, whether or not an app was
                // opened.
                return true;
            }
            @Override public void onPageStarted(WebView view, String pageUrl, Bitmap icon) {
                pageBusy = true;
                if (webBusy != null) webBusy.setVisibility(View.VISIBLE);
            }
            @Override public void onPageFinished(WebView view, String pageUrl) {
                pageBusy = false;
                if (webBusy != null) webBusy.setVisibility(View.INVISIBLE);
                // Cookies are flushed after every page, so a login outlives the process.
                CookieManager.getInstance().flush();
                // The regex runs in the page over its visible text; the boolean comes back as the
                // text true or false.
                view.evaluateJavascript("/페이지를\\s*찾을\\s*수\\s*없습니다|요청하신\\s*페이지를\\s*찾을\\s*수/.test(document.body.innerText)", value -> {
                    pageUnavailable = "true".equals(value);
                    if (pageUnavailable) webStatus.setText("없는 페이지예요. 상단 ‘주문목록’을 눌러 다시 열어 주세요.");
                });
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failure of the page itself stops a read; failed sub-resources are
                // ignored.
                if (request.isForMainFrame()) { cancelRead(false); webStatus.setText("페이지를 열지 못했어요. 새로고침해 주세요."); }
            }
        });
        // Returning true swallows touches, so the user cannot scroll while an automatic read
        // scrolls; in 불러온 목록 mode touches pass through.
        web.setOnTouchListener((view, event) -> reading && !readScope.equals("불러온 목록"));
        body.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout foot = column();
        foot.setBackgroundColor(Color.WHITE);
        foot.setPadding(dp(12), dp(10), dp(12), dp(10));
        periodButton = button("", this::choosePeriod);
        periodButton.setBackground(null); periodButton.setTextSize(12);
        foot.addView(periodButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40)));
        LinearLayout controls = row();
        scopeButton = button(readScope, () -> {});
        scopeButton.setBackground(null);
        scopeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                new Ui.Icon("unfold", ACCENT, 14), null);
        scopeButton.setOnClickListener(anchor -> {
            // The scope cannot change while a read runs.
            if (reading) return;
            PopupMenu menu = new PopupMenu(this, anchor);
            for (String scope : SCOPES) menu.getMenu().add(scope);
            menu.setOnMenuItemClickListener(item -> {
                String scope = item.getTitle().toString();
                ScreenTime.trackTap(scope);
                haptic("selection");
                // Picking 기간 선택 does not set readScope here; choosePeriod sets it only after both
                // dates are chosen.
                if (scope.equals("기간 선택")) choosePeriod(); else readScope = scope;
                drawReadControls();
                return true;
            });
            menu.show();
        });
        controls.addView(scopeButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(48)));
        readButton = primary("자동 읽기", () -> {
            ScreenTime.trackTap("read-orders");
            // The same button starts a read or stops it and reviews what was read so far.
            if (reading) cancelRead(true); else startRead();
        });
        LinearLayout.LayoutParams read = new LinearLayout.LayoutParams(0, dp(48), 1);
        read.leftMargin = dp(10);
        controls.addView(readButton, read);
        foot.addView(controls);
        // The tag lets drawReadControls find this note later.
        TextView note = text("", 11, MUTED); note.setTag("foot"); foot.addView(note);
        body.addView(foot);
        drawReadControls();
        // The order list loads last, after the client and all controls exist.
        web.loadUrl(shop[2]);
    }

    void drawReadControls() {
        // Does nothing until browser() has created the controls.
        if (readButton == null) return;
        boolean custom = readScope.equals("기간 선택");
        periodButton.setVisibility(custom ? View.VISIBLE : View.GONE);
        periodButton.setText(periodStart + " ~ " + periodEnd);
        scopeButton.setText(readScope);
        scopeButton.setEnabled(!reading);
        readButton.setText(reading ? "■  읽기 중지" : readScope.equals("불러온 목록") ? "목록 읽기" : "자동 읽기");
        // readButton's parent is the controls row, whose parent is the foot column holding the
        // tagged note.
        View parent = (View) readButton.getParent().getParent();
        TextView note = parent.findViewWithTag("foot");
        if (note != null) note.setText(readScope.equals("불러온 목록")
                ? "화면 밖에 이미 불러온 상품도 포함할 수 있어요."
                : "naver".equals(shopId) ? "자동으로 내려가며 다음 페이지도 이어서 읽어요."
                        : "자동으로 내려가며 읽어요. 다음 페이지는 직접 열어 주세요.");
    }

    void choosePeriod() {
        // Two pickers run in a row. The end picker opens on periodEnd, or on the start when
        // periodEnd is earlier; an end before the start is raised to it, so start on the 10th and
        // end on the 5th gives a single day.
        pickDate(periodStart, true, start -> pickDate(
                periodEnd.isBefore(start) ? start : periodEnd,
                true,
                end -> {
                    periodStart = start;
                    periodEnd = end.isBefore(start) ? start : end;
                    readScope = "기간 선택";
                    drawReadControls();
                }));
        // The toast shows while the first picker opens.
        toast("시작일과 끝나는 날을 차례로 골라 주세요");
    }

    void disconnect(String[] shop) {
        // Saved first, so the shop card shows the shop as disconnected.
        prefs().edit().putString("shop-connection-" + shop[0], "disconnected").apply();
        cancelRead(false);
        web.stopLoading();
        // The second shop's domain is used for any id other than naver and coupang.
        String domain = shop[0].equals("naver") ? "naver.com" : shop[0].equals("coupang") ? "coupang.com" : "kurly.com";
        CookieManager manager = CookieManager.getInstance();
        // Expire every cookie of the shop's hosts, with and without an explicit domain.
        for (String host : new String[]{domain, "www." + domain, "mc." + domain, "login." + domain,
                "nid." + domain, "order.pay." + domain, "pay." + domain}) {
            String cookies = manager.getCookie("https://" + host);
            if (cookies == null) continue;
            // Cookie header parts are name=value, and only the name is needed to overwrite the
            // cookie.
            for (String part : cookies.split(";")) {
                String name = part.split("=")[0].trim();
                // Each cookie is overwritten with an expired empty value three times: host-only,
                // for the dotted parent domain and for the host, covering whichever form set it.
                for (String domainPart : new String[]{"", "; Domain=." + domain, "; Domain=" + host}) {
                    manager.setCookie("https://" + host,
                            name + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/" + domainPart);
                }
            }
        }
        manager.flush();
        // Web storage is cleared only for the bare and www origins.
        WebStorage.getInstance().deleteOrigin("https://" + domain);
        WebStorage.getInstance().deleteOrigin("https://www." + domain);
        webStatus.setText(shop[1] + " 연결을 해제했어요.");
        // A local page replaces the shop page, so none of the session stays on screen.
        web.loadDataWithBaseURL(null, "<html lang='ko'><meta name='viewport' content='width=device-width'><body><p>연결을 해제했어요. 주문목록을 누르면 다시 로그인할 수 있어요.</p></body></html>", "text/html", "utf-8", null);
    }
    void cancelRead(boolean message) {
        // Does nothing unless a read runs. Bumping readRun drops pending callbacks. With message
        // the partial result goes to review; without it the lines are kept as a draft and the
        // batch is dropped.
        if (!reading) return;
        readRun++;
        reading = false;
        drawReadControls();
        if (message) finishRead("사용자가 중지한 시점까지의 결과예요. 아직 남은 목록이 있을 수 있어요."); else { preserveRead(); batch = null; }
    }

    void preserveRead() {
        // Stores the batch's lines as the shop's draft after every good screen. The draft has no
        // selected key, so a resumed review selects all ready lines again.
        if (batch == null || batch.selected().isEmpty()) return;
        JSONObject draft = new JSONObject();
        Store.put(draft, "message", "여기까지 읽은 결과를 임시 보관했어요.");
        Store.put(draft, "items", new JSONArray(batch.selected()));
        Store.put(orderDrafts(), shopId, draft);
        persist(null);
    }

    void finishRead(String status) {
        reading = false;
        drawReadControls();
        // Saved before the batch is released, so the draft holds everything about to be reviewed.
        preserveRead();
        Batch result = batch;
        batch = null;
        // When nothing was read, only the status text and an alert are shown.
        if (result == null || result.selected().isEmpty()) {
            webStatus.setText(status);
            alert("구매내역 확인", status);
        } else {
            String message = result.message(status);
            webStatus.setText(message);
            String id = shopId;
            // Review's back reopens this shop's browser, whose own back leads to connections and
            // then home; review then overwrites the draft with its fuller one.
            review(message, new JSONArray(result.selected()), id, null,
                    () -> browser(id, () -> connections(this::home)));
        }
    }
    void startRead() {
        if (reading) return;
        // A not-found page or a page still loading cannot be read; the user is told why.
        if (pageUnavailable) { alert("구매내역 확인", "없는 페이지에서는 읽을 수 없어요. 상단 ‘주문목록’을 눌러 다시 열어 주세요."); return; }
        if (pageBusy) { alert("구매내역 확인", "페이지를 불러오는 중이에요. 잠시 뒤 읽어 주세요."); return; }
        reading = true;
        // current is captured by every callback of this run.
        int current = ++readRun;
        // Batch fixes the scope and date range at start, so later changes apply only to the next
        // read.
        batch = new Batch(readScope);
        unreadable = 0; bottomWaits = 0;
        step = 0; pageNumber = 1; carryDate = null;
        readStarted = System.currentTimeMillis();
        drawReadControls();
        // Automatic reads scroll to the top and wait 1.4 seconds first; 불러온 목록 reads what is
        // loaded at once.
        if (!readScope.equals("불러온 목록")) {
            web.evaluateJavascript("window.scrollTo(0,0)", null);
            webStatus.setText("목록 처음부터 자동으로 읽고 있어요. 언제든 중지할 수 있어요.");
            handler.postDelayed(() -> readStep(current), 1400);
        } else readStep(current);
    }

    interface Page { void done(JSONObject result); }

    void readStep(int run){
        // Stale runs, stopped reads and a destroyed WebView end here without effect.
        if(run!=readRun || !reading || web==null) return;
        // 최근 7일 stops after 45 screens, 기간 선택 after 150.
        if(step>=scopeScreens(readScope)){
            finishRead(scopeScreens(readScope)+"개 화면까지 읽고 멈췄어요. 남은 목록이 있을 수 있어요."); return;
        }
        readPage(run, result->{
            if(run!=readRun || !reading) return;
            String code=result.optString("code");
            // The result code also updates the shop's saved connection state.
            if(code.equals("ok")) prefs().edit().putString("shop-connection-"+shopId,"connected").apply();
            else if(code.equals("login")) prefs().edit().putString("shop-connection-"+shopId,"login").apply();
            // These codes end the read with the script's own message.
            if(Arrays.asList("login","blocked","wrong_page","empty").contains(code)) {finishRead(result.optString("message")); return;}
            if(!absent(result,"tailDate")) carryDate=result.optString("tailDate");
            // After every good screen the batch is saved as a draft, so leaving mid-read keeps the
            // lines.
            if(code.equals("ok")) { batch.append(result.optJSONArray("items")==null?new JSONArray():result.optJSONArray("items")); preserveRead(); unreadable=0; }
            else unreadable++;
            // 불러온 목록 ends after its single read.
            if(readScope.equals("불러온 목록")) {finishRead(result.optString("message")); return;}
            if(batch.reachedTarget()) {finishRead(scopeLimit(readScope)!=null?"지정한 상품 수까지 읽었어요.":"선택 기간보다 이전 주문 날짜까지 확인했어요."); return;}
            if(unreadable >= 5) {finishRead("연속된 화면에서 상품을 식별하지 못해 멈췄어요. 주문목록과 날짜가 보이는지 확인해 주세요."); return;}
            if(System.currentTimeMillis()-readStarted > scopeTime(readScope)) {finishRead(scopeTime(readScope)/1000+"초 동안 읽은 결과예요. 아직 남은 목록이 있을 수 있어요."); return;}
            step++;
            webStatus.setText(readScope+" 자동 읽기 · 상품 "+batch.selected().size()+"개 · "+step+"번째 화면");
            // Scrolls by 60% of the viewport, at least 120px, and reports whether the page moved
            // more than 2px; an 800px viewport scrolls 480px.
            web.evaluateJavascript("(()=>{const y=scrollY;scrollBy(0,Math.max(120,innerHeight*0.6));return scrollY>y+2})()",moved->{
                if(run!=readRun || !reading) return;
                if("true".equals(moved)) bottomWaits=0; else bottomWaits++;
                // Three non-moves in a row count as the end of the list. The naver shop then tries
                // its next page, as long as fewer than 20 pages were read and time remains.
                if(bottomWaits>=3){
                    if("naver".equals(shopId) && pageNumber<20 && System.currentTimeMillis()-readStarted<scopeTime(readScope)){
                        advancePage(run, result, advanced->{
                            if(run!=readRun || !reading) return;
                            // After a page change the counters and carry date reset, and the next
                            // screen is read at once from the top.
                            if(advanced){ pageNumber++; unreadable=0; bottomWaits=0; carryDate=null; webStatus.setText("네이버 "+pageNumber+"페이지를 이어서 읽고 있어요."); web.evaluateJavascript("window.scrollTo(0,0)",null); readStep(run); }
                            else finishRead("현재 목록 끝까지 읽었어요. 다음 페이지가 없거나 이동을 확인하지 못해 멈췄어요. 선택 기간 전체의 조회 완료를 보장하지 않아요.");
                        });
                        return;
                    }
                    finishRead("현재 목록 끝까지 읽었어요. 다음 페이지가 없거나 이동을 확인하지 못해 멈췄어요. 선택 기간 전체의 조회 완료를 보장하지 않아요.");
                }
                else handler.postDelayed(()->readStep(run),1400);
            });
        });
    }

    /**
     * JavaScript literal for a value: null, or its string form quoted and escaped by
     * JSONObject.quote.
     */
    static String json(Object o){ return o==null?"null":JSONObject.quote(String.valueOf(o)); }
    void readPage(int run, Page after){
        // The URL is noted before the script runs, so a screenshot result can be discarded if the
        // page changed meanwhile.
        String observedUrl=web.getUrl(), script=assetText("ReadOrders.js");
        evaluate(script,null,null,result->{
            if(run!=readRun || web==null) return;
            // Only for coupang: when the script cannot read the page, the WebView's current
            // drawing is copied to a bitmap and its text recognized.
            if("unrecognized".equals(result.optString("code")) && "coupang".equals(shopId)){
                // Fall back to on-device text recognition of a screenshot of the page.
                Bitmap bitmap=Bitmap.createBitmap(web.getWidth(), web.getHeight(), Bitmap.Config.ARGB_8888);
                web.draw(new Canvas(bitmap));
                textBoxes(bitmap,boxes->{
                    // If the run changed, the URL moved or recognition failed, the first result is
                    // passed on unchanged.
                    if(run!=readRun || web==null || !String.valueOf(observedUrl).equals(web.getUrl()) || boxes==null) {after.done(result); return;}
                    JSONArray visualText=new JSONArray();
                    for(int i=0;i<boxes.length();i++) visualText.put(boxes.optJSONObject(i).optString("text"));
                    // The script runs again with the recognized lines and their boxes as inputs.
                    evaluate(script,visualText,boxes,after);
                });
            } else after.done(result);
        });
    }

    void evaluate(String script, JSONArray visual, JSONArray boxes, Page after){
        // Wraps the script expression in an arrow function taking the recognized lines, the carry
        // date and the boxes, so the script reads them as parameters; a thrown error becomes an
        // unrecognized result. carryDate is read at this moment.
        String expression="((__householdVisualLines, __householdCarryDate, __householdVisualBoxes) => { try { return "+script+
                "; } catch (e) { return JSON.stringify({code:'unrecognized', message:'화면을 읽지 못했어요. 주문목록을 다시 열어 주세요.', items:[]}); } })("+
                (visual==null?"null":visual.toString())+","+json(carryDate)+","+(boxes==null?"null":boxes.toString())+")";
        web.evaluateJavascript(expression, value->{
            // evaluateJavascript returns JSON, so a string result arrives quoted and nextValue
            // unquotes it. A non-string result becomes {} with no code, which readStep counts as
            // unreadable.
            JSONObject result; try { Object parsed=new JSONTokener(value).nextValue(); result=new JSONObject(parsed instanceof String ? (String)parsed : "{}"); }
            catch(Exception e) { result=new JSONObject(); Store.put(result,"code","unrecognized"); Store.put(result,"message","이 화면의 상품 정보를 읽지 못했어요. 주문목록을 확인해 주세요."); }
            after.done(result);
        });
    }

    void textBoxes(Bitmap bitmap, Consumer<JSONArray> done){
        TextRecognizer recognizer=TextRecognition.getClient(new KoreanTextRecognizerOptions.Builder().build());
        // Listeners run on the main thread. On failure done receives null, and the recognizer is
        // closed when the task completes either way.
        recognizer.process(InputImage.fromBitmap(bitmap,0)).addOnSuccessListener(result->{
            List<JSONObject> boxes=new ArrayList<>();
            for(Text.TextBlock block:result.getTextBlocks()) for(Text.Line line:block.getLines()){
                Rect r=line.getBoundingBox(); if(r==null) continue;
                // Coordinates are fractions of the bitmap size; a left edge at 270px in a 1080px
                // wide bitmap gives x 0.25.
                JSONObject box=new JSONObject(); Store.put(box,"text",line.getText()); Store.put(box,"x",r.left/(double)bitmap.getWidth()); Store.put(box,"y",r.top/(double)bitmap.getHeight()); Store.put(box,"width",r.width()/(double)bitmap.getWidth()); Store.put(box,"height",r.height()/(double)bitmap.getHeight()); boxes.add(box);
            }
            // Reading order: by vertical centre, then left to right within the same row. A row
            // takes the boxes whose centre lies within .012 of its first box's centre.
            ToDoubleFunction<JSONObject> centre=a->a.optDouble("y")+a.optDouble("height")/2;
            boxes.sort(Comparator.comparingDouble(centre));
            // With the 0.012 tolerance a 2000px tall bitmap breaks rows at 24px of centre
            // difference; each closed row is sorted left to right in place.
            for(int i=1,start=0;i<=boxes.size();i++) if(i==boxes.size()||centre.applyAsDouble(boxes.get(i))-centre.applyAsDouble(boxes.get(start))>=.012){ boxes.subList(start,i).sort(Comparator.comparingDouble(a->a.optDouble("x"))); start=i; }
            done.accept(new JSONArray(boxes));
        }).addOnFailureListener(error->done.accept(null)).addOnCompleteListener(task->recognizer.close());
    }

    void advancePage(int run, JSONObject current, Consumer<Boolean> done){
        String before=signature(current);
        // An empty signature means the page showed no items, so a page change could not be
        // confirmed; the read gives up. NextOrderPage.js must return true when it started a move.
        if(before.isEmpty()) { done.accept(false); return; }
        web.evaluateJavascript(assetText("NextOrderPage.js"),value->{
            if(!"true".equals(value)) { done.accept(false); return; }
            webStatus.setText("다음 주문 페이지를 불러오고 있어요.");
            pollNext(run,before,0,done);
        });
    }

    void pollNext(int run, String before, int attempt, Consumer<Boolean> done){
        // Up to 20 checks, 500 ms apart, about ten seconds in all. A stale run returns without
        // calling done, since its read is over.
        if(attempt>=20){ done.accept(false); return; }
        handler.postDelayed(()->{
            if(run!=readRun || web==null){return;}
            if(pageBusy){ pollNext(run,before,attempt+1,done); return; }
            // The carry date belonged to the previous page.
            carryDate=null;
            evaluate(assetText("ReadOrders.js"),null,null,result->{
                String code=result.optString("code");
                if(Arrays.asList("login","blocked","wrong_page").contains(code)){ if(code.equals("login")) prefs().edit().putString("shop-connection-"+shopId,"login").apply(); done.accept(false); return; }
                // The move counts only when the new page reads ok with items that differ from
                // before.
                if(code.equals("ok") && !signature(result).isEmpty() && !signature(result).equals(before)) { done.accept(true); return; }
                pollNext(run,before,attempt+1,done);
            });
        },500);
    }

    static String signature(JSONObject result){
        // One line per item: id, name, date and amount, with -1 for a missing amount. Equal text
        // means the page did not change.
        JSONArray items=result.optJSONArray("items"); StringBuilder text=new StringBuilder();
        if(items!=null) for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i); text.append(item.optString("id")).append('|').append(item.optString("name")).append('|').append(item.optString("date")).append('|').append(item.optLong("amount",-1)).append('\n');}
        return text.toString();
    }

    boolean hasImportedItem(String id){
        // True when a live product came from this order line, either directly or through a
        // re-import key id::reimport:n.
        for(JSONObject o:store.items()){ String source=o.optString("sourceKey"); if(source.equals(id) || source.startsWith(id+"::reimport:")) return true; } return false;
    }

    /**
     * Also looks at records, so a line whose product was deleted still counts as imported.
     */
    boolean imported(String id){ JSONArray history=store.list("records"); for(int i=0;i<history.length();i++){ String source=history.optJSONObject(i).optString("sourceKey"); if(source.equals(id)||source.startsWith(id+"::reimport:")) return true; } return hasImportedItem(id); }
    /**
     * A line is hidden when the reader flagged it excluded or when a live product already came
     * from it.
     */
    boolean excluded(JSONObject o){ return o.optBoolean("excluded") || hasImportedItem(o.optString("id")); }
    /**
     * Saving needs: not excluded, a parsable date, quantity 1..9999, the delivered status and a
     * non-blank name. A line lacking any of these can be ticked only after editing.
     */
    boolean ready(JSONObject o){ int quantity=o.optInt("quantity",0); return !excluded(o) && parsed(o)!=null && quantity>=1 && quantity<=9999 && o.optString("status").equals("배송완료") && !o.optString("name").trim().isEmpty(); }
    /**
     * Selected ids whose lines are still ready; a line becomes not ready after an edit stays out
     * without losing its tick.
     */
    List<JSONObject> valid(){ List<JSONObject> out=new ArrayList<>(); for(int i=0;i<lines.length();i++) if(selected.contains(lines.optJSONObject(i).optString("id")) && ready(lines.optJSONObject(i))) out.add(lines.optJSONObject(i)); return out; }

    void review(String message, JSONArray found, String shop, JSONObject draft, Runnable back){
        // Every review starts from cleared state, and saving is reset too.
        reviewBack=back; reviewShop=shop; reviewMessage=message; lines=new JSONArray(); selected.clear(); lineRooms.clear(); linePhotos.clear(); remainingCounts.clear(); editedRooms.clear(); categoryAdvice=new JSONArray(); categoryError=null; saving=false;
        // Removes a leading arrival note such as "5/3 (금) 도착 " from names. The room is the line's
        // recommendedRoom when it is built in; otherwise it is guessed from the name.
        for(int i=0;found!=null&&i<found.length();i++){ JSONObject item=Store.copy(found.optJSONObject(i)); Store.put(item,"name",item.optString("name").replaceAll("^\\d{1,2}/\\d{1,2}\\s*(?:\\([월화수목금토일]\\))?\\s*도착\\s+","")); String rec=item.optString("recommendedRoom"); lineRooms.put(item.optString("id"), Arrays.asList(Store.BUILTIN_ROOMS).contains(rec)?rec:Store.guessRoom(item.optString("name"))); lines.put(item); }
        // A review draft restores selection, rooms, remaining counts and edited ids. Drafts from
        // preserveRead have no selected key, so all ready lines are selected instead.
        if(draft!=null&&draft.has("selected")){
            JSONArray savedSelected=draft.optJSONArray("selected"); for(int i=0;i<savedSelected.length();i++) selected.add(savedSelected.optString(i));
            JSONObject rooms=draft.optJSONObject("rooms"), remaining=draft.optJSONObject("remaining");
            if(rooms!=null) for(Iterator<String> keys=rooms.keys();keys.hasNext();){String key=keys.next(); lineRooms.put(key,rooms.optString(key));}
            if(remaining!=null) for(Iterator<String> keys=remaining.keys();keys.hasNext();){String key=keys.next(); remainingCounts.put(key,remaining.optInt(key));}
            JSONArray edited=draft.optJSONArray("edited"); for(int i=0;edited!=null&&i<edited.length();i++) editedRooms.add(edited.optString(i));
        } else for(int i=0;i<lines.length();i++) if(ready(lines.optJSONObject(i))) selected.add(lines.optJSONObject(i).optString("id"));
        // Rooms learned from earlier saves, keyed by Store.key of the name, override every line
        // not edited by hand, including rooms restored from the draft.
        for(int i=0;i<lines.length();i++){ JSONObject item=lines.optJSONObject(i); if(!editedRooms.contains(item.optString("id"))){String learned=store.data.optJSONObject("categories").optString(Store.key(item.optString("name"))); if(!learned.isEmpty()) lineRooms.put(item.optString("id"), learned);} }
        // The draft is saved at once, so leaving the review keeps it.
        preserveDraft(); drawReview();
    }

    void preserveDraft(){
        // Does nothing for photo imports (reviewShop null) or without an open review. Otherwise
        // the draft replaces the shop's entry and is persisted.
        if(reviewShop==null || lines==null) return;
        JSONObject draft=new JSONObject(); Store.put(draft,"message",reviewMessage); Store.put(draft,"items",lines); Store.put(draft,"selected",new JSONArray(selected)); Store.put(draft,"rooms",new JSONObject(lineRooms)); Store.put(draft,"remaining",new JSONObject(remainingCounts)); Store.put(draft,"edited",new JSONArray(editedRooms));
        Store.put(orderDrafts(),reviewShop,draft); persist(null);
    }

    void drawReview() {
        ScreenTime.trackScreen("import_review");
        // Back is ignored during a save; otherwise the draft is saved before leaving.
        shell("제품 선택", backAction = () -> { if (saving) return; preserveDraft(); reviewBack.run(); });
        Button advice = button(classifying ? "분류 추천 중" : "분류 추천", this::askClassify);
        advice.setBackground(null); advice.setTextSize(14); advice.setEnabled(!classifying && !saving);
        headerRight.addView(advice, new LinearLayout.LayoutParams(-2,dp(44)));
        ScrollView scroll = scroller(); LinearLayout content = column();
        content.setPadding(0, dp(8), 0, dp(16)); scroll.addView(content);
        body.addView(scroll, new LinearLayout.LayoutParams(-1,0,1));
        if (reviewMessage != null && !reviewMessage.isEmpty()) {
            TextView note = text(reviewMessage, 12, MUTED); note.setPadding(dp(4),0,0,dp(8)); content.addView(note);
        }
        if (categoryError != null || categoryAdvice.length() > 0) {
            section(content, "분류 추천"); LinearLayout card = card(content);
            if (categoryError != null) card.addView(text(categoryError, 12, MUTED));
            for (int i = 0; i < categoryAdvice.length(); i++) {
                JSONObject a = categoryAdvice.optJSONObject(i);
                card.addView(text(lineName(a.optString("id")) + " → " + a.optString("room"), 15, INK));
            }
            if (categoryAdvice.length() > 0) {
                card.addView(button("추천 분류 적용", () -> {
                    ScreenTime.trackTap("apply-category-advice");
                    for (int i = 0; i < categoryAdvice.length(); i++) {
                        JSONObject a = categoryAdvice.optJSONObject(i); String id = a.optString("id");
                        // Advice applies only to lines still in 기타 and not edited. Applied lines
                        // are marked edited, so learned rooms do not replace them and the save
                        // remembers them.
                        if (!editedRooms.contains(id) && "기타".equals(lineRooms.getOrDefault(id, "기타")))
                        { lineRooms.put(id, a.optString("room")); editedRooms.add(id); }
                    }
                    categoryAdvice = new JSONArray(); preserveDraft(); drawReview();
                }), new LinearLayout.LayoutParams(-1,dp(44)));
                gap(card, 6);
                card.addView(button("추천 취소", () -> {
                    // Dismissing advice changes nothing that is saved, so the draft is not
                    // rewritten.
                    categoryAdvice = new JSONArray(); drawReview();
                }), new LinearLayout.LayoutParams(-1,dp(44)));
            }
        }
        int readyCount = 0; for (int i = 0; i < lines.length(); i++) if (ready(lines.optJSONObject(i))) readyCount++;
        int selectedCount = valid().size();
        LinearLayout selectBar = row(); selectBar.setPadding(dp(4),0,0,0);
        weighted(selectBar, text(selectedCount + "개 선택", 14, MUTED));
        // readyTotal is fixed when the screen is drawn; the button clears everything only when
        // every ready line is selected.
        int readyTotal = readyCount;
        Button selectAll = button(selectedCount == readyCount ? "전체 해제" : "전체 선택", () -> {
            ScreenTime.trackTap("select-all-orders");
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
            // Excluded lines are left out here and listed in the collapsed section below.
            if (excluded(lines.optJSONObject(i))) continue;
            if (!first) card.addView(divider()); first = false; card.addView(orderRow(i));
        }
        TextView tap = text("이름을 누르면 수량·날짜를 고칠 수 있어요.", 12, MUTED);
        tap.setPadding(dp(4),0,0,dp(8)); content.addView(tap);
        ArrayList<JSONObject> ignored = new ArrayList<>(); boolean staleImported = false;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            if (excluded(line)) ignored.add(line);
            // A line whose product already exists but which the reader did not mark excluded
            // enables the repair button, which fills missing photos, links and amounts.
            if (hasImportedItem(line.optString("id")) && !line.optBoolean("excluded")) staleImported = true;
        }
        if (!ignored.isEmpty()) {
            LinearLayout section = card(content);
            if (staleImported) {
                section.addView(button("기존 제품의 빈 사진·금액 채우기", () -> {
                    ScreenTime.trackTap("repair-order-details"); saveSelected(true);
                }), new LinearLayout.LayoutParams(-1,dp(44))); gap(section, 6);
            }
            listToggle(section, "제외된 상품 " + ignored.size() + "개", showOmitted,
                () -> { showOmitted = !showOmitted; drawReview(); });
            if (showOmitted) for (JSONObject line : ignored) {
                LinearLayout item = column(); item.setPadding(0,dp(4),0,dp(4));
                TextView name = text(line.optString("name"), 14, INK); name.setMaxLines(2); item.addView(name);
                // Hidden lines show "already added" when imported, otherwise their order status.
                item.addView(text(imported(line.optString("id")) ? "이미 추가함" : line.optString("status"), 12, MUTED));
                section.addView(item);
            }
        }
        LinearLayout info = card(content);
        listToggle(info, "읽어온 정보 안내", showInfo, () -> { showInfo = !showInfo; drawReview(); });
        if (showInfo) info.addView(text("읽은 날짜와 수량을 확인해 주세요. 쇼핑몰 구매내역은 배송완료 상품만 추가할 수 있어요. 네이버 구매확정은 배송완료로 표시해요. 영수증 금액은 문자 인식 결과이며 구매일·상품명·수량을 직접 확인해야 해요. 서로 다른 사진에 같은 상품이 보이면 한 번만 선택하세요.", 12, MUTED));
        LinearLayout footer = column(); footer.setPadding(0,dp(10),0,dp(10));
        Button save = primary(saving ? "사진과 제품 저장 중…" : selectedCount == 0 ? "제품을 선택하세요" : "선택한 " + selectedCount + "개 추가",
            () -> { ScreenTime.trackTap("save-selected"); saveSelected(false); });
        save.setEnabled(selectedCount > 0 && !saving); footer.addView(save,new LinearLayout.LayoutParams(-1,dp(50)));
        body.addView(footer,new LinearLayout.LayoutParams(-1,-2));
        ((LinearLayout.LayoutParams)footer.getLayoutParams()).leftMargin = 0;
    }

    /**
     * The chevron turns 90 degrees when expanded, and the description tells what a tap will do.
     */
    void listToggle(LinearLayout parent, String title, boolean expanded, Runnable action) {
        LinearLayout toggle = row(); toggle.setMinimumHeight(dp(44)); weighted(toggle, text(title, 15, INK));
        ImageView chevron = new ImageView(this); chevron.setImageDrawable(new Ui.Icon("chevron_right", MUTED, 18));
        chevron.setRotation(expanded ? 90 : 0); toggle.addView(chevron);
        toggle.setClickable(true); toggle.setBackgroundResource(rippleRes());
        toggle.setContentDescription(title + (expanded ? " 접기" : " 펼치기"));
        toggle.setOnClickListener(v -> { ScreenTime.trackTap(title); haptic("light"); action.run(); });
        parent.addView(toggle);
    }

    /**
     * Name of the line with this id, or 상품 when no line has it.
     */
    String lineName(String id) {
        for (int i = 0; i < lines.length(); i++) if (lines.optJSONObject(i).optString("id").equals(id))
            return lines.optJSONObject(i).optString("name"); return "상품";
    }

    View orderRow(int index) {
        JSONObject line = lines.optJSONObject(index); String id = line.optString("id"); boolean keep = selected.contains(id);
        LinearLayout item = row(); item.setPadding(0,dp(6),0,dp(6));
        ImageView check = new ImageView(this); check.setScaleType(ImageView.ScaleType.CENTER); check.setImageDrawable(checkCircle(keep));
        check.setContentDescription(line.optString("name") + " 선택"); check.setSelected(keep);
        check.setOnClickListener(v -> { ScreenTime.trackTap("선택"); haptic("selection");
            // Ticking a line that is not ready opens its editor instead, so only ready lines enter
            // the selection; unticking always works.
            if (selected.contains(id)) selected.remove(id); else if (!ready(line)) { editLine(index); return; } else selected.add(id);
            preserveDraft(); drawReview(); });
        item.addView(check, new LinearLayout.LayoutParams(dp(44),dp(52)));
        LinearLayout content = row(); String linePlatform = line.optString("source");
        // Lines from the three shops always get a photo slot, with a placeholder when no image URL
        // was read.
        boolean webImages = linePlatform.equals("쿠팡") || linePlatform.equals("컬리") || linePlatform.equals("네이버 쇼핑");
        if (linePhotos.containsKey(id) || webImages) { ImageView photo = new ImageView(this); photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photo.setBackground(bg(0x0f000000,8)); photo.setClipToOutline(true);
            if (!absent(line,"imageURL")) remoteImage(photo, line.optString("imageURL"));
            else { photo.setImageDrawable(new Ui.Icon("photo", MUTED, 22)); photo.setScaleType(ImageView.ScaleType.CENTER);
                photo.setContentDescription("상품 사진 없음"); }
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(dp(56),dp(56)); pp.rightMargin = dp(10); content.addView(photo,pp); }
        LinearLayout labels = column(); TextView name = text(line.optString("name"),16,INK); name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END); labels.addView(name);
        // Remaining defaults to the order quantity until it is edited.
        labels.addView(text((absent(line,"date")?"구매일 확인 필요":line.optString("date")) + " · " + remainingCounts.getOrDefault(id, line.optInt("quantity",0)) + "개 남음",12,MUTED));
        if (absent(line,"imageURL") && webImages) labels.addView(text("사진 주소 미확인 · 저장 후 직접 추가할 수 있어요",11,MUTED));
        String room = lineRooms.getOrDefault(id, "기타");
        labels.addView(text(room.equals("기타") ? "기타 · 분류 확인 필요" : "분류: " + room,12,MUTED));
        labels.addView(text(absent(line,"amount")?"금액 미확인":money(line.optLong("amount")),12,MUTED));
        // Imported before but without a live product means it was deleted; saving gives it a
        // re-import key.
        if (imported(id) && !hasImportedItem(id)) labels.addView(text("이전에 삭제한 제품 · 선택하면 다시 추가해요",12,ACCENT));
        if (!ready(line)) labels.addView(text(line.optString("status","상태 확인 필요") + " · 정보 확인",12,ORANGE));
        weighted(content,labels); content.setClickable(true); content.setBackgroundResource(rippleRes());
        content.setOnClickListener(v -> { ScreenTime.trackTap("상품 사진"); editLine(index); }); weighted(item,content);
        ImageButton edit = iconButton("chevron_right", line.optString("name")+" 수정", () -> editLine(index));
        edit.setImageDrawable(new Ui.Icon("chevron_right", MUTED, 16)); item.addView(edit,new LinearLayout.LayoutParams(dp(44),dp(44))); return item;
    }

    /**
     * 25dp circle, filled with the accent colour or drawn as a thin grey outline.
     */
    GradientDrawable circle(boolean filled) {
        GradientDrawable shape = new GradientDrawable(); shape.setShape(GradientDrawable.OVAL); shape.setSize(dp(25),dp(25));
        if (filled) shape.setColor(ACCENT); else shape.setStroke(dp(1.5f),0x66000000); return shape;
    }

    /**
     * The selected state layers a white check, centred, over the filled circle.
     */
    Drawable checkCircle(boolean filled) {
        if (!filled) return circle(false); Drawable[] layers = {circle(true), new Ui.Icon("check", Color.WHITE, 17)};
        LayerDrawable drawable = new LayerDrawable(layers); drawable.setLayerGravity(1, Gravity.CENTER); return drawable;
    }

    void editLine(int index) {
        ScreenTime.trackScreen("import_line_editor"); JSONObject line = lines.optJSONObject(index);
        String id = line.optString("id"); JSONObject draft = new JSONObject();
        // Edits go to a draft. Order quantity starts at 1 or more, and remaining starts at the
        // current value.
        Store.put(draft,"quantity",Math.max(1,line.optInt("quantity",1))); Store.put(draft,"remaining",remainingCounts.getOrDefault(id, line.optInt("quantity",0)));
        LinearLayout form = column(); form.setPadding(dp(20),dp(4),dp(20),0);
        EditText name = input("상품 이름", line.optString("name"), InputType.TYPE_CLASS_TEXT); form.addView(name);
        // The one-element array lets the picker callback replace the chosen date.
        final String[][] selectedDate = {{absent(line,"date") ? null : line.optString("date")}};
        Button date = button(selectedDate[0][0] == null ? "구매일 · 날짜 선택" : "구매일 · " + selectedDate[0][0], () -> {});
        date.setOnClickListener(v -> pickDate(selectedDate[0][0] == null ? LocalDate.now() : Store.date(selectedDate[0][0]), true,
            ld -> { selectedDate[0][0] = ld.toString(); date.setText("구매일 · "+selectedDate[0][0]); }));
        form.addView(date, new LinearLayout.LayoutParams(-1,dp(44)));
        EditText price = input("구매 금액(원)", absent(line,"amount") ? "" : String.valueOf(line.optLong("amount")), InputType.TYPE_CLASS_NUMBER); form.addView(price);
        // stepper edits the editing object, so the draft is swapped in while both steppers are
        // built and the old object is put back.
        JSONObject old = editing; editing = draft; form.addView(stepper("주문 수량", "개", "quantity",1,9999));
        form.addView(stepper("남은 수량", "개", "remaining",0,9999)); editing = old;
        String[] initialRoom = {lineRooms.getOrDefault(id, "기타")}; List<String> roomChoices = store.rooms();
        // When the store's rooms lack the current room it is appended, so the picker can show it.
        if (!roomChoices.contains(initialRoom[0])) roomChoices.add(initialRoom[0]);
        form.addView(picker("분류", roomChoices.toArray(new String[0]), initialRoom[0], selectedRoom -> initialRoom[0] = selectedRoom));
        String[] status = {line.optString("status","상태 확인 필요")};
        form.addView(picker("주문 상태", new String[]{"상태 확인 필요","배송완료","배송중","결제완료","상품준비중","반품완료","취소완료"}, status[0], selected -> status[0] = selected));
        ScrollView scroll = scroller(); scroll.addView(form);
        new AlertDialog.Builder(this).setTitle("제품 정보 수정").setView(scroll).setNegativeButton("취소",null)
            .setPositiveButton("완료",(d,w)->{ ScreenTime.trackTap("완료"); Store.put(line,"name",name.getText().toString().trim()); Store.put(line,"date",selectedDate[0][0]==null?JSONObject.NULL:selectedDate[0][0]);
                // A cleared date is stored as JSON null so absent() sees it. Only digits of the
                // price are kept, capped at 1,000,000,000: "12,345원" gives 12345, eleven digits
                // give 1000000000, and an empty field stores null.
                String digits = price.getText().toString().replaceAll("\\D",""); Store.put(line,"amount",digits.isEmpty()?JSONObject.NULL:Long.valueOf(Math.min(1_000_000_000L, Long.parseLong(digits.length() > 10 ? "1000000000" : digits))));
                Store.put(line,"quantity",draft.optInt("quantity")); remainingCounts.put(id,draft.optInt("remaining"));
                // A room counts as edited only when it differs from the current one.
                if (!initialRoom[0].equals(lineRooms.get(id))) { lineRooms.put(id, initialRoom[0]); editedRooms.add(id); }
                Store.put(line,"status",status[0]); haptic("light"); preserveDraft(); drawReview(); }).show();
    }

    /**
     * Asks before any line name leaves the device.
     */
    void askClassify() { ScreenTime.trackTap("classify-unknown");
        new AlertDialog.Builder(this).setTitle("분류할 상품 이름을 Google Gemini로 보낼까요?")
            .setMessage("사진·구매일·금액·주문번호·로그인 정보는 보내지 않아요.")
            .setNegativeButton("취소",null).setPositiveButton("이름만 보내 추천받기",(d,w)->classifyUnknown()).show(); }

    void classifyUnknown() {
        JSONArray unknown = new JSONArray();
        // Sends at most 20 lines: not excluded, still in 기타 and without a learned category. Names
        // are cut to 200 characters.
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
        // The list is built first, so a tap with nothing to classify, or while a request runs,
        // does nothing.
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
                // Waits up to 30 seconds. Only rooms other than 기타 are kept, and only for lines
                // still in 기타 and not edited.
                JSONArray received = Api.request(MainActivity.this, "/", request, 30_000).optJSONArray("items");
                for (int r = 0; received != null && r < received.length(); r++) {
                    JSONObject item = received.optJSONObject(r);
                    String room = builtin(item.optString("category"));
                    String id = item.optString("id");
                    if (!room.equals("기타") && !editedRooms.contains(id)
                            && "기타".equals(lineRooms.getOrDefault(id, "기타"))) {
                        JSONObject value = new JSONObject();
                        Store.put(value, "id", id);
                        Store.put(value, "room", room);
                        advice.put(value);
                    }
                }
                // The connection message stays on any exception; a reply without usable rooms
                // gives a separate message.
                failure = advice.length() == 0 ? "분류를 확신하지 못했어요. 상품 이름을 눌러 직접 골라 주세요." : null;
            } catch (Exception ignored) {}
            String error = failure;
            runOnUiThread(() -> {
                classifying = false;
                categoryAdvice = advice;
                categoryError = error;
                if (error != null) haptic("error");
                // Redraws only if the review is still open; a finished save sets lines to null.
                if (lines != null) drawReview();
            });
        });
    }
    void saveSelected(boolean repairOnly) {
        ScreenTime.trackEvent("import_save");
        ArrayList<JSONObject> selected = new ArrayList<>();
        // Repair mode takes lines whose product already exists and that are not marked excluded;
        // normal mode takes the selected ready lines.
        if (repairOnly) for (int i = 0; i < lines.length(); i++) {
            JSONObject orderLine = lines.optJSONObject(i);
            if (hasImportedItem(orderLine.optString("id")) && !orderLine.optBoolean("excluded")) selected.add(orderLine);
        } else selected.addAll(valid());
        // A save already running, or nothing to save, returns before any state changes.
        if (saving || selected.isEmpty()) return;
        saving = true;
        drawReview();
        network.execute(() -> {
            // All photo downloads share one 120-second deadline.
            long deadline = System.currentTimeMillis() + 120_000;
            ArrayList<JSONObject> photoQueue = new ArrayList<>();
            // Photos fetched in an earlier attempt are not downloaded again.
            for (JSONObject item : selected)
                if (!linePhotos.containsKey(item.optString("id")) && !absent(item, "imageURL")) photoQueue.add(item);
            // Three downloads run at a time.
            ExecutorService pool = Executors.newFixedThreadPool(3);
            ArrayList<Future<?>> tasks = new ArrayList<>();
            for (JSONObject item : photoQueue) tasks.add(pool.submit(() -> {
                if (System.currentTimeMillis() > deadline) return;
                try {
                    File photo = Api.image(MainActivity.this, item.optString("imageURL"));
                    // Pool threads write this map at the same time, so each put holds the map's
                    // lock. A download that ends after shutdownNow below is dropped.
                    synchronized (linePhotos) { if (!Thread.currentThread().isInterrupted()) linePhotos.put(item.optString("id"), photo.getAbsolutePath()); }
                } catch (Exception ignored) {}
            }));
            for (Future<?> task : tasks) {
                // Each wait uses the time left before the deadline, at least 1 ms, so the total
                // wait stays near 120 seconds.
                try { task.get(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS); }
                catch (Exception ignored) {}
            }
            // Interrupts downloads still running, so those lines are saved without a photo. It
            // holds the map's lock, so no late put reaches the map once this returns.
            synchronized (linePhotos) { pool.shutdownNow(); }
            runOnUiThread(() -> {
                int missingPhotos = 0;
                // Only coupang lines count toward the missing-photo note.
                for (JSONObject item : selected)
                    if (item.optString("source").equals("쿠팡")
                            && !linePhotos.containsKey(item.optString("id"))) missingPhotos++;
                // Products are written on the UI thread once the downloads are over.
                int saved = repairOnly ? fillDetails(selected) : accept(selected);
                if (saved > 0) {
                    // Only hand-set rooms are remembered for later imports.
                    for (JSONObject item : selected) if (editedRooms.contains(item.optString("id")))
                        store.remember(item.optString("name"), lineRooms.get(item.optString("id")));
                    // A save with at least one product drops the shop's draft.
                    orderDrafts().remove(reviewShop);
                    haptic("success");
                }
                int photoMissing = missingPhotos;
                persist(() -> {
                    saving = false;
                    new AlertDialog.Builder(this)
                            .setTitle("제품 저장")
                            .setMessage((repairOnly ? saved + "개 제품의 사진·금액을 보완했어요." : saved + "개 제품을 저장했어요.")
                                    + (saved > 0 && photoMissing > 0 ? " 사진을 확인하지 못한 "
                                    + photoMissing + "개는 상품 정보만 저장했어요." : ""))
                            .setCancelable(false)
                            .setPositiveButton("확인", (dialog, which) -> {
                                // After a save the review closes and the shelf tab opens; with
                                // nothing saved the review is shown again.
                                if (saved > 0) { lines = null; tab = 0; home(); }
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
            int remaining = remainingCounts.getOrDefault(id, bought);
            // Checks the ready() rules again, plus remaining within 0..9999 and no live product
            // from this line.
            if (!line.optBoolean("excluded") && line.optString("status").equals("배송완료") && !hasImportedItem(id)
                    && purchased != null && bought >= 1 && bought <= 9999 && remaining >= 0 && remaining <= 9999
                    && !line.optString("name").trim().isEmpty()) {
                JSONObject item = Store.newItem();
                String value = line.optString("name").trim();
                // Names are cut to 160 characters.
                Store.put(item, "name", value.length() > 160 ? value.substring(0, 160) : value);
                Store.put(item, "room", lineRooms.getOrDefault(id, "기타"));
                // quantity holds what is left, boughtQuantity what was ordered.
                Store.put(item, "quantity", remaining);
                Store.put(item, "boughtQuantity", bought);
                Store.put(item, "purchased", purchased.toString());
                Store.put(item, "note", line.optString("note"));
                Store.put(item, "source", line.optString("source"));
                String sourceKey = id;
                // A line imported before gets id::reimport:n with the smallest free n. With A
                // imported and A::reimport:1 in the trash, the key is A::reimport:2.
                if (imported(id)) {
                    int reimport = 1;
                    while (imported(id + "::reimport:" + reimport) || sourceKeyUsed(id + "::reimport:" + reimport)) reimport++;
                    sourceKey = id + "::reimport:" + reimport;
                }
                Store.put(item, "sourceKey", sourceKey);
                if (!absent(line, "amount")) Store.put(item, "purchaseAmount", line.optLong("amount"));
                // Only a link that Api.coupangProduct accepts is stored.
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
                // Among saved products with the same name key, the one with the latest purchased
                // text is used.
                for (JSONObject saved : store.items()) if (Store.key(saved.optString("name"))
                        .equals(Store.key(value)) && (remembered == null
                        || saved.optString("purchased").compareTo(remembered.optString("purchased")) > 0)) remembered = saved;
                if (remembered != null && remembered.optInt("purchaseCycleDays") > 0)
                    Store.put(item, "purchaseCycleDays", remembered.optInt("purchaseCycleDays"));
                store.upsert("items", item);
                // records receives a Store.copy of the item rather than the same object.
                store.upsert("records", Store.copy(item));
                added++;
            }
        }
        return added;
    }
    
    /**
     * Scans items, records and trash for an exact sourceKey.
     */
    boolean sourceKeyUsed(String key) {
        // Keys in the trash count as used too.
        for (String collection : new String[]{"items", "records", "trash"}) {
            JSONArray array = store.list(collection);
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
                // Only the first live product from this line is looked at; the loop breaks after
                // it whether or not anything changed.
                if (!source.equals(id) && !source.startsWith(id + "::reimport:")) continue;
                boolean update = false;
                // Photo and link are filled only when empty.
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
                if (!item.has("purchaseAmount") && !absent(line, "amount")
                        && line.optLong("amount") >= 0 && line.optLong("amount") <= 1_000_000_000L) {
                    Store.put(item, "purchaseAmount", line.optLong("amount"));
                    update = true;
                }
                // The record is rewritten only when a field changed, and only those products are
                // counted.
                if (update) {
                    store.upsert("records", Store.copy(item));
                    changed++;
                }
                break;
            }
        }
        return changed;
    }

    void photoImport(String room, File capturedPhoto, Runnable onDone) {
        ScreenTime.trackScreen("photo_import");
        // Back cancels any running read by bumping importRun.
        shell("사진으로 추가", backAction = () -> {
            importRun++;
            importing = false;
            onDone.run();
        });
        ScrollView scroll = scroller();
        LinearLayout content = column();
        content.setPadding(0, dp(8), 0, dp(24));
        scroll.addView(content);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // retry redraws this screen without the captured photo, so a shared photo is read only
        // once.
        Runnable retry = () -> photoImport(room, null, onDone);
        if (capturedPhoto != null) card(content).addView(
                text("공유한 영수증을 읽어요. 날짜가 안 보이면 " + Store.label(LocalDate.now()) + "로 넣어요.",
                14, INK));
        LinearLayout optionsCard = card(content);
        if (room != null) {
            optionsCard.addView(text(room + " 제품으로 추가해요. 결과에서 분류를 바꿀 수 있어요.",
                    14, INK));
            optionsCard.addView(divider());
        }
        // The toggle is disabled during a read, and runImport has already fixed the choice for
        // that read.
        View consent = toggle("AI 사진 인식 사용", aiConsented(),
                enabled -> prefs().edit().putBoolean("photoAIConsent", enabled).apply());
        consent.setEnabled(!importing);
        optionsCard.addView(consent);
        optionsCard.addView(text(
                "AI를 켜면 선택한 사진을 Google Gemini에 보내 제품과 영수증을 읽어요. 사진은 우리 서버에 저장하지 않아요. 끄면 기기에서 글자만 읽어요.",
                12, MUTED));
        gap(optionsCard, 10);
        // Changing the kind redraws the screen and is ignored during a read.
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
                // Multiple picks arrive in clip data, a single pick in data; only the first 8 are
                // read.
                if (result.getClipData() != null) for (int i = 0;
                        i < Math.min(8, result.getClipData().getItemCount()); i++)
                    pickedPhotos.add(result.getClipData().getItemAt(i).getUri());
                else if (result.getData() != null) pickedPhotos.add(result.getData());
                if (result.getClipData() != null && result.getClipData().getItemCount() > 8)
                    toast("사진은 한 번에 8장까지 읽어요");
                // On a screen opened from a share, lines without a read date get today's date.
                if (!pickedPhotos.isEmpty()) runImport(
                        pickedPhotos, null, room, capturedPhoto != null, retry, onDone);
            });
        });
        selection.addView(divider());
        listRow(selection, "camera", "영수증 사진 찍기", null, () -> {
            if (importing) return;
            ScreenTime.trackTap("영수증 사진 찍기");
            // Camera photos never get today's date stamped.
            camera(photo -> runImport(
                    null, photo, room, false, retry, onDone));
        });
        optionsCard.addView(selection);
        TextView hint = text("결과에서 상품명·구매일·수량을 확인한 뒤 추가하세요.", 12, MUTED);
        hint.setPadding(dp(4), 0, 0, dp(8));
        content.addView(hint);
        if (importing) {
            LinearLayout progress = row();
            progress.setBackground(bg(Color.WHITE, 18));
            progress.setPadding(dp(16), dp(10), dp(8), dp(10));
            progress.addView(new ProgressBar(this), new LinearLayout.LayoutParams(dp(28), dp(28)));
            weighted(progress, text("  " + importProgress, 15, INK));
            // Cancel bumps importRun, so callbacks of the running read are dropped.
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
        if (importFailure != null) card(content).addView(text(importFailure, 14, MUTED));
        card(content).addView(text(
                "쿠팡은 주문 날짜와 상품명·가격·수량이 함께 보이게 캡처해 주세요. 반품·취소 상품은 추가하지 않아요.",
                14, MUTED));
        // A shared photo starts reading as soon as the screen is drawn.
        if (capturedPhoto != null) runImport(null, capturedPhoto, room, true, retry, onDone);
    }

    void runImport(List<Uri> uris, File shared, String room,
                           boolean stampToday, Runnable retry, Runnable onDone) {
        ScreenTime.trackEvent("pro_photo_import");
        // A new generation starts, and the kind and consent are fixed for this run.
        int run = ++importRun;
        importing = true;
        importFailure = null;
        String kind = importKind;
        boolean cloud = aiConsented();
        // A shared file counts as one photo.
        int total = shared == null ? uris.size() : 1;
        importProgress = "1/" + total + "장 읽는 중";
        // Redraws the screen with the progress row.
        retry.run();
        // Photos are read one after another, from 0 with an empty result list.
        readNext(0, total, uris, shared, kind, cloud, room, run, new ArrayList<>(),
                stampToday, retry, onDone);
    }

    // Reads the picked photos one at a time; when all are read, the collected lines go to review.
    void readNext(int index, int total, List<Uri> uris, File shared, String kind, boolean cloud, String room, int run, ArrayList<JSONObject> rows, boolean stampToday, Runnable retry, Runnable onDone) {
    // Every step and callback compares run with importRun. Once they differ, the run stops
    // without touching any state.
    if (run != importRun) return;
    // All photos read. Lines with the same id are kept once, the first winning.
    if (index >= total) {
        importing = false;
        LinkedHashMap<String,JSONObject> unique = new LinkedHashMap<>();
        for (JSONObject line : rows) {
            // A given room overrides every line's recommended room.
            if (room != null) Store.put(line, "recommendedRoom", room);
            // stampToday fills a missing date with today.
            if (parsed(line) == null && stampToday) Store.put(line, "date", Store.today());
            unique.putIfAbsent(line.optString("id"), line);
        }
        // No lines at all shows a hint on the import screen. Otherwise the review opens with no
        // shop and no draft, and its back returns to the import screen.
        if (unique.isEmpty()) {
            importFailure = "상품 줄을 찾지 못했어요. 종이 영수증은 상품명·단가·수량·금액이, 쿠팡 캡처는 주문 날짜·상품명·가격·수량이 보이게 해 주세요.";
            haptic("error"); retry.run();
        } else review("사진에서 읽었어요", new JSONArray(unique.values()), null, null, retry);
        return;
    }
    importProgress = (index+1)+"/"+total+"장 읽는 중";
    // With one photo, the progress text was already shown.
    if (total>1) retry.run();
    disk.execute(() -> {
        byte[] data = null;
        // The read is capped at 40 MiB. Read errors are swallowed, leaving data null, which ends
        // in failImport.
        try { if (shared==null) try (InputStream in=getContentResolver().openInputStream(uris.get(index))) { data=Api.bytes(in,40 * 1024 * 1024); } else try (InputStream in=new FileInputStream(shared)) { data=Api.bytes(in,40 * 1024 * 1024); } } catch (Exception failed) {}
        // The bytes go to a temporary file because decode takes a path; the file is deleted right
        // after.
        File temporary=new File(getCacheDir(),"import-"+UUID.randomUUID()+".jpg"); Bitmap picture=null;
        if (data!=null) { try { try (OutputStream out=new FileOutputStream(temporary)){ out.write(data); } picture=decode(temporary.getAbsolutePath(),2600); } catch (Exception failed) {} }
        temporary.delete(); Bitmap active=picture;
        if (active==null) { runOnUiThread(()->failImport(run,retry)); return; }
        // Hashing the raw bytes makes line ids repeatable: the same photo read twice yields the
        // same ids, which the dedup at the end collapses.
        String fingerprint = sha256(data);
        // Results return to the UI thread. A null list fails the import; otherwise the next photo
        // is read.
        Consumer<List<JSONObject>> finish=lines->runOnUiThread(()->{
            if (run!=importRun) return;
            if (lines==null) { failImport(run,retry); return; }
            rows.addAll(lines); readNext(index+1,total,uris,shared,kind,cloud,room,run,rows,stampToday,retry,onDone);
        });
        // With consent the photo is sent to the server; without it the text is read on the device.
        if (cloud) {
            network.execute(()->{
                // Re-encoded as JPEG 85 and sent as Base64 with a 90-second timeout. Receipts are
                // marked delivered, captures use the returned status, dates are kept only when
                // Store.date parses them, and ids are 사진:<hash>:index.
                try { ByteArrayOutputStream compressed=new ByteArrayOutputStream(); active.compress(Bitmap.CompressFormat.JPEG,85,compressed); JSONObject request=new JSONObject(); Store.put(request,"mode",kind.equals("종이 영수증")?"receipt":"coupang"); Store.put(request,"image",Base64.encodeToString(compressed.toByteArray(),Base64.NO_WRAP)); if (room!=null) Store.put(request,"category",room); JSONArray found=Api.request(this,"/",request,90000).optJSONArray("items"); ArrayList<JSONObject> result=new ArrayList<>(); for (int i=0;found!=null && i<found.length();i++) { JSONObject source=found.optJSONObject(i); JSONObject hit=new JSONObject(); Store.put(hit,"id","사진:"+fingerprint+":"+i); Store.put(hit,"name",source.optString("name")); Store.put(hit,"quantity",source.has("quantity")&&!source.isNull("quantity")?source.optInt("quantity"):JSONObject.NULL); Store.put(hit,"date",Store.date(source.optString("date"))==null?JSONObject.NULL:source.optString("date")); Store.put(hit,"status",kind.equals("종이 영수증")?"배송완료":source.optString("status","상태 확인 필요")); Store.put(hit,"source",kind.equals("종이 영수증")?"영수증 사진":"쿠팡 캡처"); if (source.has("amount") && !source.isNull("amount")) { Store.put(hit,"amount",source.optLong("amount")); Store.put(hit,"note","읽은 금액 "+source.optLong("amount")+"원 · 사진 인식 결과를 확인해 주세요."); } if (!source.optString("category").isEmpty()) Store.put(hit,"recommendedRoom",source.optString("category")); result.add(hit); }
                    finish.accept(result);
                } catch (Exception ex) { finish.accept(null); }
            });
        } else runOnUiThread(()->textBoxes(active,found->{
            // A failed recognition fails the import.
            if (found==null) { finish.accept(null); return; }
            // Receipts are parsed in Java; captures run the order-list reader over the recognized
            // lines.
            if (kind.equals("종이 영수증")) finish.accept(receiptLines(Receipt.rows(found),fingerprint)); else { JSONArray text=new JSONArray(); for (int i=0;i<found.length();i++) text.put(found.optJSONObject(i).optString("text")); captureOrders(text,finish); }
        }));
    });
}

    /**
     * Ignored for a stale run; otherwise ends the import and shows the message on the redrawn
     * screen.
     */
    void failImport(int run, Runnable retry) { if (run!=importRun) return; importing=false; importFailure="사진을 읽지 못했어요. 글자가 선명한 사진으로 다시 시도해 주세요."; haptic("error"); retry.run(); }

    /**
     * Lowercase hex of the SHA-256 digest, 64 characters. If the algorithm is unavailable a random
     * UUID is returned, so ids would no longer repeat for the same photo.
     */
    static String sha256(byte[] bytes) { try { StringBuilder digest=new StringBuilder(); for (byte part:java.security.MessageDigest.getInstance("SHA-256").digest(bytes)) digest.append(String.format("%02x",part)); return digest.toString(); } catch (Exception ex) { return UUID.randomUUID().toString(); } }

    static List<JSONObject> receiptLines(List<String> text,String fingerprint) {
        // One purchase date, the first found anywhere on the receipt, applies to every line. Ids
        // are 영수증:<hash>:index; quantity and amount stay null when not verified, and the note
        // differs for checked rows.
        String purchaseDate=Receipt.date(text); ArrayList<JSONObject> result=new ArrayList<>(); List<Receipt.Row> rows=Receipt.parse(text);
        for (int i=0;i<rows.size();i++) { Receipt.Row row=rows.get(i); JSONObject line=new JSONObject(); Store.put(line,"id","영수증:"+fingerprint+":"+i); Store.put(line,"name",row.name); Store.put(line,"quantity",row.quantity==null?JSONObject.NULL:row.quantity); Store.put(line,"date",purchaseDate==null?JSONObject.NULL:purchaseDate); Store.put(line,"status","배송완료"); Store.put(line,"source","영수증 사진"); Store.put(line,"note",row.checked?"읽은 금액 "+(row.total==null?0:row.total.intValue())+"원 · 상품명·구매일·수량을 확인해 주세요.":"수량과 금액 칸을 구분하지 못했어요. 원본 영수증을 보고 확인해 주세요."); Store.put(line,"amount",row.total==null?JSONObject.NULL:(long)row.total.intValue()); result.add(line); }
        return result;
    }

    // Runs the order-list reader script over the recognized text lines in a blank WebView.
    void captureOrders(JSONArray text,Consumer<List<JSONObject>> callback) {
        // The hidden WebView is never attached; its empty page only gives the script a context.
        // The script's host and path line is replaced with coupang order-list values, which has
        // effect only when the asset holds that exact text. The run flag limits evaluation to the
        // first page finish. Only the recognized lines are passed, a malformed result gives null,
        // and the WebView is destroyed after its result.
        WebView hidden=new WebView(this); hidden.getSettings().setJavaScriptEnabled(true); hidden.setWebViewClient(new WebViewClient(){ boolean run; @Override public void onPageFinished(WebView view,String url){ if(run)return; run=true; view.evaluateJavascript("((__householdVisualLines) => { try { return "+assetText("ReadOrders.js").replace("const host = location.hostname, path = location.pathname;","const host = 'mc.coupang.com', path = '/ssr/desktop/order/list';")+"; } catch (e) { return '{}'; } })("+String.valueOf(text)+")",result->{ ArrayList<JSONObject> rows=new ArrayList<>(); try { Object value=new JSONTokener(result).nextValue(); JSONObject data=new JSONObject(value instanceof String?(String)value:"{}"); JSONArray found=data.optJSONArray("items"); for(int i=0;found!=null && i<found.length();i++) rows.add(found.optJSONObject(i)); callback.accept(rows);} catch(Exception malformed){ callback.accept(null);} view.destroy(); }); } }); hidden.loadDataWithBaseURL("about:blank","<html><body></body></html>","text/html","utf-8",null);
    }

    void handleShare(Intent incoming) {
        // Only ACTION_SEND is handled. The activity's intent is replaced with an empty one, so a
        // later getIntent no longer returns the share.
        if (incoming==null || !"android.intent.action.SEND".equals(incoming.getAction())) return; String shared=incoming.getStringExtra("android.intent.extra.TEXT"); Uri image=incoming.getParcelableExtra("android.intent.extra.STREAM"); setIntent(new Intent());
        // An image without text is copied into the cache (at most 40 MiB) off the UI thread, then
        // read as a paper receipt with today as the fallback date.
        if (image!=null && (shared==null || shared.trim().isEmpty())) { tab=0; disk.execute(()->{ File copy=new File(getCacheDir(),"shared-"+UUID.randomUUID()+".jpg"); boolean ok=false; try (InputStream in=getContentResolver().openInputStream(image); OutputStream out=new FileOutputStream(copy)){ out.write(Api.bytes(in,40 * 1024 * 1024)); ok=true; } catch(Exception ex){} boolean success=ok; runOnUiThread(()->{ if(!success){alert("사진을 열지 못했어요","다른 사진으로 다시 공유해 주세요.");return;} importKind="종이 영수증"; photoImport(null,copy,this::home); }); }); return; }
        // Any other share becomes a re-buy entry with quantity 0: subject as name, text as note,
        // and the first https link as product link when Api.coupangProduct accepts it.
        JSONObject item=Store.newItem(); Store.put(item,"quantity",0); Store.put(item,"boughtQuantity",0); Store.put(item,"shopping",true); String title=incoming.getStringExtra("android.intent.extra.SUBJECT"); Store.put(item,"name",title==null?"":title.trim()); Store.put(item,"note",shared!=null?shared.trim():""); if(shared!=null){ Matcher match=Pattern.compile("https://\\S+").matcher(shared); if(match.find() && Api.coupangProduct(match.group())!=null) Store.put(item,"productURL",Api.coupangProduct(match.group())); } tab=1; openEditor(item,false,false,this::home);
    }

    /**
     * Six-month bar chart. A touch picks slot x / (width / n); with 600px and 6 keys each slot is
     * 100px, so x 250 selects slot 2. max starts at 1, so months with no amounts draw no bars
     * without dividing by zero. A bar's height is the drawing area times amount / max, the
     * statMonth bar uses the accent colour, and the touched label is kept inside the view's sides
     * and at least 14dp from the top.
     */
    class Bars extends View { final String[] keys; final long[] amounts; final int[] counts; final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); int touched=-1; Bars(String[] keys,long[] amounts,int[] counts){ super(MainActivity.this); this.keys=keys; this.amounts=amounts; this.counts=counts; StringBuilder description=new StringBuilder(); for(int i=0;i<keys.length;i++) description.append(keys[i]).append(" ").append(money(amounts[i])).append(" 상품 ").append(counts[i]).append("건, "); setContentDescription(description); } @Override public boolean onTouchEvent(MotionEvent event){ if(event.getAction()!=MotionEvent.ACTION_DOWN && event.getAction()!=MotionEvent.ACTION_MOVE) return super.onTouchEvent(event); int slot=(int)(event.getX()/((float)getWidth()/keys.length)); if(slot!=touched&&slot>=0&&slot<keys.length){ touched=slot; haptic("selection"); invalidate(); } return true; } @Override protected void onDraw(Canvas canvas){ long max=1; for(long value:amounts) max=Math.max(max,value); float width=getWidth()/(float)keys.length; float top=dp(22), bottom=dp(28), drawable=getHeight()-top-bottom; paint.setTextAlign(Paint.Align.CENTER); for(int i=0;i<keys.length;i++){ boolean selected=keys[i].equals(statMonth); paint.setColor(selected?ACCENT:0x598B4A5C); float height=drawable*amounts[i]/max; float center=i*width+width/2, half=width*.28f; canvas.drawRoundRect(center-half,top+drawable-height,center+half,top+drawable,dp(4),dp(4),paint); paint.setColor(MUTED); paint.setTextSize(dp(12)); canvas.drawText(Integer.parseInt(keys[i].substring(5))+"월",center,getHeight()-dp(5),paint); if(i==touched){ paint.setColor(INK); paint.setTextSize(dp(12)); paint.setFakeBoldText(true); String value=money(amounts[i])+" · "+counts[i]+"건"; canvas.drawText(value,Math.max(paint.measureText(value)/2,Math.min(getWidth()-paint.measureText(value)/2,center)),Math.max(dp(14),top+drawable-height-dp(8)),paint); paint.setFakeBoldText(false); } } } }

    /**
     * Collects lines across screens for one read, keeps them within the scope's date range, and
     * merges repeats seen on overlapping screens.
     */
    final class Batch {
        /**
         * Set once a newest-first screen ends before the cutoff.
         */
        boolean reachedDateBoundary;
        final ArrayList<JSONObject> items = new ArrayList<>();
        /**
         * Ids of lines without a readable date; any left add a warning to the message.
         */
        final Set<String> unknownDates = new HashSet<>();
        final String scope;
        final String today;
        final String cutoff;
        Batch(String scope) {
            this.scope = scope;
            LocalDate now = LocalDate.now();
            // today is the upper bound: periodEnd for a custom period, otherwise the current date.
            today = (scope.equals("기간 선택") ? periodEnd : now).toString();
            Integer days = scopeDays(scope);
            // Inclusive lower bound. 최근 7일 gives today minus 6 and 오늘 gives today; a custom period
            // uses periodStart. Count scopes get today minus 9 but never filter by it.
            cutoff = (scope.equals("기간 선택") ? periodStart : now.minusDays(Math.max(1, days == null ? 10 : days) - 1)).toString();
        }
        void append(JSONArray array) {
            // Parsable dates in page order. For example [cutoff+1, cutoff, cutoff−2] never rises
            // and ends before the cutoff, so the boundary is set; [cutoff−1, cutoff+1, cutoff−2]
            // ends before it but rises, so it is not.
            ArrayList<String> dates = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) if (parsed(array.optJSONObject(i)) != null) dates.add(array.optJSONObject(i).optString("date"));
            // A page that is entirely sorted newest-first and ends before the cutoff means older pages are not needed.
            if (scopeDays(scope) != null && !dates.isEmpty() && dates.get(dates.size() - 1).compareTo(cutoff) < 0) { boolean desc = true; for (int k = 1; k < dates.size(); k++) desc &= dates.get(k - 1).compareTo(dates.get(k)) >= 0; if (desc) reachedDateBoundary = true; }
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o == null) continue;
                // In date scopes, dated lines outside [cutoff, today] are dropped, since ISO text
                // compares in date order. Undated lines are kept.
                if (scopeDays(scope) != null && parsed(o) != null) { String date = o.optString("date"); if (date.compareTo(cutoff) < 0 || date.compareTo(today) > 0) continue; }
                if (parsed(o) == null) unknownDates.add(o.optString("id"));
                int duplicate = -1;
                // An exact id match wins; with several, the last one.
                for (int d = 0; d < items.size(); d++) if (items.get(d).optString("id").equals(o.optString("id"))) duplicate = d;
                // Without an id match, a line merges only into a single candidate: no order id on
                // either side, same source, name and quantity, compatible product ids, and at
                // least one side undated. Two or more candidates keep it separate.
                if (duplicate < 0) { ArrayList<Integer> candidates = new ArrayList<>(); for (int j = 0; j < items.size(); j++) { JSONObject known = items.get(j); boolean dateCompatible = ((known.isNull("date") || !known.has("date")) || (o.isNull("date") || !o.has("date"))); if (absent(known, "orderID") && absent(o, "orderID") && known.optString("source").equals(o.optString("source")) && (absent(known, "productID") || absent(o, "productID") || known.optString("productID").equals(o.optString("productID"))) && known.optString("name").equals(o.optString("name")) && known.optInt("quantity", -1) == o.optInt("quantity", -1) && dateCompatible) candidates.add(j); } if (candidates.size() == 1) duplicate = candidates.get(0); }
                if (duplicate < 0) { items.add(o); continue; }
                JSONObject old = items.get(duplicate), copy = Store.copy(o);
                Store.put(copy, "id", old.optString("id"));
                // The newer copy keeps the old id and takes any amount, link, image, date or
                // quantity it lacks from the old line.
                for (String key : new String[] { "amount", "productURL", "imageURL", "date", "quantity" }) if (absent(copy, key) && !absent(old, key)) Store.put(copy, key, old.opt(key));
                if (copy.optString("status").equals("상태 확인 필요")) Store.put(copy, "status", old.optString("status"));
                // excluded sticks once either side had it.
                if ((copy.optBoolean("excluded") || old.optBoolean("excluded")) && !copy.optBoolean("excluded")) Store.put(copy, "excluded", true);
                items.set(duplicate, copy);
                if (parsed(copy) != null) { unknownDates.remove(o.optString("id")); unknownDates.remove(copy.optString("id")); }
            }
        }
        /**
         * Count scopes stop at the limit and date scopes at the boundary; 불러온 목록 never reaches a
         * target.
         */
        boolean reachedTarget() { Integer limit = scopeLimit(scope); return limit != null ? items.size() >= limit : scopeDays(scope) != null && reachedDateBoundary; }
        /**
         * Count scopes return at most the limit, so 14 read lines under 상품 10개 give the first 10.
         */
        List<JSONObject> selected() { Integer limit = scopeLimit(scope); return limit == null ? items : items.subList(0, Math.min(limit, items.size())); }
        String message(String text) {
            String result = scope + " · 상품 " + selected().size() + "개 확인. " + text;
            if (!unknownDates.isEmpty()) result = result + " 구매일 미확인 항목이 있어 기간 전체를 확인했다고 볼 수 없어요.";
            // The order-id warning is added once when any returned line has no order id.
            for (JSONObject o : selected()) if (absent(o, "orderID")) return result + " 주문번호가 없는 항목은 같은 상품의 별도 주문이 합쳐졌을 수 있어요. 원본과 대조해 주세요.";
            return result;
        }
    }

    /**
     * Parses recognized receipt text on the device: groups words into lines, finds the purchase
     * date, and reads item rows.
     */
    static final class Receipt {
        /**
         * quantity and total may be null. checked is true only for rows matched with price,
         * quantity and total.
         */
        static final class Row { String name; Integer quantity; Integer total; boolean checked; }
        /**
         * Case-insensitive search returning the matcher after its first hit, or null.
         */
        static Matcher find(String pattern, String value) { Matcher m = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(value); return m.find() ? m : null; }
        static List<String> rows(JSONArray words) {
            // A word joins the last line when its vertical centre is within half the smaller
            // height of that line's first word; otherwise it starts a new line. With heights of
            // 0.02 the tolerance is 0.01. Only the last line is compared, so words must arrive
            // sorted by centre, as textBoxes gives them.
            ArrayList<ArrayList<JSONObject>> lines = new ArrayList<>(); for (int i = 0; i < words.length(); i++) { JSONObject word = words.optJSONObject(i); ArrayList<JSONObject> group = lines.isEmpty() ? null : lines.get(lines.size() - 1); JSONObject first = group == null ? null : group.get(0); if (group != null && Math.abs(first.optDouble("y") + first.optDouble("height") / 2 - (word.optDouble("y") + word.optDouble("height") / 2)) < Math.min(first.optDouble("height"), word.optDouble("height")) * .5) group.add(word); else { group = new ArrayList<>(); group.add(word); lines.add(group); } }
            // Words in each line are sorted by x and joined with two spaces.
            ArrayList<String> out = new ArrayList<>(); for (ArrayList<JSONObject> line : lines) { line.sort(Comparator.comparingDouble(o -> o.optDouble("x"))); ArrayList<String> parts = new ArrayList<>(); for (JSONObject word : line) parts.add(word.optString("text")); out.add(String.join("  ", parts)); }
            return out;
        }
        /**
         * First year-month-day with a 20xx year and ., /, 년, 월 or - between parts, so "20xx. 3. 7"
         * becomes 20xx-03-07. An out-of-range month or day, or a date Store.date rejects, gives
         * null.
         */
        static String date(List<String> lines) { Matcher m = find("(20\\d{2})\\s*[./년-]\\s*(\\d{1,2})\\s*[./월-]\\s*(\\d{1,2})", String.join("\n", lines)); if (m == null) return null; int y = Integer.parseInt(m.group(1)), mo = Integer.parseInt(m.group(2)), d = Integer.parseInt(m.group(3)); if (mo < 1 || mo > 12 || d < 1 || d > 31) return null; String date = String.format(Locale.ROOT, "%04d-%02d-%02d", y, mo, d); return Store.date(date) == null ? null : date; }
        static List<Row> parse(List<String> lines) {
            // Lines after a total or payment keyword are ignored, and header words, dates and
            // phone numbers clear any pending name. A row "name price qty total" is read from the
            // line, or from the pending line joined with it when a name wraps. "크림 12,000 2
            // 24,000" gives quantity 2 and total 24000; with 22,000 as total, quantity stays null
            // because 12000×2 differs. A name with trailing numbers gives a name-only row, and
            // other short lines with letters become pending.
            ArrayList<Row> out = new ArrayList<>(); String pending = null; boolean stop = false; for (String line : lines) { String l = line.trim(); if (find("합\\s*계|결제금액|받을금액|과세물품|면세물품|부가세|신용카드|승인번호|거스름|받은금액", l) != null) { stop = true; pending = null; continue; } if (stop) continue; if (find("사업자|사업장|대표|TEL|전화|주소|고객|카드번호|현금영수증|영수증|품명|상품명|단가|수량|금액|할인|쿠폰|포인트|적립|20\\d{2}[./년-]|\\d{2,3}-\\d{3,4}-\\d{4}", l) != null) { pending = null; continue; } Matcher complete = find("^(.*?)\\s+([\\d,]+)\\s+(\\d{1,3})\\s+([\\d,]+)\\s*원?$", l); if (complete == null && pending != null) complete = find("^(.*?)\\s+([\\d,]+)\\s+(\\d{1,3})\\s+([\\d,]+)\\s*원?$", pending + " " + l); if (complete != null) { String name = complete.group(1).replaceFirst("^\\s*\\d{1,3}\\s+", "").trim(); long price = parse(complete.group(2)), qty = parse(complete.group(3)), total = parse(complete.group(4)); if (find("[가-힣A-Za-z]", name) != null && qty >= 1 && qty <= 999 && price > 0 && total > 0) { Row row = new Row(); row.name = name.length() > 160 ? name.substring(0, 160) : name; row.quantity = price * qty == total ? Integer.valueOf((int) qty) : null; row.total = (int) Math.min(Integer.MAX_VALUE, total); row.checked = true; out.add(row); } pending = null; continue; } Matcher named = find("^(.+?[가-힣A-Za-z][^\\d]*.*?)\\s+([\\d,]+)(?:\\s+([\\d,]+))?\\s*원?$", l); if (named != null && !named.group(1).isEmpty()) { Row row = new Row(); row.name = named.group(1).length() > 160 ? named.group(1).substring(0, 160) : named.group(1); out.add(row); pending = null; continue; } if (find("[가-힣A-Za-z]", l) != null && l.length() < 100) pending = l; }
            return out;
        }
        /**
         * Commas are removed. More than 12 characters, or any non-digit, gives 0, which the
         * callers reject as a price or total.
         */
        static long parse(String text) { try { String number = text.replace(",", ""); if (number.length() > 12) return 0; return Long.parseLong(number); } catch (Exception ignored) { return 0; } }
    }
}
