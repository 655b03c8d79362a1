/*
 * Drives UnityValdelixPlugin under Robolectric against a local AdServer, and checks two things:
 * what Unity receives and which requests reached the server. Each test starts from reset SDK
 * statics, a freshly started server and a newly built activity, and the server is stopped
 * afterwards. Unity's answers show up as log lines, which unity() polls for. The server records
 * each request, and calls() and call() poll those records. The initialize() helper runs the
 * plugin's initialize and then waits for the resume calls that follow it, so later counts start
 * from a known baseline.
 */
package jp.obririx.unity.valdelix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdData;
import adserver.AdServer;
import adserver.Call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;
import jp.valdelix.sdk.analysis.AnalysisNetworkCore;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixHttpRequest;
import jp.valdelix.sdk.common.network.ValdelixHttpResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Adid;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.valdelix.sdk.valdelix.ValdelixNetwork;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The ad SDK's jobs as Unity calls them through UnityValdelixPlugin, against the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UnityValdelixPluginTest {
    /**
     * Request paths as the server records them, used to look up the calls the SDK made to each
     * endpoint.
     */
    private static final String A2 = "/app/setting/index.php";
    private static final String L1 = "/ad/external/app/install/regist.php";
    private static final String L4 = "/ad/external/banner/detail.php";
    private static final String L15 = "/ad/external/layout/index.php";
    private static final String AN1 = "/analysis/regist.php";

    /**
     * Set to null by a test that stops the server itself, so tearDown does not stop it twice.
     */
    private AdServer server;
    private Activity activity;
    private UnityValdelixPlugin plugin;

    @Before
    public void setUp() throws Exception {
        // The SDK keeps its state in statics, which live as long as the process; Robolectric runs
        // every test in one process, so each test starts the SDK as a new launch would find it.
        ValdelixSettings.setIsInitialized(false);
        // Clears cached replies so a status fetched in one test is never answered from cache in
        // the next.
        ValdelixCache.removeAllCache();
        server = AdServer.start();
        // Registers a package named com.google.android.gms with Robolectric's package manager, so
        // a lookup of that package by the code under test finds it installed.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        // The activity must be built before the plugin, which takes whatever
        // UnityPlayer.currentActivity holds once setup has run the activity's lifecycle.
        activity = Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup().get();
        plugin = new UnityValdelixPlugin(UnityPlayer.currentActivity);
    }

    @After
    public void tearDown() {
        // Null when the test already stopped the server.
        if (server != null) {
            server.stop();
        }
    }

    /** Waits for the next message Unity's object "Valdelix" gets through method, and returns it. */
    private static String unity(String method) throws InterruptedException {
        // Unity messages appear as log lines such as "UnitySendMessage
        // Valdelix.OnInitialize(success)"; stripping the prefix and the closing parenthesis yields
        // "success". The receiving object is always Valdelix.
        String prefix = "UnitySendMessage Valdelix." + method + "(";
        // Polls for up to 40 seconds; the loop's update clause sleeps 20 ms between passes.
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Runs tasks posted to the main thread, so callbacks the SDK hands to it get delivered
            // before the logs are read.
            shadowOf(Looper.getMainLooper()).idle();
            // The logs are never cleared here, so a second wait on the same method returns the
            // first message again; each test therefore uses a distinct method name per answer.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
                if (item.msg.startsWith(prefix)) {
                    return item.msg.substring(prefix.length(), item.msg.length() - 1);
                }
            }
        }
        // Reached only when the 40 seconds pass with no matching message.
        throw new AssertionError("Unity got nothing through " + method);
    }

    /** Waits until count calls of path reached the server, and returns them. */
    private List<Call> calls(String path, int count) throws InterruptedException {
        // Counts calls from any device, and the returned list may hold more than count calls.
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (server.calls(path).size() >= count) {
                return server.calls(path);
            }
        }
        throw new AssertionError(count + " calls of " + path + " expected; the server got " + server.paths());
    }

    /** Waits for a call of path from the SDK's udid that sends the parameter name, and returns it. */
    private Call call(String path, String name) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (Call call : server.calls(path)) {
                // The udid is read anew on each pass, so a call made under an earlier id does not
                // match. Only the parameter's presence is checked, not its value.
                if (ValdelixNetwork.getUdid().equals(call.param("udid")) && call.param(name) != null) {
                    return call;
                }
            }
        }
        throw new AssertionError("no call of " + path + " with " + name);
    }

    /**
     * Keeps the server's order, and adds null for a matching call that has no action_type.
     */
    private static List<String> actionsOf(List<Call> calls, String udid) {
        List<String> actions = new ArrayList<String>();
        for (Call call : calls) {
            if (udid.equals(call.param("udid"))) {
                actions.add(call.param("action_type"));
            }
        }
        return actions;
    }

    /** Initializes the SDK as the game does, and waits for the resume that follows (its last call is L-15). */
    private void initialize(String environment) throws InterruptedException {
        // Arguments are the app id, the environment code, then the Unity object and method that
        // receive the result.
        plugin.initialize(AdData.GAME, environment, "Valdelix", "OnInitialize");
        assertEquals("success", unity("OnInitialize"));
        // Waiting for both the last resume call and the two analysis calls means a later test can
        // count on AN1 already holding exactly two calls, as the resume test does when it waits
        // for a third.
        calls(L15, 1);
        calls(AN1, 2);
        // The banner statuses are kept per process for their expiry; each test asks the server anew.
        RecommendNetwork.clearAdStatusCache();
    }

    @Test
    public void initializeSendsSuccessOnceTheWholeChainHasRunThenResumes() throws Exception {
        initialize("0");

        String udid = ValdelixNetwork.getUdid();
        // Each step of the chain must reach the server exactly once.
        for (String path : new String[] {"/app/env/detail.php", A2, "/ad/external/detail.php", "/app/info/index.php"}) {
            assertEquals(path, 1, server.calls(path).size());
        }
        assertEquals(udid, server.calls(L1).get(0).param("udid"));
        assertEquals("10", server.calls(L1).get(0).param("category_id"));
        Call rewardInstall = server.calls("/reward/app/install/regist.php").get(0);
        assertEquals(AdData.GAME, rewardInstall.param("appli_id"));
        assertEquals(udid, rewardInstall.param("udid"));
        // resume: the first boot and the day's use.
        List<String> actions = actionsOf(calls(AN1, 2), udid);
        // The two resume calls are not guaranteed to arrive in a fixed order, so sorting makes the
        // comparison independent of it.
        Collections.sort(actions);
        assertEquals(Arrays.asList("1", "2"), actions);
    }

    @Test
    public void initializeWithAnUnknownEnvironmentCodeRunsInTheSandbox() throws Exception {
        initialize("7");

        // Pins which host each request went to under the unknown code, so a change in how codes
        // map to hosts shows up here.
        assertEquals("host0.example", server.calls("/app/env/detail.php").get(0).host);
        assertEquals("host3.example", server.calls(A2).get(0).host);
    }

    @Test
    public void initializeSendsAnErrorCodeWhenTheServerRefusesTheApp() throws Exception {
        // The server does not know this app id, so the chain stops before the install registration
        // and Unity gets the error code "1".
        plugin.initialize("9999", "0", "Valdelix", "OnInitialize");

        assertEquals("1", unity("OnInitialize"));
        assertTrue(server.calls(L1).isEmpty());
    }

    @Test
    public void initializeSendsAnErrorCodeWhenTheServerIsUnreachable() throws Exception {
        // Nulling the field keeps tearDown from stopping the server a second time.
        server.stop();
        server = null;
        // The port stays taken, by a host that drops every connection.
        try (ServerSocket dead = new ServerSocket(AdServer.PORT, 50, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}))) {
            Thread dropper = new Thread(() -> {
                try {
                    while (true) {
                        dead.accept().close();
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            });
            dropper.start();
            plugin.initialize(AdData.GAME, "0", "Valdelix", "OnInitialize");

            // The failure must reach Unity within unity()'s 40-second limit.
            assertEquals("1", unity("OnInitialize"));
        }
    }

    @Test
    public void initializeCalledAgainWhileTheFirstStillRunsSendsAnErrorCodeAfterItsWait() throws Exception {
        // The whole chain takes the server 6 x 4 s, more than the 20 s a second call waits for it.
        server.data.replyDelayMillis = 4000;
        plugin.initialize(AdData.GAME, "0", "Valdelix", "First");
        plugin.initialize(AdData.GAME, "0", "Valdelix", "Second");

        // The second call answers first: after its 20-second wait it gives up, while the first
        // chain still needs about 24 seconds.
        assertEquals("1", unity("Second"));
        // The first chain's 24 seconds still fit inside the 40-second wait.
        assertEquals("success", unity("First"));
        // A single settings call proves the second initialize never started a chain of its own.
        assertEquals(1, server.calls(A2).size());
        // Without this reset, every resume call would also take 4 seconds.
        server.data.replyDelayMillis = 0;
        calls(L15, 1);
        calls(AN1, 2);
    }

    @Test
    public void initializeReportsTheAdAnInstallCameFrom() throws Exception {
        // An ad click of an earlier run left the ad's id and type on the device's storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ValdelixSettings.setContext(activity.getApplicationContext());
        // The assertions below show that the first value comes back as ad_id_from and the last as
        // ad_type.
        new Adid(SdkType.SDK_RECOMMEND).writeAdId("501", "JP", "10", "2");

        initialize("0");

        Call install = server.calls(L1).get(0);
        assertEquals("501", install.param("ad_id_from"));
        assertEquals("2", install.param("ad_type"));
    }

    @Test
    public void setUserIdSendsTheUserToTheServer() throws Exception {
        // Without rewards, resume makes no reward login, which cannot be signed (see the README).
        server.data.app(AdData.GAME).reward = false;
        initialize("0");
        try {
            // The user id travels in a separate analysis call, which call() finds by its user_id
            // parameter.
            plugin.setUserId("player1");

            Call userId = call(AN1, "user_id");
            assertEquals("3", userId.param("action_type"));
            assertEquals("player1", userId.param("user_id"));
        } finally {
            // The user id is static SDK state, so clearing it keeps it from reaching later tests
            // in the same process.
            ValdelixSettings.setUserId(null);
        }
    }

    @Test
    public void aSavedCookieWhoseValueEndsInAnEqualsSignComesBackWhole() throws Exception {
        // Both requests share these preferences; the second can only see what the first one saved
        // there.
        SharedPreferences prefs = activity.getSharedPreferences("cookies", Context.MODE_PRIVATE);
        SchemeRegistry https = new SchemeRegistry();
        https.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // The client gets an https scheme so that the login request can be run against
        // host0.example.
        DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(new BasicHttpParams(), https), new BasicHttpParams());
        BasicClientCookie token = new BasicClientCookie("token", "YWI=");
        token.setDomain("host0.example");
        token.setPath("/");
        client.getCookieStore().addCookie(token);
        // The login sets its session cookie, so the request saves the client's cookies.
        new ValdelixHttpRequest(prefs, client, new HttpGet("https://host0.example/ad/auth/login.php?udid=u1"), new ValdelixHttpResponseHandler() {
            protected void onSuccess(String response) {
            }

            protected void onFailure(Throwable e, String response) {
            }
        }).run();

        DefaultHttpClient next = new DefaultHttpClient();
        // This request is never run, so its handler can be null. The check relies on the
        // constructor alone loading the saved cookies into the new client.
        new ValdelixHttpRequest(prefs, next, new HttpGet("https://host0.example/"), null);
        List<String> restored = new ArrayList<String>();
        for (Cookie cookie : next.getCookieStore().getCookies()) {
            restored.add(cookie.getName() + "=" + cookie.getValue());
        }
        // The failure message lists every restored cookie, so a cut-off value shows up directly.
        assertTrue(restored.toString(), restored.contains("token=YWI="));
    }

    @Test
    public void theBrowserStatusOfAFirstRunOpensTheBrowserAndAnswersOnce() throws Exception {
        initialize("0");
        // A synchronized list, because the handler may be called from a thread other than the
        // test's.
        final List<Object> answers = Collections.synchronizedList(new ArrayList<Object>());
        new AnalysisNetworkCore().openExternalWebBrowserCore(activity, new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object obj) {
                answers.add("success");
            }

            @Override
            public void onFailure(Throwable e) {
                answers.add(e);
            }
        });

        Intent browser = null;
        // The loop fails through assertTrue once 20 seconds pass without a started activity.
        for (long end = System.currentTimeMillis() + 20000; browser == null; Thread.sleep(20)) {
            assertTrue("no browser opened", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            browser = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Idling once more delivers an answer posted after the browser opened, so the check can
        // prove there is exactly one answer.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("success"), answers);
    }

    @Test
    public void resumeRegistersTheDayOfANewAdvertisingId() throws Exception {
        initialize("0");
        // The user resets the advertising id while the game is in the background.
        activity.getSharedPreferences(AdvertisingIdClient.PREFS, Context.MODE_PRIVATE).edit().putString("adid", "new-id").commit();

        plugin.resume();

        // The third analysis call is the only one from the new id, and it registers the day's use.
        assertEquals(Arrays.asList("2"), actionsOf(calls(AN1, 3), "new-id"));
        // The resume also replaces the SDK's udid with the new id.
        assertEquals("new-id", ValdelixNetwork.getUdid());
    }

    @Test
    public void setVerboseZeroSilencesTheErrorLog() throws Exception {
        // Before initialization the job fails and logs an error under the activity's name; waiting
        // for Unity's answer ensures that log is written before it is checked.
        plugin.isEnableRecommendBanner("RECTANGLE", "Valdelix", "Loud");
        unity("Loud");
        assertFalse(ShadowLog.getLogsForTag(activity.toString()).isEmpty());
        // Clears all logs, Unity's messages included, so the quiet check starts from an empty log.
        ShadowLog.reset();

        plugin.setVerbose(0);
        plugin.isEnableRecommendBanner("RECTANGLE", "Valdelix", "Quiet");

        // "3" is the code for an uninitialized SDK; muting the log leaves the answer itself
        // unchanged.
        assertEquals("3", unity("Quiet"));
        assertTrue(ShadowLog.getLogsForTag(activity.toString()).isEmpty());
    }

    @Test
    public void getSdkVersionAndGetUdid() throws Exception {
        initialize("0");

        assertEquals("2.7.0", ValdelixNetwork.getSdkVersion());
        // The udid is the device's advertising id.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), ValdelixNetwork.getUdid());
    }

    @Test
    public void setDebugPrintsTheSdkDebugLog() throws Exception {
        ValdelixNetwork.setDebug(true);
        try {
            initialize("3");

            assertTrue(ValdelixNetwork.isDebug());
            boolean printed = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                // Any debug-level log line containing the phrase counts, whichever tag it carries.
                printed |= item.type == android.util.Log.DEBUG && item.msg.contains("initialize finished");
            }
            assertTrue(printed);
        } finally {
            ValdelixNetwork.setDebug(false);
        }
    }

    @Test
    public void collectDeviceInfoSendsTheDeviceToTheServer() throws Exception {
        initialize("0");

        ValdelixNetwork.collectDeviceInfo();

        String width = call(AN1, "ua_display_w").param("ua_display_w");
        assertEquals(String.valueOf(activity.getResources().getDisplayMetrics().widthPixels), width);
    }

    @Test
    public void setRequestCodeAndRangeNumberTheAdActivities() throws Exception {
        initialize("0");
        // The range runs from 41000 to 41001 and the next code is set to its top. The list opened
        // first gets 41001, and the next one wraps back to 41000.
        ValdelixNetwork.setRequestCodeRange(41000, 41001);
        ValdelixNetwork.setRequestCode(41001);

        List<Integer> codes = new ArrayList<Integer>();
        for (int i = 0; i < 2; i++) {
            plugin.openRecommendList("LIST", "top", "Valdelix", "List" + i);
            Intent started = null;
            for (long end = System.currentTimeMillis() + 20000; started == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
                started = shadowOf(activity).getNextStartedActivity();
            }
            codes.add(started.getIntExtra("requestCode", -1));
        }

        assertEquals(Arrays.asList(41001, 41000), codes);
    }

    @Test
    public void statusJobsSendTheErrorCodeOfAnUninitializedSdk() throws Exception {
        // No initialize has run, so each of the five jobs must answer with the same uninitialized
        // code.
        plugin.isEnableRecommendBanner("RECTANGLE", "Valdelix", "Banner");
        plugin.getRecommendUnreadCount("LIST", "top", "Valdelix", "Unread");
        plugin.getExternalAdStatus("Valdelix", "External");
        plugin.getRewardInstallableFlag("Valdelix", "Installable");
        plugin.isEnableRewardBanner("Valdelix", "RewardBanner");

        for (String method : new String[] {"Banner", "Unread", "External", "Installable", "RewardBanner"}) {
            assertEquals(method, "3", unity(method));
        }
    }

    @Test
    public void isEnableRecommendBannerSendsWhetherTheServerShowsTheBanner() throws Exception {
        // Turning off the frame keyed "1" turns LIST off while RECTANGLE stays on.
        server.data.app(AdData.GAME).frames.put("1", false);
        initialize("0");

        plugin.isEnableRecommendBanner("RECTANGLE", "Valdelix", "Rectangle");
        plugin.isEnableRecommendBanner("LIST", "Valdelix", "List");

        assertEquals("on", unity("Rectangle"));
        assertEquals("off", unity("List"));
    }

    @Test
    public void getRecommendUnreadCountSendsTheAdsNotYetRead() throws Exception {
        initialize("0");
        // Marking ad 501 as read leaves the server reporting two unread ads.
        server.data.device(ValdelixNetwork.getUdid()).readAdIds.add("501");

        plugin.getRecommendUnreadCount("LIST", "top", "Valdelix", "Unread");

        assertEquals("success=2", unity("Unread"));
        // The location given to the plugin is passed on as ad_location.
        assertEquals("top", server.calls("/ad/external/app/read/checkAllRead.php").get(0).param("ad_location"));
    }

    @Test
    public void getExternalAdStatusSendsTrueWhileTheAppRunsExternalAds() throws Exception {
        initialize("0");

        plugin.getExternalAdStatus("Valdelix", "External");

        assertEquals("true", unity("External"));
    }

    @Test
    public void rewardStatusJobsStopAtTheRewardLoginWithoutAUserId() throws Exception {
        initialize("0");

        // With no user id set, both reward jobs answer "1" before any reward login is attempted.
        plugin.getRewardInstallableFlag("Valdelix", "Installable");
        plugin.isEnableRewardBanner("Valdelix", "RewardBanner");

        assertEquals("1", unity("Installable"));
        assertEquals("1", unity("RewardBanner"));
        assertTrue(server.calls("/reward/auth/login.php").isEmpty());
    }

    @Test
    public void bannerStatusIsKeptUntilItExpires() throws Exception {
        // A one-second expiry lets the test watch the cached status both live and lapse.
        server.data.app(AdData.GAME).expire = 1;
        initialize("0");
        plugin.isEnableRecommendBanner("RECTANGLE", "Valdelix", "First");
        assertEquals("on", unity("First"));
        // This turns RECTANGLE off on the server, but the next call is still answered from cache,
        // which the single L4 call confirms.
        server.data.app(AdData.GAME).frames.put("100", false);

        plugin.isEnableRecommendBanner("RECTANGLE", "Valdelix", "Kept");
        assertEquals("on", unity("Kept"));
        assertEquals(1, server.calls(L4).size());

        // After more than the one-second expiry, the status is fetched again and the new state
        // comes back as "off".
        Thread.sleep(1100);
        plugin.isEnableRecommendBanner("RECTANGLE", "Valdelix", "Expired");
        assertEquals("off", unity("Expired"));
        assertEquals(2, server.calls(L4).size());
    }

    @Test
    public void aParameterErrorReplySendsTheParameterErrorCode() throws Exception {
        initialize("0");

        // SQUARE is sent with ad_model "101", which the server answers with a parameter error,
        // code "2".
        plugin.isEnableRecommendBanner("SQUARE", "Valdelix", "Square");

        assertEquals("2", unity("Square"));
        assertEquals("101", server.calls(L4).get(0).param("ad_model"));
    }

    @Test
    public void anErrorReplySendsTheUnexpectedErrorCode() throws Exception {
        initialize("0");
        // Removing the app after initialization makes the server answer these requests with an
        // error, which reaches Unity as "1".
        server.data.apps.remove(AdData.GAME);

        plugin.isEnableRecommendBanner("RECTANGLE", "Valdelix", "Banner");
        plugin.getRecommendUnreadCount("LIST", "top", "Valdelix", "Unread");

        assertEquals("1", unity("Banner"));
        assertEquals("1", unity("Unread"));
    }
}
