/*
 * Schedules a roughly daily broadcast and, when it arrives, posts one notification naming every
 * stored item whose reminder date or due date is today or earlier. schedule registers an inexact
 * repeating wall-clock alarm aimed at this receiver, first due at the next 9:00 local time.
 * onReceive reads the items through Store, collects their full names and posts them under a fixed
 * id, so each day's list replaces the last. Neither method keeps state; Store supplies both dates.
 */
package com.welnenex.vanity;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;

import org.json.JSONObject;

/** Daily check for items whose user-set days (cycleDays, purchaseCycleDays) have come. */
public class ReminderReceiver extends BroadcastReceiver {
    /**
     * Used both to create the channel and to build the notification, so the two always name the
     * same channel.
     */
    static final String CHANNEL = "reminders";
    /**
     * A fixed id, so each firing's notify replaces the previous notification instead of adding
     * another.
     */
    static final int NOTIFICATION_ID = 1;

    /** Same request code and intent each time, so FLAG_UPDATE_CURRENT replaces an earlier alarm. */
    static void schedule(Context context) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // Without an AlarmManager service nothing is scheduled and no error is raised.
        if (alarms == null) return;
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent(context, ReminderReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // A fixed time of day, so opening the app every day doesn't keep pushing the alarm back.
        LocalDateTime first = LocalDate.now().atTime(LocalTime.of(9, 0));
        // Example: called at 8:30, the first firing is 9:00 today; called at 9:00 exactly or
        // later, isAfter is false and it moves to 9:00 tomorrow.
        if (!first.isAfter(LocalDateTime.now())) first = first.plusDays(1);
        // RTC is wall-clock time and doesn't wake a sleeping device; the inexact repeat lets the
        // system shift each firing to batch it with other alarms.
        alarms.setInexactRepeating(AlarmManager.RTC, first.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                AlarmManager.INTERVAL_DAY, pending);
    }

    @Override public void onReceive(Context context, Intent intent) {
        // On API 33 and above posting needs the runtime notification permission; without it the
        // whole check is skipped, not only the notify.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        Store store = new Store(context);
        // When the store reports itself not healthy, no items are read and nothing is posted.
        if (!store.healthy) return;
        LocalDate today = LocalDate.now();
        ArrayList<String> names = new ArrayList<>();
        for (JSONObject item : store.items()) {
            // A day has come when today is on or after it, as in Store.needsBuying.
            LocalDate reminder = Store.reminderDate(item), due = store.due(item);
            // && binds tighter than ||, so each date is null-checked beside its own comparison,
            // and an item with either date reached is named once. Example: today equal to the
            // reminder date gives isBefore false, so the item is listed.
            if (reminder != null && !today.isBefore(reminder) || due != null && !today.isBefore(due))
                names.add(Store.fullName(item));
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // With nothing to report no channel is created and any earlier notification is left as it
        // was.
        if (names.isEmpty() || manager == null) return;
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "확인 알림",
                NotificationManager.IMPORTANCE_DEFAULT));
        // Tapping opens MainActivity; NEW_TASK is added because the start comes from a receiver
        // context, not an activity.
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);
        String text = String.join(", ", names);
        manager.notify(NOTIFICATION_ID, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle("확인할 제품 " + names.size() + "개")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }
}
