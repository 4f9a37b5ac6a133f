/*
 * Drives sign-in. onResume first sends the close-connection action to the socket service and runs
 * the application's logout logic. The typed email and password are checked locally and sent to
 * sign_in; on success the token and browser id are stored and authorization is set, then agent
 * info and then the agent's permissions are fetched. Only after the permissions arrive are the
 * permission items and agent saved, the credentials stored, MainActivity and the connection
 * service started and the push id uploaded. Server errors open LoginFailedActivity when the seat
 * limit is hit, or show a message and, if asked, a captcha whose token goes with the next sign-in.
 */
package com.meiqia.client.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.model.LoginBean;
import com.meiqia.client.network.ApiParams;
import com.meiqia.client.network.MeiqiaEngine;
import com.meiqia.client.network.model.EnterprisePermsResp;
import com.meiqia.client.network.parser.AgentPermsParser;
import com.meiqia.client.network.parser.MAgentParser;
import com.meiqia.client.service.MeiQiaService;
import com.meiqia.client.stroage.MAgentRepositoryImpl;
import com.meiqia.client.stroage.PermItemRepositoryImpl;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.stroage.model.PermItem;
import com.meiqia.client.stroage.repository.MAgentRepository;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.JsonUtils;
import com.meiqia.client.utils.LogUtils;
import com.meiqia.client.utils.SharedPref;
import com.meiqia.client.utils.ToastUtil;
import com.meiqia.core.MQManager;
import com.meiqia.core.callback.OnClientInfoCallback;
import com.orhanobut.logger.Logger;
import com.trello.rxlifecycle.ActivityEvent;
import com.umeng.update.UmengUpdateAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

import de.greenrobot.event.EventBus;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    private static final int REQUEST_CODE_CONVERSATION_PERMISSIONS = 1;
    /**
     * Request code for FindPasswordActivity; onActivityResult refills the fields only when this
     * code comes back with RESULT_OK and data.
     */
    private static final int CHANGE_PASSWORD = 0;

    private EditText usernameEv;
    private EditText passwordEv;
    private View mSecurityCodeLayout;
    private ImageView mSecurityCodeImageView;
    /**
     * Token from the last parsed captcha response, sent with sign_in alongside the typed code;
     * null until requestSecurityCode gets a response.
     */
    private String mSecurityCodeToken;
    /**
     * Copied from the fields by isInputInvalid and reused after the permissions step to save
     * credentials, so later edits to the fields do not change what is stored.
     */
    private String mUsername;
    private String mPassword;
    /**
     * Set from the error body's captcha_needed flag and read by showSecurityCodeLayout; reset to
     * false once sign-in succeeds.
     */
    private boolean isShowSecurityCode = false;
    private View mHelpView;
    private MAgentRepository mAgentRepository = new MAgentRepositoryImpl();
    /**
     * Agent parsed from the agent info response, held until getAgentPermissions succeeds and then
     * inserted or updated locally; cleared on any sign-in error.
     */
    private MAgent mAgent;

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so onEventMainThread updates the badge only
        // while this screen is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUnreadRedCircle();
        // Raised before the close action is sent; reaching this screen ends any live connection
        // and session, with the logout logic run right after.
        MeiQiaService.isManualCloseSocket = true;
        Intent stopSocketIntent = new Intent(this, MeiQiaService.class);
        stopSocketIntent.setAction("com_meiqia_client_manual_action_close_connect");
        startService(stopSocketIntent);

        // 执行登出操作
        MQApplication.getInstance().doLogoutLogic();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login);
        usernameEv = (EditText) getViewById(R.id.username_et);
        passwordEv = (EditText) getViewById(R.id.password_et);
        mSecurityCodeImageView = (ImageView) getViewById(R.id.mq_security_code_imageview);
        mSecurityCodeLayout = getViewById(R.id.security_code_layout);
        mHelpView = getViewById(R.id.help_layout);
    }


    @Override
    protected void setListener() {
        // The keyboard's Go action submits like the login button; other actions return false so
        // default handling still runs.
        passwordEv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    login();
                    handled = true;
                }
                return handled;
            }
        });
        setOnClick(R.id.forget_pass_tv, new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                // 跳转到修改密码界面
                Intent intent = new Intent(LoginActivity.this, FindPasswordActivity.class);
                // Whatever is typed as the username is passed as the email to prefill the password
                // recovery screen.
                String email = usernameEv.getText().toString();
                intent.putExtra("email", email);
                startActivityForResult(intent, CHANGE_PASSWORD);
            }
        });
        setOnClick(R.id.loginBtn, new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                login();
            }
        });
        mSecurityCodeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSecurityCode();
            }
        });

        mHelpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping help uploads the push id, then opens the help screen only when storage
                // and audio permissions are already held.
                uploadPushId();
                conversationWrapper();
            }
        });

        detectKeyboard();
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        initUmeng();
        // Prefills the last saved credentials; they are written only after a complete login in
        // getAgentPermissions.
        String[] usernameAndPassword = mDBUtils.getUsernameAndPassword();
        if (usernameAndPassword != null) {
            usernameEv.setText(usernameAndPassword[0]);
            passwordEv.setText(usernameAndPassword[1]);
        }
    }

    /**
     * EventBus delivers posted String events here on the main thread; only the unread-help change
     * is acted on.
     */
    public void onEventMainThread(String event) {
        LogUtils.d(TAG, event);
        if ("unread_msg_notify_changed".equals(event)) {
            updateUnreadRedCircle();
        }
    }

    private void initUmeng() {
        UmengUpdateAgent.setUpdateCheckConfig(false);
        UmengUpdateAgent.update(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switching on resultCode means a cancelled recovery leaves both fields untouched.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == CHANGE_PASSWORD && data != null) {
                    usernameEv.setText(data.getStringExtra("username"));
                    passwordEv.setText(data.getStringExtra("password"));
                }
                break;
        }
    }

    /**
     * Runs only after local validation and, when the captcha row is visible, a non-empty code. In
     * flatMap the token and browser id are stored and authorization is initialised before
     * agentInfo is requested, so that request goes out with the new credentials. Both stages are
     * bound to DESTROY, so results are dropped once the activity is destroyed.
     */
    private void login() {
        if (isInputInvalid()) {
            return;
        }

        EditText securityCodeEditText = (EditText) getViewById(R.id.security_code);
        String securityCode = securityCodeEditText.getText().toString();
        // The captcha is required only once its row has been shown; otherwise an empty code is
        // sent.
        if (mSecurityCodeLayout.getVisibility() == View.VISIBLE && !validateSecurityCode(securityCode)) {
            return;
        }

        ApiParams params = new ApiParams();
        params.with("email", mUsername).with("password", mPassword);
        params.with("platform", "app");
        mMeiqiaApi.sign_in(mSecurityCodeToken, securityCode, params)
                .compose(LoginActivity.this.<LoginBean>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        // Runs at subscribe time, so the loading dialog appears before the request
                        // is made.
                        showLoadingDialog(0);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<LoginBean, Observable<Object>>() {
                    @Override
                    public Observable<Object> call(LoginBean loginBean) {
                        dismissLoadingDialog();
                        // An existing browser id is kept across logins; a new one is built only
                        // when none is stored, e.g. prefix abc at time 12345 gives
                        // abcandroid12345.
                        String currentBrowserId = mSharedPreference.getBrowserId();
                        if (TextUtils.isEmpty(currentBrowserId)) {
                            currentBrowserId = loginBean.browser_id_prefix + "android" + System.currentTimeMillis();
                        }
                        mSharedPreference.setToken(loginBean.token);
                        mSharedPreference.setBrowserId(currentBrowserId);
                        MeiqiaEngine.initAuthorization(loginBean.token, currentBrowserId);
                        isShowSecurityCode = false;
                        return mMeiqiaApi.agentInfo();
                    }
                })
                .compose(LoginActivity.this.<Object>bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object object) {
                        // The agent is only kept in memory here; it is saved after permissions
                        // load, so a permission failure leaves no stored agent.
                        MAgent agent = new MAgentParser().doParse(object);
                        agent.setIsLogin(true);
                        agent.setType("type_login");
                        mAgent = agent;
                        getAgentPermissions(agent.getId());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mAgent = null;
                        Logger.d(throwable.getMessage() + " " + throwable.getClass().getName());
                        dismissLoadingDialog();
                        // The HTTP error body is read as JSON: code 1 means the seat limit is
                        // reached, any other code carries a message and possibly captcha_needed.
                        if (throwable instanceof HttpException) {
                            HttpException error = (HttpException) throwable;
                            try {
                                String errorStr = error.response().errorBody().string();
                                JSONObject errorJO = new JSONObject(errorStr);
                                int code = errorJO.optInt("code");
                                // The token from the error body replaces the authorization, paired
                                // with the stored browser id, before LoginFailedActivity opens.
                                if (code == 1) {
                                    // 座席上线数量超过上限
                                    String token = errorJO.optString("token");
                                    String browserId = LoginActivity.this.mSharedPreference.getBrowserId();
                                    // 重置 Authorization
                                    MeiqiaEngine.initAuthorization(token, browserId);
                                    Intent intent = new Intent(LoginActivity.this, LoginFailedActivity.class);
                                    startActivity(intent);
                                } else {
                                    // Order matters: parseIsShowSecurityCode sets the flag that
                                    // showSecurityCodeLayout reads right after.
                                    String errorMessage = parseErrorMessage(errorStr);
                                    ToastUtil.show(errorMessage);
                                    parseIsShowSecurityCode(errorStr);
                                    showSecurityCodeLayout();
                                }
                            } catch (Exception e) {
                                // Any failure reading or parsing the body falls back to the
                                // generic login-failed message.
                                e.printStackTrace();
                                ToastUtil.show(R.string.login_failed);
                            }
                        } else if (throwable instanceof UnknownHostException) {
                            // An unresolved host is reported as no network.
                            ToastUtil.show(R.string.no_net);
                        } else {
                            ToastUtil.show(R.string.login_failed);
                        }

                    }
                });
    }

    /**
     * Reads both fields into mUsername and mPassword as a side effect, then checks in order: empty
     * name, empty password, name under 6 characters, password outside 6 to 16. Only the first
     * failing rule is shown; e.g. a 5-character name with a 20-character password reports only the
     * name. Returns true when the input must not be sent.
     */
    private boolean isInputInvalid() {
        mUsername = usernameEv.getText().toString();
        mPassword = passwordEv.getText().toString();

        boolean isInvalid = true;
        if (TextUtils.isEmpty(mUsername)) {
            ToastUtil.show(R.string.toast_tip_input_name);
        } else if (TextUtils.isEmpty(mPassword)) {
            ToastUtil.show(R.string.invalid_pwd_emp_tip);
        } else if (mUsername.length() < 6) {
            ToastUtil.show(R.string.toast_tip_name_is_too_short);
        } else if (mPassword.length() < 6
                || mPassword.length() > 16) {
            ToastUtil.show(R.string.toast_tip_password_is_invalid);
        } else {
            isInvalid = false;
        }

        return isInvalid;
    }

    /**
     * 获取登录账号的权限
     * 获取到权限后才跳转到会话列表
     */
    private void getAgentPermissions(long id) {
        // On success the three permission groups are merged and saved, the agent is inserted or
        // updated by id, credentials are saved, and MainActivity plus the connection service are
        // started before this screen finishes. On failure only a toast is shown and the user stays
        // here, while the token set in login stays in place.
        mMeiqiaApi.getAgentPerms(id)
                .compose(LoginActivity.this.<Object>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object object) {
                        dismissLoadingDialog();
                        EnterprisePermsResp permsResp = new AgentPermsParser().doParse(object)
                                .getPerms();
                        List<PermItem> permItems = new ArrayList<>();
                        // Empty groups are skipped; the list order is visitor and conversation,
                        // data report, then history.
                        if (!CommonUtils.isEmpty(permsResp.getVisitor_and_conv())) {
                            permItems.addAll(permsResp.getVisitor_and_conv());
                        }
                        if (!CommonUtils.isEmpty(permsResp.getData_report())) {
                            permItems.addAll(permsResp.getData_report());
                        }
                        if (!CommonUtils.isEmpty(permsResp.getHistory_conv())) {
                            permItems.addAll(permsResp.getHistory_conv());
                        }

                        PermItemRepositoryImpl permItemRepository = new PermItemRepositoryImpl();
                        permItemRepository.saveAllPermItems(permItems);
                        // 保存 Account 到本地
                        MAgent agent = mAgentRepository.getAgentById(mAgent.getId());
                        if (agent == null) {
                            mAgentRepository.insert(mAgent);
                        } else {
                            mAgentRepository.update(mAgent);
                        }
                        // The only place credentials are stored; processLogic reads them back to
                        // prefill the form.
                        mDBUtils.saveUsernameAndPassword(mUsername, mPassword);
                        // 登录华为推送
                        MQApplication.getInstance().initHuaweiPush();
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        intent.putExtra("hasLogin", true);
                        startActivity(intent);
                        // 启动长连接
                        Intent startConnectIntent = new Intent(LoginActivity.this, MeiQiaService.class);
                        startConnectIntent.setAction("com_meiqia_client_action_start_connect");
                        startService(startConnectIntent);

                        // 上传推送 id
                        uploadPushId();
                        // Finishing removes this screen from the back stack, so back from
                        // MainActivity does not return to the login form.
                        finish();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        LogUtils.e(TAG, "获取权限失败" + throwable.getMessage());
                        dismissLoadingDialog();
                        ToastUtil.show(R.string.login_failed);
                    }
                });
    }

    /**
     * 上传第三方推送 id
     */
    private void uploadPushId() {
        // Sends the MiPushClient registration id, prefixed with mi_, as the sdk_push_id client
        // field, e.g. r1 becomes mi_r1; the outcome is only logged.
        Map<String, String> customClientInfo = new HashMap<>();

        // 小米推送 id
        String pushId = MiPushClient.getRegId(MQApplication.getInstance());
        String xiaomiPrefix = "mi_";
        pushId = xiaomiPrefix + pushId;
        customClientInfo.put("sdk_push_id", pushId);

        MQManager.getInstance(MQApplication.getInstance()).setClientInfo(customClientInfo, new OnClientInfoCallback() {
            @Override
            public void onFailure(int code, String message) {
                LogUtils.d(TAG, "upload push id failed...");
            }

            @Override
            public void onSuccess() {
                LogUtils.d(TAG, "upload push id success...");
            }
        });
    }


    /**
     * 更新帮助中的未读提示
     */
    private void updateUnreadRedCircle() {
        // The badge hides only when the stored unread help count is exactly zero.
        if (SharedPref.getInstance().getUnReadHelpMsgCount() == 0) {
            getViewById(R.id.mq_red_circle).setVisibility(View.GONE);
        } else {
            getViewById(R.id.mq_red_circle).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 解析是否需要验证码
     */
    private void parseIsShowSecurityCode(String errorJson) {
        try {
            JSONObject jsonObject = new JSONObject(errorJson);
            // optBoolean yields false when the key is missing; a body that is not JSON leaves the
            // previous value.
            isShowSecurityCode = jsonObject.optBoolean("captcha_needed");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析错误代码中的提示语句
     */
    private String parseErrorMessage(String errorJson) {
        // Returns an empty string when the body is not JSON or has no message.
        String errorMsg = "";
        try {
            JSONObject jsonObject = new JSONObject(errorJson);
            errorMsg = jsonObject.optString("message");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errorMsg;
    }

    /**
     * Only emptiness is checked here; a toast prompts for the code when it is blank.
     */
    private boolean validateSecurityCode(String securityCode) {
        if (TextUtils.isEmpty(securityCode)) {
            ToastUtil.show(R.string.toast_input_security_code);
            return false;
        }

        return true;
    }

    /**
     * Tapping the image calls this again for a fresh captcha. The token is stored even when the
     * image URL is missing, but the image loads only when both are present. Errors other than an
     * unknown host are silent.
     */
    private void requestSecurityCode() {
        String securityCodeUrl = "https://api.service.example/captchas";
        mMeiqiaApi.requestSecurityCode(securityCodeUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object jsonObject) {
                        String securityCodeIamgeURL = parseImageURL(jsonObject);
                        mSecurityCodeToken = parseImageToken(jsonObject);
                        if (CommonUtils.isEmpty(securityCodeIamgeURL) ||
                                TextUtils.isEmpty(mSecurityCodeToken)) {
                            return;
                        }
                        Glide.with(LoginActivity.this)
                                .load(securityCodeIamgeURL)
                                .asBitmap()
                                .dontAnimate()
                                .into(mSecurityCodeImageView);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (throwable instanceof UnknownHostException) {
                            ToastUtil.show(R.string.no_net);
                        }
                    }
                });
    }

    private void showSecurityCodeLayout() {
        // Requests a captcha and reveals its row only when the last error asked for one; an
        // already visible row is never hidden here.
        if (isShowSecurityCode) {
            requestSecurityCode();
            mSecurityCodeLayout.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Re-serialises the response to JSON and appends the extracted image value to a fixed base
     * URL; returns null on a null response or a parse error.
     */
    private String parseImageURL(Object jsonObject) {
        String securityCodeIamgeURL = null;
        if (jsonObject != null) {
            String json = MeiqiaEngine.toJsonString(jsonObject);
            try {
                JSONObject jo = new JSONObject(json);
                String base64Image = JsonUtils.getBase64Image(jo);
                securityCodeIamgeURL = "https://api.service.example/" + base64Image;
            } catch (Exception e) {
                Log.d("", "#####" + e.getMessage());
            }
        }
        return securityCodeIamgeURL;
    }

    /**
     * Returns an empty string, not null, on a null response or a parse error.
     */
    private String parseImageToken(Object jsonObject) {
        String jsonToken = "";
        if (jsonObject != null) {
            String json = MeiqiaEngine.toJsonString(jsonObject);
            try {
                JSONObject jo = new JSONObject(json);
                jsonToken = JsonUtils.getSecurityCodeToken(jo);
            } catch (Exception e) {
                LogUtils.d("", "#####" + e.getMessage());
            }
        }
        return jsonToken;
    }


    /**
     * Hides the help entry while the soft keyboard is likely up. On each layout pass the gap
     * between root height and visible frame bottom is compared with 30% of the root height; e.g.
     * root 2000 and bottom 1200 give 800, above 600, so help hides, while bottom 1900 gives 100
     * and shows it.
     */
    private void detectKeyboard() {
        final View decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //判断是否显示虚拟键盘
                //通过计算键盘区域多少进行判断
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                int screenHeight = decorView.getRootView().getHeight();
                int heightDif = screenHeight - rect.bottom;
                if (heightDif > screenHeight * 0.3) {
                    mHelpView.setVisibility(View.GONE);
                } else {
                    mHelpView.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * Left empty; on a full grant EasyPermissions runs the annotated conversationWrapper instead.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards results to EasyPermissions, which dispatches to the callbacks above and the
        // annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @AfterPermissionGranted(REQUEST_CODE_CONVERSATION_PERMISSIONS)
    private void conversationWrapper() {
        // Help needs both storage write and audio recording; without them the rationale is shown
        // and the help screen opens after grant through the annotation.
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        if (EasyPermissions.hasPermissions(this, perms)) {
            Intent conversationIntent = new Intent(this, HelpActivity.class);
            startActivity(conversationIntent);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.mq_runtime_permission_tip), REQUEST_CODE_CONVERSATION_PERMISSIONS, perms);
        }
    }
}
