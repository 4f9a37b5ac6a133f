/*
 * Base for the app's activities: it gathers shared services before creation and drives setup
 * through three template methods. onCreate calls onPreCreate, then the framework's onCreate, then
 * initView, setListener and processLogic in that order, so subclasses can rely on views from
 * initView existing in the later two. It also offers one lazily built loading dialog, typed view
 * lookup, click and check listeners that drop repeated events within 500 ms, toolbar home handling
 * that closes the keyboard before going back, and analytics calls on resume and pause.
 */
package com.meiqia.client.ui;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jakewharton.rxbinding.view.RxView;
import com.jakewharton.rxbinding.widget.RxCompoundButton;
import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.network.MeiqiaApi;
import com.meiqia.client.network.MeiqiaEngine;
import com.meiqia.client.network.UploadApi;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.DBUtil;
import com.meiqia.client.utils.SharedPref;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.TimeUnit;

import rx.functions.Action1;

public abstract class BaseActivity extends RxAppCompatActivity {
    protected String TAG;
    protected MQApplication mApp;
    protected MeiqiaEngine mMeiqiaEngine;
    public MeiqiaApi mMeiqiaApi;
    protected DBUtil mDBUtils;
    protected SharedPref mSharedPreference;
    protected UploadApi mUploadApi;
    /**
     * Built on the first showLoadingDialog call and reused afterwards; null until then, which
     * dismissLoadingDialog allows for.
     */
    protected MaterialDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // do something before
        onPreCreate();
        // execute the normal lifecycle
        super.onCreate(savedInstanceState);

        // logic by template method referenced
        initView(savedInstanceState);
        setListener();
        processLogic(savedInstanceState);
    }

    protected void onPreCreate() {
        // Simple name of the concrete subclass, e.g. "AddTagActivity".
        TAG = getClass().getSimpleName();
        // Services are fetched from the application object and the DBUtil and SharedPref
        // getInstance accessors before super.onCreate runs, so they are ready in every template
        // method.
        mApp = MQApplication.getInstance();
        mMeiqiaEngine = mApp.getMeiqiaEngine();
        mMeiqiaApi = mApp.getMeiqiaApi();
        mUploadApi = mApp.getUploadApi();

        mDBUtils = DBUtil.getInstance();
        mSharedPreference = SharedPref.getInstance();
    }

    /**
     * 初始化布局
     */
    protected abstract void initView(Bundle savedInstanceState);

    protected abstract void setListener();

    /**
     * 加工逻辑，可在此处获取一些依赖上下文的值
     */
    protected abstract void processLogic(Bundle savedInstanceState);

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closes the soft keyboard, then behaves like the back key.
                CommonUtils.closeKeyboard(this);
                onBackPressed();
                result = true;
                break;

            default:
                // Any other item falls through to the framework's handling.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    public void showLoadingDialog(@StringRes int resId) {
        // A non-positive resource id means no text, so the dialog shows only the progress view.
        showLoadingDialog(resId > 0 ? getString(resId) : null);
    }

    public void showLoadingDialog(String content) {
        // Defaults to a non-cancelable dialog.
        showLoadingDialog(content, false);
    }

    public void showLoadingDialog(String content, boolean cancelable) {
        // The dialog is built only once, so the cancelable flag applies only on that first call;
        // later calls reuse the dialog with whatever flag it got then.
        if(mLoadingDialog == null) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.backgroundColorRes(android.R.color.transparent);
            builder.customView(R.layout.loading_progress, false);
            mLoadingDialog = builder.build();
            mLoadingDialog.setCancelable(cancelable);
        }

        TextView contentTv = (TextView) mLoadingDialog.getCustomView().findViewById(R.id.content);
        // Empty or null content hides the text line instead of leaving a blank one.
        if(TextUtils.isEmpty(content)) {
            contentTv.setVisibility(View.GONE);
        } else {
            contentTv.setVisibility(View.VISIBLE);
            contentTv.setText(content);
        }

        mLoadingDialog.show();
    }

    public void dismissLoadingDialog() {
        // Does nothing if the dialog was never built or is already hidden, so request callbacks
        // can call it unconditionally.
        if(mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    protected <VT extends View> VT getViewById(@IdRes int id) {
        // Unchecked cast: the caller's expected type decides VT, and a mismatch fails with
        // ClassCastException where the result is assigned.
        return (VT) findViewById(id);
    }

    protected void setOnClick(@IdRes int id, Action1<Void> clickAction) {
        // throttleFirst passes the first click and ignores others for 500 ms; clicks at 0, 200 and
        // 600 ms deliver the ones at 0 and 600.
        RxView.clicks(getViewById(id)).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(clickAction);
    }

    protected void setOnCheckedChanges(@IdRes int id, Action1<Boolean> action) {
        // The id must point to a CompoundButton; checked changes are throttled the same way as
        // clicks.
        RxCompoundButton.checkedChanges((CompoundButton) getViewById(id)).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(action);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);    // 友盟页面统计
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);    // 友盟页面统计
    }
}
