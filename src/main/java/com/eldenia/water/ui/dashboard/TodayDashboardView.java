/*
 * Draws a one-day water-intake dashboard in a fixed 393×885 design coordinate space, scaled to the
 * view's width, and maps touches back into that space to pick a weekday or trigger listener
 * callbacks. setDayData and setSelectedDate store state and invalidate. onDraw then paints the
 * sections from top to bottom. All section painters share one Paint, Path and RectF, so each sets
 * the paint state it needs through fill, stroke or text before drawing. The selected date is kept
 * internally, and callers and callbacks only ever receive clones of it.
 */
package com.eldenia.water.ui.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 「今天」页面仪表盘视图。
 */
public class TodayDashboardView extends View {

    /**
     * Design canvas size. For example, a 1080px width gives a scale of about 2.748 and a measured
     * height of round(1080 / 393 × 885) = 2432.
     */
    private static final int DESIGN_WIDTH = 393;
    private static final int DESIGN_HEIGHT = 885;
    /**
     * Goal used until setDayData is called; the constructor's initial content description assumes
     * this value.
     */
    private static final int DEFAULT_DAILY_GOAL_ML = 2400;

    /** 仪表盘上日期、补录、日历与分享动作的回调。 */
    public interface OnTodayActionListener {
        void onCalendarRequested(Calendar selectedDate);

        void onShareRequested(Calendar selectedDate);

        void onBackfillRequested(Calendar selectedDate);

        void onDateChanged(Calendar selectedDate);
    }

    /**
     * Paint state carries over between helpers. The stroke cap set in drawWeek, for instance,
     * stays on the paint, so new drawing code must set style, color and width first.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    /**
     * Defaults to the current moment. It is only ever updated through setTime and never
     * reassigned.
     */
    private final Calendar selectedDate = Calendar.getInstance();

    private int consumedMl;
    private int drinkCount;
    /**
     * After setDayData this stays at least 1.
     */
    private int dailyGoalMl = DEFAULT_DAILY_GOAL_ML;
    private OnTodayActionListener actionListener;

    public TodayDashboardView(Context context) {
        this(context, null);
    }

    public TodayDashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        setBackgroundColor(Color.rgb(8, 8, 14));
        setContentDescription("今天饮水统计，当前饮水量 0 毫升，目标 2400 毫升");
        setFocusable(true);
        setClickable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height follows the design aspect ratio. resolveSize may override it, but drawing scales
        // by width only, so a shorter height clips the lower sections.
        int height = Math.round(width / (float) DESIGN_WIDTH * DESIGN_HEIGHT);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // All drawing uses design coordinates, scaled to the actual width.
        float scale = getWidth() / (float) DESIGN_WIDTH;
        // The save/restore pair keeps the design scale from applying to anything drawn on this
        // canvas afterwards.
        canvas.save();
        canvas.scale(scale, scale);
        drawHeader(canvas);
        drawWeek(canvas);
        drawBalance(canvas);
        drawTimeline(canvas);
        drawRecords(canvas);
        drawDrinkStats(canvas);
        canvas.restore();
    }

    private void drawHeader(Canvas canvas) {
        // Locale.CHINA gives Chinese weekday names in the title, such as "3月5日 星期三".
        SimpleDateFormat titleFormat = new SimpleDateFormat("M月d日 EEEE", Locale.CHINA);
        text(canvas, titleFormat.format(selectedDate.getTime()), 22, 58, 25,
                Color.rgb(246, 246, 251), Paint.Align.LEFT, true);

        // Two 44-unit buttons, calendar and share, are filled and then stroked again on the same
        // rects to add a border. These bounds match the hit boxes in onTouchEvent.
        fill(Color.rgb(28, 28, 35));
        round(canvas, 282, 25, 326, 69, 22);
        round(canvas, 336, 25, 380, 69, 22);
        stroke(Color.rgb(54, 54, 64), 1);
        round(canvas, 282, 25, 326, 69, 22);
        round(canvas, 336, 25, 380, 69, 22);

        stroke(Color.rgb(222, 222, 231), 2.2f);
        round(canvas, 293, 37, 315, 59, 5);
        canvas.drawLine(293, 44, 315, 44, paint);
        // This is a 2×3 grid of 3-unit dots on a 6-unit pitch inside the calendar icon.
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 3; col++) {
                fill(Color.rgb(222, 222, 231));
                round(canvas, 297 + col * 6, 47 + row * 6, 300 + col * 6, 50 + row * 6, 1);
            }
        }

        // The share icon is an up arrow over an open-topped tray drawn with the shared path.
        stroke(Color.rgb(222, 222, 231), 2.5f);
        canvas.drawLine(358, 51, 358, 34, paint);
        canvas.drawLine(358, 34, 352, 40, paint);
        canvas.drawLine(358, 34, 364, 40, paint);
        path.reset();
        path.moveTo(349, 47);
        path.lineTo(349, 57);
        path.lineTo(367, 57);
        path.lineTo(367, 47);
        canvas.drawPath(path, paint);
    }

    private void drawWeek(Canvas canvas) {
        // Clone so that stepping back to the week's start leaves the selection untouched.
        Calendar weekDate = (Calendar) selectedDate.clone();
        int weekday = weekDate.get(Calendar.DAY_OF_WEEK);
        // The week always starts on Sunday. For example, Wednesday (DAY_OF_WEEK 4) steps back 3
        // days.
        weekDate.add(Calendar.DATE, -(weekday - Calendar.SUNDAY));
        String[] days = {"日", "一", "二", "三", "四", "五", "六"};
        for (int i = 0; i < 7; i++) {
            // 56.142857 is 393 / 7, so column i is centred at half a column plus i columns. Column
            // 0 sits at 28.07 and column 6 at 364.93.
            float centerX = 28.071428f + 56.142857f * i;
            boolean selected = sameDay(weekDate, selectedDate);
            if (selected) {
                fill(Color.rgb(25, 25, 32));
                round(canvas, centerX - 27, 79, centerX + 27, 143, 13);
                fill(Color.rgb(31, 160, 237));
                round(canvas, centerX - 16, 84, centerX + 16, 104, 10);
                text(canvas, days[i], centerX, 99, 14, Color.WHITE, Paint.Align.CENTER, true);
            } else {
                text(canvas, days[i], centerX, 100, 14, Color.rgb(188, 188, 197), Paint.Align.CENTER, true);
            }

            // fill() only supplies the color here. The style is then switched to a 6-unit stroke,
            // so the radius-12 circle draws as a ring that looks the same whatever the intake.
            fill(selected ? Color.rgb(39, 39, 54) : Color.rgb(35, 35, 49));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawCircle(centerX, 126, 12, paint);
            // Restore FILL so later fill-less drawing is not stroked.
            paint.setStyle(Paint.Style.FILL);
            weekDate.add(Calendar.DATE, 1);
        }
    }

    private void drawBalance(Canvas canvas) {
        fill(Color.rgb(37, 37, 51));
        // Three concentric discs: the background-colored radius-47 disc cuts a gap between the
        // outer ring and the blue radius-42 disc.
        canvas.drawCircle(196.5f, 230, 59, paint);
        fill(Color.rgb(8, 8, 14));
        canvas.drawCircle(196.5f, 230, 47, paint);
        fill(Color.rgb(34, 160, 235));
        canvas.drawCircle(196.5f, 230, 42, paint);
        drawDrop(canvas, 196.5f, 234, 18, Color.rgb(245, 245, 249));

        text(canvas, "水平衡", 196.5f, 314, 15, Color.rgb(181, 181, 191), Paint.Align.CENTER, true);
        // Reaching the goal counts as enough, so 2400 ml against a 2400 ml goal shows the
        // sufficient label.
        boolean enough = consumedMl >= dailyGoalMl;
        text(canvas, enough ? "水分充足" : "水分不足", 196.5f, 339, 19,
                enough ? Color.rgb(41, 181, 205) : Color.rgb(207, 143, 80), Paint.Align.CENTER, true);
        text(canvas, consumedMl + "ml", 111, 380, 24, Color.rgb(248, 248, 252), Paint.Align.CENTER, true);
        text(canvas, "总计", 111, 401, 14, Color.rgb(187, 187, 197), Paint.Align.CENTER, true);
        fill(Color.rgb(29, 29, 37));
        // This 1-unit-wide rect serves as the vertical divider between the total and the remaining
        // amount.
        round(canvas, 196, 357, 197, 405, 0.5f);
        // Remaining is clamped at zero, so 3000 ml against a 2400 ml goal shows 0ml.
        text(canvas, Math.max(0, dailyGoalMl - consumedMl) + "ml", 282, 380, 24, Color.rgb(248, 248, 252), Paint.Align.CENTER, true);
        text(canvas, "剩余", 282, 401, 14, Color.rgb(187, 187, 197), Paint.Align.CENTER, true);
    }

    private void drawTimeline(Canvas canvas) {
        fill(Color.rgb(23, 23, 29));
        round(canvas, 15, 426, 378, 615, 24);
        text(canvas, consumedMl == 0 ? "无数据" : "今日饮水", 30, 453, 15, Color.rgb(185, 185, 195), Paint.Align.LEFT, true);
        text(canvas, consumedMl + "ml", 30, 483, 27, Color.rgb(249, 249, 252), Paint.Align.LEFT, true);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setPathEffect(new DashPathEffect(new float[]{2, 3}, 0));
        paint.setColor(Color.rgb(56, 75, 98));
        canvas.drawLine(30, 510, 363, 510, paint);
        // text() does not clear the path effect, so it must be removed here or the hour labels
        // would be drawn dashed.
        paint.setPathEffect(null);
        String[] labels = {"00:00", "06:00", "12:00", "18:00"};
        float[] xs = {30, 113, 213, 313};
        for (int i = 0; i < labels.length; i++) {
            text(canvas, labels[i], xs[i], 595, 13, Color.rgb(153, 153, 164), Paint.Align.LEFT, true);
        }
    }

    private void drawRecords(Canvas canvas) {
        text(canvas, "喝水记录", 29, 660, 20, Color.rgb(245, 245, 250), Paint.Align.LEFT, true);
        fill(Color.rgb(31, 160, 237));
        // These pill bounds equal the backfill hit box in onTouchEvent; change both together.
        round(canvas, 275, 642, 369, 674, 16);
        drawLock(canvas, 291, 654);
        text(canvas, "补录记录", 327, 663, 14, Color.WHITE, Paint.Align.CENTER, true);

        fill(Color.rgb(23, 23, 29));
        round(canvas, 15, 683, 378, 741, 22);
        // A zero total shows the empty message even when drinkCount is positive.
        String text = consumedMl == 0 ? "没有记录" : "已记录 " + drinkCount + " 次 · " + consumedMl + "ml";
        text(canvas, text, 196.5f, 718, 15, Color.rgb(99, 99, 109), Paint.Align.CENTER, true);
    }

    private void drawDrinkStats(Canvas canvas) {
        text(canvas, "饮品统计", 29, 786, 20, Color.rgb(245, 245, 250), Paint.Align.LEFT, true);
        fill(Color.rgb(23, 23, 29));
        round(canvas, 15, 802, 378, 870, 22);
        drawDrop(canvas, 48, 836, 11, Color.rgb(31, 160, 237));
        text(canvas, "水", 69, 832, 14, Color.rgb(235, 235, 241), Paint.Align.LEFT, true);
        text(canvas, consumedMl + "ml", 69, 851, 12, Color.rgb(150, 150, 161), Paint.Align.LEFT, false);
        // Only 0% or 100% can appear, because water is the only drink listed.
        text(canvas, consumedMl == 0 ? "0%" : "100%", 350, 842, 14,
                Color.rgb(179, 179, 190), Paint.Align.RIGHT, true);
    }

    /**
     * The drop's tip sits 1.45r above (cx, cy). The bottom curve reaches about cy + 1.24r at its
     * midpoint, and the shape is symmetric about cx.
     */
    private void drawDrop(Canvas canvas, float cx, float cy, float r, int color) {
        fill(color);
        path.reset();
        path.moveTo(cx, cy - 1.45f * r);
        path.cubicTo(cx - 0.55f * r, cy - 0.55f * r, cx - r, cy, cx - r, cy + 0.45f * r);
        path.cubicTo(cx - r, cy + 1.5f * r, cx + r, cy + 1.5f * r, cx + r, cy + 0.45f * r);
        path.cubicTo(cx + r, cy, cx + 0.55f * r, cy - 0.55f * r, cx, cy - 1.45f * r);
        path.close();
        canvas.drawPath(path, paint);
    }

    private void drawLock(Canvas canvas, float x, float y) {
        fill(Color.WHITE);
        round(canvas, x - 5, y, x + 5, y + 9, 2);
        stroke(Color.WHITE, 2);
        // The shackle is the upper half of a 7×8 oval whose centre lies 1 unit above the lock
        // body.
        canvas.drawArc(new RectF(x - 3.5f, y - 5, x + 3.5f, y + 3), 180, 180, false, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed so the gesture reaches ACTION_UP, and only ACTION_UP acts. The
        // down position is not checked against the up position.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        float scale = getWidth() / (float) DESIGN_WIDTH;
        // Dividing by the draw scale converts pixels back into design units.
        float x = event.getX() / scale;
        float y = event.getY() / scale;
        // The week band spans the full width and is tested first.
        if (y >= 79 && y <= 143) {
            // For example, x = 200 gives 3.56, truncated to column 3 (Wednesday). The clamp keeps
            // x values outside 0–393 inside the seven columns.
            int column = Math.min(6, Math.max(0, (int) (x / 56.142857f)));
            Calendar weekDate = (Calendar) selectedDate.clone();
            weekDate.add(Calendar.DATE, -(weekDate.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
            weekDate.add(Calendar.DATE, column);
            // Only whole days are added, so the time of day in selectedDate is preserved.
            selectedDate.setTime(weekDate.getTime());
            if (actionListener != null) {
                actionListener.onDateChanged(getSelectedDate());
            }
            invalidate();
            performClick();
            return true;
        }
        // No invalidate is needed here, because backfill, calendar and share leave the view's
        // state unchanged.
        if (x >= 275 && x <= 369 && y >= 642 && y <= 674) {
            if (actionListener != null) {
                actionListener.onBackfillRequested(getSelectedDate());
            }
            performClick();
            return true;
        }
        if (x >= 282 && x <= 326 && y >= 25 && y <= 69) {
            if (actionListener != null) {
                actionListener.onCalendarRequested(getSelectedDate());
            }
            performClick();
            return true;
        }
        if (x >= 336 && x <= 380 && y >= 25 && y <= 69) {
            if (actionListener != null) {
                actionListener.onShareRequested(getSelectedDate());
            }
            performClick();
            return true;
        }
        // Taps outside every region are still consumed, but they do not call performClick.
        return true;
    }

    @Override
    public boolean performClick() {
        // The result of super.performClick() is ignored and true is always returned.
        super.performClick();
        return true;
    }

    public void setDayData(int totalMl, int drinkRecordCount, int goalMl) {
        // Negative inputs become 0, and a goal of 0 or less becomes 1. With goal 0, any intake of
        // 1 ml or more then reads as sufficient.
        consumedMl = Math.max(0, totalMl);
        drinkCount = Math.max(0, drinkRecordCount);
        dailyGoalMl = Math.max(1, goalMl);
        setContentDescription("今天饮水统计，当前饮水量 " + consumedMl + " 毫升，目标 " + dailyGoalMl + " 毫升");
        invalidate();
    }

    public void setSelectedDate(Calendar date) {
        // Only the instant is copied, so the caller's Calendar is not kept, and later changes to
        // it do not affect this view.
        selectedDate.setTime(date.getTime());
        invalidate();
    }

    public Calendar getSelectedDate() {
        // Callers and listeners get a copy, so mutating it cannot change the selection.
        return (Calendar) selectedDate.clone();
    }

    public void setOnTodayActionListener(OnTodayActionListener listener) {
        actionListener = listener;
    }

    /**
     * Compares calendar day only and ignores time of day, using each Calendar's own fields.
     */
    private boolean sameDay(Calendar first, Calendar second) {
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Also clears any dash effect left over from earlier drawing.
     */
    private void fill(int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setPathEffect(null);
    }

    private void stroke(int color, float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
        paint.setPathEffect(null);
    }

    /**
     * Reuses the shared rect and draws with whatever style the paint currently has.
     */
    private void round(Canvas canvas, float left, float top, float right, float bottom, float radius) {
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    private void text(Canvas canvas, String value, float x, float y, float size,
                      int color, Paint.Align align, boolean bold) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTextAlign(align);
        // A typeface is created on every call. This method resets style to FILL, but stroke width
        // and path effect stay as they were.
        paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        canvas.drawText(value, x, y, paint);
    }
}
