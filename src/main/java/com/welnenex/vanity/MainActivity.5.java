package com.welnenex.vanity;

import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Editor {
    /**
     * Each row is {id, display name, order-list URL}. Row order matters: index 0 is the fallback
     * in shopById, and connections picks rows 0 and 2 by position.
     */
    static final String[][] SHOPS = {{"coupang", "쿠팡", "https://mc.coupang.com/ssr/desktop/order/list"}, {"kurly", "컬리", "https://www.kurly.com/mypage/order"}, {"naver", "네이버 쇼핑", "https://order.pay.naver.com/home"}};

    void privacy(Runnable back) {
        ScreenTime.trackScreen("privacy");
        backAction = back;
        shell("저장과 개인정보", back);
        ScrollView scroll = scroller();
        LinearLayout p = column();
        p.setPadding(0, dp(4), 0, dp(24));
        scroll.addView(p);
        // Zero height with weight 1 lets the scroll area fill the space left below the shell
        // header.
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
            for (int i = 1; i < section.length; i++) {
                // Spacing goes only between paragraphs, never before the first one.
                if (i > 1) gap(b, 8);
                b.addView(text(section[i], 15, 0xff1d1b1c));
            }
        }
    }

    /**
     * Never returns null. An unknown or null id falls back to the first shop.
     */
    static String[] shopById(String id) {
        for (String[] shop : SHOPS) if (shop[0].equals(id)) return shop;
        return SHOPS[0];
    }

    /**
     * Creates an empty object under "orderDrafts" on first access, so callers always get an object
     * they can write drafts into.
     */
    JSONObject orderDrafts() {
        JSONObject drafts = store.data.optJSONObject("orderDrafts");
        if (drafts == null) {
            drafts = new JSONObject();
            Store.put(store.data, "orderDrafts", drafts);
        }
        return drafts;
    }

    void connections(Runnable back) {
        ScreenTime.trackScreen("connections");
        // Rebuilds this screen with the same back action, so child screens return to fresh draft
        // and connection state.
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
            // Matches against the display names in SHOPS, not the ids. Kurly imports are never
            // checked here.
            hasCoupangProduct |= item.optString("source").equals("쿠팡");
            hasNaverProduct |= item.optString("source").equals("네이버 쇼핑");
        }
        // A shop with no stored state counts as connected once products were imported from it
        if (prefs().getString("shop-connection-coupang", "").isEmpty() && hasCoupangProduct)
            prefs().edit().putString("shop-connection-coupang", "connected").apply();
        // Only an empty state is filled in, so a stored "login" state is kept.
        if (prefs().getString("shop-connection-naver", "").isEmpty() && hasNaverProduct)
            prefs().edit().putString("shop-connection-naver", "connected").apply();
        JSONObject drafts = orderDrafts();
        for (String[] shop : SHOPS) {
            JSONObject draft = drafts.optJSONObject(shop[0]);
            // A resume card appears only for shops with a saved draft. A draft without "items"
            // shows a count of 0.
            if (draft == null) continue;
            JSONArray draftOrders = draft.optJSONArray("items");
            LinearLayout b = card(p);
            listRow(b, "list", shop[1] + " 읽은 제품 이어서 확인",
                    (draftOrders == null ? 0 : draftOrders.length()) + "개 · 선택과 수정 내용을 보관했어요",
                    () -> {
                        ScreenTime.trackTap("resume-orders-");
                        review(draft.optString("message"), draftOrders, shop[0], draft, refresh);
                    });
        }
        TextView title = bold("새로 산 제품, 한 번에", 26, 0xff1d1b1c);
        title.setPadding(dp(4), dp(8), 0, 0);
        p.addView(title);
        TextView sub = text("쿠팡 구매내역을 읽고 화장대에 정리해요.", 14, 0xff7a7070);
        sub.setPadding(dp(4), dp(4), 0, dp(14));
        p.addView(sub);
        shopCard(p, SHOPS[0], "구매내역을 읽은 뒤 가져올 제품과 남은 수량을 확인해 주세요.", refresh);
        LinearLayout kurly = card(p);
        listRow(kurly, "leaf", "컬리 구매내역 읽어오기", "컬리에 로그인한 뒤 주문내역을 읽어요.",
                () -> browser("kurly", refresh));
        shopCard(p, SHOPS[2], "네이버페이 결제내역의 쇼핑 상품을 읽어요.", refresh);
        LinearLayout lock = card(p);
        LinearLayout lockRow = row();
        ImageView lockIcon = new ImageView(this);
        lockIcon.setImageDrawable(new Ui.Icon("lock", 0xff8b4a5c, 20));
        lockRow.addView(lockIcon);
        lockRow.addView(bold("  로그인은 쇼핑몰 화면에서", 17, 0xff1d1b1c));
        lock.addView(lockRow);
        gap(lock, 8);
        lock.addView(text("비밀번호를 별도로 수집하지 않아요. 로그인 상태는 이 기기의 앱 전용 웹 저장소에 유지됩니다.", 14, 0xff7a7070));
        gap(lock, 6);
        lock.addView(text("주문은 자동으로 등록하지 않아요. 선택한 범위의 주문목록을 읽고, 확인한 제품만 기기에 저장해요.", 14, 0xff7a7070));
        gap(lock, 6);
        lock.addView(text("쇼핑몰 화면 변경이나 추가 인증으로 읽기가 실패할 수 있어요. 다른 앱에 저장된 로그인은 가져오지 않아요.", 12, 0xff7a7070));
        gap(lock, 8);
        lock.addView(button("저장과 개인정보 안내", () -> privacy(refresh)), new LinearLayout.LayoutParams(-2, dp(44)));
        TextView footer = text("내 화장대 · " + versionName(), 12, 0xff7a7070);
        footer.setGravity(Gravity.CENTER);
        p.addView(footer, new LinearLayout.LayoutParams(-1, -2));
    }

    void shopCard(LinearLayout p, String[] shop, String o, Runnable back) {
        LinearLayout c = card(p);
        c.setPadding(dp(20), dp(20), dp(20), dp(20));
        String state = prefs().getString("shop-connection-" + shop[0], "");
        LinearLayout h = row();
        ImageView link = new ImageView(this);
        link.setImageDrawable(new Ui.Icon("link", 0xff8b4a5c, 26));
        h.addView(link, new LinearLayout.LayoutParams(dp(30), dp(30)));
        LinearLayout n = column();
        n.setPadding(dp(12), 0, 0, 0);
        n.addView(bold(shop[1], 20, 0xff1d1b1c));
        // Any state other than "connected" or "login", including empty, shows the login prompt.
        n.addView(text(state.equals("connected") ? "연결됨" : state.equals("login") ? "다시 로그인 필요" : "로그인 후 구매내역을 읽어요", 14, state.equals("connected") ? 0xff8b4a5c : 0xff7a7070));
        weighted(h, n);
        if (state.equals("connected")) {
            ImageView ok = new ImageView(this);
            ok.setImageDrawable(new Ui.Icon("check_circle", 0xff8b4a5c, 22));
            h.addView(ok);
        }
        c.addView(h);
        gap(c, 14);
        c.addView(text(o, 14, 0xff7a7070));
        gap(c, 14);
        c.addView(primary(shop[1] + " 구매내역 읽어오기", () -> {
            ScreenTime.trackTap("connect-" + shop[0]);
            browser(shop[0], back);
        }), new LinearLayout.LayoutParams(-1, dp(48)));
    }

    /**
     * "기간 선택" maps to 0 for a user-chosen range, while an unrecognised label gives null, so
     * callers can tell the two apart.
     */
    static Integer scopeDays(String s) {
        return switch (s) {
            case "오늘" -> 1;
            case "최근 7일" -> 7;
            case "최근 10일" -> 10;
            case "기간 선택" -> 0;
            default -> null;
        };
    }

    /**
     * Only labels starting with "상품 " carry a limit. Every non-digit is stripped and the remaining
     * digits are joined, so "상품 20개" gives 20. A label with no digits makes parseInt throw.
     */
    static Integer scopeLimit(String s) {
        return s.startsWith("상품 ") ? Integer.parseInt(s.replaceAll("\\D", "")) : null;
    }

    static long scopeTime(String s) {
        // && binds tighter than ||, so a custom range or a product limit above 10 gets 300000;
        // everything else, including a limit of exactly 10, gets 90000.
        return s.equals("기간 선택") || scopeLimit(s) != null && scopeLimit(s) > 10 ? 300000 : 90000;
    }

    static int scopeScreens(String s) {
        // Uses the same rule as scopeTime: 150 screens for a custom range or more than 10
        // products, otherwise 45.
        return s.equals("기간 선택") || scopeLimit(s) != null && scopeLimit(s) > 10 ? 150 : 45;
    }

    static boolean nul(JSONObject j, String k) {
        // A missing key, JSON null and an empty string all count as absent. A whitespace-only
        // string does not.
        return !j.has(k) || j.isNull(k) || j.opt(k) instanceof String s && s.isEmpty();
    }

    static LocalDate parsed(JSONObject j) {
        // Null for a null object or an absent date; otherwise parsing is left to Store.date.
        return j == null || nul(j, "date") ? null : Store.date(j.optString("date"));
    }
}
