package com.meiqia.client.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of the client-info popup: one view per tab, titled from the matching entry of titles.
 * Both lists are the caller's own, so pages it removes from them go away on notifyDataSetChanged.
 */
public class CustomerInfoViewpagerAdapter extends PagerAdapter {
    private List<View> mViews;
    private List<String> mTitles;

    public CustomerInfoViewpagerAdapter(Context context, List<View> views, List<String> titles) {
        mViews = views;
        mTitles = titles;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * A page no longer in the list is dropped; the others keep their place in it.
     */
    @Override
    public int getItemPosition(Object object) {
        int index = mViews.indexOf(object);
        return index >= 0 ? index : POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }
}
