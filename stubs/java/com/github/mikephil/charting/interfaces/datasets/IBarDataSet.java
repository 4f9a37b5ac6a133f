// Stand-in for MPAndroidChart 2.x com.github.mikephil.charting.interfaces.datasets.IBarDataSet: the
// element type of BarData's set list; BarDataSet is the one implementation.
package com.github.mikephil.charting.interfaces.datasets;

public interface IBarDataSet {
}
