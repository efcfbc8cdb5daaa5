/*
 * Renders a hydration trend dashboard: a header with a share button, a week/month/year selector, a
 * date range with arrows, a bar chart, six metric cards and a hydration status row. Everything is
 * laid out in a fixed 393x1000 design space. onDraw scales the canvas by width/393, and
 * onTouchEvent divides touch points by the same factor, so hit tests use design units.
 * setPeriodData copies the data, counts observed days and redraws, and the draw helpers derive
 * totals, streaks and averages from that state. One shared Paint, Path and RectF serve every
 * helper.
 */
package com.eldenia.water.ui.notifications;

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

import java.util.Arrays;
import java.util.Calendar;

/** Draws the hydration trend dashboard in a 393x1000 design space scaled to the view width. */
public class TrendDashboardView extends View {
    /**
     * The drawing scale and the measured height both derive from this width. For a 1080 px wide
     * view the scale is about 2.748, and the height is round(1080/393*1000) = 2748.
     */
    private static final int DESIGN_WIDTH = 393;
    private static final int DESIGN_HEIGHT = 1000;

    /**
     * Every helper mutates this paint, and its state carries over between steps, so each step sets
     * style and color through fill, stroke or text before drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    /**
     * Any instant inside the displayed period, whether week, month or year. periodStart derives
     * the range from a clone of it, and only setPeriodData and the arrow taps move it.
     */
    private final Calendar weekAnchor = Calendar.getInstance();

    private int totalDrinkCount;
    /**
     * chartAmounts, chartGoals and chartLabels are read in parallel with the same index. drawChart
     * loops over chartAmounts.length, so the other two must be at least that long.
     */
    private int[] chartAmounts = {0, 0, 0, 0, 0, 0, 0};
    private int[] chartGoals = {2400, 2400, 2400, 2400, 2400, 2400, 2400};
    private String[] chartLabels = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
    /**
     * Feeds the metric cards and the status row, separately from the chart bars. setWeekData
     * passes the same array for both.
     */
    private int[] dailyAmounts = {0, 0, 0, 0, 0, 0, 0};
    private Period period = Period.WEEK;
    private int previousPeriodTotal;
    private int dailyGoalMl = 2400;
    /**
     * Number of period days not after the current time, recomputed by setPeriodData. It divides
     * the average and bounds the streak and status loops.
     */
    private int observedDays = 7;
    private OnTrendActionListener actionListener;

    public TrendDashboardView(Context context) { this(context, null); }

    public TrendDashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        setBackgroundColor(Color.rgb(8, 8, 14));
        // Describes the zero defaults, and setPeriodData replaces it with the real average.
        setContentDescription("饮水趋势，本周平均每天 0 毫升");
        setFocusable(true);
        setClickable(true);
    }

    public enum Period { WEEK, MONTH, YEAR }
    public interface OnTrendActionListener {
        /**
         * Fires only when a tap changes the period. The view switches at once, but the chart and
         * daily arrays stay as they were until setPeriodData or setWeekData supplies new ones.
         */
        void onPeriodChanged(Period period, Calendar anchor);
        /**
         * Fires for arrow taps in every period, not just weeks, with a clone of the moved anchor.
         */
        void onWeekChanged(Calendar anchor);
        void onShareRequested(Calendar anchor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Keeps the 393:1000 aspect ratio, and resolveSize lets an exact or at-most height spec
        // replace or cap it.
        int height = Math.round(width / (float) DESIGN_WIDTH * DESIGN_HEIGHT);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float scale = getWidth() / (float) DESIGN_WIDTH;
        canvas.save(); canvas.scale(scale, scale);
        // Each section draws at fixed design y positions, and later calls paint over earlier ones.
        drawHeader(canvas); drawPeriodSelector(canvas); drawDateRange(canvas);
        drawChart(canvas); drawMetricCards(canvas); drawHydrationStatus(canvas);
        canvas.restore();
    }

    private void drawHeader(Canvas canvas) {
        text(canvas, "趋势", 22, 67, 27, Color.rgb(246, 246, 251), Paint.Align.LEFT, true);
        fill(Color.rgb(28, 28, 35)); round(canvas, 336, 25, 380, 69, 22);
        stroke(Color.rgb(54, 54, 64), 1f); round(canvas, 336, 25, 380, 69, 22); drawShare(canvas, 358, 47);
    }

    private void drawPeriodSelector(Canvas canvas) {
        fill(Color.rgb(35, 35, 42)); round(canvas, 15, 85, 378, 116, 16);
        fill(Color.rgb(103, 103, 110));
        // The highlight segments are 117 wide, starting at x 16, 137 and 258. The onTouchEvent
        // thresholds of 136 and 257 fall in the gaps between them.
        int off = 16 + (period == Period.WEEK ? 0 : period == Period.MONTH ? 121 : 242);
        round(canvas, off, 86, off + 117, 115, 15);
        text(canvas, "周", 74, 107, 15, Color.WHITE, Paint.Align.CENTER, true);
        text(canvas, "月", 191, 107, 15, Color.rgb(244, 244, 249), Paint.Align.CENTER, true);
        text(canvas, "年", 307, 107, 15, Color.rgb(244, 244, 249), Paint.Align.CENTER, true);
    }

    private void drawDateRange(Canvas canvas) {
        // The week form always shows the start year, month and day. It adds the end month only
        // when the week crosses a month boundary, and otherwise just the end day.
        Calendar start = periodStart(), end = periodEnd();
        String range;
        if (period == Period.YEAR) range = start.get(Calendar.YEAR) + "年";
        else if (period == Period.MONTH) range = start.get(Calendar.YEAR) + "年" + (start.get(Calendar.MONTH) + 1) + "月";
        else {
            range = start.get(Calendar.YEAR) + "年" + (start.get(Calendar.MONTH) + 1) + "月" + start.get(Calendar.DAY_OF_MONTH) + "日-";
            if (start.get(Calendar.MONTH) != end.get(Calendar.MONTH)) range += (end.get(Calendar.MONTH) + 1) + "月";
            range += end.get(Calendar.DAY_OF_MONTH) + "日";
        }
        // The circles at x 34 and 359 mark the arrows, whose tap zones in onTouchEvent are x<=65
        // and x>=328 within y 126..160.
        fill(Color.rgb(41, 41, 50)); canvas.drawCircle(34, 143, 13, paint); canvas.drawCircle(359, 143, 13, paint);
        fill(Color.rgb(191, 191, 201)); path.reset(); path.moveTo(37, 136); path.lineTo(30, 143); path.lineTo(37, 150); path.close(); canvas.drawPath(path, paint);
        fill(Color.rgb(91, 91, 102)); path.reset(); path.moveTo(356, 136); path.lineTo(363, 143); path.lineTo(356, 150); path.close(); canvas.drawPath(path, paint);
        text(canvas, range, 196.5f, 149, 18, Color.rgb(245, 245, 250), Paint.Align.CENTER, true);
    }

    private void drawChart(Canvas canvas) {
        fill(Color.rgb(23, 23, 29)); round(canvas, 15, 178, 378, 376, 25);
        drawDrop(canvas, 39, 205, 8, Color.rgb(30, 161, 238)); text(canvas, "平均每天", 51, 210, 18, Color.rgb(28, 169, 241), Paint.Align.LEFT, true);
        // Uses averageAmount, which divides by observedDays rather than the number of entries.
        text(canvas, averageAmount() + "ml", 29, 239, 25, Color.rgb(249, 249, 252), Paint.Align.LEFT, true);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1); paint.setPathEffect(new DashPathEffect(new float[]{2, 3}, 0));
        paint.setColor(Color.rgb(56, 75, 98)); canvas.drawLine(29, 255, 364, 255, paint); paint.setPathEffect(null);

        // Each bar gets an equal slot of the 335-unit width. With 7 bars a slot is about 47.9 and
        // a bar is 2 units in and about 39.9 wide. With 31 bars a slot is about 10.8, the bar is
        // about 7.8 wide and the labels shrink to 9.
        float chartLeft = 29, width = 335, slot = width / chartAmounts.length;
        for (int i = 0; i < chartAmounts.length; i++) {
            float x = chartLeft + i * slot + 2, right = x + Math.max(3f, slot - (chartAmounts.length > 20 ? 3f : 8f));
            // Height is the fraction of the goal times 62, capped at 62. For example, 1200 of 2400
            // gives 31. Flooring the goal at 1 keeps a zero goal from dividing by zero.
            float h = Math.min(62f, chartAmounts[i] / (float) Math.max(1, chartGoals[i]) * 62f);
            fill(chartAmounts[i] >= chartGoals[i] ? Color.rgb(31, 160, 237) : Color.rgb(35, 108, 149));
            // The bottom is fixed at 329, and a 5-unit minimum keeps a zero day visible as a stub.
            round(canvas, x, 329 - Math.max(5f, h), right, 329, 5);
            // Empty labels are skipped, so a caller can label only some bars.
            if (!chartLabels[i].isEmpty()) text(canvas, chartLabels[i], (x + right) / 2f, 347, chartAmounts.length > 20 ? 9f : 12f, Color.rgb(159, 159, 169), Paint.Align.CENTER, true);
        }
        // Legend row: a dashed target-line sample and two swatches whose colors match the bar
        // colors above.
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.3f); paint.setPathEffect(new DashPathEffect(new float[]{2, 3}, 0));
        paint.setColor(Color.rgb(59, 78, 100)); canvas.drawLine(106, 364, 121, 364, paint); paint.setPathEffect(null);
        text(canvas, "目标线", 125, 368, 11, Color.rgb(153, 153, 164), Paint.Align.LEFT, true);
        fill(Color.rgb(31, 160, 237)); round(canvas, 177, 356, 188, 367, 3); text(canvas, "达标", 193, 368, 11, Color.rgb(153, 153, 164), Paint.Align.LEFT, true);
        fill(Color.rgb(35, 108, 149)); round(canvas, 240, 356, 251, 367, 3); text(canvas, "未达标", 256, 368, 11, Color.rgb(153, 153, 164), Paint.Align.LEFT, true);
    }

    private void drawMetricCards(Canvas canvas) {
        int total = totalAmount();
        // previousPeriodTotal is floored at 0 when set. Only a positive delta gets "+", a negative
        // one shows its own minus sign, and zero shows "0ml".
        int delta = total - previousPeriodTotal;
        int count = totalCount();
        metricCard(canvas, 15, 393, 191, 493, Color.rgb(47,155,232), 0, total + "ml", "总计");
        metricCard(canvas, 202, 393, 378, 493, Color.rgb(18,198,191), 1, (delta > 0 ? "+" : "") + delta + "ml", period == Period.WEEK ? "对比上周" : period == Period.MONTH ? "对比上月" : "对比去年");
        // Integer average per drink, shown as 0 when no drinks were counted.
        metricCard(canvas, 15, 509, 191, 609, Color.rgb(71,158,215), 2, (count == 0 ? 0 : total / count) + "ml", "平均每杯");
        // achievedDays scans every dailyAmounts entry, while the streak and status counts stop at
        // observedDays.
        metricCard(canvas, 202, 509, 378, 609, Color.rgb(168,69,226), 3, achievedDays() + " 天", "达标");
        metricCard(canvas, 15, 625, 191, 725, Color.rgb(236,164,0), 4, longestStreak() + " 天", "最长连续达标");
        // Shows fixed text, and no field feeds this card.
        metricCard(canvas, 202, 625, 378, 725, Color.rgb(151,93,34), 5, "0mg", "平均咖啡因摄入");
    }

    /**
     * Lays out one 176x100 card: an icon disc 30 right and 28 down, the value baseline at t+70 and
     * the label at t+90.
     */
    private void metricCard(Canvas canvas, float l, float t, float r, float b, int color, int icon, String value, String label) {
        fill(Color.rgb(23,23,29)); round(canvas, l, t, r, b, 23); float cx = l + 30, cy = t + 28; fill(color);
        canvas.drawCircle(cx, cy, 15, paint); drawMetricIcon(canvas, cx, cy, icon);
        text(canvas, value, l + 15, t + 70, 25, Color.rgb(249, 249, 252), Paint.Align.LEFT, true);
        text(canvas, label, l + 15, t + 90, 13, Color.rgb(183, 183, 194), Paint.Align.LEFT, true);
    }

    /**
     * Icons 0 to 4 each have a branch. Any other index, such as the 5 used by the caffeine card,
     * draws the two arcs of the final branch.
     */
    private void drawMetricIcon(Canvas c, float x, float y, int icon) {
        fill(Color.WHITE);
        if (icon == 0) drawDrop(c, x, y + 1, 7, Color.WHITE);
        else if (icon == 1) { stroke(Color.WHITE, 3); c.drawLine(x - 7, y, x + 7, y, paint); c.drawLine(x + 7, y, x + 2, y - 5, paint); c.drawLine(x + 7, y, x + 2, y + 5, paint); }
        else if (icon == 2) { stroke(Color.WHITE, 2); c.drawOval(new RectF(x - 8, y - 5, x + 7, y + 5), paint); c.drawArc(new RectF(x + 4, y - 3, x + 11, y + 4), -80, 180, false, paint); }
        else if (icon == 3) text(c, "✓", x, y + 6, 16, Color.WHITE, Paint.Align.CENTER, true);
        else if (icon == 4) { path.reset(); path.moveTo(x - 6, y - 8); path.lineTo(x + 6, y - 5); path.lineTo(x + 4, y + 2); path.lineTo(x - 5, y + 1); path.lineTo(x - 5, y + 8); path.lineTo(x - 8, y + 8); path.lineTo(x - 8, y - 8); path.close(); c.drawPath(path, paint); }
        else { stroke(Color.WHITE, 3); c.drawArc(new RectF(x - 9, y - 5, x + 3, y + 4), 210, 160, false, paint); c.drawArc(new RectF(x - 3, y - 4, x + 9, y + 5), 30, 160, false, paint); }
    }

    private void drawHydrationStatus(Canvas canvas) {
        text(canvas, "补水状态", 29, 779, 20, Color.rgb(245, 245, 250), Paint.Align.LEFT, true);
        fill(Color.rgb(23,23,29)); round(canvas, 15, 797, 378, 936, 24);
        String[] labels = {"水分充足", "水分不足", "严重缺水"}; int[] values = hydrationCounts();
        int[] colors = {Color.rgb(64,148,211), Color.rgb(210,162,70), Color.rgb(186,94,94)}; float[] cx = {82,197,312};
        // The columns sit at x 82, 197 and 312. Each draws a colored disc with a symbol, then the
        // count from hydrationCounts, then its label.
        for (int i=0;i<3;i++) { fill(colors[i]); canvas.drawCircle(cx[i], 840, 20, paint); text(canvas, i == 0 ? "☺" : i == 1 ? "•" : "☹", cx[i], 848, 20, Color.rgb(16,28,40), Paint.Align.CENTER, true); text(canvas, String.valueOf(values[i]), cx[i], 887, 23, Color.rgb(245,245,250), Paint.Align.CENTER, true); text(canvas, labels[i], cx[i], 909, 12, Color.rgb(163,163,174), Paint.Align.CENTER, true); }
    }

    /**
     * Example: 6000 ml over 3 observed days gives 2000. With no observed days the average is 0
     * instead of a division by zero.
     */
    private int averageAmount() { return observedDays == 0 ? 0 : totalAmount() / observedDays; }
    private int totalAmount() { int s=0; for(int v:dailyAmounts)s+=v; return s; }
    private int totalCount() { return totalDrinkCount; }
    private int achievedDays() { int c=0; for(int v:dailyAmounts) if(v>=dailyGoalMl) c++; return c; }
    /**
     * Counts consecutive days at or above the goal among observed days, resetting on a miss. With
     * goal 2000 and days 2100, 2500, 900, 2000, 2200 the runs are 2 and 2, so the result is 2.
     */
    private int longestStreak() { int best=0, cur=0; for(int i=0;i<Math.min(observedDays,dailyAmounts.length);i++) { if(dailyAmounts[i]>=dailyGoalMl) cur++; else cur=0; best=Math.max(best,cur); } return best; }
    /**
     * Buckets each observed day by goal share, with half the goal taken by integer division. With
     * goal 2400, 2400 and up is sufficient, 1200..2399 is low and under 1200 is severe. The three
     * counts sum to min(observedDays, length).
     */
    private int[] hydrationCounts() { int[] c=new int[3]; for(int i=0;i<Math.min(observedDays,dailyAmounts.length);i++) { if(dailyAmounts[i]>=dailyGoalMl) c[0]++; else if(dailyAmounts[i]>=dailyGoalMl/2) c[1]++; else c[2]++; } return c; }
    /**
     * Steps back DAY_OF_WEEK minus 1 days, so a Thursday (5) moves back 4 to Sunday. The anchor's
     * time of day carries through.
     */
    private Calendar startOfWeek() { Calendar c = (Calendar) weekAnchor.clone(); c.setFirstDayOfWeek(Calendar.SUNDAY); c.add(Calendar.DAY_OF_MONTH, -(c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY)); return c; }
    /**
     * Works on a clone, so weekAnchor is never changed here. A month starts on day 1 and a year on
     * day 1 of the year.
     */
    private Calendar periodStart() { Calendar c=(Calendar)weekAnchor.clone(); if(period==Period.WEEK) return startOfWeek(); if(period==Period.MONTH) c.set(Calendar.DAY_OF_MONTH,1); else c.set(Calendar.DAY_OF_YEAR,1); return c;}
    /**
     * A week ends 6 days after its Sunday. A month or year ends on its actual last day, so
     * February and leap years get their true length.
     */
    private Calendar periodEnd() { Calendar c=periodStart(); if(period==Period.WEEK) c.add(Calendar.DAY_OF_MONTH,6); else if(period==Period.MONTH) c.set(Calendar.DAY_OF_MONTH,c.getActualMaximum(Calendar.DAY_OF_MONTH)); else c.set(Calendar.DAY_OF_YEAR,c.getActualMaximum(Calendar.DAY_OF_YEAR)); return c;}

    /**
     * Acts only on ACTION_UP but returns true for every action. Consuming ACTION_DOWN is what
     * makes the view receive the later UP.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float scale = getWidth()/(float)DESIGN_WIDTH, x = event.getX()/scale, y = event.getY()/scale;
            if (y>=85&&y<=116) {
                // Taps in the selector band pick a segment by x. Re-tapping the current period
                // only counts as a click.
                Period next=x<136?Period.WEEK:x<257?Period.MONTH:Period.YEAR;
                if(next!=period){period=next;if(actionListener!=null)actionListener.onPeriodChanged(period,getWeekAnchor());invalidate();} performClick(); return true;
            }
            if (y>=126&&y<=160) {
                // Arrows move the anchor 7 days for a week, 1 month or 1 year otherwise. Taps
                // between the arrows are consumed without change.
                int field=period==Period.WEEK?Calendar.DAY_OF_MONTH:period==Period.MONTH?Calendar.MONTH:Calendar.YEAR;
                int delta=period==Period.WEEK?7:1;
                // Calendar.add rolls over month and year boundaries. Moving by a month from the
                // 31st lands on the last day of a shorter month.
                if(x<=65)weekAnchor.add(field,-delta);else if(x>=328)weekAnchor.add(field,delta);else return true;
                // Only the anchor moves. The redraw shows the new date range with the old arrays
                // until new data is set.
                if(actionListener!=null)actionListener.onWeekChanged(getWeekAnchor());invalidate();performClick();return true;
            }
            // The hit box matches the header button drawn at 336..380 by 25..69.
            if(x>=336&&y>=25&&x<=380&&y<=69){if(actionListener!=null)actionListener.onShareRequested(getWeekAnchor());performClick();}
        }
        return true;
    }
    /**
     * Runs the standard click handling, such as accessibility events and any click listener, and
     * always reports the click as handled.
     */
    @Override public boolean performClick(){super.performClick();return true;}

    /**
     * Builds week inputs and delegates. The labels are Sunday to Saturday, each bar's goal is
     * goalMl, the per-day counts are summed into one total, and weekAmounts serves as both chart
     * and daily data.
     */
    public void setWeekData(Calendar weekAnchorDate, int[] weekAmounts, int[] weekCounts, int previousWeekAmount, int goalMl) {
        String[] labels={"周日","周一","周二","周三","周四","周五","周六"};
        int[] goals=new int[weekAmounts.length];Arrays.fill(goals,goalMl);
        int total=0;for(int value:weekCounts)total+=value;
        setPeriodData(weekAnchorDate,Period.WEEK,weekAmounts,goals,labels,weekAmounts,total,previousWeekAmount,goalMl);
    }

    /**
     * Clones every array, so later changes by the caller do not reach the view. It floors the
     * count and previous total at 0 and the goal at 1, so a zero day never counts as achieved. The
     * anchor and period must be set before periodStart runs.
     */
    public void setPeriodData(Calendar anchor,Period displayed,int[] chart,int[] goals,String[] labels,
                              int[] daily,int count,int previous,int goalMl) {
        weekAnchor.setTime(anchor.getTime());period=displayed;chartAmounts=chart.clone();
        chartGoals=goals.clone();chartLabels=labels.clone();dailyAmounts=daily.clone();
        totalDrinkCount=Math.max(0,count);previousPeriodTotal=Math.max(0,previous);
        dailyGoalMl=Math.max(1,goalMl);
        Calendar now=Calendar.getInstance();Calendar start=periodStart();observedDays=0;
        // Truncating to midnight makes each day's comparison with now depend on the date alone.
        start.set(Calendar.HOUR_OF_DAY,0);start.set(Calendar.MINUTE,0);start.set(Calendar.SECOND,0);start.set(Calendar.MILLISECOND,0);
        // Day i of the period is start plus i days from midnight, whatever the anchor's time of
        // day, and it counts only if it is not after now, so today always counts. A
        // past period counts every entry, a future one counts none. This count, not the array
        // length, divides the totals and bounds the streak and status loops.
        for(int i=0;i<daily.length;i++){Calendar day=(Calendar)start.clone();day.add(Calendar.DAY_OF_MONTH,i);if(!day.after(now))observedDays++;}
        // Written after observedDays is known, because averageAmount depends on it.
        setContentDescription("饮水趋势，"+(displayed==Period.WEEK?"本周":displayed==Period.MONTH?"本月":"本年")+"平均每天 "+averageAmount()+" 毫升");
        invalidate();
    }

    /**
     * Returns a clone, so callers and listeners cannot move the view's anchor.
     */
    public Calendar getWeekAnchor() { return (Calendar) weekAnchor.clone(); }
    public Period getPeriod() { return period; }
    public void setOnTrendActionListener(OnTrendActionListener listener) { actionListener=listener; }

    private void drawShare(Canvas c,float x,float y){stroke(Color.rgb(222,222,231),2.5f);c.drawLine(x,y+4,x,y-13,paint);c.drawLine(x,y-13,x-6,y-7,paint);c.drawLine(x,y-13,x+6,y-7,paint);path.reset();path.moveTo(x-9,y);path.lineTo(x-9,y+10);path.lineTo(x+9,y+10);path.lineTo(x+9,y);c.drawPath(path,paint);}
    private void drawLock(Canvas c,float x,float y){fill(Color.WHITE);round(c,x-4,y,x+4,y+8,2);stroke(Color.WHITE,1.7f);c.drawArc(new RectF(x-3,y-5,x+3,y+2),180,180,false,paint);}
    /**
     * Three cubic curves form a drop whose tip sits 1.45r above the center and whose rounded
     * bottom bulges below it. The drop sets its own fill color.
     */
    private void drawDrop(Canvas c,float cx,float cy,float r,int color){fill(color);path.reset();path.moveTo(cx,cy-1.45f*r);path.cubicTo(cx-.55f*r,cy-.55f*r,cx-r,cy,cx-r,cy+.45f*r);path.cubicTo(cx-r,cy+1.5f*r,cx+r,cy+1.5f*r,cx+r,cy+.45f*r);path.cubicTo(cx+r,cy,cx+.55f*r,cy-.55f*r,cx,cy-1.45f*r);path.close();c.drawPath(path,paint);}
    /**
     * Clears the path effect so dashed lines from drawChart do not leak into later fills.
     */
    private void fill(int color){paint.setStyle(Paint.Style.FILL);paint.setColor(color);paint.setPathEffect(null);}
    private void stroke(int color,float width){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(width);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);paint.setColor(color);paint.setPathEffect(null);}
    private void round(Canvas c,float l,float t,float r,float b,float radius){rect.set(l,t,r,b);c.drawRoundRect(rect,radius,radius,paint);}
    /**
     * Creates the typeface on every call, replacing the one set in the constructor.
     */
    private void text(Canvas c,String value,float x,float y,float size,int color,Paint.Align align,boolean bold){paint.setStyle(Paint.Style.FILL);paint.setColor(color);paint.setTextSize(size);paint.setTextAlign(align);paint.setTypeface(Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL));c.drawText(value,x,y,paint);}
}
