/*
 * Base activity that wraps each subclass layout beneath a shared toolbar and colours the toolbar
 * and status bar by the agent's online state. While started it listens on the default EventBus:
 * agent updates set the global online flag and recolour, and permission updates call a subclass
 * hook. setContentView must run before setTitle or refreshTheme, since it is what assigns the
 * toolbar.
 */
package com.meiqia.client.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.Toolbar;
import android.view.ViewStub;
import android.view.WindowManager;

import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.ui.eventbus.EventAgentUpdate;
import com.meiqia.client.ui.eventbus.PermissionUpdate;

import de.greenrobot.event.EventBus;

/**
 * 带有 Toolbar 的 Activity 基类
 */
public abstract class ToolbarActivity extends BaseActivity {
    protected Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPermissionView();
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // The subclass layout id is not set as content directly; the toolbar layout is, and the
        // requested layout is inflated into its ViewStub below.
        super.setContentView(R.layout.viewstub_toolbar);

        mToolbar = getViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewStub viewStub = getViewById(R.id.viewStub);
        viewStub.setLayoutResource(layoutResID);
        viewStub.inflate();
    }

    @Override
    public void setTitle(int titleId) {
        mToolbar.setTitle(titleId);
        super.setTitle(titleId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with unregistering in onStop, so events only arrive while
        // visible; refreshTheme also picks up any status change missed while stopped.
        EventBus.getDefault().register(this);
        refreshTheme();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * 对应远程权限的 layout 视图初始化，由子类实现
     */
    protected void initPermissionView() {
    }

    /**
     * 远程获取最新的授权信息之后回调，由子类实现
     */
    protected void onPermissionChanged() {
    }

    public void onEventMainThread(PermissionUpdate permissionUpdate) {
        onPermissionChanged();
    }

    public void onEventMainThread(EventAgentUpdate agentUpdate) {
        // Only the status "on_duty" counts as online; any other value sets offline.
        if ("on_duty".equals(agentUpdate.getmAgent().getStatus())) {
            MQApplication.setIsOnline(true);
        } else {
            MQApplication.setIsOnline(false);
        }

        refreshTheme();
    }

    /**
     * 根据在线状态设置 toolbar 以及 statusbar 的主题颜色
     */
    public void refreshTheme() {
        // Defaults to the offline colour and switches to the primary colour only when online.
        int color = getResources().getColor(R.color.offline_color);
        if (MQApplication.isOnline()) {
            color = getResources().getColor(R.color.colorPrimary);
        }
        mToolbar.setBackgroundColor(color);

        // 状态栏背景
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(color);
        }
    }
}
