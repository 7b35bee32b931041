/*
 * Robolectric tests for the purchase-history connections screen and the in-app shop browser,
 * driving MainActivity by tapping visible labels and checking screen text. Each test seeds saved
 * JSON and shared preferences before launching, because the screens read that state when they
 * open. connections() reaches the screen under test. request, menu, pick and Jar let a test call
 * the WebView client directly, choose popup items, answer date dialogs and watch cookies. The
 * browser test then walks one connection through navigation rules, read scope and disconnecting.
 */
package com.welnenex.vanity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.RoboCookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import java.lang.reflect.Field;
import java.net.HttpCookie;
import java.time.LocalDate;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

/**
 * The qualifiers fix a 393x852dp screen at xhdpi, so layouts and scrolled positions stay the same
 * on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w393dp-h852dp-xhdpi")
public class ShopTest {
    /**
     * Launches the app, then taps the purchase-records tab and its shop import entry, in that
     * order, since the entry is looked up by its text on the screen the first tap opens.
     */
    static MainActivity connections() {
        MainActivity a = App.launch();
        App.tap(a, "구매 기록");
        App.tap(a, "쿠팡 구매내역 가져오기");
        return a;
    }

    // Job 13: Connections and privacy screens
    @Test
    public void connectionsShowDraftsAndShopStates() throws Exception {
        // Draft of two read lines, with only n2 selected: the screen should report 2 products, and
        // reopening the draft should offer to add the 1 selected one.
        JSONArray lines = new JSONArray().put(ReviewTest.line("n1", "아토 크림", 1, "배송완료"))
            .put(ReviewTest.line("n2", "독도 토너", 1, "배송완료"));
        ReviewTest.write(new JSONObject().put("items", new JSONArray().put(App.item("name", "세럼", "source", "쿠팡")))
            .put("orderDrafts", new JSONObject().put("naver", new JSONObject().put("items", lines).put("selected", new JSONArray().put("n2"))
                .put("message", "여기까지 읽은 결과를 임시 보관했어요."))));
        // commit() writes synchronously, so the "login" state is on disk before launch; the screen
        // is expected to show it as needing a fresh login.
        App.context().getSharedPreferences("prefs", 0).edit().putString("shop-connection-naver", "login").commit();
        MainActivity a = connections();
        String screen = App.texts(a);
        // Only the shop with a stored draft gets a resume row; an item whose source is the other
        // shop does not create one.
        assertTrue(screen, screen.contains("네이버 쇼핑 읽은 제품 이어서 확인") && screen.contains("2개 · 선택과 수정 내용을 보관했어요"));
        assertFalse(screen.contains("쿠팡 읽은 제품 이어서 확인"));
        assertTrue(screen.contains("연결됨") && screen.contains("다시 로그인 필요") && screen.contains("컬리 구매내역 읽어오기")
            && screen.contains("내 화장대 · 1.0 (1)"));
        App.tap(a, "네이버 쇼핑 읽은 제품 이어서 확인");
        screen = App.texts(a);
        assertTrue(screen, screen.contains("아토 크림") && screen.contains("선택한 1개 추가") && screen.contains("여기까지 읽은 결과를 임시 보관했어요."));
        // Each back press returns one screen: privacy notice to connections, then connections to
        // the purchase list.
        App.back(a);
        App.tap(a, "저장과 개인정보 안내");
        assertTrue(App.texts(a).contains("쇼핑몰 로그인 정보는 백업에 넣지 않습니다"));
        App.back(a);
        assertTrue(App.texts(a).contains("네이버 쇼핑 읽은 제품 이어서 확인"));
        App.back(a);
        assertTrue(App.texts(a).contains("구매 내역"));
    }

    /**
     * Minimal WebResourceRequest so shouldOverrideUrlLoading can be called directly; only the URL
     * and main-frame flag vary, and every request is a GET with a gesture, no redirect and no
     * headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Clicks the latest popup's item whose title matches exactly; with no match nothing is
     * clicked, and the test's next assertion fails instead.
     */
    static void menu(MainActivity a, String title) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++)
            if (menu.getMenu().getItem(i).getTitle().toString().equals(title)) shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
        App.settle(a);
    }

    static void pick(MainActivity a, LocalDate day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so a LocalDate in March (3) is passed as 2.
        dialog.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.settle(a);
    }

    /** A browser's cookie jar: Robolectric's keeps a cookie that is set again already expired. */
    static final class Jar extends RoboCookieManager {
        /**
         * Keyed "host name", so a cookie is scoped by exact host and ignores path; the TreeMap
         * keeps toString() ordered so the later comparison is stable.
         */
        final Map<String, String> kept = new TreeMap<>();
        @Override public void setCookie(String url, String value) {
            // The "set-cookie:" prefix makes HttpCookie.parse read the value as a Set-Cookie
            // header; an already-expired cookie deletes the key, which is how clearing a cookie
            // shows up here.
            HttpCookie cookie = HttpCookie.parse("set-cookie:" + value).get(0);
            String key = Uri.parse(url).getHost() + " " + cookie.getName();
            if (cookie.hasExpired()) kept.remove(key); else kept.put(key, cookie.getValue());
        }
        /**
         * Returns only cookies stored for this exact host, so a login subdomain's cookies are not
         * sent to the main host; null when there are none.
         */
        @Override public String getCookie(String url) {
            StringJoiner out = new StringJoiner("; ");
            kept.forEach((key, value) -> { if (key.startsWith(Uri.parse(url).getHost() + " ")) out.add(key.split(" ")[1] + "=" + value); });
            return out.length() == 0 ? null : out.toString();
        }
    }

    // Job 14: Shop browser
    @Test
    public void shopBrowserKeepsToShopsAndSetsTheReadScope() throws Exception {
        // Robolectric needs a WebView package set before the activity can create its WebView.
        ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
        App.context().getSharedPreferences("prefs", 0).edit().putString("shop-connection-coupang", "connected").commit();
        MainActivity a = connections();
        assertTrue(App.texts(a).contains("연결됨"));
        App.tap(a, "쿠팡 구매내역 읽어오기");
        ShadowWebView web = shadowOf(a.web);
        assertEquals("https://mc.coupang.com/ssr/desktop/order/list", web.getLastLoadedUrl());
        WebViewClient client = web.getWebViewClient();
        // false means the WebView loads the page itself: the shop's login host in the main frame,
        // and any host in a subframe.
        assertFalse(client.shouldOverrideUrlLoading(a.web, request("https://login.coupang.com/login/login.pang", true)));
        assertFalse(client.shouldOverrideUrlLoading(a.web, request("https://ads.example.org/frame", false)));
        // A plain-http shop URL is intercepted and loaded again over https.
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("http://www.coupang.com/vp/products/1", true)));
        assertEquals("https://www.coupang.com/vp/products/1", web.getLastLoadedUrl());
        // A host that only ends in the shop's name is not its domain: nothing loads, the last URL
        // stays the same, and a notice appears after settling.
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://xcoupang.com/deal", true)));
        assertEquals("https://www.coupang.com/vp/products/1", web.getLastLoadedUrl());
        App.settle(a);
        assertTrue(App.texts(a).contains("다른 사이트 이동은 열지 않았어요"));
        // A custom-scheme link leaves the browser and starts an ACTION_VIEW activity for that URI.
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("coupang://order", true)));
        Intent app = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " coupang://order", app.getAction() + " " + app.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("intent://auth#Intent;scheme=kakaotalk;package=com.kakao.talk;component=com.kakao.talk/.Inner;end", true)));
        app = shadowOf(a).getNextStartedActivity();
        assertTrue(app.getComponent() == null && app.hasCategory(Intent.CATEGORY_BROWSABLE) && "com.kakao.talk".equals(app.getPackage()));

        App.tap(a, "최근 10일");
        menu(a, "불러온 목록");
        assertTrue(App.texts(a).contains("목록 읽기") && App.texts(a).contains("화면 밖에 이미 불러온 상품도 포함할 수 있어요."));
        App.tap(a, "불러온 목록");
        menu(a, "기간 선택");
        // Start 20 days ago and end 5 days ago; the two pickers open in sequence, and the label
        // shows both ISO dates.
        LocalDate start = LocalDate.now().minusDays(20), end = LocalDate.now().minusDays(5);
        pick(a, start);
        pick(a, end);
        assertTrue(App.texts(a).contains(start + " ~ " + end) && App.texts(a).contains("자동 읽기"));

        Jar cookies = new Jar();
        // The shadow's static cookieManager field is replaced, so the app's CookieManager calls
        // reach Jar.
        Field jar = ShadowCookieManager.class.getDeclaredField("cookieManager");
        jar.setAccessible(true);
        jar.set(null, cookies);
        // Three cookies on three hosts: disconnecting must clear both shop hosts and leave the
        // unrelated host's cookie.
        cookies.setCookie("https://www.coupang.com", "sid=1; Path=/");
        cookies.setCookie("https://login.coupang.com", "token=2; Path=/");
        cookies.setCookie("https://www.naver.com", "nid=3; Path=/");
        App.find(a, "연결 설정").performClick();
        menu(a, "연결 해제");
        App.tap(a, "연결 해제");
        assertTrue(App.texts(a).contains("쿠팡 연결을 해제했어요."));
        assertEquals("{www.naver.com nid=3}", cookies.kept.toString());
        // After disconnecting, the browser shows a local page loaded with loadDataWithBaseURL.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("연결을 해제했어요"));
        App.back(a);
        assertTrue(App.texts(a).contains("로그인 후 구매내역을 읽어요"));
        assertFalse(App.texts(a).contains("연결됨"));
    }
}
