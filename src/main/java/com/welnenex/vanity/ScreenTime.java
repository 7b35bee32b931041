package com.welnenex.vanity;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

/**
 * Keeps only the current screen and since when, in memory on this device. Screen changes, taps
 * and events go to logcat and nowhere else.
 */
final class ScreenTime {
    static final String TAG = "ScreenTime";

    private static String screen;
    private static long since;

    private ScreenTime() { }

    static synchronized void init(Context context) {
        // Each activity calls this, so a running clock is kept rather than restarted.
        if (screen == null) since = SystemClock.elapsedRealtime();
        Log.i(TAG, "start " + context.getClass().getSimpleName());
    }

    static synchronized void trackScreen(String name) {
        if (name == null || name.equals(screen)) return;
        long now = SystemClock.elapsedRealtime();
        Log.i(TAG, screen == null ? "screen " + name
                : "screen " + name + " (" + screen + " " + (now - since) / 1000 + "s)");
        screen = name;
        since = now;
    }

    static synchronized void trackTap(String label) {
        Log.i(TAG, "tap " + label + " @" + screen);
    }

    static synchronized void trackEvent(String name) {
        Log.i(TAG, "event " + name + " @" + screen);
    }
}
