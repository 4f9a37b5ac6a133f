/*
 * Shows a conversation report: average conversation and wait time, totals of conversations and
 * messages, the share of visits that became conversations, and a line chart of conversation
 * counts. initView binds the views and styles the chart, and processLogic then builds the
 * presenter and makes the first fetch. fetchDataFromServer turns
 * FragmentEnterpriseReport.sTimeType, or a picked TimeDesc, into begin and end request strings and
 * asks the presenter for agent stats and for conversation-and-visit stats; the answers come back
 * through showAgentStats and showConvAndVistorStats. Those two callbacks share isConversationEmpty
 * and isAgentStatsEmpty, so the empty view appears only when both answers of one fetch are empty.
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
import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.constant.Constants;
import com.meiqia.client.model.ReportConversationDay;
import com.meiqia.client.model.ReportVisitDay;
import com.meiqia.client.model.TimeDesc;
import com.meiqia.client.network.model.StatsAgent;
import com.meiqia.client.network.model.StatsConversation;
import com.meiqia.client.network.model.StatsVisit;
import com.meiqia.client.presenter.ReportConversationPresenter;
import com.meiqia.client.presenter.impl.ReportConversationPresenterImpl;
import com.meiqia.client.ui.fragment.FragmentEnterpriseReport;
import com.meiqia.client.ui.fragment.report.chartformater.DayXAxisValueFormatter;
import com.meiqia.client.ui.fragment.report.chartformater.PeriodXAxisValueFormatter;
import com.meiqia.client.ui.widget.ColorfulRingProgressView;
import com.meiqia.client.utils.SharedPref;
import com.meiqia.client.utils.TimeUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as the presenter's view, so results arrive through showAgentStats and
 * showConvAndVistorStats rather than as return values.
 */
public class ReportConversationFragment extends BaseReportFragment implements ReportConversationPresenter.View {
    private TextView mDurationHourTv;
    private TextView mDurationHourHintTv;
    private TextView mDurationMinuteTv;
    private TextView mDurationMinuteHintTv;
    private TextView mDurationSecondTv;
    private TextView mDurationSecondHintTv;
    private TextView mWaitHourTv;
    private TextView mWaitHourHintTv;
    private TextView mWaitMinuteTv;
    private TextView mWaitMinuteHintTv;
    private TextView mWaitnSecondTv;
    private TextView mWaitSecondHintTv;
    private TextView mTimeText;
    private TextView mTotalConCntTv;
    private TextView mTotalMsgCntTv;
    private TextView mEffectPercentTv;
    private ColorfulRingProgressView mEffectPercentChart;
    private LineChart mAllChart;
    private View mEmptyView;
    private Typeface mTypeface;

    /**
     * Begin and end of the requested range, already formatted by TimeUtils.parseRequestTimeParam;
     * set by fetchDataFromServer and sent with both presenter requests.
     */
    private String mBegin;
    private String mEnd;
    /**
     * Read from SharedPref in processLogic and passed along with every request.
     */
    private String mBrowserId;

    private ReportConversationPresenter mPresenter;
    /**
     * Last range chosen through onTimeSelected; showConvAndVistorStats reads its begin time to
     * decide which chart layout to draw for time type 5.
     */
    private TimeDesc customTimeDesc;

    /**
     * Each flag is set by the callback that finds its own data empty, and both are cleared before
     * every fetch so an earlier range cannot trigger the empty view.
     */
    private boolean isConversationEmpty = false;
    private boolean isAgentStatsEmpty = false;

    /**
     * Keeps at most two decimals and drops trailing zeros, so 33.333 prints as 33.33 and 7.5 stays
     * 7.5.
     */
    private DecimalFormat mDecimalFormat = new DecimalFormat("#.##");


    public static ReportConversationFragment newInstance() {
        ReportConversationFragment f = new ReportConversationFragment();
        return f;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_report_conversation);

        mEmptyView = getViewById(R.id.empty_view);
        mDurationHourTv = getViewById(R.id.duration_hour_tv);
        mDurationHourHintTv = getViewById(R.id.duration_hour_hint);
        mDurationMinuteTv = getViewById(R.id.duration_minute_tv);
        mDurationMinuteHintTv = getViewById(R.id.duration_minute_hint);
        mDurationSecondTv = getViewById(R.id.duration_second_tv);
        mDurationSecondHintTv = getViewById(R.id.duration_second_hint);
        mWaitHourTv = getViewById(R.id.wait_hour_tv);
        mWaitHourHintTv = getViewById(R.id.wait_hour_hint);
        mWaitMinuteTv = getViewById(R.id.wait_minute_tv);
        mWaitMinuteHintTv = getViewById(R.id.wait_minute_hint);
        mWaitnSecondTv = getViewById(R.id.wait_second_tv);
        mWaitSecondHintTv = getViewById(R.id.wait_second_hint);
        mTotalConCntTv = getViewById(R.id.conv_cnt_tv);
        mTotalMsgCntTv = getViewById(R.id.msg_cnt_tv);
        mEffectPercentChart = getViewById(R.id.eff_conv_percent_chart);
        mEffectPercentTv = getViewById(R.id.eff_conv_percent_tv);
        mTimeText = getViewById(R.id.report_time_text);

        // The chart is display only: dragging, scaling and the legend are turned off.
        mAllChart = getViewById(R.id.all_conversation_percent_chart);
        mAllChart.setDescription("");
        mAllChart.setDrawGridBackground(false);
        mAllChart.setDragEnabled(false);
        mAllChart.setScaleEnabled(false);
        mAllChart.getLegend().setEnabled(false);

        // Loaded once here and reused for the axis labels each time the chart is rebuilt.
        mTypeface = Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Regular.ttf");
    }

    @Override
    protected void setListener() {

    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        mBrowserId = SharedPref.getInstance().getBrowserId();
        // fetchDataFromServer calls into mPresenter, so the presenter has to exist before the
        // first fetch below.
        mPresenter = new ReportConversationPresenterImpl(MQApplication.getInstance().getMeiqiaApi(), this, this);
        // The first load passes null, so when sTimeType is 5 no custom range is applied until
        // onTimeSelected supplies one.
        fetchDataFromServer(null);
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void showError(String message) {

    }

    @Override
    public void onTimeSelected(TimeDesc timeDesc) {
        // Stored before fetching because showConvAndVistorStats reads it later, once the results
        // arrive.
        this.customTimeDesc = timeDesc;
        fetchDataFromServer(timeDesc);
    }

    /**
     * 拉取数据
     *
     * @param timeDesc
     */
    private void fetchDataFromServer(TimeDesc timeDesc) {
        // Types 1 to 4 derive their range from the current time; type 5 takes it from the TimeDesc
        // argument.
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
                // The range runs from zero time seven days ago up to the end of today, and the
                // label shows both ends.
                long sevenDaysAgoBeginInMills = TimeUtils.get7DaysAgoZeroTime();
                mBegin = TimeUtils.parseRequestTimeParam(sevenDaysAgoBeginInMills);
                long todayEndInMills = TimeUtils.getTodayEndTime();
                mEnd = TimeUtils.parseRequestTimeParam(todayEndInMills);
                mTimeText.setText("报表日期：" + TimeUtils.parseShowTime(sevenDaysAgoBeginInMills) + " - " + TimeUtils.parseShowTime(todayEndInMills));
                break;
            case 4:
                long thirtyDaysAgoInMills = TimeUtils.get30DaysAgoZeroTime();
                mBegin = TimeUtils.parseRequestTimeParam(thirtyDaysAgoInMills);
                long todayInMills = TimeUtils.getTodayEndTime();
                mEnd = TimeUtils.parseRequestTimeParam(todayInMills);
                mTimeText.setText("报表日期：" + TimeUtils.parseShowTime(thirtyDaysAgoInMills) + " - " + TimeUtils.parseShowTime(todayInMills));
                break;
            case 5:
                // With a null TimeDesc, mBegin, mEnd and the label keep whatever they held before.
                if (timeDesc != null) {
                    mBegin = TimeUtils.parseRequestTimeParam(timeDesc.getBeginTimeInMills());
                    mEnd = TimeUtils.parseRequestTimeParam(timeDesc.getEndTimeInMills());
                    mTimeText.setText("报表日期：" + timeDesc.getBeginTime() + " - " + timeDesc.getEndTime());
                }
                break;
        }

        // Cleared here so that only the two answers to this fetch decide whether the empty view
        // shows.
        isConversationEmpty = false;
        isAgentStatsEmpty = false;

        // Two separate requests; this code does not fix which answer arrives first, which is why
        // the empty view is decided through the shared flags.
        mPresenter.getAgentStats(mBegin, mEnd, mBrowserId);
        mPresenter.getConvAndVisitorStats(mBegin, mEnd, mBrowserId);
    }

    @Override
    public void showConvAndVistorStats(List<ReportConversationDay> dateList, List<ReportVisitDay> visitDayList) {
        // Types 1 and 2 are drawn per bucket, types 3 and 4 with one point per day.
        switch (FragmentEnterpriseReport.sTimeType) {
            case 1:
            case 2:
                parseDayData(dateList, visitDayList);
                break;
            case 3:
            case 4:
                parsePeriodData(dateList, visitDayList);
                break;
            case 5:
                // A custom range beginning at or before yesterday's zero time is drawn per day; a
                // later start, or no picked range at all, falls back to the per-bucket layout.
                if (customTimeDesc != null && customTimeDesc.getBeginTimeInMills() <= TimeUtils.getYestodayZeroTime()) {
                    parsePeriodData(dateList, visitDayList);
                } else {
                    parseDayData(dateList, visitDayList);
                }
                break;
        }
    }

    @Override
    public void showAgentStats(HashMap<Long, StatsAgent> agentHashMap) {
        // Conversation counts, durations and wait times are summed across every agent in the map
        // before averaging.
        int convNo = 0;
        int totalDurationTime = 0;
        int totalWaitTime = 0;
        int durationMinute;
        int waitMinute;
        Iterator<Map.Entry<Long, StatsAgent>> iterator = agentHashMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, StatsAgent> next = iterator.next();
            Long key = next.getKey();
            StatsAgent value = next.getValue();
            convNo += value.getConv_cnt();
            totalDurationTime += value.getDuration_time();
            totalWaitTime += value.getWait_time();
        }

        // Averages are integer divisions over all conversations, so fractions of a second are
        // dropped.
        if (convNo > 0) {
            mEmptyView.setVisibility(View.GONE);
            // For example, a total duration of 7500 over 2 conversations gives 3750 seconds, so 62
            // minutes, shown as 1 hour and 2 minutes.
            durationMinute = (totalDurationTime / convNo) / 60;

            if (durationMinute >= 60) {
                mDurationHourTv.setVisibility(View.VISIBLE);
                mDurationHourHintTv.setVisibility(View.VISIBLE);
                int hour = durationMinute / 60;
                int minute = durationMinute % 60;
                mDurationHourTv.setText("" + hour);
                mDurationMinuteTv.setText("" + minute);

            } else {
                mDurationHourTv.setVisibility(View.GONE);
                mDurationHourHintTv.setVisibility(View.GONE);
                mDurationMinuteTv.setText("" + durationMinute);
            }

            // Continuing the example, 3750 % 60 leaves 30 seconds.
            int durationSecond = (totalDurationTime / convNo) % 60;
            mDurationSecondTv.setText("" + durationSecond);

            // Wait time is split into hours, minutes and seconds the same way as duration.
            waitMinute = (totalWaitTime / convNo) / 60;
            if (waitMinute >= 60) {
                mWaitHourTv.setVisibility(View.VISIBLE);
                mWaitHourHintTv.setVisibility(View.VISIBLE);
                int hour = waitMinute / 60;
                int minute = waitMinute % 60;
                mWaitHourTv.setText("" + hour);
                mWaitMinuteTv.setText("" + minute);

            } else {
                mWaitHourTv.setVisibility(View.GONE);
                mWaitHourHintTv.setVisibility(View.GONE);
                mWaitMinuteTv.setText("" + waitMinute);
            }

            int waitSecond = (totalWaitTime / convNo) % 60;
            mWaitnSecondTv.setText("" + waitSecond);

        } else {
            // The empty view shows only if the conversation answer for this fetch was already
            // empty; otherwise parsing the conversations decides it later.
            isAgentStatsEmpty = true;
            if (isConversationEmpty) {
                mEmptyView.setVisibility(View.VISIBLE);
            }

            mDurationHourTv.setVisibility(View.GONE);
            mDurationHourHintTv.setVisibility(View.GONE);
            mWaitHourTv.setVisibility(View.GONE);
            mWaitHourHintTv.setVisibility(View.GONE);
            mDurationMinuteTv.setText("0");
            mDurationSecondTv.setText("0");
            mWaitMinuteTv.setText("0");
            mWaitnSecondTv.setText("0");
        }
    }

    /**
     * 表现为周、月等统计数据
     *
     * @param dateList
     */
    private void parsePeriodData(List<ReportConversationDay> dateList, List<ReportVisitDay> visitList) {
        // Builds one chart point per day, labelled with the day's time string, plus totals and the
        // effective-conversation percentage.
        ArrayList<Integer> yValues = new ArrayList<>();
        ArrayList<String> xValues = new ArrayList<>();
        ArrayList<StatsConversation> conversations = new ArrayList<>();
        int totalConvCnt = 0;
        int totalMsgCnt = 0;

        int size = dateList.size();
        List<StatsConversation> conversationList;
        ReportConversationDay reportConversationDay;
        // Each day holds a list of buckets; the first day keeps buckets from index 16 on and the
        // last keeps buckets 0 through 16, so every day needs at least 17 buckets.
        for (int i = 0; i < size; i++) {
            reportConversationDay = dateList.get(i);
            conversationList = reportConversationDay.getConversationList();
            //首尾两天只取部分时段的数据
            if (i == 0) {
                // A single-day list is treated only as a first day, so just its trimmed tail is
                // counted.
                List<StatsConversation> subList = conversationList.subList(16, conversationList.size());
                yValues.add(computeConversationListTotalMsgCnt(subList));
                conversations.addAll(subList);
            } else if (i == size - 1) {
                List<StatsConversation> subList = conversationList.subList(0, 17);
                yValues.add(computeConversationListTotalMsgCnt(subList));
                conversations.addAll(subList);
            } else {
                yValues.add(computeConversationListTotalMsgCnt(conversationList));
                conversations.addAll(conversationList);
            }
            xValues.add(reportConversationDay.getTime());
        }

        // Totals use the same trimmed buckets as the chart points, so both cover the same span.
        for (StatsConversation data : conversations) {
            totalConvCnt += data.getConv_cnt();
            totalMsgCnt += data.getMsg_cnt();

        }

        // When the range is empty the count texts and chart keep their previous contents.
        if (totalConvCnt + totalMsgCnt == 0) {
            isConversationEmpty = true;
            if (isAgentStatsEmpty) {
                mEmptyView.setVisibility(View.VISIBLE);
            }
        } else {
            mEmptyView.setVisibility(View.GONE);
            mTotalConCntTv.setText(totalConvCnt + "");
            mTotalMsgCntTv.setText(totalMsgCnt + "");

            // Visits are trimmed the same way before the ratio is taken.
            int totalVisitCnt = getVisitTotalCnt(visitList);
            if (totalVisitCnt > 0) {
                // For example, 3 conversations over 40 visits gives 7.5, shown as 7.5%.
                float effectPercent = (float) totalConvCnt / totalVisitCnt * 100;
                mEffectPercentChart.setPercent(effectPercent);
                mEffectPercentTv.setText(mDecimalFormat.format(effectPercent) + "%");
            } else {
                // Without visits the ratio is shown as zero instead of dividing by zero.
                mEffectPercentChart.setPercent(0);
                mEffectPercentTv.setText("0.0%");
            }

            // false selects the per-day axis formatter and label spacing.
            initConversationLineChart(yValues, xValues, false);
        }
    }

    /**
     * Adds up conv_cnt over the given buckets; parsePeriodData uses the result as one day's chart
     * value.
     */
    private int computeConversationListTotalMsgCnt(List<StatsConversation> dataList) {
        int totalConvCnt = 0;
        for (StatsConversation data : dataList) {
            totalConvCnt += data.getConv_cnt();
        }

        return totalConvCnt;
    }

    /**
     * Returns one conv_cnt value per bucket, in list order, for the per-bucket chart.
     */
    private List<Integer> generateDayYValues(List<StatsConversation> dataList) {
        List<Integer> yValues = new ArrayList<>();
        for (StatsConversation data : dataList) {
            yValues.add(data.getConv_cnt());
        }

        return yValues;
    }

    /**
     * Applies the same first/last-day trimming to the visits. The first day keeps buckets from
     * index 16 on and the last day keeps buckets 0 through 16. Each day must hold at least 17
     * buckets.
     */
    private int getVisitTotalCnt(List<ReportVisitDay> visitDayList) {
        int totalVisitCnt = 0;
        int size = visitDayList.size();
        ReportVisitDay reportConversationDay;
        List<StatsVisit> visits;
        for (int i = 0; i < size; i++) {
            reportConversationDay = visitDayList.get(i);
            visits = reportConversationDay.getVisitList();
            //首尾两天只取部分时段的数据
            if (i == 0) {
                List<StatsVisit> subList = visits.subList(16, visits.size());
                int totalCnt = computeTotaVisitCnt(subList);
                totalVisitCnt = totalVisitCnt + totalCnt;
            } else if (i == size - 1) {
                List<StatsVisit> subList = visits.subList(0, 17);
                int totalCnt = computeTotaVisitCnt(subList);
                totalVisitCnt = totalVisitCnt + totalCnt;
            } else {
                int totalCnt = computeTotaVisitCnt(visits);
                totalVisitCnt = totalVisitCnt + totalCnt;
            }
        }

        return totalVisitCnt;
    }

    /**
     * Adds up visit_cnt over the given buckets.
     */
    private int computeTotaVisitCnt(List<StatsVisit> visitData) {
        int totalCnt = 0;
        for (StatsVisit data : visitData) {
            totalCnt += data.getVisit_cnt();
        }
        return totalCnt;
    }

    /**
     * 表现为今天、昨天等按时统计的数据
     *
     * @param dateList
     */
    private void parseDayData(List<ReportConversationDay> dateList, List<ReportVisitDay> visitList) {
        // Builds one chart point per bucket; the x labels come from a fixed array, which must hold
        // at least as many labels as there are points.
        ArrayList<Integer> yValues = new ArrayList<>();
        List<String> xValues = Arrays.asList(Constants.EIGHT_TIMEZON_HOURS_SHOW);
        ArrayList<StatsConversation> conversations = new ArrayList<>();
        int totalConvCnt = 0;
        int totalMsgCnt = 0;

        int size = dateList.size();
        List<StatsConversation> conversationList;
        ReportConversationDay reportConversationDay;
        // If each day held 24 buckets, a two-day list would yield 8 points from the first day and
        // 17 from the last, 25 in all.
        for (int i = 0; i < size; i++) {
            reportConversationDay = dateList.get(i);
            conversationList = reportConversationDay.getConversationList();
            //首尾两天只取部分时段的数据
            if (i == 0) {
                List<StatsConversation> subList = conversationList.subList(16, conversationList.size());
                yValues.addAll(generateDayYValues(subList));
                conversations.addAll(subList);
            } else if (i == size - 1) {
                List<StatsConversation> subList = conversationList.subList(0, 17);
                yValues.addAll(generateDayYValues(subList));
                conversations.addAll(subList);
            } else {
                yValues.addAll(generateDayYValues(conversationList));
                conversations.addAll(conversationList);
            }
        }

        for (StatsConversation data : conversations) {
            totalConvCnt += data.getConv_cnt();
            totalMsgCnt += data.getMsg_cnt();
        }

        // Unlike the per-day path, the texts and chart below are still updated when the data is
        // empty, so zeros are shown.
        if (totalConvCnt + totalMsgCnt == 0) {
            isConversationEmpty = true;
            if (isAgentStatsEmpty) {
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }

        mTotalConCntTv.setText(totalConvCnt + "");
        mTotalMsgCntTv.setText(totalMsgCnt + "");

        // The visit total uses the same first and last day trimming as the conversations.
        int totalVisitCnt = getVisitTotalCnt(visitList);
        if (totalVisitCnt > 0) {
            float effectPercent = (float) totalConvCnt / totalVisitCnt * 100;
            mEffectPercentChart.setPercent(effectPercent);
            mEffectPercentTv.setText(mDecimalFormat.format(effectPercent) + "%");
        } else {
            mEffectPercentChart.setPercent(0);
            mEffectPercentTv.setText("0.0%");
        }

        // true selects the per-bucket axis formatter and wider label spacing.
        initConversationLineChart(yValues, xValues, true);
    }

    /**
     * Styles the y axis and replaces the chart's data; called after the totals have been written.
     */
    private void initConversationLineChart(List<Integer> stats, List<String> dates, boolean isDay) {
        int maxY = 0;
        int size = stats.size();
        int conv_cnt;
        for (int i = 0; i < size; i++) {
            conv_cnt = stats.get(i);
            if (conv_cnt > maxY) {
                maxY = (int) Math.ceil(conv_cnt);
            }
        }

        // The right-hand axis carries the value labels, drawn inside the chart area without grid
        // lines, while the left-hand one is switched off.
        YAxis leftAxis = mAllChart.getAxisRight();
        leftAxis.setTypeface(mTypeface);
        leftAxis.setTextSize(11);
        leftAxis.setTextColor(getResources().getColor(R.color.linechat_value_text));
        leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisLineColor(Color.WHITE);


        YAxis rightAxis = mAllChart.getAxisLeft();
        rightAxis.setEnabled(false);

        // add data
        mAllChart.setData(generateLineData(stats, dates, isDay));
        mAllChart.invalidate();
    }

    /**
     * Turns the y values into chart entries whose x index is their position, pairs them with the
     * matching labels, and configures the x axis for day or period mode.
     */
    protected LineData generateLineData(List<Integer> stats, List<String> dates, boolean isDay) {

        ArrayList<Entry> yVals = new ArrayList<>();
        List<String> xVals = new ArrayList<>();
        int size = stats.size();
        boolean isAllDataEmpty = true;

        int conv_cnt;
        for (int i = 0; i < size; i++) {
            conv_cnt = stats.get(i);
            // Each entry holds the count as its value and the list position as its x index.
            yVals.add(new Entry(conv_cnt, i));
            if (conv_cnt > 0) {
                isAllDataEmpty = false;
            }
            // dates is read at the same index, so it must be at least as long as stats.
            xVals.add(dates.get(i));
        }


        LineDataSet lineDataSet = new LineDataSet(yVals, "test");
        lineDataSet.setDrawCircles(false);
        lineDataSet.setColor(ColorTemplate.VORDIPLOM_COLORS[0]);

        lineDataSet.setDrawCubic(true);
        lineDataSet.setCubicIntensity(0.2f);
        lineDataSet.setDrawFilled(true);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setLineWidth(1.f);
        lineDataSet.setColor(Color.WHITE);
        lineDataSet.setDrawHorizontalHighlightIndicator(false);
        lineDataSet.setHighlightEnabled(false);
        lineDataSet.setDrawValues(false);
        // When every value is zero the line and fill are hidden instead of drawing a flat line.
        if (isAllDataEmpty) {
            lineDataSet.setVisible(false);
        }
        // A drawable fill is used from API level 18 on; older versions get a plain black fill
        // colour.
        if (Utils.getSDKInt() >= 18) {
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.fade_red);
            lineDataSet.setFillDrawable(drawable);
        } else {
            lineDataSet.setFillColor(Color.BLACK);
        }

        XAxis xAxis = mAllChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        // Per-day labels are allowed with no gap, while per-bucket labels keep a spacing of 4.
        if (!isDay) {
            xAxis.setSpaceBetweenLabels(0);
            xAxis.setValueFormatter(new PeriodXAxisValueFormatter());
        } else {
            xAxis.setSpaceBetweenLabels(4);
            xAxis.setValueFormatter(new DayXAxisValueFormatter());
        }

        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setTextSize(11);
        xAxis.setTextColor(getResources().getColor(R.color.linechat_value_text));

        // The label list and the data set are built from the same indices, so they line up one to
        // one.
        LineData d = new LineData(xVals, lineDataSet);
        return d;
    }
}
