/*
 * Robolectric tests of SystemInfo's static device queries: model, OS version, SIM presence, toast,
 * battery level and charging state, and the locale's short date pattern. Each test sets device
 * state through Robolectric shadows or a sticky battery broadcast and compares what the static
 * method returns. The activity is built first so that UnityPlayer.currentActivity is set for the
 * methods that need a context.
 */
package jp.co.gallator.bsplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoTest {

    private Activity activity;

    @Before
    public void launchGame() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        activity = Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup().get();
    }

    /**
     * Sticky, so anything that reads the battery afterwards gets these extras; each call replaces
     * the previous broadcast.
     */
    private void battery(int level, int scale, int status) {
        activity.getApplicationContext().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    @Test
    public void modelAndSystemVersionAreTheDevicesOwn() {
        // ShadowBuild changes the Build fields the device reports, so the getters must read them
        // at call time.
        ShadowBuild.setModel("SO-51A");
        ShadowBuild.setVersionRelease("15");

        assertEquals("SO-51A", SystemInfo.GetDeviceModel_());
        assertEquals("15", SystemInfo.GetDeviceSystemVersion_());
    }

    @Test
    public void simIsPresentOnlyWhenItHasASerialNumber() {
        assertFalse(SystemInfo.HasDeviceSim_());

        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Any serial number at all is enough to turn the answer to true.
        shadowOf(tm).setSimSerialNumber("8981100000000000000");
        assertTrue(SystemInfo.HasDeviceSim_());
    }

    @Test
    public void toastShowsTheText() {
        SystemInfo.showToast("Saved");

        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void batteryLevelIsAPercentageOfTheScale() {
        // Level as a percentage of scale: 29 / 50 × 100 = 58, where returning the raw level would
        // give 29.
        battery(29, 50, BatteryManager.BATTERY_STATUS_DISCHARGING);

        assertEquals(58, SystemInfo.BatteryLevel_());
    }

    @Test
    public void chargingAndFullCountAsChargingDischargingDoesNot() {
        // CHARGING and FULL both count as charging and DISCHARGING does not; the status extra
        // decides, whatever the level.
        battery(50, 100, BatteryManager.BATTERY_STATUS_CHARGING);
        assertTrue(SystemInfo.BatteryCharging_());
        battery(100, 100, BatteryManager.BATTERY_STATUS_FULL);
        assertTrue(SystemInfo.BatteryCharging_());
        battery(99, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertFalse(SystemInfo.BatteryCharging_());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void dateFormatIsTheLocalesShortPatternAndEmptyWithoutActivity() {
        assertEquals("y/MM/dd", SystemInfo.GetDateFormat_());

        // With no current activity there is no context to ask, and the method returns an empty
        // string instead of throwing.
        UnityPlayer.currentActivity = null;
        assertEquals("", SystemInfo.GetDateFormat_());
    }
}
