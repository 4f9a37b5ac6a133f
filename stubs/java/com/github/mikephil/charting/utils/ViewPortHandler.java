// Stand-in for MPAndroidChart 2.x com.github.mikephil.charting.utils.ViewPortHandler: the charts hand
// one to the formatters; the code only names the type.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
