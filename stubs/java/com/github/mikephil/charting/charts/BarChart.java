// Stand-in for MPAndroidChart 2.x com.github.mikephil.charting.charts.BarChart with the fork's gradient
// bars: one slot per x label, each bar filled with its ShaderColor gradient (else one plain colour), its
// value drawn over or inside its top through the set's ValueFormatter.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ShaderColor;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarChart extends BarLineChartBase {

    private BarData mData;
    private boolean mDrawBarShadow;
    private boolean mDrawValueAboveBar = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stores the data, null included; the library's setData ignores null and recomputes the
     * value range and formatter from the data.
     */
    public void setData(BarData data) {
        mData = data;
    }

    public BarData getData() {
        return mData;
    }

    public void clear() {
        mData = null;
        invalidate();
    }

    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    @Override
    protected List<String> getXVals() {
        return mData == null ? null : mData.getXVals();
    }

    @Override
    protected List<? extends Entry> getEntries() {
        List<BarEntry> entries = new ArrayList<>();
        for (IBarDataSet set : mData.getDataSets()) {
            entries.addAll(((BarDataSet) set).getYVals());
        }
        return entries;
    }

    @Override
    protected float getXPosition(int index, int count, RectF content) {
        return content.left + (index + 0.5f) * content.width() / count;
    }

    @Override
    protected void drawData(Canvas canvas, RectF content, float yMin, float yMax) {
        List<IBarDataSet> sets = mData.getDataSets();
        float slot = content.width() / Math.max(1, mData.getXVals().size());
        float base = yPosition(Math.max(yMin, Math.min(0f, yMax)), content, yMin, yMax);
        mPaint.setTypeface(mData.getValueTypeface());
        mPaint.setTextSize(dp(mData.getValueTextSize()));
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int d = 0; d < sets.size(); d++) {
            BarDataSet set = (BarDataSet) sets.get(d);
            float space = slot * set.getBarSpacePercent() / 100f;
            float width = (slot - space) / sets.size();
            List<ShaderColor> colors = set.getShaderColors();
            for (int j = 0; j < set.getYVals().size(); j++) {
                BarEntry entry = set.getYVals().get(j);
                float left = content.left + entry.getXIndex() * slot + space / 2f + d * width;
                float top = yPosition(entry.getVal(), content, yMin, yMax);
                if (mDrawBarShadow) {
                    mPaint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(left, content.top, left + width, content.bottom, mPaint);
                }
                // Without ShaderColors this stub fills one fixed colour and ignores colours set on
                // the data set, which the library would draw.
                if (colors == null || colors.isEmpty()) {
                    mPaint.setColor(Color.rgb(140, 234, 255));
                } else {
                    ShaderColor color = colors.get(j % colors.size());
                    mPaint.setShader(new LinearGradient(0f, top, 0f, base,
                            color.getBeginColor(), color.getEndColor(), Shader.TileMode.CLAMP));
                }
                canvas.drawRect(left, Math.min(top, base), left + width, Math.max(top, base), mPaint);
                mPaint.setShader(null);
                // A set without a formatter prints the raw float, such as "5.0", whereas the
                // library gives such sets its default formatter in setData.
                String text = set.getValueFormatter() == null ? String.valueOf(entry.getVal())
                        : set.getValueFormatter().getFormattedValue(entry.getVal(), entry, d, mViewPortHandler);
                float textY = mDrawValueAboveBar ? top - dp(4f) : top + dp(4f) + mPaint.getTextSize();
                mPaint.setColor(mData.getValueTextColor());
                canvas.drawText(text, left + width / 2f, textY, mPaint);
            }
        }
    }
}
