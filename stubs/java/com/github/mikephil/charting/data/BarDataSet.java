// Stand-in for BarDataSet of MPAndroidChart 2.x with the fork's setShaderColors: one set of bars with a
// gradient per bar, the gap share of each slot and the formatter of the values drawn over the bars.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet implements IBarDataSet {

    private final List<BarEntry> mYVals;
    private float mBarSpacePercent = 15f;
    private List<ShaderColor> mShaderColors = new ArrayList<>();
    // bars here answer no touch, so there is nothing to highlight
    private boolean mHighlightEnabled = true;
    private ValueFormatter mValueFormatter;

    // the label names the set in a legend, which this stand-in does not draw
    public BarDataSet(List<BarEntry> yVals, String label) {
        mYVals = yVals;
    }

    public List<BarEntry> getYVals() {
        return mYVals;
    }

    public void setBarSpacePercent(float percent) {
        mBarSpacePercent = percent;
    }

    public float getBarSpacePercent() {
        return mBarSpacePercent;
    }

    public void setShaderColors(List<ShaderColor> shaderColors) {
        mShaderColors = shaderColors;
    }

    public List<ShaderColor> getShaderColors() {
        return mShaderColors;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return mValueFormatter;
    }
}
