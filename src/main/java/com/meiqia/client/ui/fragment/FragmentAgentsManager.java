/*
 * Lists agents and lets a permitted user act on them, for example marking one off duty or kicking
 * one offline. Cached agents are shown at once in processLogic, and a fresh list is requested in
 * onStart. The presenter reports back through the AgentsPresenter.View callbacks. updateAgentList
 * filters and orders the map before handing it to the adapter, and EventBus messages trigger a
 * reload or a permission recheck while the view exists.
 */
package com.meiqia.client.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.presenter.AgentsPresenter;
import com.meiqia.client.presenter.impl.AgentsPresenterImpl;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.adapter.AgentsAdapter;
import com.meiqia.client.ui.eventbus.PermissionUpdate;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 客服登录管理页面
 */
public class FragmentAgentsManager extends BaseMainToolbarFragment implements AgentsPresenter.View {

    private ListView mListView;
    private AgentsAdapter mAdapter;
    private AgentsPresenter mPresenter;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_agents_manager);
        // The presenter is built with the API and this fragment, and results come back through the
        // View methods below.
        mPresenter = new AgentsPresenterImpl(mMeiqiaApi, this, this);
        mListView = getViewById(R.id.agent_listView);
        // The header is inflated without a parent and added before setAdapter.
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.view_agents_header, null);
        mListView.addHeaderView(header);
        setTitle("客服登录管理");
        mAdapter = new AgentsAdapter(getContext(), mPresenter);
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void initPermissionView() {
        super.initPermissionView();
        // Operate buttons appear only if the change_agent_online_status permission exists. The
        // check runs again on each PermissionUpdate event.
        boolean permissionExist = MQApplication.getInstance().checkPermissionExists("change_agent_online_status");
        if (permissionExist) {
            mAdapter.setShowOperateBtn(true);
        } else {
            mAdapter.setShowOperateBtn(false);
        }
    }

    @Override
    protected void setListener() {

    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        // 首先显示缓存
        updateAgentList(MQApplication.getInstance().getAllAgent());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        changeToHamburgerNavIcon();
        // 获取客服列表
        mPresenter.getAllAgents();
    }

    @Override
    public void showAgents(HashMap<Long, MAgent> allAgent) {
        updateAgentList(allAgent);
    }

    @Override
    public void offDutySuccess(MAgent agent) {
        // 已经手动下班了
        List<MAgent> agents = mAdapter.getData();
        // Every list entry whose id matches the agent returned by the presenter is marked
        // off_duty, then the list is redrawn.
        for (MAgent item : agents) {
            if (agent.getId() == item.getId()) {
                item.setStatus("off_duty");
            }
        }
        mAdapter.notifyDataSetChanged();
        ToastUtil.show(R.string.success_opt);
    }

    @Override
    public void kickOffSuccess(MAgent agent) {
        // The online flag is cleared on the agent passed in, and then the adapter redraws.
        agent.setIs_online(false);
        mAdapter.notifyDataSetChanged();
        ToastUtil.show(R.string.success_opt);
    }

    @Override
    public void showProgress() {
        showLoadingDialog(R.string.loading_please_wait);
    }

    @Override
    public void hideProgress() {
        dismissLoadingDialog();
    }

    @Override
    public void showError(String message) {
        ToastUtil.show(message);
    }

    /**
     * Plain string events also reach this method, and only "agents_list_update" triggers a reload.
     */
    public void onEventMainThread(String event) {
        if ("agents_list_update".equals(event)) {
            mPresenter.getAllAgents();
        }
    }

    public void onEventMainThread(PermissionUpdate permissionUpdate) {
        initPermissionView();
    }

    /**
     * Builds the visible list with on-duty online agents first, other online agents next, and
     * offline agents last. A null map leaves the adapter unchanged. Example in iteration order:
     * offline A gives [A]; on-duty B gives [B,A] with count 1; online C goes in at index 1, giving
     * [B,C,A]; on-duty D goes in at 0, giving [D,B,C,A]. On-duty agents end up in reverse
     * iteration order, and HashMap iteration order itself is not fixed.
     */
    private void updateAgentList(HashMap<Long, MAgent> allAgent) {
        if (allAgent != null) {
            ArrayList<MAgent> agents = new ArrayList<>();
            int onlineAgentCnt = 0;
            for (Map.Entry<Long, MAgent> next : allAgent.entrySet()) {
                MAgent agent = next.getValue();
                String deletedAt = agent.getDeleted_at();
                // 客服如果被删掉了，就不显示
                if (CommonUtils.isEmpty(deletedAt)) {
                    if (agent.getIs_online()) {
                        if ("on_duty".equals(agent.getStatus())) {
                            agents.add(0, agent);
                            onlineAgentCnt++;
                        } else {
                            agents.add(onlineAgentCnt, agent);
                        }
                    } else {
                        agents.add(agent);
                    }
                }
            }

            mAdapter.setData(agents);
        }
    }
}
