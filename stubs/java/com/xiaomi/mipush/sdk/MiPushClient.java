// Stand-in for Xiaomi's push SDK client (com.xiaomi.mipush.sdk.MiPushClient); the SDK and its push service can't be had.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A plain on-device registry: registerPush gives this install a registration id (kept in
 * SharedPreferences, so it stays the same across starts); the aliases of this install are kept
 * there too. No push service is contacted and no receiver is called.
 */
public class MiPushClient {
    private static final String PREFS = "mipush_stand_in";
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_REG_ID = "reg_id";
    private static final String KEY_ALIASES = "aliases";

    public static void registerPush(Context context, String appId, String appKey) {
        SharedPreferences sp = prefs(context);
        if (sp.getString(KEY_REG_ID, null) == null || !appId.equals(sp.getString(KEY_APP_ID, null))) {
            sp.edit().putString(KEY_APP_ID, appId)
                    .putString(KEY_REG_ID, UUID.randomUUID().toString().replace("-", ""))
                    .apply();
        }
    }

    /**
     * null until registerPush has run
     */
    public static String getRegId(Context context) {
        return prefs(context).getString(KEY_REG_ID, null);
    }

    public static List<String> getAllAlias(Context context) {
        return new ArrayList<>(prefs(context).getStringSet(KEY_ALIASES, new HashSet<String>()));
    }

    public static void unsetAlias(Context context, String alias, String category) {
        Set<String> aliases = new HashSet<>(prefs(context).getStringSet(KEY_ALIASES, new HashSet<String>()));
        aliases.remove(alias);
        prefs(context).edit().putStringSet(KEY_ALIASES, aliases).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
