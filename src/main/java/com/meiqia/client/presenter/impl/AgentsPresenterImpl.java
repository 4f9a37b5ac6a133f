/*
 * Fragment-backed presenter for the agents screen. Each API call runs on the io scheduler,
 * delivers on the main thread and is unsubscribed when the fragment is destroyed. Loading all
 * agents parses the response into a map, saves it on a background thread, caches it in the
 * application and shows it. Off-duty and kick-off requests are wrapped in showProgress and
 * hideProgress and report success or an error message to the view. Every error callback shows the
 * shared error_net string.
 */
package com.meiqia.client.presenter.impl;

import com.google.gson.reflect.TypeToken;
import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.network.ApiParams;
import com.meiqia.client.network.MeiqiaApi;
import com.meiqia.client.network.model.BaseResp;
import com.meiqia.client.presenter.AbstractFragmentPresenter;
import com.meiqia.client.presenter.AgentsPresenter;
import com.meiqia.client.stroage.MAgentRepositoryImpl;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.utils.GsonUtils;
import com.meiqia.client.utils.SharedPref;
import com.trello.rxlifecycle.FragmentEvent;
import com.trello.rxlifecycle.components.support.RxFragment;

import java.lang.reflect.Type;
import java.util.HashMap;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class AgentsPresenterImpl extends AbstractFragmentPresenter implements AgentsPresenter {

    /**
     * Receives every result; all callbacks reach it on the main thread.
     */
    private final View mView;

    public AgentsPresenterImpl(MeiqiaApi meiqiaApi, RxFragment fragment, View view) {
        super(meiqiaApi, fragment);
        mView = view;
    }

    @Override
    public void getAllAgents() {
        // The binding is to FragmentEvent.DESTROY only, so callbacks stop once the fragment is
        // gone but still run while it is paused or stopped.
        mMeiqiaApi.requestAllAgent()
                .compose(mFragment.<Object>bindUntilEvent(FragmentEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object resp) {
                        // The TypeToken keeps the generic HashMap<Long, MAgent> type at runtime so
                        // Gson can build the map with Long keys.
                        Type type = new TypeToken<HashMap<Long, MAgent>>() {
                        }.getType();
                        final HashMap<Long, MAgent> agents = GsonUtils.fromJson(resp, type);
                        // A null parse result skips everything: nothing is saved, the view is not
                        // updated and no error is shown.
                        if (agents != null) {
                            // The repository save runs on a separate raw thread so storage work
                            // stays off the main thread. The view is updated without waiting for
                            // it.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    new MAgentRepositoryImpl().saveAllColleagueAgents(agents);
                                }
                            }).start();
                            // The application-wide agent map is replaced before the view is shown,
                            // so code reading it afterwards sees this list.
                            MQApplication.getInstance().setAllAgent(agents);
                            mView.showAgents(agents);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mView.showError(mFragment.getResources().getString(R.string.error_net));
                    }
                });
    }

    @Override
    public void setAgentOffDuty(final MAgent agent) {
        ApiParams rq = new ApiParams();
        // Only the status field is sent, fixed to off_duty for this call.
        rq.put("status", "off_duty");
        // Progress is shown before subscribing and hidden in both callbacks, so any request that
        // completes or fails closes it.
        mView.showProgress();
        mMeiqiaApi.setAgentStatus(agent.getId(), rq)
                .compose(mFragment.<Object>bindUntilEvent(FragmentEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object resp) {
                        mView.hideProgress();
                        // Success passes the same agent instance back; the response body is not
                        // inspected.
                        mView.offDutySuccess(agent);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mView.hideProgress();
                        mView.showError(mFragment.getResources().getString(R.string.error_net));
                    }
                });
    }

    @Override
    public void kickOff(final MAgent agent) {
        // The request identifies the agent to kick off and the browser id stored in SharedPref.
        ApiParams params = new ApiParams();
        // 踢下线的id
        params.put("agent_id", agent.getId());
        // 对应browserId
        params.put("browser_id", SharedPref.getInstance().getBrowserId());
        mView.showProgress();
        mMeiqiaApi.kickOffInternal(params)
                .compose(mFragment.<BaseResp>bindUntilEvent(FragmentEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .compose(mFragment.<BaseResp>bindUntilEvent(FragmentEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BaseResp>() {
                    @Override
                    public void call(BaseResp res) {
                        mView.hideProgress();
                        // Unlike the other calls, this response carries a success flag. A rejected
                        // kick-off shows the server's message instead of the generic network
                        // error.
                        if (res.isSuccess()) {
                            mView.kickOffSuccess(agent);
                        } else {
                            mView.showError(res.getMessage());
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mView.hideProgress();
                        mView.showError(mFragment.getResources().getString(R.string.error_net));
                    }
                });
    }


    /**
     * The lifecycle and onError hooks hold no logic. Subscriptions end only through the DESTROY
     * binding on each request.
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
    public void onError(String error) {

    }
}
