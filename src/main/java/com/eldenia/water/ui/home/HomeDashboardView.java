/*
 * Draws a water-intake home screen from a fixed 393 by 820 design, scaled to the view's width, and
 * turns taps on the cup row into listener calls. onMeasure keeps the design's aspect ratio. onDraw
 * scales the canvas once, then paints the header, gauge, cup row and cards in that order. These
 * share one Paint, Path and RectF, so each step sets the style and color it needs before drawing.
 * The setters store the consumed amount, goal, custom cup and reminder state and invalidate, so
 * the next draw shows them. Touches are mapped back into design units with the same scale factor.
 */
package com.eldenia.water.ui.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.eldenia.water.data.WaterRepository;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HomeDashboardView extends View {
    /**
     * All drawing and hit-test coordinates are in these design units. For example, a 1080 px wide
     * view gives a scale of 1080/393 ≈ 2.748 and a measured height of 2253.
     */
    private static final int DESIGN_WIDTH = 393;
    private static final int DESIGN_HEIGHT = 820;

    public interface OnCupActionListener { void onDrinkSelected(int amountMl, String cupName); void onCreateCupRequested(); }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    /**
     * amounts and cupNames are parallel by index for the four preset slots. The "\n" splits a name
     * over two label lines and is removed before the name reaches the listener.
     */
    private final int[] amounts = {350,250,250,180};
    private final String[] cupNames = {"办公室\n水杯","早餐牛奶","咖啡杯","茶杯"};
    /**
     * setDailyGoalMl keeps this at 1 or more, so the progress division in drawGauge and
     * setConsumedMl never divides by zero.
     */
    private int dailyGoalMl = 2400;
    private int consumedMl;
    private OnCupActionListener actionListener;
    private WaterRepository.CustomCup customCup;
    private boolean reminderEnabled;

    public HomeDashboardView(Context c){this(c,null);}
    public HomeDashboardView(Context c, AttributeSet a){super(c,a); paint.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL)); setBackgroundColor(Color.rgb(8,8,14)); setContentDescription("饮水首页，当前饮水量 0 毫升"); setFocusable(true); setClickable(true); setLongClickable(true);}
    /**
     * The parent's width is taken as given and the height is derived from it; resolveSize still
     * lets the parent's height spec cap or replace that height.
     */
    @Override protected void onMeasure(int wms,int hms){int w=MeasureSpec.getSize(wms); int h=Math.round(w/(float)DESIGN_WIDTH*DESIGN_HEIGHT); setMeasuredDimension(w,resolveSize(h,hms));}

    /**
     * The scale is applied once between save and restore, so every helper draws in design units
     * and the next frame starts unscaled.
     */
    @Override protected void onDraw(Canvas c){super.onDraw(c); float s=getWidth()/(float)DESIGN_WIDTH; c.save(); c.scale(s,s);
        drawHeader(c); drawGauge(c); drawQuickCups(c); drawCards(c); c.restore();}

    private void drawHeader(Canvas c){
        // Gives the day number drawn inside the small badge and the weekday name beside it, both
        // formatted in the China locale.
        String day=new SimpleDateFormat("d",Locale.CHINA).format(new Date());
        String date=new SimpleDateFormat("EEEE",Locale.CHINA).format(new Date());
        // The inner rectangle uses the background color over the lighter outer one, so together
        // they draw a 4-unit ring.
        fill(Color.rgb(173,173,181)); round(c,24,31,53,55,9); fill(Color.rgb(8,8,14)); round(c,28,35,49,51,6);
        text(c,day,38.5f,47.2f,12,Color.rgb(185,185,193),Paint.Align.CENTER,true);
        text(c,date,60f,49f,18,Color.rgb(176,176,184),Paint.Align.LEFT,true);
        fill(Color.rgb(26,26,32)); round(c,270,28,372,61,17); stroke(Color.rgb(48,48,56),1); round(c,270,28,372,61,17);
        text(c,"◆",286f,50f,14,Color.rgb(42,169,239),Paint.Align.CENTER,true); text(c,"34%",301f,50f,15,Color.rgb(86,169,238),Paint.Align.LEFT,true); text(c,"优惠",340f,50f,14,Color.rgb(208,167,126),Paint.Align.LEFT,true);
    }

    private void drawGauge(Canvas c){
        float cx=196.5f, cy=265f, r=126f;
        // The track is a 270° arc starting at 135° (lower left) and sweeping clockwise to 45°, on
        // a rectangle centred at (196.5, 265) with a radius of 157.
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeWidth(26); paint.setColor(Color.rgb(39,39,51)); rect.set(39.5f,108,353.5f,422); c.drawArc(rect,135,270,false,paint);
        paint.setStrokeWidth(7); paint.setColor(Color.rgb(34,34,46));
        // Draws 40 ticks (i from 0 to 39) 270/39 degrees apart, so the first sits at 135° and the
        // last at 45°. Each tick runs from radius 126 to 134.
        for(int i=0;i<=39;i++){float a=(float)Math.toRadians(135+i*6.923077f); c.drawLine(cx+(float)Math.cos(a)*r,cy+(float)Math.sin(a)*r,cx+(float)Math.cos(a)*(r+8),cy+(float)Math.sin(a)*(r+8),paint);}
        // progress is clamped to 1, and the lit tick count runs from 7 to 39. For example, 600 of
        // 2400 ml gives 0.25 × 39 = 9.75, so 10 ticks. 150 ml gives 2.44, which rounds to 2, then
        // the floor raises it to 7.
        float progress=Math.min(1f,(float)consumedMl/dailyGoalMl); paint.setColor(Color.rgb(32,213,207)); int active=consumedMl==0?7:Math.max(7,Math.round(progress*39));
        for(int i=0;i<active;i++){float a=(float)Math.toRadians(135+i*6.923077f); c.drawLine(cx+(float)Math.cos(a)*r,cy+(float)Math.sin(a)*r,cx+(float)Math.cos(a)*(r+8),cy+(float)Math.sin(a)*(r+8),paint);}
        // Builds a drop shape from three cubic curves meeting at the top point (196.5, 174) and
        // fills it.
        paint.setStyle(Paint.Style.FILL); path.reset(); path.moveTo(196.5f,174); path.cubicTo(188.5f,188,174.5f,204,174.5f,218); path.cubicTo(174.5f,238,218.5f,238,218.5f,218); path.cubicTo(218.5f,204,204.5f,188,196.5f,174); path.close(); fill(Color.rgb(255,114,88)); c.drawPath(path,paint);
        stroke(Color.rgb(82,42,38),2.2f); c.drawArc(new RectF(185.5f,207,191.5f,213),15,150,false,paint); c.drawArc(new RectF(201.5f,207,207.5f,213),15,150,false,paint); c.drawLine(192.5f,222,200.5f,222,paint);
        // Gives a whole-number percent capped at 100; 600 of 2400 ml shows "25%".
        int pct=Math.min(100, Math.round(progress*100)); text(c,pct+"%",196.5f,292,55,Color.rgb(247,247,252),Paint.Align.CENTER,true); text(c,"水平衡",196.5f,326,20,Color.rgb(202,202,211),Paint.Align.CENTER,true);
        drawBear(c,196.5f,381);
    }

    /**
     * Every part is placed relative to (x, y). The order matters: the white body comes first, then
     * the dark face details, then the blue band and its light stripes on top.
     */
    private void drawBear(Canvas c,float x,float y){fill(Color.rgb(244,247,248));
        c.drawCircle(x-15,y-27,8,paint); c.drawCircle(x+15,y-27,8,paint); c.drawOval(new RectF(x-23,y-29,x+23,y+21),paint); c.drawOval(new RectF(x-28,y+4,x+28,y+45),paint); c.drawOval(new RectF(x-30,y+27,x-5,y+50),paint); c.drawOval(new RectF(x+5,y+27,x+30,y+50),paint); fill(Color.rgb(38,43,52)); c.drawCircle(x-8,y-11,2.3f,paint); c.drawCircle(x+8,y-11,2.3f,paint); c.drawCircle(x,y-4,3.8f,paint); stroke(Color.rgb(38,43,52),1.5f); c.drawArc(new RectF(x-7,y-4,x,y+5),5,110,false,paint); c.drawArc(new RectF(x,y-4,x+7,y+5),65,110,false,paint); fill(Color.rgb(67,155,211)); round(c,x-24,y+7,x+24,y+20,5); round(c,x+7,y+15,x+16,y+41,2); stroke(Color.rgb(145,205,235),1); for(int i=-16;i<=16;i+=8)c.drawLine(x+i,y+8,x+i,y+19,paint);}

    /**
     * Five slots sit 76 units apart. Slot 3 is drawn as a handled cup, slot 4 is the custom slot
     * and the rest are rounded cups. onTouchEvent divides the tapped x by 76 to pick a slot.
     */
    private void drawQuickCups(Canvas c){float[] xs={45,121,197,273,349}; int[] colors={Color.rgb(47,158,225),Color.rgb(167,222,235),Color.rgb(129,93,74),Color.rgb(159,205,75),Color.rgb(69,159,235)};
        // The custom slot shows "+" until a custom cup is set and "✓" after.
        for(int i=0;i<5;i++){float x=xs[i]; fill(colors[i]); if(i==3){c.drawOval(new RectF(x-20,471,x+15,492),paint); stroke(Color.rgb(225,241,191),4); c.drawArc(new RectF(x+7,475,x+27,491),-80,200,false,paint); c.drawOval(new RectF(x-23,490,x+22,497),paint);} else if(i==4){round(c,x-12,467,x+13,498,5); fill(Color.rgb(229,244,252)); text(c,customCup==null?"+":"✓",x,490,19,Color.rgb(64,141,224),Paint.Align.CENTER,true); stroke(Color.rgb(90,168,239),3); c.drawCircle(x+17,495,7,paint);} else {round(c,x-13,469,x+13,499,i==0?6:3); if(i==0){fill(Color.rgb(111,193,240)); path.reset(); path.moveTo(x-11,480); path.lineTo(x+11,478); path.lineTo(x+11,490); path.lineTo(x-11,490); path.close(); c.drawPath(path,paint);}}
            if(i<4){text(c,amounts[i]+"ml",x,521,14,Color.WHITE,Paint.Align.CENTER,true); String[] lines=cupNames[i].split("\\n"); for(int j=0;j<lines.length;j++)text(c,lines[j],x,540+j*18,13,Color.rgb(198,198,207),Paint.Align.CENTER,false);}
            else if(customCup==null){text(c,"创建",x,521,13,Color.WHITE,Paint.Align.CENTER,true); text(c,"新水杯",x,540,13,Color.rgb(198,198,207),Paint.Align.CENTER,false);}
            else {text(c,customCup.amountMl+"ml",x,521,14,Color.WHITE,Paint.Align.CENTER,true); text(c,ellipsize(customCup.name,5),x,540,13,Color.rgb(198,198,207),Paint.Align.CENTER,false);}
        }
    }

    /**
     * The left card shows the consumed amount against the goal, and the right card the reminder
     * state.
     */
    private void drawCards(Canvas c){fill(Color.rgb(23,23,29)); round(c,16,578,191,666,20); round(c,202,578,377,666,20); text(c,"●  水分不足",32,606,15,Color.rgb(205,142,72),Paint.Align.LEFT,true); text(c,consumedMl+"ml",31,637,26,Color.rgb(248,248,252),Paint.Align.LEFT,true); text(c,"目标 "+dailyGoalMl+"ml",31,658,14,Color.rgb(190,190,200),Paint.Align.LEFT,true);
        text(c,"♟  下次提醒",218,606,15,Color.rgb(41,179,231),Paint.Align.LEFT,true); text(c,reminderEnabled?"已开启":"未开启",218,637,25,Color.rgb(248,248,252),Paint.Align.LEFT,true); text(c,reminderEnabled?"约每 2 小时提醒":"在“我的”中开启",218,658,14,Color.rgb(190,190,200),Paint.Align.LEFT,true);
        // The caffeine card draws only fixed "--" values and no stored data.
        fill(Color.rgb(23,23,29)); round(c,16,683,377,789,20); text(c,"◉ 咖啡因",33,713,15,Color.rgb(220,175,114),Paint.Align.LEFT,true); fill(Color.rgb(40,158,228)); round(c,98,694,127,716,5); text(c,"Pro",112.5f,710,11,Color.rgb(6,25,42),Paint.Align.CENTER,true); text(c,"--/--mg",358,713,15,Color.rgb(241,241,246),Paint.Align.RIGHT,true); fill(Color.rgb(47,47,61)); round(c,32,728,361,735,4); text(c,"体内咖啡因 --mg",32,768,13,Color.rgb(174,174,185),Paint.Align.LEFT,true); text(c,"最近摄入 --mg",361,768,13,Color.rgb(174,174,185),Paint.Align.RIGHT,true);}    @Override public boolean onTouchEvent(MotionEvent e){
        // Only ACTION_UP acts. Every other action still returns true, so the view keeps receiving
        // the rest of the gesture.
        if(e.getAction()==MotionEvent.ACTION_UP){
            float s=getWidth()/(float)DESIGN_WIDTH;
            float x=e.getX()/s;
            float y=e.getY()/s;
            // The band from 455 to 565 covers the cup icons and their labels; taps outside it are
            // consumed without effect.
            if(y>=455&&y<=565){
                // The slot index is x/76, clamped to 0..4. For example, x = 200 gives 2 (coffee
                // cup, 250 ml) and x = 380 gives 5, clamped to 4.
                int index=Math.min(4,Math.max(0,(int)(x/76f)));
                if(index<4){if(actionListener!=null)actionListener.onDrinkSelected(amounts[index],cupNames[index].replace("\n",""));performClick();return true;}
                // With no custom cup, any tap on slot 4 requests creation.
                if(customCup==null){if(actionListener!=null)actionListener.onCreateCupRequested();performClick();return true;}
                // If the custom cup was held 600 ms or more between down and up, the listener gets
                // a creation request and a long click fires, instead of a drink.
                if(e.getEventTime()-e.getDownTime()>=600){if(actionListener!=null)actionListener.onCreateCupRequested();performLongClick();return true;}
                if(actionListener!=null)actionListener.onDrinkSelected(customCup.amountMl,customCup.name);
                performClick();
            }
        }
        return true;
    }
    @Override public boolean performClick(){super.performClick();return true;}
    @Override public boolean performLongClick(){super.performLongClick();return true;}
    public void setOnCupActionListener(OnCupActionListener listener){actionListener=listener;}
    /**
     * null and negative amounts become 0. The spoken percent is capped at 100, so 3000 of 2400 ml
     * reads as 100 rather than 125.
     */
    public void setConsumedMl(Integer amountMl){consumedMl=amountMl==null?0:Math.max(0,amountMl);setContentDescription(String.format(Locale.CHINA,"饮水首页，当前饮水量 %d 毫升，完成 %d%%",consumedMl,Math.min(100,Math.round((float)consumedMl/dailyGoalMl*100f)))); invalidate();}
    public void setCustomCup(WaterRepository.CustomCup cup){customCup=cup;invalidate();}
    /**
     * null falls back to 2400 and values below 1 become 1. Calling setConsumedMl again rebuilds
     * the description with the new goal and triggers the redraw.
     */
    public void setDailyGoalMl(Integer goalMl){dailyGoalMl=goalMl==null?2400:Math.max(1,goalMl);setConsumedMl(consumedMl);}
    /**
     * null counts as off.
     */
    public void setReminderEnabled(Boolean enabled){reminderEnabled=Boolean.TRUE.equals(enabled);invalidate();}
    /**
     * The result keeps max characters in all: max-1 of the text plus "…". For example, "abcdefg"
     * with 5 gives "abcd…".
     */
    private String ellipsize(String text,int max){return text!=null&&text.length()>max?text.substring(0,max-1)+"…":text;}
    private void fill(int color){paint.setStyle(Paint.Style.FILL); paint.setColor(color);}
    private void stroke(int color,float width){paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(width); paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(color);}
    private void round(Canvas c,float l,float t,float r,float b,float radius){rect.set(l,t,r,b); c.drawRoundRect(rect,radius,radius,paint);}
    /**
     * Sets the typeface on every call, which replaces the one set in the constructor.
     */
    private void text(Canvas c,String value,float x,float y,float size,int color,Paint.Align align,boolean bold){paint.setStyle(Paint.Style.FILL); paint.setColor(color); paint.setTextSize(size); paint.setTextAlign(align); paint.setTypeface(Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL)); c.drawText(value,x,y,paint);}
}
