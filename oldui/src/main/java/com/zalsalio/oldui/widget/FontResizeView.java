/*
 * Draws a track with three evenly spaced ticks and a round slider, and turns touches into a grade
 * from 1 to 3. During a gesture the circle follows the finger, clamped to the end ticks. On
 * release or cancel it snaps to the nearest tick and reports font size 14 + grade to the listener.
 * setSliderGrade moves the slider without notifying the listener.
 */
package com.zalsalio.oldui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 字体大小滑块：a finger moves the slider along three grades; on release it settles on the
 * nearest grade and reports that grade's font size, 15, 16 or 17.
 */
public class FontResizeView extends View {
    private static final int GRADES = 3;
    private static final float FIRST_FONT_SIZE = 15;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 12dp in pixels. Besides the circle, it sets the inset of the end ticks, the stroke width,
     * the tick length and the preferred height of four radii.
     */
    private final float radius;
    private int grade = 1;
    /**
     * Where the finger holds the slider, or -1 when it rests on its grade.
     */
    private float sliderX = -1;
    private OnFontChangeListener onFontChangeListener;

    public FontResizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 12 * getResources().getDisplayMetrics().density;
    }

    /**
     * Places the slider on a grade from 1 to 3 without reporting it.
     */
    public void setSliderGrade(int grade) {
        this.grade = Math.max(1, Math.min(GRADES, grade));
        invalidate();
    }

    public void setOnFontChangeListener(OnFontChangeListener onFontChangeListener) {
        this.onFontChangeListener = onFontChangeListener;
    }

    private float gradeX(int grade) {
        // Tick centres span the width less one radius at each end: at width 300 and radius 12,
        // grades 1, 2 and 3 sit at 12, 150 and 288.
        return radius + (getWidth() - 2 * radius) * (grade - 1) / (GRADES - 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (4 * radius), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setColor(Color.parseColor("#757575"));
        paint.setStrokeWidth(radius / 4);
        canvas.drawLine(gradeX(1), y, gradeX(GRADES), y, paint);
        for (int i = 1; i <= GRADES; i++) {
            canvas.drawLine(gradeX(i), y - radius / 2, gradeX(i), y + radius / 2, paint);
        }
        paint.setColor(Color.parseColor("#1565C0"));
        canvas.drawCircle(sliderX < 0 ? gradeX(grade) : sliderX, y, radius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        sliderX = Math.max(gradeX(1), Math.min(gradeX(GRADES), event.getX()));
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Counts tick gaps from the first tick and rounds. At width 300, x = 200 gives 188/138
            // ≈ 1.36, which rounds to 1, so the grade is 2. The earlier clamp keeps the result
            // between 1 and 3.
            grade = Math.round((sliderX - gradeX(1)) / (gradeX(2) - gradeX(1))) + 1;
            sliderX = -1;
            if (onFontChangeListener != null) {
                onFontChangeListener.onFontChange(FIRST_FONT_SIZE + grade - 1);
            }
        }
        invalidate();
        // Consumes every event, ACTION_DOWN included, so the rest of the gesture keeps arriving
        // here.
        return true;
    }

    public interface OnFontChangeListener {
        void onFontChange(float fontSize);
    }
}
