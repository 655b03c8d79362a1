/*
 * Robolectric tests that follow a recommend list or a movie ad from the game's activity, through
 * the SDK activity it starts, and back again. Each test opens the ad, builds that activity from
 * the started intent, and drives its WebViewClient or VideoView listeners. It then delivers the
 * finished activity's result to the game's activity and compares the Unity messages read from the
 * log. The @Before hook builds the game's activity and initializes settings in the sandbox
 * environment. The @After hook empties the ad-view stack, so a view left by one test is not found
 * by the next. openList must run before deliver, since deliver needs the intent that openList
 * recorded.
 */
package jp.valdelix.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;
import jp.obririx.unity.valdelix.plugin.UnityValdelixPluginListener;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.adview.ValdelixAdViewVideo;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The SDK's two ad activities end with a result that the game's activity hands to
 * ValdelixNetwork.handleActivityResult, which turns it into the listener's callbacks; the Unity
 * bridge's listener sends them on to Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class ValdelixAdActivityResultTest {

    /**
     * Rebuilt for every test; it starts the ad activities and receives their results.
     */
    private Activity game;

    @Before
    public void launchGame() {
        // setup() runs the activity's lifecycle up to resumed before the SDK is given it as
        // context.
        game = Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup().get();
        ValdelixSettings.init(game, "appli", Environment.SANDBOX);
        // Cleared after launch and init so that unity() sees only the messages the test itself
        // causes.
        ShadowLog.clear();
    }

    @After
    public void clearViews() {
        // Every view in these tests is opened by the recommend SDK, so each is removed under that
        // type.
        for (ValdelixAdViewCore view : ValdelixAdViewUtils.getAllAdViewStack()) {
            ValdelixAdViewUtils.adViewStackRemove(SdkType.SDK_RECOMMEND, view);
        }
    }

    /**
     * Every ad here reports to game object Ads, method OnAd, with AdModel.LIST and ad id top;
     * openList passes the same model and id.
     */
    private static ValdelixListenerContainer unityContainer() {
        return new ValdelixListenerContainer(null, AdModel.LIST, "top",
                new UnityValdelixPluginListener("Ads", "OnAd", true, 1));
    }

    /**
     * Each Unity message is logged as, for example, UnitySendMessage Ads.OnAd(closed). Dropping
     * the prefix and every closing parenthesis leaves closed, so an argument with parentheses of
     * its own would lose them too.
     */
    private static List<String> unity() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg.replace("UnitySendMessage Ads.OnAd(", "").replace(")", ""));
        }
        return messages;
    }

    /**
     * Searches depth-first in child order, checking the root itself first. It returns the first
     * match, which may be a subclass of type, or null when the tree holds none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the recommend list as the SDK does and starts the activity it asked for. */
    private ShadowActivity.IntentForResult openList() {
        // Expected to start ValdelixWebViewActivity for a result from the game's activity;
        // getNextStartedActivityForResult takes that record off the shadow's queue.
        new ValdelixAdViewScreen(game, SdkType.SDK_RECOMMEND, unityContainer())
                .openActivity(null, null, AdModel.LIST, "top", AdVerticalAlign.MIDDLE);
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(ValdelixWebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** The finished activity's result comes back to the game's activity, which hands it to the SDK. */
    private void deliver(ShadowActivity.IntentForResult started, Activity finished) {
        // The activity must have finished before its result is handed over. receiveResult looks up
        // the request code the game used to start started.intent, then calls the game's
        // onActivityResult with the finished activity's code and intent.
        assertTrue(finished.isFinishing());
        shadowOf(game).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    @Test
    public void listClosedByItsPageEndsWithPlainResultThatReportsClosed() {
        ShadowActivity.IntentForResult started = openList();
        // The url extra, which the activity is checked to load below, begins with the recommend
        // LA1 login url.
        assertTrue(started.intent.getStringExtra("url").startsWith(ValdelixApiUrl.URL.RECOMMEND_LA1_LOGIN.getUrl()));

        // Built from the very intent the game started, as the system would build it.
        ValdelixWebViewActivity list = Robolectric.buildActivity(ValdelixWebViewActivity.class, started.intent).setup().get();
        ValdelixAdViewCore view = find(list.getWindow().getDecorView(), ValdelixAdViewCore.class);
        assertEquals(started.intent.getStringExtra("url"), shadowOf(view).getLastLoadedUrl());
        // The shown view sits on the SDK's ad-view stack while the activity lives.
        assertTrue(ValdelixAdViewUtils.getAllAdViewStack().contains(view));

        WebViewClient client = shadowOf(view).getWebViewClient();
        // A finished page is what reports loaded. Idling the main looper runs the work the client
        // posts, so those callbacks happen before the close request.
        client.onPageFinished(view, "https://host3.example/app/index.php");
        shadowOf(Looper.getMainLooper()).idle();
        // The page asks to close through the valdelix scheme; the client takes this url rather
        // than loading it.
        client.shouldOverrideUrlLoading(view, "valdelix://ext-app:80/close");
        shadowOf(Looper.getMainLooper()).idle();

        // A result intent with no extras carries neither ignoreClose nor an error code, and once
        // delivered it reports closed. The view has already left the stack when the activity
        // closed.
        assertNull(shadowOf(list).getResultIntent().getExtras());
        assertTrue(!ValdelixAdViewUtils.getAllAdViewStack().contains(view));
        deliver(started, list);
        assertEquals(List.of("opened", "loaded", "closed"), unity());
    }

    @Test
    public void listErrorPathsEndWithIgnoreCloseOrAnErrorCode() {
        // The same request started again while it is shown (restored) closes at once, silently.
        ShadowActivity.IntentForResult started = openList();
        // A second activity built from the same intent, while the first still shows its view, adds
        // no view and sets ignoreClose. It is never delivered, so it adds no messages.
        ValdelixWebViewActivity list = Robolectric.buildActivity(ValdelixWebViewActivity.class, started.intent).setup().get();
        ValdelixWebViewActivity again = Robolectric.buildActivity(ValdelixWebViewActivity.class, started.intent).setup().get();
        assertNull(find(again.getWindow().getDecorView(), ValdelixAdViewCore.class));
        assertTrue(shadowOf(again).getResultIntent().getBooleanExtra("ignoreClose", false));

        // A page that fails reports the failure itself, so its result asks for no close callback.
        ValdelixAdViewCore view = find(list.getWindow().getDecorView(), ValdelixAdViewCore.class);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The error comes before the finish, as WebView reports a failed load; the expected
        // messages hold no loaded.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", "https://host3.example/");
        client.onPageFinished(view, "https://host3.example/");
        assertTrue(shadowOf(list).getResultIntent().getBooleanExtra("ignoreClose", false));
        deliver(started, list);
        String unexpected = String.valueOf(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue());
        // Only the two unexpected-error messages reach Unity for this list: no opened or loaded,
        // and no closed, as ignoreClose asks.
        assertEquals(List.of(unexpected, unexpected), unity());

        // Without a url to show it closes with a parameter error.
        ShadowLog.clear();
        // The log was cleared just above, so only this list's messages are compared.
        ShadowActivity.IntentForResult next = openList();
        // Removed from the intent before the activity reads it, so the activity has nothing to
        // load.
        next.intent.removeExtra("url");
        // setup() alone ends this activity with its error result; no page callback is needed.
        ValdelixWebViewActivity empty = Robolectric.buildActivity(ValdelixWebViewActivity.class, next.intent).setup().get();
        deliver(next, empty);
        String parameter = String.valueOf(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR.getValue());
        // As with the failed page, the error code reaches Unity twice and no opened is sent.
        assertEquals(List.of(parameter, parameter), unity());
    }

    @Test
    public void movieReportsSoundUseAndItsEndThenClosesThroughTheResult() {
        // The ad's parameters come as a url-encoded query string; its movie_url decodes to the
        // address the VideoView is checked for below.
        new RecommendNetworkCore().openVideoActivity(game, "movie_url=https%3A%2F%2Fhost0.example%2Fmovie%2Fad.mp4&impression_id=1",
                true, unityContainer());
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(ValdelixVideoViewActivity.class.getName(), started.intent.getComponent().getClassName());

        ValdelixVideoViewActivity movie = Robolectric.buildActivity(ValdelixVideoViewActivity.class, started.intent).setup().get();
        VideoView video = find(movie.getWindow().getDecorView(), VideoView.class);
        assertEquals("https://host0.example/movie/ad.mp4", shadowOf(video).getVideoURIString());
        // The shadow VideoView never prepares on its own, so the prepared and completion listeners
        // are fired by hand; a null MediaPlayer is enough for the SDK's listeners here.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        shadowOf(video).getOnCompletionListener().onCompletion(null);

        // The back key closes the movie activity and takes the ad's video view out of its window.
        movie.onBackPressed();
        assertNull(find(movie.getWindow().getDecorView(), ValdelixAdViewVideo.class));
        deliver(started, movie);
        // Sound use is reported around playback, then the movie's end, with closed last.
        assertEquals(List.of("soundUseStarted", "soundUseFinished", "movieFinished", "closed"), unity());
    }
}
