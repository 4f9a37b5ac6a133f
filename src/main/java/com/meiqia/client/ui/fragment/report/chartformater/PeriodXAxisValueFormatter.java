/*
 * Turns x-axis labels written as yyyyMMdd dates into month-day text: "20160305" parses to March 5
 * and is shown as "3-5", with neither part zero-padded.
 */
package com.meiqia.client.ui.fragment.report.chartformater;

import com.github.mikephil.charting.formatter.XAxisValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class PeriodXAxisValueFormatter implements  XAxisValueFormatter {


    private  SimpleDateFormat mDateFormater = new SimpleDateFormat("yyyyMMdd");

    {
        // Runs once per instance, so every parse reads the label as a local date at midnight.
        mDateFormater.setTimeZone(TimeZone.getDefault());
    }

    @Override
    public String getXValue(String original, int index, ViewPortHandler viewPortHandler) {
        // Used when parsing fails, so a label that is not a yyyyMMdd date shows the current month
        // and day instead of failing.
        Date date = Calendar.getInstance().getTime();
        try {
            date = mDateFormater.parse(original);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // getMonth is zero-based, hence the +1; getDate is already the day of the month.
        return (date.getMonth() + 1) + "-" + (date.getDate());
    }
}
