/*
 * Hosts the visitor screen as a tabbed pager and uses badge dots to flag changes on tabs 0 and 1
 * while they are not shown. mCurrentSelectedIndex tracks the selected page, and onPageSelected
 * hides the dot of the page the user moves to. The EventBus handlers show a dot only for a tab
 * other than the current one. The fragment registers on EventBus in processLogic and unregisters
 * in onDestroyView, which also clears the application's visitor list.
 */
package com.meiqia.client.ui.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.model.VisitInfo;
import com.meiqia.client.ui.MainActivity;
import com.meiqia.client.ui.adapter.VisitorPagerAdapter;
import com.meiqia.client.ui.eventbus.EventAgentUpdate;
import com.meiqia.client.ui.fragment.visitor.VisitorItemFragment;
import com.meiqia.client.ui.widget.smarttablayout.SmartTabLayout;
import com.meiqia.client.utils.ThemeUtils;

import de.greenrobot.event.EventBus;

/**
 * 访客
 */
public class FragmentVisitor extends BaseMainToolbarFragment implements ViewPager.OnPageChangeListener {

    private SmartTabLayout mTabLayout;
    private ViewPager mViewPager;
    private VisitorPagerAdapter mPagerAdapter;
    /**
     * Mirrors the pager's selected page and starts at 0 to match setCurrentItem(0).
     */
    private int mCurrentSelectedIndex = 0;

    public FragmentVisitor() {
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_visitor);
        setTitle(R.string.mq_visitor);
        changeToHamburgerNavIcon();
        mTabLayout = (SmartTabLayout) getViewById(R.id.tabs);
        mViewPager = (ViewPager) getViewById(R.id.viewpager);
        mPagerAdapter = new VisitorPagerAdapter(getContext(), getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(this);
        mViewPager.setCurrentItem(0);
        mViewPager.invalidate();
        mTabLayout.setViewPager(mViewPager);

        //刷新对应企业信息
        ((MainActivity) getActivity()).requestEnterpriseConfig();
    }

    @Override
    protected void setListener() {

    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        ThemeUtils.themeTabLayout(mTabLayout);
    }

    public void onEventMainThread(EventAgentUpdate event) {
        ThemeUtils.themeTabLayout(mTabLayout, event.getmAgent());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MQApplication.getInstance().setVisitorList(null);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        mCurrentSelectedIndex = position;
        // The adapter may have no fragment for this page yet, hence the null check.
        VisitorItemFragment fragment = mPagerAdapter.getCurrentFragment(position);
        if (fragment != null) {
            fragment.onPageSlected();
        }

        if (mCurrentSelectedIndex == 0) {
            mTabLayout.hideBadgeDot(0);
        }

        if (mCurrentSelectedIndex == 1) {
            mTabLayout.hideBadgeDot(1);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * A VisitInfo event marks tab 0 unless that tab is already visible.
     */
    public void onEventMainThread(VisitInfo expiredVisitInfo) {
        if (mCurrentSelectedIndex == 0) {
            mTabLayout.hideBadgeDot(0);
        } else {
            mTabLayout.showBadgeDot(0);
        }
    }

    public void onEventMainThread(String action) {
        if ("visitor_invite_success".equals(action)) {
            if (mCurrentSelectedIndex == 1) {
                //当前是潜在客户界面
            } else {
                mTabLayout.showBadgeDot(1);
            }
        }

        // A timer-over event clears tab 1's dot whichever tab is selected.
        if ("visitor_inviting_timer_over".equals(action)) {
            mTabLayout.hideBadgeDot(1);
        }
    }
}
