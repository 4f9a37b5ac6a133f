/*
 * Validates password input, showing a toast with a matching message and returning false on
 * failure.
 */
package com.meiqia.client.utils;

import android.text.TextUtils;

import com.meiqia.client.R;

public class PatternUtil {

    private PatternUtil() {
    }


    /**
     * Null or empty fails first; lengths 8 through 16 pass, so 7 or 17 characters fail.
     */
    public static boolean checkPwd(String pwd) {
        boolean flag = false;
        if (TextUtils.isEmpty(pwd)) {
            ToastUtil.show(R.string.invalid_pwd_emp_tip);
        } else if (pwd.length() < 8 || pwd.length() > 16) {
            ToastUtil.show(R.string.invalid_pwd_tip);
        } else {
            flag = true;
        }

        return flag;
    }

    /**
     * pwd must be non-null, and a null cpwd counts as a mismatch.
     */
    public static boolean checkIsEqualsPwd(String pwd, String cpwd) {
        boolean isPwdSure = true;
        if (!pwd.equals(cpwd)) {
            ToastUtil.show(R.string.invalid_pwd_not_equal_tip);
            isPwdSure = false;

        }
        return isPwdSure;
    }

}
