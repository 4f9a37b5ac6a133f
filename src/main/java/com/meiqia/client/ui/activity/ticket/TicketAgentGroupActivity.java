/*
 * Base for the ticket assignee and CC pickers. It shows one screen with two stacked lists: groups,
 * and the agents of one group under a whole-group header row. Subclasses pass their adapters to
 * initLists, switch lists themselves, and track which one is showing through mCurrentGroup.
 * fetchAgents loads every agent in the background, keeps those not marked deleted, stores them on
 * the application object, and then calls the subclass hook on the main thread.
 */
package com.meiqia.client.ui.activity.ticket;

import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.model.AgentGroup;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.ToolbarActivity;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.GsonUtils;
import com.meiqia.client.utils.ToastUtil;
import com.trello.rxlifecycle.ActivityEvent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 工单抄送与处理人选择共用的部分：分组列表、组内客服列表、客服缓存的刷新和“完成”菜单。
 */
public abstract class TicketAgentGroupActivity extends ToolbarActivity implements AdapterView.OnItemClickListener {
    protected ListView mGroupListView;
    protected ListView mAgentListView;
    protected View mAllCheckImg;
    // 正在选择组内客服的组，为空时显示分组列表
    protected AgentGroup mCurrentGroup;

    /**
     * Must run before setListener, which uses both list fields set here.
     */
    protected void initLists(int titleRes, ListAdapter groupAdapter, ListAdapter agentAdapter) {
        setContentView(R.layout.activity_ticket_agent_group);
        setTitle(titleRes);

        mGroupListView = getViewById(R.id.groupListView);
        mGroupListView.setAdapter(groupAdapter);

        mAgentListView = getViewById(R.id.agentListView);
        View allHeader = LayoutInflater.from(this).inflate(R.layout.item_ticket_all_agent_header, null);
        mAllCheckImg = allHeader.findViewById(R.id.checkImg);
        // 第 0 行是“全组”，第 i 个客服在第 i + 1 行
        mAgentListView.addHeaderView(allHeader);
        // The header is added before setAdapter. Older ListView versions reject headers added
        // after the adapter is set.
        mAgentListView.setAdapter(agentAdapter);
    }

    @Override
    protected void setListener() {
        mGroupListView.setOnItemClickListener(this);
        mAgentListView.setOnItemClickListener(this);
    }

    /**
     * 刷新客服列表（缓存可能还没有），之后交给 onAgentsFetched 重画
     */
    protected void fetchAgents() {
        // The request runs on an IO thread and the result is delivered on the main thread.
        // bindUntilEvent drops the subscription when the activity is destroyed, so the callbacks
        // never touch views after that.
        mMeiqiaApi.requestAllAgent().compose(this.<Object>bindUntilEvent(ActivityEvent.DESTROY)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                // A TypeToken keeps the generic map type that erasure would lose. The response is
                // a map from integer keys to agents, and only its values are used.
                Type type = new TypeToken<HashMap<Integer, MAgent>>() {}.getType();
                HashMap<Integer, MAgent> map = GsonUtils.fromJson(o, type);
                List<MAgent> agents = new ArrayList<>();
                for (MAgent agent : map.values()) {
                    // 过滤离职客服
                    if (CommonUtils.isEmpty(agent.getDeleted_at())) {
                        agents.add(agent);
                    }
                }
                // The filtered list is stored before the hook runs, so onAgentsFetched reads the
                // fresh agents.
                MQApplication.getInstance().setAccessedAgents(agents);
                onAgentsFetched();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // On failure only a toast appears and onAgentsFetched is not called, so the lists
                // keep whatever the cached data showed.
                ToastUtil.show(R.string.error_net);
            }
        });
    }

    /**
     * Called on the main thread after a successful fetch, whichever list is visible at that
     * moment.
     */
    protected abstract void onAgentsFetched();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Subclasses handle this menu's complete_btn in their onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_complete, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
