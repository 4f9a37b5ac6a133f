// Stand-in for the vendor chat SDK's callback (com.meiqia.core.callback.OnGetMessageListCallback); the SDK can't be had.
package com.meiqia.core.callback;

import com.meiqia.core.bean.MQMessage;

import java.util.List;

public interface OnGetMessageListCallback {
    void onSuccess(List<MQMessage> list);

    void onFailure(int code, String message);
}
