// Stand-in for the JPush Android SDK's cn.jpush.android.api.JPushInterface (no registry serves the SDK).
// It plays the push service on the device: a registration id made once per install, a stopped flag,
// and broadcasts to the app's own receiver with the action and extra names the receiver compares.
package cn.jpush.android.api;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class JPushInterface {

    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";

    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

    private static final String TAG = "JPush";
    private static final String PREFS = "jpush_stub";
    private static final String KEY_RID = "registration_id";
    private static final String KEY_STOPPED = "push_stopped";
    private static final String KEY_LAST_NOTIFICATION = "last_notification_id";
    private static final String CHANNEL_ID = "jpush_stub";

    private static boolean debugMode = false;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * Makes the registration id on the first call of an install and, as the real service does once
     * it has registered, tells the app's receiver about it a moment later unless push is stopped by then.
     */
    public static void init(Context context) {
        final Context app = context.getApplicationContext();
        log("init, registration id " + getRegistrationID(app));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sendRegistration(app);
            }
        });
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean(KEY_STOPPED, true).commit();
        log("push stopped");
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean(KEY_STOPPED, false).commit();
        log("push resumed");
        sendRegistration(context.getApplicationContext());
    }

    private static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean(KEY_STOPPED, false);
    }

    /** The id of this install, made (a random one) on first use and kept in the app's preferences. */
    private static String getRegistrationID(Context context) {
        SharedPreferences sp = prefs(context);
        String rid = sp.getString(KEY_RID, null);
        if (rid == null) {
            rid = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            sp.edit().putString(KEY_RID, rid).commit();
        }
        return rid;
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    /**
     * Plays a notification push arriving from the JPush server: while push is not stopped it shows the
     * notification (a tap on it sends ACTION_NOTIFICATION_OPENED) and sends ACTION_NOTIFICATION_RECEIVED
     * to the app. Returns the notification id, or -1 when push is stopped and nothing was delivered.
     */
    public static int deliverNotification(Context context, String title, String message, String extrasJson) {
        Context app = context.getApplicationContext();
        if (isPushStopped(app)) {
            log("push stopped, notification dropped: " + message);
            return -1;
        }
        SharedPreferences sp = prefs(app);
        int id = sp.getInt(KEY_LAST_NOTIFICATION, 0) + 1;
        sp.edit().putInt(KEY_LAST_NOTIFICATION, id).commit();

        Intent opened = appIntent(app, ACTION_NOTIFICATION_OPENED);
        putNotificationExtras(opened, id, extrasJson);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getBroadcast(app, id, opened, flags);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "JPush", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(app, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(app);
        }
        int icon = app.getApplicationInfo().icon != 0 ? app.getApplicationInfo().icon : android.R.drawable.stat_notify_chat;
        builder.setSmallIcon(icon).setContentTitle(title).setContentText(message)
                .setContentIntent(contentIntent).setAutoCancel(true);
        nm.notify(id, builder.build());

        Intent received = appIntent(app, ACTION_NOTIFICATION_RECEIVED);
        putNotificationExtras(received, id, extrasJson);
        app.sendBroadcast(received);
        log("notification " + id + " delivered: " + message + " " + extrasJson);
        return id;
    }

    private static void putNotificationExtras(Intent intent, int id, String extrasJson) {
        intent.putExtra(EXTRA_NOTIFICATION_ID, id);
        intent.putExtra(EXTRA_EXTRA, extrasJson);
    }

    private static void sendRegistration(Context app) {
        if (isPushStopped(app)) {
            return;
        }
        Intent intent = appIntent(app, ACTION_REGISTRATION_ID);
        intent.putExtra(EXTRA_REGISTRATION_ID, getRegistrationID(app));
        app.sendBroadcast(intent);
        log("registration broadcast sent");
    }

    private static Intent appIntent(Context app, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(app.getPackageName());
        intent.setPackage(app.getPackageName());
        return intent;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void log(String msg) {
        if (debugMode) {
            Log.d(TAG, msg);
        }
    }
}
