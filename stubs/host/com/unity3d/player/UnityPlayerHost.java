// Stand-in for the Unity engine's start of the game: launches the game's activity under Robolectric on a device with
// Play services, printing the log and each message that reaches UnityPlayer.UnitySendMessage.
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerHost {
    @Test
    public void play() {
        ShadowLog.stream = System.out;
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);

        Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
