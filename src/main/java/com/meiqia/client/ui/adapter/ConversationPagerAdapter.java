package com.meiqia.client.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.meiqia.client.ui.fragment.conversation.ConversationColleagueFragment;
import com.meiqia.client.ui.fragment.conversation.ConversationMineFragment;

/**
 * Pages of the conversation hub: tab 0 my active conversations, tab 1 my colleagues'.
 */
public class ConversationPagerAdapter extends FragmentPagerAdapter {
    private static final String[] TITLES = {"我的对话", "同事的对话"};

    /**
     * @param fragment the hub, whose child fragment manager is fm
     */
    public ConversationPagerAdapter(Fragment fragment, FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return ConversationMineFragment.newInstance();
        }
        return ConversationColleagueFragment.newInstance();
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
