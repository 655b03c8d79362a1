/*
 * Robolectric tests that launch KonamiIabUnityPlayerActivity with Play Services present and
 * enabled, absent, or present but disabled, and check what the activity then shows and sends to
 * Unity. A fourth test checks that deep links reach the Adjust log. Each test installs packages on
 * the shadow package manager first, because the activity reads that state while it starts. After
 * launch has run the main looper, the assertions read the latest shadowed dialog and toast and the
 * log lines under a tag.
 */
package jp.obririx.android.common.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KonamiIabUnityPlayerActivityLaunchTest {

    /**
     * Registers the package with Robolectric's package manager. The enabled flag is written after
     * installPackage, on the applicationInfo that the install leaves on this same PackageInfo
     * object.
     */
    private static void install(String packageName, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        info.applicationInfo.enabled = enabled;
    }

    /**
     * Uses ACTION_MAIN with the given data, where null means no data at all. setup() takes the
     * activity through create, start and resume. The idle then runs work posted to the main
     * thread, so dialogs, toasts and messages posted after resume exist before the caller asserts.
     */
    private static ActivityController<KonamiIabUnityPlayerActivity> launch(Uri data) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setData(data);
        ActivityController<KonamiIabUnityPlayerActivity> controller =
                Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Returns the message text of every log item under the tag, in logging order, or an empty list
     * when nothing was logged.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * The exact log line that appears when the activity asks Unity to quit.
     */
    private static final String QUIT = "UnitySendMessage _sys.CallbackQuit()";

    @Test
    public void launchWithPlayServicesShowsNothingAndStaysUp() {
        install("com.google.android.gms", true);
        KonamiIabUnityPlayerActivity activity = launch(null).get();

        // Launching registers this activity as the one UnityPlayer talks to.
        assertSame(activity, UnityPlayer.currentActivity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(logs(UnityPlayer.TAG).isEmpty());
    }

    @Test
    public void launchWithoutPlayServicesOrStoreToastsAndAsksUnityToQuit() {
        // No Play Services package is installed, so the check finds it missing and cannot resolve
        // that.
        launch(null);

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("SERVICE_MISSING", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(QUIT), logs(UnityPlayer.TAG));
    }

    @Test
    public void resolvableErrorShowsDialogAndCancellingItQuitsAsUnresolvableDoes() {
        install("com.google.android.gms", false);
        // A disabled Play Services package is a state the user can resolve, so a dialog appears
        // instead of the quit.
        launch(null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(logs(UnityPlayer.TAG).isEmpty());

        // Cancelling the dialog leads to the same toast-and-quit path as the unresolvable case,
        // with the toast naming the disabled state.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SERVICE_DISABLED", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(QUIT), logs(UnityPlayer.TAG));
    }

    @Test
    public void deepLinksOfTheAdjustSchemeReachAttributionAtLaunchAndOnNewIntent() {
        install("com.google.android.gms", true);
        // The launch intent carries the deep link, and two more links arrive as new intents; only
        // links of the adjust scheme should be logged.
        ActivityController<KonamiIabUnityPlayerActivity> controller =
                launch(Uri.parse("jp.obririx.castlevania.adjust://open?adjust_tracker=abc"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/other")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jp.obririx.castlevania.adjust://again")));

        // The https link logs nothing, and each adjust-scheme link is logged once with the game's
        // package name.
        assertEquals(List.of(
                "appWillOpenUrl jp.obririx.castlevania.adjust://open?adjust_tracker=abc from jp.obririx.castlevania",
                "appWillOpenUrl jp.obririx.castlevania.adjust://again from jp.obririx.castlevania"),
                logs("Adjust"));
    }
}
