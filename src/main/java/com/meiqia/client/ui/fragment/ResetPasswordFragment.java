/*
 * Lets the logged-in agent change their password. initView binds the old, new and repeat fields.
 * Either the keyboard Go action on the repeat field or the "complete" menu item calls
 * resetPassword. That method validates the input locally, then sends all three values to the
 * server on an io thread while a loading dialog shows. On success it stores the returned agent as
 * logged in, saves the email with the new password through DBUtil, and goes back. A failure shows
 * a toast chosen by the error type. The request's Subscription is kept in a field so onDetach can
 * cancel it.
 */
package com.meiqia.client.ui.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.meiqia.client.R;
import com.meiqia.client.network.ApiParams;
import com.meiqia.client.stroage.MAgentRepositoryImpl;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.stroage.repository.MAgentRepository;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.DBUtil;
import com.meiqia.client.utils.PatternUtil;
import com.meiqia.client.utils.ToastUtil;
import com.orhanobut.logger.Logger;
import com.trello.rxlifecycle.FragmentEvent;

import java.net.UnknownHostException;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ResetPasswordFragment extends BaseMainToolbarFragment {
    /**
     * One repository instance serves two jobs: reading the logged-in agent's id before the
     * request, and inserting or updating the agent the server returns.
     */
    private MAgentRepository mAgentRepository = new MAgentRepositoryImpl();
    private EditText mOldPwdEt;
    private EditText mNewPwdEt;
    private EditText mRepeatPwdEt;
    /**
     * Set only by resetPassword. Each new submission overwrites it, so onDetach can cancel only
     * the latest request.
     */
    private Subscription resetPasswordSubscription;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_reset_password);
        mOldPwdEt = (EditText) getViewById(R.id.et_reset_password_old_pwd);
        mNewPwdEt = (EditText) getViewById(R.id.et_reset_password_new_pwd);
        mRepeatPwdEt = (EditText) getViewById(R.id.et_reset_password_repeat_pwd);
    }

    @Override
    protected void setListener() {
        // The listener sits on the last field, so finishing the form with the keyboard submits it
        // the same way the menu item does.
        mRepeatPwdEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Any other action returns false, which leaves the event to the default editor
                // handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    resetPassword();
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        setTitle(R.string.update_password);

        changeToBackNavIcon();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_reset_password, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        int id = item.getItemId();
        // R.id.complete comes from menu_reset_password, which onCreateOptionsMenu inflates. Other
        // ids go to the superclass so items such as navigation still work.
        if (id == R.id.complete) {
            resetPassword();
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The check skips a request that never started (null) or has already finished or been
        // cancelled.
        if (resetPasswordSubscription != null && !resetPasswordSubscription.isUnsubscribed()) {
            resetPasswordSubscription.unsubscribe();
        }
    }

    private void resetPassword() {
        // Values are trimmed, so surrounding spaces are never checked or sent. newPwd is final
        // because the success callback saves it after the request returns.
        final String oldPwd = mOldPwdEt.getText().toString().trim();
        final String newPwd = mNewPwdEt.getText().toString().trim();
        String repeatPwd = mRepeatPwdEt.getText().toString().trim();

        // The request is sent only if both passwords pass checkPwd and the repeat value matches
        // the new one under checkIsEqualsPwd. Otherwise the method returns without touching the
        // network.
        if (!PatternUtil.checkPwd(oldPwd) || !PatternUtil.checkPwd(newPwd) || !PatternUtil.checkIsEqualsPwd(newPwd, repeatPwd)) {
            return;
        }

        CommonUtils.closeKeyboard(mMainActivity);

        // This assumes an agent is logged in, because the server call is keyed by that agent's id.
        long agentId = mAgentRepository.getLoginMAgent().getId();

        ApiParams params = new ApiParams();
        params.with("password", oldPwd);
        params.with("new_password", newPwd);
        params.with("repeat_password", repeatPwd);

        // bindUntilEvent ends the chain when the fragment is destroyed. subscribeOn(io) runs the
        // network call off the main thread. doOnSubscribe shows the dialog when the subscription
        // is made. observeOn(mainThread) delivers both callbacks on the UI thread so they can
        // touch views.
        resetPasswordSubscription = mMeiqiaApi.resetPassword(agentId, params)
                .compose(this.<MAgent>bindUntilEvent(FragmentEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        showLoadingDialog(0);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<MAgent>() {
                    @Override
                    public void call(MAgent agent) {
                        dismissLoadingDialog();
                        // The returned agent is marked as logged in before it is saved. It is
                        // inserted when no local row has its id, and otherwise the existing row is
                        // updated.
                        agent.setIsLogin(true);
                        MAgent localAgent = mAgentRepository.getAgentById(agent.getId());
                        if (localAgent == null) {
                            mAgentRepository.insert(agent);
                        } else {
                            mAgentRepository.update(agent);
                        }

                        // 保存用户名密码
                        DBUtil.getInstance().saveUsernameAndPassword(agent.getEmail(), newPwd);
                        // Only reached after the local record and the saved credentials are
                        // written, so the previous screen sees the new state.
                        mMainActivity.onBackPressed();

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // The message and class name are logged before any check, so the error is
                        // recorded even when the fragment has detached.
                        Logger.d(throwable.getMessage() + " " + throwable.getClass().getName());
                        // Dialog and toast work is skipped once the fragment is detached.
                        if (!isDetached()) {
                            dismissLoadingDialog();
                            // The toast is picked by error type. An HTTP 400 or 401 (code below
                            // 500) is reported as a wrong old password. A 503 falls through to the
                            // generic failure. A failed host lookup reports no network.
                            if (throwable instanceof HttpException && ((HttpException) throwable).code() < 500) {
                                ToastUtil.show(R.string.old_pwd_error);
                            } else if (throwable instanceof UnknownHostException) {
                                ToastUtil.show(R.string.no_net);
                            } else {
                                ToastUtil.show(R.string.reset_pwd_failed);
                            }
                        }
                    }
                });
    }
}
