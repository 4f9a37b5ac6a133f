/*
 * Bridges a Flutter method channel to native notifications and push registration. register stores
 * the activity and subscribes an application-level receiver that reopens MainActivity when either
 * notification click broadcast arrives. It also installs one handler that dispatches on the method
 * name. Calls post message notifications, show or cancel a fixed-id ongoing notification, check or
 * request a battery-optimization exemption, and start MixPush registration, whose results come
 * back later as onGetRegId calls on the same channel. A preferences flag, isNeedForceInitMiPush,
 * is written after a successful forced MiPushProvider registration and cleared by
 * resetPushPlatform; it decides whether getRegId goes straight to that forced path.
 */
package com.mobile.mobile_app_for_flutter;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.collection.ArraySet;
import androidx.core.app.NotificationCompat;

import com.mixpush.core.GetRegisterIdCallback;
import com.mixpush.core.MixPushClient;
import com.mixpush.core.MixPushLogger;
import com.mixpush.core.MixPushMessage;
import com.mixpush.core.MixPushPlatform;
import com.mixpush.core.MixPushReceiver;
import com.mixpush.core.RegisterType;
import com.mixpush.mi.MiPushProvider;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class PushPlug {
    /**
     * Set by register. MyPushReceiver reads it and skips its reply while it is still null.
     */
    private Activity activity;
    /**
     * Created in register. Every onGetRegId reply, whether from getRegId, forceInitMiPush or
     * MyPushReceiver, goes out through it, so register must run before any of them.
     */
    private MethodChannel methodChannel;

    private static final String CHANNEL = "flutter_notification_tool_channel";

    /**
     * Broadcast actions carried by the notifications' PendingIntents and matched by
     * NotificationReceiver, which treats both the same way.
     */
    public static final String ACTION_NOTIFICATION_CLICK = "ACTION_NOTIFICATION_CLICK";
    public static final String ACTION_ONGOING_CLICK ="ACTION_ONGOING_CLICK";

    /**
     * Holds the ids of message notifications posted by showNotification so cancelAllNotification
     * can cancel them; the ongoing notification's fixed id 101 is never added here.
     */
    private Set<Integer> notificationIdSet = new ArraySet<>();

    public void register(Activity activity, BinaryMessenger binaryMessenger) {
        this.activity = activity;
        // The receiver is registered on the Application context, not the activity. It also listens
        // for ACTION_CLOSE_SYSTEM_DIALOGS, which onReceive does not act on.
        NotificationReceiver notificationReceiver = new NotificationReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction(PushPlug.ACTION_ONGOING_CLICK);
        intentFilter.addAction(PushPlug.ACTION_NOTIFICATION_CLICK);
        activity.getApplication().registerReceiver(notificationReceiver,intentFilter);


        methodChannel = new MethodChannel(binaryMessenger, CHANNEL);
        methodChannel.setMethodCallHandler((call, result) -> {
            // Every call reads an optional id argument and seeds a reply map with it and result
            // success. Only the getRegId paths send this map back, adding platform fields or
            // switching result to fail.
            String id = call.argument("id");
            Map<String, Object> map = new HashMap<>();
            map.put("id",id);
            map.put("result","success");

            // Same preferences file that forceInitMiPush writes, holding the force flag.
            SharedPreferences sp = activity.getSharedPreferences("native_sp", Context.MODE_PRIVATE);

            switch (call.method) {
                case "showNotification":
                    String title = call.argument("title");
                    String content = call.argument("content");
                    LogUtils.w(activity,"from native " + content);
                    // Uses the application context so the notification does not hold the activity.
                    // The call is answered with null right after posting.
                    showNotification(activity.getApplicationContext(), title, content);
                    result.success(null);
                    break;
                case "isBatteryPermissionGrant":
                    // Starts as true, so devices below API 23 report granted. A failed query also
                    // leaves it true, after showing a toast.
                    boolean isGrant = true;
                    if (Build.VERSION.SDK_INT >= 23) {
                        try {
                            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                            isGrant = powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
                        } catch (Exception e) {
                            Toast.makeText(activity, "电池白名单开启失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    result.success(isGrant);
                    break;
                case "requestBatteryPermission":
                    Intent intent = null;
                    // The settings screen opens only when the app is not already exempt. Dart gets
                    // null at once, not the user's choice, so it must call
                    // isBatteryPermissionGrant again to learn the outcome.
                    if (Build.VERSION.SDK_INT >= 23) {
                        try {
                            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                            boolean isIgnoring = powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
                            if (!isIgnoring) {
                                intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                activity.startActivity(intent);
                            }
                        } catch (Exception e) {
                            Toast.makeText(activity, "电池白名单开启失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    result.success(null);
                    break;
                case "showOngoingNotification":
                    NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    int importance;
                    NotificationCompat.Builder feedBuilder;
                    NotificationChannel notificationChannel = null;
                    // Importance only takes effect through the channel built on API 26 and up,
                    // where it is always LOW.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        importance = NotificationManager.IMPORTANCE_LOW;
                    } else {
                        importance = NotificationManager.IMPORTANCE_NONE;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        notificationChannel = new NotificationChannel("meiqia_notification_chanel", "美洽通知服务", importance);
                        notificationChannel.setDescription("美洽通知服务，保证后台的时候能够收到消息");
                        // Sound is removed on both the channel and the builder: from API 26 the
                        // channel's setting governs, and below that the builder's does.
                        notificationChannel.setSound(null, null);
                    }
                    Intent intent1 = new Intent(ACTION_ONGOING_CLICK);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this
                    // action. A tap sends ACTION_ONGOING_CLICK to NotificationReceiver rather than
                    // opening an activity directly.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                    feedBuilder = new NotificationCompat.Builder(activity.getApplicationContext(), "meiqia_notification_chanel");
                    feedBuilder.setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle("美洽")
                            .setContentText("美洽服务运行中")
                            .setAutoCancel(false)
                            .setSound(null)
                            .setLocalOnly(true)
                            .setContentIntent(pendingIntent)
                            .setOngoing(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // On API 26 and up the channel must exist before notify, or the
                        // notification is not shown. Creating a channel id that already exists
                        // does not change its importance.
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                    // The fixed id 101 makes repeated calls replace the same notification, and
                    // cancelOngoingNotification removes it by that id.
                    notificationManager.notify(101, feedBuilder.build());
                    result.success(null);
                    break;
                case "cancelOngoingNotification":
                    ((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(101);
                    result.success(null);
                    break;
                case "getRegId":
                    // The receiver is set before register so registration callbacks can reach
                    // MyPushReceiver.
                    MixPushClient.getInstance().setPushReceiver(new MyPushReceiver());
                    Context applicationContext = activity.getApplicationContext();
                    // The flag is read before registering. When it is true, the reply skips the
                    // normal platform lookup and goes through forceInitMiPush instead.
                    boolean isNeedForceInitMiPush = sp.getBoolean("isNeedForceInitMiPush", false);
                    MixPushClient.getInstance().register(applicationContext);
                    MixPushClient.getInstance().setLogger(new MixPushLogger() {
                        @Override
                        public void log(String TAG, String msg, Throwable t) {
                            android.util.Log.d(TAG, msg, t);
                        }

                        @Override
                        public void log(String TAG, String msg) {
                            android.util.Log.d(TAG, msg);
                        }
                    });
                    // Breaking here means getRegisterId below is not called on the normal
                    // provider. result.success still answers the call at once, and onGetRegId
                    // arrives later.
                    if (isNeedForceInitMiPush) {
                        forceInitMiPush(applicationContext, activity, map);
                        result.success(null);
                        break;
                    }
                    // The callback moves to the UI thread because the method channel must be
                    // invoked on the platform main thread. When the platform is null, Dart first
                    // gets a fail reply and then, from forceInitMiPush, a second onGetRegId
                    // carrying the forced result.
                    MixPushClient.getInstance().getRegisterId(applicationContext, new GetRegisterIdCallback() {
                        @Override
                        public void callback(final MixPushPlatform platform) {
                            activity.runOnUiThread(() -> {
                                        if (platform != null) {
                                            map.put("platformName", platform.getPlatformName());
                                            map.put("regId", platform.getRegId());
                                            map.put("isForceMiPushPlatform",false);
                                            PushPlug.this.methodChannel.invokeMethod("onGetRegId", map);
                                            Log.d("GetRegisterIdCallback", platform.toString());
                                        } else {
                                            map.put("result","fail");
                                            PushPlug.this.methodChannel.invokeMethod("onGetRegId", map);
                                            Log.d("GetRegisterIdCallback", "platform == null");
                                            forceInitMiPush(applicationContext, activity, map);
                                        }
                                    }
                            );
                        }
                    });
                    result.success(null);
                    break;
                default:
                    // resetPushPlatform is matched here instead of as a case. Clearing the flag
                    // makes the next getRegId try the normal provider lookup first.
                    if (TextUtils.equals(call.method, "resetPushPlatform")) {
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putBoolean("isNeedForceInitMiPush", false);
                        edit.apply();
                        result.success(null);
                    } else {
                        result.notImplemented();
                    }
            }
        });
    }

    /**
     * Posts one message notification per call under a new random id, so earlier ones stay visible,
     * and records that id. On API 26 and up the channel is built with IMPORTANCE_MAX. Below that,
     * the builder's DEFAULT_ALL supplies the system's default sound, vibration and lights.
     */
    private void showNotification(Context context, String title, String content) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int importance;
        NotificationCompat.Builder feedBuilder;
        NotificationChannel notificationChannel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            importance = NotificationManager.IMPORTANCE_MAX;
        } else {
            importance = NotificationManager.IMPORTANCE_NONE;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = new NotificationChannel("meiqia_message_chanel", "美洽消息通知", importance);
            notificationChannel.setDescription("美洽消息通知，请开启所有提醒，避免漏掉重要消息");
        }
        Intent intent1 = new Intent(ACTION_NOTIFICATION_CLICK);
        // All message notifications share this one PendingIntent, because their request code and
        // intent are equal. Taps go through NotificationReceiver, which opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        feedBuilder = new NotificationCompat.Builder(context, "meiqia_message_chanel");
        feedBuilder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .setOngoing(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // nextInt(Integer.MAX_VALUE - 200) returns 0 to Integer.MAX_VALUE - 201, so adding 200
        // gives ids from 200 to Integer.MAX_VALUE - 1 without overflow, clear of the ongoing id
        // 101. For example, a draw of 5 gives id 205. A repeated id would replace that
        // notification and leave one entry in the set.
        int id = 200 + new Random().nextInt(Integer.MAX_VALUE-200);
        notificationIdSet.add(id);
        notificationManager.notify(id, feedBuilder.build());
    }

    /**
     * Cancels each id recorded by showNotification. The set itself is not emptied, and cancelling
     * an id the user already dismissed has no effect.
     */
    private void cancelAllNotification(Context context){
        Iterator<Integer> iterator = notificationIdSet.iterator();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        while (iterator.hasNext()) {
            int next = iterator.next();
            notificationManager.cancel(next);
        }
    }


    /**
     * Inner class bound to its PushPlug. For either click action it starts MainActivity, which
     * needs FLAG_ACTIVITY_NEW_TASK because a receiver's context is not an activity.
     */
    class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action,PushPlug.ACTION_ONGOING_CLICK) || TextUtils.equals(action,PushPlug.ACTION_NOTIFICATION_CLICK)) {
                Intent intent1 = new Intent(context, MainActivity.class);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent1);
            }
        }

    }

    /**
     * Registers a MiPushProvider for notifications, puts it into the MixPushClient singleton by
     * reflection, then asks for a registration id and reports it as onGetRegId with
     * isForceMiPushPlatform true. The map is the caller's reply map, so its id is echoed back, and
     * result is set to success again over the fail written by the getRegId fallback. Any
     * exception, including a reflection failure, is printed and nothing is sent to Dart.
     */
    private void forceInitMiPush(Context context, Activity activity, Map<String, Object> map) {
        MixPushClient instance = MixPushClient.getInstance();
        MiPushProvider miPushProvider;
        try {
            miPushProvider = new MiPushProvider();
            miPushProvider.register(context, RegisterType.notification);
            // Swap the client's private notification provider for Mi Push
            Field notificationPushProvider = MixPushClient.class.getDeclaredField("notificationPushProvider");
            // setAccessible is needed because the field is private. If MixPushClient has no field
            // with exactly this name, getDeclaredField throws NoSuchFieldException and the catch
            // below ends the method.
            notificationPushProvider.setAccessible(true);
            notificationPushProvider.set(instance, miPushProvider);
            MixPushClient.getInstance().getRegisterId(context, new GetRegisterIdCallback() {
                @Override
                public void callback(final MixPushPlatform platform) {
                    activity.runOnUiThread(() -> {
                                if (platform != null) {
                                    map.put("platformName", platform.getPlatformName());
                                    map.put("regId", platform.getRegId());
                                    map.put("isForceMiPushPlatform", true);
                                    map.put("result", "success");
                                    PushPlug.this.methodChannel.invokeMethod("onGetRegId", map);
                                    Log.d("GetRegisterIdCallback", platform.toString());
                                    SharedPreferences sp = activity.getSharedPreferences("native_sp", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor edit = sp.edit();
                                    // The flag is saved only on success, so later getRegId calls
                                    // go straight to this method until resetPushPlatform clears
                                    // it.
                                    edit.putBoolean("isNeedForceInitMiPush", true);
                                    edit.apply();

                                } else {
                                    // This branch leaves any previously saved flag unchanged.
                                    map.put("result","fail");
                                    PushPlug.this.methodChannel.invokeMethod("onGetRegId", map);
                                    Log.d("GetRegisterIdCallback", "platform == null");
                                }
                            }
                    );
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Click events are ignored. A successful registration is sent to Dart as onGetRegId using a
     * new map, so it carries no id entry.
     */
    class MyPushReceiver extends MixPushReceiver {
        @Override
        public void onNotificationMessageClicked(Context context, MixPushMessage message) {

        }

        @Override
        public void onRegisterSucceed(Context context, MixPushPlatform platform) {
            // Skips the reply and only logs when the platform is missing or register has not yet
            // stored an activity.
            if (platform != null && PushPlug.this.activity != null) {
                PushPlug.this.activity.runOnUiThread(() -> {
                    Map<String, Object> map = new HashMap();
                    map.put("result","success");
                    map.put("platformName", platform.getPlatformName());
                    map.put("regId", platform.getRegId());
                    map.put("isForceMiPushPlatform",false);
                    PushPlug.this.methodChannel.invokeMethod("onGetRegId", map);
                });
            } else {
                Log.d("GetRegisterIdCallback", "onRegisterSucceed null");
            }
        }
    }

}
