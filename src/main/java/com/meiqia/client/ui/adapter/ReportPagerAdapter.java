package com.meiqia.client.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.meiqia.client.ui.fragment.report.BaseReportFragment;
import com.meiqia.client.ui.fragment.report.ReportCommentFragment;
import com.meiqia.client.ui.fragment.report.ReportConversationFragment;
import com.meiqia.client.ui.fragment.report.ReportVisitorFragment;

/**
 * Pages of the enterprise report: tab 0 conversations, tab 1 visitors, tab 2 evaluations.
 */
public class ReportPagerAdapter extends FragmentPagerAdapter {
    private static final String[] TITLES = {"对话", "访客", "评价"};

    private BaseReportFragment[] mPages = new BaseReportFragment[TITLES.length];

    public ReportPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return ReportConversationFragment.newInstance();
            case 1:
                return ReportVisitorFragment.newInstance();
            default:
                return ReportCommentFragment.newInstance();
        }
    }

    /**
     * getItem makes a new page only when the fragment manager has none; this keeps the page that
     * is really shown, new or restored.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseReportFragment page = (BaseReportFragment) super.instantiateItem(container, position);
        mPages[position] = page;
        return page;
    }

    /**
     * The live page at position, or null before the pager has made it.
     */
    public BaseReportFragment getCurrentFragment(int position) {
        return mPages[position];
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }
}
