/*
 * Receives the alarm broadcasts set by LocalNotify and turns each into a system notification built
 * from the TITLE, MESSAGE and KEY extras. The small icon and accent colour come from the app's
 * manifest meta-data under the Firebase messaging default keys, so one manifest entry serves both.
 * Tapping the notification opens the app's launch activity. On Android 8.0 and later the
 * notification is posted to one fixed channel.
 */
package jp.co.gallator.localnotify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

public class NotificationReceiver extends BroadcastReceiver {

    public static final String NOTIFICATION_ICON_KEY = "com.google.firebase.messaging.default_notification_icon";
    public static final String NOTIFICATION_COLOR_KEY = "com.google.firebase.messaging.default_notification_color";

    /**
     * -1 means no colour is set. It is returned when the key is missing or the lookup fails, so a
     * meta-data colour of -1, which is opaque white, is also treated as unset.
     */
    private int getColor(Context context) {
        PackageManager packageManager = context.getPackageManager();
        int color = -1;
        try {
            Bundle bundle = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // An app with no meta-data at all has no bundle.
            if (bundle != null) {
                color = bundle.getInt(NOTIFICATION_COLOR_KEY, -1);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return color;
    }

    /**
     * Prefers the icon resource from meta-data and falls back to the app's own icon; -1 is
     * returned only if the package lookup fails.
     */
    private int getIcon(Context context) {
        PackageManager packageManager = context.getPackageManager();
        int iconResource = -1;
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            iconResource = info.metaData == null ? -1 : info.metaData.getInt(NOTIFICATION_ICON_KEY, -1);
            iconResource = iconResource == -1 ? info.icon : iconResource;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return iconResource;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = null;
        String title = intent.getStringExtra("TITLE");
        String message = intent.getStringExtra("MESSAGE");
        String subText = intent.getStringExtra("SUB");
        String infoString = intent.getStringExtra("INFO");
        // KEY becomes the notification id, so a later alarm with the same key replaces the
        // notification already shown; a missing key gives 0.
        int id = intent.getIntExtra("KEY", 0);

        int iconSourceId = getIcon(context);
        Intent launch_intent = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );

        // Request code 0 with FLAG_UPDATE_CURRENT keeps one launch intent that every notification
        // shares, so tapping any of these notifications opens the app.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                launch_intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
        if(notificationManager == null) {
            return;
        }

        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentIntent(pendingIntent);	// コンテンツIntent
        builder.setSmallIcon(iconSourceId);
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText(message);
        // DEFAULT_ALL asks for the default sound, vibration and lights; from Android 8.0 the
        // channel settings govern these instead.
        builder.setDefaults( Notification.DEFAULT_ALL );
        builder.setWhen(System.currentTimeMillis());
        // Auto-cancel removes the notification once it is tapped.
        builder.setAutoCancel(true);

        // setColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = getColor(context);
            if (color != -1) {
                builder.setColor(color);
            }
        }

        // Android 8.0 以上は通知チャネルを設定する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "channel_id_001" ;
            String channelDescription = "スタミナ回復通知";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Notificaiton Channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelDescription);
            channel.setLightColor(Color.GREEN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // Creating a channel that already exists only updates its name and description, so
            // this runs on every broadcast without checking first.
            notificationManager.createNotificationChannel(channel);

            builder.setChannelId(channelId) ;
        }

        notificationManager.notify(id, builder.build());
    }
}
