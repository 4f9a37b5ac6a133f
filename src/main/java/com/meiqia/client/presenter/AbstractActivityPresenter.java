/*
 * Base for activity-bound presenters: stores the API client and the RxLifecycle activity so
 * subclasses can issue requests and tie them to that activity.
 */
package com.meiqia.client.presenter;

import com.meiqia.client.network.MeiqiaApi;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

public abstract class AbstractActivityPresenter {

    protected MeiqiaApi mMeiqiaApi;
    protected RxAppCompatActivity mActivity;

    public AbstractActivityPresenter(MeiqiaApi meiqiaApi, RxAppCompatActivity activity) {
        mMeiqiaApi = meiqiaApi;
        mActivity = activity;
    }

}
