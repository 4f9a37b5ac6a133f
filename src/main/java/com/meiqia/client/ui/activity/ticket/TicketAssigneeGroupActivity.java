/*
 * Single-choice picker for a ticket's assignee. At any time mSelectedAgent and mSelectedGroup are
 * both null or only one is set; every click path that sets one clears the other. The group list
 * marks the group that holds the current choice. Opening a group shows its agents, where row 0
 * picks the whole group and row i picks agent i − 1. Back returns from the agent list to the group
 * list, and complete reports the choice.
 */
package com.meiqia.client.ui.activity.ticket;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.model.AgentGroup;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.adapter.TicketAssigneeAdapter;
import com.meiqia.client.ui.adapter.TicketOptionGroupAdapter;
import com.meiqia.client.utils.CommonUtils;

import java.util.List;

/**
 * 选择工单处理人：一个客服，或整个分组。
 * In: extras "assignee_id", "group_id" (decimal text, may be null). Out (result code 203): the
 * chosen agent's id as "assignee_id", or the chosen group's id as "group_id".
 */
public class TicketAssigneeGroupActivity extends TicketAgentGroupActivity {
    private TicketOptionGroupAdapter mGroupAdapter;
    private TicketAssigneeAdapter mAgentAdapter;
    // 选中的客服或整组，只有一个不为空
    private MAgent mSelectedAgent;
    private AgentGroup mSelectedGroup;

    @Override
    protected void initView(Bundle savedInstanceState) {
        mGroupAdapter = new TicketOptionGroupAdapter(this);
        // Starts with no data; showAgents fills it through updateAgents.
        mAgentAdapter = new TicketAssigneeAdapter(this, null);
        initLists(R.string.ticket_assignee, mGroupAdapter, mAgentAdapter);
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        String assigneeId = getIntent().getStringExtra("assignee_id");
        String groupId = getIntent().getStringExtra("group_id");
        // 有处理人时选中处理人，否则选中整组
        if (!CommonUtils.isEmpty(assigneeId)) {
            // Expects decimal text; any other text throws NumberFormatException. An id missing
            // from the cache leaves mSelectedAgent null.
            mSelectedAgent = MQApplication.getInstance().getAgentById(Long.parseLong(assigneeId));
        }
        // The group is consulted only when no agent was found. For example, assignee "12" not in
        // the cache with group "3" selects group 3 as a whole.
        if (mSelectedAgent == null && !CommonUtils.isEmpty(groupId)) {
            mSelectedGroup = MQApplication.getInstance().getAgentGroupById(Integer.parseInt(groupId));
        }
        updateGroups();
        // The group list is first drawn from the cached agents; onAgentsFetched redraws it once
        // fresh agents arrive.
        fetchAgents();
    }

    /**
     * 按当前选择重建分组列表：选中的客服记在他的组上，否则记整组
     */
    private void updateGroups() {
        List<AgentGroup> groups = MQApplication.getInstance().getAgentGroups();
        mGroupAdapter.setItems(groups);
        // -1 means no group is marked.
        int checkedIndex = -1;
        for (int i = 0; i < groups.size(); i++) {
            AgentGroup group = groups.get(i);
            // A chosen agent marks the group named by its group_id; a whole-group choice marks
            // that group. The first match wins.
            if ((mSelectedAgent != null && mSelectedAgent.getGroup_id() == group.getId())
                    || (mSelectedGroup != null && mSelectedGroup.getId() == group.getId())) {
                checkedIndex = i;
                break;
            }
        }
        // The agent is passed too, and it is null when a whole group or nothing is chosen.
        mGroupAdapter.setCheckIndex(checkedIndex, mSelectedAgent);
    }

    /**
     * 显示一个组的客服
     */
    private void showAgents(AgentGroup group) {
        mCurrentGroup = group;
        mToolbar.setTitle(group.getName());
        // Adapter item i shows in list row i + 1, below the header.
        List<MAgent> agents = MQApplication.getInstance().getAccessedAgentsByGourpId(group.getId());
        mAgentAdapter.updateAgents(agents);
        int checkedIndex = -1;
        if (mSelectedAgent != null) {
            // Left at -1 when the chosen agent belongs to another group or no agent is chosen.
            for (int i = 0; i < agents.size(); i++) {
                if (agents.get(i).getId() == mSelectedAgent.getId()) {
                    checkedIndex = i;
                    break;
                }
            }
        }
        mAgentAdapter.setCheckedIndex(checkedIndex);
        // The header tick shows only when this exact group is the whole-group choice.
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
        // Rebuilt so the marks reflect any choice made in the agent list.
        updateGroups();
    }

    @Override
    protected void onAgentsFetched() {
        // Redraws whichever list is visible so it picks up the new agents.
        if (mCurrentGroup != null) {
            showAgents(mCurrentGroup);
        } else {
            updateGroups();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mGroupListView) {
            // The group list has no header, so position indexes the adapter directly.
            showAgents((AgentGroup) mGroupAdapter.getItem(position));
        } else if (position == 0) {
            // Row 0 is the header: it chooses the open group as a whole and clears any agent
            // choice.
            mSelectedGroup = mCurrentGroup;
            mSelectedAgent = null;
            mAllCheckImg.setVisibility(View.VISIBLE);
            mAgentAdapter.setCheckedIndex(-1);
        } else {
            // Subtracts one to skip the header row, so tapping list row 3 picks adapter item 2.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.complete_btn:
                // 没有选择时不返回数据，工单不修改
                if (mSelectedAgent != null) {
                    Intent intent = new Intent();
                    intent.putExtra("assignee_id", String.valueOf(mSelectedAgent.getId()));
                    // 203 marks an assignee result. Only one of the two extras is sent.
                    setResult(203, intent);
                } else if (mSelectedGroup != null) {
                    Intent intent = new Intent();
                    intent.putExtra("group_id", String.valueOf(mSelectedGroup.getId()));
                    setResult(203, intent);
                }
                // Finishes in every case. With no choice, the result stays the platform default of
                // RESULT_CANCELED.
                finish();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
