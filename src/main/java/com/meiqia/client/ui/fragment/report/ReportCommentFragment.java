/*
 * Shows satisfaction-rating statistics for a chosen time range as a four-bar chart and two ring
 * percentages. processLogic creates the presenter and starts a first fetch, and onTimeSelected
 * starts later ones. fetchDataFromServer turns the shared FragmentEnterpriseReport.sTimeType into
 * begin and end request strings, updates the date label, and asks the presenter for data. The
 * presenter answers through showCommentStats, which totals the counts and draws them. Fetching
 * writes to mTimeText and results write to the chart views, so initView must have bound the views
 * before either happens.
 */
package com.meiqia.client.ui.fragment.report;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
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
import com.meiqia.client.R;
import com.meiqia.client.model.TimeDesc;
import com.meiqia.client.network.model.StatsComment;
import com.meiqia.client.presenter.ReportCommentPresenter;
import com.meiqia.client.presenter.impl.ReportCommentPresenterImpl;
import com.meiqia.client.ui.fragment.FragmentEnterpriseReport;
import com.meiqia.client.ui.widget.ColorfulRingProgressView;
import com.meiqia.client.utils.SharedPref;
import com.meiqia.client.utils.TimeUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReportCommentFragment extends BaseReportFragment implements ReportCommentPresenter.View {

  private TextView mTimeText;
  private ColorfulRingProgressView mGoodPercentChart;
  private TextView mGoodPercentText;
  private ColorfulRingProgressView mJoinPercentChart;
  private TextView mJoinPercentText;
  private BarChart mBarChart;
  private View mEmptyView;

  /**
   * Prints at most two decimal places and drops trailing zeros. For example, 66.6667 becomes
   * "66.67" and 75.0 becomes "75".
   */
  private DecimalFormat mDecimalFormat = new DecimalFormat("#.##");
  private Typeface mTf;
  private ReportCommentPresenter mPresenter;

  private String mBrowserId;
  /**
   * mBegin and mEnd keep the range of the last request. A custom-range fetch without a TimeDesc
   * sends these stored values again.
   */
  private String mBegin;
  private String mEnd;

  public static ReportCommentFragment newInstance() {
    ReportCommentFragment fragment = new ReportCommentFragment();
    return fragment;
  }

  @Override
  protected void setListener() {
  }

  @Override
  protected void initView(Bundle savedInstanceState) {
    setContentView(R.layout.fragment_report_comment);
    mTimeText = (TextView) getViewById(R.id.report_time_text);
    mGoodPercentChart = (ColorfulRingProgressView) getViewById(R.id.good_percent_chart);
    mGoodPercentText = (TextView) getViewById(R.id.good_percent_text);
    mJoinPercentChart = (ColorfulRingProgressView) getViewById(R.id.join_percent_chart);
    mJoinPercentText = (TextView) getViewById(R.id.join_percent_text);
    mEmptyView = getViewById(R.id.empty_view);

    initBarChart();
  }

  @Override
  protected void processLogic(Bundle savedInstanceState) {
    // The presenter is created before the first fetch because fetchDataFromServer calls it
    // straight away.
    mPresenter = new ReportCommentPresenterImpl(mMeiqiaApi, this, this);
    mBrowserId = SharedPref.getInstance().getBrowserId();

    // Null is enough here because only time type 5 reads the TimeDesc. Types 1 to 4 compute their
    // range from the current clock.
    fetchDataFromServer(null);
  }

  @Override
  public void onTimeSelected(TimeDesc customTimeDesc) {
    fetchDataFromServer(customTimeDesc);
  }

  @Override
  public void showCommentStats(List<HashMap<String, List<StatsComment>>> visitorData) {
    // This callback is the only path from fetched data into the chart and ring views.
    setBarchartData(visitorData);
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

  /**
   * Both Y axes are hidden, so each bar is read only through its value label drawn above it. The
   * typeface loaded here is used again for value text in setBarchartData, so this setup must run
   * before any data arrives.
   */
  private void initBarChart() {
    mBarChart = (BarChart) getViewById(R.id.comment_barChart);

    //不绘制柱形阴影
    mBarChart.setDrawBarShadow(false);
    //柱形图统计的数据必须显示在柱形图上
    mBarChart.setDrawValueAboveBar(true);
    //双击不能缩放
    mBarChart.setDoubleTapToZoomEnabled(false);
    //设置描述文本
    mBarChart.setDescription("");
    //禁止双指缩放
    mBarChart.setPinchZoom(false);
    //不绘制网格背景
    mBarChart.setDrawGridBackground(false);

    //不显示图例
    mBarChart.getLegend().setEnabled(false);

    mTf = Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Regular.ttf");
    XAxis xAxis = mBarChart.getXAxis();
    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
    xAxis.setTypeface(mTf);
    xAxis.setDrawGridLines(false);
    xAxis.setAxisLineColor(Color.TRANSPARENT);
    xAxis.setTextColor(getResources().getColor(R.color.barchart_value_text));
    xAxis.setSpaceBetweenLabels(2);

    YAxis leftAxis = mBarChart.getAxisLeft();
    leftAxis.setEnabled(false);

    YAxis rightAxis = mBarChart.getAxisRight();
    rightAxis.setEnabled(false);
  }

  private void fetchDataFromServer(TimeDesc customTimeDesc) {
    // The time type is a static field shared with the parent report screen. Value 1 is today, 2 is
    // yesterday, 3 is the last seven days, 4 is the last thirty days and 5 is a custom range.
    switch (FragmentEnterpriseReport.sTimeType) {
      case 1:
        mBegin = TimeUtils.parseRequestTimeParam(TimeUtils.getTodayZeroTime());
        mEnd = TimeUtils.parseRequestTimeParam(TimeUtils.getTodayEndTime());
        mTimeText.setText("报表日期: 今天");
        break;
      case 2:
        mBegin = TimeUtils.parseRequestTimeParam(TimeUtils.getYestodayBeginTime());
        // Yesterday ends at today's zero time, so the two windows meet without overlapping.
        mEnd = TimeUtils.parseRequestTimeParam(TimeUtils.getTodayZeroTime());
        mTimeText.setText("报表日期: 昨天");
        break;
      case 3:
        long sevenDaysAgoZeroTime = TimeUtils.get7DaysAgoZeroTime();
        mBegin = TimeUtils.parseRequestTimeParam(sevenDaysAgoZeroTime);
        long todayEnd = TimeUtils.getTodayEndTime();
        mEnd = TimeUtils.parseRequestTimeParam(todayEnd);
        mTimeText.setText("报表日期：" + TimeUtils.parseShowTime(sevenDaysAgoZeroTime) + " - " + TimeUtils.parseShowTime(todayEnd));
        break;
      case 4:
        long monthAgoZeroTime = TimeUtils.get30DaysAgoZeroTime();
        mBegin = TimeUtils.parseRequestTimeParam(monthAgoZeroTime);
        long todayEnd1 = TimeUtils.getTodayEndTime();
        mEnd = TimeUtils.parseRequestTimeParam(todayEnd1);
        mTimeText.setText("报表日期：" + TimeUtils.parseShowTime(monthAgoZeroTime) + " - " + TimeUtils.parseShowTime(todayEnd1));
        break;
      case 5:
        // With a null TimeDesc, or with a time type matching no case, mBegin, mEnd and the label
        // keep their previous values.
        if (customTimeDesc != null) {
          mBegin = TimeUtils.parseRequestTimeParam(customTimeDesc.getBeginTimeInMills());
          mEnd = TimeUtils.parseRequestTimeParam(customTimeDesc.getEndTimeInMills());
          mTimeText.setText("报表日期：" + customTimeDesc.getBeginTime() + " - " + customTimeDesc.getEndTime());
        }
        break;
    }

    // The request is sent in every case, so it uses whatever mBegin and mEnd currently hold, even
    // if no case set them.
    mPresenter.getCommentStats(mBegin, mEnd, mBrowserId);
  }

  /**
   * Adds every StatsComment in every map of every group into four totals, then draws the bars and
   * the two rings from those totals.
   */
  private void setBarchartData(List<HashMap<String, List<StatsComment>>> visitorData) {
    int goodCommentCnt = 0;
    int badCommentCnt = 0;
    int mediumCommentCnt = 0;
    int conversationCnt = 0;

    for (HashMap<String, List<StatsComment>> visitorGroupData : visitorData) {
      Iterator<Map.Entry<String, List<StatsComment>>> iterator = visitorGroupData.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<String, List<StatsComment>> entry = iterator.next();
        List<StatsComment> entryList = entry.getValue();
        // Null lists are skipped rather than counted as zero entries.
        if (entryList != null) {
          //把各个条目的数量加起来组成一组数据
          for (StatsComment statsComment : entryList) {
            // Counts add across all entries. For example, two entries with good counts 3 and 5
            // give goodCommentCnt 8.
            mediumCommentCnt += statsComment.getMedium_cnt();
            badCommentCnt += statsComment.getBad_cnt();
            goodCommentCnt += statsComment.getGood_cnt();
            conversationCnt += statsComment.getConv_cnt();
          }
        }
      }
    }

    // The total counts ratings only. The conversation count feeds nothing but the join rate below.
    int commentDataCnt = goodCommentCnt + mediumCommentCnt + badCommentCnt;
    // With no ratings, only the empty view changes. The bar chart and rings keep whatever they
    // showed before.
    if (commentDataCnt == 0) {
      mEmptyView.setVisibility(View.VISIBLE);
    } else {
      mEmptyView.setVisibility(View.GONE);
      //x轴标签的数据集合
      ArrayList<String> xVals = new ArrayList<String>();
      xVals.add("评价数");
      xVals.add("好评数");
      xVals.add("中评数");
      xVals.add("差评数");

      //y轴的数据集合
      ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
      //增加数据,几条柱子就增加几条数据
      yVals1.add(new BarEntry(commentDataCnt, 0));
      // The second BarEntry argument is the x index. It must line up with the order of xVals and
      // shaderColors, so reordering one of these lists means reordering the other two.
      yVals1.add(new BarEntry(goodCommentCnt, 1));
      yVals1.add(new BarEntry(mediumCommentCnt, 2));
      yVals1.add(new BarEntry(badCommentCnt, 3));
      // y轴的数据的集合
      BarDataSet barDataSet = new BarDataSet(yVals1, "DataSet");
      //设置柱状条之间的间隔比例
      barDataSet.setBarSpacePercent(60f);
      // Each bar gets its own begin-to-end colour gradient, in the same order as the entries.
      ArrayList<ShaderColor> shaderColors = new ArrayList<>();
      shaderColors.add(new ShaderColor(getResources().getColor(R.color.comment_total_chart_begin), getResources().getColor(R.color.comment_total_chart_end)));
      shaderColors.add(new ShaderColor(getResources().getColor(R.color.comment_good_chart_begin), getResources().getColor(R.color.comment_good_chart_end)));
      shaderColors.add(new ShaderColor(getResources().getColor(R.color.comment_normal_chart_begin), getResources().getColor(R.color.comment_normal_chart_end)));
      shaderColors.add(new ShaderColor(getResources().getColor(R.color.comment_bad_chart_begin), getResources().getColor(R.color.comment_bad_chart_end)));
      barDataSet.setShaderColors(shaderColors);
      //不高亮显示
      barDataSet.setHighlightEnabled(false);
      barDataSet.setValueFormatter(new ValueFormatter() {
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
          // The cast truncates the value to a whole number, so a count shows as "12" rather than
          // "12.0".
          return "" + (int) value;
        }
      });

      ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
      dataSets.add(barDataSet);
      //创建一个数据集的数据对象
      BarData data = new BarData(xVals, dataSets);
      data.setValueTextSize(16f);
      data.setValueTextColor(getResources().getColor(R.color.barchart_value_text));
      data.setValueTypeface(mTf);

      mBarChart.setData(data);
      //设置完后必须刷新
      mBarChart.invalidate();

      //设置环形图
      if (commentDataCnt > 0) {
        // For example, 45 good ratings out of 60 give 75.0, which displays as "75%".
        float goodPercent = (float) goodCommentCnt / (float) commentDataCnt * 100;
        mGoodPercentChart.setPercent(goodPercent);
        String text = mDecimalFormat.format(goodPercent) + "%";
        mGoodPercentText.setText(text);
      } else {
        mGoodPercentChart.setPercent(0f);
        mGoodPercentText.setText("0.0%");
      }

      if (conversationCnt > 0) {
        // The join rate is ratings per conversation. For example, 30 ratings over 120
        // conversations give 25%. The rate goes above 100 if the summed ratings exceed the summed
        // conversations.
        float joinPercent = (float) commentDataCnt / (float) conversationCnt * 100;
        mJoinPercentChart.setPercent(joinPercent);
        String text = mDecimalFormat.format(joinPercent) + "%";
        mJoinPercentText.setText(text);
      } else {
        mJoinPercentChart.setPercent(0f);
        mJoinPercentText.setText("0.0%");
      }

    }
  }
}
