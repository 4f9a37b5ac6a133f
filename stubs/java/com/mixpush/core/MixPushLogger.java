// Stand-in for the MixPush library's MixPushLogger, which can't be had here.
package com.mixpush.core;

public interface MixPushLogger {

    void log(String tag, String msg, Throwable t);

    void log(String tag, String msg);
}
