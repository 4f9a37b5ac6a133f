// Stand-in for MPAndroidChart 2.x com.github.mikephil.charting.components.YAxis: a value axis on one side,
// its labels outside or inside the chart, its lowest value from the data or set.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum YAxisLabelPosition {
        OUTSIDE_CHART, INSIDE_CHART
    }

    private boolean mEnabled = true;
    private YAxisLabelPosition mPosition = YAxisLabelPosition.OUTSIDE_CHART;
    private boolean mCustomAxisMin;
    private float mAxisMinValue;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setPosition(YAxisLabelPosition position) {
        mPosition = position;
    }

    public YAxisLabelPosition getLabelPosition() {
        return mPosition;
    }

    public void setAxisMinValue(float min) {
        mCustomAxisMin = true;
        mAxisMinValue = min;
    }

    /** The set lowest value, else the data's lowest one or 0, whichever is less. */
    public float getAxisMinimum(float dataMin) {
        return mCustomAxisMin ? mAxisMinValue : Math.min(0f, dataMin);
    }
}
