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
import com.meiqia.client.model.TicketCc;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.ToolbarActivity;
import com.meiqia.client.ui.adapter.TicketCCAdapter;
import com.meiqia.client.ui.adapter.TicketCCGroupAdapter;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.GsonUtils;
import com.trello.rxlifecycle.ActivityEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 选择工单抄送：整组或组内的客服。
 * In: extra "cc" (JSON text with "agents" and "agent_groups" id arrays, optional). Out: extra "cc"
 * (TicketCc) with result code 202.
 */
public class TicketCCGroupActivity extends ToolbarActivity implements AdapterView.OnItemClickListener {
    private ListView mGroupListView;
    private ListView mAgentListView;
    private View mAllCheckImg;
    private TicketCCGroupAdapter mGroupAdapter;
    private TicketCCAdapter mAgentAdapter;
    // 选中的客服 id 与整组 id
    private ArrayList<Long> mCcAgents = new ArrayList<>();
    private ArrayList<Long> mCcGroups = new ArrayList<>();
    // 正在选择组内客服的组，为空时显示分组列表
    private AgentGroup mCurrentGroup;
    private boolean mIsAllGroupChecked;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_ticket_agent_group);
        setTitle(R.string.ticket_cc);

        mGroupListView = getViewById(R.id.groupListView);
        mGroupAdapter = new TicketCCGroupAdapter(this);
        mGroupListView.setAdapter(mGroupAdapter);

        mAgentListView = getViewById(R.id.agentListView);
        View allHeader = LayoutInflater.from(this).inflate(R.layout.item_ticket_all_agent_header, null);
        mAllCheckImg = allHeader.findViewById(R.id.checkImg);
        // 第 0 行是“全组”，第 i 个客服在第 i + 1 行
        mAgentListView.addHeaderView(allHeader);
        mAgentAdapter = new TicketCCAdapter(this, null);
        mAgentListView.setAdapter(mAgentAdapter);
    }

    @Override
    protected void setListener() {
        mGroupListView.setOnItemClickListener(this);
        mAgentListView.setOnItemClickListener(this);
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        String ccJson = getIntent().getStringExtra("cc");
        if (ccJson != null) {
            try {
                JSONObject ccJsonObj = new JSONObject(ccJson);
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
            if (mCcGroups.contains((long) group.getId())) {
                mGroupAdapter.setCheckedIndex(i, null);
                continue;
            }
            for (MAgent agent : MQApplication.getInstance().getAccessedAgentsByGourpId(group.getId())) {
                if (mCcAgents.contains(agent.getId())) {
                    mGroupAdapter.setCheckedIndex(i, agent);
                }
            }
        }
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
        mIsAllGroupChecked = mCcGroups.contains((long) group.getId());
        if (mIsAllGroupChecked) {
            mAgentAdapter.setAllChecket();
        } else {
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
        long groupId = mCurrentGroup.getId();
        for (MAgent agent : mAgentAdapter.mAgents) {
            mCcAgents.remove(agent.getId());
        }
        mCcGroups.remove(groupId);
        if (mIsAllGroupChecked) {
            mCcGroups.add(groupId);
        } else {
            mCcAgents.addAll(mAgentAdapter.getCheckedAgents());
        }
        mCurrentGroup = null;
        setTitle(R.string.ticket_cc);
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
                    AgentGroup group = mCurrentGroup;
                    saveAgents();
                    showAgents(group);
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
            mAgentAdapter.setChecketPosition(position - 1);
        }
    }

    @Override
    public void onBackPressed() {
        if (mCurrentGroup != null) {
            saveAgents();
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
                if (mCurrentGroup != null) {
                    saveAgents();
                }
                TicketCc cc = new TicketCc();
                cc.setAgents(mCcAgents);
                cc.setAgent_groups(mCcGroups);
                Intent intent = new Intent();
                intent.putExtra("cc", cc);
                setResult(202, intent);
                finish();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
