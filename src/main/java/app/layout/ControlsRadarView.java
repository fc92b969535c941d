/*
 * Draws a mock game screen with a sky gradient, road, vignette, radar circle and label boxes, then
 * draws the controls of a ControlsLayout for the current tab on top of it and lets the user select
 * and drag them. Item positions are fractions of the view size, so drawing and hit tests multiply
 * by the view's width and height, and drags divide back. A touch down selects the item under the
 * finger, a move past the slop drags it while clampSelected keeps it inside the insets, and up or
 * cancel runs placeItem on the air tab and resolveOverlap on the shoot item. Edits reach the
 * editor through host.owner via markChanged and refreshControls. The paints and boundsRect are
 * scratch state shared by every draw helper, so each helper sets what it needs before drawing.
 */
package app.layout;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.dornevio.launcher.ui.ControlsEditorActivity;

import java.util.ArrayList;
import java.util.HashMap;

import vn.dornevio.game.R;

/**
 * Bản xem trước màn hình chơi để chọn, kéo thả và chỉnh cỡ các nút điều khiển.
 */
public final class ControlsRadarView extends View {
    /**
     * Display density; every size given in dp below is multiplied by it.
     */
    public final float density;
    /**
     * A move counts as a drag only once the summed x and y distance from the down point reaches
     * 6dp.
     */
    public final float touchSlop;
    /**
     * Decoded icons keyed by resource id, filled lazily by loadBitmap; a failed decode is stored
     * as null and so is decoded again on the next call.
     */
    public final HashMap<Integer, Bitmap> bitmapCache = new HashMap<>();
    /**
     * Scratch paints shared by all draw helpers; shaders, path effects and shadow layers are
     * cleared after use so they do not leak into later drawing.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Scratch rectangle; drawLabelBox reads it as its input, while drawTag, drawHotspots and
     * onDraw overwrite it.
     */
    public final RectF boundsRect = new RectF();
    public final Rect sourceRect = new Rect();
    /**
     * Dash patterns in dp: the long one marks the road centre line, the short one the joystick
     * rings.
     */
    public final DashPathEffect longDash;
    public final DashPathEffect shortDash;

    /**
     * While null, onDraw draws only the background and onTouchEvent returns false.
     */
    public ControlsLayout layout;
    public ControlItem selected;
    /**
     * Compared with "foot" and "air" and passed to itemsFor to pick which items are drawn and
     * touchable.
     */
    public String tabMode = "foot";

    /**
     * Drag state: dragging is set when a down lands on an item, moved once the slop is passed; the
     * grab offset keeps the item from jumping its centre to the finger.
     */
    public boolean dragging;
    public boolean moved;
    public float downX;
    public float downY;
    public float grabOffsetX;
    public float grabOffsetY;
    /**
     * Last drawn size; the gradients and road path below are rebuilt only when the size changes.
     */
    public int lastWidth;
    public int lastHeight;
    public LinearGradient skyGradient;
    public RadialGradient vignette;
    public final Path roadPath = new Path();
    /**
     * Pixel margins that clampSelected, resolveOverlap and placeItem keep controls away from, and
     * that push the label boxes in from the right edge.
     */
    public int insetLeft;
    public int insetTop;
    public int insetRight;
    public int insetBottom;
    /**
     * Alpha multipliers read by drawHotspots and drawKnob; onDraw lowers them only while drawing
     * the faded car items and then restores them to 1.
     */
    public float ghostAlpha = 1f;
    public float knobAlpha = 1f;
    /**
     * When null, no toasts are shown and edits are not reported to the editor.
     */
    public ControlsHolder host;

    /**
     * The text paint is centre-aligned, so every drawText x below is the centre of the text.
     */
    public ControlsRadarView(ControlsEditorActivity ctx) {
        super(ctx);
        density = ctx.getResources().getDisplayMetrics().density;
        touchSlop = 6 * density;
        textPaint.setTypeface(LauncherUtils.font(ctx, R.font.montserrat_bold));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        longDash = new DashPathEffect(new float[]{18 * density, 14 * density}, 0);
        shortDash = new DashPathEffect(new float[]{8 * density, 7 * density}, 0);
    }

    /**
     * Scales only the alpha and rounds it; for example, alpha 166 at scale 0.5 gives 83.
     */
    public static int scaledColor(int alpha, int r, int g, int b, float scale) {
        return Color.argb(Math.round(alpha * scale), r, g, b);
    }

    /**
     * The item's centre and half sizes are fractions, and slop pads every side; with centre 0.5,
     * half width 0.05, width 1000 and slop 8, x hits from 442 to 558.
     */
    public static boolean hitTest(ControlItem item, float x, float y, int width, int height, float slop) {
        float cx = item.centerX() * width;
        float cy = item.centerY() * height;
        float hw = item.halfWidth() * width + slop;
        float hh = item.halfHeight() * height + slop;
        return x >= cx - hw && x <= cx + hw && y >= cy - hh && y <= cy + hh;
    }

    /**
     * Hands the pixel size and insets to layout.relocateIfOverlapping and redraws even when
     * nothing moved. It returns early until both a layout and a size exist. The toast appears only
     * when the item was moved, shouldNotify is set and a host exists. It does not report the
     * change, so callers follow it with notifyChanged.
     */
    public final void placeItem(ControlItem item, boolean shouldNotify) {
        int width = getWidth();
        int height = getHeight();
        if (layout == null || width <= 0 || height <= 0) {
            return;
        }
        boolean moved = layout.relocateIfOverlapping(width, height, insetLeft, insetTop, insetRight, insetBottom, item);
        invalidate();
        if (moved && shouldNotify && host != null) {
            Toast.makeText((ControlsEditorActivity) host.owner, "N\u00fat xoay kh\u00f4ng \u0111\u01b0\u1ee3c \u0111\u00e8 l\u00ean joystick hay n\u00fat kh\u00e1c: \u0111\u00e3 d\u1eddi sang ch\u1ed7 tr\u1ed1ng g\u1ea7n nh\u1ea5t.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Redraws, then lets the editor mark unsaved changes and refresh its controls for the new
     * values.
     */
    public final void notifyChanged() {
        invalidate();
        if (host != null) {
            ControlsEditorActivity activity = (ControlsEditorActivity) host.owner;
            activity.markChanged();
            activity.refreshControls();
        }
    }

    /** Re-lays the items for the current insets: the shoot item, then the air items. */
    public final void relayoutItems(boolean shouldNotify) {
        // Both calls do nothing while the view has no size or no layout, so calling this before
        // the first layout pass has no effect.
        resolveOverlap(shouldNotify);
        placeItem(null, shouldNotify);
    }

    /**
     * Does not call invalidate, so the caller must redraw to show the new selection frame.
     */
    public final void select(ControlItem item, boolean shouldNotify) {
        selected = item;
        if (shouldNotify && host != null) {
            ((ControlsEditorActivity) host.owner).refreshControls();
        }
    }

    public final void clampSelected() {
        int width = getWidth();
        int height = getHeight();
        if (selected == null || width <= 0 || height <= 0) {
            return;
        }
        float halfWidth = selected.halfWidth() * width;
        float halfHeight = selected.halfHeight() * height;
        float minX = insetLeft + halfWidth;
        float maxX = width - insetRight - halfWidth;
        float minY = insetTop + halfHeight;
        float maxY = height - insetBottom - halfHeight;
        if ("air".equals(selected.mode)) {
            minY = Math.max(minY, halfHeight + height * 0.18f);
        }
        float x = selected.x * width;
        float y = selected.y * height;
        // An empty range means the item cannot fit between the margins, so centring is the only
        // defined choice.
        if (minX < maxX) {
            x = Math.max(minX, Math.min(maxX, x));
        } else {
            x = width / 2f;
        }
        if (minY < maxY) {
            y = Math.max(minY, Math.min(maxY, y));
        } else {
            y = height / 2f;
        }
        selected.x = x / width;
        selected.y = y / height;
    }

    /**
     * Each hotspot of the layout is placed by its offset from the item's origin, scaled by
     * item.scale, around the item's centre. For example, centre 0.6, origin 0.5, hotspot centre
     * 0.55 and scale 1.2 give 0.6 + 0.05 × 1.2 = 0.66. Alpha is the layout opacity percentage
     * times ghostAlpha.
     */
    public final void drawHotspots(Canvas canvas, ControlItem item, int width, int height) {
        float groupAlpha = (layout.opacity / 100f) * ghostAlpha;
        for (Hotspot spot : layout.hotspots) {
            float rawCenterX = item.centerX() + (spot.centerX - item.originX) * item.scale;
            float rawCenterY = item.centerY() + (spot.centerY - item.originY) * item.scale;
            float[] offsets = {rawCenterX, rawCenterY, spot.halfWidth * item.scale, spot.halfHeight * item.scale};
            float centerX = offsets[0] * width;
            float centerY = offsets[1] * height;
            float halfWidth = offsets[2] * width;
            float halfHeight = offsets[3] * height;
            boundsRect.set(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
            // Corner radius is 24% of the smaller half size, but never below 2dp.
            float radius = Math.max(2 * density, Math.min(halfWidth, halfHeight) * 0.24f);
            fillPaint.setColor(scaledColor(item == selected ? 200 : 166, 14, 14, 14, groupAlpha));
            canvas.drawRoundRect(boundsRect, radius, radius, fillPaint);
            strokePaint.setStrokeWidth(Math.max(1f, 0.6f * density));
            strokePaint.setColor(scaledColor(item == selected ? 60 : 24, 255, 255, 255, groupAlpha));
            canvas.drawRoundRect(boundsRect, radius, radius, strokePaint);
            textPaint.setColor(scaledColor(208, 255, 255, 255, groupAlpha));
            // Text height is 42% of the box height; the baseline shift places the middle of the
            // glyphs on centerY.
            textPaint.setTextSize(halfHeight * 2 * 0.42f);
            float baseline = centerY - (textPaint.ascent() + textPaint.descent()) / 2f;
            canvas.drawText(spot.label, centerX, baseline, textPaint);
        }
    }

    /**
     * Draws into whatever boundsRect holds, so the caller sets it first.
     */
    public final void drawLabelBox(Canvas canvas, String text) {
        float padding = 8 * density;
        fillPaint.setColor(0x66000000);
        canvas.drawRoundRect(boundsRect, padding, padding, fillPaint);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(0x33ffffff);
        canvas.drawRoundRect(boundsRect, padding, padding, strokePaint);
        textPaint.setTextSize(9 * density);
        textPaint.setColor(0x88ffffff);
        canvas.drawText(text, boundsRect.centerX(), boundsRect.centerY() + 3 * density, textPaint);
    }

    /**
     * The pill is as wide as the measured text plus 5dp on each side, and the text baseline sits
     * at centerY; this overwrites boundsRect.
     */
    public final void drawTag(Canvas canvas, String text, float centerX, float centerY) {
        textPaint.setTextSize(9 * density);
        float width = textPaint.measureText(text) / 2f;
        boundsRect.set(centerX - width - 5 * density, centerY - 9.5f * density, centerX + width + 5 * density, centerY + 3.5f * density);
        fillPaint.setColor(0x80000000);
        canvas.drawRoundRect(boundsRect, 6 * density, 6 * density, fillPaint);
        textPaint.setColor(0xbbffffff);
        canvas.drawText(text, centerX, centerY, textPaint);
    }

    /**
     * Draws an outer disc and ring and an inner disc and ring at 40% of the radius. Each ring is
     * inset by half its stroke so the stroke stays inside its disc. The stroke is 2.2% of the
     * radius but at least 1 px. Alpha is the layout opacity times knobAlpha.
     */
    public final void drawKnob(Canvas canvas, float centerX, float centerY, float radius, boolean isSelected) {
        float groupAlpha = (layout.opacity / 100f) * knobAlpha;
        float stroke = Math.max(1f, 0.022f * radius);
        fillPaint.setColor(scaledColor(isSelected ? 140 : 110, 24, 30, 42, groupAlpha));
        canvas.drawCircle(centerX, centerY, radius, fillPaint);
        strokePaint.setStrokeWidth(stroke);
        strokePaint.setColor(scaledColor(isSelected ? 150 : 110, 180, 190, 205, groupAlpha));
        canvas.drawCircle(centerX, centerY, radius - stroke / 2f, strokePaint);
        fillPaint.setColor(scaledColor(150, 150, 162, 180, groupAlpha));
        canvas.drawCircle(centerX, centerY, radius * 0.4f, fillPaint);
        strokePaint.setStrokeWidth(stroke);
        strokePaint.setColor(scaledColor(140, 205, 214, 226, groupAlpha));
        canvas.drawCircle(centerX, centerY, radius * 0.4f - stroke / 2f, strokePaint);
    }

    public final Bitmap loadBitmap(int resId) {
        Bitmap cached = bitmapCache.get(resId);
        if (cached == null) {
            cached = BitmapFactory.decodeResource(getResources(), resId);
            bitmapCache.put(resId, cached);
        }
        return cached;
    }

    /**
     * Rounds the new scale to one decimal and clamps it to 0.6–1.8; for example, 1.7 + 0.2 gives
     * 1.9, which clamps to 1.8.
     */
    public final void nudgeScale(float delta) {
        if (selected == null) {
            return;
        }
        float scale = Math.round((selected.scale + delta) * 10f) / 10f;
        selected.scale = Math.max(0.6f, Math.min(1.8f, scale));
        // Only items with a custom position are pulled back inside the margins here.
        if (selected.customPosition) {
            clampSelected();
        }
        // A grown item may now cover the shoot item, so its overlap is checked again on either
        // tab.
        resolveOverlap(true);
        if ("air".equals(tabMode)) {
            placeItem(selected, true);
        }
        notifyChanged();
    }

    /**
     * Collects the foot items as obstacles: items spanning hotspots as rectangles and the rest as
     * circles whose radius is their larger half extent. The item keyed "shoot" is the one being
     * checked, as a circle. If it is not clear and LauncherUtils finds a free spot within the
     * insets, below 18% of the height, it is moved there. Returns true only when it moved, and
     * false when there is no foot shoot item.
     */
    public final boolean resolveOverlap(boolean shouldNotify) {
        int width = getWidth();
        int height = getHeight();
        if (layout == null || width <= 0 || height <= 0) {
            return false;
        }
        float leftLimit = insetLeft;
        float topLimit = insetTop;
        float rightLimit = width - insetRight;
        float bottomLimit = height - insetBottom;
        if (width <= 0 || height <= 0) {
            return false;
        }
        ArrayList<float[]> circles = new ArrayList<>();
        ArrayList<float[]> rects = new ArrayList<>();
        ControlItem reference = null;
        for (ControlItem item : layout.items) {
            if (!"foot".equals(item.mode)) {
                continue;
            }
            if ("shoot".equals(item.key)) {
                reference = item;
            } else if (item.spansHotspots) {
                float cx = item.centerX() * width;
                float cy = item.centerY() * height;
                float hw = item.halfWidth() * width;
                float hh = item.halfHeight() * height;
                rects.add(new float[]{cx - hw, cy - hh, cx + hw, cy + hh});
            } else {
                circles.add(new float[]{item.centerX() * width, item.centerY() * height, Math.max(width * item.halfWidth(), height * item.halfHeight())});
            }
        }
        if (reference == null) {
            return false;
        }
        // pos is handed over as an array and read back afterwards as the new centre in pixels.
        float[] pos = new float[]{reference.centerX() * width, reference.centerY() * height};
        float[] bounds = new float[]{leftLimit, Math.max(topLimit, 0.18f * height), rightLimit, bottomLimit};
        float radius = Math.max(reference.halfWidth() * width, reference.halfHeight() * height);
        // The required gap scales with width: 2 × width / 640, so 4 px at a width of 1280.
        if (!app.launcher.LauncherUtils.isSpotClear(pos[0], pos[1], radius, circles, rects, 2 * width / 640f)
                && app.launcher.LauncherUtils.findNearestFreeSpot(pos, radius, circles, rects, bounds, 2 * width / 640f)) {
            // Marks the position as custom so the relocated spot is kept as a user position.
            reference.customPosition = true;
            reference.x = pos[0] / width;
            reference.y = pos[1] / height;
            invalidate();
            if (shouldNotify && host != null) {
                Toast.makeText((ControlsEditorActivity) host.owner, "N\u00fat B\u1eafn kh\u00f4ng \u0111\u01b0\u1ee3c \u0111\u00e8 l\u00ean n\u00fat kh\u00e1c: \u0111\u00e3 t\u1ef1 d\u1eddi sang ch\u1ed7 tr\u1ed1ng g\u1ea7n nh\u1ea5t.", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return false;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        float bottom = height;
        float right = width;
        // The shaders and road path depend only on the size, so they are rebuilt only when it
        // changes.
        if (width != lastWidth || height != lastHeight) {
            lastWidth = width;
            lastHeight = height;
            skyGradient = new LinearGradient(0f, 0f, 0f, bottom, new int[]{0xff2a3442, 0xff1a2029, 0xff0e1116}, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP);
            // Transparent at the centre, darkening towards the edges, with a radius of 75% of the
            // longer side.
            vignette = new RadialGradient(right / 2f, bottom / 2f, Math.max(width, height) * 0.75f, 0x00000000, 0x99000000, Shader.TileMode.CLAMP);
            roadPath.reset();
            // The road is a trapezoid from a narrow horizon at 52% of the height, between 42% and
            // 58% of the width, widening past both edges at the bottom.
            roadPath.moveTo(right * 0.42f, bottom * 0.52f);
            roadPath.lineTo(right * 0.58f, bottom * 0.52f);
            roadPath.lineTo(right * 1.05f, bottom);
            roadPath.lineTo(right * -0.05f, bottom);
            roadPath.close();
        }
        // bg
        fillPaint.setShader(skyGradient);
        canvas.drawRect(0f, 0f, right, bottom, fillPaint);
        // The shader must be cleared, or it would paint instead of the solid colours set below.
        fillPaint.setShader(null);
        fillPaint.setColor(0x33000000);
        canvas.drawPath(roadPath, fillPaint);
        strokePaint.setStrokeWidth(2 * density);
        strokePaint.setColor(0x22ffffff);
        strokePaint.setPathEffect(longDash);
        canvas.drawLine(0.5f * right, bottom * 0.52f, 0.5f * right, bottom, strokePaint);
        strokePaint.setPathEffect(null);
        fillPaint.setColor(0x14ffffff);
        // A 1dp band just above the horizon line.
        canvas.drawRect(0f, bottom * 0.52f - density, right, bottom * 0.52f, fillPaint);
        fillPaint.setShader(vignette);
        canvas.drawRect(0f, 0f, right, bottom, fillPaint);
        fillPaint.setShader(null);
        // radar
        if (layout != null) {
            // The radar's x and radius scale with width and its y with height.
            float cx = layout.radarX * right;
            float cy = layout.radarY * bottom;
            float cr = layout.radarSize * right;
            fillPaint.setColor(0x55000000);
            canvas.drawCircle(cx, cy, cr, fillPaint);
            strokePaint.setStrokeWidth(3 * density);
            strokePaint.setColor(0x66ffffff);
            canvas.drawCircle(cx, cy, cr, strokePaint);
            textPaint.setTextSize(9 * density);
            textPaint.setColor(0x99ffffff);
            canvas.drawText("RADAR", cx, cy + 3 * density, textPaint);

            // Both label boxes hang from the right edge, inside insetRight plus 1.5% of the width,
            // with widths given as fractions of the width.
            float rightEdge = width - insetRight - 0.015f * right;
            boundsRect.set(rightEdge - 0.195f * right, 0.026f * bottom, rightEdge, 0.109f * bottom);
            drawLabelBox(canvas, "MENU  \u00b7  PHONE");
            boundsRect.set(rightEdge - 0.232f * right, 0.125f * bottom, rightEdge, 0.193f * bottom);
            drawLabelBox(canvas, "ID  \u00b7  NG\u01af\u1edcI CH\u01a0I  \u00b7  TI\u1ec0N");

            // On the foot tab, the movement joystick is only a drawn hint at a fixed place; it is
            // not an item, so touches cannot select it.
            if ("foot".equals(tabMode)) {
                float joyX = 0.165f * right;
                float joyY = 0.76f * bottom;
                float joyR = 0.14f * bottom;
                strokePaint.setStrokeWidth(2 * density);
                strokePaint.setColor(0x55ffffff);
                strokePaint.setPathEffect(shortDash);
                canvas.drawCircle(joyX, joyY, joyR, strokePaint);
                strokePaint.setPathEffect(null);
                fillPaint.setColor(0x40ffffff);
                canvas.drawCircle(joyX, joyY, joyR * 0.28f, fillPaint);
                textPaint.setTextSize(10 * density);
                textPaint.setColor(0xaaffffff);
                canvas.drawText("JOYSTICK DI CHUY\u1ec2N", joyX, (joyY + joyR) + 16 * density, textPaint);
            }
            // On the air tab, the car items are drawn faded as a backdrop. They are not in
            // itemsFor(tabMode), so they cannot be selected or dragged.
            if ("air".equals(tabMode)) {
                ArrayList<ControlItem> vehicleItems = layout.itemsFor("car");
                for (ControlItem item : vehicleItems) {
                    float centerX = item.centerX() * right;
                    float centerY = item.centerY() * bottom;
                    float halfWidth = item.halfWidth() * right;
                    float halfHeight = item.halfHeight() * bottom;
                    if (item.spansHotspots) {
                        // drawHotspots reads ghostAlpha, so it is lowered just for this call and
                        // restored afterwards.
                        ghostAlpha = 0.35f;
                        drawHotspots(canvas, item, width, height);
                        ghostAlpha = 1f;
                    } else if (item.isJoystick()) {
                        float knobRadius = Math.min(halfWidth, halfHeight);
                        knobAlpha = 0.6f;
                        drawKnob(canvas, centerX, centerY, knobRadius, false);
                        knobAlpha = 1f;
                        strokePaint.setStrokeWidth(1.5f * density);
                        strokePaint.setColor(0x55ffffff);
                        strokePaint.setPathEffect(shortDash);
                        canvas.drawCircle(centerX, centerY, knobRadius * 1.15f, strokePaint);
                        strokePaint.setPathEffect(null);
                        drawTag(canvas, "JOYSTICK BAY (TRONG XE)", centerX, (centerY + knobRadius * 1.15f) + 13 * density);
                    } else {
                        Bitmap bmp = loadBitmap(item.iconRes);
                        if (bmp != null) {
                            boundsRect.set(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
                            sourceRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
                            // Steering icons are drawn stronger (alpha 130 against 70) and tagged,
                            // since they stay visible in flight.
                            boolean steering = item.key.equals("steerleft") || item.key.equals("steerright");
                            imagePaint.setAlpha(steering ? 130 : 70);
                            canvas.drawBitmap(bmp, sourceRect, boundsRect, imagePaint);
                            if (steering) {
                                drawTag(canvas, item.label + " (bay)", centerX, centerY + halfHeight + 13 * density);
                            }
                        }
                    }
                }
            }
            // Items are drawn in list order, so later ones end up on top; onTouchEvent searches
            // from the end to match this.
            ArrayList<ControlItem> currentItems = layout.itemsFor(tabMode);
            for (ControlItem item : currentItems) {
                String label = item.label;
                float centerX = item.centerX() * right;
                float centerY = item.centerY() * bottom;
                float halfWidth = item.halfWidth() * right;
                float halfHeight = item.halfHeight() * bottom;
                boundsRect.set(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
                // Only plain icon items need a bitmap; items spanning hotspots and joysticks are
                // drawn by code.
                Bitmap bitmap = item.spansHotspots || item.isJoystick() ? null : loadBitmap(item.iconRes);
                if (item.spansHotspots) {
                    drawHotspots(canvas, item, width, height);
                } else if (item.isJoystick()) {
                    drawKnob(canvas, centerX, centerY, Math.min(halfWidth, halfHeight), item == selected);
                } else if (bitmap != null) {
                    sourceRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    int baseAlpha = item == selected ? 255 : 225;
                    // An item opacity of 0 or less falls back to the layout opacity; for example,
                    // 225 × 80 / 100 gives alpha 180.
                    int itemOpacity = item.opacity > 0 ? item.opacity : layout.opacity;
                    imagePaint.setAlpha(Math.round(baseAlpha * itemOpacity / 100f));
                    canvas.drawBitmap(bitmap, sourceRect, boundsRect, imagePaint);
                } else {
                    // A black ring stands in when the icon could not be decoded.
                    strokePaint.setStrokeWidth(3 * density);
                    strokePaint.setColor(Color.BLACK);
                    canvas.drawOval(boundsRect, strokePaint);
                }
                textPaint.setTextSize(10 * density);
                float labelWidth = textPaint.measureText(label);
                // The label pill sits 13dp below the item's box, with 5dp of padding around the
                // measured text.
                float labelY = (centerY + halfHeight) + 13 * density;
                boundsRect.set(centerX - labelWidth / 2f - 5 * density, labelY - 10 * density, centerX + labelWidth / 2f + 5 * density, labelY + 3.5f * density);
                fillPaint.setColor(item == selected ? 0xe6000000 : 0x99000000);
                canvas.drawRoundRect(boundsRect, 6 * density, 6 * density, fillPaint);
                textPaint.setColor(item == selected ? 0xffffffff : 0xddffffff);
                canvas.drawText(label, centerX, labelY, textPaint);
                // Items changed from their defaults get a green shadowed tag above their box.
                if (!item.isDefault()) {
                    textPaint.setTextSize(8 * density);
                    textPaint.setShadowLayer(2 * density, 0f, density, 0xcc000000);
                    textPaint.setColor(0xff2bd46b);
                    canvas.drawText("\u0110\u00c3 CH\u1ec8NH", centerX, (centerY - halfHeight) - 5 * density, textPaint);
                    // Clearing the shadow keeps it off every later text drawn with this shared
                    // paint.
                    textPaint.clearShadowLayer();
                }
            }
            // The selection frame is an outline 5dp outside the item's box, plus thick corner
            // brackets as long as half the smaller half size.
            if (selected != null) {
                float selectedX = selected.centerX() * right;
                float selectedY = selected.centerY() * bottom;
                float hw = selected.halfWidth() * right;
                float hh = selected.halfHeight() * bottom;
                float margin = 5 * density;
                float boxLeft = selectedX - hw - margin;
                float boxTop = selectedY - hh - margin;
                float boxRight = selectedX + hw + margin;
                float boxBottom = selectedY + hh + margin;
                boundsRect.set(boxLeft, boxTop, boxRight, boxBottom);
                strokePaint.setStrokeWidth(1.5f * density);
                strokePaint.setColor(0xccffffff);
                canvas.drawRoundRect(boundsRect, 4 * density, 4 * density, strokePaint);
                float bracket = Math.min(hw, hh) * 0.5f;
                strokePaint.setStrokeWidth(3.5f * density);
                strokePaint.setColor(Color.WHITE);
                canvas.drawLine(boxLeft, boxTop, boxLeft + bracket, boxTop, strokePaint);
                canvas.drawLine(boxLeft, boxTop, boxLeft, boxTop + bracket, strokePaint);
                canvas.drawLine(boxRight, boxTop, boxRight - bracket, boxTop, strokePaint);
                canvas.drawLine(boxRight, boxTop, boxRight, boxTop + bracket, strokePaint);
                canvas.drawLine(boxLeft, boxBottom, boxLeft + bracket, boxBottom, strokePaint);
                canvas.drawLine(boxLeft, boxBottom, boxLeft, boxBottom - bracket, strokePaint);
                canvas.drawLine(boxRight, boxBottom, boxRight - bracket, boxBottom, strokePaint);
                canvas.drawLine(boxRight, boxBottom, boxRight, boxBottom - bracket, strokePaint);
            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Without a layout, touches are not consumed and pass to the views below.
        if (layout == null) {
            return false;
        }
        int width = getWidth();
        int height = getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ControlItem hit = null;
                if (layout != null) {
                    int viewWidth = getWidth();
                    int viewHeight = getHeight();
                    ArrayList<ControlItem> currentItems = layout.itemsFor(tabMode);
                    float slop = 8 * density;
                    // The current selection is tested first, so it stays grabbable even where a
                    // later item overlaps it.
                    if (selected != null && hitTest(selected, event.getX(), event.getY(), viewWidth, viewHeight, slop)) {
                        hit = selected;
                    } else {
                        // Searching from the end picks the topmost drawn item.
                        for (int i = currentItems.size() - 1; i >= 0; i--) {
                            ControlItem candidate = currentItems.get(i);
                            if (hitTest(candidate, event.getX(), event.getY(), viewWidth, viewHeight, slop)) {
                                hit = candidate;
                                break;
                            }
                        }
                    }
                }
                // A down on empty space clears the selection, and the editor is refreshed in
                // either case.
                selected = hit;
                if (host != null) {
                    ControlsEditorActivity activity = (ControlsEditorActivity) host.owner;
                    activity.refreshControls();
                }
                invalidate();
                if (hit != null) {
                    dragging = true;
                    moved = false;
                    downX = event.getX();
                    downY = event.getY();
                    // The offset from the finger to the item centre is kept, so the item moves
                    // with the finger instead of snapping its centre under it.
                    grabOffsetX = hit.centerX() * width - event.getX();
                    grabOffsetY = hit.centerY() * height - event.getY();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging || selected == null) {
                    return true;
                }
                // For example, at density 1 a move from (100, 100) to (103, 102) sums to 5 px,
                // below the 6 px slop, so it is ignored until the first real move.
                if (!moved && Math.abs(event.getX() - downX) + Math.abs(event.getY() - downY) < touchSlop) {
                    return true;
                }
                // The host is told once, on the first move that passes the slop.
                if (!moved && host != null) {
                    host.setDragging(true);
                }
                moved = true;
                selected.customPosition = true;
                selected.x = (event.getX() + grabOffsetX) / width;
                selected.y = (event.getY() + grabOffsetY) / height;
                // Each move step is clamped into the margins and reported immediately, so the
                // editor follows the drag live.
                clampSelected();
                notifyChanged();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a real drag sent setDragging(true), so only then is it turned off.
                if (moved && host != null) {
                    host.setDragging(false);
                }
                // On the air tab, a dropped item is moved off anything it overlaps.
                if (moved && "air".equals(tabMode)) {
                    placeItem(selected, true);
                    notifyChanged();
                }
                // After any drop, the shoot item is checked again, and the change is reported only
                // if it had to move.
                if (moved && resolveOverlap(true)) {
                    notifyChanged();
                }
                dragging = false;
                moved = false;
                return true;
            // All other actions are consumed so that the gesture stays with this view.
            default:
                return true;
        }
    }
}
