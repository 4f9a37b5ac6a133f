/*
 * Loads tickets, ticket categories and the agent list for a fragment and passes each result to the
 * `View`. `getAssignedTickets` and `getCCTickets` build their own `TicketSearchParam`, using the
 * stored browser id and the logged-in agent's id and group id. The other two ticket methods send
 * the caller's parameters unchanged. Every request runs on the IO scheduler and delivers its
 * result on the Android main thread. Each request is bound to the fragment's DESTROY event, and
 * every failure shows the same network-error string.
 */
package com.meiqia.client.presenter.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.model.Ticket;
import com.meiqia.client.model.TicketCategory;
import com.meiqia.client.network.MeiqiaApi;
import com.meiqia.client.network.model.TicketCategeoriesResp;
import com.meiqia.client.network.model.TicketsResp;
import com.meiqia.client.network.params.TicketSearchParam;
import com.meiqia.client.presenter.AbstractFragmentPresenter;
import com.meiqia.client.presenter.TicketPresenter;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.GsonUtils;
import com.meiqia.client.utils.SharedPref;
import com.trello.rxlifecycle.FragmentEvent;
import com.trello.rxlifecycle.components.support.RxFragment;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class TicketPresenterImpl extends AbstractFragmentPresenter implements TicketPresenter {
    /**
     * Receives every result and error from the requests below; it is set once in the constructor.
     */
    private View mView;

    public TicketPresenterImpl(MeiqiaApi meiqiaApi, RxFragment fragment, View view) {
        super(meiqiaApi, fragment);
        this.mView = view;
    }

    /**
     * This hook, `pause`, `stop`, `destroy` and `onError` are all empty, so in-flight requests are
     * cut off only by the `bindUntilEvent(DESTROY)` binding on each pipeline.
     */
    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void onError(String msg) {

    }

    /**
     * 搜索工单
     */
    @Override
    public void searchTickets(final int page, final TicketSearchParam apiParams) {
        // Binding to DESTROY unsubscribes when the fragment is destroyed, so neither callback runs
        // against a destroyed fragment. `subscribeOn(io)` keeps the call off the UI thread, and
        // `observeOn(mainThread)` lets the callbacks touch views.
        mMeiqiaApi.searchTickets(apiParams).compose(mFragment.<TicketsResp>bindUntilEvent(FragmentEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TicketsResp>() {
                    @Override
                    public void call(TicketsResp ticketsResp) {
                        List<Ticket> tickets = ticketsResp.getTickets();
                        // The page number comes from the method argument, not from the response,
                        // so the view learns which page the list belongs to; `getCount()` is
                        // passed beside the list.
                        mView.showTickets(page, tickets, ticketsResp.getCount());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // The throwable is not inspected, so timeouts, HTTP errors and parse
                        // errors all show the same `error_net` text.
                        mView.showError(mFragment.getString(R.string.error_net));
                    }
                });
    }

    /**
     * 获取未解决的工单
     */
    @Override
    public void getNotResolvedTickets(final int page, final TicketSearchParam ticketSearchParam) {

        // This pipeline is identical to `searchTickets`; any "not resolved" filtering must already
        // be inside `ticketSearchParam`, because nothing is added here.
        mMeiqiaApi.searchTickets(ticketSearchParam)
                .compose(mFragment.<TicketsResp>bindUntilEvent(FragmentEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TicketsResp>() {
                    @Override
                    public void call(TicketsResp ticketsResp) {
                        List<Ticket> tickets = ticketsResp.getTickets();
                        mView.showTickets(page, tickets, ticketsResp.getCount());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mView.showError(mFragment.getString(R.string.error_net));
                    }
                });
    }

    /**
     * 获取指派给自己的处理中的工单
     */
    @Override
    public void getAssignedTickets(final int page, int per_page) {

        String browserId = SharedPref.getInstance().getBrowserId();
        // `getId()` and `getGroup_id()` are called on this agent, so a null login agent throws a
        // NullPointerException before any request is made.
        MAgent agent = MQApplication.getInstance().getLoginAgent();
        JsonObject orderBy = new JsonObject();
        JsonArray rules = new JsonArray();

        // Results are sorted by creation time, ascending.
        orderBy.addProperty("order", "asc");
        orderBy.addProperty("order_field", "created_at");

        // Holds the two conditions assignee_id eq [agent id] and group_id eq [group id] together
        // in one nested array. For agent 7 in group 3, rules becomes [[{assignee_id eq
        // [7]},{group_id eq [3]}],{status eq ["assigned","processing"]}].
        JsonArray ruleParam1 = new JsonArray();

        JsonObject param1 = new JsonObject();
        param1.addProperty("attribute", "assignee_id");
        param1.addProperty("condition", "eq");
        param1.addProperty("type", "int");

        JsonArray value1 = new JsonArray();
        value1.add(agent.getId());
        param1.add("value", value1);

        JsonObject param2 = new JsonObject();
        param2.addProperty("attribute", "group_id");
        param2.addProperty("condition", "eq");
        param2.addProperty("type", "int");

        JsonArray value2 = new JsonArray();
        value2.add(agent.getGroup_id());
        param2.add("value", value2);

        ruleParam1.add(param1);
        ruleParam1.add(param2);

        JsonObject ruleParam2 = new JsonObject();
        ruleParam2.addProperty("attribute", "status");
        ruleParam2.addProperty("condition", "eq");
        ruleParam2.addProperty("type", "string");
        JsonArray ruleParam2Value = new JsonArray();
        // The status rule uses condition eq with a two-element value array, so the same rule
        // carries both statuses.
        ruleParam2Value.add("assigned");
        ruleParam2Value.add("processing");
        ruleParam2.add("value", ruleParam2Value);

        rules.add(ruleParam1);
        rules.add(ruleParam2);

        // `count` is the page size and `page` the requested page; `related_to_me` is fixed at 1 in
        // this method and in `getCCTickets`.
        TicketSearchParam param = new TicketSearchParam();
        param.browser_id = browserId;
        param.count = per_page;
        param.page = page;
        param.related_to_me = 1;
        param.order_by = orderBy;
        param.rules = rules;

        // Same IO and main-thread pipeline and result handling as `searchTickets`, with the echoed
        // page number.
        mMeiqiaApi.searchTickets(param)
                .compose(mFragment.<TicketsResp>bindUntilEvent(FragmentEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TicketsResp>() {
                    @Override
                    public void call(TicketsResp ticketsResp) {
                        List<Ticket> tickets = ticketsResp.getTickets();
                        mView.showTickets(page, tickets, ticketsResp.getCount());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mView.showError(mFragment.getString(R.string.error_net));
                    }
                });
    }

    /**
     * 获取抄送给自己和自己所在组的工单
     */
    @Override
    public void getCCTickets(final int page, int per_page) {

        // Built like `getAssignedTickets`, with the same ordering and the same null-agent
        // precondition, but using the cc_agents and cc_groups attributes and no status rule.
        String browserId = SharedPref.getInstance().getBrowserId();
        MAgent agent = MQApplication.getInstance().getLoginAgent();
        JsonObject orderBy = new JsonObject();
        JsonArray rules = new JsonArray();

        orderBy.addProperty("order", "asc");
        orderBy.addProperty("order_field", "created_at");

        JsonArray ruleParam1 = new JsonArray();

        JsonObject param1 = new JsonObject();
        param1.addProperty("attribute", "cc_agents");
        param1.addProperty("condition", "eq");
        param1.addProperty("type", "int");

        JsonArray value1 = new JsonArray();
        value1.add(agent.getId());
        param1.add("value", value1);

        JsonObject param2 = new JsonObject();
        param2.addProperty("attribute", "cc_groups");
        param2.addProperty("condition", "eq");
        param2.addProperty("type", "int");

        JsonArray value2 = new JsonArray();
        value2.add(agent.getGroup_id());
        param2.add("value", value2);

        ruleParam1.add(param1);
        ruleParam1.add(param2);

        // `rules` has a single element here; for agent 7 in group 3 it is [[{cc_agents eq
        // [7]},{cc_groups eq [3]}]].
        rules.add(ruleParam1);

        TicketSearchParam param = new TicketSearchParam();
        param.browser_id = browserId;
        param.count = per_page;
        param.page = page;
        param.related_to_me = 1;
        param.order_by = orderBy;
        param.rules = rules;

        mMeiqiaApi.searchTickets(param)
                .compose(mFragment.<TicketsResp>bindUntilEvent(FragmentEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TicketsResp>() {
                    @Override
                    public void call(TicketsResp ticketsResp) {
                        List<Ticket> tickets = ticketsResp.getTickets();
                        mView.showTickets(page, tickets, ticketsResp.getCount());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mView.showError(mFragment.getString(R.string.error_net));
                    }
                });
    }

    /**
     * 获取工单分类
     */
    @Override
    public void getTicketCategories(int enterprise_id) {

        // The categories list from the response is handed to the view without filtering.
        mMeiqiaApi.getTicketCategories(enterprise_id)
                .compose(mFragment.<TicketCategeoriesResp>bindUntilEvent(FragmentEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TicketCategeoriesResp>() {
                    @Override
                    public void call(TicketCategeoriesResp ticketCategeoriesResp) {
                        List<TicketCategory> ticketCategories = ticketCategeoriesResp.getCategories();
                        mView.showCategories(ticketCategories);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mView.showError(mFragment.getString(R.string.error_net));
                    }
                });
    }

    @Override
    public void getAccessedAgents() {
        // The agent endpoint emits an untyped `Object`, so the success callback converts it
        // itself.
        mMeiqiaApi.requestAllAgent()
                .compose(mFragment.<Object>bindUntilEvent(FragmentEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object jsonObject) {
                        // The anonymous `TypeToken` subclass keeps the generic map type at
                        // runtime, so Gson can build `MAgent` values keyed by Integer.
                        Type type = new TypeToken<HashMap<Integer, MAgent>>() {}.getType();
                        HashMap<Integer, MAgent> map = GsonUtils.fromJson(jsonObject, type);
                        List<MAgent> mAgents = new ArrayList<>();
                        // Keeps only agents whose `deleted_at` is empty. The list follows HashMap
                        // iteration order, so it is not sorted by id.
                        Iterator<Map.Entry<Integer, MAgent>> iterator = map.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<Integer, MAgent> entry = iterator.next();
                            MAgent mAgent = entry.getValue();

                            if (CommonUtils.isEmpty(mAgent.getDeleted_at()))
                                mAgents.add(mAgent);
                        }
                        // Called even when no agent survives the filter, so the view may receive
                        // an empty list.
                        mView.showAccessedAgents(mAgents);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mView.showError(mFragment.getString(R.string.error_net));
                    }
                });
    }

}
