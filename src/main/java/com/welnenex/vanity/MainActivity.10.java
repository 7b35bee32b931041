package com.welnenex.vanity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Editor {

    String importKind = "종이 영수증";
    int importRun;
    int tab;
    boolean importing;
    String importProgress = "";
    String importFailure;
    String statMonth = LocalDate.now().toString().substring(0,7);

    // Reads the picked photos one at a time; when all are read, the collected lines go to review.
    void readNext(int index, int counter, List<Uri> uid, File fi, String kind, boolean serverCall, String reason, int capture, ArrayList<JSONObject> rows, boolean stamp, Runnable backToHome, Runnable afterReview) {
    // Every step and callback compares capture with importRun. Once they differ, the run stops
    // without touching any state.
    if (capture != importRun) return;
    if (index >= counter) {
        importing = false;
        LinkedHashMap<String,JSONObject> unique = new LinkedHashMap<>();
        for (JSONObject line : rows) {
            if (reason != null) Store.put(line, "recommendedRoom", reason);
            if (parsed(line) == null && stamp) Store.put(line, "date", Store.today());
            // Line ids are built from the SHA-256 of the photo bytes plus the row index, so
            // picking the same photo twice gives the same ids. putIfAbsent keeps the first copy,
            // and LinkedHashMap keeps the reading order.
            unique.putIfAbsent(line.optString("id"), line);
        }
        if (unique.isEmpty()) {
            importFailure = "상품 줄을 찾지 못했어요. 종이 영수증은 상품명·단가·수량·금액이, 쿠팡 캡처는 주문 날짜·상품명·가격·수량이 보이게 해 주세요.";
            haptic("error"); backToHome.run();
        } else review("사진에서 읽었어요", new JSONArray(unique.values()), null, null, backToHome);
        return;
    }
    // Progress is 1-based: the second of three photos reads "2/3장 읽는 중".
    importProgress = (index+1)+"/"+counter+"장 읽는 중";
    if (counter>1) backToHome.run();
    disk.execute(() -> {
        byte[] data = null;
        // 41943040 is 40 × 1024 × 1024. Read errors are swallowed, leaving data null, which ends
        // in failImport.
        try { if (fi==null) try (InputStream in=getContentResolver().openInputStream(uid.get(index))) { data=Api.bytes(in,41943040); } else try (InputStream in=new FileInputStream(fi)) { data=Api.bytes(in,41943040); } } catch (Exception failed) {}
        File temporary=new File(getCacheDir(),"import-"+java.util.UUID.randomUUID()+".jpg"); Bitmap picture=null;
        if (data!=null) { try { try (OutputStream out=new FileOutputStream(temporary)){ out.write(data); } picture=decode(temporary.getAbsolutePath(),2600); } catch (Exception failed) {} }
        // The temporary file is deleted whether or not decoding worked.
        temporary.delete(); Bitmap active=picture;
        if (active==null) { runOnUiThread(()->failImport(capture,backToHome)); return; }
        String fingerprint = sha256(data);
        // Results always come back on the UI thread and are checked for staleness there. Photos
        // are read strictly one after another through this recursion, and null means the read
        // failed.
        Consumer<List<JSONObject>> finish=lines->runOnUiThread(()->{
            if (capture!=importRun) return;
            if (lines==null) { failImport(capture,backToHome); return; }
            rows.addAll(lines); readNext(index+1,counter,uid,fi,kind,serverCall,reason,capture,rows,stamp,backToHome,afterReview);
        });
        if (serverCall) {
            network.execute(()->{
                // Quantity is left null when missing. A date is kept only if Store.date accepts
                // it, and receipt lines are always marked delivered. Any exception reports null
                // and fails the import.
                try { ByteArrayOutputStream compressed=new ByteArrayOutputStream(); active.compress(Bitmap.CompressFormat.JPEG,85,compressed); JSONObject request=new JSONObject(); Store.put(request,"mode",kind.equals("종이 영수증")?"receipt":"coupang"); Store.put(request,"image",android.util.Base64.encodeToString(compressed.toByteArray(),android.util.Base64.NO_WRAP)); if (reason!=null) Store.put(request,"category",reason); JSONArray found=Api.request(this,"/",request,90000).optJSONArray("items"); ArrayList<JSONObject> result=new ArrayList<>(); for (int i=0;found!=null && i<found.length();i++) { JSONObject source=found.optJSONObject(i); JSONObject hit=new JSONObject(); Store.put(hit,"id","사진:"+fingerprint+":"+i); Store.put(hit,"name",source.optString("name")); Store.put(hit,"quantity",source.has("quantity")&&!source.isNull("quantity")?source.optInt("quantity"):JSONObject.NULL); Store.put(hit,"date",Store.date(source.optString("date"))==null?JSONObject.NULL:source.optString("date")); Store.put(hit,"status",kind.equals("종이 영수증")?"배송완료":source.optString("status","상태 확인 필요")); Store.put(hit,"source",kind.equals("종이 영수증")?"영수증 사진":"쿠팡 캡처"); if (source.has("amount") && !source.isNull("amount")) { Store.put(hit,"amount",source.optLong("amount")); Store.put(hit,"note","읽은 금액 "+source.optLong("amount")+"원 · 사진 인식 결과를 확인해 주세요."); } if (!source.optString("category").isEmpty()) Store.put(hit,"recommendedRoom",source.optString("category")); result.add(hit); }
                    finish.accept(result);
                } catch (Exception ex) { finish.accept(null); }
            });
        } else runOnUiThread(()->textBoxes(active,found->{
            if (found==null) { finish.accept(null); return; }
            if (kind.equals("종이 영수증")) finish.accept(receiptLines(Receipt.rows(found),fingerprint)); else { JSONArray text=new JSONArray(); for (int i=0;i<found.length();i++) text.put(found.optJSONObject(i).optString("text")); captureOrders(text,finish); }
        }));
    });
}

    void failImport(int capture, Runnable backToHome) { if (capture!=importRun) return; importing=false; importFailure="사진을 읽지 못했어요. 글자가 선명한 사진으로 다시 시도해 주세요."; haptic("error"); backToHome.run(); }

    /**
     * The result is 64 hex characters. If hashing fails, a random UUID is used instead, so
     * duplicate photos are no longer merged.
     */
    static String sha256(byte[] bytes) { try { StringBuilder digest=new StringBuilder(); for (byte part:java.security.MessageDigest.getInstance("SHA-256").digest(bytes)) digest.append(String.format("%02x",part)); return digest.toString(); } catch (Exception ex) { return UUID.randomUUID().toString(); } }

    static List<JSONObject> receiptLines(List<String> text,String fingerprint) {
        String purchaseDate=Receipt.date(text); ArrayList<JSONObject> result=new ArrayList<>(); List<Receipt.Row> rows=Receipt.parse(text);
        // A row without a total gets amount null, while its note shows 0.
        for (int i=0;i<rows.size();i++) { Receipt.Row row=rows.get(i); JSONObject line=new JSONObject(); Store.put(line,"id","영수증:"+fingerprint+":"+i); Store.put(line,"name",row.name); Store.put(line,"quantity",row.quantity==null?JSONObject.NULL:row.quantity); Store.put(line,"date",purchaseDate==null?JSONObject.NULL:purchaseDate); Store.put(line,"status","배송완료"); Store.put(line,"source","영수증 사진"); Store.put(line,"note",row.checked?"읽은 금액 "+(row.total==null?0:row.total.intValue())+"원 · 상품명·구매일·수량을 확인해 주세요.":"수량과 금액 칸을 구분하지 못했어요. 원본 영수증을 보고 확인해 주세요."); Store.put(line,"amount",row.total==null?JSONObject.NULL:(long)row.total.intValue()); result.add(line); }
        return result;
    }

    // Runs the order-list reader script over the recognized text lines in a blank WebView.
    void captureOrders(JSONArray text,Consumer<List<JSONObject>> callback) {
        // The run flag makes sure the script is evaluated only once, even if onPageFinished fires
        // again. The page host and path line is replaced, so the script sees the order-list
        // address. evaluateJavascript hands back a JSON-encoded string, so JSONTokener unwraps it
        // first. Any non-string result becomes "{}", which gives an empty list rather than a
        // failure. Only a parse exception reports null.
        WebView hidden=new WebView(this); hidden.getSettings().setJavaScriptEnabled(true); hidden.setWebViewClient(new WebViewClient(){ boolean run; @Override public void onPageFinished(WebView view,String url){ if(run)return; run=true; view.evaluateJavascript("((__householdVisualLines) => { try { return "+assetText("ReadOrders.js").replace("const host = location.hostname, path = location.pathname;","const host = 'mc.coupang.com', path = '/ssr/desktop/order/list';")+"; } catch (e) { return '{}'; } })("+String.valueOf(text)+")",result->{ ArrayList<JSONObject> rows=new ArrayList<>(); try { Object value=new org.json.JSONTokener(result).nextValue(); JSONObject data=new JSONObject(value instanceof String?(String)value:"{}"); JSONArray found=data.optJSONArray("items"); for(int i=0;found!=null && i<found.length();i++) rows.add(found.optJSONObject(i)); callback.accept(rows);} catch(Exception malformed){ callback.accept(null);} view.destroy(); }); } }); hidden.loadDataWithBaseURL("about:blank","<html><body></body></html>","text/html","utf-8",null);
    }

    void handleShare(Intent incoming) {
        // Replacing the intent consumes the share, so it is handled only once.
        if (incoming==null || !"android.intent.action.SEND".equals(incoming.getAction())) return; String shared=incoming.getStringExtra("android.intent.extra.TEXT"); Uri image=incoming.getParcelableExtra("android.intent.extra.STREAM"); setIntent(new Intent());
        // An image is imported only when no text was shared with it.
        if (image!=null && (shared==null || shared.trim().isEmpty())) { tab=0; disk.execute(()->{ File copy=new File(getCacheDir(),"shared-"+java.util.UUID.randomUUID()+".jpg"); boolean ok=false; try (InputStream in=getContentResolver().openInputStream(image); OutputStream out=new FileOutputStream(copy)){ out.write(Api.bytes(in,41943040)); ok=true; } catch(Exception ex){} boolean success=ok; runOnUiThread(()->{ if(!success){alert("사진을 열지 못했어요","다른 사진으로 다시 공유해 주세요.");return;} importKind="종이 영수증"; photoImport(null,copy,this::home); }); }); return; }
        // Only the first https link is checked as a product URL.
        JSONObject item=Store.newItem(); Store.put(item,"quantity",0); Store.put(item,"boughtQuantity",0); Store.put(item,"shopping",true); String title=incoming.getStringExtra("android.intent.extra.SUBJECT"); Store.put(item,"name",title==null?"":title.trim()); Store.put(item,"note",shared!=null?shared.trim():""); if(shared!=null){ java.util.regex.Matcher match=java.util.regex.Pattern.compile("https://\\S+").matcher(shared); if(match.find() && Api.coupangProduct(match.group())!=null) Store.put(item,"productURL",Api.coupangProduct(match.group())); } tab=1; openEditor(item,false,false,this::home);
    }

    /**
     * Keys are in "yyyy-MM" form: substring(5) gives the month and is compared with statMonth. The
     * max starts at 1, so all-zero amounts draw flat bars instead of dividing by zero. A touch
     * maps to slot x / (width / keys). With width 300 and 6 keys, x=120 is slot 2. The value label
     * is kept inside the view horizontally and at least dp(14) below the top.
     */
    class Bars extends View { final String[] keys; final long[] amounts; final int[] counts; final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); int touched=-1; Bars(String[] keys,long[] amounts,int[] counts){ super(MainActivity.this); this.keys=keys; this.amounts=amounts; this.counts=counts; StringBuilder sound=new StringBuilder(); for(int i=0;i<keys.length;i++) sound.append(keys[i]).append(" ").append(money(amounts[i])).append(" 상품 ").append(counts[i]).append("건, "); setContentDescription(sound); } @Override public boolean onTouchEvent(MotionEvent event){ if(event.getAction()!=MotionEvent.ACTION_DOWN && event.getAction()!=MotionEvent.ACTION_MOVE) return super.onTouchEvent(event); int slot=(int)(event.getX()/((float)getWidth()/keys.length)); if(slot!=touched&&slot>=0&&slot<keys.length){ touched=slot; haptic("selection"); invalidate(); } return true; } @Override protected void onDraw(Canvas canvas){ long max=1; for(long value:amounts) max=Math.max(max,value); float width=getWidth()/(float)keys.length; float top=dp(22), bottom=dp(28), drawable=getHeight()-top-bottom; paint.setTextAlign(Paint.Align.CENTER); for(int i=0;i<keys.length;i++){ boolean selected=keys[i].equals(statMonth); paint.setColor(selected?0xFF8B4A5C:0x598B4A5C); float height=drawable*amounts[i]/max; float center=i*width+width/2, half=width*.28f; canvas.drawRoundRect(center-half,bottom+drawable-height,center+half,bottom+drawable,dp(4),dp(4),paint); paint.setColor(0xFF7A7070); paint.setTextSize(dp(12)); canvas.drawText(Integer.parseInt(keys[i].substring(5))+"월",center,getHeight()-dp(5),paint); if(i==touched){ paint.setColor(0xFF1D1B1C); paint.setTextSize(dp(12)); paint.setFakeBoldText(true); String value=money(amounts[i])+" · "+counts[i]+"건"; canvas.drawText(value,Math.max(paint.measureText(value)/2,Math.min(getWidth()-paint.measureText(value)/2,center)),Math.max(dp(14),bottom+drawable-height-dp(8)),paint); paint.setFakeBoldText(false); } } } }

}
