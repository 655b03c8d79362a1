/*
 * Schedules, cancels and clears local notifications. sendNotification sets an AlarmManager alarm
 * whose broadcast carries the texts to NotificationReceiver, which posts the notification. The key
 * is the PendingIntent request code and, through the KEY extra, also the notification id. So the
 * same key cancels a pending alarm with cancelLocalPush and removes a shown notification with
 * deleteNotifiedMessage.
 */
package jp.co.gallator.localnotify;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class LocalNotify
{
    private static final String Tag = "LocalNotify";

    private static void LogD(String msg){
        Log.d(Tag, msg);
    }
    private static void LogW(String msg){
        Log.w(Tag, msg);
    }
    private static void LogE(String msg){
        Log.e(Tag, msg);
    }
    private static void LogI(String msg){
        Log.i(Tag, msg);
    }

    // AlarmManagerからの通知を解除する
    public static void cancelLocalPush(Context context, final int key )
    {
        // PendingIntent matching ignores extras, so this bare intent with the same receiver class
        // and request code finds the alarm that sendNotification scheduled for this key.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, key, new Intent(context, NotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
        alarmManager.cancel( pendingIntent );
        // The PendingIntent itself is cancelled too, after its alarm has been removed.
        pendingIntent.cancel();

        LogI( "cancelLocalPush :" + key);
    }

    // 通知済みのプッシュ通知をすべて削除する
    public static void deleteNotifiedMessage( Context context ) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
        // cancelAll removes every notification this app has shown, whatever its key.
        notificationManager.cancelAll();
        LogI( "deleteAllNotified" );
    }

    // 通知済みのプッシュ通知を削除する
    public static void deleteNotifiedMessage( Context context, final int key )
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
        notificationManager.cancel( key );
        LogI( "DeleteNotified :" + key );
    }

    // 通知を登録する
    public static void sendNotification(Context context,
                                          final String title,
                                          final String message,
                                          final String subtitle,
                                          final String infoString,
                                          final long date,
                                          final int key)
    {
        // 通知を作成
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra( "TITLE", title );
        intent.putExtra( "MESSAGE", message );
        intent.putExtra( "SUB", subtitle );
        intent.putExtra( "INFO", infoString );
        intent.putExtra( "KEY", key );

        Calendar calendar = Calendar.getInstance();
        // date is in seconds since the epoch; for example 90 becomes 90,000 milliseconds.
        calendar.setTimeInMillis( date*1000 );

        PendingIntent pendingIntent
                = PendingIntent.getBroadcast(context, key, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
        // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
        am.set( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent );

        LogI("SendLocalNotification title:" + title +
                " message:" + message +
                " sub:" + subtitle +
                " info:" + infoString +
                " key:" + key );
    }
}
