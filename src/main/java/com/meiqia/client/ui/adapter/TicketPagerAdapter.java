package com.meiqia.client.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.meiqia.client.ui.fragment.ticket.TicketAllFragment;
import com.meiqia.client.ui.fragment.ticket.TicketMineFragment;
import com.meiqia.client.ui.fragment.ticket.TicketNotResolvedFragment;

/**
 * Pages of the ticket hub: tab 0 my tickets, tab 1 unresolved tickets, tab 2 all tickets.
 */
public class TicketPagerAdapter extends FragmentPagerAdapter {
    private static final String[] TITLES = {"我的工单", "未解决", "全部工单"};

    // The pages the pager has live, by position
    private SparseArray<Fragment> mFragments = new SparseArray<>();

    /**
     * @param fragment the hub, whose child fragment manager is fm
     */
    public TicketPagerAdapter(Fragment fragment, FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return TicketMineFragment.newInstance();
            case 1:
                return TicketNotResolvedFragment.newInstance();
            default:
                return TicketAllFragment.newInstance();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * The live page at position, or null while the pager has not created it.
     */
    public Fragment getCurrentFragment(int position) {
        return mFragments.get(position);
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
