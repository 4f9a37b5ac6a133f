// Stand-in for MPAndroidChart 2.x com.github.mikephil.charting.components.Legend: the code only turns it
// off, and this stand-in draws no legend.
package com.github.mikephil.charting.components;

public class Legend {

    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
