/*
 * Draws a small stylised cosmetic container whose silhouette, tint and fill level come from a
 * product JSON object. set derives the shape through Store.shape, clamps the remaining percentage
 * and hashes brand plus name into one of the TINTS, so a given product always gets the same
 * colour. parts describes the chosen shape as a stack of rounded rectangles on a 60-by-100 unit
 * grid, listed from top to bottom. onDraw scales that grid to fit the view, and draw paints each
 * part using a fill keyword.
 */
package com.welnenex.vanity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONObject;

class BottleView extends View {
    static final int[] TINTS = {rgb(0.81, 0.90, 0.95), rgb(0.97, 0.94, 0.89), rgb(0.96, 0.85, 0.77),
            rgb(0.91, 0.95, 0.89), rgb(0.95, 0.84, 0.89), rgb(0.87, 0.91, 0.97), rgb(1, 0.96, 0.79)};
    static final int DARK = rgb(0.23, 0.20, 0.21), TAUPE = rgb(0.85, 0.76, 0.69), ROSEGOLD = rgb(0.79, 0.63, 0.65);
    String shape = "bottle";
    /**
     * remaining is a percentage in the range 0 to 100 and sets how high the tint rises inside
     * "body" parts.
     */
    int tint = TINTS[0], remaining = 100;
    /**
     * One shared Paint is reused for every part, so each branch resets the shader or style it
     * changes.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    BottleView(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    static int rgb(double r, double g, double b) {
        return Color.rgb((int) Math.round(r * 255), (int) Math.round(g * 255), (int) Math.round(b * 255));
    }

    BottleView set(JSONObject item) {
        shape = Store.shape(item);
        remaining = Math.max(0, Math.min(100, item.optInt("remaining", 100)));
        String key = item.optString("brand") + item.optString("name");
        int hash = 0;
        for (int index = 0; index < key.length(); ) {
            int code = key.codePointAt(index);
            // Because + binds tighter than &, this computes (hash*31+code)&0xffff, which keeps the
            // hash between 0 and 65535 and never negative. For the key "ab": 97, then
            // 97*31+98=3105, and 3105%7=4 gives TINTS[4].
            hash = hash * 31 + code & 0xffff;
            index += Character.charCount(code);
        }
        tint = TINTS[hash % TINTS.length];
        invalidate();
        return this;
    }

    /**
     * Each Part holds a width and height in grid units, a fill keyword and top and bottom corner
     * radii. Only the pump's nozzle is shifted sideways, by 6 units.
     */
    ArrayList<Part> parts() {
        ArrayList<Part> output = new ArrayList<>();
        switch (shape) {
            case "stick" -> {
                output.add(new Part(30, 30, "tint", 5, 5));
                output.add(new Part(32, 46, "white", 5, 5));
            }
            case "tube" -> {
                output.add(new Part(34, 72, "tint", 3, 9));
                output.add(new Part(26, 14, "white", 3, 3));
            }
            case "pump" -> {
                output.add(new Part(22, 5, "dark", 2, 2).dx(6));
                output.add(new Part(8, 11, "dark", 0, 0));
                output.add(new Part(20, 9, "dark", 3, 3));
                output.add(new Part(40, 64, "body", 8, 8));
            }
            case "lipstick" -> {
                output.add(new Part(19, 48, "dark", 3, 3));
                output.add(new Part(21, 24, "gold", 0, 0));
            }
            case "pencil" -> {
                output.add(new Part(12, 34, "dark", 6, 6));
                output.add(new Part(14, 50, "tintline", 3, 3));
            }
            case "dropper" -> {
                output.add(new Part(14, 20, "dark", 7, 7));
                output.add(new Part(22, 10, "gold", 2, 2));
                output.add(new Part(36, 56, "body", 10, 10));
            }
            case "jar" -> {
                output.add(new Part(54, 14, "taupe", 4, 4));
                output.add(new Part(58, 38, "body", 10, 10));
            }
            case "compact" -> {
                output.add(new Part(56, 18, "tintfade", 28, 2));
                output.add(new Part(56, 11, "rosegold", 1, 9));
            }
            case "perfume" -> {
                output.add(new Part(22, 22, "gold", 4, 4));
                output.add(new Part(10, 6, "gold", 0, 0));
                output.add(new Part(54, 54, "body", 15, 15));
            }
            default -> {
                output.add(new Part(16, 16, "dark", 2, 2));
                output.add(new Part(38, 70, "body", 8, 8));
            }
        }
        return output;
    }

    @Override protected void onDraw(Canvas canvas) {
        ArrayList<Part> items = parts();
        float total = 0;
        for (Part item : items) total += item.h;
        // The smaller of the two scales keeps the whole 60x100 grid inside the view. In a 120x300
        // px view, unit is min(3, 2) = 2.
        float unit = Math.min(getHeight() / 100f, getWidth() / 60f);
        // Parts are stacked so the last one rests on the bottom edge. The default shape totals 86
        // units, so in that view drawing starts at 300 - 172 = 128 px.
        float y = getHeight() - total * unit, centerX = getWidth() / 2f;
        for (Part item : items) {
            RectF box = new RectF(centerX - item.w * unit / 2 + item.dx * unit, y,
                    centerX + item.w * unit / 2 + item.dx * unit, y + item.h * unit);
            draw(canvas, item, box, unit);
            y += item.h * unit;
        }
    }

    /**
     * The radii array runs clockwise from the top-left corner, with an x and y value for each
     * corner, so the first four values round the top and the last four round the bottom.
     */
    Path round(RectF box, float top, float bottom) {
        Path path = new Path();
        path.addRoundRect(box, new float[]{top, top, top, top, bottom, bottom, bottom, bottom}, Path.Direction.CW);
        return path;
    }

    void draw(Canvas canvas, Part item, RectF box, float unit) {
        // The radii are capped at half the width, and on the next line at half the height, so arcs
        // on opposite sides never overlap on narrow or short parts.
        float top = Math.min(item.top * unit, box.width() / 2), bottom = Math.min(item.bottom * unit, box.width() / 2);
        Path path = round(box, Math.min(top, box.height() / 2), Math.min(bottom, box.height() / 2));
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        switch (item.fill) {
            case "dark" -> {
                paint.setColor(DARK);
                canvas.drawPath(path, paint);
            }
            case "gold" -> {
                paint.setShader(new LinearGradient(box.left, 0, box.right, 0,
                        new int[]{rgb(0.84, 0.71, 0.42), rgb(0.95, 0.87, 0.65), rgb(0.79, 0.64, 0.35)},
                        null, Shader.TileMode.CLAMP));
                canvas.drawPath(path, paint);
                paint.setShader(null);
            }
            case "tintfade" -> {
                // The fade runs from the opaque tint at the top to the same colour at alpha 0xbf
                // at the bottom.
                paint.setShader(new LinearGradient(0, box.top, 0, box.bottom, tint, tint & 0xffffff | 0xbf000000,
                        Shader.TileMode.CLAMP));
                canvas.drawPath(path, paint);
                paint.setShader(null);
            }
            case "taupe" -> {
                paint.setColor(TAUPE);
                canvas.drawPath(path, paint);
            }
            case "rosegold" -> {
                paint.setColor(ROSEGOLD);
                canvas.drawPath(path, paint);
            }
            case "white" -> {
                paint.setColor(Color.WHITE);
                canvas.drawPath(path, paint);
                stroke(canvas, path, 0x1f000000);
            }
            case "tint" -> {
                paint.setColor(tint);
                canvas.drawPath(path, paint);
                stroke(canvas, path, 0x14000000);
            }
            case "tintline" -> {
                paint.setColor(tint);
                canvas.drawPath(path, paint);
                stroke(canvas, path, 0x1a000000);
            }
            // Parts filled with "body" and any unknown keyword are drawn as translucent glass,
            // clipped to the outline. Inside, a tint rises from the bottom in proportion to
            // remaining (40% of a 140 px body is 56 px), and a highlight stripe covers the middle
            // 60% of the height.
            default -> {
                paint.setColor(0xbfffffff);
                canvas.drawPath(path, paint);
                canvas.save();
                canvas.clipPath(path);
                paint.setColor(tint);
                canvas.drawRect(box.left, box.bottom - box.height() * remaining / 100, box.right, box.bottom, paint);
                paint.setColor(0x99ffffff);
                float radius = 4 * unit;
                canvas.drawRoundRect(new RectF(box.left + 5 * unit, box.centerY() - box.height() * 0.3f,
                        box.left + 5 * unit + radius, box.centerY() + box.height() * 0.3f), radius, radius, paint);
                canvas.restore();
                stroke(canvas, path, 0x14000000);
            }
        }
    }

    void stroke(Canvas canvas, Path path, int color) {
        paint.setStyle(Paint.Style.STROKE);
        // The outline is 0.7 dp wide but never thinner than one pixel.
        paint.setStrokeWidth(Math.max(1, 0.7f * getResources().getDisplayMetrics().density));
        paint.setColor(color);
        canvas.drawPath(path, paint);
        // Restoring FILL keeps the shared paint ready for the next part's fill.
        paint.setStyle(Paint.Style.FILL);
    }

    static final class Part {
        float w, h, dx, top, bottom;
        String fill;

        Part(float width, float height, String value, float topRadius, float bottomRadius) {
            w = width;
            h = height;
            fill = value;
            top = topRadius;
            bottom = bottomRadius;
        }

        /**
         * Returns the same Part so the offset can be chained onto the constructor.
         */
        Part dx(float value) {
            dx = value;
            return this;
        }
    }
}
