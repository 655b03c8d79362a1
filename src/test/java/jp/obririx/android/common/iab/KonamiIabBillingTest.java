/*
 * Parameterized Robolectric tests that run every billing job once through each of three billing
 * activities. The three are the launcher activity, reached as Unity scripts reach it, a subclass
 * of the listener base, and a subclass of the native base. Game hides their differences: every
 * answer, whether from a listener or a native* override, lands in the shared static log as a short
 * string such as "buy 0 gem". Tests compare that log as a whole, so both the content and the order
 * of answers count. BillingClient's test hooks set up offers, purchases and disconnects, and are
 * reset after every test.
 */
package jp.obririx.android.common.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Each billing job run from each of the three billing activities, as the game calls them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class KonamiIabBillingTest {

    @Parameters(name = "{0}")
    public static List<Object[]> activities() {
        // These names are the exact strings launch() compares against to pick the Game.
        return Arrays.asList(new Object[][] {{"KonamiIabUnityPlayerActivity"}, {"KonamiIabBaseActivity"}, {"KonamiIabBaseNativeActivity"}});
    }

    /** What the game calls; each activity answers through its own listeners or native* methods into the log. */
    interface Game {
        void initialize(boolean told);
        boolean canMakePayment();
        void getItemDetails(String[] inApp, String[] subs);
        void buyItem(SkuDetails details);
        void buyItem(String sku);
        void upgradeSubscription(SkuDetails details, String oldSku);
        void getInventory();
        void consumeItem(Purchase purchase);
        void acknowledgePurchase(Purchase purchase);
        String getReceipt(Purchase purchase);
        boolean isFeatureSupported(String feature);
        boolean isSubscriptionsSupported();
        boolean isSubscriptionUpgradeSupported();
        SkuDetails getCachedItemDetail(String sku);
    }

    /**
     * Static so that listeners and native overrides can reach it from any object; launch() clears
     * it before each test.
     */
    static final List<String> log = new ArrayList<String>();
    /**
     * The last non-null purchase, kept for later consume, acknowledge and receipt calls; a buy
     * that ends with no purchase keeps the previous one.
     */
    static Purchase last;

    static void bought(BillingResult r, Purchase p) {
        // Logs as "buy <code> <sku or null>", so a cancelled flow shows as "buy 1 null".
        log.add("buy " + r.getResponseCode() + " " + (p == null ? null : p.getSku()));
        last = p != null ? p : last;
    }

    static void detailed(BillingResult r, List<SkuDetails> list) {
        List<String> skus = new ArrayList<String>();
        for (SkuDetails d : list) {
            skus.add(d.getSku());
        }
        // " ui" is added only when the answer runs on the main looper, which is how tests see that
        // details come back on the UI thread.
        log.add("details " + r.getResponseCode() + " " + skus + (Looper.myLooper() == Looper.getMainLooper() ? " ui" : ""));
    }

    static void inventoried(BillingResult r, List<Purchase> list) {
        List<String> skus = new ArrayList<String>();
        for (Purchase p : list) {
            skus.add(p.getSku());
        }
        log.add("inventory " + r.getResponseCode() + " " + skus);
    }

    static void consumed(BillingResult r, Purchase p) {
        log.add("consume " + r.getResponseCode() + " " + p.getSku());
    }

    static void acknowledged(BillingResult r) {
        log.add("acknowledge " + r.getResponseCode());
    }

    /** The launcher activity, reached as Unity's scripts reach it. */
    static class UnityGame implements Game {
        final KonamiIabUnityPlayerActivity a;

        /**
         * The activity is built, then taken from UnityPlayer.currentActivity, the way scripts
         * reach it.
         */
        UnityGame() {
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
            Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup();
            a = (KonamiIabUnityPlayerActivity) UnityPlayer.currentActivity;
        }

        public void initialize(boolean told) {
            if (told) {
                // With told, the three-argument form logs "init " plus whatever its callback
                // receives; the two-argument form logs nothing.
                a.initializeIAB("key", true, s -> log.add("init " + s));
            } else {
                a.initializeIAB("key", true);
            }
        }
        public boolean canMakePayment() { return a.canMakePayment(); }
        public void getItemDetails(String[] inApp, String[] subs) { a.getItemDetails(inApp, subs, KonamiIabBillingTest::detailed); }
        public void buyItem(SkuDetails details) { a.buyItem(details, "account", "payload", KonamiIabBillingTest::bought); }
        public void buyItem(String sku) { a.buyItem(sku, "account", "payload", KonamiIabBillingTest::bought); }
        public void upgradeSubscription(SkuDetails details, String oldSku) {
            a.upgradeSubscription(details, oldSku, "account", "payload", KonamiIabBillingTest::bought);
        }
        public void getInventory() { a.getInventory(KonamiIabBillingTest::inventoried); }
        public void consumeItem(Purchase p) { a.consumeItem(p, "payload", KonamiIabBillingTest::consumed); }
        public void acknowledgePurchase(Purchase p) { a.acknowledgePurchase(p, "payload", KonamiIabBillingTest::acknowledged); }
        public String getReceipt(Purchase p) { return a.getReceipt(p); }
        public boolean isFeatureSupported(String feature) { return a.isFeatureSupported(feature); }
        public boolean isSubscriptionsSupported() { return a.isSubscriptionsSupported(); }
        public boolean isSubscriptionUpgradeSupported() { return a.isSubscriptionUpgradeSupported(); }
        public SkuDetails getCachedItemDetail(String sku) { return a.getCachedItemDetail(sku); }
    }

    /** A game's activity built on the listener base. */
    public static class BaseGame extends KonamiIabBaseActivity implements Game {
        /**
         * Game methods not defined here, such as canMakePayment and getReceipt, are met by the
         * base class's own public methods of the same signature.
         */
        public void initialize(boolean told) {
            if (told) {
                initializeIAB("key", true, s -> log.add("init " + s));
            } else {
                initializeIAB("key", true);
            }
        }
        public void getItemDetails(String[] inApp, String[] subs) { getItemDetails(inApp, subs, KonamiIabBillingTest::detailed); }
        public void buyItem(SkuDetails details) { buyItem(details, "account", "profile", KonamiIabBillingTest::bought); }
        public void buyItem(String sku) { buyItem(sku, "account", "profile", KonamiIabBillingTest::bought); }
        public void upgradeSubscription(SkuDetails details, String oldSku) {
            upgradeSubscription(details, oldSku, "account", "profile", KonamiIabBillingTest::bought);
        }
        public void getInventory() { getInventory(KonamiIabBillingTest::inventoried); }
        public void consumeItem(Purchase p) { consumeItem(p, "account", KonamiIabBillingTest::consumed); }
        public void acknowledgePurchase(Purchase p) { acknowledgePurchase(p, "account", KonamiIabBillingTest::acknowledged); }
    }

    /** A game's activity on the native base: these overrides play the game's native library. */
    public static class NativeGame extends KonamiIabBaseNativeActivity implements Game {
        public void initialize(boolean told) {
            if (told) {
                initializeIAB("key", true, s -> log.add("init " + s));
            } else {
                initializeIAB("key", true);
            }
        }
        /**
         * getItemDetails and getInventory come from the native base unchanged; the other jobs take
         * no listener, because results arrive through the native* overrides below.
         */
        public void buyItem(SkuDetails details) { buyItem(details, "account", "profile"); }
        public void buyItem(String sku) { buyItem(sku, "account", "profile"); }
        public void upgradeSubscription(SkuDetails details, String oldSku) { upgradeSubscription(details, oldSku, "account", "profile"); }
        public void consumeItem(Purchase p) { consumeItem(p, "account"); }
        public void acknowledgePurchase(Purchase p) { acknowledgePurchase(p, "account"); }

        /**
         * Each override sends the finished job into the same log helper the listener forms use, so
         * all three activities produce comparable entries.
         */
        @Override public void nativeOnAcknowledgeFinished(BillingResult r) { acknowledged(r); }
        @Override public void nativeOnBuyFinished(BillingResult r, Purchase p) { bought(r, p); }
        @Override public void nativeOnGetInventoryFinished(BillingResult r, List<Purchase> list) { inventoried(r, list); }
        @Override public void nativeOnGetItemDetailsFinished(BillingResult r, List<SkuDetails> list) { detailed(r, list); }
        @Override public void nativeOnConsumeFinished(BillingResult r, Purchase p) { consumed(r, p); }
    }

    private final String activity;
    private Game game;

    public KonamiIabBillingTest(String activity) {
        this.activity = activity;
    }

    @Before
    public void launch() {
        // Static state survives across tests and parameters, so it is reset before each one.
        log.clear();
        last = null;
        if (activity.equals("KonamiIabUnityPlayerActivity")) {
            game = new UnityGame();
        } else if (activity.equals("KonamiIabBaseActivity")) {
            // The listener base goes through the full lifecycle with setup(); the native base is
            // only created, as explained below.
            game = Robolectric.buildActivity(BaseGame.class).setup().get();
        } else {
            // NativeActivity.onCreate loads the game's native library, which the JVM has not: the
            // activity is built and attached, and the jobs are called on it as the library would.
            game = Robolectric.buildActivity(NativeGame.class).get();
        }
    }

    @After
    public void emptyStore() {
        // Clears the offers, purchases and connection state held by the billing client's test
        // hooks, so one test's purchases never show up in the next.
        BillingClient.resetForTest();
    }

    private static void idle() {
        // Runs the queued main-looper tasks, such as the connection callback and purchase results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** getItemDetails answers from a worker thread through the UI thread. */
    private static void idleUntilLogged(int entries) throws InterruptedException {
        // Tries up to 500 times at 10 ms, about 5 seconds, idling the main looper each time so the
        // worker thread's posted answer can run. It stops early once the log holds the wanted
        // count and never fails by itself; the assertion that follows does.
        for (int i = 0; i < 500 && log.size() < entries; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static String[] skus(String... skus) {
        return skus;
    }

    /**
     * Prices are in micros, so 1990000 is 1.99 in its currency; registering the details lets
     * queries and buys find this SKU.
     */
    private static SkuDetails offer(String sku, String type, long micros, String currency) throws Exception {
        SkuDetails details = new SkuDetails(new JSONObject().put("productId", sku).put("type", type)
                .put("price_amount_micros", micros).put("price_currency_code", currency).toString());
        BillingClient.addSkuDetailsForTest(details);
        return details;
    }

    private SkuDetails gem, pass;

    /**
     * Both offers exist before connecting, and idle() lets the connection finish, which
     * canMakePayment waits on.
     */
    private void connected() throws Exception {
        gem = offer("gem", BillingClient.SkuType.INAPP, 120000000L, "JPY");
        pass = offer("pass", BillingClient.SkuType.SUBS, 1990000L, "USD");
        game.initialize(false);
        idle();
    }

    private void own(SkuDetails details) {
        // Sets the next purchase flow to complete; a flow that is not set this way ends as
        // user-cancelled, code 1.
        BillingClient.completeNextPurchaseForTest();
        game.buyItem(details);
        idle();
    }

    @Test
    public void initializeIABConnectsOnTheMainLooperInBothForms() {
        game.initialize(true);
        // The callback answers at once, before the connection is up; canMakePayment turns true
        // only after the main looper runs.
        assertEquals(List.of("init true"), log);
        assertFalse(game.canMakePayment());
        idle();
        assertTrue(game.canMakePayment());

        // A second initialize makes payment unavailable again until its own connection completes.
        game.initialize(false);
        assertFalse(game.canMakePayment());
        idle();
        assertTrue(game.canMakePayment());
    }

    @Test
    public void getItemDetailsAnswersInAppThenSubscriptionsOnTheUiThreadAndCachesThem() throws Exception {
        connected();
        // In-app results come first, then subscriptions, each keeping only existing SKUs of its
        // own type, so [pass, gem, unknown] and [gem, pass] give [gem, pass] in one answer.
        game.getItemDetails(skus("pass", "gem", "unknown"), skus("gem", "pass"));
        idleUntilLogged(1);

        assertEquals(List.of("details 0 [gem, pass] ui"), log);
        // assertSame: the cache keeps the very objects that offer() registered.
        assertSame(gem, game.getCachedItemDetail("gem"));
        assertSame(pass, game.getCachedItemDetail("pass"));
    }

    @Test
    public void buyItemBySkuDetailsCompletesThePurchase() throws Exception {
        connected();
        own(gem);
        game.getInventory();
        assertEquals(List.of("buy 0 gem", "inventory 0 [gem]"), log);
    }

    @Test
    public void buyItemBySkuBuysOnlyACachedSku() throws Exception {
        connected();
        BillingClient.completeNextPurchaseForTest();
        // Before any details query nothing is cached, so buying by SKU ends with code 5 and no
        // purchase, even with a purchase set to complete.
        game.buyItem("gem");
        idle();
        assertEquals(List.of("buy 5 null"), log);

        // A null subscription list is accepted; once this query caches gem, the same buy succeeds.
        game.getItemDetails(skus("gem"), null);
        idleUntilLogged(2);
        game.buyItem("gem");
        idle();
        assertEquals(List.of("buy 5 null", "details 0 [gem] ui", "buy 0 gem"), log);
    }

    @Test
    public void upgradeSubscriptionReplacesTheOldOne() throws Exception {
        connected();
        own(pass);
        SkuDetails passPlus = offer("pass_plus", BillingClient.SkuType.SUBS, 2990000L, "USD");
        BillingClient.completeNextPurchaseForTest();
        // Upgrading from "pass" replaces it, so the inventory then lists only pass_plus.
        game.upgradeSubscription(passPlus, "pass");
        idle();
        game.getInventory();
        assertEquals(List.of("buy 0 pass", "buy 0 pass_plus", "inventory 0 [pass_plus]"), log);
    }

    @Test
    public void getInventoryListsInAppPurchasesBeforeSubscriptions() throws Exception {
        connected();
        // The subscription is bought first, yet gem is listed first, because in-app purchases come
        // before subscriptions.
        own(pass);
        own(gem);
        log.clear();
        game.getInventory();
        assertEquals(List.of("inventory 0 [gem, pass]"), log);
    }

    @Test
    public void consumeItemUsesThePurchaseUpOnce() throws Exception {
        connected();
        own(gem);
        game.consumeItem(last);
        // A second consume of the same purchase gets code 8, and nothing is left in the inventory.
        game.consumeItem(last);
        game.getInventory();
        assertEquals(List.of("buy 0 gem", "consume 0 gem", "consume 8 gem", "inventory 0 []"), log);
    }

    @Test
    public void acknowledgePurchaseAnswersForOwnedPurchasesOnly() throws Exception {
        connected();
        own(gem);
        // Acknowledging works while the purchase is owned; after the consume, the same call
        // answers 8.
        game.acknowledgePurchase(last);
        game.consumeItem(last);
        game.acknowledgePurchase(last);
        assertEquals(List.of("buy 0 gem", "acknowledge 0", "consume 0 gem", "acknowledge 8"), log);
    }

    @Test
    public void getReceiptTakesThePriceFromCachedDetailsOnly() throws Exception {
        connected();
        own(pass);
        // The receipt is JSON holding the purchase's original JSON and signature; price and
        // currency come only from cached details, so with none cached they are 0 and XXX.
        JSONObject receipt = new JSONObject(game.getReceipt(last));
        assertEquals(last.getOriginalJson(), receipt.getString("receipt"));
        assertEquals(last.getSignature(), receipt.getString("signature"));
        assertEquals(0, receipt.getDouble("price"), 0);
        assertEquals("XXX", receipt.getString("currency"));

        game.getItemDetails(null, skus("pass"));
        idleUntilLogged(2);
        receipt = new JSONObject(game.getReceipt(last));
        // Once pass is cached, 1990000 micros gives a price of 1.99 USD.
        assertEquals(1.99, receipt.getDouble("price"), 1e-9);
        assertEquals("USD", receipt.getString("currency"));
    }

    @Test
    public void isFeatureSupportedAndItsShorthandsReconnectADisconnectedService() throws Exception {
        connected();
        assertTrue(game.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS));
        assertFalse(game.isFeatureSupported("inAppMessaging"));
        assertTrue(game.isSubscriptionsSupported());
        assertTrue(game.isSubscriptionUpgradeSupported());

        // After a disconnect, the first check answers false and the client is reconnected; once
        // the main looper runs, payment and upgrade checks are true again.
        BillingClient.disconnectForTest();
        assertFalse(game.isSubscriptionsSupported());
        assertFalse(game.canMakePayment());
        idle();
        assertTrue(game.canMakePayment());
        assertTrue(game.isSubscriptionUpgradeSupported());
    }

    @Test
    public void aPurchaseUpdateForAnotherSkuLeavesThePendingBuyWaiting() throws Exception {
        connected();
        // An update for pass arrives outside any flow; the waiting gem buy must ignore it and
        // finish only with gem's own purchase.
        BillingClient.completePurchaseOutsideFlowForTest("pass");
        BillingClient.completeNextPurchaseForTest();
        game.buyItem(gem);
        idle();
        assertEquals(List.of("buy 0 gem"), log);
    }

    @Test
    public void aCancelledFlowFinishesTheBuyWithUserCanceledAndNoPurchase() throws Exception {
        connected();
        // No purchase is set to complete, so the flow ends cancelled: code 1, no purchase and
        // nothing owned.
        game.buyItem(gem);
        idle();
        game.getInventory();
        assertEquals(List.of("buy 1 null", "inventory 0 []"), log);
    }

    @Test
    public void aBuyOfAnOwnedItemFinishesWithItemAlreadyOwnedAndNoPurchase() throws Exception {
        connected();
        own(gem);
        // Buying gem again while it is owned ends with code 7 and no purchase.
        game.buyItem(gem);
        idle();
        assertEquals(List.of("buy 0 gem", "buy 7 null"), log);
    }

    @Test
    public void aSecondBuyBeforeTheFirstEndsTakesTheOnlyPendingSlot() throws Exception {
        connected();
        // Neither buy has a purchase set to complete, so each flow ends cancelled once the looper
        // runs.
        game.buyItem(gem);
        game.buyItem(gem);
        idle();
        // A listener is told once, by the first flow's end; the native side hears every end.
        assertEquals(activity.equals("KonamiIabBaseNativeActivity") ? List.of("buy 1 null", "buy 1 null") : List.of("buy 1 null"), log);
    }

    @Test
    public void aFailedDetailsQueryAnswersOkWithoutItsSkusAndCachesNothing() throws Exception {
        connected();
        BillingClient.disconnectForTest();
        // A query while disconnected still answers code 0 on the UI thread, but with an empty list
        // and nothing cached.
        game.getItemDetails(skus("gem"), skus("pass"));
        idleUntilLogged(1);
        assertEquals(List.of("details 0 [] ui"), log);
        assertNull(game.getCachedItemDetail("gem"));
    }
}
