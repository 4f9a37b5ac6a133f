package com.meiqia.client.ui.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.meiqia.client.model.VisitInfo;
import com.meiqia.client.ui.fragment.visitor.VisitorItemFragment;

/**
 * Pages of the visitor screen, one VisitorItemFragment per visitor status: tab 0 browsing, tab 1
 * being invited (FragmentVisitor marks it after an invite), tab 2 rejected, tab 3 chatting.
 * FragmentVisitor fixes tabs 0 and 1; the rejected and chatting pages are the ones
 * VisitorPresenterImpl (type 3 countdown) and VisitorAdapter (no invite button on 3 and 4) serve.
 */
public class VisitorPagerAdapter extends FragmentPagerAdapter {
    private static final int[] TYPES = {VisitInfo.TYPE_VISITIN, VisitInfo.TYPE_INVITING, VisitInfo.TYPE_REJECT_INVITE, VisitInfo.TYPE_CHATTING};
    private static final String[] TITLES = {"正在浏览", "邀请中", "已拒绝", "对话中"};

    private SparseArray<VisitorItemFragment> mFragments = new SparseArray<>();

    public VisitorPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return VisitorItemFragment.newInstance(TYPES[position]);
    }

    /**
     * Keeps the page the pager shows at each position, whether just created or restored by the
     * fragment manager.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        VisitorItemFragment fragment = (VisitorItemFragment) super.instantiateItem(container, position);
        mFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * The page at position, or null while the pager has not built it.
     */
    public VisitorItemFragment getCurrentFragment(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return TYPES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }
}
