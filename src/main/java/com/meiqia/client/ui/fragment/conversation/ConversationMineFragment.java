/*
 * Shows the conversations the logged-in agent is serving, using the ConversationManager's shared
 * active list, which the adapter wraps. A full load (requestActiveConversationList) runs on the
 * first start or after a failed-load retry. It replaces the list, fetches client tags, moves
 * unread conversations to the top and posts "event_load_active_conversation". A lighter update
 * (requestUpdateActiveConversationList) runs on every resume, on pull-to-refresh, and on socket
 * reopen while FragmentConversationList.reloadActiveConversationList is set. It merges the server
 * list through the manager and inserts the changes into the adapter. String and type-based
 * EventBus events resort the list by online state and refresh the adapter.
 */
package com.meiqia.client.ui.fragment.conversation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.malinskiy.superrecyclerview.swipe.SwipeItemManagerInterface;
import com.meiqia.client.R;
import com.meiqia.client.manager.ConversationManager;
import com.meiqia.client.manager.TagManager;
import com.meiqia.client.model.ConversationEndEvent;
import com.meiqia.client.network.model.AgentClientTagsResp;
import com.meiqia.client.network.model.ConversationAgentActiveResp;
import com.meiqia.client.network.model.ErrorResp;
import com.meiqia.client.stroage.MAgentRepositoryImpl;
import com.meiqia.client.stroage.model.Conversation;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.stroage.repository.MAgentRepository;
import com.meiqia.client.ui.LoginActivity;
import com.meiqia.client.ui.adapter.CustomerListAdapter;
import com.meiqia.client.ui.eventbus.SocketOpenEvent;
import com.meiqia.client.ui.fragment.FragmentConversationList;
import com.meiqia.client.utils.SharedPref;
import com.meiqia.client.utils.ToastUtil;
import com.meiqia.client.utils.comparator.ConversationComparator;
import com.orhanobut.logger.Logger;
import com.trello.rxlifecycle.FragmentEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 正在服务的
 */
public class ConversationMineFragment extends BaseConversationFragment {
    private SuperRecyclerView superRecyclerView;
    /**
     * This is the manager's own active list, not a copy. Every clear, sort and add here changes
     * what other users of ConversationManager see.
     */
    private List<Conversation> activeConversationList;
    private CustomerListAdapter customerListAdapter;
    private ConversationManager conversationManager;
    private MAgent mLoginAgent;

    @Override
    public void onStart() {
        super.onStart();
        // The null check relies on processLogic having read the login agent. With no agent, the
        // user is sent to LoginActivity.
        if (mLoginAgent != null) {
            //判断是不是第一次获取活跃会话及数据是否已经载入
            if (!conversationManager.isLoadActiveConversation()) {
                superRecyclerView.showProgress();
                requestActiveConversationList();
            } else {
                superRecyclerView.setAdapter(customerListAdapter);
            }
        } else {
            Intent loginIntent = new Intent(getContext(), LoginActivity.class);
            startActivity(loginIntent);
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The update runs on every resume. Because onResume follows onStart, the first display
        // also starts this request alongside the full load.
        requestUpdateActiveConversationList();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    public static ConversationMineFragment newInstance() {
        ConversationMineFragment fragment = new ConversationMineFragment();
        return fragment;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_customer_list);

        superRecyclerView = (SuperRecyclerView) getViewById(R.id.list);
        conversationManager = ConversationManager.getInstance();
        activeConversationList = conversationManager.getActiveConversationList();

        superRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        customerListAdapter = new CustomerListAdapter(getContext(), false, activeConversationList);
        customerListAdapter.setMode(SwipeItemManagerInterface.Mode.Single);
        customerListAdapter.setSelectPositionCookie(SharedPref.getInstance().getCustomerSelectPositionCookie());

    }

    @Override
    protected void setListener() {
        superRecyclerView.setmLoadFailedOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestActiveConversationList();
            }
        });

        superRecyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh runs only the merge update, not the full reload, and only while
                // an agent is logged in.
                if (mLoginAgent != null) {
                    requestUpdateActiveConversationList();
                }
            }
        });
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);

        MAgentRepository mAgentRepository = new MAgentRepositoryImpl();
        mLoginAgent = mAgentRepository.getLoginMAgent();
    }

    public void onEventMainThread(String event) {
        if ("customer_list_update".equals(event)) {
            // The plain update event acts only on a non-empty list. Each handled case resorts the
            // list by online state before redrawing.
            if (activeConversationList.size() != 0 && customerListAdapter != null) {
                // 通知更新
                // 要重新排序一下
                conversationManager.sortActiveConversationByOnlineState(activeConversationList);
                customerListAdapter.notifyDataSetChanged();
            }
        } else if ("customer_list_update_force".endsWith(event)) {
            conversationManager.sortActiveConversationByOnlineState(activeConversationList);
            customerListAdapter.notifyDataSetChanged();
        } else if ("event_load_active_conversation".equals(event)) {
            // 重新设置一下adapter
            superRecyclerView.setAdapter(customerListAdapter);

            // The empty view is hidden only when the loaded list has items.
            if (activeConversationList.size() != 0) {
                superRecyclerView.hideEmptyView();
            }
            superRecyclerView.hideProgress();
            superRecyclerView.showRecycler();
        } else if ("event_create_conv_summary".equals(event)) {
            customerListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 会话结束
     *
     * @param conversationEndEvent 事件回调
     */
    public void onEventMainThread(ConversationEndEvent conversationEndEvent) {
        if (customerListAdapter != null) {
            // 要重新排序一下
            conversationManager.sortActiveConversationByOnlineState(activeConversationList);
            customerListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * socket 重新连接之后广播事件
     *
     * @param socketOpenEvent 事件回调
     */
    public void onEventMainThread(SocketOpenEvent socketOpenEvent) {
        if (FragmentConversationList.reloadActiveConversationList) {
            requestUpdateActiveConversationList();
        }
    }

    /**
     * ErrorResp objects posted on the bus are shown directly as a toast with their message.
     */
    public void onEventMainThread(ErrorResp errorResp) {
        ToastUtil.show(errorResp.getMessage());
    }


    /**
     * Performs the full load: active conversations first, then client tags through flatMap. The
     * first response is kept in a holder for the final step.
     */
    private void requestActiveConversationList() {
        // 用来存放聊天列表的临时数据
        final ConversationAgentActiveResp resultConversationAgentActiveResp = new ConversationAgentActiveResp();
        mMeiqiaApi.conversationAgentActive()
                .compose(this.<ConversationAgentActiveResp>bindUntilEvent(FragmentEvent.DESTROY))
                .subscribeOn(Schedulers.io()).flatMap(new Func1<ConversationAgentActiveResp, Observable<AgentClientTagsResp>>() {
            @Override
            public Observable<AgentClientTagsResp> call(ConversationAgentActiveResp conversationAgentActiveResp) {
                // 保存一下活跃会话列表
                resultConversationAgentActiveResp.conversations = conversationAgentActiveResp.conversations;
                return mMeiqiaApi.agentClientTags();
            }
        })
                .compose(this.<AgentClientTagsResp>bindUntilEvent(FragmentEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<AgentClientTagsResp>() {
            @Override
            public void call(AgentClientTagsResp agentClientTagsResp) {

                //清空原有数据
                activeConversationList.clear();
                activeConversationList.addAll(resultConversationAgentActiveResp.conversations);

                // The list is sorted with ConversationComparator, then online clients are moved
                // ahead. For example, A(off) B(on) C(off) becomes B A C.
                Collections.sort(activeConversationList, new ConversationComparator());

                // 在线的会话排到前面
                ArrayList<Conversation> topList = new ArrayList<>();
                for (Iterator<Conversation> cIterator = activeConversationList.iterator(); cIterator.hasNext(); ) {
                    Conversation conversation = cIterator.next();
                    if (conversation.is_client_online()) {
                        topList.add(conversation);
                        cIterator.remove();
                    }
                }
                activeConversationList.addAll(0, topList);

                List<Conversation> unreadConversationList = conversationManager.getUnreadConversationList();
                //将收到新消息会话放到最顶部
                for (Conversation unreadConversation : unreadConversationList) {
                    // Only unread conversations that are also in the active list are moved to the
                    // top. contains matches by Conversation.equals.
                    if(activeConversationList.contains(unreadConversation)){
                        conversationManager.topActiveConversation(unreadConversation);
                    }
                }

                // 存储标签列表
                TagManager.getInstance(getContext()).setTagList(agentClientTagsResp.client_tags);

                // 通知刷新
                EventBus.getDefault().post("event_load_active_conversation");

                conversationManager.setIsLoadActiveConversation(true);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Failure is handled here directly rather than through an event: the progress is
                // hidden and the retry view is shown.
                superRecyclerView.hideProgress();
                superRecyclerView.showLoadFailed();
            }
        });
    }

    /**
     * 刷新聊天列表数据
     */
    public void requestUpdateActiveConversationList() {
        // The force-update flag is cleared when the request starts, before the result is known.
        FragmentConversationList.isForceUpdateActiveConversation = false;
        // 更新正在服务的会话
        mMeiqiaApi.conversationAgentActive()
                .compose(this.<ConversationAgentActiveResp>bindUntilEvent(FragmentEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ConversationAgentActiveResp>() {
                    @Override
                    public void call(ConversationAgentActiveResp conversationAgentActiveResp) {
                        // The manager merges the server list into activeConversationList and
                        // returns the conversations the adapter should insert.
                        List<Conversation> updateConversation = conversationManager.updateActiveConversation(activeConversationList, conversationAgentActiveResp.conversations);
                        // 要重新排序一下
                        Collections.sort(activeConversationList, new ConversationComparator());
                        if (customerListAdapter != null) {
                            customerListAdapter.insert(updateConversation);
                            // 要重新排序一下
                            conversationManager.sortActiveConversationByOnlineState(activeConversationList);
                            customerListAdapter.notifyDataSetChanged();
                        }
                        // 重置标志位
                        FragmentConversationList.reloadActiveConversationList = false;
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Update failures are only logged. The list and the adapter are left as
                        // they were.
                        Logger.e(throwable.getMessage());
                    }
                });
    }

}
