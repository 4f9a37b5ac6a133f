/*
 * Shows the logged-in agent's personal report for a chosen time range: conversation and message
 * counts, average conversation and wait durations, a bar chart of rating counts, and two ring
 * charts for the good-rating share and rating participation. fetchDataFromServer turns the
 * selected range into begin/end request strings and asks the presenter for rating stats and agent
 * stats. The results come back through showCommentStats and showAgentStats, and each fills its own
 * part of the screen. The flags isCommentEmpty and isAgentEmpty are shared by those callbacks, so
 * the empty view appears only when both results for the current range are empty, whichever arrives
 * first.
 */
package com.meiqia.client.ui.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ShaderColor;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.network.model.StatsAgent;
import com.meiqia.client.network.model.StatsComment;
import com.meiqia.client.presenter.ReportPersonPresenter;
import com.meiqia.client.presenter.impl.ReportPersonPresenterImpl;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.widget.ColorfulRingProgressView;
import com.meiqia.client.utils.SharedPref;
import com.meiqia.client.utils.TimeUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 个人报表
 */
public class FragmentPersonalReport extends BaseMainToolbarFragment implements ReportPersonPresenter.View {

    /**
     * Created in processLogic with this fragment as its view; it must exist before
     * fetchDataFromServer runs.
     */
    private ReportPersonPresenter mPresenter;
    private BarChart mBarChart;
    /**
     * Loaded from an asset in initBarChart and reused for the x-axis labels and the bar value
     * text.
     */
    private Typeface mTf;
    /**
     * Captured once in the constructor; setBarchartData filters rating rows by this agent's id,
     * while showAgentStats reads the login agent again at call time.
     */
    private MAgent mLoginAgent;
    /**
     * Read from SharedPref in processLogic and sent with both stats requests.
     */
    private String mBrowserId;
    /**
     * Request-formatted range bounds set by fetchDataFromServer from mTimeType and passed
     * unchanged to both presenter calls.
     */
    private String mBegin, mEnd;
    /**
     * Selected range, one of the TIME_TYPE_ constants; it starts at today and only the options
     * menu changes it.
     */
    private int mTimeType = 1;
    private static final int TIME_TYPE_TODAY = 1;
    private static final int TIME_TYPE_YESTERDAY = 2;
    private static final int TIME_TYPE_WEEK = 3;
    private static final int TIME_TYPE_MONTH = 4;
    private TextView mTimeText;
    private TextView mConversationCntText;
    private TextView mMsgCntText;
    /**
     * The ring charts receive percentages such as 70 for 70%, computed in setBarchartData.
     */
    private ColorfulRingProgressView mGoodPercentChart;
    private TextView mGoodPercentText;
    private ColorfulRingProgressView mJoinPercentChart;
    private TextView mJoinPercentText;
    /**
     * Hour views are hidden when an average is under an hour, and the matching hint views are
     * toggled with them.
     */
    private TextView mDurationHourTv;
    private TextView mDurationHourHintTv;
    private TextView mDurationMinuteTv;
    private TextView mDurationSecondTv;
    private TextView mWaitHourTv;
    private TextView mWaitHourHintTv;
    private TextView mWaitMinuteTv;
    private TextView mWaitnSecondTv;

    private View mEmptyView;

    /**
     * Set by whichever callback finds its data empty and cleared at the start of each fetch; each
     * callback checks the other's flag before showing mEmptyView.
     */
    private boolean isCommentEmpty = false;
    private boolean isAgentEmpty = false;

    /**
     * Prints at most two decimals and drops trailing zeros, so 66.666 becomes "66.67" and 70.0
     * becomes "70".
     */
    private DecimalFormat mDecimalFormat = new DecimalFormat("#.##");

    /**
     * Runs before any view exists, so the agent captured here is the one logged in when the
     * fragment is instantiated.
     */
    public FragmentPersonalReport() {
        mLoginAgent = MQApplication.getInstance().getLoginAgent();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Binds every report view and configures the chart once; the stats callbacks later write
        // into these fields without null checks, so this must run before any result arrives.
        setContentView(R.layout.fragment_personal_report);
        setTitle(R.string.person_report);
        changeToHamburgerNavIcon();

        mEmptyView = getViewById(R.id.empty_view);

        mTimeText = (TextView) getViewById(R.id.report_time_text);
        mConversationCntText = (TextView) getViewById(R.id.conversation_cnt_text);
        mMsgCntText = (TextView) getViewById(R.id.msg_cnt_text);
        mGoodPercentChart = (ColorfulRingProgressView) getViewById(R.id.good_percent_chart);
        mGoodPercentText = (TextView) getViewById(R.id.good_percent_text);
        mJoinPercentChart = (ColorfulRingProgressView) getViewById(R.id.join_percent_chart);
        mJoinPercentText = (TextView) getViewById(R.id.join_percent_text);

        mDurationHourTv = (TextView) getViewById(R.id.duration_hour_tv);
        mDurationHourHintTv = (TextView) getViewById(R.id.duration_hour_hint);
        mDurationMinuteTv = (TextView) getViewById(R.id.duration_minute_tv);
        mDurationSecondTv = (TextView) getViewById(R.id.duration_second_tv);

        mWaitHourTv = (TextView) getViewById(R.id.wait_hour_tv);
        mWaitHourHintTv = (TextView) getViewById(R.id.wait_hour_hint);
        mWaitMinuteTv = (TextView) getViewById(R.id.wait_minute_tv);
        mWaitnSecondTv = (TextView) getViewById(R.id.wait_second_tv);

        initBarChart();
    }

    @Override
    protected void setListener() {

    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        // The presenter and browser id are set before the first fetch because fetchDataFromServer
        // uses both; the first load uses the default range, today.
        mPresenter = new ReportPersonPresenterImpl(mMeiqiaApi, this, this);
        mBrowserId = SharedPref.getInstance().getBrowserId();
        fetchDataFromServer();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Swaps the overflow icon for a history icon; the inflated menu holds the four range items
        // handled in onOptionsItemSelected.
        mToolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ic_history));
        inflater.inflate(R.menu.menu_report, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selection triggers a new fetch, including an unknown item, which leaves mTimeType
        // unchanged and so reloads the current range.
        switch (item.getItemId()) {
            case R.id.item_today:
                mTimeType = TIME_TYPE_TODAY;
                break;
            case R.id.item_yesterday:
                mTimeType = TIME_TYPE_YESTERDAY;
                break;
            case R.id.item_last_week:
                mTimeType = TIME_TYPE_WEEK;
                break;
            case R.id.item_last_month:
                mTimeType = TIME_TYPE_MONTH;
                break;
            default:
                break;
        }
        fetchDataFromServer();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showCommentStats(List<HashMap<String, List<StatsComment>>> list) {
        setBarchartData(list);
    }

    @Override
    public void showAgentStats(HashMap<Long, StatsAgent> agentHashMap) {
        // Scans every agent in the result and keeps the figures of the one whose key equals the
        // current login agent's id; keys are unique, so at most one entry matches, and with no
        // match all counts stay zero and the empty branch runs.
        Iterator<Map.Entry<Long, StatsAgent>> it = agentHashMap.entrySet().iterator();
        int convNo = 0;
        int msgNo = 0;
        int avgDurationTime = 0;
        int avgWaitTime = 0;
        while (it.hasNext()) {
            Map.Entry<Long, StatsAgent> entry = it.next();
            Long key = entry.getKey();
            StatsAgent statsAgent = entry.getValue();
            if (key.longValue() == MQApplication.getInstance().getLoginAgent().getId()) {
                convNo = statsAgent.getConv_cnt();
                // The averages are cast to whole seconds before being split into hours, minutes
                // and seconds below.
                avgDurationTime = (int) statsAgent.getAvg_duration_time();
                avgWaitTime = (int) statsAgent.getAvg_wait_time();
                msgNo = statsAgent.getMsg_cnt();
            }
        }
        //接待数大于0，没有数据的情况下使用空页面填充
        if (convNo > 0) {
            mEmptyView.setVisibility(View.GONE);
            //是否需要展示多余的时 间UI
            boolean isShowHour = false;

            // Example: 3725 seconds gives 62 minutes, so the hour view shows 1, minutes 2 and
            // seconds 5; 125 seconds gives 2 minutes, the hour views are hidden, minutes show 2
            // and seconds 5.
            int durationTimeMinute = avgDurationTime / 60;
            if (durationTimeMinute >= 60) {
                mDurationHourTv.setVisibility(View.VISIBLE);
                mDurationHourHintTv.setVisibility(View.VISIBLE);
                isShowHour = true;
            } else {
                mDurationHourTv.setVisibility(View.GONE);
                mDurationHourHintTv.setVisibility(View.GONE);
                isShowHour = false;
            }
            if (isShowHour) {
                mDurationHourTv.setText(durationTimeMinute / 60 + "");
                mDurationMinuteTv.setText(durationTimeMinute % 60 + "");
            } else {
                mDurationMinuteTv.setText(durationTimeMinute + "");
            }
            mDurationSecondTv.setText(avgDurationTime % 60 + "");

            // The same split is repeated for the wait time, and the flag is reset so the wait-hour
            // decision does not inherit the duration's.
            isShowHour = false;
            int waitTimeMinute = avgWaitTime / 60;
            if (waitTimeMinute >= 60) {
                mWaitHourTv.setVisibility(View.VISIBLE);
                mWaitHourHintTv.setVisibility(View.VISIBLE);
                isShowHour = true;
            } else {
                mWaitHourTv.setVisibility(View.GONE);
                mWaitHourHintTv.setVisibility(View.GONE);
                isShowHour = false;
            }
            if (isShowHour) {
                mWaitHourTv.setText(waitTimeMinute / 60 + "");
                mWaitMinuteTv.setText(waitTimeMinute % 60 + "");
            } else {
                mWaitMinuteTv.setText(waitTimeMinute + "");
            }
            mWaitnSecondTv.setText(avgWaitTime % 60 + "");


        } else {
            // No conversations means no agent data, and the empty view is shown here only if the
            // rating result already came back empty; if that result arrives later and is empty,
            // setBarchartData shows it instead.
            isAgentEmpty = true;
            if (isCommentEmpty) {
                mEmptyView.setVisibility(View.VISIBLE);
            }
            // The hour views are hidden and the minute and second fields are reset to 0, so values
            // from an earlier range do not linger.
            mDurationHourTv.setVisibility(View.GONE);
            mDurationHourHintTv.setVisibility(View.GONE);
            mWaitHourTv.setVisibility(View.GONE);
            mWaitHourHintTv.setVisibility(View.GONE);
            mDurationMinuteTv.setText("0");
            mDurationSecondTv.setText("0");
            mWaitMinuteTv.setText("0");
            mWaitnSecondTv.setText("0");
        }
        // Counts are written in both branches, so an empty result shows 0.
        mConversationCntText.setText(convNo + "");
        mMsgCntText.setText(msgNo + "");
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

    private void initBarChart() {
        mBarChart = (BarChart) getViewById(R.id.comment_barChart);
        // Shadows, double-tap and pinch zoom, grid background and legend are all turned off,
        // leaving a static four-bar display with each value drawn above its bar.
        mBarChart.setDrawBarShadow(false);
        mBarChart.setDrawValueAboveBar(true);

        mBarChart.setDoubleTapToZoomEnabled(false);
        mBarChart.setDescription("");

        // 设置是否可以缩放
        mBarChart.setPinchZoom(false);
        mBarChart.setDrawGridBackground(false);
        mBarChart.getLegend().setEnabled(false);
        mTf = Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Regular.ttf");
        // 设置x轴

        XAxis xl = mBarChart.getXAxis();
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setTypeface(mTf);
        xl.setDrawGridLines(false);
        // A fully transparent ARGB color hides the x-axis line while its labels stay visible.
        xl.setAxisLineColor(0x00000000);
        xl.setTextColor(getResources().getColor(R.color.barchart_value_text));
        xl.setSpaceBetweenLabels(2);

        YAxis leftAxis = mBarChart.getAxisLeft();
        // Both y axes are disabled; the value drawn above each bar carries the number instead.
        leftAxis.setEnabled(false);

        YAxis rightAxis = mBarChart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    /**
     * 从服务器获取数据
     */
    private void fetchDataFromServer() {
        // Both flags are cleared before the two requests, so empty-state decisions come only from
        // responses for this range.
        isAgentEmpty = false;
        isCommentEmpty = false;
        switch (mTimeType) {
            case TIME_TYPE_TODAY:
                mBegin = TimeUtils.parseRequestTimeParam(TimeUtils.getTodayZeroTime());
                mEnd = TimeUtils.parseRequestTimeParam(TimeUtils.getAgentStatusTodayEndTime());
                mTimeText.setText("报表日期: " + "今天");
                break;
            case TIME_TYPE_YESTERDAY:
                mBegin = TimeUtils.parseRequestTimeParam(TimeUtils.getYestodayBeginTime());
                mEnd = TimeUtils.parseRequestTimeParam(TimeUtils.getAgentStatusYestodayEndTime());
                mTimeText.setText("报表日期: " + "昨天");
                break;
            // begin and end are declared in this case but share the switch's scope, so the month
            // case reuses them by assignment.
            case TIME_TYPE_WEEK:
                long begin = TimeUtils.get7DaysAgoZeroTime();
                mBegin = TimeUtils.parseRequestTimeParam(begin);
                long end = TimeUtils.getTodayEndTime();
                mEnd = TimeUtils.parseRequestTimeParam(end);
                // Multi-day ranges show their begin and end dates, while today and yesterday show
                // a fixed label.
                mTimeText.setText("报表日期：" + TimeUtils.parseShowTime(begin) + " - " + TimeUtils.parseShowTime(end));
                break;
            case TIME_TYPE_MONTH:
                begin = TimeUtils.get30DaysAgoZeroTime();
                mBegin = TimeUtils.parseRequestTimeParam(begin);
                end = TimeUtils.getTodayEndTime();
                mEnd = TimeUtils.parseRequestTimeParam(end);
                mTimeText.setText("报表日期：" + TimeUtils.parseShowTime(begin) + " - " + TimeUtils.parseShowTime(end));
                break;
            default:
                break;
        }

        // Both requests use the same range and browser id, and the code does not depend on which
        // response returns first.
        mPresenter.getCommentStats(mBegin, mEnd, mBrowserId);
        mPresenter.getAgentStats(mBegin, mEnd, mBrowserId);
    }

    private void setBarchartData(List<HashMap<String, List<StatsComment>>> commentList) {
        int totalGoodCommentCnt = 0;
        int totalBadCommentCnt = 0;
        int totalMediumCommentCnt = 0;
        int totalConversationCnt = 0;

        // Sums the login agent's rating counts over every map and every key in the result; null
        // lists are skipped and rows for other agents are ignored.
        for (HashMap<String, List<StatsComment>> map : commentList) {
            Iterator<Map.Entry<String, List<StatsComment>>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, List<StatsComment>> next = iterator.next();
                List<StatsComment> value = next.getValue();
                if (value != null) {
                    for (StatsComment statsComment : value) {
                        if (statsComment.getAgent().getId() == mLoginAgent.getId()) {
                            int mediumCommentCnt = statsComment.getMedium_cnt();
                            int badCommentCnt = statsComment.getBad_cnt();
                            int goodCommentCnt = statsComment.getGood_cnt();
                            int conversationCnt = statsComment.getConv_cnt();

                            totalMediumCommentCnt += mediumCommentCnt;
                            totalBadCommentCnt += badCommentCnt;
                            totalGoodCommentCnt += goodCommentCnt;
                            totalConversationCnt += conversationCnt;
                        }
                    }
                }
            }
        }


        // 评价数，好评，中平，差评
        int totalCommentCnt = totalMediumCommentCnt + totalGoodCommentCnt + totalBadCommentCnt;

        // With no ratings at all, the rating data is marked empty and the empty view is shown only
        // if the agent result already came back empty. Both rings are zeroed and the chart is
        // cleared so its no-data text appears.
        if (totalCommentCnt == 0) {
            isCommentEmpty = true;
            if (isAgentEmpty) {
                mEmptyView.setVisibility(View.VISIBLE);
            }
            mGoodPercentChart.setPercent(0);
            mGoodPercentText.setText("0.0%");
            mJoinPercentChart.setPercent(0);
            mJoinPercentText.setText("0.0%");
            mBarChart.setNoDataText(mMainActivity.getString(R.string.no_comment_data));
            mBarChart.clear();
            mBarChart.invalidate();
        } else {
            mEmptyView.setVisibility(View.GONE);

            // Labels, entries and shader colors are parallel by index: 0 total, 1 good, 2 medium,
            // 3 bad.
            ArrayList<String> xVals = new ArrayList<String>();
            xVals.add("评价数");
            xVals.add("好评数");
            xVals.add("中评数");
            xVals.add("差评数");

            ArrayList<BarEntry> yVals = new ArrayList<BarEntry>();

            // Example: 10 ratings, of which 7 are good, 2 medium and 1 bad, give bar heights 10,
            // 7, 2 and 1.
            yVals.add(new BarEntry(totalCommentCnt, 0));
            yVals.add(new BarEntry(totalGoodCommentCnt, 1));
            yVals.add(new BarEntry(totalMediumCommentCnt, 2));
            yVals.add(new BarEntry(totalBadCommentCnt, 3));

            BarDataSet set1 = new BarDataSet(yVals, "DataSet");

            set1.setBarSpacePercent(60f);

            // One gradient begin/end color pair per bar, in the same order as the entries.
            ArrayList<ShaderColor> shaderColors = new ArrayList<>();
            shaderColors.add(new ShaderColor(getResources().getColor(R.color.comment_total_chart_begin), getResources().getColor(R.color.comment_total_chart_end)));
            shaderColors.add(new ShaderColor(getResources().getColor(R.color.comment_good_chart_begin), getResources().getColor(R.color.comment_good_chart_end)));
            shaderColors.add(new ShaderColor(getResources().getColor(R.color.comment_normal_chart_begin), getResources().getColor(R.color.comment_normal_chart_end)));
            shaderColors.add(new ShaderColor(getResources().getColor(R.color.comment_bad_chart_begin), getResources().getColor(R.color.comment_bad_chart_end)));

            set1.setShaderColors(shaderColors);
            set1.setHighlightEnabled(false);

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

            BarData data = new BarData(xVals, dataSets);
            data.setValueTextSize(16f);
            data.setValueTextColor(getResources().getColor(R.color.barchart_value_text));
            data.setValueTypeface(mTf);

            // Values are truncated to whole numbers, so a count shows as 7 rather than 7.0.
            set1.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    return (int) value + "";
                }
            });

            if (totalCommentCnt > 0) {
                mBarChart.setData(data);
                mBarChart.invalidate();

                // Example: 7 good ratings out of 10 give 70, displayed as "70%".
                float goodCommentPercent = (float) totalGoodCommentCnt / totalCommentCnt * 100;
                mGoodPercentChart.setPercent(goodCommentPercent);
                mGoodPercentText.setText(mDecimalFormat.format(goodCommentPercent) + "%");
            } else {
                mBarChart.setNoDataText(mMainActivity.getString(R.string.no_comment_data));
                mBarChart.clear();
                mBarChart.invalidate();
                mGoodPercentChart.setPercent(0);
                mGoodPercentText.setText("0.0%");
            }

            // Participation is ratings per conversation, so 10 ratings over 40 conversations give
            // 25%; a zero conversation count falls back to 0 instead of dividing by zero.
            if (totalConversationCnt > 0) {
                float totalCommentPercent = (float) totalCommentCnt / totalConversationCnt * 100;
                mJoinPercentChart.setPercent(totalCommentPercent);
                mJoinPercentText.setText(mDecimalFormat.format(totalCommentPercent) + "%");
            } else {
                mJoinPercentChart.setPercent(0);
                mJoinPercentText.setText("0.0%");
            }
        }
    }
}
