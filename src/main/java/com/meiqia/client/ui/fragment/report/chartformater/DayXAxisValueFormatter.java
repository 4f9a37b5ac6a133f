/*
 * Appends the character 点 to each raw x-axis label, so "9" is shown as "9点"; the index and
 * viewport handler are ignored.
 */
package com.meiqia.client.ui.fragment.report.chartformater;

import com.github.mikephil.charting.formatter.XAxisValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class DayXAxisValueFormatter implements  XAxisValueFormatter {
    @Override
    public String getXValue(String original, int index, ViewPortHandler viewPortHandler) {
        return original + "点";
    }
}
