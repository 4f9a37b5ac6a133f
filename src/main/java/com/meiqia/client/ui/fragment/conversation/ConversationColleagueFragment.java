/*
 * Shows the conversations other agents are serving. The list object belongs to the
 * ConversationManager singleton, and the adapter wraps that same instance. onStart loads it from
 * the network once and afterwards only reattaches the adapter; it opens LoginActivity instead when
 * no agent is logged in. A load fetches colleague conversations and then client tags. It drops
 * conversations that belong to this agent or already appear in the agent's own active list, orders
 * the rest, stores the tags, and posts EVENT_LOAD_COLLEAGUE_CONVERSATION. This fragment's own
 * EventBus handler receives that event and reveals the list; a failure travels the same way
 * through COLLEAGUE_LIST_LOAD_FAILED.
 */
package com.meiqia.client.ui.fragment.conversation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.malinskiy.superrecyclerview.swipe.SwipeItemManagerInterface;
import com.meiqia.client.R;
import com.meiqia.client.constant.Constants;
import com.meiqia.client.manager.ConversationManager;
import com.meiqia.client.manager.TagManager;
import com.meiqia.client.model.ConversationEndEvent;
import com.meiqia.client.network.model.AgentClientTagsResp;
import com.meiqia.client.network.model.ConversationAgentActiveResp;
import com.meiqia.client.stroage.MAgentRepositoryImpl;
import com.meiqia.client.stroage.model.Conversation;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.stroage.repository.MAgentRepository;
import com.meiqia.client.ui.LoginActivity;
import com.meiqia.client.ui.adapter.CustomerListAdapter;
import com.meiqia.client.ui.eventbus.SocketOpenEvent;
import com.meiqia.client.ui.fragment.FragmentConversationList;
import com.meiqia.client.utils.SharedPref;
import com.meiqia.client.utils.comparator.ConversationComparator;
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

public class ConversationColleagueFragment extends BaseConversationFragment {
    private SuperRecyclerView superRecyclerView;
    /**
     * This is the same instance returned by ConversationManager.getColleagueConversationList.
     * Because the load clears and refills it in place, the adapter and any other holder see the
     * new contents without being rebuilt.
     */
    private List<Conversation> mColleagueConversationList;
    private CustomerListAdapter customerListAdapter;
    private ConversationManager conversationManager;
    private MAgent mLoginAgent;

    @Override
    public void onStart() {
        super.onStart();
        // mLoginAgent is read in processLogic. Null means nobody is logged in, so the login screen
        // is opened and this activity is finished.
        if (mLoginAgent != null) {
            // The manager flag becomes true only after a successful load that had a non-null
            // conversation list. Later starts then reuse the cached list instead of calling the
            // server.
            if (!conversationManager.isLoadColleagueConversation()) {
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
    public void onDestroyView() {
        super.onDestroyView();
        // This pairs with the register call in processLogic, so events stop reaching this fragment
        // once its view is gone.
        EventBus.getDefault().unregister(this);
    }

    public static ConversationColleagueFragment newInstance() {
        ConversationColleagueFragment fragment = new ConversationColleagueFragment();
        return fragment;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_customer_list);

        superRecyclerView = (SuperRecyclerView) getViewById(R.id.list);
        conversationManager = ConversationManager.getInstance();
        mColleagueConversationList = conversationManager.getColleagueConversationList();

        superRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The true argument is the only difference from the mine-list adapter setup, which passes
        // false with the active list.
        customerListAdapter = new CustomerListAdapter(getContext(), true, mColleagueConversationList);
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
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);

        MAgentRepository mAgentRepository = new MAgentRepositoryImpl();
        mLoginAgent = mAgentRepository.getLoginMAgent();
    }

    /**
     * Load results reach the UI as plain string events posted by requestActiveConversationList.
     * This handler runs on the main thread and switches views accordingly.
     */
    public void onEventMainThread(String event) {
        if (Constants.COLLEAGUE_LIST_FORCE_UPDATE.equals(event)) {
            customerListAdapter.notifyDataSetChanged();
        } else if (Constants.COLLEAGUE_LIST_LOAD_FAILED.equals(event)) {
            superRecyclerView.hideProgress();
            superRecyclerView.showLoadFailed();
        } else if (Constants.EVENT_LOAD_COLLEAGUE_CONVERSATION.equals(event)) {
            superRecyclerView.setAdapter(customerListAdapter);
            // The empty view is hidden only when the list has items. After an empty load it stays
            // visible.
            if (mColleagueConversationList.size() != 0) {
                superRecyclerView.hideEmptyView();
            }
            superRecyclerView.hideProgress();
            superRecyclerView.showRecycler();
        }
        // This loop runs for every string event, including strings that matched none of the
        // branches above. Each listed conversation is passed back to the manager.
        for (Conversation conversation : mColleagueConversationList) {
            ConversationManager.getInstance().addConversationInColleagueConversationList(conversation);
        }
    }

    /**
     * 会话结束
     *
     * @param conversationEndEvent 事件回调
     */
    public void onEventMainThread(ConversationEndEvent conversationEndEvent) {
        // The null check covers an event that arrives before initView has created the adapter.
        if (customerListAdapter != null) {
            customerListAdapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(SocketOpenEvent socketOpenEvent) {
        // A socket reopen triggers a full reload only while the static flag in
        // FragmentConversationList is set.
        if (FragmentConversationList.reloadActiveConversationList) {
            requestActiveConversationList();
        }
    }

    /**
     * Makes two chained requests: the colleague list first, then client tags. Both results are
     * applied together on the main thread.
     */
    private void requestActiveConversationList() {
        // 用来存放聊天列表的临时数据
        final ConversationAgentActiveResp resultConversationAgentActiveResp = new ConversationAgentActiveResp();
        mMeiqiaApi.conversationColleagues()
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
                mColleagueConversationList.clear();

                // When the server returns no conversation list, the list stays cleared. In that
                // case the loaded flag is not set and no event is posted.
                if (resultConversationAgentActiveResp.conversations != null) {
                    List<Conversation> activeConversationList = conversationManager.getActiveConversationList();

                    Iterator<Conversation> iterator = resultConversationAgentActiveResp.conversations.iterator();
                    while (iterator.hasNext()) {
                        Conversation next = iterator.next();
                        // Conversations whose agent_id equals the logged-in agent's id are
                        // removed, since they are not colleagues' conversations.
                        if(mLoginAgent.getId() == next.getAgent_id()){
                            iterator.remove();
                            continue;
                        }
                        if (activeConversationList != null) {
                            for (Conversation mineConversation : activeConversationList) {
                                // A conversation whose track_id matches one in the agent's own
                                // active list is removed. For example, track "t1" in both lists
                                // shows only in the mine tab.
                                if (mineConversation.getTrack_id().equals(next.getTrack_id())) {
                                    iterator.remove();
                                    break;
                                }
                            }
                        }
                    }

                    mColleagueConversationList.addAll(resultConversationAgentActiveResp.conversations);
                    // The list is sorted with ConversationComparator, then online clients are
                    // moved to the front in their sorted order. For example, A(off) B(on) C(off)
                    // D(on) becomes B D A C.
                    Collections.sort(mColleagueConversationList, new ConversationComparator());

                    // 在线的会话排到前面
                    ArrayList<Conversation> topList = new ArrayList<>();
                    for (Iterator<Conversation> cIterator = mColleagueConversationList.iterator(); cIterator.hasNext(); ) {
                        Conversation conversation = cIterator.next();
                        if (conversation.is_client_online()) {
                            topList.add(conversation);
                            cIterator.remove();
                        }
                    }
                    mColleagueConversationList.addAll(0, topList);

                    // The flag is set before the event is posted, so a later onStart reattaches
                    // the adapter instead of reloading.
                    conversationManager.setLoadColleagueConversation(true);
                    // 存储标签列表
                    TagManager.getInstance(getContext()).setTagList(agentClientTagsResp.client_tags);
                    // 通知刷新
                    EventBus.getDefault().post(Constants.EVENT_LOAD_COLLEAGUE_CONVERSATION);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // The handler for this event hides the progress and shows the retry view. The
                // click listener set in setListener then calls this method again.
                EventBus.getDefault().post(Constants.COLLEAGUE_LIST_LOAD_FAILED);
            }
        });
    }
}
