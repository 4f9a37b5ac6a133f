/*
 * Shows the logged-in agent's profile (nickname, account, signature, avatar) and lets the agent
 * edit it. Nickname and signature go through a text dialog to saveAgentInfo. The avatar goes
 * through a photo picker, then the system cropper, then updateAvatar, which uploads the file and
 * saves the returned URL on the server. All paths share the in-memory mLoginAgent: it is loaded in
 * processLogic, changed only after server success or by an EventAgentUpdate, shown by updateInfo,
 * and written to the local repository in onDestroyView.
 */
package com.meiqia.client.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.meiqia.client.R;
import com.meiqia.client.model.UploadBean;
import com.meiqia.client.network.ApiParams;
import com.meiqia.client.stroage.MAgentRepositoryImpl;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.stroage.repository.MAgentRepository;
import com.meiqia.client.ui.eventbus.EventAgentUpdate;
import com.meiqia.client.utils.DBUtil;
import com.meiqia.client.utils.StorageUtil;
import com.meiqia.client.utils.ToastUtil;
import com.meiqia.meiqiasdk.activity.MQPhotoPickerActivity;
import com.orhanobut.logger.Logger;
import com.trello.rxlifecycle.FragmentEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FragmentAgentInfoModify extends BaseMainToolbarFragment {
    /**
     * Request codes that tell onActivityResult whether the result comes from the photo picker or
     * from the cropper that follows it.
     */
    private static final int REQUEST_CODE_CHOOSE_PHOTO = 1;
    private static final int REQUEST_CODE_CROP = 2;

    /**
     * These keys are sent as the field name in ApiParams and are also the switch cases in
     * saveAgentInfo, so a server field rename must keep both in step.
     */
    public static final String NICKNAME = "nickname";
    public static final String SIGNATURE = "signature";
    public static final String AVATAR = "avatar";

    /**
     * Local store for the agent: read once in processLogic and written back in onDestroyView.
     */
    private MAgentRepository mAgentRepository = new MAgentRepositoryImpl();

    /**
     * Working copy of the logged-in agent that every click handler and updateInfo read, so it must
     * be set before any of them runs.
     */
    private MAgent mLoginAgent;
    private String mAccountName;

    private ImageView mAvatarIv;
    private TextView mAgentNickNameTv;
    private TextView mAgentAccountTv;
    private TextView mAgentSignature;
    /**
     * Crop output file for the current avatar change. It is created per pick and deleted and
     * cleared after the upload ends, whether it succeeds or fails.
     */
    private File mAvatarFile;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_personal_info);

        mAvatarIv = getViewById(R.id.avatar_iv);
        mAgentNickNameTv = getViewById(R.id.agent_name);
        mAgentAccountTv = getViewById(R.id.agent_account);
        mAgentSignature = getViewById(R.id.agent_signature);
    }

    @Override
    protected void setListener() {
        setOnClick(R.id.agent_name_rl, new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                // The dialog is prefilled with the current value, and the title string is the
                // field label shown to the user.
                popEditDialog(NICKNAME, mLoginAgent.getNickname(), "客服名");
            }
        });
        setOnClick(R.id.agent_signature_rl, new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                popEditDialog(SIGNATURE, mLoginAgent.getSignature(), "个性签名");
            }
        });
        setOnClick(R.id.avatar_rl, new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                // The picker is limited to one image, so onActivityResult can take index 0 of the
                // selection as the only choice.
                Intent photoPickerIntent = BGAPhotoPickerActivity.newIntent(mMainActivity, StorageUtil.getImageDir(), 1, null, false);
                startActivityForResult(photoPickerIntent, REQUEST_CODE_CHOOSE_PHOTO);
            }
        });

        // 重置密码
        setOnClick(R.id.agent_resetpwd_rl, new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                mMainActivity.setFragment(new ResetPasswordFragment());
            }
        });
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        setTitle(R.string.nav_personal_info);
        mLoginAgent = mAgentRepository.getLoginMAgent();
        // The account label is the first element of the stored credential pair.
        mAccountName = DBUtil.getInstance().getUsernameAndPassword()[0];
        updateInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration here pairs with unregistration in onDestroyView, so events that call
        // updateInfo only arrive while the views exist.
        EventBus.getDefault().register(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The agent is saved as an update if a row with its id exists and as an insert otherwise,
        // so edits made here survive the fragment.
        MAgent agentById = mAgentRepository.getAgentById(mLoginAgent.getId());
        if (agentById != null) {
            mAgentRepository.update(mLoginAgent);
        } else {
            mAgentRepository.insert(mLoginAgent);
        }

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or crop, or a missing result intent, ends here with nothing changed.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_CHOOSE_PHOTO:
                // Each pick gets a new timestamped name at one-second resolution, for example
                // IMG_<date>_<time>.png in the image directory.
                mAvatarFile = new File(StorageUtil.getImageDir(), "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".png");
                String avatarPath = MQPhotoPickerActivity.getSelectedImages(data).get(0);
                // The cropper writes into mAvatarFile rather than returning data, and its
                // REQUEST_CODE_CROP result starts the upload.
                startActivityForResult(createCropIntent(Uri.fromFile(new File(avatarPath)), mAvatarFile), REQUEST_CODE_CROP);
                break;
            case REQUEST_CODE_CROP:
                updateAvatar();
                break;
        }
    }

    private Intent createCropIntent(Uri uri, File file) {
        // Builds the system crop intent that asks for a square 1:1 selection scaled to 200x200 and
        // saved as PNG.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");

        // aspectX aspectY是裁剪框宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        // Setting return-data to false and passing EXTRA_OUTPUT makes the cropper write the image
        // to the file instead of putting a bitmap in the result.
        intent.putExtra("return-data", false);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("noFaceDetection", true);
        return intent;
    }

    private void updateAvatar() {
        // A multipart form with one part named "file" that carries the bytes of the cropped image.
        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "file.png",
                RequestBody.create(MediaType.parse("application/octet-stream"), mAvatarFile))
                .build();
        // The upload and the profile save are chained into one flow. Because the subscribeOn
        // nearest the source wins in RxJava 1, the upload runs on io. The later
        // subscribeOn(mainThread) only moves the doOnSubscribe above it, so the loading dialog is
        // shown on the main thread.
        mUploadApi.upload(requestBody)
                .subscribeOn(Schedulers.io())
                .compose(this.<UploadBean>bindUntilEvent(FragmentEvent.DESTROY))
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        showLoadingDialog(null);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<UploadBean, Observable<MAgent>>() {
                    @Override
                    public Observable<MAgent> call(UploadBean uploadBean) {
                        Observable<MAgent> observable;
                        // A response with success false becomes an error, so it reaches the same
                        // error handler as network failures.
                        if (uploadBean.success) {
                            // The new URL is stored locally before the server save, and updateInfo
                            // shows it once the save succeeds.
                            mLoginAgent.setAvatar(uploadBean.photo_url);
                            observable = mMeiqiaApi.saveAgentInfo(mLoginAgent.getId(), new ApiParams(AVATAR, mLoginAgent.getAvatar()));
                        } else {
                            observable = Observable.error(new RuntimeException("上传头像失败"));
                        }
                        return observable;
                    }
                })
                .compose(this.<MAgent>bindUntilEvent(FragmentEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<MAgent>() {
                    @Override
                    public void call(MAgent mAgent) {
                        dismissLoadingDialog();
                        // The temporary crop file is deleted on both the success path and the
                        // error path.
                        deleteAvatarFile();
                        updateInfo();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger.d(throwable.getMessage() + " " + throwable.getClass().getName());
                        dismissLoadingDialog();
                        deleteAvatarFile();
                        // Errors map to messages like this: an HTTP error shows the re-login
                        // message, an unknown host shows no network, and anything else shows a
                        // generic network error.
                        if (throwable instanceof HttpException) {
                            ToastUtil.show(R.string.authorization_failure_relogin);
                        } else if (throwable instanceof UnknownHostException) {
                            ToastUtil.show(R.string.no_net);
                        } else {
                            ToastUtil.show(R.string.error_net);
                        }
                    }
                });
    }

    private void deleteAvatarFile() {
        if (mAvatarFile != null) {
            mAvatarFile.delete();
            mAvatarFile = null;
        }
    }

    /**
     * Opens a single-line text dialog. The callback fires on confirm with the typed text, and key
     * travels with it so saveAgentInfo knows which field to change.
     */
    private void popEditDialog(final String key, String prefill, String title) {
        new MaterialDialog.Builder(getActivity())
                .title(title)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input("", prefill, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        saveAgentInfo(key, input.toString());
                    }
                })
                .show();
    }

    /**
     * Sends one field to the server and mirrors it into mLoginAgent only after success. Only the
     * nickname and signature keys are mirrored, so any other key leaves the local copy unchanged.
     * As in updateAvatar, the second subscribeOn only decides the thread for showLoadingDialog.
     */
    private void saveAgentInfo(final String key, final String value) {
        mMeiqiaApi.saveAgentInfo(mLoginAgent.getId(), new ApiParams(key, value))
                .compose(this.<MAgent>bindUntilEvent(FragmentEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        showLoadingDialog(null);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<MAgent>() {
                    @Override
                    public void call(MAgent mAgent) {
                        switch (key) {
                            case NICKNAME:
                                mLoginAgent.setNickname(value);
                                break;
                            case SIGNATURE:
                                mLoginAgent.setSignature(value);
                                break;
                        }
                        updateInfo();
                        dismissLoadingDialog();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger.d(throwable.getMessage() + " " + throwable.getClass().getName());
                        dismissLoadingDialog();
                        if (throwable instanceof HttpException) {
                            ToastUtil.show(R.string.authorization_failure_relogin);
                        } else if (throwable instanceof UnknownHostException) {
                            ToastUtil.show(R.string.no_net);
                        }else {
                            ToastUtil.show(R.string.error_net);
                        }
                    }
                });
    }

    /**
     * Pushes mLoginAgent into the views, loads the avatar URL with Glide without a fade, and
     * passes the agent to the activity so its account display matches.
     */
    private void updateInfo() {
        mAgentNickNameTv.setText(mLoginAgent.getNickname());
        mAgentAccountTv.setText(mAccountName);
        mAgentSignature.setText(mLoginAgent.getSignature());
        Glide.with(this)
                .load(mLoginAgent.getAvatar())
                .dontAnimate()
                .into(mAvatarIv);
        mMainActivity.updateAccountInfo(mLoginAgent);
    }

    @Override
    public void onStart() {
        super.onStart();
        changeToHamburgerNavIcon();
    }

    /**
     * Takes the agent from the event but keeps the email from the previous object, then redraws.
     */
    public void onEventMainThread(EventAgentUpdate agentUpdate) {
        String emali = mLoginAgent.getEmail();
        mLoginAgent = agentUpdate.getmAgent();
        mLoginAgent.setEmail(emali);
        updateInfo();
    }
}
