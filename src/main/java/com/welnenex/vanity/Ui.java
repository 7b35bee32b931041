/*
 * Shared base for the app's screens: helpers that build styled views, a vector icon drawable, a
 * common header-and-body shell, dialogs, and plumbing for activity results, camera permission and
 * background image loading. Subclasses call shell() first to rebuild root, header and body, then
 * fill body with views made by the builder methods, which all scale their sizes through dp(). Icon
 * draws named 24-unit path strings from PATHS, and several builders embed it in buttons, rows and
 * headers. Activity results and the camera permission are routed back to stored callbacks, and
 * loadImage decodes files on the disk executor into an LRU cache before posting to the UI thread.
 */
package com.welnenex.vanity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.media.ExifInterface;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.PathParser;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntConsumer;

/** 공용 UI 툴킷 — 컬러 팔레트 · 아이콘 · UI 빌더 · 공용 다이얼로그. */
abstract class Ui extends ComponentActivity {

  /**
   * Icon name to path-data string in a 24 by 24 unit viewport; Icon falls back to the "dot" entry
   * for any name not in this map.
   */
  static final Map<String, String> PATHS = new HashMap<>();

  static {
    PATHS.put("half", "M12,2A10,10 0,1 0,12 22A10,10 0,1 0,12 2zM12,4A8,8 0,0 1,12 20z");
    PATHS.put("bag_fill", "M18,6h-2c0,-2.21 -1.79,-4 -4,-4S8,3.79 8,6H6c-1.1,0 -2,0.9 -2,2v12c0,1.1 0.9,2 2,2h12c1.1,0 2,-0.9 2,-2V8C20,6.9 19.1,6 18,6zM12,4c1.1,0 2,0.9 2,2h-4C10,4.9 10.9,4 12,4z");
    PATHS.put("clock_fill", "M12,2C6.48,2 2,6.48 2,12s4.48,10 10,10 10,-4.48 10,-10S17.52,2 12,2zM16.2,16.2L11,13V7h1.5v5.2l4.5,2.7L16.2,16.2z");
    PATHS.put("calendar", "M19,4h-1V2h-2v2H8V2H6v2H5C3.89,4 3,4.9 3,6v14c0,1.1 0.89,2 2,2h14c1.1,0 2,-0.9 2,-2V6C21,4.9 20.1,4 19,4zM19,20H5V10h14V20zM19,8H5V6h14V8z");
    PATHS.put("unfold", "M12,5.83L15.17,9l1.41,-1.41L12,3 7.41,7.59 8.83,9 12,5.83zM12,18.17L8.83,15l-1.41,1.41L12,21l4.59,-4.59L15.17,15 12,18.17z");
    PATHS.put("lock", "M18,8h-1V6c0,-2.76 -2.24,-5 -5,-5S7,3.24 7,6v2H6c-1.1,0 -2,0.9 -2,2v10c0,1.1 0.9,2 2,2h12c1.1,0 2,-0.9 2,-2V10C20,8.9 19.1,8 18,8zM9,6c0,-1.66 1.34,-3 3,-3s3,1.34 3,3v2H9V6zM18,20H6V10h12V20zM12,17c1.1,0 2,-0.9 2,-2s-0.9,-2 -2,-2 -2,0.9 -2,2 0.9,2 2,2z");
    PATHS.put("check_circle", "M12,2C6.48,2 2,6.48 2,12s4.48,10 10,10 10,-4.48 10,-10S17.52,2 12,2zM10,17l-5,-5 1.41,-1.41L10,14.17l7.59,-7.59L19,8l-9,9z");
    PATHS.put("dot", "M12,10a2,2 0,1 0,0.01 0z");
    PATHS.put("plus", "M19,13h-6v6h-2v-6H5v-2h6V5h2v6h6v2z");
    PATHS.put("trash", "M6,19c0,1.1 0.9,2 2,2h8c1.1,0 2,-0.9 2,-2V7H6v12zM8,9h8v10H8V9zM15.5,4l-1,-1h-5l-1,1H5v2h14V4z");
    PATHS.put("search", "M15.5,14h-0.79l-0.28,-0.27C15.41,12.59 16,11.11 16,9.5 16,5.91 13.09,3 9.5,3S3,5.91 3,9.5 5.91,16 9.5,16c1.61,0 3.09,-0.59 4.23,-1.57l0.27,0.28v0.79l5,4.99L20.49,19l-4.99,-5zM9.5,14C7.01,14 5,11.99 5,9.5S7.01,5 9.5,5 14,7.01 14,9.5 11.99,14 9.5,14z");
    PATHS.put("list", "M3,13h2v-2H3v2zM3,17h2v-2H3v2zM3,9h2V7H3v2zM7,13h14v-2H7v2zM7,17h14v-2H7v2zM7,7v2h14V7H7z");
    PATHS.put("grid", "M4,4h4v4H4zM10,4h4v4h-4zM16,4h4v4h-4zM4,10h4v4H4zM10,10h4v4h-4zM16,10h4v4h-4zM3,17h18v2H3z");
    PATHS.put("camera", "M9,2L7.17,4H4C2.9,4 2,4.9 2,6v12c0,1.1 0.9,2 2,2h16c1.1,0 2,-0.9 2,-2V6c0,-1.1 -0.9,-2 -2,-2h-3.17L15,2H9zM12,17c-2.76,0 -5,-2.24 -5,-5s2.24,-5 5,-5 5,2.24 5,5 -2.24,5 -5,5zM12,9a3,3 0,1 0,0.01 0z");
    PATHS.put("share", "M12,2l-4.5,4.5 1.41,1.41L11,5.83V15h2V5.83l2.09,2.08 1.41,-1.41zM6,9h2v2H6v9h12v-9h-2V9h2c1.1,0 2,0.9 2,2v9c0,1.1 -0.9,2 -2,2H6c-1.1,0 -2,-0.9 -2,-2v-9c0,-1.1 0.9,-2 2,-2z");
    PATHS.put("more", "M6,10c-1.1,0 -2,0.9 -2,2s0.9,2 2,2 2,-0.9 2,-2 -0.9,-2 -2,-2zM18,10c-1.1,0 -2,0.9 -2,2s0.9,2 2,2 2,-0.9 2,-2 -0.9,-2 -2,-2zM12,10c-1.1,0 -2,0.9 -2,2s0.9,2 2,2 2,-0.9 2,-2 -0.9,-2 -2,-2z");
    PATHS.put("barcode", "M2,5h2v14H2zM5,5h1v14H5zM7.5,5h2v14h-2zM11,5h1v14h-1zM13.5,5h2v14h-2zM17,5h1v14h-1zM19.5,5h2.5v14h-2.5z");
    PATHS.put("photo", "M21,19V5c0,-1.1 -0.9,-2 -2,-2H5c-1.1,0 -2,0.9 -2,2v14c0,1.1 0.9,2 2,2h14c1.1,0 2,-0.9 2,-2zM8.5,13.5l2.5,3.01L14.5,12l4.5,6H5l3.5,-4.5z");
    PATHS.put("backup", "M19.35,10.04C18.67,6.59 15.64,4 12,4 9.11,4 6.6,5.64 5.35,8.04 2.34,8.36 0,10.91 0,14c0,3.31 2.69,6 6,6h13c2.76,0 5,-2.24 5,-5 0,-2.64 -2.05,-4.78 -4.65,-4.96zM14,13v4h-4v-4H7l5,-5 5,5h-3z");
    PATHS.put("download", "M5,20h14v-2H5v2zM19,9h-4V3H9v6H5l7,7 7,-7z");
    PATHS.put("check", "M9,16.17L4.83,12l-1.42,1.41L9,19 21,7l-1.41,-1.41z");
    PATHS.put("close", "M19,6.41L17.59,5 12,10.59 6.41,5 5,6.41 10.59,12 5,17.59 6.41,19 12,13.41 17.59,19 19,17.59 13.41,12z");
    PATHS.put("face", "M12,2C6.48,2 2,6.48 2,12s4.48,10 10,10 10,-4.48 10,-10S17.52,2 12,2zM12,20c-4.41,0 -8,-3.59 -8,-8s3.59,-8 8,-8 8,3.59 8,8 -3.59,8 -8,8zM8.5,9.5a1.5,1.5 0,1 0,0.01 0zM15.5,9.5a1.5,1.5 0,1 0,0.01 0zM12,17.5c2.33,0 4.31,-1.46 5.11,-3.5H6.89c0.8,2.04 2.78,3.5 5.11,3.5z");
    PATHS.put("scan", "M3,5h2V3c-1.1,0 -2,0.9 -2,2zM3,13h2v-2H3v2zM7,21h2v-2H7v2zM3,9h2V7H3v2zM13,3h-2v2h2V3zM19,3v2h2c0,-1.1 -0.9,-2 -2,-2zM5,21v-2H3c0,1.1 0.9,2 2,2zM3,17h2v-2H3v2zM9,3H7v2h2V3zM11,21h2v-2h-2v2zM19,13h2v-2h-2v2zM19,21c1.1,0 2,-0.9 2,-2h-2v2zM19,9h2V7h-2v2zM19,17h2v-2h-2v2zM15,21h2v-2h-2v2zM15,5h2V3h-2v2zM7,17h10V7H7v10z");
    PATHS.put("link", "M3.9,12c0,-1.71 1.39,-3.1 3.1,-3.1h4V7H7c-2.76,0 -5,2.24 -5,5s2.24,5 5,5h4v-1.9H7c-1.71,0 -3.1,-1.39 -3.1,-3.1zM8,13h8v-2H8v2zM17,7h-4v1.9h4c1.71,0 3.1,1.39 3.1,3.1s-1.39,3.1 -3.1,3.1h-4V17h4c2.76,0 5,-2.24 5,-5s-2.24,-5 -5,-5z");
    PATHS.put("bag", "M18,6h-2c0,-2.21 -1.79,-4 -4,-4S8,3.79 8,6H6c-1.1,0 -2,0.9 -2,2v12c0,1.1 0.9,2 2,2h12c1.1,0 2,-0.9 2,-2V8c0,-1.1 -0.9,-2 -2,-2zM12,4c1.1,0 2,0.9 2,2h-4c0,-1.1 0.9,-2 2,-2zM18,20H6V8h2v2h2V8h4v2h2V8h2v12z");
    PATHS.put("clock", "M11.99,2C6.47,2 2,6.48 2,12s4.47,10 9.99,10C17.52,22 22,17.52 22,12S17.52,2 11.99,2zM12,20c-4.42,0 -8,-3.58 -8,-8s3.58,-8 8,-8 8,3.58 8,8 -3.58,8 -8,8zM12.5,7H11v6l5.25,3.15 0.75,-1.23 -4.5,-2.67z");
    PATHS.put("mirror", "M12,2C8.13,2 5,5.13 5,9v10h14V9c0,-3.87 -3.13,-7 -7,-7zM17,17H7V9c0,-2.76 2.24,-5 5,-5s5,2.24 5,5v8zM3,20h18v2H3z");
    PATHS.put("drop", "M12,2c-5.33,4.55 -8,8.48 -8,11.8 0,4.98 3.8,8.2 8,8.2s8,-3.22 8,-8.2c0,-3.32 -2.67,-7.25 -8,-11.8zM12,20c-3.35,0 -6,-2.57 -6,-6.2 0,-2.34 1.95,-5.44 6,-9.14 4.05,3.7 6,6.79 6,9.14 0,3.63 -2.65,6.2 -6,6.2z");
    PATHS.put("drop_fill", "M12,2c-5.33,4.55 -8,8.48 -8,11.8 0,4.98 3.8,8.2 8,8.2s8,-3.22 8,-8.2c0,-3.32 -2.67,-7.25 -8,-11.8z");
    PATHS.put("edit", "M3,17.25V21h3.75L17.81,9.94l-3.75,-3.75L3,17.25zM20.71,7.04c0.39,-0.39 0.39,-1.02 0,-1.41l-2.34,-2.34c-0.39,-0.39 -1.02,-0.39 -1.41,0l-1.83,1.83 3.75,3.75 1.83,-1.83z");
    PATHS.put("receipt", "M18,17H6v-2h12v2zM18,13H6v-2h12v2zM18,9H6V7h12v2zM3,22l1.5,-1.5L6,22l1.5,-1.5L9,22l1.5,-1.5L12,22l1.5,-1.5L15,22l1.5,-1.5L18,22l1.5,-1.5L21,22V2l-1.5,1.5L18,2l-1.5,1.5L15,2l-1.5,1.5L12,2l-1.5,1.5L9,2 7.5,3.5 6,2 4.5,3.5 3,2v20z");
    PATHS.put("leaf", "M17,8C8,10 5.9,16.17 3.82,21.34L5.71,22l0.95,-2.3c0.48,0.17 0.98,0.3 1.34,0.3C19,20 22,3 22,3c-1,2 -8,2.25 -13,3.25S2,11.5 2,13.5s1.75,3.75 1.75,3.75C7,8 17,8 17,8z");
    PATHS.put("chevron_left", "M15.41,7.41L14,6l-6,6 6,6 1.41,-1.41L10.83,12z");
    PATHS.put("chevron_right", "M8.59,16.59L13.17,12 8.59,7.41 10,6l6,6 -6,6z");
    PATHS.put("refresh", "M17.65,6.35C16.2,4.9 14.21,4 12,4c-4.42,0 -7.99,3.58 -7.99,8s3.57,8 7.99,8c3.73,0 6.84,-2.55 7.73,-6h-2.08c-0.82,2.33 -3.04,4 -5.65,4 -3.31,0 -6,-2.69 -6,-6s2.69,-6 6,-6c1.66,0 3.14,0.69 4.22,1.78L13,11h7V4l-2.35,2.35z");
    PATHS.put("eyedropper", "M20.71,5.63l-2.34,-2.34c-0.39,-0.39 -1.02,-0.39 -1.41,0l-3.12,3.12 -1.93,-1.91 -1.41,1.41 1.42,1.42L3,16.25V21h4.75l8.92,-8.92 1.42,1.42 1.41,-1.41 -1.92,-1.92 3.12,-3.12c0.4,-0.4 0.4,-1.03 0.01,-1.42zM6.92,19L5,17.08l8.06,-8.06 1.92,1.92L6.92,19z");
  }

  /**
   * Shared ARGB colors; LINE is black at low alpha, so it tints whatever lies beneath it rather
   * than painting an opaque grey.
   */
  static final int WALL = 0xFFF5EDE8;
  static final int LINE = 0x14000000;
  static final int ACCENT = 0xFF8B4A5C;
  static final int SHELF_TEXT = 0xFF6B595C;
  static final int BG = 0xFFF8F4F2;
  static final int INK = 0xFF1D1B1C;
  static final int MUTED = 0xFF7A7070;
  static final int ALERT = 0xFFBF382B;
  static final int ORANGE = 0xFFE08A1E;

  /**
   * Converts density-independent units to whole pixels, rounding to nearest; at density 2.75,
   * dp(48) gives 132 and dp(0.5f) gives 1.
   */
  int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

  /**
   * Maps a style word to a haptic constant on the window's decor view; "destructive", "error" and
   * "warning" share REJECT, and any unlisted style gets CLOCK_TICK.
   */
  void haptic(String style) {
    View v = getWindow().getDecorView();
    switch (style) {
      case "destructive":
      case "error":
      case "warning": v.performHapticFeedback(HapticFeedbackConstants.REJECT); break;
      case "success": v.performHapticFeedback(HapticFeedbackConstants.CONFIRM); break;
      case "light": v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); break;
      default: v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); break;
    }
  }

  /**
   * Rounded solid fill; the radius is given in dp and converted here, so callers pass values like
   * 14 or 18, not pixels.
   */
  GradientDrawable bg(int color, float radius) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(color);
    d.setCornerRadius(dp(radius));
    return d;
  }

  /**
   * Same rounded fill plus a 1.5dp stroke; the stroke is added to the drawable bg returns, not to
   * a copy.
   */
  GradientDrawable outline(int fill, int stroke, float radius) {
    GradientDrawable d = bg(fill, radius);
    d.setStroke(dp(1.5f), stroke);
    return d;
  }

  /**
   * Plain label with size in sp; bold() builds on this and only swaps the typeface.
   */
  TextView text(String s, float sp, int color) {
    TextView tv = new TextView(this);
    tv.setText(s);
    tv.setTextSize(sp);
    tv.setTextColor(color);
    tv.setIncludeFontPadding(true);
    return tv;
  }

  TextView bold(String s, float sp, int color) {
    TextView tv = text(s, sp, color);
    tv.setTypeface(Typeface.DEFAULT_BOLD);
    return tv;
  }

  /**
   * Outlined accent button with a 48dp minimum in both directions. TextView and View each keep
   * their own minimum height and width, so both setters are called with the same value.
   */
  Button button(String label, Runnable action) {
    Button b = new Button(this);
    b.setText(label);
    b.setTextSize(15);
    b.setTextColor(ACCENT);
    b.setAllCaps(false);
    // Removing the state list animator drops the press elevation, so the flat outline does not
    // lift when tapped.
    b.setStateListAnimator(null);
    b.setMinHeight(dp(48));
    b.setMinimumHeight(dp(48));
    b.setMinWidth(dp(48));
    b.setMinimumWidth(dp(48));
    b.setPadding(dp(14), dp(6), dp(14), dp(6));
    b.setBackground(outline(Color.WHITE, ACCENT, 14));
    // The tap is reported before the action runs; an empty label falls back to the content
    // description, which label() and counter() set.
    b.setOnClickListener(v -> {
      ScreenTime.trackTap(label.isEmpty() ? String.valueOf(b.getContentDescription()) : label);
      action.run();
    });
    return b;
  }

  /**
   * Recolours the outlined button; this must come before label() reads getCurrentTextColor, so
   * icons on primary buttons come out white.
   */
  Button primary(String label, Runnable action) {
    Button b = button(label, action);
    b.setTextColor(Color.WHITE);
    b.setTypeface(Typeface.DEFAULT_BOLD);
    b.setBackground(bg(ACCENT, 14));
    return b;
  }

  /**
   * The icon takes the button's text colour at the time label() runs: white for primary buttons
   * and ACCENT otherwise.
   */
  Button iconText(String iconName, String label, Runnable action, boolean isPrimary) {
    Button b = isPrimary ? primary(label, action) : button(label, action);
    label(b, iconName, label, 20, false);
    return b;
  }

  void label(Button b, String iconName, String text, int sizeDp, boolean after) {
    Icon icon = new Icon(iconName, b.getCurrentTextColor(), sizeDp);
    String raw = after ? text + " \u00A0" : "\u00A0 " + text;
    SpannableString span = new SpannableString(raw);
    int s = after ? span.length() - 1 : 0;
    span.setSpan(new ImageSpan(icon, DynamicDrawableSpan.ALIGN_CENTER), s, s + 1, 0);
    b.setText(span);
    // The content description keeps the plain words, so talkback and tap tracking do not see the
    // placeholder character.
    b.setContentDescription(text);
  }

  /**
   * Left-aligned row-style button; the outline from button() is replaced with the theme ripple,
   * and zero padding lets the parent's padding control the inset.
   */
  Button rowButton(String iconName, String label, Runnable action) {
    Button b = button(label, action);
    if (iconName != null) {
      label(b, iconName, label, 22, false);
    }
    // Set after label() so only the words grow to 16sp; the icon keeps the 22dp size it was built
    // with.
    b.setTextSize(16);
    b.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
    b.setPadding(0, 0, 0, 0);
    b.setBackgroundResource(rippleRes());
    return b;
  }

  Button cardButton(String label, int color, Runnable action) {
    Button b = button(label, action);
    b.setTextSize(16);
    b.setTextColor(color);
    b.setTypeface(Typeface.DEFAULT_BOLD);
    b.setBackground(bg(Color.WHITE, 18));
    // The ripple goes in the foreground so it draws over the white rounded background instead of
    // replacing it.
    b.setForeground(getDrawable(rippleRes()));
    return b;
  }

  ScrollView scroller() {
    ScrollView s = new ScrollView(this);
    s.setVerticalScrollBarEnabled(false);
    return s;
  }

  /**
   * Stepper pill: a minus button, a thin divider, then a plus button, each calling onDelta with -1
   * or +1. The loop order fixes that layout, and the divider is added only after the minus button.
   */
  View counter(String who, IntConsumer onDelta) {
    LinearLayout row = row();
    // Insetting the background 4dp top and bottom makes the pill shorter than the 44dp buttons
    // inside it.
    row.setBackground(new InsetDrawable(bg(LINE, 18), 0, dp(4), 0, dp(4)));
    for (int dir : new int[] { -1, 1 }) {
      Button b = button(dir < 0 ? "−" : "+", () -> onDelta.accept(dir));
      b.setTextSize(20);
      b.setTextColor(INK);
      b.setPadding(0, 0, 0, 0);
      b.setBackground(null);
      // The descriptions join who with a decrease or increase suffix, so each button reads out
      // distinctly.
      b.setContentDescription(who + (dir < 0 ? " 줄이기" : " 늘리기"));
      row.addView(b, new LinearLayout.LayoutParams(dp(48), dp(44)));
      if (dir < 0) {
        View divider = new View(this);
        divider.setBackgroundColor(0x33000000);
        // Hairline width is at least one pixel, since dp(0.7f) rounds to 0 at density 0.7 or
        // below.
        row.addView(divider, new LinearLayout.LayoutParams(Math.max(1, dp(0.7f)), dp(18)));
      }
    }
    return row;
  }

  /**
   * Borderless 24dp accent icon button; unlike button(), a null action is allowed, and the tap is
   * still tracked.
   */
  ImageButton iconButton(String iconName, String description, Runnable action) {
    ImageButton b = new ImageButton(this);
    b.setImageDrawable(new Icon(iconName, ACCENT, 24));
    b.setBackground(null);
    b.setContentDescription(description);
    b.setMinimumWidth(dp(48));
    b.setMinimumHeight(dp(48));
    b.setOnClickListener(v -> {
      ScreenTime.trackTap(description);
      if (action != null) {
        action.run();
      }
    });
    return b;
  }

  /**
   * Fixed-height spacer; the 1-pixel width is enough because only its height matters in a vertical
   * column.
   */
  void gap(LinearLayout into, int heightDp) {
    into.addView(new View(this), new LinearLayout.LayoutParams(1, dp(heightDp)));
  }

  /**
   * Vertical LinearLayout whose children added without params fill the width, unless the column is
   * horizontally centred, in which case they wrap their content.
   */
  LinearLayout column() {
    LinearLayout c = new LinearLayout(this) {
      @Override
      protected LayoutParams generateDefaultLayoutParams() {
        // Gravity is read when each child is added, so setGravity must be called before addView
        // for centred columns to give children WRAP_CONTENT.
        boolean centered = (getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL;
        return new LayoutParams(centered ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      }
    };
    c.setOrientation(LinearLayout.VERTICAL);
    return c;
  }

  LinearLayout row() {
    LinearLayout r = new LinearLayout(this);
    r.setOrientation(LinearLayout.HORIZONTAL);
    r.setGravity(Gravity.CENTER_VERTICAL);
    return r;
  }

  void weighted(LinearLayout row, View child) {
    // Zero width with weight 1 makes the child take whatever space is left in the row after its
    // fixed-size siblings.
    row.addView(child, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
  }

  /**
   * Flexible spacer for rows: placed between views, it pushes the later ones to the end.
   */
  View fill() {
    View v = new View(this);
    v.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
    return v;
  }

  /**
   * Adds a white rounded card to into, with a 12dp bottom margin separating stacked cards, and
   * returns it for the caller to fill.
   */
  LinearLayout card(LinearLayout into) {
    LinearLayout card = column();
    card.setPadding(dp(16), dp(12), dp(16), dp(12));
    card.setBackground(bg(Color.WHITE, 18));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
      LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    params.bottomMargin = dp(12);
    into.addView(card, params);
    return card;
  }

  TextView section(LinearLayout into, String header) {
    TextView tv = bold(header, 15, MUTED);
    // The 16dp left padding lines the header up with the card's inner padding.
    tv.setPadding(dp(16), dp(10), 0, dp(6));
    into.addView(tv);
    return tv;
  }

  View divider() {
    View v = new View(this);
    v.setBackgroundColor(LINE);
    // Full-width hairline at least one pixel tall, since dp(0.5f) rounds to 0 on low-density
    // screens.
    v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, dp(0.5f))));
    return v;
  }

  /**
   * Tappable list row: optional icon tile, title with optional subtitle, and a trailing chevron.
   * It is added to into and also returned. Unlike iconButton, action must not be null, because the
   * click handler calls it directly.
   */
  LinearLayout listRow(LinearLayout into, String iconName, String title, String subtitle, Runnable action) {
    LinearLayout r = row();
    r.setMinimumHeight(dp(52));
    r.setPadding(0, dp(8), 0, dp(8));
    if (iconName != null) {
      ImageView icon = new ImageView(this);
      icon.setImageDrawable(new Icon(iconName, ACCENT, 22));
      icon.setBackground(bg(WALL, 12));
      icon.setScaleType(ImageView.ScaleType.CENTER);
      LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(44), dp(44));
      iconParams.rightMargin = dp(12);
      r.addView(icon, iconParams);
    }
    LinearLayout texts = column();
    texts.addView(bold(title, 16, INK));
    if (subtitle != null) {
      texts.addView(text(subtitle, 13, MUTED));
    }
    // The weighted text column takes the free width, which keeps the chevron at the far end.
    weighted(r, texts);
    r.addView(new ImageView(this) {
      {
        setImageDrawable(new Icon("chevron_right", 0x55000000, 20));
      }
    });
    r.setClickable(true);
    r.setBackgroundResource(rippleRes());
    r.setOnClickListener(v -> {
      ScreenTime.trackTap(title);
      action.run();
    });
    into.addView(r);
    return r;
  }

  /**
   * Looks up the theme's selectableItemBackground and returns its resource id, for use with
   * setBackgroundResource or getDrawable.
   */
  int rippleRes() {
    TypedValue v = new TypedValue();
    getTheme().resolveAttribute(android.R.attr.selectableItemBackground, v, true);
    return v.resourceId;
  }

  /**
   * The field is single-line unless inputType includes the multi-line flag; for example,
   * TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_MULTI_LINE allows wrapping.
   */
  EditText input(String hint, String value, int inputType) {
    EditText e = new EditText(this);
    e.setTextSize(16);
    e.setTextColor(INK);
    e.setHint(hint);
    e.setText(value);
    e.setInputType(inputType);
    e.setMinHeight(dp(48));
    e.setSingleLine((InputType.TYPE_TEXT_FLAG_MULTI_LINE & inputType) == 0);
    return e;
  }

  /**
   * Screen views rebuilt by every shell() call; body gets the leftover height under the 52dp
   * header.
   */
  LinearLayout root;
  LinearLayout body;
  FrameLayout header;
  LinearLayout headerRight;
  LinearLayout headerLeft;
  TextView headerTitle;
  /** 하단 탭 바. */
  View bottomBar;

  /**
   * Replaces the content view with a new root holding a header and a body, and resets bottomBar to
   * null. With back set, the title sits in a clickable back row on the left; otherwise it is
   * centred.
   */
  void shell(String title, Runnable back) {
    bottomBar = null;
    root = column();
    root.setBackgroundColor(BG);
    setContentView(root);

    // 시스템 바 + 컷아웃 + IME 인셋을 흡수한다. 탭 바가 있고 IME가
    // 닫혀 있으면 밑 인셋은 탭 바가 받는다.
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      // The IME type is included, so while the keyboard is open, sys.bottom is at least the
      // keyboard height.
      Insets sys = insets.getInsets(WindowInsets.Type.systemBars()
        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
      boolean imeVisible = insets.isVisible(WindowInsets.Type.ime());
      // bottomBar is read on each inset dispatch, so a bar assigned after shell() returns still
      // picks up the inset the next time insets are applied.
      if (bottomBar != null) {
        // IME가 뜨면 바를 숨겨 공간을 키보드에 내준다.
        bottomBar.setVisibility(imeVisible ? View.GONE : View.VISIBLE);
        bottomBar.setPadding(0, 0, 0, sys.bottom);
      }
      // Root takes the bottom inset only when there is no bar or the keyboard is up; otherwise the
      // bar pads itself, so the inset is never applied twice.
      v.setPadding(sys.left, sys.top, sys.right,
        bottomBar == null || imeVisible ? sys.bottom : 0);
      return insets;
    });
    // Requests a fresh inset pass so the listener runs for the newly set root.
    root.requestApplyInsets();

    header = new FrameLayout(this);
    header.setPadding(dp(4), 0, dp(4), 0);
    headerLeft = row();
    headerRight = row();
    header.addView(headerLeft, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(52), Gravity.START | Gravity.CENTER_VERTICAL));
    header.addView(headerRight, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(52), Gravity.END | Gravity.CENTER_VERTICAL));
    // With a back action the centred title is left empty, so the title appears only once, in the
    // back row.
    headerTitle = bold(back != null ? "" : title, 17, INK);
    header.addView(headerTitle, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    if (back != null) {
      LinearLayout backRow = row();
      backRow.setPadding(dp(4), 0, dp(10), 0);
      ImageView chevron = new ImageView(this);
      chevron.setImageDrawable(new Icon("chevron_left", INK, 24));
      backRow.addView(chevron);
      TextView label = bold(title, 17, INK);
      label.setMaxLines(1);
      label.setEllipsize(android.text.TextUtils.TruncateAt.END);
      // Caps the back label at screen width minus 150dp, so a long title ends in an ellipsis
      // before reaching headerRight.
      label.setMaxWidth(getResources().getDisplayMetrics().widthPixels - dp(150));
      backRow.addView(label);
      backRow.setMinimumHeight(dp(48));
      backRow.setClickable(true);
      backRow.setContentDescription(title + ", 뒤로");
      backRow.setOnClickListener(v -> {
        ScreenTime.trackTap("back");
        back.run();
      });
      headerLeft.addView(backRow, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(48)));
    }
    root.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(52)));

    body = column();
    body.setPadding(dp(16), dp(4), dp(16), 0);
    root.addView(body, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
  }

  /**
   * Drawable that fills a PATHS entry in one colour, scaled from the 24-unit viewport to its
   * bounds.
   */
  class Icon extends Drawable {
    final Path path;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final int size;

    Icon(String name, int color, int sizeDp) {
      path = PathParser.createPathFromPathData(PATHS.getOrDefault(name, PATHS.get("dot")));
      // Even-odd filling lets inner subpaths cut holes in outer shapes, for example ring-shaped
      // icons.
      path.setFillType(Path.FillType.EVEN_ODD);
      paint.setColor(color);
      size = dp(sizeDp);
      // Bounds start at the requested size, which ImageSpan uses as-is; ImageView sizes it from
      // the intrinsic width and height.
      setBounds(0, 0, size, size);
    }

    @Override
    public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      canvas.save();
      canvas.translate(bounds.left, bounds.top);
      // Scales the 24-unit path to whatever bounds were set; a 22dp icon at density 3 has 66-pixel
      // bounds and a scale of 2.75.
      canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
      canvas.drawPath(path, paint);
      canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
      paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
      paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
      return size;
    }

    @Override
    public int getIntrinsicHeight() {
      return size;
    }
  }

  /**
   * Warning haptic plus a dialog whose single button only dismisses it.
   */
  void alert(String title, String msg) {
    haptic("warning");
    new AlertDialog.Builder(this)
      .setTitle(title)
      .setMessage(msg)
      .setPositiveButton("확인", null)
      .show();
  }

  void toast(String s) {
    android.widget.Toast.makeText(this, s, android.widget.Toast.LENGTH_SHORT).show();
  }

  /**
   * Request code to result callback, filled by launch and drained by onActivityResult; codes start
   * at 100 and increase for the life of the activity.
   */
  final Map<Integer, java.util.function.Consumer<Intent>> pending = new HashMap<>();
  int nextRequest = 100;

  /**
   * Starts an activity for a result and stores onResult under a fresh code. If the start throws,
   * the entry is removed and an alert shown, so no stale callback is left behind.
   */
  void launch(Intent intent, java.util.function.Consumer<Intent> onResult) {
    int code = nextRequest++;
    pending.put(code, onResult);
    try {
      startActivityForResult(intent, code);
    } catch (Exception e) {
      pending.remove(code);
      alert("열 수 없어요", "이 기기에서 지원하지 않는 기능이에요.");
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The callback is removed for any result code, so a cancelled request does not leave its entry
    // in the map.
    java.util.function.Consumer<Intent> callback = pending.remove(requestCode);
    if (callback != null && resultCode == RESULT_OK) {
      // Runs only on RESULT_OK, and replaces null data with an empty Intent, so callbacks never
      // receive null.
      callback.accept(data == null ? new Intent() : data);
    }
  }

  /**
   * Holds the single action waiting for the camera permission; a second request made before the
   * result arrives replaces the first.
   */
  Runnable afterPermission;

  /**
   * Runs right away if the camera is already granted; otherwise it stores the action and requests
   * the permission with code 77, which onRequestPermissionsResult matches.
   */
  void withCamera(Runnable run) {
    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      run.run();
      return;
    }
    afterPermission = run;
    requestPermissions(new String[] { Manifest.permission.CAMERA }, 77);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    if (requestCode == 77) {
      // The stored action is cleared before being checked, so it runs at most once whatever the
      // result.
      Runnable run = afterPermission;
      afterPermission = null;
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && run != null) {
        run.run();
      } else if (run != null) {
        alert("카메라를 쓸 수 없어요", "설정 → 앱 → 내 화장대 → 권한에서 카메라를 허용해 주세요.");
      }
    }
  }

  /** 긴 변이 maxSide 근처가 되도록 downsample해 디코딩한다. */
  static Bitmap decode(String path, int maxSide) {
    // The first pass reads only the size; zero or negative width means the file could not be read
    // as an image, and null is returned.
    BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, opts);
    if (opts.outWidth <= 0) {
      return null;
    }
    opts.inSampleSize = 1;
    // Doubles the sample size while the next halving still keeps the long side at or above
    // maxSide. For a 4000x3000 file with maxSide 1000: 2000 and 1000 both qualify, 500 does not,
    // so inSampleSize is 4 and the image decodes at about 1000x750.
    while (Math.max(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= maxSide) {
      opts.inSampleSize *= 2;
    }
    opts.inJustDecodeBounds = false;
    Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
    if (bitmap == null) {
      return null;
    }
    try {   // 세로 사진이 옆으로 눕지 않게 EXIF를 따른다
      ExifInterface exif = new ExifInterface(path);
      int rotate = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
        ExifInterface.ORIENTATION_NORMAL);
      int degrees = rotate == ExifInterface.ORIENTATION_ROTATE_90 ? 90
        : rotate == ExifInterface.ORIENTATION_ROTATE_180 ? 180
        : rotate == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
      // Rotation creates a new bitmap with filtering; any EXIF failure is ignored and the
      // unrotated bitmap is returned.
      if (degrees != 0) {
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.postRotate(degrees);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0,
          bitmap.getWidth(), bitmap.getHeight(), matrix, true);
      }
    } catch (Exception ignored) { }
    return bitmap;
  }

  /** 시스템 포토 피커 인텐트. limit이 1보다 크면 여러 장을 고를 수 있다. */
  Intent photos(int limit) {
    // Limited to images; the result is only an intent, which the caller still has to start.
    PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
      .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build();
    return limit > 1
      ? new ActivityResultContracts.PickMultipleVisualMedia(limit).createIntent(this, request)
      : new ActivityResultContracts.PickVisualMedia().createIntent(this, request);
  }

  /**
   * network uses three threads; disk has one thread, so image decodes run one after another in
   * submission order.
   */
  final java.util.concurrent.ExecutorService network =
    java.util.concurrent.Executors.newFixedThreadPool(3);
  final java.util.concurrent.ExecutorService disk =
    java.util.concurrent.Executors.newSingleThreadExecutor();
  final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
  /** 디코딩된 비트맵 캐시 — 스크롤할 때마다 파일을 다시 풀지 않게. */
  final android.util.LruCache<String, Bitmap> cache =
    new android.util.LruCache<String, Bitmap>(
      (int) Math.min(Runtime.getRuntime().maxMemory() / 8, 48L << 20)) {
      @Override
      protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
      }
    };

  /** 백그라운드에서 디코딩하고, 태그로 재사용된 뷰에 다른 이미지가 들어가지 않게 막는다. */
  void loadImage(ImageView view, String path, int maxSide) {
    // The tag is set before any early return, so a view reused for another path drops this load's
    // late result.
    view.setTag(path);
    // maxSide is part of the key because the same file decoded for different sizes gives different
    // bitmaps.
    String key = path + "@" + maxSide;
    Bitmap cached = cache.get(key);
    if (cached != null) {
      view.setImageBitmap(cached);
      return;
    }
    // The old image is cleared so a recycled view does not show the previous picture while
    // decoding. An empty path stops here and leaves the view blank.
    view.setImageDrawable(null);
    if (path.isEmpty()) {
      return;
    }
    disk.execute(() -> {
      Bitmap bitmap = decode(path, maxSide);
      // A failed decode leaves the view blank and caches nothing, so the next call tries again.
      if (bitmap == null) {
        return;
      }
      cache.put(key, bitmap);
      runOnUiThread(() -> {
        // Compares against the view's current tag on the UI thread, so only the latest path
        // requested for the view is shown.
        if (path.equals(view.getTag())) {
          view.setImageBitmap(bitmap);
        }
      });
    });
  }

  @Override
  protected void onDestroy() {
    // disk.shutdown lets queued decodes finish but accepts no new ones; network.shutdownNow also
    // interrupts running tasks and drops queued ones.
    disk.shutdown();
    network.shutdownNow();
    super.onDestroy();
  }

}
