/*
 * Keeps the app's whole saved state as one JSON object read from an app-private file: lists of
 * owned items, purchase records, a draft, trash and custom rooms, plus two object maps, categories
 * and connected. The constructor loads and checks the file under a shared lock. Callers then
 * change `data` through the lookup helpers and the item actions (consume, restock, trash, restore,
 * purge), turn it into bytes with snapshot and save it with write. Static helpers work out dates
 * and flags such as discard day, days left, reminder and due day from item fields, and keyword
 * tables map product names to rooms. If loading fails, healthy turns false and write refuses to
 * save, so the file on disk is kept as it was.
 */
package com.welnenex.vanity;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
    /** 저장 파일 읽기/쓰기를 직렬화하는 공유 락. */
    static final Object FILE_LOCK = new Object();

    final Context context;
    /**
     * Root of all saved state. After a successful load, every list key holds an array and both map
     * keys hold objects. After a failed load it is an empty object.
     */
    JSONObject data;
    boolean healthy = true;  // false면 디스크 파일 보존을 위해 쓰기 자체를 막는다.

    Store(Context context) {
        this.context = context;
        // The lock is static, so a load here cannot interleave with a write from any other Store
        // instance in the same process.
        synchronized (FILE_LOCK) {
            try {
                AtomicFile file = file();
                // A missing file starts a fresh empty state instead of failing. A file that is
                // present but does not parse as JSON goes to the catch below.
                data = file.getBaseFile().exists() ? new JSONObject(new String(file.readFully(),
                        StandardCharsets.UTF_8)) : new JSONObject();
                for (String key : new String[] { "items", "records", "draft", "trash", "customRooms" }) {
                    // A list key that exists but is not an array counts as damage. Throwing sends
                    // the load to the catch, so the damaged file is never overwritten.
                    if (data.has(key) && !(data.get(key) instanceof JSONArray))
                        throw new IOException("Invalid saved list");
                    // Missing list keys get empty arrays stored in data, so list() later returns
                    // the live stored array and in-place edits persist.
                    if (!data.has(key)) data.put(key, new JSONArray());
                }
                // suggestedRoom and remember read this map with optJSONObject, so it must exist.
                if (!data.has("categories")) data.put("categories", new JSONObject());
                if (!data.has("connected")) data.put("connected", new JSONObject());
            } catch (Exception error) {
                // Any failure, including a parse error, lands here and leaves an empty state that
                // write() will refuse to save.
                healthy = false;
                data = new JSONObject();
            }
        }
    }

    AtomicFile file() {
        // Builds a new AtomicFile over the same path on each call. The file sits in the app's
        // internal files directory.
        return new AtomicFile(new File(context.getFilesDir(), "vanity.json"));
    }

    JSONArray list(String key) {
        // Returns the stored array itself when the key holds one, so remove and put on it change
        // data. Otherwise it returns a new array that is not attached to data, and changes to it
        // are not kept.
        return data.optJSONArray(key) == null ? new JSONArray() : data.optJSONArray(key);
    }

    List<JSONObject> items() {
        ArrayList<JSONObject> result = new ArrayList<>();
        JSONArray list = list("items");
        for (int index = 0; index < list.length(); index++) {
            // Entries that are not objects are skipped. The returned objects are the live stored
            // ones, not copies.
            if (list.optJSONObject(index) != null) result.add(list.optJSONObject(index));
        }
        return result;
    }

    // --- 공용 유틸 ---

    static void put(JSONObject object, String key, Object value) {
        try {
            // Turns the checked JSONException, thrown for example for a NaN or infinite number,
            // into an unchecked one so callers need no try blocks.
            object.put(key, value);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    static JSONObject copy(JSONObject object) {
        try {
            // Deep copy made by serializing and parsing again, so nested arrays and objects are
            // not shared with the source.
            return new JSONObject(object.toString());
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
    }

    static String key(String value) {
        // Matching key for names: NFC normalization, lowercase in the root locale, and all
        // whitespace removed. "Lip Balm" and "lip balm" both become "lipbalm".
        return Normalizer.normalize(value, Normalizer.Form.NFC).toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
    }

    static String today() {
        // ISO year-month-day text for the current date in the device's default time zone.
        return LocalDate.now().toString();
    }

    static LocalDate date(String value) {
        try {
            // Null or unparsable text gives null instead of an exception. Callers treat null as
            // "no date".
            return LocalDate.parse(value);
        } catch (Exception error) {
            return null;
        }
    }

    static String label(LocalDate date) {
        // Year, month and day numbers without zero padding, each followed by its Korean unit. A
        // null date gives an empty string.
        return date == null ? "" : date.getYear() + "년 " + date.getMonthValue() + "월 " + date.getDayOfMonth() + "일";
    }

    static String fullName(JSONObject item) {
        String brand = item.optString("brand"), name = item.optString("name");
        // With an empty brand there is no leading space, just the name.
        return brand.isEmpty() ? name : brand + " " + name;
    }

    // --- 목록/검색 ---

    JSONObject find(String collection, String id) {
        JSONArray list = list(collection);
        // Linear scan that returns the first match. The id is compared with optString, so an entry
        // without an id reads as an empty string.
        for (int index = 0; index < list.length(); index++) {
            JSONObject item = list.optJSONObject(index);
            if (item != null && id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    void upsert(String collection, JSONObject item) {
        JSONArray old = list(collection);
        for (int i = 0; i < old.length(); i++) {
            // An existing id is replaced where it sits, so the list order stays the same.
            if (item.optString("id").equals(old.optJSONObject(i).optString("id"))) {
                try { old.put(i, item); } catch (Exception ignored) { }
                return;
            }
        }
        // 새 항목을 맨 앞에 두도록 새 배열을 만들어 기존 항목을 뒤에 붙인다.
        JSONArray next = new JSONArray().put(item);
        for (int i = 0; i < old.length(); i++) next.put(old.opt(i));
        // Replaces the stored array, so an array taken earlier from list() no longer reflects this
        // collection.
        put(data, collection, next);
    }

    void delete(String collection, String id) {
        JSONArray list = list(collection);
        // Walks backward so removing an entry does not shift the indices still to be visited.
        // Every entry with the id is removed, not just the first.
        for (int i = list.length() - 1; i >= 0; i--) {
            if (id.equals(list.optJSONObject(i).optString("id"))) list.remove(i);
        }
    }

    // --- 분류 ---

    static final String[] BUILTIN_ROOMS = { "스킨케어", "메이크업", "선케어", "클렌징", "헤어", "바디", "향수", "기타" };

    /**
     * Order matters because guessRoom returns the first room with a matching word. "선크림" contains
     * "크림", but sun care comes before skin care, so it is classed as sun care. Words are lowercase
     * without spaces because they are compared against key() output.
     */
    static final String[][] CATEGORY_WORDS = {
        { "선케어", "선크림 선스틱 선쿠션 선스프레이 선블록 썬크림 자외선 spf sunscreen" },
        { "클렌징", "클렌징 클렌저 폼클렌저 리무버 세안 cleansing cleanser" },
        { "향수", "향수 퍼퓸 뚜왈렛 코롱 바디미스트 perfume parfum toilette" },
        { "헤어", "샴푸 린스 컨디셔너 트리트먼트 헤어 두피 왁스 shampoo hair" },
        { "바디", "바디 핸드크림 풋크림 데오드란트 body hand" },
        { "메이크업", "파운데이션 쿠션 컨실러 파우더 블러셔 섀도 쉐도우 아이라이너 마스카라 브로우 립스틱 틴트 립밤 프라이머 팔레트 lip mascara cushion foundation" },
        { "스킨케어", "토너 스킨 에센스 세럼 앰플 로션 크림 아이크림 마스크 팩 미스트 페이셜오일 toner serum essence ampoule cream lotion" },
    };

    /**
     * Subtype choices for the built-in rooms. "기타", custom rooms and any other name get an empty
     * array.
     */
    static String[] subtypes(String room) {
        switch (room) {
            case "바디":
                return new String[] { "바디워시", "바디로션", "바디오일", "핸드크림", "풋크림", "데오드란트" };
            case "향수":
                return new String[] { "오 드 퍼퓸", "오 드 뚜왈렛", "바디미스트", "고체향수" };
            case "헤어":
                return new String[] { "샴푸", "컨디셔너", "트리트먼트", "헤어에센스", "헤어오일", "스타일링" };
            case "선케어":
                return new String[] { "선크림", "선스틱", "선쿠션", "선스프레이" };
            case "클렌징":
                return new String[] { "클렌징폼", "클렌징오일", "클렌징워터", "클렌징밤", "리무버" };
            case "메이크업":
                return new String[] { "프라이머", "파운데이션", "쿠션", "컨실러", "파우더", "블러셔", "아이섀도",
                        "아이라이너", "마스카라", "아이브로우", "립스틱", "틴트", "립밤" };
            case "스킨케어":
                return new String[] { "토너", "에센스", "세럼", "앰플", "로션", "크림", "아이크림", "마스크팩",
                        "미스트", "오일" };
            default:
                return new String[0];
        }
    }

    List<String> rooms() {
        // Order of the result: built-in rooms without "기타", then custom rooms in stored order,
        // then other rooms used by items sorted by TreeSet order, then "기타" last. The contains
        // checks keep each name once.
        ArrayList<String> result = new ArrayList<>(Arrays.asList(BUILTIN_ROOMS));
        result.remove("기타");
        JSONArray custom = list("customRooms");
        for (int index = 0; index < custom.length(); index++) {
            if (!result.contains(custom.optString(index))) result.add(custom.optString(index));
        }
        TreeSet<String> extra = new TreeSet<>();
        // An item with no room counts as "기타", so it adds nothing new.
        for (JSONObject item : items()) extra.add(item.optString("room", "기타"));
        for (String room : extra) {
            if (!room.equals("기타") && !result.contains(room)) result.add(room);
        }
        result.add("기타");
        return result;
    }

    boolean isCustom(String room) {
        JSONArray custom = list("customRooms");
        // Exact string match against the stored custom list only. Built-in rooms return false.
        for (int i = 0; i < custom.length(); i++) if (custom.optString(i).equals(room)) return true;
        return false;
    }

    static String guessRoom(String name) {
        // Strips a marker phrase first, then normalizes. For example, "Daily SPF 50 Sunscreen"
        // becomes "dailyspf50sunscreen", which contains "spf", so the result is sun care. With no
        // match the result is "기타".
        String cleaned = key(name.replace("분리배송된 상품입니다", ""));
        for (String[] entry : CATEGORY_WORDS) {
            for (String word : entry[1].split(" ")) if (cleaned.contains(word)) return entry[0];
        }
        return "기타";
    }

    String suggestedRoom(String name) {
        // A room remembered for the normalized name overrides the keyword guess.
        String remembered = data.optJSONObject("categories").optString(key(name));
        return remembered.isEmpty() ? guessRoom(name) : remembered;
    }

    void remember(String name, String room) {
        // Overwrites any earlier choice for the same normalized name.
        put(data.optJSONObject("categories"), key(name), room);
    }

    // --- 슬롯/모양 ---

    // 서브타입에 맞는 용기 모양 이름. 서브타입이 없거나 모르면 room으로 정한다.
    static String shape(JSONObject item) {
        // Maps the subtype to a container shape. An empty or unlisted subtype falls through to the
        // room rules below.
        switch (item.optString("subtype")) {
            case "바디미스트": case "클렌징워터": case "선스프레이": case "토너": case "리무버": case "미스트": return "bottle";
            case "오 드 뚜왈렛": case "오 드 퍼퓸": return "perfume";
            case "클렌징오일": case "파운데이션": case "로션": case "샴푸": case "바디로션": case "바디워시": case "컨디셔너": return "pump";
            case "트리트먼트": case "크림": case "파우더": case "마스크팩": case "스타일링": case "아이크림": case "클렌징밤": return "jar";
            case "립밤": case "립스틱": return "lipstick";
            case "세럼": case "앰플": case "오일": case "에센스": case "헤어에센스": case "바디오일": case "프라이머": case "헤어오일": return "dropper";
            case "쿠션": case "블러셔": case "선쿠션": case "아이섀도": return "compact";
            case "틴트": case "아이라이너": case "아이브로우": return "pencil";
            case "선스틱": case "데오드란트": case "고체향수": return "stick";
            case "선크림": case "컨실러": case "풋크림": case "마스카라": case "클렌징폼": case "핸드크림": return "tube";
            default: {
                String room = item.optString("room");
                if (room.equals("향수")) return "perfume";
                if (room.equals("메이크업")) return "compact";
                return "bottle";
            }
        }
    }

    static boolean isLip(JSONObject item) {
        // Also matches by name, so any item whose name contains "립", "틴트" or "lip" counts even
        // when its subtype differs.
        String subtype = item.optString("subtype"), name = item.optString("name").toLowerCase(Locale.ROOT);
        return subtype.equals("립스틱") || subtype.equals("틴트") || subtype.equals("립밤") ||
                name.contains("립") || name.contains("틴트") || name.contains("lip");
    }

    static LocalDate paoDate(JSONObject item) {
        LocalDate opened = date(item.optString("opened")), pao = null;
        int months = item.optInt("paoMonths");
        // A date exists only when the opened date parses and months is positive. plusMonths clamps
        // to the end of a shorter month.
        if (opened != null && months > 0) pao = opened.plusMonths(months);
        return pao;
    }

    static LocalDate discardDate(JSONObject item) {
        LocalDate pao = paoDate(item), expiry = date(item.optString("expires"));
        // 개봉 후 사용 기간이 먼저 끝나면 그 날이 기준이다. 둘 다 있으면 더 이른 날을 본다.
        return pao == null || expiry != null && !pao.isBefore(expiry) ? expiry : pao;
    }

    static Integer discardDaysLeft(JSONObject item) {
        LocalDate date = discardDate(item);
        // Null when there is no date or nothing is left in stock. The value is negative once the
        // date has passed, for example -3 for three days ago.
        return date == null || item.optInt("quantity") <= 0 ? null
                : (int) ChronoUnit.DAYS.between(LocalDate.now(), date);
    }

    static boolean almostEmpty(JSONObject item) {
        // remaining defaults to 100, so an item without that field is never almost empty. 20
        // itself counts, and out-of-stock items are excluded.
        return item.optInt("quantity") > 0 && item.optInt("remaining", 100) <= 20;
    }

    static boolean expiresSoon(JSONObject item) {
        Integer left = discardDaysLeft(item);
        // Past dates give negative values, so expired items also count as soon.
        return left != null && left <= 14;
    }

    static LocalDate reminderDate(JSONObject item) {
        LocalDate purchased = date(item.optString("purchased"));
        int days = item.optInt("cycleDays");
        // A reminder needs a positive cycle, stock on hand and a valid purchase date.
        return days <= 0 || item.optInt("quantity") <= 0 || purchased == null ? null : purchased.plusDays(days);
    }

    /** 보유 목록과 구매 기록에서 이름이 같은 제품의 첫 구매일과 마지막 구매일을 구한다. */
    LocalDate[] purchaseSpan(JSONObject wanted) {
        String wantedKey = key(wanted.optString("name"));
        // Starts from the wanted item's own purchase date, so its own date still counts if it is
        // missing from both lists.
        LocalDate first = date(wanted.optString("purchased")), last = first;
        for (String collection : new String[] { "items", "records" }) {
            JSONArray list = list(collection);
            for (int index = 0; index < list.length(); index++) {
                JSONObject item = list.optJSONObject(index);
                LocalDate date = date(item.optString("purchased"));
                // Entries with boughtQuantity of zero or less are skipped. A missing
                // boughtQuantity counts as 1.
                if (date != null && item.optInt("boughtQuantity", 1) > 0 && wantedKey.equals(key(item.optString("name")))) {
                    if (first == null || date.isBefore(first)) first = date;
                    if (last == null || date.isAfter(last)) last = date;
                }
            }
        }
        return first == null ? null : new LocalDate[] { first, last };
    }

    LocalDate due(JSONObject item) {
        int days = item.optInt("purchaseCycleDays");
        LocalDate[] span = purchaseSpan(item);
        // Next purchase is due purchaseCycleDays after the latest known purchase. With a cycle of
        // 30 it is 30 days after the last purchase.
        return days <= 0 || span == null ? null : span[1].plusDays(days);
    }

    boolean needsBuying(JSONObject item) {
        // These checks come first: exactly zero stock, almost empty, or discard within 14 days.
        if (item.optInt("quantity") == 0 || almostEmpty(item) || expiresSoon(item)) return true;
        LocalDate due = due(item), reminder = reminderDate(item), today = LocalDate.now();
        // && binds tighter than ||, so either date reached today or earlier is enough.
        return due != null && !today.isBefore(due) || reminder != null && !today.isBefore(reminder);
    }

    /** 첫 구매일부터 마지막 구매일까지의 간격을 구매 간격 수로 나눈 평균 주기와 구매일 수를 구한다. */
    int[] suggestedDays(JSONObject wanted) {
        String wantedKey = key(wanted.optString("name"));
        // An empty name would match every nameless record, so there is no suggestion.
        if (wantedKey.isEmpty()) return null;
        // 같은 구매일은 한 번만 센다.
        TreeSet<LocalDate> purchases = new TreeSet<>();
        JSONArray records = list("records");
        for (int index = 0; index < records.length(); index++) {
            JSONObject item = records.optJSONObject(index);
            LocalDate date = date(item.optString("purchased"));
            if (date != null && wantedKey.equals(key(item.optString("name")))) purchases.add(date);
        }
        // Needs at least two distinct purchase dates to measure an interval.
        if (purchases.size() < 2) return null;
        long span = ChronoUnit.DAYS.between(purchases.first(), purchases.last());
        // For example, three distinct dates spanning 60 days give 60 / 2 = 30. The result is
        // rounded and clamped to 1..3650, and the second element is the count of distinct dates,
        // here 3.
        return span <= 0 ? null : new int[] {
                (int) Math.min(3650, Math.max(1, Math.round((double) span / (purchases.size() - 1)))),
                purchases.size() };
    }

    void consume(String id) {
        JSONObject item = find("items", id);
        // No-op for an unknown id or no stock, so quantity never goes below zero.
        if (item == null || item.optInt("quantity") <= 0) return;
        put(item, "quantity", item.optInt("quantity") - 1);
        JSONArray events = item.optJSONArray("events");
        if (events == null) events = new JSONArray();
        JSONObject event = new JSONObject();
        put(event, "id", UUID.randomUUID().toString());
        put(event, "date", today());
        put(event, "amount", 1);
        // The new event goes first, so events stay ordered newest first.
        JSONArray next = new JSONArray();
        next.put(event);
        for (int index = 0; index < events.length(); index++) next.put(events.opt(index));
        put(item, "events", next);
        // Running out flags the item for the shopping list.
        if (item.optInt("quantity") == 0) put(item, "shopping", true);
    }

    JSONObject restock(String id, int amount) {
        JSONObject source = find("items", id);
        if (source == null) return null;
        // The old entry leaves the shopping list once it is restocked.
        put(source, "shopping", false);
        JSONObject item = newItem();
        // Only these fields carry over. Opened and expiry dates and remaining are not copied, so
        // the new batch starts fresh with a new id.
        for (String key : new String[] { "name", "brand", "room", "subtype", "shade", "volume", "unit", "note",
                "cycleDays", "purchaseCycleDays", "purchaseAmount", "photo", "originalPhoto",
                "photoSourceURL", "productURL", "paoMonths", "ingredients", "barcode", "source" }) {
            if (source.has(key)) put(item, key, source.opt(key));
        }
        put(item, "quantity", amount);
        put(item, "boughtQuantity", amount);
        put(item, "purchased", today());
        upsert("items", item);
        // The record gets a copy, so later edits to the owned item do not change the purchase
        // history. Both share the same id.
        upsert("records", copy(item));
        return item;
    }

    void trash(String id) {
        JSONObject item = find("items", id);
        if (item == null) return;
        delete("items", id);
        put(item, "deletedAt", today());
        // The same object moves to the end of the trash array and keeps its id.
        list("trash").put(item);
    }

    void restore(String id) {
        JSONObject item = find("trash", id);
        if (item == null) return;
        delete("trash", id);
        // Dropping deletedAt keeps restored items from looking deleted. upsert puts the item at
        // the front of items.
        item.remove("deletedAt");
        upsert("items", item);
    }

    void purge(String id) {
        delete("trash", id);
        // Also removes records with this id, which covers the record copy that restock creates for
        // an item.
        delete("records", id);
    }

    List<JSONObject> trashList() {
        ArrayList<JSONObject> result = new ArrayList<>();
        JSONArray trash = list("trash");
        // Only entries deleted within the last 30 days are shown. Older ones and ones without a
        // valid deletedAt stay in data but are hidden.
        LocalDate cutoff = LocalDate.now().minusDays(30);
        // Walking backward returns the most recently trashed entries first.
        for (int index = trash.length() - 1; index >= 0; index--) {
            JSONObject item = trash.optJSONObject(index);
            LocalDate deleted = date(item.optString("deletedAt"));
            if (deleted != null && deleted.isAfter(cutoff)) result.add(item);
        }
        return result;
    }

    static JSONObject newItem() {
        JSONObject item = new JSONObject();
        // Each new item gets a random id, so restocks never collide with their source.
        put(item, "id", UUID.randomUUID().toString());
        put(item, "name", "");
        put(item, "brand", "");
        put(item, "room", "스킨케어");
        put(item, "subtype", "");
        put(item, "shade", "");
        put(item, "volume", "");
        put(item, "quantity", 1);
        put(item, "boughtQuantity", 1);
        put(item, "unit", "개");
        put(item, "remaining", 100);
        put(item, "paoMonths", 0);
        put(item, "ingredients", "");
        put(item, "note", "");
        put(item, "purchased", today());
        put(item, "source", "직접 입력");
        put(item, "shopping", false);
        return item;
    }

    // --- 저장 ---

    byte[] snapshot() {
        // Serializes the whole state, so it can be captured while data is current and saved later
        // with write.
        return data.toString().getBytes(StandardCharsets.UTF_8);
    }

    void write(byte[] bytes) throws IOException {
        synchronized (FILE_LOCK) {
            // Refuses to save after a failed load, so the damaged file on disk is not replaced.
            if (!healthy) throw new IOException("기존 저장 자료를 확인해 주세요");
            AtomicFile file = file();
            FileOutputStream stream = null;
            try {
                // AtomicFile writes to a separate file and finishWrite swaps it in, so a crash
                // mid-write leaves the previous save intact.
                stream = file.startWrite();
                stream.write(bytes);
                file.finishWrite(stream);
            } catch (IOException error) {
                // Discards the partial write before the error is rethrown to the caller.
                if (stream != null) file.failWrite(stream);
                throw error;
            }
        }
    }
}
