// Stand-in for the vendor chat SDK's callback (com.meiqia.meiqiasdk.callback.SimpleCallback); the SDK can't be had.
package com.meiqia.meiqiasdk.callback;

public interface SimpleCallback {
    void onSuccess();

    void onFailure(int code, String errorMsg);
}
