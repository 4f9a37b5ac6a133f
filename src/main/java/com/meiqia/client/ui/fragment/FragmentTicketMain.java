/*
 * Hosts the ticket screen: a tab pager of ticket lists with badge counts, plus a right-hand filter
 * drawer. The presenter fetches the mine and need-handling counts, and its callbacks show them as
 * badges on tabs 0 and 1. Counts are requested on every onStart and again whenever the
 * "leave_message_list_update" string event arrives. The fragment stays registered on EventBus from
 * onCreateView until onDestroyView, and agent-update events re-theme the tabs and the filter
 * buttons. Confirming a filter forwards it to the pager's page at index 2 and closes the drawer.
 */
package com.meiqia.client.ui.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meiqia.client.R;
import com.meiqia.client.model.TicketFilter;
import com.meiqia.client.presenter.TicketMainPresenter;
import com.meiqia.client.presenter.impl.TicketMainPresenterImpl;
import com.meiqia.client.ui.adapter.TicketPagerAdapter;
import com.meiqia.client.ui.eventbus.EventAgentUpdate;
import com.meiqia.client.ui.fragment.ticket.TicketAllFragment;
import com.meiqia.client.ui.widget.TicketFilterView;
import com.meiqia.client.ui.widget.smarttablayout.SmartTabLayout;
import com.meiqia.client.utils.ThemeUtils;

import de.greenrobot.event.EventBus;

/**
 * 留言主界面
 */
public class FragmentTicketMain extends BaseMainToolbarFragment implements TicketFilterView.OnConfirmClickedListener, TicketMainPresenter.View {

    private SmartTabLayout mTabLayout;
    private ViewPager mViewPager;
    private TicketPagerAdapter mPagerAdapter;
    private DrawerLayout mDrawerLayout;
    private TicketFilterView mFilterView;
    /**
     * Created in processLogic; onStart and the event handler use it without a null check, so it
     * must exist before either runs.
     */
    private TicketMainPresenter mTicketMainPresenter;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_ticket_main);
        setTitle(R.string.ticket);
        changeToHamburgerNavIcon();
        mTabLayout = (SmartTabLayout) getViewById(R.id.tabs);
        mViewPager = (ViewPager) getViewById(R.id.viewpager);
        mPagerAdapter = new TicketPagerAdapter(this, getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(0);
        mViewPager.invalidate();
        mTabLayout.setViewPager(mViewPager);
        mDrawerLayout = (DrawerLayout) getViewById(R.id.drawer_layout);
        // Locked closed so that swiping cannot open the filter; only openDrawerLayout opens it.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED); //除filter以外全部设置为禁止侧滑打开
        mFilterView = (TicketFilterView) getViewById(R.id.ticketFilterView);
        mFilterView.setOnConfirmClickedListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // 获取留言个数
        mTicketMainPresenter.getMineCount();
        mTicketMainPresenter.getNeedHandleCount();
    }

    @Override
    protected void setListener() {

    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        mTicketMainPresenter = new TicketMainPresenterImpl(mMeiqiaApi, this, this);
        ThemeUtils.themeTabLayout(mTabLayout);
    }

    public void openDrawerLayout() {
        mDrawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * 筛选完成开始查询数据
     */
    @Override
    public void onConfirmClicked(TicketFilter filter) {
        // Page index 2 is cast to TicketAllFragment; when the lookup yields null the filter is
        // dropped, but the drawer still closes.
        TicketAllFragment FragmentTicketAll = (TicketAllFragment) mPagerAdapter.getCurrentFragment(2);
        if (FragmentTicketAll != null) {
            FragmentTicketAll.onFilter(filter);
        }
        mDrawerLayout.closeDrawer(Gravity.RIGHT);
    }


    @Override
    public void showMineCount(int mineCount) {
        // Tab 0 shows the mine count and tab 1 the need-handling count.
        mTabLayout.showBadgeCount(0, mineCount);
    }

    @Override
    public void showNotHandleCount(int notHandleCount) {
        mTabLayout.showBadgeCount(1, notHandleCount);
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registering here pairs with the unregister in onDestroyView, so events reach the
        // fragment only while its view exists.
        EventBus.getDefault().register(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void onEventMainThread(String event) {
        if ("leave_message_list_update".equals(event)) {
            mTicketMainPresenter.getMineCount();
            mTicketMainPresenter.getNeedHandleCount();
        }
    }

    public void onEventMainThread(EventAgentUpdate event) {
        ThemeUtils.themeTabLayout(mTabLayout, event.getmAgent());

        if (mFilterView != null) {
            mFilterView.updateButtonTheme();
        }
    }
}
