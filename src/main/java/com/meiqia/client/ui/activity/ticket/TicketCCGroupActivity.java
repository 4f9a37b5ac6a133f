/*
 * Multi-choice picker for a ticket's CC list, kept across groups in two id lists. For each group,
 * either the group id is in mCcGroups or some of its agents' ids are in mCcAgents. The open
 * group's ticks live in the agent adapter and mIsAllGroupChecked until saveAgents merges them
 * back. Every way of leaving the agent list goes through saveAgents: back, complete, or a refetch.
 * Complete returns a TicketCc built from both lists.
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
import com.meiqia.client.model.TicketCc;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.adapter.TicketCCAdapter;
import com.meiqia.client.ui.adapter.TicketCCGroupAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择工单抄送：整组或组内的客服。
 * In: extra "cc" (JSON text with "agents" and "agent_groups" id arrays, optional). Out: extra "cc"
 * (TicketCc) with result code 202.
 */
public class TicketCCGroupActivity extends TicketAgentGroupActivity {
    private TicketCCGroupAdapter mGroupAdapter;
    private TicketCCAdapter mAgentAdapter;
    // 选中的客服 id 与整组 id
    private ArrayList<Long> mCcAgents = new ArrayList<>();
    private ArrayList<Long> mCcGroups = new ArrayList<>();
    private boolean mIsAllGroupChecked;

    @Override
    protected void initView(Bundle savedInstanceState) {
        mGroupAdapter = new TicketCCGroupAdapter(this);
        mAgentAdapter = new TicketCCAdapter(this, null);
        initLists(R.string.ticket_cc, mGroupAdapter, mAgentAdapter);
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        String ccJson = getIntent().getStringExtra("cc");
        if (ccJson != null) {
            try {
                JSONObject ccJsonObj = new JSONObject(ccJson);
                // optJSONArray gives null for a missing key or a non-array value, and readIds
                // skips null.
                readIds(ccJsonObj.optJSONArray("agents"), mCcAgents);
                readIds(ccJsonObj.optJSONArray("agent_groups"), mCcGroups);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        updateGroups();
        fetchAgents();
    }

    private void readIds(JSONArray array, ArrayList<Long> ids) throws JSONException {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // An entry that can't be read as a long throws and ends parsing.
                ids.add(array.getLong(i));
            }
        }
    }

    /**
     * 按当前选择重建分组列表
     */
    private void updateGroups() {
        List<AgentGroup> groups = MQApplication.getInstance().getAgentGroups();
        mGroupAdapter.setItems(groups);
        for (int i = 0; i < groups.size(); i++) {
            AgentGroup group = groups.get(i);
            // The cast to long makes contains test a boxed Long. A boxed Integer never equals a
            // Long, so it would never match.
            if (mCcGroups.contains((long) group.getId())) {
                // A whole-group choice marks the group with no agent, and its agents are not
                // checked.
                mGroupAdapter.setCheckedIndex(i, null);
                continue;
            }
            for (MAgent agent : MQApplication.getInstance().getAccessedAgentsByGourpId(group.getId())) {
                if (mCcAgents.contains(agent.getId())) {
                    // Called once for each chosen agent in the group.
                    mGroupAdapter.setCheckedIndex(i, agent);
                }
            }
        }
        // Notified once after all marks are set.
        mGroupAdapter.notifyDataSetChanged();
    }

    /**
     * 显示一个组的客服
     */
    private void showAgents(AgentGroup group) {
        mCurrentGroup = group;
        mToolbar.setTitle(group.getName());
        List<MAgent> agents = MQApplication.getInstance().getAccessedAgentsByGourpId(group.getId());
        mAgentAdapter.updateData(agents);
        // Whole-group state is read from mCcGroups each time a group is opened.
        mIsAllGroupChecked = mCcGroups.contains((long) group.getId());
        if (mIsAllGroupChecked) {
            mAgentAdapter.setAllChecket();
        } else {
            // The array has at least one slot, so an empty group still passes a non-empty array.
            // Slot i matches adapter item i.
            boolean[] checked = new boolean[Math.max(agents.size(), 1)];
            for (int i = 0; i < agents.size(); i++) {
                checked[i] = mCcAgents.contains(agents.get(i).getId());
            }
            mAgentAdapter.setCheckedIndex(checked);
        }
        mAllCheckImg.setVisibility(mIsAllGroupChecked ? View.VISIBLE : View.GONE);
        mGroupListView.setVisibility(View.GONE);
        mAgentListView.setVisibility(View.VISIBLE);
    }

    /**
     * 把组内的选择写回，再回到分组列表
     */
    private void saveAgents() {
        // Declared long so that the remove call below boxes it and removes the value. An int would
        // be taken as an index.
        long groupId = mCurrentGroup.getId();
        // First drops every agent shown in this group, then re-adds only the ticked ones, so
        // unticked agents leave the list.
        for (MAgent agent : mAgentAdapter.mAgents) {
            mCcAgents.remove(agent.getId());
        }
        mCcGroups.remove(groupId);
        // A whole-group choice stores only the group id. For example, group 5 with agents 10 and
        // 11 ticked as a whole leaves 5 in mCcGroups and neither 10 nor 11 in mCcAgents.
        if (mIsAllGroupChecked) {
            mCcGroups.add(groupId);
        } else {
            // Adds the agent ids the adapter reports ticked.
            mCcAgents.addAll(mAgentAdapter.getCheckedAgents());
        }
        mCurrentGroup = null;
        setTitle(R.string.ticket_cc);
        mAgentListView.setVisibility(View.GONE);
        mGroupListView.setVisibility(View.VISIBLE);
        updateGroups();
    }

    @Override
    protected void onAgentsFetched() {
        if (mCurrentGroup != null) {
            // The group is kept first because saveAgents clears mCurrentGroup. The open ticks are
            // saved before the list is rebuilt from the new agents, so they are not lost.
            AgentGroup group = mCurrentGroup;
            saveAgents();
            showAgents(group);
        } else {
            updateGroups();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mGroupListView) {
            showAgents((AgentGroup) mGroupAdapter.getItem(position));
        } else if (position == 0) {
            // The header row toggles the whole group and ticks or unticks every agent with it.
            mIsAllGroupChecked = !mIsAllGroupChecked;
            if (mIsAllGroupChecked) {
                mAgentAdapter.setAllChecket();
            } else {
                mAgentAdapter.setAllUnChecket();
            }
            mAllCheckImg.setVisibility(mIsAllGroupChecked ? View.VISIBLE : View.GONE);
        } else {
            // 取消整组后只留下勾选的客服
            mIsAllGroupChecked = false;
            mAllCheckImg.setVisibility(View.GONE);
            // Toggles adapter item position − 1, skipping the header.
            mAgentAdapter.setChecketPosition(position - 1);
        }
    }

    @Override
    public void onBackPressed() {
        if (mCurrentGroup != null) {
            // Back from the agent list saves the ticks and shows the groups instead of leaving.
            saveAgents();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.complete_btn:
                if (mCurrentGroup != null) {
                    // Ticks in the open group are merged before the result is built.
                    saveAgents();
                }
                TicketCc cc = new TicketCc();
                cc.setAgents(mCcAgents);
                cc.setAgent_groups(mCcGroups);
                Intent intent = new Intent();
                intent.putExtra("cc", cc);
                // 202 marks a CC result.
                setResult(202, intent);
                finish();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
