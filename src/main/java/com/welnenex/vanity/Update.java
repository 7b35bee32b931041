/*
 * Drives Play in-app flexible updates and shows their state as a banner row in the activity's root
 * layout. check asks the store for update info, at most daily unless forced, and picks a label.
 * The install listener also sets labels: download percentage, restart, or a forced re-check on
 * failure or cancel. show stores the label and attach rebuilds the banner from it. The constructor
 * registers the listener, and close must be called to unregister it.
 */
package com.welnenex.vanity;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

final class Update {
    final AppUpdateManager manager;
    /**
     * Percent is integer math: 512 of 2048 bytes gives 512*100/2048 = 25, so "25%"; a zero total
     * shows the waiting label instead of dividing by zero.
     */
    final InstallStateUpdatedListener listen = state -> {
        int code = state.installStatus();
        if (code == InstallStatus.DOWNLOADING)
            show(state.totalBytesToDownload() > 0L
                 ? state.bytesDownloaded() * 100L / state.totalBytesToDownload() + "%"
                 : "받는 중");
        else if (code == InstallStatus.DOWNLOADED) {
            this.activity.haptic("success");
            show("다시 시작");
        } else if (code == InstallStatus.FAILED || code == InstallStatus.CANCELED) {
            // A failed or cancelled install forces a fresh query so the banner matches the store's
            // current state.
            check(true);
        }
    };
    MainActivity activity;
    View bar;
    AppUpdateInfo info;
    /**
     * Millis of the last query; starting at 0 lets the first check always run.
     */
    long checked;
    /**
     * Current button text; null means no banner is shown.
     */
    String label;

    Update(MainActivity parent) {
        activity = parent;
        manager = AppUpdateManagerFactory.create(parent);
        manager.registerListener(listen);
    }

    void close() { manager.unregisterListener(listen); }

    void check(boolean force) {
        // Unless forced, ask the store at most once a day.
        if (!force && System.currentTimeMillis() - checked < 86_400_000) return;
        // Stamped before the async reply, so a query that never succeeds still uses up the day's
        // check.
        checked = System.currentTimeMillis();
        manager.getAppUpdateInfo().addOnSuccessListener(next -> {
            info = next;
            // An update downloaded earlier goes straight to the restart prompt; otherwise only an
            // allowed flexible update whose version code differs from the saved skipped one gets
            // the update label.
            if (info.installStatus() == InstallStatus.DOWNLOADED) show("다시 시작");
            else if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                     && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                     && info.availableVersionCode()
                        != activity.prefs().getInt("update-skip", 0))
                show("업데이트");
        });
    }

    void show(String next) { label = next; attach(); }

    void attach() {
        // Dropping the old bar first keeps at most one banner; with no label, no root or a pending
        // back action, none is added.
        if (bar != null && bar.getParent() != null)
            ((LinearLayout) bar.getParent()).removeView(bar);
        bar = null;
        if (label == null || activity.root == null || activity.backAction != null)
            return;
        LinearLayout row = activity.row();
        row.setPadding(activity.dp(14), 0, activity.dp(2), 0);
        row.setBackground(activity.outline(
                Color.WHITE, Ui.LINE, 14));
        activity.weighted(row, activity.bold(
                "새 버전" + (info == null ? "" : " " + info.availableVersionCode()),
                15, 0xFF1D1D1C));
        // Only these two labels enable the button, so progress labels such as "25%" show a
        // disabled one.
        boolean update = label.equals("업데이트");
        boolean restart = label.equals("다시 시작");
        Button cta = activity.primary(label, () -> {
            // Restart finishes the installed update; otherwise the flexible flow starts, and a
            // non-OK result forces a re-check.
            if (restart) manager.completeUpdate();
            else if (info != null) manager.startUpdateFlow(info, activity,
                    AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build())
                    .addOnSuccessListener(result -> {
                        if (result != Activity.RESULT_OK) check(true);
                    });
        });
        cta.setEnabled(update || restart);
        cta.setMinHeight(activity.dp(40));
        cta.setMinimumHeight(activity.dp(40));
        row.addView(cta, new LinearLayout.LayoutParams(-2, activity.dp(40)));
        // No dismiss button while restarting; dismissing saves this version code so check stops
        // offering it, then clears the banner.
        if (!restart) row.addView(activity.iconButton("close", "나중에", () -> {
            if (info != null) activity.prefs().edit()
                    .putInt("update-skip", info.availableVersionCode()).apply();
            show(null);
        }), new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                -1, activity.dp(50));
        params.setMargins(activity.dp(16), activity.dp(2), activity.dp(16), activity.dp(6));
        row.setGravity(Gravity.CENTER_VERTICAL);
        bar = row;
        // Inserted at index 1, right after root's first child.
        activity.root.addView(row, 1, params);
    }
}
