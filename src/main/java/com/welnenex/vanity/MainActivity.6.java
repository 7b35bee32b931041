package com.welnenex.vanity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Editor {
    String readScope = "최근 10일";
    LocalDate periodStart = LocalDate.now();
    LocalDate periodEnd = LocalDate.now();

    WebView web;
    TextView webStatus;
    ProgressBar webBusy;
    Button scopeButton;
    Button periodButton;
    Button readButton;
    Batch batch;
    int readRun = 0;

    boolean reading;
    boolean pageBusy;
    boolean pageUnavailable;
    int step;
    int pageNumber;
    int unreadable;
    int bottomWaits;
    long readStarted;
    String carryDate;

    String shopId;
    void browser(String id, Runnable back) {
        if (WebView.getCurrentWebViewPackage() == null) {
            alert("Android System WebView가 필요해요",
                    "Play 스토어에서 Android System WebView를 설치하거나 업데이트한 뒤 다시 열어 주세요.");
            return;
        }
        ScreenTime.trackScreen("connection_browser");
        String[] shop = shopById(id);
        shopId = id;
        // Leaving the screen stops any read and destroys the WebView, so later callbacks that
        // check web for null will see it gone.
        backAction = () -> { cancelRead(false); if (web != null) { web.destroy(); web = null; } back.run(); };
        shell(shop[1] + " 연결", backAction);

        // A fresh load clears the stale "missing page" flag before onPageFinished checks the page
        // again.
        Button orders = button("주문목록", () -> { cancelRead(false); pageUnavailable = false; web.loadUrl(shop[2]); });
        orders.setBackground(null); orders.setTextSize(14);
        headerRight.addView(orders, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(44)));
        if (id.equals("naver")) {
            Button login = button("로그인", () -> {
                ScreenTime.trackTap("naver-login");
                cancelRead(false);
                web.loadUrl("https://nid.naver.com/nidlogin.login?url=" + Uri.encode(shop[2]));
            });
            login.setBackground(null); login.setTextSize(14);
            headerRight.addView(login, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(44)));
        }
        ImageButton more = iconButton("more", "연결 설정", null);
        more.setOnClickListener(anchor -> {
            ScreenTime.trackTap("연결 설정");
            PopupMenu menu = new PopupMenu(this, anchor);
            MenuItem back1 = menu.getMenu().add("웹페이지 뒤로");
            back1.setEnabled(web != null && web.canGoBack());
            menu.getMenu().add("새로고침"); menu.getMenu().add("연결 해제");
            menu.setOnMenuItemClickListener(item -> {
                String title = item.getTitle().toString();
                ScreenTime.trackTap(title);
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
        webStatus = text("직접 로그인한 뒤 주문목록을 열어 주세요.", 12, 0xff7a7070);
        webStatus.setMaxLines(3);
        webStatus.setPadding(dp(16), 0, dp(16), dp(8));
        body.addView(webStatus);

        web = new WebView(this);
        WebSettings settings = web.getSettings();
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
                    // Subframe loads are never intercepted. Only top-level navigation goes through
                    // the domain check below.
                    if (!request.isForMainFrame()) return false;
                    // A missing host becomes "", which matches no listed domain and is therefore
                    // blocked.
                    String host = url.getHost() == null ? "" : url.getHost();
                    // The bare payments page, with no query or fragment, is sent to the shop's own
                    // order list instead.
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
                        // Matching on the exact host or a "." + domain suffix keeps a host such as
                        // xnaver.com from passing as naver.com.
                        allowed |= host.equals(domain) || host.endsWith("." + domain);
                    }
                    if (!allowed) {
                        webStatus.setText("다른 사이트 이동은 열지 않았어요. 주문목록으로 돌아가 주세요.");
                        return true;
                    }
                    // Plain http is reloaded as https, in line with the never-allow mixed content
                    // setting.
                    if ("http".equals(scheme)) { view.loadUrl(url.buildUpon().scheme("https").build().toString()); return true; }
                    return false;
                }
                try {
                    if ("intent".equals(scheme)) {
                        Intent intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
                        // Clearing the component and selector and adding BROWSABLE means the
                        // parsed intent can only reach activities that accept browsable links,
                        // never a named class.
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
                // Non-web schemes are never loaded in the WebView, whether or not the external app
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
                // Flushing after every page keeps login cookies on disk if the process is killed.
                CookieManager.getInstance().flush();
                // evaluateJavascript returns a JSON-encoded value, so a match arrives as the text
                // "true".
                view.evaluateJavascript("/페이지를\\s*찾을\\s*수\\s*없습니다|요청하신\\s*페이지를\\s*찾을\\s*수/.test(document.body.innerText)", value -> {
                    pageUnavailable = "true".equals(value);
                    if (pageUnavailable) webStatus.setText("없는 페이지예요. 상단 ‘주문목록’을 눌러 다시 열어 주세요.");
                });
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failed main-frame load stops the read. Errors in images or subframes are
                // ignored.
                if (request.isForMainFrame()) { cancelRead(false); webStatus.setText("페이지를 열지 못했어요. 새로고침해 주세요."); }
            }
        });
        // Returning true consumes touches while an automatic read is scrolling the page. The "불러온
        // 목록" scope does not scroll, so the user may still touch the page then.
        web.setOnTouchListener((view, event) -> reading && !readScope.equals("불러온 목록"));
        body.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout foot = column();
        foot.setBackgroundColor(0xffffffff);
        foot.setPadding(dp(12), dp(10), dp(12), dp(10));
        periodButton = button("", this::choosePeriod);
        periodButton.setBackground(null); periodButton.setTextSize(12);
        foot.addView(periodButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40)));
        LinearLayout controls = row();
        scopeButton = button(readScope, () -> {});
        scopeButton.setBackground(null);
        scopeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                new Ui.Icon("unfold", 0xff8b4a5c, 14), null);
        scopeButton.setOnClickListener(anchor -> {
            // The scope is locked while a read is running, so readScope stays fixed for the
            // current Batch.
            if (reading) return;
            PopupMenu menu = new PopupMenu(this, anchor);
            for (String scope : SCOPES) menu.getMenu().add(scope);
            menu.setOnMenuItemClickListener(item -> {
                String scope = item.getTitle().toString();
                ScreenTime.trackTap(scope);
                haptic("selection");
                if (scope.equals("기간 선택")) choosePeriod(); else readScope = scope;
                drawReadControls();
                return true;
            });
            menu.show();
        });
        controls.addView(scopeButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(48)));
        readButton = primary("자동 읽기", () -> {
            ScreenTime.trackTap("read-orders");
            if (reading) cancelRead(true); else startRead();
        });
        LinearLayout.LayoutParams read = new LinearLayout.LayoutParams(0, dp(48), 1);
        read.leftMargin = dp(10);
        controls.addView(readButton, read);
        foot.addView(controls);
        TextView note = text("", 11, 0xff7a7070); note.setTag("foot"); foot.addView(note);
        body.addView(foot);
        drawReadControls();
        web.loadUrl(shop[2]);
    }

    void drawReadControls() {
        if (readButton == null) return;
        boolean custom = readScope.equals("기간 선택");
        periodButton.setVisibility(custom ? View.VISIBLE : View.GONE);
        periodButton.setText(periodStart + " ~ " + periodEnd);
        scopeButton.setText(readScope);
        scopeButton.setEnabled(!reading);
        readButton.setText(reading ? "■  읽기 중지" : readScope.equals("불러온 목록") ? "목록 읽기" : "자동 읽기");
        // The note shares a column with the controls row, which is readButton's parent, and is
        // found there by its "foot" tag.
        View parent = (View) readButton.getParent().getParent();
        TextView note = (TextView) parent.findViewWithTag("foot");
        if (note != null) note.setText(readScope.equals("불러온 목록")
                ? "화면 밖에 이미 불러온 상품도 포함할 수 있어요."
                : "naver".equals(shopId) ? "자동으로 내려가며 다음 페이지도 이어서 읽어요."
                        : "자동으로 내려가며 읽어요. 다음 페이지는 직접 열어 주세요.");
    }

    void choosePeriod() {
        // The end picker opens on the chosen start date when the stored end is earlier. The end is
        // clamped again below, so periodStart is never after periodEnd.
        pickDate(periodStart, true, start -> pickDate(
                periodEnd.isBefore(start) ? start : periodEnd,
                true,
                end -> {
                    periodStart = start;
                    periodEnd = end.isBefore(start) ? start : end;
                    readScope = "기간 선택";
                    drawReadControls();
                }));
        toast("시작일과 끝나는 날을 차례로 골라 주세요");
    }

    void disconnect(String[] shop) {
        prefs().edit().putString("shop-connection-" + shop[0], "disconnected").apply();
        cancelRead(false);
        web.stopLoading();
        // Every shop id other than naver or coupang is treated as kurly.com.
        String domain = shop[0].equals("naver") ? "naver.com" : shop[0].equals("coupang") ? "coupang.com" : "kurly.com";
        CookieManager manager = CookieManager.getInstance();
        // Expire every cookie of the shop's hosts, with and without an explicit domain.
        for (String host : new String[]{domain, "www." + domain, "mc." + domain, "login." + domain,
                "nid." + domain, "order.pay." + domain, "pay." + domain}) {
            String cookies = manager.getCookie("https://" + host);
            if (cookies == null) continue;
            for (String part : cookies.split(";")) {
                // The name is the text before the first "=". For example, "a=1; b=2" yields "a"
                // and "b".
                String name = part.split("=")[0].trim();
                // Each cookie is expired as host-only, for the shop domain and for the exact host,
                // because an expiring cookie only replaces one stored with the same Domain
                // attribute.
                for (String domainPart : new String[]{"", "; Domain=." + domain, "; Domain=" + host}) {
                    manager.setCookie("https://" + host,
                            name + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/" + domainPart);
                }
            }
        }
        manager.flush();
        // Only storage for the bare and www origins is deleted.
        WebStorage.getInstance().deleteOrigin("https://" + domain);
        WebStorage.getInstance().deleteOrigin("https://www." + domain);
        webStatus.setText(shop[1] + " 연결을 해제했어요.");
        // The placeholder page replaces the shop page so that no logged-in content stays on
        // screen.
        web.loadDataWithBaseURL(null, "<html lang='ko'><meta name='viewport' content='width=device-width'><body><p>연결을 해제했어요. 주문목록을 누르면 다시 로그인할 수 있어요.</p></body></html>", "text/html", "utf-8", null);
    }
    void cancelRead(boolean message) {
        if (!reading) return;
        // Bumping readRun makes the run number captured by startRead stale, so steps already
        // posted for the cancelled run can tell they no longer belong to the current one.
        readRun++;
        reading = false;
        drawReadControls();
        // A user stop shows the partial result. Any other cancel keeps a draft and drops the batch
        // without showing anything.
        if (message) finishRead("사용자가 중지한 시점까지의 결과예요. 아직 남은 목록이 있을 수 있어요."); else { preserveRead(); batch = null; }
    }

    void preserveRead() {
        // Nothing is kept when no item was selected, so an earlier draft for this shop stays in
        // place.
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
        preserveRead();
        // The batch is taken before it is cleared, so the result can still be shown after reading
        // has ended.
        Batch result = batch;
        batch = null;
        if (result == null || result.selected().isEmpty()) {
            webStatus.setText(status);
            alert("구매내역 확인", status);
        } else {
            String message = result.message(status);
            webStatus.setText(message);
            String id = shopId;
            review(message, new JSONArray(result.selected()), id, null,
                    () -> browser(id, () -> connections(this::home)));
        }
    }
    void startRead() {
        if (reading) return;
        // Reading is refused on a missing page or while a page is still loading. In either case no
        // run number is used.
        if (pageUnavailable) { alert("구매내역 확인", "없는 페이지에서는 읽을 수 없어요. 상단 ‘주문목록’을 눌러 다시 열어 주세요."); return; }
        if (pageBusy) { alert("구매내역 확인", "페이지를 불러오는 중이에요. 잠시 뒤 읽어 주세요."); return; }
        reading = true;
        int current = ++readRun;
        batch = new Batch(readScope);
        unreadable = 0; bottomWaits = 0;
        step = 0; pageNumber = 1; carryDate = null;
        readStarted = System.currentTimeMillis();
        drawReadControls();
        if (!readScope.equals("불러온 목록")) {
            // Scrolled scopes start from the top and wait 1400 ms before the first step. The
            // loaded-list scope reads immediately, in place.
            web.evaluateJavascript("window.scrollTo(0,0)", null);
            webStatus.setText("목록 처음부터 자동으로 읽고 있어요. 언제든 중지할 수 있어요.");
            handler.postDelayed(() -> readStep(current), 1400);
        } else readStep(current);
    }

}
