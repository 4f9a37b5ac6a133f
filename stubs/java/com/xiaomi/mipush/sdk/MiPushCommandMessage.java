// Stand-in for Xiaomi's push SDK command result (com.xiaomi.mipush.sdk.MiPushCommandMessage); the SDK and its push service can't be had.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The push service's answer to a command of this install (register, set-alias, ...): the command,
 * its arguments (for register: the registration id; for the alias commands: the alias) and the result
 * code, 0 for success.
 */
public class MiPushCommandMessage implements Serializable {
    private String mCommand;
    private ArrayList<String> mCommandArguments;
    private long mResultCode;

    public String getCommand() {
        return mCommand;
    }

    public void setCommand(String command) {
        mCommand = command;
    }

    public List<String> getCommandArguments() {
        return mCommandArguments;
    }

    public void setCommandArguments(List<String> commandArguments) {
        mCommandArguments = commandArguments == null ? null : new ArrayList<>(commandArguments);
    }

    public long getResultCode() {
        return mResultCode;
    }

    public void setResultCode(long resultCode) {
        mResultCode = resultCode;
    }
}
