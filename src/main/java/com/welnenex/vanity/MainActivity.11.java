package com.welnenex.vanity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Editor {
    LocalDate periodStart = LocalDate.now();
    LocalDate periodEnd = LocalDate.now();
    final Set<String> selected = new HashSet<>();

    final class Batch {
        boolean reachedDateBoundary;
        final ArrayList<JSONObject> items = new ArrayList<>();
        final Set<String> unknownDates = new HashSet<>();
        final String scope;
        final String today;
        final String cutoff;
        Batch(String scope) {
            this.scope = scope;
            LocalDate now = LocalDate.now();
            today = (scope.equals("기간 선택") ? periodEnd : now).toString();
            Integer days = scopeDays(scope);
            // The cutoff is inclusive, so a scope of 7 days gives today minus 6 days. A missing
            // day count falls back to 10, and anything below 1 counts as 1. Dates are ISO strings,
            // so string comparison matches date order.
            cutoff = (scope.equals("기간 선택") ? periodStart : now.minusDays(Math.max(1, days == null ? 10 : days) - 1)).toString();
        }
        void append(JSONArray array) {
            ArrayList<String> dates = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) if (parsed(array.optJSONObject(i)) != null) dates.add(array.optJSONObject(i).optString("date"));
            // A page that is entirely sorted newest-first and ends before the cutoff means older pages are not needed.
            if (scopeDays(scope) != null && !dates.isEmpty() && dates.get(dates.size() - 1).compareTo(cutoff) < 0) { boolean desc = true; for (int k = 1; k < dates.size(); k++) desc &= dates.get(k - 1).compareTo(dates.get(k)) >= 0; if (desc) reachedDateBoundary = true; }
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o == null) continue;
                // Dated items outside [cutoff, today] are dropped. Items without a parseable date
                // are always kept and tracked as unknown.
                if (scopeDays(scope) != null && parsed(o) != null) { String date = o.optString("date"); if (date.compareTo(cutoff) < 0 || date.compareTo(today) > 0) continue; }
                if (parsed(o) == null) unknownDates.add(o.optString("id"));
                int duplicate = -1;
                // There is no break, so if several items share the id, the last one wins.
                for (int d = 0; d < items.size(); d++) if (items.get(d).optString("id").equals(o.optString("id"))) duplicate = d;
                // A fuzzy merge happens only when neither item has an orderID, at least one has no
                // date, and exactly one candidate matches. Ambiguous matches are appended as new
                // items.
                if (duplicate < 0) { ArrayList<Integer> samples = new ArrayList<>(); for (int j = 0; j < items.size(); j++) { JSONObject known = items.get(j); boolean dateCompatible = ((known.isNull("date") || !known.has("date")) || (o.isNull("date") || !o.has("date"))); if (nul(known, "orderID") && nul(o, "orderID") && known.optString("source").equals(o.optString("source")) && (nul(known, "productID") || nul(o, "productID") || known.optString("productID").equals(o.optString("productID"))) && known.optString("name").equals(o.optString("name")) && known.optInt("quantity", -1) == o.optInt("quantity", -1) && dateCompatible) samples.add(j); } if (samples.size() == 1) duplicate = samples.get(0); }
                if (duplicate < 0) { items.add(o); continue; }
                // The newer record wins. It keeps the existing id and fills its blank fields from
                // the old record.
                JSONObject old = items.get(duplicate), copy = Store.copy(o);
                Store.put(copy, "id", old.optString("id"));
                for (String key : new String[] { "amount", "productURL", "imageURL", "date", "quantity" }) if (nul(copy, key) && !nul(old, key)) Store.put(copy, key, old.opt(key));
                // A "상태 확인 필요" status never overwrites an already known status.
                if (copy.optString("status").equals("상태 확인 필요")) Store.put(copy, "status", old.optString("status"));
                if ((copy.optBoolean("excluded") || old.optBoolean("excluded")) && !copy.optBoolean("excluded")) Store.put(copy, "status", old.optString("status"));
                items.set(duplicate, copy);
                // Both ids are cleared, because the merged record may carry either one.
                if (parsed(copy) != null) { unknownDates.remove(o.optString("id")); unknownDates.remove(copy.optString("id")); }
            }
        }
        boolean reachedTarget() { Integer limit = scopeLimit(scope); return limit != null ? items.size() >= limit : scopeDays(scope) != null && reachedDateBoundary; }
        /**
         * When a limit applies, this is a subList view backed by items, not a copy.
         */
        List<JSONObject> selected() { Integer limit = scopeLimit(scope); return limit == null ? items : items.subList(0, Math.min(limit, items.size())); }
        String message(String text) {
            String result = scope + " · 상품 " + selected().size() + "개 확인. " + text;
            if (!unknownDates.isEmpty()) result = result + " 구매일 미확인 항목이 있어 기간 전체를 확인했다고 볼 수 없어요.";
            for (JSONObject o : selected()) if (nul(o, "orderID")) return result + " 주문번호가 없는 항목은 같은 상품의 별도 주문이 합쳐졌을 수 있어요. 원본과 대조해 주세요.";
            return result;
        }
    }

    interface Page { void done(JSONObject response); }

    static final class Receipt {
        static final class Row { String name; Integer quantity; Integer total; boolean checked; }
        static Matcher m(String pattern, String value) { Matcher m = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(value); return m.find() ? m : null; }
        static List<String> rows(JSONArray words) {
            // Words join the current line when their vertical centers differ by less than half the
            // smaller height. For heights 20 and 16, the limit is 8. Only the first word of the
            // latest line is compared.
            ArrayList<ArrayList<JSONObject>> lines = new ArrayList<>(); for (int i = 0; i < words.length(); i++) { JSONObject word = words.optJSONObject(i); ArrayList<JSONObject> group = lines.isEmpty() ? null : lines.get(lines.size() - 1); JSONObject first = group == null ? null : group.get(0); if (group != null && Math.abs(first.optDouble("y") + first.optDouble("height") / 2 - (word.optDouble("y") + word.optDouble("height") / 2)) < Math.min(first.optDouble("height"), word.optDouble("height")) * .5) group.add(word); else { group = new ArrayList<>(); group.add(word); lines.add(group); } }
            ArrayList<String> out = new ArrayList<>(); for (ArrayList<JSONObject> line : lines) { line.sort(Comparator.comparingDouble(o -> o.optDouble("x"))); ArrayList<String> parts = new ArrayList<>(); for (JSONObject word : line) parts.add(word.optString("text")); out.add(String.join("  ", parts)); }
            return out;
        }
        /**
         * The range check is coarse, and Store.date has the final say. A null result from it
         * rejects the date.
         */
        static String date(List<String> lines) { Matcher m = m("(20\\d{2})\\s*[./년-]\\s*(\\d{1,2})\\s*[./월-]\\s*(\\d{1,2})", String.join("\n", lines)); if (m == null) return null; int y = Integer.parseInt(m.group(1)), mo = Integer.parseInt(m.group(2)), d = Integer.parseInt(m.group(3)); if (mo < 1 || mo > 12 || d < 1 || d > 31) return null; String date = String.format(Locale.ROOT, "%04d-%02d-%02d", y, mo, d); return Store.date(date) == null ? null : date; }
        static List<Row> parse(List<String> lines) {
            // Parsing stops at the first totals line. A name-only line is held and joined with the
            // next line. Quantity is kept only if price × qty equals total, for example 1500 × 2 =
            // 3000. Rows matched by the looser pattern carry no quantity or total and stay
            // unchecked.
            ArrayList<Row> out = new ArrayList<>(); String pending = null; boolean stop = false; for (String line : lines) { String l = line.trim(); if (m("합\\s*계|결제금액|받을금액|과세물품|면세물품|부가세|신용카드|승인번호|거스름|받은금액", l) != null) { stop = true; pending = null; continue; } if (stop) continue; if (m("사업자|사업장|대표|TEL|전화|주소|고객|카드번호|현금영수증|영수증|품명|상품명|단가|수량|금액|할인|쿠폰|포인트|적립|20\\d{2}[./년-]|\\d{2,3}-\\d{3,4}-\\d{4}", l) != null) { pending = null; continue; } Matcher complete = m("^(.*?)\\s+([\\d,]+)\\s+(\\d{1,3})\\s+([\\d,]+)\\s*원?$", l); if (complete == null && pending != null) complete = m("^(.*?)\\s+([\\d,]+)\\s+(\\d{1,3})\\s+([\\d,]+)\\s*원?$", pending + " " + l); if (complete != null) { String name = complete.group(1).replaceFirst("^\\s*\\d{1,3}\\s+", "").trim(); long price = parse(complete.group(2)), qty = parse(complete.group(3)), total = parse(complete.group(4)); if (m("[가-힣A-Za-z]", name) != null && qty >= 1 && qty <= 999 && price > 0 && total > 0) { Row row = new Row(); row.name = name.length() > 160 ? name.substring(0, 160) : name; row.quantity = price * qty == total ? Integer.valueOf((int) qty) : null; row.total = (int) Math.min(Integer.MAX_VALUE, total); row.checked = true; out.add(row); } pending = null; continue; } Matcher named = m("^(.+?[가-힣A-Za-z][^\\d]*.*?)\\s+([\\d,]+)(?:\\s+([\\d,]+))?\\s*원?$", l); if (named != null && !named.group(1).isEmpty()) { Row row = new Row(); row.name = named.group(1).length() > 160 ? named.group(1).substring(0, 160) : named.group(1); out.add(row); pending = null; continue; } if (m("[가-힣A-Za-z]", l) != null && l.length() < 100) pending = l; }
            return out;
        }
        /**
         * Anything over 12 digits, or unparseable, returns 0. Callers reject 0 through their `> 0`
         * checks.
         */
        static long parse(String text) { try { String number = text.replace(",", ""); if (number.length() > 12) return 0; return Long.parseLong(number); } catch (Exception ignored) { return 0; } }
    }
}
