/*
 * Renders a JSON scene onto a Canvas. Each onDraw first sets the sx/sy scale factors by comparing
 * the view size with the graph's design_width and design_height. It then draws every object in the
 * nodes array in order, so later nodes paint over earlier ones. drawNode fills a node's
 * background, strokes its edge borders, fills pseudo boxes offset by the host's position and wraps
 * its text into the box. Every draw step resets the one shared Paint before use, and all
 * coordinates pass through pxX/pxY.
 */
package com.qualetro.hybridplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

/** Draws a JSON scene graph of boxes, borders and text with Canvas primitives. */
public final class CompiledSceneView extends View {
    private final JSONObject graph;
    /**
     * Shared by the background, border, pseudo and text steps; each calls reset() and sets its own
     * style, so no setting carries over from the previous step.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    /**
     * Design-unit-to-pixel factors, recomputed at the start of every onDraw and read by pxX/pxY
     * for the rest of that pass.
     */
    private float sx = 1f;
    private float sy = 1f;

    public CompiledSceneView(Context context, JSONObject graph) {
        super(context);
        // A null graph becomes an empty object, so onDraw finds no nodes and draws nothing.
        this.graph = graph == null ? new JSONObject() : graph;
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float designWidth = (float) graph.optDouble("design_width", 1920);
        float designHeight = (float) graph.optDouble("design_height", 1080);
        // Example: a 960x540 view with the default 1920x1080 design gives sx = sy = 0.5.
        // Math.max(1, ...) keeps a zero or negative design size from dividing by zero or flipping
        // the sign, and the axes scale independently when aspect ratios differ.
        sx = getWidth() / Math.max(1f, designWidth);
        sy = getHeight() / Math.max(1f, designHeight);
        JSONArray nodes = graph.optJSONArray("nodes");
        if (nodes == null) return;
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.optJSONObject(i);
            // Entries that are not objects are skipped.
            if (node != null) drawNode(canvas, node);
        }
    }

    private void drawNode(Canvas canvas, JSONObject node) {
        JSONObject box = node.optJSONObject("box"), paintDef = node.optJSONObject("paint");
        // A node without both box and paint is skipped entirely, including its borders, pseudo
        // elements and text.
        if (box == null || paintDef == null) return;
        RectF rect = rect(box, 0, 0);
        // The clamped opacity multiplies the alpha of the background, the pseudo fills and the
        // text; borders do not use it.
        float opacity = clamp((float) paintDef.optDouble("opacity", 1), 0f, 1f);
        int bg = cssColor(paintDef.optString("background_color"), Color.TRANSPARENT);
        // An absent or unparsable background_color falls back to transparent, so no fill is drawn.
        if (Color.alpha(bg) > 0) {
            paint.reset(); paint.setAntiAlias(true); paint.setStyle(Paint.Style.FILL);
            paint.setColor(withAlpha(bg, opacity));
            // The corner radius is scaled by sx only and is used for both radii.
            float radius = pxX((float) paintDef.optDouble("border_radius", 0));
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        // Edge indexes run 0 top, 1 right, 2 bottom, 3 left; drawBorder uses the index both to
        // pick the line and to choose which scale applies to the width.
        drawBorder(canvas, rect, paintDef, "border_top", 0);
        drawBorder(canvas, rect, paintDef, "border_right", 1);
        drawBorder(canvas, rect, paintDef, "border_bottom", 2);
        drawBorder(canvas, rect, paintDef, "border_left", 3);
        // Pseudo boxes are drawn after the borders and before the text, so the text stays on top.
        drawPseudoElements(canvas, node.optJSONArray("pseudo"), box, opacity);

        String text = node.optString("text");
        if (!text.isEmpty()) drawText(canvas, rect, paintDef, text, opacity);
    }

    /**
     * Fills each pseudo item as a plain rectangle, without radius or borders. An item's opacity
     * multiplies the host's, for example 0.5 × 0.8 = 0.4.
     */
    private void drawPseudoElements(Canvas canvas, JSONArray pseudo, JSONObject host, float hostOpacity) {
        if (pseudo == null) return;
        for (int i = 0; i < pseudo.length(); i++) {
            JSONObject item = pseudo.optJSONObject(i);
            if (item == null) continue;
            JSONObject box = item.optJSONObject("box"), paintDef = item.optJSONObject("paint");
            if (box == null || paintDef == null) continue;
            // Pseudo boxes are offset by the host's x/y (or left/top) in design units, before
            // scaling.
            RectF rect = rect(box, (float) host.optDouble("x", host.optDouble("left", 0)),
                    (float) host.optDouble("y", host.optDouble("top", 0)));
            int bg = cssColor(paintDef.optString("background_color"), Color.TRANSPARENT);
            // Items whose colour is transparent or unparsable are skipped.
            if (Color.alpha(bg) <= 0) continue;
            paint.reset(); paint.setAntiAlias(true); paint.setStyle(Paint.Style.FILL);
            float opacity = clamp((float) paintDef.optDouble("opacity", 1), 0f, 1f) * hostOpacity;
            paint.setColor(withAlpha(bg, opacity));
            canvas.drawRect(rect, paint);
        }
    }

    /**
     * Splits the text on newlines and wraps each trimmed line to the box width. The first baseline
     * sits one font ascent below rect.top, and each drawn line or blank line moves the baseline
     * down by lineHeight.
     */
    private void drawText(Canvas canvas, RectF rect, JSONObject paintDef, String text, float opacity) {
        paint.reset(); paint.setAntiAlias(true); paint.setSubpixelText(true);
        paint.setColor(withAlpha(cssColor(paintDef.optString("color"), Color.WHITE), opacity));
        // Font size scales with sy, for example 16 at sy 0.5 gives 8 px. The size set on the paint
        // is at least 1 px.
        float fontSize = pxY((float) paintDef.optDouble("font_size", 16));
        paint.setTextSize(Math.max(1, fontSize));
        // Only digits and '-' are kept before parsing, so "700" gives 700, while a value with no
        // digits such as bold falls back to 400. A weight of 600 or more selects bold.
        int weight = parseInt(paintDef.optString("font_weight"), 400);
        String family = paintDef.optString("font_family", "sans-serif").toLowerCase();
        // "serif" without "sans" maps to serif, otherwise "mono" or "courier" maps to monospace,
        // and everything else maps to sans-serif. For example, "Courier New" gives monospace.
        String typeName = family.contains("serif") && !family.contains("sans") ? "serif" :
                (family.contains("mono") || family.contains("courier")) ? "monospace" : "sans-serif";
        paint.setTypeface(Typeface.create(typeName, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
        float lineHeight = pxY((float) paintDef.optDouble("line_height", 0));
        // A line_height that scales to 1 px or less, including an absent one, becomes 1.15 × font
        // size; an 8 px font gives 9.2 px lines.
        if (lineHeight <= 1) lineHeight = fontSize * 1.15f;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // metrics.top is negative, so subtracting it drops the first baseline far enough for the
        // tallest glyphs to stay inside the box.
        float y = rect.top - metrics.top;
        String align = paintDef.optString("text_align", "left");
        paint.setTextAlign("center".equals(align) ? Paint.Align.CENTER :
                "right".equals(align) ? Paint.Align.RIGHT : Paint.Align.LEFT);
        // The anchor matches the alignment: the left edge, the centre or the right edge of the
        // box.
        float x = paint.getTextAlign() == Paint.Align.CENTER ? rect.centerX() :
                paint.getTextAlign() == Paint.Align.RIGHT ? rect.right : rect.left;
        // The -1 limit keeps trailing empty segments, so a trailing newline still advances y.
        for (String source : text.split("\\n", -1)) {
            String remaining = source.trim();
            if (remaining.isEmpty()) { y += lineHeight; continue; }
            // Wrapping stops once the baseline passes rect.bottom + lineHeight, and the rest of
            // the text is dropped. The last line drawn can therefore extend below the box.
            while (!remaining.isEmpty() && y <= rect.bottom + lineHeight) {
                int count = paint.breakText(remaining, true, Math.max(1, rect.width()), null);
                // If not even one character fits, the rest of this source line is abandoned.
                if (count <= 0) break;
                if (count < remaining.length()) {
                    // Moves the cut back to the last space before the cut. For "hello world" with
                    // 8 characters fitting, the space is at 5, so "hello" is drawn. Without a
                    // space, the word is cut at the fitted count.
                    int boundary = remaining.lastIndexOf(' ', count - 1);
                    if (boundary > 0) count = boundary;
                }
                canvas.drawText(remaining.substring(0, count).trim(), x, y, paint);
                // Trimming drops the space at the break, so the next line starts with a word.
                remaining = remaining.substring(Math.min(remaining.length(), count)).trim();
                y += lineHeight;
            }
        }
    }

    /**
     * Strokes one edge as a line centred on the box edge, so half its width falls outside the box.
     * Style "none" or a width of zero or less skips the edge, and the colour falls back to
     * transparent.
     */
    private void drawBorder(Canvas c, RectF r, JSONObject paintDef, String key, int edge) {
        JSONObject b = paintDef.optJSONObject(key);
        if (b == null || "none".equals(b.optString("style"))) return;
        // Even edges (top, bottom) are horizontal lines, so their thickness scales with sy; the
        // vertical left and right edges scale with sx.
        float width = edge % 2 == 0 ? pxY((float) b.optDouble("width", 0)) : pxX((float) b.optDouble("width", 0));
        if (width <= 0) return;
        paint.reset(); paint.setAntiAlias(true); paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width); paint.setColor(cssColor(b.optString("color"), Color.TRANSPARENT));
        if (edge == 0) c.drawLine(r.left, r.top, r.right, r.top, paint);
        else if (edge == 1) c.drawLine(r.right, r.top, r.right, r.bottom, paint);
        else if (edge == 2) c.drawLine(r.left, r.bottom, r.right, r.bottom, paint);
        else c.drawLine(r.left, r.top, r.left, r.bottom, paint);
    }

    /**
     * Converts a design-unit box, shifted by dx/dy, to pixels. For example, x 100 and width 200 at
     * sx 0.5 give left 50 and right 150.
     */
    private RectF rect(JSONObject b, float dx, float dy) {
        // Falls back to the left/top fields when x/y are absent.
        float x = (float) b.optDouble("x", b.optDouble("left", 0)) + dx;
        float y = (float) b.optDouble("y", b.optDouble("top", 0)) + dy;
        float w = (float) b.optDouble("width", 0), h = (float) b.optDouble("height", 0);
        return new RectF(pxX(x), pxY(y), pxX(x + w), pxY(y + h));
    }
    private float pxX(float x) { return x * sx; }
    private float pxY(float y) { return y * sy; }
    private static float clamp(float v, float a, float b) { return Math.max(a, Math.min(b, v)); }
    private static int parseInt(String value, int fallback) {
        try { return Integer.parseInt(value.replaceAll("[^0-9-]", "")); } catch (Exception e) { return fallback; }
    }
    private static int withAlpha(int color, float opacity) {
        // Scales the colour's own alpha rather than replacing it, for example alpha 200 at opacity
        // 0.5 gives 100.
        return Color.argb(Math.round(Color.alpha(color) * clamp(opacity, 0, 1)), Color.red(color), Color.green(color), Color.blue(color));
    }
    /**
     * Accepts rgb()/rgba() with comma-separated parts, where an alpha of 0..1 maps to 0..255 (0.5
     * → 128). It also accepts the word transparent and anything Color.parseColor takes, such as
     * #rrggbb. Any parse failure, including too few parts, returns the fallback.
     */
    private static int cssColor(String value, int fallback) {
        if (value == null) return fallback;
        value = value.trim().toLowerCase();
        try {
            if (value.startsWith("rgba(") || value.startsWith("rgb(")) {
                String[] p = value.substring(value.indexOf('(') + 1, value.lastIndexOf(')')).split(",");
                int r = Math.round(Float.parseFloat(p[0].trim())), g = Math.round(Float.parseFloat(p[1].trim())), b = Math.round(Float.parseFloat(p[2].trim()));
                int a = p.length > 3 ? Math.round(clamp(Float.parseFloat(p[3].trim()), 0, 1) * 255) : 255;
                return Color.argb(a, r, g, b);
            }
            if ("transparent".equals(value)) return Color.TRANSPARENT;
            return Color.parseColor(value);
        } catch (Exception e) { return fallback; }
    }
}
