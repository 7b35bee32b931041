/*
 * Unit tests for the Store rules on JSON items: discard dates, when to rebuy, consuming and
 * restocking, the trash window and the suggested repurchase interval. store() builds a Store on
 * the app context and appends items straight to its "items" list, so each test sets state without
 * the UI. Dates are made relative to today with ago(), so the expectations hold whatever day the
 * tests run.
 */
package com.welnenex.vanity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the shelf, list, shopping list and trash rest on. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * A negative count gives a future date: ago(-365) is a year ahead.
     */
    static String ago(int days) { return LocalDate.now().minusDays(days).toString(); }

    Store store(JSONObject... items) throws Exception {
        Store store = new Store(App.context());
        for (JSONObject item : items) store.list("items").put(item);
        return store;
    }

    @Test
    public void discardDateIsTheEarlierOfOpenedPlusPaoAndExpiry() throws Exception {
        // Opened 10 days ago, 1 month after opening, expiry in a year: the opened date rules.
        JSONObject opened = App.item("opened", ago(10), "paoMonths", 1, "expires", ago(-365));
        // The discard date is the earlier of opened plus paoMonths and expires: 10 days ago plus a
        // month comes before a year ahead.
        assertEquals(LocalDate.now().minusDays(10).plusMonths(1), Store.discardDate(opened));
        // Days left counts from today to that date.
        assertEquals(Integer.valueOf((int) java.time.temporal.ChronoUnit.DAYS.between(LocalDate.now(),
                LocalDate.now().minusDays(10).plusMonths(1))), Store.discardDaysLeft(opened));
        // Expiry before the opened limit wins; without paoMonths the opened date means nothing.
        assertEquals(LocalDate.now().plusDays(3), Store.discardDate(App.item("opened", ago(1), "paoMonths", 12, "expires", ago(-3))));
        // With no paoMonths, the opened date is ignored and the expiry 3 days ahead is used.
        assertEquals(LocalDate.now().plusDays(3), Store.discardDate(App.item("opened", ago(1), "expires", ago(-3))));
        assertNull(Store.discardDate(App.item("opened", ago(1))));
        // A month after the 31st is the month's last day.
        assertEquals(LocalDate.of(2024, 2, 29), Store.paoDate(App.item("opened", "2024-01-31", "paoMonths", 1)));
        // Days left: negative when passed, 0 today, none for an item with no stock.
        assertEquals(Integer.valueOf(-2), Store.discardDaysLeft(App.item("expires", ago(2))));
        assertEquals(Integer.valueOf(0), Store.discardDaysLeft(App.item("expires", ago(0))));
        // quantity 0 means no stock, so no count is given even for a past expiry.
        assertNull(Store.discardDaysLeft(App.item("expires", ago(2), "quantity", 0)));
    }

    @Test
    public void needsBuyingFollowsStockDatesAndTheLastPurchase() throws Exception {
        Store store = store();
        // Rebuy limits: remaining 20 or less, expiry within 14 days, or purchased plus cycleDays
        // passed (91 days against 90 counts, 89 does not).
        assertTrue(store.needsBuying(App.item("quantity", 0)));
        assertTrue(store.needsBuying(App.item("remaining", 20)));
        assertFalse(store.needsBuying(App.item("remaining", 21)));
        assertTrue(store.needsBuying(App.item("expires", ago(-14))));
        assertFalse(store.needsBuying(App.item("expires", ago(-15))));
        assertTrue(store.needsBuying(App.item("purchased", ago(91), "cycleDays", 90)));
        assertFalse(store.needsBuying(App.item("purchased", ago(89), "cycleDays", 90)));

        // Repurchase cycle counts from the latest purchase of the same name, records included.
        JSONObject toner = App.item("name", "Rose Toner", "purchased", ago(40), "purchaseCycleDays", 30);
        store = store(toner);
        // 40 days ago plus a 30-day cycle is due 10 days ago, so the item is overdue.
        assertEquals(LocalDate.now().minusDays(10), store.due(toner));
        assertTrue(store.needsBuying(toner));
        // This name matches only if trimmed, with spaces collapsed and case ignored; bought 5 days
        // ago, it moves the due date to 25 days ahead.
        store.list("records").put(App.item("name", " rose  toner", "purchased", ago(5)));
        // A record with no bought quantity is not a purchase.
        store.list("records").put(App.item("name", "Rose Toner", "purchased", ago(1), "boughtQuantity", 0));
        assertEquals(LocalDate.now().plusDays(25), store.due(toner));
        assertFalse(store.needsBuying(toner));
        // No purchase date and no cycle give no due date.
        assertNull(store.due(App.item("name", "Rose Toner")));
    }

    @Test
    public void consumeAndRestockMakeANewUnitAndARecord() throws Exception {
        JSONObject cream = App.item("name", "크림", "quantity", 1, "remaining", 10, "opened", ago(30),
                "paoMonths", 6, "purchaseCycleDays", 60, "barcode", "8801234567890");
        Store store = store(cream);
        String id = cream.getString("id");
        // The first consume takes quantity 1 to 0, marks the item for shopping and logs one event;
        // the second, at 0, changes nothing.
        store.consume(id);
        assertEquals(0, cream.getInt("quantity"));
        assertTrue(cream.getBoolean("shopping"));
        assertEquals(1, cream.getJSONArray("events").length());
        store.consume(id);
        assertEquals(0, cream.getInt("quantity"));
        assertEquals(1, cream.getJSONArray("events").length());

        // Restocking makes a new unit with a new id at the head of items: quantity and
        // boughtQuantity 2, bought today, remaining 100, with opened and events dropped and the
        // barcode and cycle kept.
        JSONObject unit = store.restock(id, 2);
        assertFalse(cream.getBoolean("shopping"));
        assertNotEquals(id, unit.getString("id"));
        assertEquals(unit, store.items().get(0));
        assertEquals(2, unit.getInt("quantity"));
        assertEquals(2, unit.getInt("boughtQuantity"));
        assertEquals(Store.today(), unit.getString("purchased"));
        assertEquals(100, unit.getInt("remaining"));
        assertFalse(unit.has("opened"));
        assertFalse(unit.has("events"));
        assertEquals("8801234567890", unit.getString("barcode"));
        assertEquals(60, unit.getInt("purchaseCycleDays"));
        JSONObject record = store.find("records", unit.getString("id"));
        // The record stored for the unit is a separate object, so renaming the unit leaves the
        // record's name alone.
        unit.put("name", "바뀐 이름");
        assertEquals("크림", record.getString("name"));
        assertNull(store.restock("missing", 1));
    }

    @Test
    public void trashKeepsThirtyDaysRestoresAndPurgesWithTheRecord() throws Exception {
        // B was deleted 31 days ago, outside the 30-day window; C 29 days ago, inside it.
        JSONObject kept = App.item("name", "A"), old = App.item("name", "B", "deletedAt", ago(31)),
                recent = App.item("name", "C", "deletedAt", ago(29));
        Store store = store(kept);
        store.list("trash").put(old).put(recent);
        store.list("records").put(Store.copy(kept)).put(App.item("name", "other"));
        String id = kept.getString("id");
        // Trashing moves the item out of items and stamps deletedAt with today.
        store.trash(id);
        assertTrue(store.items().isEmpty());
        assertEquals(Store.today(), store.find("trash", id).getString("deletedAt"));
        // Newest deletion first; 31 days ago is out of the window.
        assertEquals("[A, C]", names(store.trashList()));

        // Restoring puts the item back at the head of items without deletedAt, leaving only C in
        // the trash.
        store.restore(id);
        assertEquals(id, store.items().get(0).getString("id"));
        assertFalse(store.items().get(0).has("deletedAt"));
        assertEquals("[C]", names(store.trashList()));

        store.trash(id);
        // Purging removes the item from the trash and its record with the same id; the unrelated
        // record stays, so one is left.
        store.purge(id);
        assertNull(store.find("trash", id));
        assertNull(store.find("records", id));
        assertEquals(1, store.list("records").length());
    }

    @Test
    public void suggestedDaysAveragesDistinctPurchaseDatesOfTheSameName() throws Exception {
        Store store = store();
        JSONObject serum = App.item("name", "Vita Serum");
        assertNull(store.suggestedDays(serum));
        // Purchases 61, 30, 0 and 0 days ago; same-day duplicates count once, giving 3 dates and
        // 61 days across two gaps, an average of 30.5 expected as 31.
        for (String date : new String[] { ago(61), ago(30), ago(0), ago(0) })
            store.list("records").put(App.item("name", date.equals(ago(30)) ? "vita serum" : "Vita Serum", "purchased", date));
        // A different name is not counted, however old.
        store.list("records").put(App.item("name", "Other", "purchased", ago(400)));
        int[] days = store.suggestedDays(serum);
        assertEquals(31, days[0]);
        assertEquals(3, days[1]);
        Store same = store();
        // Two purchases on one day are one date, too few for an interval, so there is no
        // suggestion.
        same.list("records").put(App.item("name", "X", "purchased", ago(0))).put(App.item("name", "X", "purchased", ago(0)));
        assertNull(same.suggestedDays(App.item("name", "X")));
    }

    static String names(java.util.List<JSONObject> items) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (JSONObject item : items) names.add(item.optString("name"));
        return names.toString();
    }
}
