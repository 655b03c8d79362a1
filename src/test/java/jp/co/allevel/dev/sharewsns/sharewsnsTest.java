package jp.co.allevel.dev.sharewsns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class sharewsnsTest {

    private Activity activity;
    private ShadowPackageManager packages;

    @Before
    public void launchGame() {
        packages = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
        // Registered before the activity is built, so setup runs with this package present.
        install("com.google.android.gms");
        activity = Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup().get();
    }

    /**
     * Adds a package with no activities: it passes a package-exists check but answers no intent
     * query.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packages.installPackage(info);
    }

    /**
     * Registers an activity that answers ACTION_SEND with CATEGORY_DEFAULT for text/plain, which
     * is what an intent that sends plain text resolves against.
     */
    private void installTextShare(String packageName, String activityName) throws Exception {
        ComponentName component = new ComponentName(packageName, activityName);
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        packages.addIntentFilterForActivity(component, filter);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call gives the next one
     * started, or null when none are left.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertStorePage(String packageName) {
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("market://details?id=" + packageName), intent.getData());
    }

    @Test
    public void facebookGetsTheMessageThroughItsShareActivity() throws Exception {
        installTextShare("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler");

        // The message goes unchanged into EXTRA_TEXT, and the intent names the handler activity by
        // explicit component.
        sharewsns.ShareWithFacebook(activity, "Stage 3 cleared!");

        Intent intent = started();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals(new ComponentName("com.facebook.katana",
                "com.facebook.composer.shareintent.ImplicitShareIntentHandler"), intent.getComponent());
        assertEquals("Stage 3 cleared!", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void twitterPostsTheEncodedMessageWhenInstalled() {
        install("com.twitter.android");

        // Percent-encoding worked through: each space becomes %20, & becomes %26 and # becomes
        // %23, so "Stage 3 & boss #1" becomes the message query below; the text travels in the
        // URI, not in an extra.
        sharewsns.ShareWithTwitter(activity, "Stage 3 & boss #1");

        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("twitter://post?message=Stage%203%20%26%20boss%20%231", intent.getDataString());
    }

    @Test
    public void lineGetsTheEncodedMessageWhenItTakesPlainText() throws Exception {
        installTextShare("jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivity");

        // Only the spaces are escaped; the "!" stays as it is in the line URI.
        sharewsns.ShareWithLine(activity, "Stage 3 cleared!");

        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("line://msg/text/Stage%203%20cleared!", intent.getDataString());
    }

    @Test
    public void missingAppsOpenTheirStorePagesAndShareNothing() {
        // The third app is installed by name only, with no plain-text share activity, so its share
        // still falls back to the store page.
        install("jp.naver.line.android");

        // Each share is checked right away because started() takes one intent at a time.
        sharewsns.ShareWithFacebook(activity, "m");
        assertStorePage("com.facebook.katana");
        sharewsns.ShareWithTwitter(activity, "m");
        assertStorePage("com.twitter.android");
        sharewsns.ShareWithLine(activity, "m");
        assertStorePage("jp.naver.line.android");
    }

    @Test
    public void installChecksTellAnInstalledAppFromOneThatTakesPlainText() throws Exception {
        install("com.twitter.android");
        installTextShare("jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivity");

        // isInstall checks only that the package exists, while isInstallPackage needs a plain-text
        // share activity; the app installed by name alone passes the first check and fails the
        // second.
        assertTrue(sharewsns.isInstall(activity, "com.twitter.android"));
        assertFalse(sharewsns.isInstall(activity, "com.facebook.katana"));
        assertTrue(sharewsns.isInstallPackage(activity, "jp.naver.line.android"));
        assertFalse(sharewsns.isInstallPackage(activity, "com.twitter.android"));
    }

    @Test
    public void execPlayAppOpensTheStorePage() {
        sharewsns.execPlayApp(activity, "jp.obririx.castlevania");

        assertStorePage("jp.obririx.castlevania");
    }

    @Test
    public void gmailSendsTheTitleAndMessageToAMailApp() {
        // The message comes first and the title second; the title becomes EXTRA_SUBJECT.
        sharewsns.ShareWithGMail(activity, "Stage 3 cleared!", "High score");

        Intent intent = started();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals(Uri.parse("mailto:"), intent.getData());
        assertEquals("High score", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Stage 3 cleared!", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void mailViewsAMailtoWithTheTitleAndMessage() {
        // Unlike the GMail form, both parts go into the mailto URI, subject first and then body,
        // with spaces and & percent-encoded.
        sharewsns.ShareWithMail(activity, "Stage 3 & boss", "Game news");

        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("mailto:?subject=Game%20news&body=Stage%203%20%26%20boss", intent.getDataString());
    }
}
