/*
 * Puts FakeAppUpdateManager into Update's private manager field and registers update.listen on it,
 * so the fake's answers and install states reach the update bar. The test offers version 41 and
 * dismisses it, then checks it is not offered again. It then offers 42, accepts it, drives the
 * download to 25% and to completion, and restarts to install. Each step settles the activity
 * before reading the screen.
 */
package com.welnenex.vanity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The in-app update bar, with the store's answers given by the library's fake manager. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    // Job 19: In-app update bar
    @Test
    public void updateBar() throws Exception {
        MainActivity activity = App.launch();
        Update update = activity.update;
        FakeAppUpdateManager store = new FakeAppUpdateManager(activity);
        // Swapped in before any check() call, so every query goes to the fake.
        Field manager = Update.class.getDeclaredField("manager");
        manager.setAccessible(true);
        manager.set(update, store);
        // The fake reports install-state changes only to listeners registered on it, so the bar's
        // listener is added by hand.
        store.registerListener(update.listen);

        store.setUpdateAvailable(41);
        update.check(true);
        App.settle(activity);
        assertTrue(App.texts(activity).contains("새 버전 41"));
        App.tap(activity, "나중에");
        // Dismissing 41 stores it as the skipped version, which the last assertion reads back from
        // update-skip.
        assertFalse(App.texts(activity).contains("새 버전"));
        update.check(true);
        App.settle(activity);
        assertFalse("a dismissed version is not offered again", App.texts(activity).contains("새 버전"));

        store.setUpdateAvailable(42);
        update.check(true);
        App.settle(activity);
        // The bar stays while the user switches to another tab.
        App.tap(activity, "피부 기록");
        assertTrue(App.texts(activity).contains("새 버전 42"));
        App.tap(activity, "업데이트");
        assertTrue(store.isConfirmationDialogVisible());
        store.userAcceptsUpdate();
        store.downloadStarts();
        // 512 of 2048 bytes is 512 * 100 / 2048 = 25%.
        store.setTotalBytesToDownload(2048);
        store.setBytesDownloaded(512);
        App.settle(activity);
        assertTrue(App.texts(activity), App.texts(activity).contains("25%"));
        // Once the download completes, the bar offers a restart and no longer offers to postpone.
        store.downloadCompletes();
        App.settle(activity);
        String shown = App.texts(activity);
        assertTrue(shown.contains("다시 시작"));
        assertFalse(shown.contains("나중에"));
        App.tap(activity, "다시 시작");
        assertTrue(store.isInstallSplashScreenVisible());
        // Version 42 was accepted, not dismissed, so the skipped version is still 41.
        assertEquals(41, activity.prefs().getInt("update-skip", 0));
    }
}
