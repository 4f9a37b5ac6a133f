package com.meiqia.client.ui.fragment;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.DatePicker;

import com.meiqia.client.R;
import com.meiqia.client.model.TimeDesc;
import com.meiqia.client.ui.adapter.ReportPagerAdapter;
import com.meiqia.client.ui.eventbus.EventAgentUpdate;
import com.meiqia.client.ui.fragment.report.BaseReportFragment;
import com.meiqia.client.ui.widget.smarttablayout.SmartTabLayout;
import com.meiqia.client.utils.ThemeUtils;
import com.meiqia.client.utils.TimeUtils;

import java.util.Calendar;

import de.greenrobot.event.EventBus;

/**
 * 企业报表: the conversation, visitor and evaluation report pages under tabs, for the period picked
 * in the menu.
 */
public class FragmentEnterpriseReport extends BaseMainToolbarFragment {

    /**
     * The period every report page loads, read by the pages on each fetch: 1 today, 2 yesterday,
     * 3 last 7 days, 4 last 30 days, 5 the custom range handed to their onTimeSelected.
     */
    public static int sTimeType = 1;
    private static final int TIME_TYPE_TODAY = 1;
    private static final int TIME_TYPE_YESTERDAY = 2;
    private static final int TIME_TYPE_WEEK = 3;
    private static final int TIME_TYPE_MONTH = 4;
    private static final int TIME_TYPE_CUSTOM = 5;

    private SmartTabLayout mTabLayout;
    private ViewPager mViewPager;
    private ReportPagerAdapter mPagerAdapter;

    public FragmentEnterpriseReport() {
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_enterprise_report);
        setTitle(R.string.mq_enterprise_report);
        changeToHamburgerNavIcon();

        // A new report starts at today, whatever period an earlier one was left on; the pages
        // read this when they first load.
        sTimeType = TIME_TYPE_TODAY;

        mTabLayout = getViewById(R.id.tabs);
        mViewPager = getViewById(R.id.viewpager);
        mPagerAdapter = new ReportPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        // All pages stay alive, so each of them reloads when the period changes.
        mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount() - 1);
        mViewPager.setCurrentItem(0);
        // After setAdapter: the tabs are built from the pager's adapter.
        mTabLayout.setViewPager(mViewPager);
    }

    @Override
    protected void setListener() {

    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView.
        EventBus.getDefault().register(this);
        ThemeUtils.themeTabLayout(mTabLayout);
    }

    public void onEventMainThread(EventAgentUpdate event) {
        ThemeUtils.themeTabLayout(mTabLayout, event.getmAgent());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Like the personal report: the periods sit in the overflow, shown as the history icon.
        mToolbar.setOverflowIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_history));
        inflater.inflate(R.menu.menu_report, menu);
        inflater.inflate(R.menu.menu_report_custom, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_today:
                selectTime(TIME_TYPE_TODAY, null);
                return true;
            case R.id.item_yesterday:
                selectTime(TIME_TYPE_YESTERDAY, null);
                return true;
            case R.id.item_last_week:
                selectTime(TIME_TYPE_WEEK, null);
                return true;
            case R.id.item_last_month:
                selectTime(TIME_TYPE_MONTH, null);
                return true;
            case R.id.item_custom:
                pickCustomBeginTime();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sets the period and has every page made so far reload it.
     */
    private void selectTime(int timeType, TimeDesc customTimeDesc) {
        sTimeType = timeType;
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            BaseReportFragment page = mPagerAdapter.getCurrentFragment(i);
            if (page != null) {
                page.onTimeSelected(customTimeDesc);
            }
        }
    }

    /**
     * The custom range: the first date picker gives its first day, then a second one its last day
     * (not before the first, not after today). Cancelling either keeps the current period.
     */
    private void pickCustomBeginTime() {
        Calendar today = Calendar.getInstance();
        DatePickerDialog beginDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                Calendar begin = Calendar.getInstance();
                begin.clear();
                // 00:00:00 of the first day
                begin.set(year, monthOfYear, dayOfMonth);
                pickCustomEndTime(begin.getTimeInMillis());
            }
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        beginDialog.setTitle("开始日期");
        beginDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        beginDialog.show();
    }

    private void pickCustomEndTime(final long beginTimeInMills) {
        Calendar today = Calendar.getInstance();
        DatePickerDialog endDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                Calendar end = Calendar.getInstance();
                end.clear();
                // 23:59:59 of the last day, like TimeUtils.getTodayEndTime
                end.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
                long endTimeInMills = end.getTimeInMillis();

                TimeDesc timeDesc = new TimeDesc(beginTimeInMills, endTimeInMills, "自定义");
                // The pages show these as the report dates.
                timeDesc.setBeginTime(TimeUtils.parseShowTime(beginTimeInMills));
                timeDesc.setEndTime(TimeUtils.parseShowTime(endTimeInMills));
                selectTime(TIME_TYPE_CUSTOM, timeDesc);
            }
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        endDialog.setTitle("结束日期");
        endDialog.getDatePicker().setMinDate(beginTimeInMills);
        endDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        endDialog.show();
    }
}
