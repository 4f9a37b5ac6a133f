/*
 * Drives the forgot-password screen. On start it fetches a captcha image and token, and it
 * prefills an email passed in the intent. The find button then either validates the account and
 * captcha and submits a recovery request, or submits a new password; which one depends on whether
 * the new-password field is hidden. Network calls run on an io scheduler, deliver on the main
 * thread and are unsubscribed on destroy. Each request shows the shared loading dialog first and
 * dismisses it in both callbacks, and the captcha token from the latest fetch is kept in a field
 * for the recovery request.
 */
package com.meiqia.client.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.network.ApiParams;
import com.meiqia.client.network.MeiqiaEngine;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.DialogUtils;
import com.meiqia.client.utils.JsonUtils;
import com.meiqia.client.utils.ToastUtil;
import com.meiqia.meiqiasdk.util.MQUtils;
import com.trello.rxlifecycle.ActivityEvent;

import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class FindPasswordActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    EditText mSecurityCodeEditText;
    EditText inputEd;
    EditText mNewPasswordEditText;
    ImageView mSecurityCodeImageView;
    /**
     * Token returned with the most recent captcha image. It is overwritten on every refresh, so
     * the typed code must match the image currently shown.
     */
    private String mSecurityCodeToken;
    /**
     * Never changed here, so the recovery request always sends the string "true".
     */
    private boolean isNeedCaptcha = true;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_find_password);
        inputEd = (EditText) getViewById(R.id.input_et);
        mSecurityCodeImageView = (ImageView) getViewById(R.id.mq_security_code_imageview);
        mSecurityCodeEditText = (EditText) getViewById(R.id.security_code);
        mNewPasswordEditText = (EditText) getViewById(R.id.new_password_edittext);
    }

    @Override
    protected void setListener() {
        // Tapping the captcha image fetches a fresh image and token.
        mSecurityCodeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSecurityCode();
            }
        });
        getViewById(R.id.find_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.closeKeyboard(FindPasswordActivity.this);

                String inputStr = inputEd.getText().toString();

                if (TextUtils.isEmpty(inputStr)) {
                    Toast.makeText(FindPasswordActivity.this, R.string.error_phone_email_format, Toast
                            .LENGTH_SHORT).show();
                } else {
                    // A GONE new-password field means the user is still at the recovery step; once
                    // the field is visible, the same button submits the new password instead.
                    if (mNewPasswordEditText.getVisibility() == View.GONE) {
                        findPasswordByEvent(inputStr);
                    } else {
                        resetPassword();
                    }
                }
            }
        });
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        setTitle(R.string.find_pass);

        // The captcha is fetched before the email is prefilled; setEmailContent then moves focus
        // to the code input when it prefills.
        requestSecurityCode();
        setEmailContent();
    }

    private String mEmail;

    /**
     * Prefills the account box only when the "email" extra passes isEmail. A missing extra gives
     * null, which isEmail rejects, so nothing is filled.
     */
    private void setEmailContent() {
        mEmail = getIntent().getStringExtra("email");
        boolean isEmail = isEmail(mEmail);
        if (isEmail) {
            inputEd.setText(mEmail);
            mSecurityCodeEditText.requestFocus();
        }
    }

    /**
     * Checks run in order: first the captcha must be non-empty (it toasts on its own failure),
     * then the input must match the phone or email format. Only when both pass is the request
     * sent.
     */
    private void findPasswordByEvent(String inputStr) {
        String securityCode = mSecurityCodeEditText.getText().toString();

        if (validateSecurityCode(securityCode)) {
            if (isMobile(inputStr) || isEmail(inputStr)) {
                requestEmailVerify(inputStr, securityCode);
            } else {
                Toast.makeText(FindPasswordActivity.this, R.string.error_phone_email_format, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the user's input under the "email" key, whether it is a phone number or an address,
     * together with the captcha flag, the stored token and the typed code.
     */
    private void requestEmailVerify(String email, String securityCode) {
        showLoading();

        ApiParams params = new ApiParams();
        params.with("email", email);
        String needCaptcha = String.valueOf(isNeedCaptcha);
        MQApplication.getInstance().getMeiqiaApi().findPassword(needCaptcha, mSecurityCodeToken, securityCode, params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<Object>bindUntilEvent(ActivityEvent.DESTROY))

                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object object) {
                        dismissLoading();
                        dealResult(object, true);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        dismissLoading();
                        throwable.printStackTrace();

                        // Only HTTP errors surface a message: the error body is parsed for its
                        // "message" field and toasted. Other failures, such as no network, are
                        // only printed.
                        if (throwable instanceof HttpException) {
                            HttpException httpException = (HttpException) throwable;

                            try {
                                String jsonStr = httpException.response().errorBody().string();
                                String msg = parseErrorMessage(jsonStr);
                                ToastUtil.show(msg);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Returns the "message" field of a JSON error body. It returns an empty string when the key is
     * absent or the body is not JSON.
     */
    private String parseErrorMessage(String jsonStr) {
        String message;

        try {
            message = new JSONObject(jsonStr).optString("message");
        } catch (Exception e) {
            e.printStackTrace();
            message = "";
        }

        return message;
    }

    /**
     * A null response or a false status from JsonUtils toasts a failure. Success shows the dialog
     * only when fromEmail is true, which the one caller here always passes.
     */
    private void dealResult(Object object, boolean fromEmail) {
        if (object == null) {
            ToastUtil.show(R.string.toast_tip_reset_security_failed);
        } else {
            boolean result = JsonUtils.getResponseStatus(object);

            if (result) {
                if (fromEmail) {
                    showFindSuccessDialog();
                }
            } else {
                ToastUtil.show(R.string.toast_tip_reset_security_failed);
            }
        }
    }

    private void resetViewStatus() {
        mNewPasswordEditText.setVisibility(View.VISIBLE);
        mSecurityCodeImageView.setVisibility(View.GONE);
        ((Button) findViewById(R.id.find_btn)).setText(R.string.dialog_txt_confirm);
    }

    private void resetPassword() {
        String newPassword = mNewPasswordEditText.getText().toString();
        if (TextUtils.isEmpty(newPassword)) {
            ToastUtil.show(R.string.invalid_pwd_emp_tip);
        } else {
            // Bounds are inclusive: 8 to 16 characters pass, while a 7-character or a 17-character
            // password toasts the length rule.
            if (newPassword.length() < 8 || newPassword.length() > 16) {
                ToastUtil.show(R.string.invalid_pwd_tip);
            } else {
                showLoading();
                MQApplication.getInstance().getMeiqiaApi().resetPassword(0L, null)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(this.<Object>bindUntilEvent(ActivityEvent.DESTROY))
                        .subscribe(new Action1<Object>() {
                            @Override
                            public void call(Object object) {
                                dismissLoading();
                                // Success closes the screen with no further message.
                                finish();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                dismissLoading();
                                ToastUtil.show(R.string.reset_pwd_failed);
                            }
                        });
            }
        }
    }

    /**
     * Inflates a custom layout as the whole dialog body with no title; only its close text
     * finishes the activity.
     */
    private void showFindSuccessDialog() {
        View rootView = LayoutInflater.from(this).inflate(R.layout.dialog_find_password_succes, null);
        rootView.findViewById(R.id.close_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(rootView);
        builder.setCustomTitle(null);

        builder.show();
    }


    private void requestVerifyCode(String tel, String securityCode) {
    }

    private void confirmCode(String tel, String code) {
    }

    private void changePassword(String tel, String newPassword) {
    }

    private Dialog loadingDialog;

    /**
     * Keeps only the latest dialog, so dismissLoading closes the one shown by the most recent
     * request.
     */
    private void showLoading() {
        loadingDialog = DialogUtils.showLoadingDialog(this);
    }

    private void dismissLoading() {
        loadingDialog.dismiss();
    }

    private void verifyFailed() {
        Toast.makeText(this, R.string.error_verify_faied, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow behaves like the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * 验证手机格式
     */
    public boolean isMobile(String mobiles) {
        // Eleven digits: a 1, a second digit from 3 to 9, then nine more. "13812345678" passes,
        // and "12812345678" fails on its second digit.
        String telRegex = "[1][3456789]\\d{9}";
        if (TextUtils.isEmpty(mobiles)) {
            return false;
        }
        return mobiles.matches(telRegex);
    }

    /**
     * 验证email格式
     */
    public boolean isEmail(String email) {
        if (CommonUtils.isEmpty(email)) {
            return false;
        }
        String str = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * 验证验证码格式
     */
    private boolean validateSecurityCode(String securityCode) {
        if (TextUtils.isEmpty(securityCode)) {
            ToastUtil.show(R.string.toast_tip_input_securuty_code);
            return false;
        }

        return true;
    }

    /**
     * Round-trips the response through MeiqiaEngine to a JSON string, reads the image path via
     * JsonUtils and prefixes the API host. Null input or a parse error yields null.
     */
    private String parseImageURL(Object jsonObject) {
        String imageUrl = null;

        if (jsonObject != null) {
            String jsonStr = MeiqiaEngine.toJsonString(jsonObject);
            try {
                JSONObject json = new JSONObject(jsonStr);
                String url = JsonUtils.getBase64Image(json);
                imageUrl = "https://api.helpdesk.example/" + url;
            } catch (Exception e) {
                Log.d("", "#####" + e.getMessage());
            }
        }

        return imageUrl;
    }

    /**
     * Makes the same round trip for the captcha token. Null input or any parse error yields an
     * empty string, which requestSecurityCode treats as no captcha.
     */
    private String parseImageToken(Object jsonObject) {
        String token;

        if (jsonObject == null) {
            token = "";
        } else {
            String jsonStr = MeiqiaEngine.toJsonString(jsonObject);

            try {
                JSONObject json = new JSONObject(jsonStr);
                token = JsonUtils.getSecurityCodeToken(json);
            } catch (Exception e) {
                Log.d("", "#####" + e.getMessage());
                token = "";
            }
        }

        return token;
    }

    private void requestSecurityCode() {
        String url = "https://api.helpdesk.example/captchas";
        MQApplication.getInstance().getMeiqiaApi().requestSecurityCode(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<Object>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object jsonObject) {
                        final String bitmapUrl = parseImageURL(jsonObject);
                        mSecurityCodeToken = parseImageToken(jsonObject);
                        // The code input is revealed and the image loaded only when both a URL and
                        // a token came back; otherwise the views stay as they were.
                        if (bitmapUrl == null || TextUtils.isEmpty(mSecurityCodeToken)) {
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mSecurityCodeEditText.setVisibility(View.VISIBLE);
                                    Glide.with(FindPasswordActivity.this).load(bitmapUrl).asBitmap().dontAnimate().into
                                            (mSecurityCodeImageView);
                                }
                            });
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A DNS failure hides the captcha image and warns that there is no
                        // network. Other errors are ignored silently.
                        if (throwable instanceof UnknownHostException) {
                            mSecurityCodeImageView.setVisibility(View.GONE);
                            ToastUtil.show(R.string.no_net);
                        }
                    }
                });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the screen leaves the foreground.
        MQUtils.closeKeyboard(this);
    }
}
