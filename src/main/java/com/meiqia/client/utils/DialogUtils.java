/*
 * Shows an indeterminate-progress MaterialDialog at once. It can't be cancelled, so only a dismiss
 * on the returned Dialog closes it.
 */
package com.meiqia.client.utils;

import android.app.Dialog;
import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * 对话框工具
 */
public class DialogUtils {

    /**
     * 显示一个不可取消的加载框, 由调用者 dismiss
     */
    public static Dialog showLoadingDialog(Context context) {
        return new MaterialDialog.Builder(context)
                .content("加载中...")
                .progress(true, 0)
                .cancelable(false)
                .show();
    }
}
