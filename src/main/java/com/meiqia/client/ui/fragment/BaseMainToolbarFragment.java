package com.meiqia.client.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.Toolbar;
import android.view.ViewStub;

import com.meiqia.client.R;
import com.meiqia.client.ui.MainActivity;

/**
 * A screen of the main drawer: its layout sits under its own Toolbar, which MainActivity takes as
 * the action bar (with the drawer's hamburger or a back arrow), so the screen's menu shows there.
 */
public abstract class BaseMainToolbarFragment extends BaseFragment {
    protected MainActivity mMainActivity;
    protected Toolbar mToolbar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Same wrapper as ToolbarActivity: the layout replaces the stub under the toolbar, so mToolbar
     * exists right after this call. The toolbar starts in the online/hidden colour MainActivity
     * last stored.
     */
    @Override
    protected void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(R.layout.viewstub_toolbar);

        mToolbar = getViewById(R.id.toolbar);
        int color = mSp.getOnlineOfflineColor();
        if (color != 0) {
            setToolbarBackgroundColor(color);
        }

        ViewStub viewStub = getViewById(R.id.viewStub);
        viewStub.setLayoutResource(layoutResID);
        viewStub.inflate();
    }

    public void setTitle(@StringRes int titleId) {
        mToolbar.setTitle(titleId);
    }

    public void setTitle(CharSequence title) {
        mToolbar.setTitle(title);
    }

    protected void changeToHamburgerNavIcon() {
        mMainActivity.changeToHamburgerNavIcon(mToolbar);
    }

    protected void changeToBackNavIcon() {
        mMainActivity.changeToBackNavIcon(mToolbar);
    }

    /**
     * Before the view exists the colour waits in SharedPref, which setContentView reads.
     */
    public void setToolbarBackgroundColor(int color) {
        if (mToolbar != null) {
            mToolbar.setBackgroundColor(color);
        }
    }
}
