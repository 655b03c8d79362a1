/*
 * Robolectric tests of the WebViewClient that WebViewPlugin gives its WebView. They check which
 * urls go to Unity, which the WebView loads itself, and which are sent to other apps. They also
 * check the page-finished flag and the response code the client keeps for reading back. Each test
 * builds the game's activity and a fresh plugin for game object WebViewObject, then calls the
 * client's methods directly.
 */
package net.talveren.unitywebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ExtendsWebViewClientTest {

    private Activity activity;
    private WebView view;
    private ExtendsWebViewClient client;

    @Before
    public void openWebViewInTheGame() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        activity = Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup().get();

        view = new WebViewPlugin(activity, "WebViewObject").webView;
        // Taken from the view, so the tests exercise the very client the plugin installed.
        client = (ExtendsWebViewClient) shadowOf(view).getWebViewClient();
    }

    @Test
    public void unityUrlsReachTheGameObjectAndWebUrlsLoadInTheView() {
        // A unity: url is consumed, and the text after the scheme, query included, goes unchanged
        // to WebViewObject.CallFromJS.
        assertTrue(client.shouldOverrideUrlLoading(view, "unity:closed?reason=done"));
        assertEquals("UnitySendMessage WebViewObject.CallFromJS(closed?reason=done)",
                ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg);

        for (String url : List.of("https://example.org/news", "http://example.org", "file:///android_asset/a.html",
                "javascript:void(0)")) {
            // Web, file and javascript urls are left to the WebView, with no message to Unity and
            // no activity started.
            assertFalse(client.shouldOverrideUrlLoading(view, url));
        }
        assertEquals(1, ShadowLog.getLogsForTag(UnityPlayer.TAG).size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void otherSchemesGoToTheAppThatViewsThem() {
        // Any other scheme is consumed and opened with an ACTION_VIEW intent that carries the url
        // as its data.
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=jp.obririx.castlevania"));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("market://details?id=jp.obririx.castlevania"), intent.getData());
        assertTrue(ShadowLog.getLogsForTag(UnityPlayer.TAG).isEmpty());
    }

    @Test
    public void aSchemeThatNoAppViewsIsDroppedWithoutACrash() {
        // With activity checks on, starting an intent that no activity resolves throws. The client
        // still consumes the url and starts nothing.
        shadowOf(activity.getApplication()).checkActivities(true);

        assertTrue(client.shouldOverrideUrlLoading(view, "unknownapp://open"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pageFinishedIsClearedByEachStartAndByReset() {
        assertFalse(client.GetPageFinished());
        client.onPageFinished(view, "https://example.org/");
        assertTrue(client.GetPageFinished());

        // The start of a new page clears the flag, and ResetPageFinished clears it too.
        client.onPageStarted(view, "https://example.org/next", null);
        assertFalse(client.GetPageFinished());

        client.onPageFinished(view, "https://example.org/next");
        client.ResetPageFinished();
        assertFalse(client.GetPageFinished());
    }

    @Test
    public void errorCodeStaysUntilResetTo200() {
        assertEquals(200, client.GetResponseCode());
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "https://example.org/");
        // Unlike the page-finished flag, the error code outlives the next page start; only
        // ResetResponseCode puts back 200.
        client.onPageStarted(view, "https://example.org/", null);
        assertEquals(WebViewClient.ERROR_HOST_LOOKUP, client.GetResponseCode());

        client.ResetResponseCode();
        assertEquals(200, client.GetResponseCode());
    }
}
