/*
 * Builds the same intent a launcher tap sends and brings MainActivity up to a shown screen. It
 * lets delayed main-thread work run, then draws the decor view into an ARGB bitmap written as PNG.
 * print walks the view tree depth-first in child order.
 */
package com.welnenex.vanity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Start example, not a test: launches MainActivity as a tap on the launcher icon does, saves the
 * first screen to target/first-screen.png and prints its texts. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w393dp-h852dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        // Action, category and flags match a home-screen launch, so the activity starts as it does
        // for a user.
        Intent tap = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.welnenex.vanity", MainActivity.class.getName())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // setup() runs create, start and resume and makes the window visible, so the views are
        // laid out before drawing.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // The main looper is paused; this runs the tasks posted or delayed up to two seconds
        // ahead, such as first-screen loading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View screen = activity.getWindow().getDecorView();
        // Size comes from the laid-out decor view; at xhdpi (2x) the 393x852dp screen is expected
        // to give about 786x1704 pixels.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory; FileOutputStream throws if target does
        // not exist.
        try (OutputStream out = new FileOutputStream("target/first-screen.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/first-screen.png (" + shot.getWidth() + "x" + shot.getHeight() + ")");
        print(screen);
    }

    /**
     * Returns at any view that is not VISIBLE, so a hidden container's children are never printed,
     * even visible ones.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
