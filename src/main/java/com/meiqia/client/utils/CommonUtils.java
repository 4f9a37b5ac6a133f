/*
 * Static helpers for the keyboard, screen metrics, network state, package version and how a
 * visitor is shown. Most of them reach resources and system services through the MQApplication
 * singleton, so the application must exist before they are called. The visitor helpers turn a
 * VisitInfo into a display name and into an avatar that turns grey when the visitor is offline.
 * Both version getters go through getPackageInfo, and getUserAgent builds on getVersionName.
 */
package com.meiqia.client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.model.VisitInfo;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Collection;

/**
 * 通用工具
 */
public class CommonUtils {

    /**
     * True for null or zero-length text; text made only of whitespace counts as not empty.
     */
    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    /**
     * A null collection and an empty one are treated alike.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static void closeKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view, the decor view still supplies a window token, so the keyboard can
        // still be hidden.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int dip2px(int dip) {
        float density = MQApplication.getInstance().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel. For example, 3 dip at density
        // 1.5 is 4.5; plus 0.5 is 5.0, which casts to 5 instead of 4.
        return (int) (dip * density + 0.5f);
    }

    public static Point getScreenSize() {
        WindowManager windowManager = (WindowManager) MQApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    public static String getStringByResourceId(int resId) {
        return MQApplication.getInstance().getString(resId);
    }

    /**
     * 访客的显示名: 有名字用名字, 否则用地区加对话 id (id 为 -1 时不加), 都没有时为"访客"
     */
    public static String generateVisitInfoName(long id, VisitInfo visitInfo) {
        // A non-empty name wins and is returned without the id suffix.
        if (visitInfo != null && !isEmpty(visitInfo.getName())) {
            return visitInfo.getName();
        }
        StringBuilder name = new StringBuilder();
        if (visitInfo != null) {
            if (!isEmpty(visitInfo.getProvince())) {
                name.append(visitInfo.getProvince());
            }
            if (!isEmpty(visitInfo.getCity())) {
                name.append(visitInfo.getCity());
            }
        }
        // Reached when visitInfo is null or has neither a province nor a city.
        if (name.length() == 0) {
            name.append("访客");
        }
        // For example, a null visitInfo with id 5 gives 访客:5, and the same with id -1 gives just
        // 访客.
        if (id != -1) {
            name.append(":").append(id);
        }
        return name.toString();
    }

    /**
     * 访客头像: 有头像地址时加载, 否则为默认头像; 访客不在线时显示为灰色
     */
    public static void showUserAvatar(Context context, ImageView imageView, VisitInfo visitInfo, boolean online) {
        String avatar = visitInfo == null ? null : visitInfo.getAvatar();
        // Empty text becomes null because Picasso rejects an empty path. A null path starts no
        // request and leaves the placeholder showing.
        Picasso.with(context).load(isEmpty(avatar) ? null : avatar)
                .placeholder(R.drawable.ic_default_avatar)
                .error(R.drawable.ic_default_avatar)
                .into(imageView);
        // The filter is set or cleared on every call, because the same ImageView may have been
        // greyed by an earlier call.
        if (online) {
            imageView.clearColorFilter();
        } else {
            ColorMatrix grey = new ColorMatrix();
            // Saturation 0 turns every colour into a grey of the same brightness.
            grey.setSaturation(0);
            imageView.setColorFilter(new ColorMatrixColorFilter(grey));
        }
    }

    /**
     * 拍照图片的存放目录, 没有外部存储时为 null
     */
    public static String getPicStorePath(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return dir == null ? null : dir.getAbsolutePath();
    }

    /**
     * Gives the same result as isNetWorkAvailable.
     */
    public static boolean isNetWork() {
        return isNetWorkAvailable();
    }

    public static boolean isNetWorkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) MQApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // When there is no active network, info is null, which counts as offline.
        return info != null && info.isConnected();
    }

    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        // Gives 0 when the package can't be looked up.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        // Returns empty text rather than null, so getUserAgent never prints the word null.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * 请求头里的 User-Agent, 如 AgentClient/1.0 (Android 7.1; Pixel)
     */
    public static String getUserAgent() {
        return "AgentClient/" + getVersionName() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    private static PackageInfo getPackageInfo() {
        Context context = MQApplication.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
