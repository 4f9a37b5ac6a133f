/*
 * Presents a fading overlay list of agents for filtering conversations, with a leading "no limit"
 * header row, and writes the agents the user picks back into a ConversationFilter. showView must
 * run first: it stores the filter and listener, fills the adapter from the application's cached
 * agents narrowed to the permission range, and then refreshes that list from the network. Tapping
 * the back image copies the checked agents into the filter, fades the view out and notifies the
 * listener. showView registers with EventBus and hideView unregisters, so permission changes
 * reload the list only while the view is shown.
 */
package com.meiqia.client.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.model.ConversationFilter;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.adapter.ConversationAgentsAdapter;
import com.meiqia.client.ui.eventbus.PermissionUpdate;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.GsonUtils;
import com.meiqia.meiqiasdk.widget.MQBaseCustomCompositeView;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ConversationFilterAgentView extends MQBaseCustomCompositeView implements AdapterView.OnItemClickListener {
    private ListView mListView;
    private OnFilterSelectedListener mOnFilterSelectedListener;
    /**
     * Filter object handed in by showView and changed in place, so the caller sees the new agent
     * selection through its own reference.
     */
    private ConversationFilter mFilter;
    private ConversationAgentsAdapter mAgentAdapter;
    private View mUnlimitHeader;
    /**
     * Check mark inside the header row; it is visible when no agent is selected, meaning the
     * filter is not limited to any agent.
     */
    private View mUnlimitCheckImg;

    public ConversationFilterAgentView(Context context) {
        super(context);
    }

    public ConversationFilterAgentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_conversation_option_agent;
    }

    @Override
    protected void initView() {
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setOnItemClickListener(this);
    }

    @Override
    protected void setListener() {
        getViewById(R.id.backImg).setOnClickListener(this);
    }

    @Override
    protected void processLogic() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 如果是不限
        if (position == 0) {
            mUnlimitCheckImg.setVisibility(VISIBLE);
        } else {
            mUnlimitCheckImg.setVisibility(GONE);
        }
        // 由于点击了不限，因此使得前面的偏移了一个位置，因此-1
        mAgentAdapter.setChecketPosition(position - 1);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.backImg:
                // The selection must be stored in the filter before the listener fires, so the
                // listener reads the updated agents.
                ArrayList<MAgent> checkedAgents = mAgentAdapter.getCheckedAgents();
                mFilter.setAgents(checkedAgents);
                hideView();
                mOnFilterSelectedListener.onSelected();
                break;
            default:
                break;
        }
    }

    public void showView(OnFilterSelectedListener onFilterSelectedListener, ConversationFilter filter) {
        this.mFilter = filter;
        this.mOnFilterSelectedListener = onFilterSelectedListener;
        setVisibility(VISIBLE);
        ObjectAnimator animFadeIn = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
        AnimatorSet setAnim = new AnimatorSet();
        setAnim.setDuration(200);
        setAnim.setInterpolator(new AccelerateInterpolator());
        setAnim.play(animFadeIn);
        setAnim.start();

        // A fresh adapter is built on every showView, so checked state comes only from the filter
        // passed in, not from an earlier showing.
        mAgentAdapter = new ConversationAgentsAdapter(getContext());
        List<MAgent> accessedAgents = MQApplication.getInstance().getAccessedAgents();
        List<MAgent> filterAgents = filterPermissionRangeAgents(accessedAgents);
        mAgentAdapter.setItems(filterAgents);
        // The header must be inflated before initCheckboxStatus below, which sets the visibility
        // of its check mark.
        mUnlimitHeader = LayoutInflater.from(getContext()).inflate(R.layout.item_ticket_unlimit_header, null);
        mUnlimitCheckImg = mUnlimitHeader.findViewById(R.id.checkImg);
        // The header is added on each showView and removed in hideView, so repeated show/hide
        // cycles keep a single header row.
        mListView.addHeaderView(mUnlimitHeader);
        mListView.setAdapter(mAgentAdapter);
        mAgentAdapter.notifyDataSetChanged();
        initCheckboxStatus(filterAgents);

        // The cached list is shown at once, and this request replaces it when the server answers;
        // if the request fails, the cached list stays.
        requestOnlineAgent();

        EventBus.getDefault().register(this);
    }

    /**
     * Keeps agents in their original order, dropping those whose id the application reports as
     * outside the current permission range; a null or empty input gives an empty list.
     */
    private List<MAgent> filterPermissionRangeAgents(List<MAgent> accessedAgents) {
        List<MAgent> result = new ArrayList<>();
        if (!CommonUtils.isEmpty(accessedAgents)) {
            Iterator<MAgent> iterator = accessedAgents.iterator();
            while (iterator.hasNext()) {
                MAgent agent = iterator.next();
                if (MQApplication.getInstance().isAgentInPermissionRange(agent.getId())) {
                    result.add(agent);
                }
            }

        }
        return result;
    }

    public void hideView() {
        mListView.removeHeaderView(mUnlimitHeader);
        ObjectAnimator animFadeOut = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
        AnimatorSet setAnim = new AnimatorSet();
        setAnim.setDuration(200);
        setAnim.setInterpolator(new AccelerateInterpolator());
        setAnim.play(animFadeOut);
        setAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(GONE);
            }
        });
        setAnim.start();

        // 注销对EventBus的订阅
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers this on the main thread, and only while the view is registered between
     * showView and hideView.
     */
    public void onEventMainThread(PermissionUpdate permissionUpdate) {
        // 权限发生改变，需重新请求网络，刷新界面
        requestOnlineAgent();
    }

    private void requestOnlineAgent() {
        MQApplication.getInstance()
                .getMeiqiaApi()
                .requestAccessedAllAgent()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        // The response is parsed as a map from integer keys to agents; only the
                        // values are used.
                        Type type = new TypeToken<HashMap<Integer, MAgent>>() {
                        }.getType();
                        HashMap<Integer, MAgent> hashMap = GsonUtils.fromJson(o, type);
                        List<MAgent> agents = new ArrayList<>();
                        Iterator<Map.Entry<Integer, MAgent>> iterator = hashMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<Integer, MAgent> next = iterator.next();
                            MAgent agent = next.getValue();
                            // 过滤离职客服
                            if (CommonUtils.isEmpty(agent.getDeleted_at())) {
                                agents.add(agent);
                            }
                        }
                        // The cache stores every non-departed agent before permission filtering,
                        // so the next showView starts from this fresher list.
                        MQApplication.getInstance().setAccessedAgents(agents);
                        // 过滤权限之外的客服
                        List<MAgent> filterAgents = filterPermissionRangeAgents(agents);
                        mAgentAdapter.setItems(filterAgents);
                        initCheckboxStatus(filterAgents);
                        mAgentAdapter.notifyDataSetChanged();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    /**
     * Rebuilds the adapter's checked flags as an array parallel to the given list by matching
     * agent ids from the filter. For example, filter agents with ids {7} against a list with ids
     * [3, 7, 9] give [false, true, false] and hide the "no limit" mark. Filter agents not in the
     * list are ignored, and if the filter has no agents every flag is false and the mark is shown.
     * An empty list leaves both the adapter and the mark unchanged.
     */
    private void initCheckboxStatus(List<MAgent> accessedAgents) {
        if (!CommonUtils.isEmpty(accessedAgents)) {
            // 初始化选中情况
            ArrayList<MAgent> agents = mFilter.getAgents();
            boolean[] checkedIndexs = new boolean[accessedAgents.size()];
            if (!CommonUtils.isEmpty(agents)) {
                int agentsSize = accessedAgents.size();
                for (MAgent cAgent : agents) {
                    for (int j = 0; j < agentsSize; j++) {
                        MAgent cAccessedAgent = accessedAgents.get(j);
                        if (cAgent.getId() == cAccessedAgent.getId()) {
                            checkedIndexs[j] = true;
                            break;
                        }
                    }
                }
                mUnlimitCheckImg.setVisibility(GONE);
            } else {
                mUnlimitCheckImg.setVisibility(VISIBLE);
            }
            mAgentAdapter.setCheckedIndex(checkedIndexs);
        }
    }
}
