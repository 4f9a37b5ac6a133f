/*
 * Fills the about screen in BaseFragment's order: initView inflates the layout under the toolbar
 * and finds the version label, and processLogic writes the version name into it.
 */
package com.meiqia.client.ui.fragment;

import android.os.Bundle;
import android.widget.TextView;

import com.meiqia.client.R;
import com.meiqia.client.utils.CommonUtils;

/**
 * 关于: the app's icon, name and version.
 */
public class FragmentAbout extends BaseMainToolbarFragment {

    private TextView mVersionTv;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_about);
        setTitle(R.string.nav_about);
        mVersionTv = getViewById(R.id.about_version_tv);
    }

    @Override
    protected void setListener() {

    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        mVersionTv.setText("版本 " + CommonUtils.getVersionName());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each start, so the drawer's hamburger icon is set again whenever the screen
        // returns.
        changeToHamburgerNavIcon();
    }
}
