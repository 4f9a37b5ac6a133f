// Stand-in for the vendor chat SDK's intent builder (com.meiqia.meiqiasdk.util.MQIntentBuilder); the SDK can't be had.
package com.meiqia.meiqiasdk.util;

import android.content.Context;
import android.content.Intent;

import com.meiqia.meiqiasdk.activity.MQChatActivity;

/**
 * Builds the intent that opens the help chat screen.
 */
public class MQIntentBuilder {
    private final Context mContext;

    public MQIntentBuilder(Context context) {
        mContext = context;
    }

    public Intent build() {
        return new Intent(mContext, MQChatActivity.class);
    }
}
