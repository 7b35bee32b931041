/*
 * Checks that launching MainActivity schedules exactly one alarm whose PendingIntent targets
 * ReminderReceiver, even across two launches. It also checks that the receiver posts a
 * notification only when an item has passed its cycle. The receiver is invoked directly with the
 * alarm's saved intent rather than by advancing the clock, and its second call runs after App.seed
 * has replaced the data.
 */
package com.welnenex.vanity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import java.time.LocalDate;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The daily reminder alarm and its notification. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    // Job 20: Reminders
    @Test
    public void reminders() throws Exception {
        Application app = (Application) App.context();
        // Notification permission is granted first so that posting is not blocked by the runtime
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String old = LocalDate.now().minusDays(40).toString();
        // 40 days since purchase against a 90-day cycle, so nothing is due yet.
        App.seed(App.item("name", "토너", "purchased", old, "cycleDays", 90));
        App.launch();
        // A second launch must not add another alarm; the count below stays at 1.
        App.launch();
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.get(0);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReminderReceiver.class.getName(), fired.getComponent().getClassName());

        NotificationManager notes = app.getSystemService(NotificationManager.class);
        new ReminderReceiver().onReceive(app, fired);
        assertEquals("nothing due, no notification", 0, shadowOf(notes).getAllNotifications().size());

        // The cream's 30-day cycle is shorter than the 40 days since purchase, so it is the only
        // item due.
        App.seed(App.item("name", "토너", "purchased", old, "cycleDays", 90),
                App.item("name", "수분 크림", "brand", "라온", "purchased", old, "cycleDays", 30));
        new ReminderReceiver().onReceive(app, fired);
        List<Notification> posted = shadowOf(notes).getAllNotifications();
        assertEquals(1, posted.size());
        String text = posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The notification text is the brand and the name joined by a space.
        assertEquals("라온 수분 크림", text);
    }
}
