// Stand-in for data.ShaderColor of the MPAndroidChart fork the code used: the two colours of one bar's
// vertical gradient (beginColor at the bar's top, endColor at its base).
package com.github.mikephil.charting.data;

public class ShaderColor {

    private final int mBeginColor;
    private final int mEndColor;

    public ShaderColor(int beginColor, int endColor) {
        mBeginColor = beginColor;
        mEndColor = endColor;
    }

    public int getBeginColor() {
        return mBeginColor;
    }

    public int getEndColor() {
        return mEndColor;
    }
}
