package com.welnenex.vanity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.webkit.WebView;
import android.widget.TextView;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends Editor {
    interface Page { void done(JSONObject result); }

    WebView web; TextView webStatus; String shopId, readScope="최근 10일", carryDate, categoryError; int step=0, bottomWaits=0, readRun=0, pageNumber, unreadable=0; long readStarted=0; boolean pageBusy=false, reading=false;
    String reviewMessage, reviewShop; JSONArray lines; final Set<String> selected=new HashSet<>(); final Map<String,String> lineRooms=new HashMap<>(), linePhotos=new HashMap<>();
    final Map<String,Integer> remainingCounts=new HashMap<>(); final Set<String> editedRooms=new HashSet<>(); JSONArray categoryAdvice=new JSONArray(); Runnable reviewBack; boolean saving=false;
    Batch batch;

    void readStep(int run){
        // Every callback compares its run with readRun. Bumping readRun or clearing reading makes
        // all pending callbacks of an older read return without acting.
        if(run!=readRun || !reading || web==null) return;
        if(step>=scopeScreens(readScope)){
            finishRead(scopeScreens(readScope)+"개 화면까지 읽고 멈췄어요. 남은 목록이 있을 수 있어요."); return;
        }
        readPage(run, result->{
            if(run!=readRun || !reading) return;
            String code=result.optString("code");
            if(code.equals("ok")) prefs().edit().putString("shop-connection-"+shopId,"connected").apply();
            else if(code.equals("login")) prefs().edit().putString("shop-connection-"+shopId,"login").apply();
            if(Arrays.asList("login","blocked","wrong_page","empty").contains(code)) {finishRead(result.optString("message")); return;}
            // The last date seen on this screen is passed into the next evaluate as
            // __householdCarryDate, for items whose own date is above the visible area.
            if(!nul(result,"tailDate")) carryDate=result.optString("tailDate");
            if(code.equals("ok")) { batch.append(result.optJSONArray("items")==null?new JSONArray():result.optJSONArray("items")); preserveRead(); unreadable=0; }
            else unreadable++;
            // This scope reads the current screen once and stops.
            if(readScope.equals("불러온 목록")) {finishRead(result.optString("message")); return;}
            if(batch.reachedTarget()) {finishRead(scopeLimit(readScope)!=null?"지정한 상품 수까지 읽었어요.":"선택 기간보다 이전 주문 날짜까지 확인했어요."); return;}
            if(unreadable >= 5) {finishRead("연속된 화면에서 상품을 식별하지 못해 멈췄어요. 주문목록과 날짜가 보이는지 확인해 주세요."); return;}
            if(System.currentTimeMillis()-readStarted > scopeTime(readScope)) {finishRead(scopeTime(readScope)/1000+"초 동안 읽은 결과예요. 아직 남은 목록이 있을 수 있어요."); return;}
            step++;
            webStatus.setText(readScope+" 자동 읽기 · 상품 "+batch.selected().size()+"개 · "+step+"번째 화면");
            // Scrolls by at least 120px or 60% of the viewport, whichever is larger, and reports
            // true only when scrollY actually grew by more than 2px. At the bottom of the page the
            // result is "false".
            web.evaluateJavascript("(()=>{const y=scrollY;scrollBy(0,Math.max(120,innerHeight*0.6));return scrollY>y+2})()",moved->{
                if(run!=readRun || !reading) return;
                if("true".equals(moved)) bottomWaits=0; else bottomWaits++;
                // Three scrolls in a row that don't move count as reaching the end of the list.
                // Any scroll that moves resets the count.
                if(bottomWaits>=3){
                    // Only "naver" gets page turning, capped at 20 pages and still bounded by the
                    // same time budget as the scroll loop.
                    if("naver".equals(shopId) && pageNumber<20 && System.currentTimeMillis()-readStarted<scopeTime(readScope)){
                        advancePage(run, result, advanced->{
                            if(run!=readRun || !reading) return;
                            // carryDate is cleared so the previous page's last date doesn't get
                            // attached to undated items at the top of the new page.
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
     * Produces a JS literal: null becomes null, anything else a quoted string, ready to splice
     * into the expression.
     */
    static String json(Object o){ return o==null?"null":JSONObject.quote(String.valueOf(o)); }
    void readPage(int run, Page after){
        String observedUrl=web.getUrl(), script=assetText("ReadOrders.js");
        evaluate(script,null,null,result->{
            if(run!=readRun || web==null) return;
            if("unrecognized".equals(result.optString("code")) && "coupang".equals(shopId)){
                // Fall back to on-device text recognition of a screenshot of the page.
                Bitmap bitmap=Bitmap.createBitmap(web.getWidth(), web.getHeight(), Bitmap.Config.ARGB_8888);
                web.draw(new Canvas(bitmap));
                textBoxes(bitmap,boxes->{
                    // If the run changed, the page navigated since the first read, or recognition
                    // failed, the first script result is delivered unchanged.
                    if(run!=readRun || web==null || !String.valueOf(observedUrl).equals(web.getUrl()) || boxes==null) {after.done(result); return;}
                    JSONArray visualText=new JSONArray();
                    for(int i=0;i<boxes.length();i++) visualText.put(boxes.optJSONObject(i).optString("text"));
                    evaluate(script,visualText,boxes,after);
                });
            } else after.done(result);
        });
    }

    void evaluate(String script, JSONArray visual, JSONArray boxes, Page after){
        String expression="((__householdVisualLines, __householdCarryDate, __householdVisualBoxes) => { try { return "+script+
                "; } catch (e) { return JSON.stringify({code:'unrecognized', message:'화면을 읽지 못했어요. 주문목록을 다시 열어 주세요.', items:[]}); } })("+
                (visual==null?"null":visual.toString())+","+json(carryDate)+","+(boxes==null?"null":boxes.toString())+")";
        web.evaluateJavascript(expression, value->{
            // evaluateJavascript hands back a JSON-encoded value, so a string result arrives
            // quoted. It is decoded first, then parsed as an object. A non-string result becomes
            // an empty object with no "code".
            JSONObject result; try { Object parsed=new JSONTokener(value).nextValue(); result=new JSONObject(parsed instanceof String ? (String)parsed : "{}"); }
            catch(Exception e) { result=new JSONObject(); Store.put(result,"code","unrecognized"); Store.put(result,"message","이 화면의 상품 정보를 읽지 못했어요. 주문목록을 확인해 주세요."); }
            after.done(result);
        });
    }

    void textBoxes(Bitmap bitmap, Consumer<JSONArray> done){
        TextRecognizer recognizer=TextRecognition.getClient(new KoreanTextRecognizerOptions.Builder().build());
        recognizer.process(InputImage.fromBitmap(bitmap,0)).addOnSuccessListener(result->{
            List<JSONObject> boxes=new ArrayList<>();
            for(Text.TextBlock block:result.getTextBlocks()) for(Text.Line line:block.getLines()){
                Rect r=line.getBoundingBox(); if(r==null) continue;
                // Coordinates are fractions of the bitmap size. For example, left=540 on a
                // 1080px-wide bitmap gives x=0.5.
                JSONObject box=new JSONObject(); Store.put(box,"text",line.getText()); Store.put(box,"x",r.left/(double)bitmap.getWidth()); Store.put(box,"y",r.top/(double)bitmap.getHeight()); Store.put(box,"width",r.width()/(double)bitmap.getWidth()); Store.put(box,"height",r.height()/(double)bitmap.getHeight()); boxes.add(box);
            }
            // Reading order: by vertical centre, then left to right within the same row.
            boxes.sort((a,b)->{double ay=a.optDouble("y")+a.optDouble("height")/2,by=b.optDouble("y")+b.optDouble("height")/2;return Math.abs(ay-by)<.012?Double.compare(a.optDouble("x"),b.optDouble("x")):Double.compare(ay,by);});
            done.accept(new JSONArray(boxes));
        }).addOnFailureListener(error->done.accept(null));
    }

    void advancePage(int run, JSONObject current, Consumer<Boolean> done){
        String before=signature(current);
        // With no items there is nothing to compare, so a page change could never be confirmed.
        if(before.isEmpty()) { done.accept(false); return; }
        web.evaluateJavascript(assetText("NextOrderPage.js"),value->{
            if(!"true".equals(value)) { done.accept(false); return; }
            webStatus.setText("다음 주문 페이지를 불러오고 있어요.");
            pollNext(run,before,0,done);
        });
    }

    void pollNext(int run, String before, int attempt, Consumer<Boolean> done){
        // Polls every 500ms for up to 20 attempts, so about 10 seconds, before giving up on the
        // next page.
        if(attempt>=20){ done.accept(false); return; }
        handler.postDelayed(()->{
            if(run!=readRun || web==null){return;}
            // A busy page skips reading but still uses up an attempt.
            if(pageBusy){ pollNext(run,before,attempt+1,done); return; }
            carryDate=null;
            evaluate(assetText("ReadOrders.js"),null,null,result->{
                String code=result.optString("code");
                if(Arrays.asList("login","blocked","wrong_page").contains(code)){ if(code.equals("login")) prefs().edit().putString("shop-connection-"+shopId,"login").apply(); done.accept(false); return; }
                // The new page counts as loaded only when it reads "ok" and its item signature is
                // non-empty and differs from the page before the click.
                if(code.equals("ok") && !signature(result).isEmpty() && !signature(result).equals(before)) { done.accept(true); return; }
                pollNext(run,before,attempt+1,done);
            });
        },500);
    }

    static String signature(JSONObject result){
        JSONArray items=result.optJSONArray("items"); StringBuilder text=new StringBuilder();
        // One line per item as id|name|date|amount. A missing amount is written as -1.
        if(items!=null) for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i); text.append(item.optString("id")).append('|').append(item.optString("name")).append('|').append(item.optString("date")).append('|').append(item.optLong("amount",-1)).append('\n');}
        return text.toString();
    }

    boolean hasImportedItem(String id){
        // Matches the exact id or a re-import key of the form id::reimport:…
        for(JSONObject o:store.items()){ String source=o.optString("sourceKey"); if(source.equals(id) || source.startsWith(id+"::reimport:")) return true; } return false;
    }

    boolean imported(String id){ JSONArray history=store.list("records"); for(int i=0;i<history.length();i++){ String source=history.optJSONObject(i).optString("sourceKey"); if(source.equals(id)||source.startsWith(id+"::reimport:")) return true; } return hasImportedItem(id); }
    boolean excluded(JSONObject o){ return o.optBoolean("excluded") || hasImportedItem(o.optString("id")); }
    /**
     * Quantity must be 1 to 9999, the status exactly "배송완료", and the name non-blank.
     */
    boolean ready(JSONObject o){ int quantity=o.optInt("quantity",0); return !excluded(o) && parsed(o)!=null && quantity>=1 && quantity<=9999 && o.optString("status").equals("배송완료") && !o.optString("name").trim().isEmpty(); }
    List<JSONObject> valid(){ List<JSONObject> out=new ArrayList<>(); for(int i=0;i<lines.length();i++) if(selected.contains(lines.optJSONObject(i).optString("id")) && ready(lines.optJSONObject(i))) out.add(lines.optJSONObject(i)); return out; }

    void review(String message, JSONArray found, String shop, JSONObject draft, Runnable back){
        reviewBack=back; reviewShop=shop; reviewMessage=message; lines=new JSONArray(); selected.clear(); lineRooms.clear(); linePhotos.clear(); remainingCounts.clear(); editedRooms.clear(); categoryAdvice=new JSONArray(); categoryError=null; saving=false;
        // Strips a leading arrival prefix such as "3/14 (목) 도착 " from the name. A recommended room
        // is kept only if it is a built-in room; otherwise the room is guessed from the name.
        for(int i=0;found!=null&&i<found.length();i++){ JSONObject item=Store.copy(found.optJSONObject(i)); Store.put(item,"name",item.optString("name").replaceAll("^\\d{1,2}/\\d{1,2}\\s*(?:\\([월화수목금토일]\\))?\\s*도착\\s+","")); String rec=item.optString("recommendedRoom"); lineRooms.put(item.optString("id"), Arrays.asList(Store.BUILTIN_ROOMS).contains(rec)?rec:Store.guessRoom(item.optString("name"))); lines.put(item); }
        if(draft!=null&&draft.has("selected")){
            JSONArray savedSelected=draft.optJSONArray("selected"); for(int i=0;i<savedSelected.length();i++) selected.add(savedSelected.optString(i));
            JSONObject rooms=draft.optJSONObject("rooms"), remaining=draft.optJSONObject("remaining");
            if(rooms!=null) for(Iterator<String> keys=rooms.keys();keys.hasNext();){String key=keys.next(); lineRooms.put(key,rooms.optString(key));}
            if(remaining!=null) for(Iterator<String> keys=remaining.keys();keys.hasNext();){String key=keys.next(); remainingCounts.put(key,remaining.optInt(key));}
            JSONArray edited=draft.optJSONArray("edited"); for(int i=0;edited!=null&&i<edited.length();i++) editedRooms.add(edited.optString(i));
        } else for(int i=0;i<lines.length();i++) if(ready(lines.optJSONObject(i))) selected.add(lines.optJSONObject(i).optString("id"));
        // Runs after the draft is restored, so learned categories override saved rooms for every
        // line the user didn't edit by hand.
        for(int i=0;i<lines.length();i++){ JSONObject item=lines.optJSONObject(i); if(!editedRooms.contains(item.optString("id"))){String learned=store.data.optJSONObject("categories").optString(Store.key(item.optString("name"))); if(!learned.isEmpty()) lineRooms.put(item.optString("id"), learned);} }
        preserveDraft(); drawReview();
    }

    void preserveDraft(){
        if(reviewShop==null || lines==null) return;
        JSONObject draft=new JSONObject(); Store.put(draft,"message",reviewMessage); Store.put(draft,"items",lines); Store.put(draft,"selected",new JSONArray(selected)); Store.put(draft,"rooms",new JSONObject(lineRooms)); Store.put(draft,"remaining",new JSONObject(remainingCounts)); Store.put(draft,"edited",new JSONArray(editedRooms));
        // Drafts are kept per shop, so reviewing one shop replaces only that shop's draft.
        Store.put(orderDrafts(),reviewShop,draft); persist(null);
    }

}
