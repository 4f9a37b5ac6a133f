// Stand-in for MPAndroidChart 2.x com.github.mikephil.charting.charts.LineChart: the line's points spread
// evenly over the x labels, joined straight or by a cubic curve, optionally filled beneath with the fill
// drawable (else the fill colour), with circles and values when asked.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.text.DecimalFormat;
import java.util.List;

public class LineChart extends BarLineChartBase {

    private LineData mData;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        mData = data;
    }

    public LineData getData() {
        return mData;
    }

    @Override
    protected List<String> getXVals() {
        return mData == null ? null : mData.getXVals();
    }

    @Override
    protected List<? extends Entry> getEntries() {
        return mData.getDataSet().getYVals();
    }

    @Override
    protected float getXPosition(int index, int count, RectF content) {
        return count < 2 ? content.centerX() : content.left + index * content.width() / (count - 1);
    }

    @Override
    protected void drawData(Canvas canvas, RectF content, float yMin, float yMax) {
        LineDataSet set = mData.getDataSet();
        List<Entry> entries = set.getYVals();
        if (!set.isVisible() || entries.isEmpty()) {
            return;
        }
        int count = mData.getXVals().size();
        PointF[] points = new PointF[entries.size()];
        for (int i = 0; i < points.length; i++) {
            Entry entry = entries.get(i);
            points[i] = new PointF(getXPosition(entry.getXIndex(), count, content),
                    yPosition(entry.getVal(), content, yMin, yMax));
        }
        Path line = new Path();
        line.moveTo(points[0].x, points[0].y);
        float intensity = set.getCubicIntensity();
        for (int i = 1; i < points.length; i++) {
            PointF cur = points[i];
            PointF prev = points[i - 1];
            if (set.isDrawCubicEnabled()) {
                PointF before = points[Math.max(i - 2, 0)];
                PointF next = points[Math.min(i + 1, points.length - 1)];
                line.cubicTo(prev.x + (cur.x - before.x) * intensity, prev.y + (cur.y - before.y) * intensity,
                        cur.x - (next.x - prev.x) * intensity, cur.y - (next.y - prev.y) * intensity, cur.x, cur.y);
            } else {
                line.lineTo(cur.x, cur.y);
            }
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            fill.lineTo(points[points.length - 1].x, content.bottom);
            fill.lineTo(points[0].x, content.bottom);
            fill.close();
            if (set.getFillDrawable() != null) {
                canvas.save();
                canvas.clipPath(fill);
                set.getFillDrawable().setBounds((int) content.left, (int) content.top,
                        (int) content.right, (int) content.bottom);
                set.getFillDrawable().draw(canvas);
                canvas.restore();
            } else {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getFillColor());
                mPaint.setAlpha(85);
                canvas.drawPath(fill, mPaint);
            }
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(set.getLineWidth()));
        mPaint.setColor(set.getColor());
        canvas.drawPath(line, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        DecimalFormat format = new DecimalFormat("#,##0.0");
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < points.length; i++) {
            if (set.isDrawCirclesEnabled()) {
                // These are plain filled dots in the line's colour, while the library by default
                // draws circles in the set's circle colours with a hole in each.
                canvas.drawCircle(points[i].x, points[i].y, dp(4f), mPaint);
            }
            // These values take the line's colour and the x axis' text size left on the paint,
            // while the library draws them with the set's value text colour and size, black by
            // default.
            if (set.isDrawValuesEnabled()) {
                canvas.drawText(format.format(entries.get(i).getVal()), points[i].x, points[i].y - dp(6f), mPaint);
            }
        }
    }
}
