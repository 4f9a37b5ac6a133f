/*
 * Base for fragment-bound presenters: keeps the API client and the RxLifecycle fragment, which
 * subclasses use to bind request streams and read resources.
 */
package com.meiqia.client.presenter;

import com.meiqia.client.network.MeiqiaApi;
import com.trello.rxlifecycle.components.support.RxFragment;

public abstract class AbstractFragmentPresenter {
    protected MeiqiaApi mMeiqiaApi;
    protected RxFragment mFragment;

    public AbstractFragmentPresenter(MeiqiaApi meiqiaApi, RxFragment fragment) {
        mMeiqiaApi = meiqiaApi;
        this.mFragment = fragment;
    }
}
