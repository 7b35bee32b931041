package com.welnenex.vanity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Test support: starts the app as a user does, waits for its background work, finds and taps views. */
final class App {
    private App() {}

    static Context context() { return RuntimeEnvironment.getApplication(); }

    /** Writes files/vanity.json as the app keeps it, with the given items in "items". */
    static void seed(JSONObject... items) throws Exception {
        JSONObject data = new JSONObject().put("items", new JSONArray());
        for (JSONObject item : items) data.getJSONArray("items").put(item);
        Files.write(new File(context().getFilesDir(), "vanity.json").toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A stored item made as the app makes one, with the given fields set. */
    static JSONObject item(Object... keyValues) throws Exception {
        JSONObject item = Store.newItem();
        for (int i = 0; i < keyValues.length; i += 2) item.put((String) keyValues[i], keyValues[i + 1]);
        return item;
    }

    /** The saved file as the app wrote it. */
    static JSONObject saved() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(context().getFilesDir(), "vanity.json").toPath()), StandardCharsets.UTF_8));
    }

    static MainActivity launch() { return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); }

    static MainActivity launch(Intent intent) {
        forgetFileRoots();
        intent.setClassName("com.welnenex.vanity", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle(controller.get());
        return controller.get();
    }

    /**
     * FileProvider keeps each authority's roots in a static map, but every test has its own files
     * folder: forget the last test's roots.
     */
    static void forgetFileRoots() {
        try {
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper and waits for the activity's disk and network executors until all is quiet. */
    static void settle(Activity activity) {
        for (int round = 0; round < 6; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (activity instanceof Ui) {
                try {
                    ((Ui) activity).disk.submit(() -> {}).get(20, TimeUnit.SECONDS);
                    ((Ui) activity).network.submit(() -> {}).get(20, TimeUnit.SECONDS);
                } catch (Exception ignored) {
                    // a shut-down executor has nothing left to wait for
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The root of what the user sees now: the newest showing dialog, else the activity's window. */
    static View screen(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        return all;
    }

    private static void collect(View view, List<View> into) {
        if (view.getVisibility() != View.VISIBLE) return;
        into.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
    }

    /** Every visible text and content description on the screen, one a line. */
    static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (View view : views(screen(activity))) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
            if (view.getContentDescription() != null) out.append(view.getContentDescription()).append('\n');
        }
        return out.toString();
    }

    /** The first visible view whose text or content description contains the words. */
    static View find(Activity activity, String words) {
        for (View view : views(screen(activity))) {
            CharSequence said = view instanceof TextView ? ((TextView) view).getText() : null;
            if ((said != null && said.toString().contains(words))
                    || (view.getContentDescription() != null && view.getContentDescription().toString().contains(words))) return view;
        }
        throw new AssertionError("not on screen: " + words + "\n" + texts(activity));
    }

    /** Taps the view that shows the words (or its nearest clickable parent), then waits. */
    static void tap(Activity activity, String words) {
        View view = find(activity, words);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle(activity);
    }

    static void longPress(Activity activity, String words) {
        View view = find(activity, words);
        while (!view.isLongClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performLongClick();
        settle(activity);
    }

    static void back(Activity activity) {
        ((androidx.activity.ComponentActivity) activity).getOnBackPressedDispatcher().onBackPressed();
        settle(activity);
    }

    /** Hands the result of the activity the app started last back to it, as the other app would. */
    static Intent answer(Activity activity, int resultCode, Intent data) {
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, resultCode, data);
        settle(activity);
        return started;
    }
}
