/*
 * Fetches ticket counts for two badges: tickets needing handling and tickets related to the
 * logged-in agent. Each badge needs two search requests that run in parallel. Each response stores
 * its count in a field, and whichever arrives second calls the view and resets both fields to -1
 * so the next round starts empty. A failure in either request of a pair resets that pair and shows
 * a network error. The "need handling" pair searches by status with ApiParams, while the "mine"
 * pair sends JSON rule filters built from the logged-in agent in a TicketSearchParam.
 */
package com.meiqia.client.presenter.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.network.ApiParams;
import com.meiqia.client.network.MeiqiaApi;
import com.meiqia.client.network.model.TicketsResp;
import com.meiqia.client.network.params.TicketSearchParam;
import com.meiqia.client.presenter.AbstractFragmentPresenter;
import com.meiqia.client.presenter.TicketMainPresenter;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.utils.SharedPref;
import com.trello.rxlifecycle.FragmentEvent;
import com.trello.rxlifecycle.components.support.RxFragment;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class TicketMainPresenterImpl extends AbstractFragmentPresenter implements
        TicketMainPresenter {

    /**
     * Receives counts and errors; set once in the constructor.
     */
    private View mView;
    // -1 means the corresponding request has not returned yet
    private int mAssignedCount = -1;
    /**
     * Paired with mAssignedCount for getNeedHandleCount.
     */
    private int mUnAssignedCount = -1;
    /**
     * Paired with mMineCCCount for getMineCount.
     */
    private int mMineAssignedCount = -1;
    private int mMineCCCount = -1;


    public TicketMainPresenterImpl(MeiqiaApi meiqiaApi, RxFragment fragment, View view) {
        super(meiqiaApi, fragment);
        this.mView = view;
    }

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
    public void onError(String message) {

    }

    @Override
    public void getNeedHandleCount() {
        // Both searches start together; the order in which they finish does not matter, because
        // each callback checks for its partner.
        searchAssignedTickets();
        searchUnAssignedTickets();
    }

    @Override
    public void getMineCount() {
        // Uses the same pairing scheme for the agent's own tickets.
        getCCTickets();
        getAssignedTickets();
    }

    /**
     * Searches tickets with status "assigned"; only getCount() of the response is read.
     */
    private void searchAssignedTickets() {
        ApiParams apiParams = new ApiParams();
        apiParams.put("status", "assigned");
        apiParams.put("per_page", 20);
        apiParams.put("page", 0);

        mMeiqiaApi.searchTickets(apiParams)
                .compose(this.mFragment.<TicketsResp>bindUntilEvent(FragmentEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TicketsResp>() {
                    @Override
                    public void call(TicketsResp ticketsResp) {
                        // Example: if this returns 3 while the unassigned count is still -1, the 3
                        // is stored, and the unassigned callback later shows 3 plus its own count.
                        mAssignedCount = ticketsResp.getCount();
                        if (mUnAssignedCount != -1) {
                            // Both fields are reset after showing, so a later getNeedHandleCount
                            // waits for two fresh responses instead of pairing with old ones.
                            mView.showNotHandleCount(mUnAssignedCount + mAssignedCount);
                            mAssignedCount = -1;
                            mUnAssignedCount = -1;
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Resetting the partner as well means that a success arriving after this
                        // error only stores its count and shows nothing.
                        mAssignedCount = -1;
                        mUnAssignedCount = -1;
                        mView.showError(mFragment.getString(R.string.error_net));
                    }
                });
    }

    /**
     * Searches tickets with status "unassigned", mirroring searchAssignedTickets.
     */
    private void searchUnAssignedTickets() {
        ApiParams apiParams = new ApiParams();
        apiParams.put("status", "unassigned");
        apiParams.put("per_page", 20);
        apiParams.put("page", 0);

        mMeiqiaApi.searchTickets(apiParams)
                .compose(this.mFragment.<TicketsResp>bindUntilEvent(FragmentEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TicketsResp>() {
                    @Override
                    public void call(TicketsResp ticketsResp) {
                        // Example: with mAssignedCount at 3, a count of 5 here shows 8.
                        mUnAssignedCount = ticketsResp.getCount();
                        if (mAssignedCount != -1) {
                            mView.showNotHandleCount(mUnAssignedCount + mAssignedCount);
                            mAssignedCount = -1;
                            mUnAssignedCount = -1;
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mAssignedCount = -1;
                        mUnAssignedCount = -1;
                        mView.showError(mFragment.getString(R.string.error_net));
                    }
                });
    }

    /**
     * Searches tickets tied to the logged-in agent, ordered by created_at ascending. The rules
     * array holds two entries. The first is a nested array with the conditions assignee_id equals
     * the agent id and group_id equals the agent's group. The second is an object requiring status
     * "assigned" or "processing".
     */
    private void getAssignedTickets() {
        String browserId = SharedPref.getInstance().getBrowserId();
        // The agent and browser id are read at call time, so the filter uses whoever is logged in
        // then.
        MAgent agent = MQApplication.getInstance().getLoginAgent();

        JsonObject orderBy = new JsonObject();
        JsonArray rules = new JsonArray();

        orderBy.addProperty("order", "asc");
        orderBy.addProperty("order_field", "created_at");

        JsonArray ruleParam1 = new JsonArray();

        JsonObject param1 = new JsonObject();
        param1.addProperty("attribute", "assignee_id");
        param1.addProperty("condition", "eq");
        param1.addProperty("type", "int");
        JsonArray value1 = new JsonArray();
        // Each condition's value is a JSON array, even for a single id.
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
        ruleParam2Value.add("assigned");
        ruleParam2Value.add("processing");
        ruleParam2.add("value", ruleParam2Value);

        rules.add(ruleParam1);
        rules.add(ruleParam2);


        TicketSearchParam param = new TicketSearchParam();
        param.browser_id = browserId;
        param.count = 20;
        param.page = 0;
        // related_to_me is set to 1 on both "mine" searches.
        param.related_to_me = 1;
        param.order_by = orderBy;
        param.rules = rules;

        mMeiqiaApi.searchTickets(param)
                .compose(this.mFragment.<TicketsResp>bindUntilEvent(FragmentEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TicketsResp>() {
                    @Override
                    public void call(TicketsResp ticketsResp) {
                        // Only getCount() of the response is read.
                        mMineAssignedCount = ticketsResp.getCount();
                        if (mMineCCCount != -1) {
                            // The view receives the assigned count as the "mine" figure; the CC
                            // count only signals that its request has finished.
                            mView.showMineCount(mMineAssignedCount);
                            mMineAssignedCount = -1;
                            mMineCCCount = -1;
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mMineAssignedCount = -1;
                        mMineCCCount = -1;
                        mView.showError(mFragment.getString(R.string.error_net));
                    }
                });
    }

    /**
     * Searches tickets where the agent or the agent's group appears in cc_agents or cc_groups. It
     * uses a single rule entry, itself an array of the two conditions, with the same ordering,
     * count and page as getAssignedTickets.
     */
    private void getCCTickets() {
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

        rules.add(ruleParam1);

        TicketSearchParam param = new TicketSearchParam();
        param.browser_id = browserId;
        param.count = 20;
        param.page = 0;
        param.related_to_me = 1;
        param.order_by = orderBy;
        param.rules = rules;

        mMeiqiaApi.searchTickets(param)
                .compose(this.mFragment.<TicketsResp>bindUntilEvent(FragmentEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TicketsResp>() {
                    @Override
                    public void call(TicketsResp ticketsResp) {
                        // The count is stored so that getAssignedTickets' callback can see that
                        // this half is done.
                        mMineCCCount = ticketsResp.getCount();
                        if (mMineAssignedCount != -1) {
                            // This also shows mMineAssignedCount, then clears both fields for the
                            // next round.
                            mView.showMineCount(mMineAssignedCount);
                            mMineAssignedCount = -1;
                            mMineCCCount = -1;
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Uses the same reset-then-report pattern as the other error handlers.
                        mMineAssignedCount = -1;
                        mMineCCCount = -1;
                        mView.showError(mFragment.getString(R.string.error_net));
                    }
                });
    }


}
