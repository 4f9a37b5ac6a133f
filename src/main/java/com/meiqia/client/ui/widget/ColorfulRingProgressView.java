/*
 * Draws a grey full ring and, for a positive percent, a gradient arc over it, going from the
 * online colour to the primary colour. setPercent stores the value and requests a redraw. onDraw
 * recomputes the geometry each time from the current size and padding, so the ring follows any
 * resize.
 */
package com.meiqia.client.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.meiqia.client.R;

/**
 * 环形百分比：灰色圆环上从12点方向顺时针画一段渐变色圆弧，占整圈的 percent%（0-100）。
 */
public class ColorfulRingProgressView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final int mBgColor = Color.rgb(238, 238, 238);
    private final int mFgColorStart;
    private final int mFgColorEnd;
    private final float mStrokeWidth;
    private float mPercent;

    public ColorfulRingProgressView(Context context) {
        this(context, null);
    }

    public ColorfulRingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFgColorStart = ContextCompat.getColor(context, R.color.indicator_online);
        mFgColorEnd = ContextCompat.getColor(context, R.color.colorPrimary);
        mStrokeWidth = 8 * getResources().getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
    }

    public void setPercent(float percent) {
        mPercent = percent;
        invalidate();
    }

    public float getPercent() {
        return mPercent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Half the stroke is taken off each side so the stroke stays inside the view. For a
        // 200×160 content area with a 16 px stroke, the radius is (160−16)/2 = 72, and the outer
        // edge at 80 meets the height exactly.
        float radius = (Math.min(width, height) - mStrokeWidth) / 2;
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // The one paint is reused for the arc, which leaves the gradient shader on it. Without
        // this reset, the grey ring would be painted with the gradient on the next draw.
        mPaint.setShader(null);
        mPaint.setColor(mBgColor);
        canvas.drawArc(mOval, 0, 360, false, mPaint);

        if (mPercent > 0) {
            // The gradient runs clockwise from 12 o'clock, like the arc.
            SweepGradient gradient = new SweepGradient(mOval.centerX(), mOval.centerY(), mFgColorStart, mFgColorEnd);
            Matrix matrix = new Matrix();
            // SweepGradient starts at 3 o'clock. Rotating it by -90° about the centre moves its
            // start to 12 o'clock, where the arc's -90 start angle begins.
            matrix.setRotate(-90, mOval.centerX(), mOval.centerY());
            gradient.setLocalMatrix(matrix);
            mPaint.setShader(gradient);
            // The sweep is percent × 3.6 degrees: 25 gives 90°, and 100 gives the full circle.
            canvas.drawArc(mOval, -90, mPercent * 3.6f, false, mPaint);
        }
    }
}
