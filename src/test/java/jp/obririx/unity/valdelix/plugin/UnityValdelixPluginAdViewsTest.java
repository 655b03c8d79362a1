/*
 * Drives UnityValdelixPlugin's ad calls the way Unity makes them and checks four results: messages
 * sent to Unity (read back from UnityPlayer's log lines), ad views pushed on the SDK's view stack,
 * the pages the SDK writes to its cache, and the calls AdServer records. setUp resets the SDK's
 * statics, starts the server, installs Play Services, launches the game's activity and binds the
 * plugin to it. Almost every test starts with initialize and then polls with helper loops that
 * idle the main looper and sleep 20 ms until a condition holds or a deadline fails the test. Tests
 * that shape the ad data change server.data before initialize.
 */
package jp.obririx.unity.valdelix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdData;
import adserver.AdServer;
import adserver.Call;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import jp.valdelix.sdk.analysis.AnalysisNetwork;
import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixVideoViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.StorageFileManager;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.valdelix.sdk.reward.RewardNetworkCore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The ad view jobs of UnityValdelixPlugin as Unity calls them, against the ad server stand-in.
 * Robolectric's WebView loads nothing: where a page would load, the test plays the WebView's part
 * through the client's callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityValdelixPluginAdViewsTest {
    /**
     * Started anew for each test. A test that stops it and leaves it stopped sets this to null, so
     * tearDown skips stopping it.
     */
    private AdServer server;
    /**
     * The game's activity; the SDK starts its ad activities from it and their results come back to
     * it.
     */
    private Activity activity;
    private UnityValdelixPlugin plugin;
    /** The last ad activity the SDK started for its result. */
    private ShadowActivity.IntentForResult started;

    @Before
    public void setUp() throws Exception {
        // Reset before the test too, so state left by an earlier test or a failed tearDown cannot
        // leak in.
        resetSdk();
        server = AdServer.start();
        // Play Services must be installed or the activity toasts and asks Unity to quit at launch.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        activity = Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup().get();
        // The launch has just set currentActivity to the activity built above.
        plugin = new UnityValdelixPlugin(UnityPlayer.currentActivity);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        resetSdk();
    }

    /** The SDK keeps its state in statics, which outlive a test: each test starts it as a new launch finds it. */
    private static void resetSdk() {
        // Each call below clears one static store: the initialized flag, the login flag, the
        // cache, the own-ad data and the view stack.
        ValdelixSettings.setIsInitialized(false);
        ValdelixSettings.clearIsLogin();
        ValdelixCache.removeAllCache();
        // Own-ad data lives under the cache directory, so it is cleared only once that directory
        // is known.
        if (StorageFileManager.getCacheDir() != null) {
            ValdelixAdViewOwn.clearAllData();
        }
        // Every pair of SDK type and stacked view is tried, so a view is removed whatever type it
        // was pushed under.
        for (SdkType type : SdkType.values()) {
            for (ValdelixAdViewCore view : ValdelixAdViewUtils.getAllAdViewStack()) {
                ValdelixAdViewUtils.adViewStackRemove(type, view);
            }
        }
    }

    /** Initializes the SDK as the game does, and waits until its native ads and their files are ready. */
    private void initialize() throws Exception {
        // Arguments are the game's app, "3", the Unity object "Valdelix" and its method
        // "OnInitialize". Exactly one message, "success", must have arrived by the time at least
        // one is seen.
        plugin.initialize(AdData.GAME, "3", "Valdelix", "OnInitialize");
        assertEquals(Arrays.asList("success"), unity("OnInitialize", 1));
        // The banner statuses are kept per process for their expiry; each test asks the server anew.
        RecommendNetwork.clearAdStatusCache();
        // Polls every 20 ms for up to 20 s until native ads are initialized and every listed file
        // is in the cache: the banner, icon and interstitial templates, their images and the
        // movie. The assert inside fails the test once the deadline passes.
        for (long end = System.currentTimeMillis() + 20000; !Utils.isAdNativeInitialized() || !cached("banner_2.html", "icon_3.html",
                "interstitial_5.html", "res/501_2.png", "res/502_2.png", "res/503_5.png", "res/502_5.png", "movie/502.mp4"); Thread.sleep(20)) {
            assertTrue("native ads not ready", System.currentTimeMillis() < end);
        }
    }

    /**
     * True only when every named file exists under the cache directory; no names at all gives
     * true.
     */
    private static boolean cached(String... files) {
        for (String file : files) {
            if (!new File(StorageFileManager.getCacheDirPath(), file).exists()) {
                return false;
            }
        }
        return true;
    }

    /** Waits until Unity's object "Ads" got count messages through method, and returns them. */
    private static List<String> unity(String method, int count) throws InterruptedException {
        // Only OnInitialize goes to the object "Valdelix"; every other method is expected on
        // "Ads". For example, the prefix for "Area" is "UnitySendMessage Ads.Area(".
        String prefix = "UnitySendMessage " + (method.equals("OnInitialize") ? "Valdelix." : "Ads.") + method + "(";
        List<String> messages = new ArrayList<String>();
        for (long end = System.currentTimeMillis() + 25000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Runs posted main-thread work, since the SDK sends to Unity from there.
            shadowOf(Looper.getMainLooper()).idle();
            // The list is rebuilt from the whole log on each pass, so it holds every message of
            // this method since the test began, not only new ones.
            messages.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
                if (item.msg.startsWith(prefix)) {
                    // Strips the prefix and the closing parenthesis: "UnitySendMessage
                    // Ads.Area(opened)" gives "opened".
                    messages.add(item.msg.substring(prefix.length(), item.msg.length() - 1));
                }
            }
            // Returns as soon as at least count messages exist, and may return more. Callers that
            // compare with assertEquals therefore also catch extra messages sent by then.
            if (messages.size() >= count) {
                return messages;
            }
        }
        throw new AssertionError("Unity got " + messages + " through " + method);
    }

    /** Waits for the SDK to open a view of type over the game and load its page, and returns it. */
    private static <T extends ValdelixAdViewCore> T opened(Class<T> type) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 25000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ValdelixAdViewCore view : ValdelixAdViewUtils.getAllAdViewStack()) {
                // A view counts only after loadUrl was called on it. The first match in stack
                // order wins, and the stack is scanned afresh on each pass.
                if (type.isInstance(view) && shadowOf(view).getLastLoadedUrl() != null) {
                    return type.cast(view);
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " opened");
    }

    /** The page the SDK wrote for a view, from the file its url names. */
    private static String page(ValdelixAdViewCore view) throws Exception {
        String url = shadowOf(view).getLastLoadedUrl();
        return new String(Files.readAllBytes(new File(url.substring("file://".length(), url.indexOf('?'))).toPath()), "UTF-8");
    }

    /** Plays the WebView's part: the page of the view's last load has finished. */
    private static void pageFinished(ValdelixAdViewCore view) {
        // Only the callback is played; the client's onPageFinished is called with the same url the
        // view last loaded.
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the ad activity the SDK starts for its result, and builds it from the intent. */
    private <T extends Activity> T started(Class<T> type) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 25000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Taking the entry consumes it. It is kept in the started field because deliver must
            // answer with this same intent.
            started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                assertEquals(type.getName(), started.intent.getComponent().getClassName());
                // Builds and sets up the ad activity from the SDK's own intent, so it sees the
                // extras the SDK put there.
                return Robolectric.buildActivity(type, started.intent).setup().get();
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    /** The finished ad activity's result comes back to the game's activity. */
    private void deliver(Activity finished) {
        // The ad activity must already have finished itself before its result is passed back.
        assertTrue(finished.isFinishing());
        // receiveResult matches the result to the request by the intent that started() consumed,
        // so started() must have run for this activity first. The code and data come from what the
        // finished activity set.
        shadowOf(activity).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /**
     * Depth-first search in pre-order that returns the first view of the type, the root included,
     * or null. The instanceof check in the loop condition stops the search below views that are
     * not groups.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void backKey(ValdelixAdViewCore view) {
        // Lets 50 ms of main-looper time pass, running anything scheduled within it, before the
        // key-up reaches the view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        view.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String code(ErrorCode code) {
        // Error codes reach Unity as the decimal text of their value.
        return String.valueOf(code.getValue());
    }

    private static boolean shown(View view) {
        // A view counts as shown while both its parent and that parent's parent exist. Removing
        // the view or its container from the layout makes this false.
        return view.getParent() != null && ((View) view.getParent()).getParent() != null;
    }

    @Test
    public void openRecommendAdAreaShowsABannerOverTheGameUntilClosed() throws Exception {
        initialize();

        // "top" is the location, "BOTTOM" the alignment, "Ads" and "Area" the Unity object and
        // method.
        plugin.openRecommendAdArea("RECTANGLE", "top", 0, 0, 0, 0, "BOTTOM", "Ads", "Area");

        ValdelixAdViewArea area = opened(ValdelixAdViewArea.class);
        // The location arrives as ad_location. The BOTTOM alignment arrives as vertical_align=2,
        // and the area as ad_model=100.
        assertTrue(shadowOf(area).getLastLoadedUrl().endsWith("_banner_2.html?ad_location=top&ad_model=100&vertical_align=2"));
        String page = page(area);
        // Either banner image may be drawn, so either one passes.
        assertTrue(page, page.contains("/res/501_2.png") || page.contains("/res/502_2.png"));
        pageFinished(area);
        // "loaded" is sent only after the page-finished callback above.
        assertEquals(Arrays.asList("opened", "loaded"), unity("Area", 2));
        assertEquals(View.VISIBLE, area.getVisibility());

        // 0 hides the area as GONE, not INVISIBLE; 1 shows it again.
        plugin.setRecommendAdAreaVisible(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, area.getVisibility());
        plugin.setRecommendAdAreaVisible(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, area.getVisibility());

        plugin.closeRecommendAdArea();
        // The earlier messages are still in the list because unity() reads the whole log.
        assertEquals(Arrays.asList("opened", "loaded", "closed"), unity("Area", 3));
        assertTrue(!shown(area));
    }

    @Test
    public void openRecommendInterstitialCoversTheGameUntilTheBackKey() throws Exception {
        initialize();

        plugin.openRecommendInterstitial("stage", "Ads", "Interstitial");

        ValdelixAdViewInterstitial interstitial = opened(ValdelixAdViewInterstitial.class);
        // A full-screen interstitial carries ad_model=5 and no vertical_align.
        assertTrue(shadowOf(interstitial).getLastLoadedUrl().endsWith("_interstitial_5.html?ad_location=stage&ad_model=5"));
        String page = page(interstitial);
        assertTrue(page, page.contains("/res/503_5.png") || page.contains("/res/502_5.png"));
        pageFinished(interstitial);
        assertEquals(Arrays.asList("opened", "loaded"), unity("Interstitial", 2));

        // The back key alone closes it and sends "closed".
        backKey(interstitial);
        assertEquals(Arrays.asList("opened", "loaded", "closed"), unity("Interstitial", 3));
        assertTrue(!shown(interstitial));
    }

    @Test
    public void openRecommendPosInterstitialOpensAtThePointUntilClosed() throws Exception {
        initialize();

        // The point 10,20 becomes the view's left and top margins, and TOP becomes
        // vertical_align=1.
        plugin.openRecommendPosInterstitial("stage", 10, 20, 300, "TOP", "Ads", "Pos");

        ValdelixAdViewInterstitial interstitial = opened(ValdelixAdViewInterstitial.class);
        assertTrue(shadowOf(interstitial).getLastLoadedUrl().endsWith("?ad_location=stage&ad_model=5&vertical_align=1"));
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) interstitial.getLayoutParams();
        assertEquals(Arrays.asList(10, 20), Arrays.asList(margins.leftMargin, margins.topMargin));
        pageFinished(interstitial);

        plugin.closeRecommendInterstitial();
        assertEquals(Arrays.asList("opened", "loaded", "closed"), unity("Pos", 3));
        assertTrue(!shown(interstitial));
    }

    @Test
    public void openRecommendInterstitialMoviePlaysTheDownloadedMovieThenCloses() throws Exception {
        initialize();

        plugin.openRecommendInterstitialMovie("stage", "Ads", "Movie");

        ValdelixVideoViewActivity movie = started(ValdelixVideoViewActivity.class);
        VideoView video = find(movie.getWindow().getDecorView(), VideoView.class);
        // Compares paths only, so the form of the URI the video view was given does not matter; it
        // must name the cached movie file.
        assertEquals(new File(StorageFileManager.getCacheDirPath(), "movie/502.mp4").toURI().getPath(),
                android.net.Uri.parse(shadowOf(video).getVideoURIString()).getPath());
        // Plays the player's part: prepared, then completed. The listeners get null because the
        // test has no player.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        movie.onBackPressed();
        deliver(movie);

        // Sound use starts when the movie is prepared and ends when it completes; the back press
        // then finishes the activity, and its result brings "closed".
        assertEquals(Arrays.asList("soundUseStarted", "soundUseFinished", "movieFinished", "closed"), unity("Movie", 4));
        // The movie's read report names ad 502.
        call("/ad/external/app/read/regist.php", "ad_id_list[]", "502");
    }

    @Test
    public void openRecommendListShowsTheListPageAfterTheLoginUntilItsCloseLink() throws Exception {
        initialize();

        plugin.openRecommendList("LIST", "top", "Ads", "List");

        ValdelixWebViewActivity list = started(ValdelixWebViewActivity.class);
        ValdelixAdViewCore view = find(list.getWindow().getDecorView(), ValdelixAdViewCore.class);
        String login = shadowOf(view).getLastLoadedUrl();
        // The list activity loads the login url first, not the list page.
        assertTrue(login, login.startsWith(ValdelixApiUrl.URL.RECOMMEND_LA1_LOGIN.getUrl() + "?"));
        // The login answers with a redirect to its rturl, the list page.
        String rturl = login.substring(login.indexOf("rturl=") + "rturl=".length()).split("&")[0];
        String listPage = URLDecoder.decode(URLDecoder.decode(rturl, "UTF-8"), "UTF-8");
        // With no alignment argument the list page gets vertical_align=0 and ad_model=1.
        assertEquals(ValdelixApiUrl.URL.RECOMMEND_L2_APP_INDEX.getUrl() + "?is_sdk=1&ad_location=top&ad_model=1&vertical_align=0", listPage);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The list page is not intercepted, so the WebView would load it.
        assertTrue(!client.shouldOverrideUrlLoading(view, listPage));
        client.onPageFinished(view, listPage);
        assertEquals(Arrays.asList("opened", "loaded"), unity("List", 2));

        // The close link is taken over by the client, which finishes the activity.
        assertTrue(client.shouldOverrideUrlLoading(view, "valdelix://ext-app:80/close"));
        deliver(list);
        assertEquals(Arrays.asList("opened", "loaded", "closed"), unity("List", 3));
    }

    @Test
    public void openRewardListStopsAtTheRewardLoginWithoutAUserId() throws Exception {
        initialize();

        plugin.openRewardList("top", "Ads", "Reward");

        // Without a user id the reward login stops before any request: two unexpected-error
        // messages, no activity, and no login call on the server.
        assertEquals(Arrays.asList(code(ErrorCode.VALDELIX_UNEXPECTED_ERROR), code(ErrorCode.VALDELIX_UNEXPECTED_ERROR)), unity("Reward", 2));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(server.calls("/reward/auth/login.php").isEmpty());
    }

    @Test
    public void showOwnAdAndTouchOwnAdReportTheImpressionAndTheTouchOfOneAd() throws Exception {
        initialize();
        // The package is installed before the calls, and the reports below are expected to carry
        // install_flg 1.
        PackageInfo gamma = new PackageInfo();
        gamma.packageName = "jp.example.gamma";
        shadowOf(activity.getPackageManager()).installPackage(gamma);

        plugin.showOwnAd("top", "2003", "503_3.png");
        plugin.touchOwnAd("top", "2003", "503_3.png", "Ads", "Touch");

        ValdelixAdViewScreen landing = opened(ValdelixAdViewScreen.class);
        // The landing page must come from the same host that served the ad data.
        assertEquals(server.calls("/ad/external/app/allAdDataForDisplay.php").get(0).host, android.net.Uri.parse(shadowOf(landing).getLastLoadedUrl()).getHost());
        pageFinished(landing);
        assertEquals(Arrays.asList("opened", "loaded"), unity("Touch", 2));
        backKey(landing);
        assertEquals(Arrays.asList("opened", "loaded", "closed"), unity("Touch", 3));

        Call shown = call("/analysis/list/regist.php", "appli_id_to_list[]", "2003");
        Call touched = call("/analysis/click/regist.php", "appli_id_to", "2003");
        assertEquals(Arrays.asList("503_3.png", "1"), Arrays.asList(shown.param("creative_id_list[]"), shown.param("install_flg_list[]")));
        // The shared impression id ties the touch to the impression reported for the same ad.
        assertEquals(shown.param("impression_id"), touched.param("impression_id"));
        assertEquals(Arrays.asList("2003", "503_3.png", "1"), Arrays.asList(touched.param("appli_id_to"), touched.param("creative_id"), touched.param("install_flg")));
    }

    @Test
    public void aShownAdReportTheServerTakesEndsInSuccess() throws Exception {
        initialize();
        final List<Object> answers = new ArrayList<Object>();
        // Calls the report directly. The handler records whichever outcome comes first, and the
        // loop idles the main looper in case the handler runs there.
        AnalysisNetwork.showOwnAd(SdkType.SDK_RECOMMEND, "ad", 1, "1", 1, "top", Arrays.asList("2003"), Arrays.asList("503_3.png"),
                Arrays.asList("0"), Arrays.asList("1"), new ValdelixNetworkHandler() {
                    @Override
                    public void onSuccess(Object obj) {
                        answers.add(obj);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        answers.add(e);
                    }
                });
        for (long end = System.currentTimeMillis() + 20000; answers.isEmpty(); Thread.sleep(20)) {
            assertTrue("no answer", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A Throwable here means the report failed; its text shows in the message.
        assertTrue(String.valueOf(answers), answers.get(0) instanceof JSONObject);
    }

    @Test
    public void aFileDownloadedAgainForItsUrlIsThenTakenFromTheCache() throws Exception {
        initialize();
        // Counts the server's downloads of the image before the image is deleted from the cache.
        List<Call> calls = server.calls("/img/ad/501_2.png");
        String url = "https://" + calls.get(0).host + "/img/ad/501_2.png";
        assertTrue(new File(StorageFileManager.getCacheDirPath(), "res/501_2.png").delete());

        // The first pass downloads the file again. The second finds it cached, so the server sees
        // exactly one more download.
        for (int i = 0; i < 2; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            StorageFileManager.getFile(url, "res/501_2.png", new StorageFileManager.StorageManagerHandler() {
                // onFailed does nothing, so a failed fetch shows up as the 20 s await timing out.
                public void onFinished(String originalUrl, String cachePath) {
                    done.countDown();
                }

                public void onFailed(String originalUrl, Exception e) {
                }
            });
            assertTrue(done.await(20, TimeUnit.SECONDS));
        }
        assertEquals(calls.size() + 1, server.calls("/img/ad/501_2.png").size());
    }

    /** Waits for a call of path with the value of name (work a finished test left may still call). */
    private Call call(String path, String name, String value) throws InterruptedException {
        // Polls the server's record for up to 20 s. The main looper is not idled, since the calls
        // come from the SDK's own network work.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (Call call : server.calls(path)) {
                if (value.equals(call.param(name))) {
                    return call;
                }
            }
        }
        throw new AssertionError("no call of " + path + " with " + name + "=" + value);
    }

    /**
     * Finds an ad's entry for one ad type, the number that also ends the cached template names,
     * such as 2 in banner_2.html. Throws with the id when there is none.
     */
    private AdData.NativeAd nativeAd(String adId, int adType) {
        for (AdData.NativeAd nativeAd : server.data.nativeAds) {
            if (nativeAd.ad.adId.equals(adId) && nativeAd.adType == adType) {
                return nativeAd;
            }
        }
        throw new AssertionError(adId);
    }

    @Test
    public void viewsWithoutAdsSendNoAdContent() throws Exception {
        // Frames "100" and "1" are the area and list models seen in the page urls; turning them
        // off before initialize leaves those views without ads.
        server.data.app(AdData.GAME).frames.put("100", false);
        server.data.app(AdData.GAME).frames.put("1", false);
        initialize();

        plugin.openRecommendAdArea("RECTANGLE", "top", 0, 0, 0, 0, "BOTTOM", "Ads", "Area");
        // "nowhere" is a location for which no interstitial is expected.
        plugin.openRecommendInterstitial("nowhere", "Ads", "Interstitial");
        plugin.openRecommendList("LIST", "top", "Ads", "List");

        // Each call sends the no-ad-content code twice, opens no view and starts no activity.
        List<String> noAdContent = Arrays.asList(code(ErrorCode.VALDELIX_NO_AD_CONTENT), code(ErrorCode.VALDELIX_NO_AD_CONTENT));
        assertEquals(noAdContent, unity("Area", 2));
        assertEquals(noAdContent, unity("Interstitial", 2));
        assertEquals(noAdContent, unity("List", 2));
        assertTrue(ValdelixAdViewUtils.getAllAdViewStack().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void viewsSendAdTrackingLimitedWhenTheUserLimitsIt() throws Exception {
        // The limit is stored before initialize so that the SDK sees it when the ads are opened.
        activity.getSharedPreferences(AdvertisingIdClient.PREFS, Context.MODE_PRIVATE).edit().putBoolean("limit_ad_tracking", true).commit();
        initialize();

        plugin.openRecommendAdArea("RECTANGLE", "top", 0, 0, 0, 0, "BOTTOM", "Ads", "Area");
        plugin.openRecommendInterstitialMovie("stage", "Ads", "Movie");
        plugin.openRecommendList("LIST", "top", "Ads", "List");

        List<String> limited = Arrays.asList(code(ErrorCode.VALDELIX_AD_TRACKING_LIMITED), code(ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
        assertEquals(limited, unity("Area", 2));
        assertEquals(limited, unity("Movie", 2));
        assertEquals(limited, unity("List", 2));
    }

    @Test
    public void anAreaWhosePageFailsSendsTheErrorAndLeavesTheGame() throws Exception {
        initialize();
        plugin.openRecommendAdArea("RECTANGLE", "top", 0, 0, 0, 0, "BOTTOM", "Ads", "Area");
        ValdelixAdViewArea area = opened(ValdelixAdViewArea.class);

        WebViewClient client = shadowOf(area).getWebViewClient();
        // A load error followed by the finish callback must send the unexpected-error code twice
        // and take the area off both the screen and the stack.
        client.onReceivedError(area, WebViewClient.ERROR_FILE_NOT_FOUND, "file not found", shadowOf(area).getLastLoadedUrl());
        pageFinished(area);

        assertEquals(Arrays.asList(code(ErrorCode.VALDELIX_UNEXPECTED_ERROR), code(ErrorCode.VALDELIX_UNEXPECTED_ERROR)), unity("Area", 2));
        assertTrue(!shown(area));
        assertTrue(ValdelixAdViewUtils.getAllAdViewStack().isEmpty());
    }

    @Test
    public void aTapOnAnAdReportsTheTouchThenGoesThroughItsClickPageToItsStorePageEvenWhenTheReportFails() throws Exception {
        initialize();
        plugin.openRecommendAdArea("RECTANGLE", "top", 0, 0, 0, 0, "BOTTOM", "Ads", "Area");
        ValdelixAdViewArea area = opened(ValdelixAdViewArea.class);
        String page = page(area);
        // The page is written before any finish callback, so the link can be read from the file
        // right away.
        String target = tapTarget(page);
        WebViewClient client = shadowOf(area).getWebViewClient();
        String clickPage = ValdelixApiUrl.URL.RECOMMEND_L5_APP_CLICK_REGIST.getUrl() + "?ad_id_from=";

        assertTrue(client.shouldOverrideUrlLoading(area, target));
        // The touch report names the creative whose image the page drew.
        call("/analysis/click/regist.php", "creative_id", page.contains("/res/501_2.png") ? "501_2.png" : "502_2.png");
        // The click page url is loaded, with the tapped ad named in its query.
        loaded(area, clickPage);

        // The server is out of reach for the next tap: the page still goes on.
        server.stop();
        server = null;
        // Resets the last url so that loaded() waits for a new load of the click page instead of
        // matching the earlier one.
        area.loadUrl("about:blank");
        assertTrue(client.shouldOverrideUrlLoading(area, target));
        loaded(area, clickPage);

        // Back again, the server counts the click and sends the WebView on to the ad's store page.
        server = AdServer.start();
        assertTrue(client.shouldOverrideUrlLoading(area, redirect(area)));
        // The ad is identified by ad_id_to in the click page url; the redirect load counted its
        // one click.
        AdData.Ad ad = nativeAd(android.net.Uri.parse(shadowOf(area).getLastLoadedUrl()).getQueryParameter("ad_id_to"), 2).ad;
        assertEquals(1, ad.clicks);
        // The store page is opened by an intent from the game's activity, and the area closes.
        assertEquals("market://details?id=" + ad.packageName, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(unity("Area", 1).contains("closed"));
        assertTrue(!shown(area));
    }

    @Test
    public void aTapOnAnAdOfAnInstalledAppGoesThroughItsAppStartPageAndStartsTheApp() throws Exception {
        initialize();
        // Every ad's package is installed, so a tap takes the app-start path instead of the click
        // path.
        for (AdData.Ad installed : server.data.ads) {
            PackageInfo info = new PackageInfo();
            info.packageName = installed.packageName;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        plugin.openRecommendAdArea("RECTANGLE", "top", 10, 20, 10, 0, "BOTTOM", "Ads", "Area");
        ValdelixAdViewArea area = opened(ValdelixAdViewArea.class);
        WebViewClient client = shadowOf(area).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(area, tapTarget(page(area))));
        loaded(area, ValdelixApiUrl.URL.RECOMMEND_L6_APP_START_APP.getUrl() + "?ad_id_from=");
        assertTrue(client.shouldOverrideUrlLoading(area, redirect(area)));

        AdData.Ad ad = nativeAd(android.net.Uri.parse(shadowOf(area).getLastLoadedUrl()).getQueryParameter("ad_id_to"), 2).ad;
        android.content.Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_MAIN, app.getAction());
        // The started component is the ad package's MainActivity, named in flattenToString form.
        assertEquals(ad.packageName + "/" + ad.packageName + ".MainActivity", app.getComponent().flattenToString());
        assertTrue(unity("Area", 1).contains("closed"));
        assertTrue(!shown(area));
    }

    /** The link a tap on the (first) ad of a view's page follows. */
    private static String tapTarget(String page) {
        // Takes the first link of the valdelix send form up to the next double quote, so the link
        // must sit in a double-quoted attribute.
        String target = page.substring(page.indexOf("valdelix://ext-app:80/send?"));
        return target.substring(0, target.indexOf('"'));
    }

    /** Plays the WebView's part: loads the view's last url from the server, and returns where its 302 sends the view. */
    private static String redirect(ValdelixAdViewCore view) throws Exception {
        // A real HTTP request to the server. Redirects are not followed, so the 302 and its
        // Location header are visible.
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    private static void loaded(ValdelixAdViewCore view, String prefix) throws InterruptedException {
        // String.valueOf turns a missing url into "null", so the wait goes on until some url with
        // the prefix is loaded. On timeout the failure message shows the last url.
        for (long end = System.currentTimeMillis() + 20000; !String.valueOf(shadowOf(view).getLastLoadedUrl()).startsWith(prefix); Thread.sleep(20)) {
            assertTrue(shadowOf(view).getLastLoadedUrl(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void anInterstitialLocationShowsMOfEveryNCalls() throws Exception {
        // With frequencyN 2 on that location, the first and third calls show the interstitial and
        // the second gets the frequency-zero code twice.
        server.data.app(AdData.GAME).locations.get(2).frequencyN = 2;
        initialize();

        for (String call : new String[] {"First", "Second", "Third"}) {
            plugin.openRecommendInterstitial("stage", "Ads", call);
            if (call.equals("Second")) {
                // The skipped call opens no view, so only the shown calls need the finish and
                // close steps.
                assertEquals(Arrays.asList(code(ErrorCode.VALDELIX_FREQUENCY_ZERO), code(ErrorCode.VALDELIX_FREQUENCY_ZERO)), unity(call, 2));
            } else {
                pageFinished(opened(ValdelixAdViewInterstitial.class));
                plugin.closeRecommendInterstitial();
                assertEquals(Arrays.asList("opened", "loaded", "closed"), unity(call, 3));
            }
        }
    }

    @Test
    public void aRateLotteryNeverDrawsAnAdOfRateZero() throws Exception {
        server.data.app(AdData.GAME).targeting = true;
        server.data.app(AdData.GAME).useRate = true;
        // With targeting and rates on, an ad of rate 0 is never drawn, so the tiny rate of 502
        // still makes it the only draw.
        nativeAd("501", 2).rate = 0;
        nativeAd("502", 2).rate = 0.01;
        initialize();

        plugin.openRecommendAdArea("RECTANGLE", "top", 0, 0, 0, 0, "BOTTOM", "Ads", "Area");

        String page = page(opened(ValdelixAdViewArea.class));
        assertTrue(page, page.contains("/res/502_2.png") && !page.contains("/res/501_2.png"));
    }

    @Test
    public void aMovieInterstitialPlaysTheMovieItsPriorityDrew() throws Exception {
        // Making 503 a movie of priority 0 leaves 502's movie as the one drawn.
        nativeAd("503", 5).movie = true;
        nativeAd("503", 5).priority = 0;
        initialize();

        plugin.openRecommendInterstitialMovie("stage", "Ads", "Movie");

        ValdelixVideoViewActivity movie = started(ValdelixVideoViewActivity.class);
        String played = shadowOf(find(movie.getWindow().getDecorView(), VideoView.class)).getVideoURIString();
        assertTrue(played, played.endsWith("/movie/502.mp4"));
        call("/ad/external/app/read/regist.php", "ad_id_list[]", "502");
    }

    @Test
    public void aRewardListOfAnUnfinishedRewardInitializationSendsNeedToInitializeAlone() throws Exception {
        // The first launch's app has no rewards; by the second the server runs them but fails the install report.
        server.data.app(AdData.GAME).reward = false;
        initialize();
        server.data.app(AdData.GAME).reward = true;
        server.data.app(AdData.GAME).campaignFlg = null;
        plugin.initialize(AdData.GAME, "3", "Valdelix", "OnInitialize");
        // The second OnInitialize message is the failure from the second run.
        assertEquals(code(ErrorCode.VALDELIX_UNEXPECTED_ERROR), unity("OnInitialize", 2).get(1));

        // As openRewardList opens it, from a reward part that reads this launch's state.
        new RewardNetworkCore().openAdScreen(activity, "top",
                new ValdelixListenerContainer(null, AdModel.REWARDVIEW, "top", new UnityValdelixPluginListener("Ads", "Reward", true, 1)));

        List<String> needToInitialize = Arrays.asList(code(ErrorCode.VALDELIX_NEED_TO_INITIALIZE), code(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
        assertEquals(needToInitialize, unity("Reward", 2));
        // After a second the list must still hold exactly two messages, so no later message was
        // sent.
        Thread.sleep(1000);
        assertEquals(needToInitialize, unity("Reward", 2));
    }

    @Test
    public void anIconAreaShowsIconsEvenWhenTheServerListsAnAdTwice() throws Exception {
        // Lists ad 0 a second time as type 3.
        server.data.nativeAds.add(new AdData.NativeAd(server.data.ads.get(0), 3, false));
        initialize();

        plugin.openRecommendAdArea("RECTANGLE", "menu", 0, 0, 0, 0, "TOP", "Ads", "Icons");

        String page = page(opened(ValdelixAdViewArea.class));
        for (String icon : new String[] {"501_3.png", "502_3.png", "503_3.png"}) {
            // Every icon must appear with its full url on the template's host, despite the
            // duplicate.
            assertTrue(page, page.contains("\"banner_icon_url\":\"https://" + server.calls("/template/icon_3.html").get(0).host + "/img/ad/" + icon));
        }
    }

    @Test
    public void anInterstitialWithoutADisplaySpecIsNotDrawn() throws Exception {
        // 502 has no display spec, so only 503 can be drawn, both as an image and as a movie.
        nativeAd("502", 5).spec = false;
        nativeAd("503", 5).movie = true;
        initialize();

        plugin.openRecommendInterstitial("stage", "Ads", "Interstitial");
        String page = page(opened(ValdelixAdViewInterstitial.class));
        assertTrue(page, page.contains("/res/503_5.png") && !page.contains("/res/502_5.png"));
        plugin.closeRecommendInterstitial();

        plugin.openRecommendInterstitialMovie("stage", "Ads", "Movie");
        ValdelixVideoViewActivity movie = started(ValdelixVideoViewActivity.class);
        String played = shadowOf(find(movie.getWindow().getDecorView(), VideoView.class)).getVideoURIString();
        assertTrue(played, played.endsWith("/movie/503.mp4"));
    }

    @Test
    public void anAdsTitleReachesThePageScriptAsItIs() throws Exception {
        // Quotes, dollar sign, backslash, bar, newline and a closing script tag must all survive
        // the way into the page.
        String title = "Say \"hi\" for $1 \\o/ a|b\nnext</script>";
        nativeAd("501", 2).title = title;
        nativeAd("502", 2).title = title;
        initialize();

        plugin.openRecommendAdArea("RECTANGLE", "top", 0, 0, 0, 0, "BOTTOM", "Ads", "Area");

        String page = page(opened(ValdelixAdViewArea.class));
        // Cuts the JSON array between "var apps = " and the ";\r\nfor (" that follows it.
        String apps = page.substring(page.indexOf("var apps = ") + "var apps = ".length(), page.indexOf(";\r\nfor ("));
        assertEquals(title, new org.json.JSONArray(apps).getJSONObject(0).getString("title"));
        // Only one "</script>" appears, so the title's own tag was escaped and did not end the
        // script.
        assertEquals(page.indexOf("</script>"), page.lastIndexOf("</script>"));
    }

    @Test
    public void interstitialsWhoseAdsAllHavePriorityZeroSendAParameterError() throws Exception {
        // With every interstitial at priority 0, both the image and movie calls send the
        // parameter-error code twice.
        nativeAd("502", 5).priority = 0;
        nativeAd("503", 5).priority = 0;
        initialize();

        plugin.openRecommendInterstitial("stage", "Ads", "Interstitial");
        plugin.openRecommendInterstitialMovie("stage", "Ads", "Movie");

        List<String> parameterError = Arrays.asList(code(ErrorCode.VALDELIX_PARAMETER_ERROR), code(ErrorCode.VALDELIX_PARAMETER_ERROR));
        assertEquals(parameterError, unity("Interstitial", 2));
        assertEquals(parameterError, unity("Movie", 2));
    }

    @Test
    public void anInterstitialWhoseImageCannotBeSavedSendsNoAdContentAlone() throws Exception {
        initialize();
        // Something in the way of both interstitial images: the files cannot be written again.
        for (String image : new String[] {"res/503_5.png", "res/502_5.png"}) {
            File file = new File(StorageFileManager.getCacheDirPath(), image);
            // A directory replaces each image file, so the SDK cannot write the image there again.
            assertTrue(file.delete() && file.mkdir());
        }

        plugin.openRecommendInterstitial("stage", "Ads", "Interstitial");

        List<String> noAdContent = Arrays.asList(code(ErrorCode.VALDELIX_NO_AD_CONTENT), code(ErrorCode.VALDELIX_NO_AD_CONTENT));
        // Checked again after a second to catch any late messages; no view may remain on the
        // stack.
        assertEquals(noAdContent, unity("Interstitial", 2));
        Thread.sleep(1000);
        assertEquals(noAdContent, unity("Interstitial", 2));
        assertTrue(ValdelixAdViewUtils.getAllAdViewStack().isEmpty());
    }

    @Test
    public void anotherCountryChosenOnTheListPageLoadsItsListAndFetchesTheNativeAdsAgain() throws Exception {
        // The low rate applies to the first fetch and 100 to the second, so the answer shows which
        // fetch decided.
        server.data.app(AdData.GAME).externalAdRate = 0.001;
        initialize();
        plugin.openRecommendList("LIST", "top", "Ads", "List");
        ValdelixWebViewActivity list = started(ValdelixWebViewActivity.class);
        ValdelixAdViewCore view = find(list.getWindow().getDecorView(), ValdelixAdViewCore.class);
        String japan = ValdelixApiUrl.URL.RECOMMEND_L2_APP_INDEX.getUrl() + "?is_sdk=1&ad_location=top&country_code=JP";
        server.data.app(AdData.GAME).externalAdRate = 100.0;

        // The page's link to the list of another country.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "valdelix://ext-app:80/" + URLEncoder.encode(japan, "UTF-8") + "#changeDest"));

        assertEquals(japan, shadowOf(view).getLastLoadedUrl());
        // Waits for a second fetch of the ad data and for native ads to be ready again.
        for (long end = System.currentTimeMillis() + 20000; server.calls("/ad/external/app/allAdDataForDisplay.php").size() < 2
                || !Utils.isAdNativeInitialized(); Thread.sleep(20)) {
            assertTrue("native ads not fetched again", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The ad data fetched again decides alone: the external ads' new rate of 100% always shows them.
        plugin.getExternalAdStatus("Ads", "External");
        assertEquals(Arrays.asList("true"), unity("External", 1));
    }

    @Test
    public void aTapOnAnAdOfTheListOpensItsStorePageAndClosesTheList() throws Exception {
        initialize();
        plugin.openRecommendList("LIST", "top", "Ads", "List");
        ValdelixWebViewActivity list = started(ValdelixWebViewActivity.class);
        ValdelixAdViewCore view = find(list.getWindow().getDecorView(), ValdelixAdViewCore.class);

        // The page's link of ad 501.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "valdelix://ext-app:80/"
                + URLEncoder.encode("market://details?id=jp.example.alpha", "UTF-8") + "?default_package=jp.example.alpha&ad_id_from=501&category_id=10&ad_type=1"));

        assertEquals("market://details?id=jp.example.alpha", shadowOf(list).getNextStartedActivity().getDataString());
        deliver(list);
        // Only "closed" arrives, because no page-finish was played for the list, so "opened" and
        // "loaded" were never sent.
        assertEquals(Arrays.asList("closed"), unity("List", 1));
    }
}
