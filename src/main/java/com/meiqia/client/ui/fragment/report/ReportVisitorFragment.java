/*
 * Shows visitor statistics for a report time range chosen elsewhere: fetchDataFromServer turns
 * FragmentEnterpriseReport.sTimeType (and a custom TimeDesc when one is given) into begin and end
 * request strings, then asks the presenter for data. The presenter answers through
 * showVisitorStats, which sends the list either to parseDayData (one chart point per list entry)
 * or to parsePeriodData (one chart point per day). Both sum three counters into the text views and
 * either draw the line chart or show the empty view. initView must run before processLogic,
 * because fetching writes to mTimeText and parsing draws into mAllChart.
 */
package com.meiqia.client.ui.fragment.report;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.Utils;
import com.meiqia.client.R;
import com.meiqia.client.constant.Constants;
import com.meiqia.client.model.ReportVisitDay;
import com.meiqia.client.model.TimeDesc;
import com.meiqia.client.network.model.StatsVisit;
import com.meiqia.client.presenter.ReportVisitorPresenter;
import com.meiqia.client.presenter.impl.ReportVisitorPresenterImpl;
import com.meiqia.client.ui.fragment.FragmentEnterpriseReport;
import com.meiqia.client.ui.fragment.report.chartformater.DayXAxisValueFormatter;
import com.meiqia.client.ui.fragment.report.chartformater.PeriodXAxisValueFormatter;
import com.meiqia.client.utils.SharedPref;
import com.meiqia.client.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 描述:访客数据统计reportVisitFragment
 */
public class ReportVisitorFragment extends BaseReportFragment implements ReportVisitorPresenter.View {
    /**
     * Totals shown here are sums over the sliced entries only, not over every entry the presenter
     * returns.
     */
    private TextView mVisitorCntTv;
    private TextView mVisitCntTv;
    private TextView mVisitPageCntTv;
    private LineChart mAllChart;
    private Typeface mTypeface;
    private TextView mTimeText;
    /**
     * Request bounds built by TimeUtils.parseRequestTimeParam; they keep their previous values
     * whenever a fetch matches no branch that sets them.
     */
    private String mBegin;
    private String mEnd;
    private View mEmptyView;
    /**
     * Read once in processLogic and sent with every visitor stats request.
     */
    private String mBrowserId;
    private ReportVisitorPresenterImpl mPresenter;
    /**
     * Last range from onTimeSelected; showVisitorStats reads it in mode 5 to choose between day
     * and period parsing.
     */
    private TimeDesc customTimeDesc;

    public static ReportVisitorFragment newInstance() {
        ReportVisitorFragment fragment = new ReportVisitorFragment();
        return fragment;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_report_visitor);
        mEmptyView = getViewById(R.id.empty_view);
        mVisitorCntTv = (TextView) getViewById(R.id.visitor_cnt_text);
        mVisitCntTv = (TextView) getViewById(R.id.visit_cnt_text);
        mVisitPageCntTv = (TextView) getViewById(R.id.visit_page_cnt_text);

        mAllChart = (LineChart) getViewById(R.id.all_visitor_chart);
        // Dragging and scaling are off and the legend is hidden, so the dataset label set in
        // generateLineData never appears.
        mAllChart.setDescription("");
        mAllChart.setDrawGridBackground(false);
        mAllChart.setDragEnabled(false);
        mAllChart.setScaleEnabled(false);
        mAllChart.getLegend().setEnabled(false);
        // Used only for the right-axis labels in initVisitorLineChart.
        mTypeface = Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Regular.ttf");

        mTimeText = (TextView) getViewById(R.id.report_time_text);
    }

    @Override
    protected void setListener() {
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        mBrowserId = SharedPref.getInstance().getBrowserId();
        // The presenter must exist before the first fetch, because fetchDataFromServer calls it
        // directly.
        mPresenter = new ReportVisitorPresenterImpl(mMeiqiaApi, this, this);
        // Null time is passed, so if sTimeType is already 5 on first load no bounds are set and
        // the request goes out with null begin and end.
        fetchDataFromServer(null);
    }

    @Override
    public void onTimeSelected(TimeDesc timeDesc) {
        // Stored before fetching because the presenter's callback reads it later to pick the
        // parsing mode.
        customTimeDesc = timeDesc;
        fetchDataFromServer(timeDesc);
    }


    @Override
    public void showVisitorStats(List<ReportVisitDay> visitorData) {
        // Modes 1 and 2 (today, yesterday) plot one point per list entry, modes 3 and 4 (7 and 30
        // days) plot one point per day, and any other value leaves the screen unchanged.
        switch (FragmentEnterpriseReport.sTimeType) {
            case 1:
            case 2:
                parseDayData(visitorData);
                break;
            case 3:
            case 4:
                parsePeriodData(visitorData);
                break;
            case 5:
                // A custom range starting at or before yesterday's midnight is plotted per day; a
                // range starting later, or a missing range, is plotted per entry like today.
                if (customTimeDesc != null && customTimeDesc.getBeginTimeInMills() <= TimeUtils.getYestodayZeroTime()) {
                    parsePeriodData(visitorData);
                } else {
                    parseDayData(visitorData);
                }
                break;
        }
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void showError(String errorMsg) {

    }

    private void fetchDataFromServer(TimeDesc timeDesc) {
        // Each branch sets the request bounds and the date caption; modes 3 and 4 both end at the
        // end of today.
        switch (FragmentEnterpriseReport.sTimeType) {
            case 1:
                mBegin = TimeUtils.parseRequestTimeParam(TimeUtils.getTodayZeroTime());
                mEnd = TimeUtils.parseRequestTimeParam(TimeUtils.getTodayEndTime());
                mTimeText.setText("报表日期: 今天");
                break;
            case 2:
                mBegin = TimeUtils.parseRequestTimeParam(TimeUtils.getYestodayBeginTime());
                mEnd = TimeUtils.parseRequestTimeParam(TimeUtils.getTodayZeroTime());
                mTimeText.setText("报表日期: 昨天");
                break;
            case 3:
                long style_7days_beginTime = TimeUtils.get7DaysAgoZeroTime();
                mBegin = TimeUtils.parseRequestTimeParam(style_7days_beginTime);
                long style_7days_endTime = TimeUtils.getTodayEndTime();
                mEnd = TimeUtils.parseRequestTimeParam(style_7days_endTime);
                mTimeText.setText("报表日期：" + TimeUtils.parseShowTime(style_7days_beginTime) + " - " + TimeUtils.parseShowTime(style_7days_endTime));
                break;
            case 4:
                long style_30days_begintime = TimeUtils.get30DaysAgoZeroTime();
                mBegin = TimeUtils.parseRequestTimeParam(style_30days_begintime);
                long style_30days_endtime = TimeUtils.getTodayEndTime();
                mEnd = TimeUtils.parseRequestTimeParam(style_30days_endtime);
                mTimeText.setText("报表日期：" + TimeUtils.parseShowTime(style_30days_begintime) + " - " + TimeUtils.parseShowTime(style_30days_endtime));
                break;
            case 5:
                // With no TimeDesc, mode 5 keeps the previous bounds and caption, but the request
                // below is still sent.
                if (timeDesc != null) {
                    mBegin = TimeUtils.parseRequestTimeParam(timeDesc.getBeginTimeInMills());
                    mEnd = TimeUtils.parseRequestTimeParam(timeDesc.getEndTimeInMills());
                    mTimeText.setText("报表日期：" + timeDesc.getBeginTime() + " - " + timeDesc.getEndTime());
                }
                break;
        }
        mPresenter.getVisitorStats(mBegin, mEnd, mBrowserId);
    }


    /**
     * Builds one y value per day, equal to that day's visit_cnt summed over its sliced entries,
     * with the day's getTime() as the x label.
     */
    private void parsePeriodData(List<ReportVisitDay> visitDayList) {
        ArrayList<Integer> yValues = new ArrayList<>();
        ArrayList<String> xValues = new ArrayList<String>();
        ArrayList<StatsVisit> statsVisits = new ArrayList<>();
        int keySize = visitDayList.size();
        List<StatsVisit> statsVisitList;
        for (int i = 0; i < keySize; i++) {
            ReportVisitDay reportVisitDay = visitDayList.get(i);
            List<StatsVisit> visitData = reportVisitDay.getVisitList();
            // The first day contributes entries from index 16 to the end, the last day entries 0
            // to 16, and middle days all entries. The first list needs at least 16 entries and the
            // last at least 17, or subList throws. With a single day, only the first branch runs.
            if (i == 0) {
                statsVisitList = visitData.subList(16, visitData.size());
                yValues.add(computeVisitListTotaVisitCnt(statsVisitList));
                statsVisits.addAll(statsVisitList);
            } else if (i == keySize - 1) {
                statsVisitList = visitData.subList(0, 17);
                yValues.add(computeVisitListTotaVisitCnt(statsVisitList));
                statsVisits.addAll(statsVisitList);
            } else {
                yValues.add(computeVisitListTotaVisitCnt(visitData));
                statsVisits.addAll(visitData);
            }

            xValues.add(reportVisitDay.getTime());
        }
        int visit_cnt = 0;
        int visit_page_cnt = 0;
        int visitor_cnt = 0;
        for (StatsVisit statsVisit : statsVisits) {
            visit_cnt += statsVisit.getVisit_cnt();
            visit_page_cnt += statsVisit.getVisit_page_cnt();
            visitor_cnt += statsVisit.getVisitor_cnt();
        }
        // When all three sums are zero, only the empty view changes, so the text views and chart
        // keep whatever they last showed.
        if (visit_cnt + visit_page_cnt + visitor_cnt == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mVisitCntTv.setText("" + visit_cnt);
            mVisitPageCntTv.setText("" + visit_page_cnt);
            mVisitorCntTv.setText("" + visitor_cnt);
            initVisitorLineChart(yValues, xValues, false);
        }
    }

    /**
     * Sums only visit_cnt; page and visitor counts are not part of the chart values.
     */
    private int computeVisitListTotaVisitCnt(List<StatsVisit> visitData) {
        int totalCnt = 0;
        for (StatsVisit statsVisit : visitData) {
            totalCnt += statsVisit.getVisit_cnt();
        }
        return totalCnt;
    }

    private void parseDayData(List<ReportVisitDay> visitDayList) {
        ArrayList<Integer> yValues = new ArrayList<>();
        // Fixed hour labels; generateLineData reads one label per y value, so this array must be
        // at least as long as the combined slices.
        List<String> xValues = Arrays.asList(Constants.EIGHT_TIMEZON_HOURS_SHOW);
        ArrayList<StatsVisit> statsVisits = new ArrayList<>();
        int keySize = visitDayList.size();
        List<StatsVisit> statsVisitList;
        for (int i = 0; i < keySize; i++) {
            ReportVisitDay reportConversationDay = visitDayList.get(i);
            List<StatsVisit> visitData = reportConversationDay.getVisitList();
            // Same slicing as parsePeriodData, but every kept entry becomes its own point. For
            // example, with two days of 24 entries each, the first gives 8 points (16–23) and the
            // last 17 (0–16), making 25 points.
            if (i == 0) {
                statsVisitList = visitData.subList(16, visitData.size());
                yValues.addAll(generateDayYValues(statsVisitList));
                statsVisits.addAll(statsVisitList);
            } else if (i == keySize - 1) {
                statsVisitList = visitData.subList(0, 17);
                yValues.addAll(generateDayYValues(statsVisitList));
                statsVisits.addAll(statsVisitList);
            } else {
                yValues.addAll(generateDayYValues(visitData));
                statsVisits.addAll(visitData);
            }
        }
        int visit_cnt = 0;
        int visit_page_cnt = 0;
        int visitor_cnt = 0;
        for (StatsVisit statsVisit : statsVisits) {
            visit_cnt += statsVisit.getVisit_cnt();
            visit_page_cnt += statsVisit.getVisit_page_cnt();
            visitor_cnt += statsVisit.getVisitor_cnt();
        }
        if (visit_cnt + visit_page_cnt + visitor_cnt == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mVisitCntTv.setText("" + visit_cnt);
            mVisitPageCntTv.setText("" + visit_page_cnt);
            mVisitorCntTv.setText("" + visitor_cnt);
            initVisitorLineChart(yValues, xValues, true);
        }
    }

    /**
     * One y value per entry, in list order, taken from visit_cnt.
     */
    private List<Integer> generateDayYValues(List<StatsVisit> dataList) {
        List<Integer> yValues = new ArrayList<>();
        for (StatsVisit visitVisitor : dataList) {
            yValues.add(visitVisitor.getVisit_cnt());
        }
        return yValues;
    }

    private void initVisitorLineChart(List<Integer> stats, List<String> dates, boolean isDay) {
        int maxY = 0;
        int listCount = stats.size();
        for (int i = 0; i < listCount; i++) {
            int conv_cnt = stats.get(i);
            if (conv_cnt > maxY) {
                maxY = (int) Math.ceil(conv_cnt);
            }
        }
        // Values are labelled on the right axis, drawn inside the chart, and the left axis is
        // hidden.
        YAxis axisRight = mAllChart.getAxisRight();
        axisRight.setTypeface(mTypeface);
        axisRight.setTextSize(11f);
        axisRight.setTextColor(getResources().getColor(R.color.linechat_value_text));
        axisRight.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        axisRight.setDrawGridLines(false);
        axisRight.setAxisLineColor(Color.WHITE);
        // A zero floor keeps an all-small series from being drawn with a raised baseline.
        axisRight.setAxisMinValue(0f);
        mAllChart.getAxisLeft().setEnabled(false);
        mAllChart.setData(generateLineData(stats, dates, isDay));
        mAllChart.invalidate();
    }

    /**
     * Pairs stats.get(i) with dates.get(i) for each index, so dates must have at least as many
     * items as stats. isDay picks the x-axis formatter and label spacing.
     */
    protected LineData generateLineData(List<Integer> stats, List<String> dates, boolean isDay) {
        ArrayList<Entry> yVals = new ArrayList<Entry>();
        List<String> xVals = new ArrayList<>();

        int count = stats.size();

        for (int i = 0; i < count; i++) {
            int conv_cnt = stats.get(i);
            // Point i sits at x index i, so its label is xVals.get(i).
            yVals.add(new Entry(conv_cnt, i));
            xVals.add(dates.get(i));
        }

        LineDataSet lineDataSet = new LineDataSet(yVals, "test");
        lineDataSet.setDrawCircles(false);
        lineDataSet.setColor(ColorTemplate.VORDIPLOM_COLORS[0]);
        lineDataSet.setDrawCubic(true);
        lineDataSet.setCubicIntensity(0.2f);
        lineDataSet.setDrawFilled(true);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setLineWidth(1f);
        lineDataSet.setColor(Color.WHITE);
        lineDataSet.setDrawHorizontalHighlightIndicator(false);
        lineDataSet.setHighlightEnabled(false);
        lineDataSet.setDrawValues(false);

        // Gradient fill drawable on API 18 and above; older versions get a plain black fill.
        if (Utils.getSDKInt() >= 18) {
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.fade_red);
            lineDataSet.setFillDrawable(drawable);
        } else {
            lineDataSet.setFillColor(Color.BLACK);
        }

        XAxis xAxis = mAllChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        if (!isDay) {
            // Period mode leaves no gap between labels so every day can be labelled; day mode
            // spaces them by 4.
            xAxis.setSpaceBetweenLabels(0);
            xAxis.setValueFormatter(new PeriodXAxisValueFormatter());
        } else {
            xAxis.setSpaceBetweenLabels(4);
            xAxis.setValueFormatter(new DayXAxisValueFormatter());
        }
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setTextSize(11f);
        xAxis.setTextColor(getResources().getColor(R.color.linechat_value_text));


        // create a data object with the datasets
        LineData d = new LineData(xVals, lineDataSet);
        return d;
    }
}
