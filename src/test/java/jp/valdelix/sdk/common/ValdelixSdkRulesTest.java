/*
 * Robolectric tests of rules that live inside the SDK's own classes. Error codes map one-to-one to
 * values, and an unknown value reads as unexpected. Cached entries expire after their term or stay
 * until removed. Each SDK finds and closes only its own views on the shared ad-view stack. Areas
 * and interstitials sit in frames of their own inside the activity's content view. The @After hook
 * puts back the initialized flag, udid, cache and stack, which the tests change through static
 * calls and which would otherwise carry into the next test. Messages are read back with their game
 * object names, because one test drives several objects.
 */
package jp.valdelix.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;
import jp.obririx.unity.valdelix.plugin.UnityValdelixPlugin;
import jp.obririx.unity.valdelix.plugin.UnityValdelixPluginListener;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;
import jp.valdelix.sdk.reward.RewardNetworkCore;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The rules the SDK's own classes carry for its jobs: error codes, cache terms and the view stack.
 */
@RunWith(RobolectricTestRunner.class)
public class ValdelixSdkRulesTest {

    private Activity game;

    @Before
    public void launchGame() {
        game = Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup().get();
        ValdelixSettings.init(game, "appli", Environment.SANDBOX);
        ShadowLog.clear();
    }

    @After
    public void reset() {
        ValdelixSettings.setIsInitialized(false);
        ValdelixSettings.setUdid(null);
        ValdelixCache.removeAllCache();
        // Every view is tried under every SDK type, so views pushed by either SDK are removed
        // whichever type holds them.
        for (SdkType type : SdkType.values()) {
            for (ValdelixAdViewCore view : ValdelixAdViewUtils.getAllAdViewStack()) {
                ValdelixAdViewUtils.adViewStackRemove(type, view);
            }
        }
    }

    /**
     * Each container reports to its own game object, which lets unityMessages tell the views
     * apart. The ad model is AREA_RECTANGLE whatever view the container serves.
     */
    private static ValdelixListenerContainer unity(String object, String adId) {
        return new ValdelixListenerContainer(null, AdModel.AREA_RECTANGLE, adId,
                new UnityValdelixPluginListener(object, "OnAd", true, 1));
    }

    /**
     * Keeps the object name: UnitySendMessage Ads.OnAd(999) becomes Ads.OnAd(999).
     */
    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg.replace("UnitySendMessage ", ""));
        }
        return messages;
    }

    @Test
    public void errorCodesAreDistinctAndAnUnknownOneReadsAsUnexpected() {
        // Set.add gives false on a value already seen, so two codes sharing a value fail the test.
        // Each value must also lead back to its own code.
        Set<Integer> values = new HashSet<Integer>();
        for (ErrorCode code : ErrorCode.values()) {
            assertTrue(values.add(code.getValue()));
            assertSame(code, ErrorCode.getErrorCode(code.getValue()));
        }
        // A value that matches no code is read as VALDELIX_UNEXPECTED_ERROR rather than null.
        assertSame(ErrorCode.VALDELIX_UNEXPECTED_ERROR, ErrorCode.getErrorCode(999));

        // A close with a code the SDK does not know reaches Unity as given, then as unexpected.
        ValdelixListenerContainer container = unity("Ads", "top");
        // Each close sends two messages: the code as given, then the code looked up again. So 999
        // gives 999 and then the unexpected error's value, while a known code such as
        // no-ad-content is sent twice unchanged.
        container.OnClosedWithError(999, "gone");
        container.OnClosedWithError(ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(), "none");
        String unexpected = String.valueOf(ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue());
        String noAd = String.valueOf(ErrorCode.VALDELIX_NO_AD_CONTENT.getValue());
        assertEquals(List.of("Ads.OnAd(999)", "Ads.OnAd(" + unexpected + ")", "Ads.OnAd(" + noAd + ")", "Ads.OnAd(" + noAd + ")"),
                unityMessages());
    }

    @Test
    public void cachedEntriesLastTheirTermAndUntimedOnesUntilRemoved() throws Exception {
        // The reward SDK's installed apps are kept for a term; the app list has none.
        ValdelixCache.setCache("packageInstalled_R9", List.of("app1"), 1);
        JSONArray apps = new JSONArray().put("listed");
        ValdelixCache.setCache(SdkType.SDK_RECOMMEND.getTypeName() + "_R7", apps);
        // getInstalledAppliIdList reads the packageInstalled_R9 entry, which is kept for a term of
        // 1 that the 1100 ms sleep below outlasts. The recommend app list was stored with no term.
        assertEquals(List.of("app1"), RewardNetworkCore.getInstalledAppliIdList());

        Thread.sleep(1100);

        // An expired list reads as empty, not null.
        assertEquals(List.of(), RewardNetworkCore.getInstalledAppliIdList());
        final List<Object> answers = new ArrayList<Object>();
        // Answered from the cache before getAppliList returns, since answers is checked at once
        // with no looper idle.
        new RecommendNetworkCore().getAppliList(new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object obj) {
                answers.add(obj);
            }

            @Override
            public void onFailure(Throwable e) {
                answers.add(e);
            }
        });
        assertEquals(List.of(apps), answers);

        ValdelixCache.removeCache(SdkType.SDK_RECOMMEND.getTypeName() + "_R7");
        assertNull(ValdelixCache.getCache(SdkType.SDK_RECOMMEND.getTypeName() + "_R7"));
    }

    @Test
    public void eachSdkClosesItsOwnTopmostViewOfAKind() {
        ValdelixSettings.setIsInitialized(true);
        ValdelixAdViewArea older = new ValdelixAdViewArea(game, SdkType.SDK_RECOMMEND, unity("older", "a1"));
        ValdelixAdViewArea reward = new ValdelixAdViewArea(game, SdkType.SDK_REWARD, unity("reward", "a1"));
        ValdelixAdViewArea newer = new ValdelixAdViewArea(game, SdkType.SDK_RECOMMEND, unity("newer", "a2"));
        ValdelixAdViewInterstitial interstitial = new ValdelixAdViewInterstitial(game, SdkType.SDK_RECOMMEND, unity("inter", "i1"));
        // Pushed in this order, the stack holds, bottom to top: older (recommend, a1), reward
        // (reward, a1), newer (recommend, a2), interstitial (recommend, i1).
        ValdelixAdViewUtils.adViewStackPush(SdkType.SDK_RECOMMEND, older);
        ValdelixAdViewUtils.adViewStackPush(SdkType.SDK_REWARD, reward);
        ValdelixAdViewUtils.adViewStackPush(SdkType.SDK_RECOMMEND, newer);
        ValdelixAdViewUtils.adViewStackPush(SdkType.SDK_RECOMMEND, interstitial);

        // isAdViewOpened looks only at its own SDK's views, so the reward SDK does not see the
        // recommend interstitial.
        assertTrue(new RecommendNetworkCore().isAdViewOpened(ValdelixAdViewInterstitial.class));
        assertFalse(new RewardNetworkCore().isAdViewOpened(ValdelixAdViewInterstitial.class));

        // Closes the topmost recommend area, newer, so a search for recommend areas now finds
        // older. The reward area, though stacked above older, is left alone.
        RecommendNetwork.closeAdArea(game, null);
        assertSame(older, ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_RECOMMEND, ValdelixAdViewArea.class));
        assertSame(reward, ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_REWARD, ValdelixAdViewArea.class));

        // Closes by SDK and ad id: reward's a1 goes, while older, also a1 but under recommend,
        // stays.
        ValdelixCore.CloseAdView(SdkType.SDK_REWARD, "a1");
        assertNull(ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_REWARD, ValdelixAdViewArea.class));
        assertSame(older, ValdelixAdViewUtils.adViewStackGet(SdkType.SDK_RECOMMEND, "a1"));

        RecommendNetwork.closeInterstitial(game);
        // Idled before checking, so any work the close posts to the main thread has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(older), ValdelixAdViewUtils.getAllAdViewStack());
        // Each closed view reports closed to its own object, in the order it was closed; older
        // never reports.
        assertEquals(List.of("newer.OnAd(closed)", "reward.OnAd(closed)", "inter.OnAd(closed)"), unityMessages());
    }

    /**
     * Polls for up to 5 s of real time, idling the main looper every 20 ms, until the view has
     * asked to load a url; after 5 s it goes on even if none came. It then reports the page
     * finished with a fixed url and idles once more, so the loaded callback reaches Unity.
     */
    private static void waitForLoad(ValdelixAdViewCore view) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; shadowOf(view).getLastLoadedUrl() == null
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://host3.example/ad/external/index.php");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void areaAndInterstitialSitInFramesOfTheirOwnOverTheGame() throws Exception {
        ValdelixSettings.setUdid("udid");
        ValdelixSettings.setIsInitialized(true);
        ViewGroup content = game.findViewById(android.R.id.content);
        // A plain view stands for the game's own drawing, so the end of the test can check that
        // only it is left in the content view.
        View gameView = new View(game);
        content.addView(gameView);
        UnityValdelixPlugin plugin = new UnityValdelixPlugin(game);

        // The Unity bridge gives no parent: the area goes over the activity's content.
        ValdelixAdViewArea area = new ValdelixAdViewArea(game, SdkType.SDK_RECOMMEND, unity("Area", "top"));
        // Placed by a Rect with left 10 and top 20, right and bottom 0, aligned to the top.
        area.open(null, new Rect(10, 20, 0, 0), AdModel.AREA_RECTANGLE, "top", AdVerticalAlign.TOP);
        waitForLoad(area);
        // The area is wrapped in a frame of its own, and that frame, not the area, is the child of
        // content.
        assertSame(content, area.getParent().getParent());
        assertEquals(View.VISIBLE, area.getVisibility());
        // The looper is idled before each check so that changes the plugin posts to the main
        // thread have run; 0 here leaves the area GONE.
        plugin.setRecommendAdAreaVisible(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, area.getVisibility());
        // Closing detaches the frame from content, while the area itself stays in its frame.
        plugin.closeRecommendAdArea();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(area.getParent().getParent());

        // The interstitial's back key closes it once its close time has passed.
        ValdelixAdViewInterstitial interstitial = new ValdelixAdViewInterstitial(game, SdkType.SDK_RECOMMEND, unity("Inter", "top"));
        // Given 50, which the 50 ms idleFor below is set to reach; a back key before that time
        // leaves the interstitial open.
        interstitial.open(50, "top");
        waitForLoad(interstitial);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        interstitial.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertSame(content, interstitial.getParent().getParent());
        // Advances the looper's clock by 50 ms, so the second back key arrives after the close
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        interstitial.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(interstitial.getParent().getParent());

        // Both frames are gone, and content again holds only the game's view.
        assertEquals(List.of(gameView), List.of(content.getChildAt(0)));
        assertEquals(1, content.getChildCount());
        // Each view reports opened, loaded and closed to its own object; hiding the area sends
        // nothing.
        assertEquals(List.of("Area.OnAd(opened)", "Area.OnAd(loaded)", "Area.OnAd(closed)",
                "Inter.OnAd(opened)", "Inter.OnAd(loaded)", "Inter.OnAd(closed)"), unityMessages());
    }
}
