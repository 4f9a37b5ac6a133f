/*
 * Shows a consent dialog whose message carries two tappable links that open the agreement and
 * privacy pages in an external viewer, and records consent in shared preferences. Button taps go
 * only to the caller's listener, so the caller decides when to call setAgree. isAgree and setAgree
 * share the "privacy" file and "agree" key, which reads false until setAgree runs.
 */
package com.mobile.mobile_app_for_flutter.privacy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

public class PrivacyUtils {
    private static final String SERVER_URL = "https://www.vendor.example/agreement";
    private static final String PRIVACY_URL = "https://www.vendor.example/privacy-clause";

    public static void showPrivacyDialog(final Activity activity, CommonDialog.OnClickBottomListener listener) {
        SpannableStringBuilder spannable = new SpannableStringBuilder("请务必审慎阅读、充分理解《用户协议》和《隐私政策》，包括但不限于：\n" +
                "1.为提供设备识别、消息推送等服务，我们及接入的第三方 SDK 可能收集设备标识符（ANDROID_ID、IMEI/MEID/ESN、开放匿名设备标识符 OAID）、设备 MAC 地址、软件安装列表及其他设备信息。" +
                "在加载 H5/WebView 页面时，相关组件可能获取无线网络名称（SSID）等网络信息，用于页面加载及网络服务。我们还可能申请存储权限，用于下载及缓存相关文件；\n" +
                "2.我们可能会申请位置权限，收集粗略的位置信息，用于提供更合适的广告服务；\n" +
                "3.为了能够在后台实现消息推送，我们会自启动应用来保证消息的及时性；\n" +
                "4.以上权限均不会默认或者强制开启。你有权拒绝开启，拒绝授权不会影响 App 的基本功能服务；\n" +
                " \n" +
                "请您仔细阅读并充分理解相关条款，其中重点条款已为您黑体加粗标识，方便您了解自己的权利。如您点击“同意”，即表示您已仔细阅读并同意本《用户协议》及《隐私政策》，将尽全力保障您的合法权益并继续为您提供优质的产品和服务。如您点击“不同意”，将可能导致您无法继续使用我们的产品和服务。");

        // Make "《用户协议》" clickable
        spannable.setSpan(new ClickableSpan() {
            // Offsets 12 to 18 are character positions covering the message's first bracketed
            // title, including both brackets, so editing the text before or inside it shifts them.
            @Override
            public void onClick(@NonNull View widget) {
                showUrl(activity, SERVER_URL);
            }
        }, 12, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Make "《隐私政策》" clickable
        spannable.setSpan(new ClickableSpan() {
            // Offsets 19 to 25 cover the second bracketed title, which starts one character after
            // the first one ends.
            @Override
            public void onClick(@NonNull View widget) {
                showUrl(activity, PRIVACY_URL);
            }
        }, 19, 25, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        CommonDialog dialog = new CommonDialog(activity, false);
        dialog.setTitle("用户协议与隐私政策")
                .setMessage(spannable)
                .setPositive("同意")
                .setNegtive("不同意")
                .setOnClickBottomListener(listener)
                .show();
    }


    private static void showUrl(Activity activity, String url) {
        // Any failure to start the intent, such as no app handling the URL, is only logged, so the
        // tap does nothing visible.
        try {
            Intent actionView = new Intent(Intent.ACTION_VIEW);
            // The new-task flag opens the page as a separate task.
            actionView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            actionView.setData(Uri.parse(url));
            activity.startActivity(actionView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isAgree(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("privacy", Activity.MODE_PRIVATE);
        return sharedPreferences.getBoolean("agree", false);
    }

    public static void setAgree(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("privacy", Activity.MODE_PRIVATE);
        // apply writes to disk asynchronously, but later isAgree reads see true at once, and
        // nothing here resets the flag to false.
        sharedPreferences.edit().putBoolean("agree", true).apply();
    }
}
