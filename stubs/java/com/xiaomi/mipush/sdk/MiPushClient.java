// Stand-in for Xiaomi's push SDK client (com.xiaomi.mipush.sdk.MiPushClient); the SDK and its push service can't be had.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A plain push service on this device: registerPush issues this install a registration id (kept in
 * SharedPreferences, so it stays the same across starts for one app id); registerPush and unsetAlias are
 * answered as the service does, with a command result broadcast to the app's package (see
 * {@link PushMessageReceiver}). The id and the aliases that getRegId and getAllAlias answer are the ones
 * the app's receiver has been handed in successful command results.
 */
public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_SET_ALIAS = "set-alias";
    public static final String COMMAND_UNSET_ALIAS = "unset-alias";

    private static final String PREFS = "mipush_stand_in";
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_ISSUED_ID = "issued_id";
    private static final String KEY_REG_ID = "reg_id";
    private static final String KEY_ALIASES = "aliases";

    public static void registerPush(Context context, String appId, String appKey) {
        SharedPreferences sp = prefs(context);
        String regId = sp.getString(KEY_ISSUED_ID, null);
        if (regId == null || !appId.equals(sp.getString(KEY_APP_ID, null))) {
            regId = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY_APP_ID, appId).putString(KEY_ISSUED_ID, regId).apply();
        }
        answer(context, COMMAND_REGISTER, regId);
    }

    /**
     * null until a register result has reached the app's receiver
     */
    public static String getRegId(Context context) {
        return prefs(context).getString(KEY_REG_ID, null);
    }

    public static List<String> getAllAlias(Context context) {
        return new ArrayList<>(prefs(context).getStringSet(KEY_ALIASES, new HashSet<String>()));
    }

    public static void unsetAlias(Context context, String alias, String category) {
        answer(context, COMMAND_UNSET_ALIAS, alias);
    }

    /**
     * the service's answer to a command: a successful result broadcast to the app's package
     */
    private static void answer(Context context, String command, String argument) {
        List<String> arguments = new ArrayList<>();
        arguments.add(argument);
        MiPushCommandMessage result = new MiPushCommandMessage();
        result.setCommand(command);
        result.setCommandArguments(arguments);
        result.setResultCode(0);
        Intent intent = new Intent(PushMessageReceiver.ACTION_COMMAND_RESULT);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, result);
        context.sendBroadcast(intent);
    }

    /**
     * keeps what a successful command result says: the registration id, an alias set or unset
     */
    static void keepCommandResult(Context context, MiPushCommandMessage result) {
        List<String> arguments = result.getCommandArguments();
        if (result.getResultCode() != 0L || arguments == null || arguments.isEmpty()) {
            return;
        }
        String argument = arguments.get(0);
        if (COMMAND_REGISTER.equals(result.getCommand())) {
            prefs(context).edit().putString(KEY_REG_ID, argument).apply();
        } else if (COMMAND_SET_ALIAS.equals(result.getCommand())) {
            Set<String> aliases = new HashSet<>(prefs(context).getStringSet(KEY_ALIASES, new HashSet<String>()));
            aliases.add(argument);
            prefs(context).edit().putStringSet(KEY_ALIASES, aliases).apply();
        } else if (COMMAND_UNSET_ALIAS.equals(result.getCommand())) {
            Set<String> aliases = new HashSet<>(prefs(context).getStringSet(KEY_ALIASES, new HashSet<String>()));
            aliases.remove(argument);
            prefs(context).edit().putStringSet(KEY_ALIASES, aliases).apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
