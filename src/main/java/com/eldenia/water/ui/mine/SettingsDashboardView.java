/*
 * Draws a fixed dark settings screen in a 393×1250 design space and maps taps back to that space
 * to raise callbacks. onMeasure sizes the view from its width at that aspect ratio; onDraw scales
 * the canvas by the same factor and paints the header and four card sections top to bottom.
 * onTouchEvent divides touch points by that factor and checks them against the card bounds used in
 * drawing, in the order avatar, reminder card, then the other rows. All drawing helpers share one
 * Paint, Path and RectF, so each sets style and color before it draws.
 */
package com.eldenia.water.ui.mine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SettingsDashboardView extends View {
    /**
     * Callbacks are raised only from onTouchEvent on a finger lift; onItemSelected receives the
     * index produced by itemId.
     */
    public interface OnSettingsActionListener {
        void onProfileRequested();
        void onAvatarRequested();
        void onReminderChanged(boolean enabled);
        void onItemSelected(int index);
    }

    /**
     * Every coordinate in the drawing and hit-testing code is in these design units, where the
     * width is 393.
     */
    private static final int DESIGN_WIDTH = 393;
    private static final int DESIGN_HEIGHT = 1250;

    /**
     * Shared by all helpers; fill, stroke and text overwrite its style, color and size, so no
     * helper may rely on what an earlier one left.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private OnSettingsActionListener actionListener;

    private boolean reminderEnabled = true;
    /**
     * Shown in the personal card; setSettings keeps it at 1 or more.
     */
    private int dailyGoalMl = 2400;
    private String userName = "爱喝水的你";
    /**
     * May stay null; drawAvatar then paints a built-in illustration instead.
     */
    private Bitmap avatarBitmap;

    public SettingsDashboardView(Context context) { this(context, null); }

    public SettingsDashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        setBackgroundColor(Color.rgb(8, 8, 14));
        setContentDescription("设置页面，包含个人信息、通知和饮水记录设置");
        setFocusable(true);
        setClickable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height keeps the design aspect ratio, e.g. width 1080 gives round(1080 / 393 × 1250) =
        // 3435, which resolveSize can still cap under an AT_MOST spec.
        int height = Math.round(width / (float) DESIGN_WIDTH * DESIGN_HEIGHT);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Uses the laid-out width, the same factor onTouchEvent divides by, so drawn rows and hit
        // areas stay aligned.
        float scale = getWidth() / (float) DESIGN_WIDTH;
        // save and restore confine the scale to this pass so later drawing by the framework is
        // unaffected.
        canvas.save();
        canvas.scale(scale, scale);
        drawHeader(canvas);
        drawPersonalSection(canvas);
        drawNotificationSection(canvas);
        drawRecordsSection(canvas);
        drawOtherSection(canvas);
        canvas.restore();
    }

    private void drawHeader(Canvas canvas) {
        text(canvas, "设置", 22, 67, 27, Color.rgb(246, 246, 251), Paint.Align.LEFT, true);
    }

    private void drawPersonalSection(Canvas canvas) {
        sectionTitle(canvas, "个人信息", 99);
        fill(Color.rgb(23, 23, 29));
        // Profile card spans y 116 to 205, the same range itemAt maps to the profile row.
        round(canvas, 15, 116, 378, 205, 24);
        drawAvatar(canvas, 62, 160);
        text(canvas, userName, 104, 157, 21, Color.rgb(248, 248, 252), Paint.Align.LEFT, true);
        drawPremiumBadge(canvas, 177, 148);
        text(canvas, "每日目标：" + dailyGoalMl + "ml", 104, 179, 15, Color.rgb(193, 193, 203), Paint.Align.LEFT, true);
        chevron(canvas, 355, 160);
        fill(Color.rgb(23, 23, 29));
        round(canvas, 15, 218, 378, 279, 22);
        drawMedal(canvas, 44, 249);
        text(canvas, "成就奖章", 70, 257, 17, Color.rgb(245, 245, 250), Paint.Align.LEFT, true);
        chevron(canvas, 355, 249);
    }

    private void drawNotificationSection(Canvas canvas) {
        sectionTitle(canvas, "通知", 319);
        fill(Color.rgb(23, 23, 29));
        round(canvas, 15, 336, 378, 397, 22);
        drawBell(canvas, 44, 367);
        text(canvas, "提醒", 70, 375, 17, Color.rgb(245, 245, 250), Paint.Align.LEFT, true);
        // Right-aligned at x 337 so the state label ends just left of the chevron at 355.
        text(canvas, reminderEnabled ? "开" : "关", 337, 375, 16, Color.rgb(183, 183, 193), Paint.Align.RIGHT, true);
        chevron(canvas, 355, 367);
    }

    private void drawRecordsSection(Canvas canvas) {
        sectionTitle(canvas, "记录", 437);
        fill(Color.rgb(23, 23, 29));
        round(canvas, 15, 454, 378, 793, 23);
        String[] labels = {"饮品", "水杯", "咖啡因追踪", "酒精追踪", "卡路里追踪"};
        int[] colors = {Color.rgb(93, 153, 250), Color.rgb(78, 151, 235), Color.rgb(193, 125, 50), Color.rgb(222, 91, 98), Color.rgb(243, 145, 0)};
        for (int i = 0; i < 5; i++) {
            // Rows sit 66 units apart, with centers at 491, 557, 623, 689 and 755; the label
            // baseline is 7 below each center.
            float y = 491 + i * 66;
            drawRecordIcon(canvas, 44, y, i, colors[i]);
            text(canvas, labels[i], 70, y + 7, 17, Color.rgb(245, 245, 250), Paint.Align.LEFT, true);
            chevron(canvas, 355, y);
        }
    }

    private void drawOtherSection(Canvas canvas) {
        sectionTitle(canvas, "更多", 833);
        fill(Color.rgb(23, 23, 29));
        round(canvas, 15, 850, 378, 1174, 23);
        String[] labels = {"提醒详情", "记录详情", "关于我们", "联系我们", "隐私政策"};
        for (int i = 0; i < 5; i++) {
            // Rows sit 63 units apart, with centers from 887 to 1139.
            float y = 887 + i * 63;
            drawOtherIcon(canvas, 44, y, i);
            text(canvas, labels[i], 70, y + 7, 17, Color.rgb(245, 245, 250), Paint.Align.LEFT, true);
            chevron(canvas, 355, y);
        }
        // Centered at 196.5, half the design width.
        text(canvas, "闽ICP备2026023582号-4A", 196.5f, 1218, 13, Color.rgb(130, 130, 140), Paint.Align.CENTER, false);
    }

    private void drawAvatar(Canvas canvas, float cx, float cy) {
        fill(Color.rgb(38, 39, 51));
        canvas.drawCircle(cx, cy, 35, paint);
        // A recycled bitmap can't be drawn, so it falls through to the illustration as if none
        // were set.
        if (avatarBitmap != null && !avatarBitmap.isRecycled()) {
            canvas.save();
            // The clip circle of radius 29 inside the radius-35 backdrop leaves a 6-unit ring
            // around the photo.
            path.reset(); path.addCircle(cx, cy, 29, Path.Direction.CW);
            canvas.clipPath(path); paint.setStyle(Paint.Style.FILL);
            // A null source rect scales the whole bitmap into the 58×58 square, so non-square
            // images are stretched.
            canvas.drawBitmap(avatarBitmap, null, new RectF(cx - 29, cy - 29, cx + 29, cy + 29), paint);
            canvas.restore(); return;
        }
        // Fallback face built from circles, ovals and arcs, all offset from the avatar center.
        fill(Color.rgb(56, 172, 235)); canvas.drawCircle(cx, cy, 29, paint);
        fill(Color.rgb(27, 71, 101));
        canvas.drawCircle(cx - 11, cy - 8, 3.5f, paint); canvas.drawCircle(cx + 11, cy - 8, 3.5f, paint);
        fill(Color.rgb(139, 222, 246)); canvas.drawOval(new RectF(cx - 15, cy - 2, cx + 15, cy + 21), paint);
        fill(Color.rgb(27, 71, 101)); canvas.drawOval(new RectF(cx - 5, cy + 1, cx + 5, cy + 7), paint);
        stroke(Color.rgb(27, 71, 101), 2.5f); canvas.drawLine(cx, cy + 6, cx, cy + 12, paint);
        canvas.drawArc(new RectF(cx - 8, cy + 8, cx, cy + 16), 10, 90, false, paint);
        canvas.drawArc(new RectF(cx, cy + 8, cx + 8, cy + 16), 80, 90, false, paint);
        fill(Color.rgb(240, 246, 249)); round(canvas, cx - 18, cy + 19, cx + 18, cy + 26, 3);
        stroke(Color.rgb(27, 71, 101), 1.5f); canvas.drawArc(new RectF(cx - 17, cy + 15, cx + 17, cy + 34), 190, 160, false, paint);
    }

    private void drawPremiumBadge(Canvas canvas, float cx, float cy) {
        fill(Color.rgb(62, 62, 82));
        for (int i = 0; i < 8; i++) {
            // Eight circles at 45° steps on a radius of 8 form a scalloped rosette, e.g. i = 2
            // gives angle π/2 and a circle at (cx, cy + 8).
            double a = Math.PI * i / 4;
            canvas.drawCircle(cx + (float) Math.cos(a) * 8f, cy + (float) Math.sin(a) * 8f, 5, paint);
        }
        fill(Color.WHITE); path.reset();
        // Five points form a small zigzag crown drawn in white over the rosette.
        path.moveTo(cx - 5, cy - 3); path.lineTo(cx - 2, cy + 4); path.lineTo(cx + 1, cy - 1);
        path.lineTo(cx + 5, cy + 4); path.lineTo(cx + 6, cy - 4); path.close();
        canvas.drawPath(path, paint);
    }

    private void drawMedal(Canvas canvas, float cx, float cy) {
        fill(Color.rgb(221, 57, 55)); round(canvas, cx - 8, cy - 15, cx - 2, cy - 3, 1);
        fill(Color.WHITE); round(canvas, cx - 1, cy - 15, cx + 4, cy - 3, 1);
        // Two concentric circles over the ribbon pieces give the medal a darker rim.
        fill(Color.rgb(218, 165, 11)); canvas.drawCircle(cx, cy + 2, 12, paint);
        fill(Color.rgb(255, 223, 77)); canvas.drawCircle(cx, cy + 2, 8, paint);
        text(canvas, "★", cx, cy + 7, 11, Color.WHITE, Paint.Align.CENTER, true);
    }

    private void drawBell(Canvas canvas, float cx, float cy) {
        fill(Color.rgb(83, 147, 249)); path.reset();
        path.moveTo(cx - 10, cy + 7); path.cubicTo(cx - 6, cy + 1, cx - 8, cy - 10, cx, cy - 13);
        path.cubicTo(cx + 8, cy - 10, cx + 6, cy + 1, cx + 10, cy + 7); path.close(); canvas.drawPath(path, paint);
        canvas.drawCircle(cx, cy + 10, 3, paint);
        // White drop of radius 4, centered 2 above the bell center.
        fill(Color.WHITE); drawDrop(canvas, cx, cy - 2, 4, Color.WHITE);
    }

    private void drawRecordIcon(Canvas canvas, float cx, float cy, int index, int color) {
        // Index picks one of five glyphs matching the record rows; any index above 3 draws the
        // last one.
        fill(color);
        if (index == 0) { round(canvas, cx - 11, cy - 10, cx + 3, cy + 10, 3); round(canvas, cx + 3, cy - 4, cx + 12, cy + 11, 3); stroke(Color.rgb(14, 43, 72), 1.5f); canvas.drawLine(cx - 7, cy - 5, cx, cy - 5, paint); }
        else if (index == 1) { round(canvas, cx - 9, cy - 11, cx + 8, cy + 11, 6); fill(Color.rgb(34, 89, 137)); canvas.drawLine(cx - 8, cy - 4, cx + 7, cy - 4, paint); fill(Color.rgb(66, 130, 207)); canvas.drawCircle(cx + 9, cy + 8, 6, paint); text(canvas, "+", cx + 9, cy + 11, 9, Color.rgb(9, 49, 85), Paint.Align.CENTER, true); }
        else if (index == 2) { stroke(color, 3); canvas.drawOval(new RectF(cx - 9, cy - 8, cx + 7, cy + 4), paint); canvas.drawArc(new RectF(cx + 3, cy - 5, cx + 12, cy + 3), -90, 200, false, paint); canvas.drawArc(new RectF(cx - 12, cy + 2, cx + 10, cy + 8), 0, 180, false, paint); }
        else if (index == 3) { stroke(color, 3); canvas.drawLine(cx - 7, cy - 10, cx - 4, cy + 5, paint); canvas.drawLine(cx + 7, cy - 10, cx + 4, cy + 5, paint); canvas.drawLine(cx - 10, cy + 8, cx - 1, cy + 8, paint); canvas.drawLine(cx + 1, cy + 8, cx + 10, cy + 8, paint); canvas.drawLine(cx - 5, cy + 4, cx - 7, cy + 8, paint); canvas.drawLine(cx + 5, cy + 4, cx + 7, cy + 8, paint); }
        else { path.reset(); path.moveTo(cx, cy - 13); path.cubicTo(cx - 2, cy - 5, cx - 11, cy, cx - 8, cy + 10); path.cubicTo(cx - 3, cy + 6, cx, cy + 2, cx + 1, cy - 3); path.cubicTo(cx + 8, cy + 4, cx + 9, cy + 10, cx + 4, cy + 14); path.cubicTo(cx + 15, cy + 10, cx + 13, cy - 2, cx, cy - 13); path.close(); canvas.drawPath(path, paint); }
    }

    private void drawOtherIcon(Canvas canvas, float cx, float cy, int index) {
        int[] colors = {Color.rgb(71, 128, 218), Color.rgb(47, 160, 125), Color.rgb(127, 103, 202), Color.rgb(45, 151, 181), Color.rgb(93, 112, 196)};
        String[] symbols = {"!", "i", "?", "联", "隐"};
        // Clamping to 4 keeps any larger index inside both five-entry arrays.
        fill(colors[Math.min(index, 4)]); canvas.drawCircle(cx, cy, 13, paint);
        // Indices 3 and 4 use size 11 rather than 15 for their symbols.
        text(canvas, symbols[Math.min(index, 4)], cx, cy + 6, index >= 3 ? 11 : 15, Color.rgb(11, 35, 53), Paint.Align.CENTER, true);
    }

    /**
     * Two round-capped strokes form a right-pointing arrow 6 units wide and 12 tall centered on
     * (cx, cy).
     */
    private void chevron(Canvas canvas, float cx, float cy) { stroke(Color.rgb(166, 166, 176), 3); canvas.drawLine(cx - 3, cy - 6, cx + 3, cy, paint); canvas.drawLine(cx + 3, cy, cx - 3, cy + 6, paint); }
    private void sectionTitle(Canvas canvas, String title, float y) { text(canvas, title, 29, y, 19, Color.rgb(178, 178, 188), Paint.Align.LEFT, true); }

    private void drawDrop(Canvas canvas, float cx, float cy, float radius, int color) {
        fill(color); path.reset();
        // Tip sits 1.45 radii above center and the bulge reaches 1.5 radii below it, e.g. radius 4
        // spans cy − 5.8 to about cy + 6.
        path.moveTo(cx, cy - radius * 1.45f);
        path.cubicTo(cx - radius * 0.55f, cy - radius * 0.55f, cx - radius, cy, cx - radius, cy + radius * 0.45f);
        path.cubicTo(cx - radius, cy + radius * 1.5f, cx + radius, cy + radius * 1.5f, cx + radius, cy + radius * 0.45f);
        path.cubicTo(cx + radius, cy, cx + radius * 0.55f, cy - radius * 0.55f, cx, cy - radius * 1.45f);
        path.close(); canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down and move events are still consumed so the gesture keeps arriving here; actions fire
        // only on ACTION_UP.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        // Convert touch position into design coordinates
        float scale = getWidth() / (float) DESIGN_WIDTH;
        float x = event.getX() / scale; float y = event.getY() / scale;
        // Box is the radius-35 avatar backdrop around (62, 160), tested before itemAt so avatar
        // taps never reach the profile callback.
        if (x >= 27 && x <= 97 && y >= 125 && y <= 195) {
            if (actionListener != null) actionListener.onAvatarRequested();
            performClick(); return true;
        }
        // Any x inside the reminder card toggles it; the new state is redrawn and spoken for
        // accessibility before performClick.
        if (y >= 336 && y <= 397) {
            reminderEnabled = !reminderEnabled;
            if (actionListener != null) actionListener.onReminderChanged(reminderEnabled);
            invalidate(); announceForAccessibility(reminderEnabled ? "提醒已开启" : "提醒已关闭"); performClick(); return true;
        }
        String item = itemAt(y);
        // Without a listener, row taps do nothing, not even performClick.
        if (item != null && actionListener != null) {
            // The profile row goes to its own callback and never reaches itemId.
            if (item.equals("个人信息")) actionListener.onProfileRequested();
            else actionListener.onItemSelected(itemId(item));
            performClick();
        }
        return true;
    }

    // Maps a design-space y coordinate to the label of the row drawn there
    private String itemAt(float y) {
        if (y >= 116 && y <= 205) return "个人信息";
        if (y >= 218 && y <= 279) return "成就奖章";
        // Row index is (y − 458) / 66 truncated and clamped to 0..4, e.g. y 600 gives 2.15 and the
        // third label; y 793 gives 5.07, clamped to 4.
        if (y >= 454 && y <= 793) { String[] labels = {"饮品", "水杯", "咖啡因追踪", "酒精追踪", "卡路里追踪"}; return labels[Math.min(4, Math.max(0, (int) ((y - 458) / 66)))]; }
        // Same scheme with offset 856 and step 63, e.g. y 1174 gives 5.05, clamped to the last
        // label.
        if (y >= 850 && y <= 1174) { String[] labels = {"提醒详情", "记录详情", "关于我们", "联系我们", "隐私政策"}; return labels[Math.min(4, Math.max(0, (int) ((y - 856) / 63)))]; }
        return null;
    }

    /**
     * Returns the position in this eleven-entry list: 0 for the medal row, 1 to 5 for records, 6
     * to 10 for the last section; any other label gives −1.
     */
    private int itemId(String item) { String[] labels = {"成就奖章", "饮品", "水杯", "咖啡因追踪", "酒精追踪", "卡路里追踪", "提醒详情", "记录详情", "关于我们", "联系我们", "隐私政策"}; for (int i = 0; i < labels.length; i++) if (labels[i].equals(item)) return i; return -1; }
    /**
     * Always reports the click as handled, whatever the superclass returns.
     */
    @Override public boolean performClick() { super.performClick(); return true; }

    public void setSettings(String userName, int dailyGoalMl, boolean reminderEnabled) {
        // Null, empty or whitespace-only names fall back to the default name; otherwise the name
        // is kept untrimmed.
        this.userName = userName == null || userName.trim().isEmpty() ? "爱喝水的你" : userName;
        // A goal of zero or below is stored as 1.
        this.dailyGoalMl = Math.max(1, dailyGoalMl); this.reminderEnabled = reminderEnabled; invalidate();
    }
    public void setReminderEnabled(boolean enabled) { this.reminderEnabled = enabled; invalidate(); }
    /**
     * Stored by reference and drawn on each pass; a later recycle only makes drawAvatar switch to
     * the illustration.
     */
    public void setAvatarBitmap(Bitmap bitmap) { this.avatarBitmap = bitmap; invalidate(); }
    public void setOnSettingsActionListener(OnSettingsActionListener listener) { this.actionListener = listener; }
    private void fill(int color) { paint.setStyle(Paint.Style.FILL); paint.setColor(color); }
    /**
     * Round caps and joins soften the ends of lines and arcs such as the chevrons and icon
     * strokes.
     */
    private void stroke(int color, float width) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(width); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); paint.setColor(color); }
    /**
     * Reuses the shared rect to avoid a new allocation on each draw call.
     */
    private void round(Canvas canvas, float left, float top, float right, float bottom, float radius) { rect.set(left, top, right, bottom); canvas.drawRoundRect(rect, radius, radius, paint); }
    /**
     * Sets every text property on each call, typeface included, so earlier stroke settings can't
     * leak into text.
     */
    private void text(Canvas canvas, String value, float x, float y, float size, int color, Paint.Align align, boolean bold) { paint.setStyle(Paint.Style.FILL); paint.setColor(color); paint.setTextSize(size); paint.setTextAlign(align); paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL)); canvas.drawText(value, x, y, paint); }
}
