/*
 * Static helpers a Unity game calls to read device model, OS version, SIM presence, battery state
 * and the system date format, and to show a toast. Most of them reach the platform through
 * UnityPlayer.currentActivity, so they need a running Unity activity; only GetDateFormat_ checks
 * for its absence.
 */
package jp.co.gallator.bsplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;

public class SystemInfo
{
    // 端末のモデル名を返す
    public static final String GetDeviceModel_() {
        return Build.MODEL;
    }

    // 端末のOSバージョンを返す
    public static final String GetDeviceSystemVersion_() {
        return android.os.Build.VERSION.RELEASE;
    }

    // SIMが挿入されているか判断
    public static boolean HasDeviceSim_() {
        boolean flag = false;
        TelephonyManager tm = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);

        String simSerial = tm.getSimSerialNumber();

        // A null serial is taken to mean no SIM is present.
        if ( simSerial != null ) {
            flag = true;
        }

        return flag;
    }

    // 本体画面に文字列を表示
    public static void showToast(final String msg) {
        final Activity activity = UnityPlayer.currentActivity;
        // The toast is posted to the UI thread, so callers on any thread can use this.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * レベルとFullを取得する
     */
    public static int BatteryLevel_()
    {
        Intent i = GetBatteryStatus_();

        // Reading into floats keeps the division fractional until the final truncation; for
        // example level 150 of scale 200 gives 150*100/200 = 75.
        float level = i.getIntExtra("level", -1);
        float full = i.getIntExtra("scale", -1);

        return (int)(level*100/full);
    }

    public static boolean BatteryCharging_()
    {
        Intent i = GetBatteryStatus_();
        int status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        // A full battery also reports true.
        return (status ==BatteryManager.BATTERY_STATUS_CHARGING)
                || (status == BatteryManager.BATTERY_STATUS_FULL);
    }

    private static Intent GetBatteryStatus_()
    {
        Activity activity = UnityPlayer.currentActivity;

        Context ctx = activity.getApplicationContext();
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
        // last value without registering anything, so nothing has to be unregistered.
        return ctx.registerReceiver(null, filter);
    }

    /**
     * システムで設定されている日付書式を取得する
     */
    public static String GetDateFormat_() {
        String result = "";

        Activity activity = UnityPlayer.currentActivity;

        if (activity != null) {
            Context ctx = activity.getApplicationContext();
            // The cast gives access to toPattern for the pattern string; with no activity the
            // result stays empty.
            SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getDateFormat(ctx);
            result = sdf.toPattern();
        }

        return result;
    }
}
