// Stand-in for the vendor chat SDK's callback (com.meiqia.core.callback.OnClientInfoCallback); the SDK can't be had.
package com.meiqia.core.callback;

public interface OnClientInfoCallback {
    void onSuccess();

    void onFailure(int code, String message);
}
