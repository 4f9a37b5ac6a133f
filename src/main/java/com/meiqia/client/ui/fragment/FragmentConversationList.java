/*
 * Hosts the conversation tabs: a ViewPager of child pages bound to a tab strip, with a menu action
 * that opens conversation history. The static flags are shared through the class with other code,
 * and reloadActiveConversationList is reset whenever this fragment is created. EventBus
 * registration is limited to the started state, so agent updates re-theme the tabs only while
 * visible, and each resume posts a customer-list refresh request.
 */
package com.meiqia.client.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.meiqia.client.R;
import com.meiqia.client.ui.HistoryConversationActivity;
import com.meiqia.client.ui.adapter.ConversationPagerAdapter;
import com.meiqia.client.ui.eventbus.EventAgentUpdate;
import com.meiqia.client.ui.widget.smarttablayout.SmartTabLayout;
import com.meiqia.client.utils.LogUtils;
import com.meiqia.client.utils.ThemeUtils;

import de.greenrobot.event.EventBus;

/**
 * 回话列表容器
 */
public class FragmentConversationList extends BaseMainToolbarFragment {
    // 强制刷新进行中会话
    public static boolean isForceUpdateActiveConversation = false;

    // 控制是否需要重新请求进行中的会话列表
    public static boolean reloadActiveConversationList = false;

    private SmartTabLayout mTabLayout;
    private ViewPager mViewPager;

    private ConversationPagerAdapter mPagerAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This clears the flag for each new instance, because a static value outlives the
        // fragment.
        reloadActiveConversationList = false;
    }

    /**
     * Each time the fragment resumes, the string event "customer_list_update" is posted before
     * super.onResume so subscribers reload the customer list.
     */
    @Override
    public void onResume() {
        // 发送eventbus去获取客户列表
        EventBus.getDefault().post("customer_list_update");
        super.onResume();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_conversation_main);

        mTabLayout = getViewById(R.id.tabs);
        mViewPager = getViewById(R.id.viewpager);
        // The pages are child fragments, so they use the child fragment manager and receive this
        // fragment.
        mPagerAdapter = new ConversationPagerAdapter(this, getChildFragmentManager());

        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(0);

        mViewPager.invalidate();
        // The tab strip is bound after the adapter is set, so it builds one tab per page.
        mTabLayout.setViewPager(mViewPager);
    }

    @Override
    protected void setListener() {
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        setTitle(R.string.nav_conversation);
        ThemeUtils.themeTabLayout(mTabLayout);
    }

    public void onEventMainThread(EventAgentUpdate agentUpdate) {
        // Re-themes the tabs using the updated agent instead of the default used in processLogic.
        ThemeUtils.themeTabLayout(mTabLayout, agentUpdate.getmAgent());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means events are only received while the
        // fragment is started.
        EventBus.getDefault().register(this);
        changeToHamburgerNavIcon();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        LogUtils.i(TAG, "onStop()");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.recent_btn) {
            Intent intent = new Intent(getActivity(), HistoryConversationActivity.class);
            startActivity(intent);
            // Returning true consumes the tap, and other items fall through to the base class.
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
