// Stand-in for MPAndroidChart 2.x com.github.mikephil.charting.charts.BarLineChartBase: what BarChart and
// LineChart share. A plain View: it draws the grid background, the y axes, the x labels (through the
// x axis' formatter), the data (by the subclass) and the description, or the no-data text when it has no
// data. It has no touch handling, so the zoom and drag switches are only kept.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.List;

public abstract class BarLineChartBase extends View {

    /**
     * Empty and never updated here, whereas the library's holds the content area and the zoom and
     * drag matrix that formatters can read.
     */
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private String mDescription = "Description";
    /**
     * This default differs from the library's, whose default no-data text is an English sentence.
     */
    private String mNoDataText = "暂无图表数据";
    private boolean mDrawGridBackground = true;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom;
    private boolean mDoubleTapToZoomEnabled = true;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The x labels of the data, null when there is no data. */
    protected abstract List<String> getXVals();

    /** Every value of the data, for the y range. */
    protected abstract List<? extends Entry> getEntries();

    /** The centre of x index i's label. */
    protected abstract float getXPosition(int index, int count, RectF content);

    protected abstract void drawData(Canvas canvas, RectF content, float yMin, float yMax);

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        List<String> xVals = getXVals();
        mPaint.setShader(null);
        mPaint.setStyle(Paint.Style.FILL);
        if (xVals == null) {
            mPaint.setTypeface(null);
            mPaint.setTextSize(dp(12f));
            mPaint.setColor(Color.rgb(247, 189, 51));
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        float dataMin = Float.MAX_VALUE;
        float dataMax = -Float.MAX_VALUE;
        for (Entry entry : getEntries()) {
            dataMin = Math.min(dataMin, entry.getVal());
            dataMax = Math.max(dataMax, entry.getVal());
        }
        if (dataMin > dataMax) {
            dataMin = dataMax = 0f;
        }
        YAxis valueAxis = mAxisLeft.isEnabled() || !mAxisRight.isEnabled() ? mAxisLeft : mAxisRight;
        float yMin = valueAxis.getAxisMinimum(dataMin);
        float yMax = Math.max(dataMax, yMin + 1f);
        yMax += (yMax - yMin) * 0.1f;
        float step = labelStep(yMax - yMin);

        applyText(mXAxis);
        RectF content = new RectF(getPaddingLeft() + dp(5f), getPaddingTop() + dp(15f),
                getWidth() - getPaddingRight() - dp(5f),
                getHeight() - getPaddingBottom() - dp(8f) - mPaint.getFontSpacing());
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (axis.isEnabled() && axis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
                applyText(axis);
                float width = mPaint.measureText(yLabel(yMax, step)) + dp(10f);
                if (axis == mAxisLeft) {
                    content.left += width;
                } else {
                    content.right -= width;
                }
            }
        }
        if (mDrawGridBackground) {
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, mPaint);
        }
        drawYAxis(canvas, mAxisLeft, content, yMin, yMax, step);
        drawYAxis(canvas, mAxisRight, content, yMin, yMax, step);
        drawXAxis(canvas, xVals, content);
        drawData(canvas, content, yMin, yMax);
        if (mDescription != null && mDescription.length() > 0) {
            mPaint.setTypeface(null);
            mPaint.setTextSize(dp(9f));
            mPaint.setColor(Color.BLACK);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, getWidth() - getPaddingRight() - dp(10f),
                    getHeight() - getPaddingBottom() - dp(10f), mPaint);
        }
    }

    protected float yPosition(float value, RectF content, float yMin, float yMax) {
        return content.bottom - (value - yMin) / (yMax - yMin) * content.height();
    }

    private void applyText(AxisBase axis) {
        mPaint.setTypeface(axis.getTypeface());
        mPaint.setTextSize(dp(axis.getTextSize()));
        mPaint.setColor(axis.getTextColor());
    }

    private static float labelStep(float range) {
        double raw = range / 5.0;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double normal = raw / magnitude;
        return (float) ((normal > 5 ? 10 : normal > 2 ? 5 : normal > 1 ? 2 : 1) * magnitude);
    }

    private static String yLabel(float value, float step) {
        return new DecimalFormat(step >= 1f ? "#,##0" : "#,##0.0#").format(value);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, RectF content, float yMin, float yMax, float step) {
        if (!axis.isEnabled()) {
            return;
        }
        boolean left = axis == mAxisLeft;
        boolean inside = axis.getLabelPosition() == YAxis.YAxisLabelPosition.INSIDE_CHART;
        float lineX = left ? content.left : content.right;
        mPaint.setStrokeWidth(dp(1f));
        mPaint.setColor(axis.getAxisLineColor());
        canvas.drawLine(lineX, content.top, lineX, content.bottom, mPaint);
        applyText(axis);
        mPaint.setTextAlign(left == inside ? Paint.Align.LEFT : Paint.Align.RIGHT);
        float textX = left == inside ? lineX + dp(5f) : lineX - dp(5f);
        for (float value = (float) Math.ceil(yMin / step) * step; value <= yMax; value += step) {
            float y = yPosition(value, content, yMin, yMax);
            if (axis.isDrawGridLinesEnabled()) {
                mPaint.setColor(Color.GRAY);
                canvas.drawLine(content.left, y, content.right, y, mPaint);
                mPaint.setColor(axis.getTextColor());
            }
            canvas.drawText(yLabel(value, step), textX, y + mPaint.getTextSize() / 2.5f, mPaint);
        }
    }

    private void drawXAxis(Canvas canvas, List<String> xVals, RectF content) {
        int count = xVals.size();
        String[] labels = new String[count];
        applyText(mXAxis);
        float widest = 0f;
        for (int i = 0; i < count; i++) {
            labels[i] = mXAxis.getValueFormatter() == null ? xVals.get(i)
                    : mXAxis.getValueFormatter().getXValue(xVals.get(i), i, mViewPortHandler);
            widest = Math.max(widest, mPaint.measureText(labels[i]));
        }
        float room = widest + mXAxis.getSpaceBetweenLabels() * mPaint.measureText("h");
        int modulus = Math.max(1, (int) Math.ceil(count * room / Math.max(1f, content.width())));
        if (mXAxis.isDrawAxisLineEnabled()) {
            mPaint.setStrokeWidth(dp(1f));
            mPaint.setColor(mXAxis.getAxisLineColor());
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, mPaint);
        }
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < count; i += modulus) {
            float x = getXPosition(i, count, content);
            if (mXAxis.isDrawGridLinesEnabled()) {
                mPaint.setColor(Color.GRAY);
                canvas.drawLine(x, content.top, x, content.bottom, mPaint);
            }
            float half = mPaint.measureText(labels[i]) / 2f;
            x = Math.max(half, Math.min(getWidth() - half, x));
            mPaint.setColor(mXAxis.getTextColor());
            canvas.drawText(labels[i], x, content.bottom + dp(4f) + mPaint.getTextSize(), mPaint);
        }
    }
}
