// Stand-in for the vendor chat SDK's utilities (com.meiqia.meiqiasdk.util.MQUtils); the SDK can't be had.
package com.meiqia.meiqiasdk.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class MQUtils {

    /**
     * Hides the soft keyboard of the activity's window.
     */
    public static void closeKeyboard(Activity activity) {
        View view = activity.getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
