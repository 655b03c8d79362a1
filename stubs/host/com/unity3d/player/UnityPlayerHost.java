// Stand-in for the Unity engine's start of the game: launches the game's activity under Robolectric on a device with
// Play services, then initializes the ad SDK through its Unity bridge against the ad server stand-in, printing the
// log and each message that reaches UnityPlayer.UnitySendMessage.
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdData;
import adserver.AdServer;

import android.content.pm.PackageInfo;
import android.os.Looper;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;
import jp.obririx.unity.valdelix.plugin.UnityValdelixPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerHost {
    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);

        AdServer adServer = AdServer.start();
        try {
            Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();

            // As the game's scripts do once the scene is up: the SDK answers through UnitySendMessage.
            UnityValdelixPlugin.getInstance(UnityPlayer.currentActivity).initialize(AdData.GAME, "0", "Valdelix", "OnInitialize");
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && initialized() == null; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The resume that follows a success ends with the templates of the SDK's own ad views (L-15).
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                    && "success".equals(initialized()) && adServer.calls("/ad/external/layout/index.php").isEmpty(); Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            adServer.stop();
        }
    }

    /** The answer Unity got for the SDK's initialize, or null before it comes. */
    private static String initialized() {
        String prefix = "UnitySendMessage Valdelix.OnInitialize(";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            if (item.msg.startsWith(prefix)) {
                return item.msg.substring(prefix.length(), item.msg.length() - 1);
            }
        }
        return null;
    }
}
