package com.meiqia.client.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jakewharton.rxbinding.view.RxView;
import com.meiqia.client.MQApplication;
import com.meiqia.client.network.MeiqiaApi;
import com.meiqia.client.network.UploadApi;
import com.meiqia.client.ui.BaseActivity;
import com.meiqia.client.utils.SharedPref;
import com.trello.rxlifecycle.components.support.RxFragment;

import java.util.concurrent.TimeUnit;

import rx.functions.Action1;

/**
 * Fragment counterpart of BaseActivity. Every time the view is created, initView, setListener,
 * initPermissionView and processLogic run in that order inside onCreateView, so all of them are
 * done before onStart.
 */
public abstract class BaseFragment extends RxFragment {
    protected String TAG = getClass().getSimpleName();
    protected MeiqiaApi mMeiqiaApi;
    protected UploadApi mUploadApi;
    protected SharedPref mSp;
    protected View mContentView;
    private LayoutInflater mInflater;
    private ViewGroup mContainer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        MQApplication app = MQApplication.getInstance();
        mMeiqiaApi = app.getMeiqiaApi();
        mUploadApi = app.getUploadApi();
        mSp = SharedPref.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        mContainer = container;
        initView(savedInstanceState);
        setListener();
        // After initView, so the hook can use what initView built.
        initPermissionView();
        processLogic(savedInstanceState);
        mInflater = null;
        mContainer = null;
        return mContentView;
    }

    /**
     * 初始化布局，须调用 setContentView
     */
    protected abstract void initView(Bundle savedInstanceState);

    protected abstract void setListener();

    /**
     * 加工逻辑，可在此处获取一些依赖上下文的值
     */
    protected abstract void processLogic(Bundle savedInstanceState);

    /**
     * 对应远程权限的 layout 视图初始化，由子类实现
     */
    protected void initPermissionView() {
    }

    /**
     * Inflates the layout as this fragment's view; only valid inside initView.
     */
    protected void setContentView(@LayoutRes int layoutResID) {
        mContentView = mInflater.inflate(layoutResID, mContainer, false);
    }

    /**
     * Unchecked cast: the caller's target type must match the view or a ClassCastException is
     * thrown at the assignment.
     */
    protected <VT extends View> VT getViewById(@IdRes int id) {
        return (VT) mContentView.findViewById(id);
    }

    protected void setOnClick(@IdRes int id, Action1<Void> clickAction) {
        // Like BaseActivity: a second click within 500 ms is ignored.
        RxView.clicks(getViewById(id)).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(clickAction);
    }

    /**
     * The loading dialog is the host activity's.
     */
    public void showLoadingDialog(@StringRes int resId) {
        ((BaseActivity) getActivity()).showLoadingDialog(resId);
    }

    public void showLoadingDialog(String content) {
        ((BaseActivity) getActivity()).showLoadingDialog(content);
    }

    public void dismissLoadingDialog() {
        ((BaseActivity) getActivity()).dismissLoadingDialog();
    }
}
