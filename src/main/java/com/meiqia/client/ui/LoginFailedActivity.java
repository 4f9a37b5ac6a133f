/*
 * Shown when sign-in is refused because the paid seat limit is reached. After setup it requests
 * the logged-in agents once, puts the plan's seat count into the header hint and fills the list
 * below the header. Admins see the agents currently online, while other agents see the admins to
 * contact. The request's subscription is kept so onDestroy can cancel it.
 */
package com.meiqia.client.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meiqia.client.R;
import com.meiqia.client.network.model.LoggedAgentsResp;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.adapter.LoginFailedAdminAdapter;
import com.meiqia.client.ui.adapter.LoginFailedNormalAdapter;
import com.meiqia.client.utils.ToastUtil;

import java.util.ArrayList;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class LoginFailedActivity extends ToolbarActivity {
    private ListView mListView;
    private View mHeaderView;
    private View mAdminHintLayout;
    private TextView mHintTv;
    private TextView mLoginTv;
    /**
     * Held so onDestroy can unsubscribe and drop a response that arrives after the screen is gone.
     */
    private Subscription mLoggedAgentSubscription;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login_failed);
        mListView = (ListView) getViewById(R.id.login_failed_login_recyclerView);
        // Header inflated without a parent and added before any adapter is set; it holds the hint
        // views looked up below.
        mHeaderView = LayoutInflater.from(this).inflate(R.layout.item_login_failed_header, null);
        mListView.addHeaderView(mHeaderView);
        mAdminHintLayout = mHeaderView.findViewById(R.id.login_failed_admin_hint_layout);
        mHintTv = (TextView) mHeaderView.findViewById(R.id.login_failed_hint_tv);
        mLoginTv = (TextView) mHeaderView.findViewById(R.id.login_failed_login_tv);
        setTitle("坐席上限");
    }

    @Override
    protected void setListener() {
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        requesetLoggedAgent();
    }


    @Override
    protected void onDestroy() {
        if (mLoggedAgentSubscription != null) {
            mLoggedAgentSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void refreshTheme() {

    }

    private void requesetLoggedAgent() {
        mLoggedAgentSubscription = mMeiqiaApi.requestLoginedAgent()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<LoggedAgentsResp>() {
                    @Override
                    public void call(LoggedAgentsResp loggedAgentsResp) {
                        ArrayList<MAgent> admin_agents = loggedAgentsResp.getAdmin_agents();
                        MAgent agent = loggedAgentsResp.getAgent();
                        ArrayList<MAgent> online_agents = loggedAgentsResp.getOnline_agents();
                        // The seat count fills the format slot of login_failed_hint, e.g. 5 seats
                        // gives the hint with 5 in it.
                        int agentQuantity = loggedAgentsResp.getEnt_plan().getPay_agent_quantity();

                        // 设置限制人数提示文字
                        mHintTv.setText(String.format(getResources().getString(R.string.login_failed_hint), agentQuantity));

                        // 判断当前登录账号是否为管理员账号
                        if (isAdmin(agent, admin_agents)) {
                            // Admin branch: the admin hint shows and the list gets the online
                            // agents.
                            mAdminHintLayout.setVisibility(View.VISIBLE);
                            // 设置登录提示文字
                            mLoginTv.setText(R.string.current_online_device);
                            // 显示在线账号 ListView
                            LoginFailedAdminAdapter adminAdapter = new LoginFailedAdminAdapter(LoginFailedActivity.this);
                            mListView.setAdapter(adminAdapter);
                            adminAdapter.setData(online_agents);
                        } else {
                            // Non-admin branch: the admin hint is hidden and the list gets the
                            // admin agents to contact.
                            mAdminHintLayout.setVisibility(View.GONE);
                            // 设置登录提示文字
                            mLoginTv.setText(R.string.please_contact_admin);
                            // 普通账号设备登录失败的 Adapter
                            LoginFailedNormalAdapter normalAdapter = new LoginFailedNormalAdapter(LoginFailedActivity.this);
                            mListView.setAdapter(normalAdapter);
                            // 显示管理员账号列表
                            normalAdapter.setData(admin_agents);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Every failure of this request is reported as no network.
                        ToastUtil.show(R.string.no_net);
                    }
                });
    }

    /**
     * 判断当前登录账号是否为管理员账号
     */
    private boolean isAdmin(MAgent agent, ArrayList<MAgent> admin_agents) {
        // Matches on id only and stops at the first hit; false when admin_agents is empty.
        boolean isAdmin = false;
        for (MAgent cAgent : admin_agents) {
            if (cAgent.getId() == agent.getId()) {
                isAdmin = true;
                break;
            }
        }

        return isAdmin;
    }
}
