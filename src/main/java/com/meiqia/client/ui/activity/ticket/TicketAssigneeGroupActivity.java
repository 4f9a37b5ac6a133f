package com.meiqia.client.ui.activity.ticket;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.model.AgentGroup;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.ToolbarActivity;
import com.meiqia.client.ui.adapter.TicketAssigneeAdapter;
import com.meiqia.client.ui.adapter.TicketOptionGroupAdapter;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.GsonUtils;
import com.trello.rxlifecycle.ActivityEvent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 选择工单处理人：一个客服，或整个分组。
 * In: extras "assignee_id", "group_id" (decimal text, may be null). Out (result code 203): the
 * chosen agent's id as "assignee_id", or the chosen group's id as "group_id".
 */
public class TicketAssigneeGroupActivity extends ToolbarActivity implements AdapterView.OnItemClickListener {
    private ListView mGroupListView;
    private ListView mAgentListView;
    private View mAllCheckImg;
    private TicketOptionGroupAdapter mGroupAdapter;
    private TicketAssigneeAdapter mAgentAdapter;
    // 选中的客服或整组，只有一个不为空
    private MAgent mSelectedAgent;
    private AgentGroup mSelectedGroup;
    // 正在选择组内客服的组，为空时显示分组列表
    private AgentGroup mCurrentGroup;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_ticket_agent_group);
        setTitle(R.string.ticket_assignee);

        mGroupListView = getViewById(R.id.groupListView);
        mGroupAdapter = new TicketOptionGroupAdapter(this);
        mGroupListView.setAdapter(mGroupAdapter);

        mAgentListView = getViewById(R.id.agentListView);
        View allHeader = LayoutInflater.from(this).inflate(R.layout.item_ticket_all_agent_header, null);
        mAllCheckImg = allHeader.findViewById(R.id.checkImg);
        // 第 0 行是“全组”，第 i 个客服在第 i + 1 行
        mAgentListView.addHeaderView(allHeader);
        mAgentAdapter = new TicketAssigneeAdapter(this, null);
        mAgentListView.setAdapter(mAgentAdapter);
    }

    @Override
    protected void setListener() {
        mGroupListView.setOnItemClickListener(this);
        mAgentListView.setOnItemClickListener(this);
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        String assigneeId = getIntent().getStringExtra("assignee_id");
        String groupId = getIntent().getStringExtra("group_id");
        // 有处理人时选中处理人，否则选中整组
        if (!CommonUtils.isEmpty(assigneeId)) {
            mSelectedAgent = MQApplication.getInstance().getAgentById(Long.parseLong(assigneeId));
        }
        if (mSelectedAgent == null && !CommonUtils.isEmpty(groupId)) {
            mSelectedGroup = MQApplication.getInstance().getAgentGroupById(Integer.parseInt(groupId));
        }
        updateGroups();
        fetchAgents();
    }

    /**
     * 按当前选择重建分组列表：选中的客服记在他的组上，否则记整组
     */
    private void updateGroups() {
        List<AgentGroup> groups = MQApplication.getInstance().getAgentGroups();
        mGroupAdapter.setItems(groups);
        int checkedIndex = -1;
        for (int i = 0; i < groups.size(); i++) {
            AgentGroup group = groups.get(i);
            if ((mSelectedAgent != null && mSelectedAgent.getGroup_id() == group.getId())
                    || (mSelectedGroup != null && mSelectedGroup.getId() == group.getId())) {
                checkedIndex = i;
                break;
            }
        }
        mGroupAdapter.setCheckIndex(checkedIndex, mSelectedAgent);
    }

    /**
     * 显示一个组的客服
     */
    private void showAgents(AgentGroup group) {
        mCurrentGroup = group;
        mToolbar.setTitle(group.getName());
        List<MAgent> agents = MQApplication.getInstance().getAccessedAgentsByGourpId(group.getId());
        mAgentAdapter.updateAgents(agents);
        int checkedIndex = -1;
        if (mSelectedAgent != null) {
            for (int i = 0; i < agents.size(); i++) {
                if (agents.get(i).getId() == mSelectedAgent.getId()) {
                    checkedIndex = i;
                    break;
                }
            }
        }
        mAgentAdapter.setCheckedIndex(checkedIndex);
        boolean isAllGroupChecked = mSelectedGroup != null && mSelectedGroup.getId() == group.getId();
        mAllCheckImg.setVisibility(isAllGroupChecked ? View.VISIBLE : View.GONE);
        mGroupListView.setVisibility(View.GONE);
        mAgentListView.setVisibility(View.VISIBLE);
    }

    private void showGroups() {
        mCurrentGroup = null;
        setTitle(R.string.ticket_assignee);
        mAgentListView.setVisibility(View.GONE);
        mGroupListView.setVisibility(View.VISIBLE);
        updateGroups();
    }

    /**
     * 刷新客服列表（缓存可能还没有）
     */
    private void fetchAgents() {
        mMeiqiaApi.requestAllAgent().compose(this.<Object>bindUntilEvent(ActivityEvent.DESTROY)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                Type type = new TypeToken<HashMap<Integer, MAgent>>() {}.getType();
                HashMap<Integer, MAgent> map = GsonUtils.fromJson(o, type);
                List<MAgent> agents = new ArrayList<>();
                for (MAgent agent : map.values()) {
                    // 过滤离职客服
                    if (CommonUtils.isEmpty(agent.getDeleted_at())) {
                        agents.add(agent);
                    }
                }
                MQApplication.getInstance().setAccessedAgents(agents);
                if (mCurrentGroup != null) {
                    showAgents(mCurrentGroup);
                } else {
                    updateGroups();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mGroupListView) {
            showAgents((AgentGroup) mGroupAdapter.getItem(position));
        } else if (position == 0) {
            mSelectedGroup = mCurrentGroup;
            mSelectedAgent = null;
            mAllCheckImg.setVisibility(View.VISIBLE);
            mAgentAdapter.setCheckedIndex(-1);
        } else {
            mSelectedAgent = (MAgent) mAgentAdapter.getItem(position - 1);
            mSelectedGroup = null;
            mAllCheckImg.setVisibility(View.GONE);
            mAgentAdapter.setCheckedIndex(position - 1);
        }
    }

    @Override
    public void onBackPressed() {
        if (mCurrentGroup != null) {
            showGroups();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_complete, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.complete_btn:
                // 没有选择时不返回数据，工单不修改
                if (mSelectedAgent != null) {
                    Intent intent = new Intent();
                    intent.putExtra("assignee_id", String.valueOf(mSelectedAgent.getId()));
                    setResult(203, intent);
                } else if (mSelectedGroup != null) {
                    Intent intent = new Intent();
                    intent.putExtra("group_id", String.valueOf(mSelectedGroup.getId()));
                    setResult(203, intent);
                }
                finish();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
