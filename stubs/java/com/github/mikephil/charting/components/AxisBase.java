// Stand-in for MPAndroidChart 2.x com.github.mikephil.charting.components.AxisBase: the look shared by
// XAxis and YAxis (label typeface, size and colour, axis line colour, grid lines).
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

public abstract class AxisBase {

    private Typeface mTypeface;
    private float mTextSize = 10f;
    private int mTextColor = Color.BLACK;
    private int mAxisLineColor = Color.GRAY;
    private boolean mDrawGridLines = true;

    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
    }

    public Typeface getTypeface() {
        return mTypeface;
    }

    /** In dp. */
    public void setTextSize(float size) {
        mTextSize = size;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setAxisLineColor(int color) {
        mAxisLineColor = color;
    }

    public int getAxisLineColor() {
        return mAxisLineColor;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }
}
