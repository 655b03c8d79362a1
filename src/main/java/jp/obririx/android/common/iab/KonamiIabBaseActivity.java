/*
 * Wraps a Play Billing client in an Activity so subclasses can query products, buy or upgrade,
 * list owned purchases, acknowledge or consume them, and build a receipt JSON. initializeIAB must
 * run first: it builds the client with the shared purchase-update listener and starts the
 * connection, and every later method uses that client. Product queries run on a worker thread that
 * blocks once per product type, then hand the results to the listener on the UI thread. Returned
 * details are cached by SKU, and buyItem, upgradeSubscription and getReceipt read that cache. A
 * single pending buy callback links a launched purchase flow to the later purchase update.
 */
package jp.obririx.android.common.iab;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class KonamiIabBaseActivity extends Activity {

	public static final String TAG = "KonamiIabBaseActivity";
    // Listener interfaces
    public interface OnAcknowledgeFinishedListener {
        public void onAcknowledgeFinished(BillingResult result);
    }

    public interface OnBuyFinishedListener {
        public void onBuyFinished(BillingResult result, Purchase purchase);
    }

    public interface OnGetInventoryFinishedListener {
        public void onGetInventoryFinished(BillingResult result, List<Purchase> purchaseList);
    }

    public interface OnGetItemDetailsFinishedListener {
        public void onGetItemDetailsFinished(BillingResult result, List<SkuDetails> skuList);
    }

    public interface OnConsumeFinishedListener {
        public void onConsumeFinished(BillingResult result, Purchase purchase);
    }


    /**
     * Pairs the SKU of the flow just launched with the listener to notify; onPurchasesUpdated
     * matches incoming purchases against this sku.
     */
    private class BuyCallback {
        String sku;
        OnBuyFinishedListener listener;

        BuyCallback(String sku, OnBuyFinishedListener listener) {
            this.sku = sku;
            this.listener = listener;
        }
    }
    private boolean mBillingServiceConnected;
    private BillingClient mBillingClient;
    private PurchaseUpdateListener mPurchaseListener = new PurchaseUpdateListener();
    /**
     * Holds at most one pending purchase. Each buyItem or upgradeSubscription replaces it, so only
     * the latest caller's listener can be notified. It is cleared when a matching purchase arrives
     * or when an update comes with a null list.
     */
    private BuyCallback mCallback = null;
    /**
     * Product details keyed by SKU, filled only by successful detail queries; a later query for
     * the same SKU overwrites the entry. It is written from the billing callback and read by the
     * buy, upgrade and receipt methods.
     */
    private Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private String mBase64EncodedPublicKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBillingServiceConnected = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Builds the client with pending purchases enabled and starts connecting. Setup finishes
     * asynchronously, so canMakePayment can still be false right after this returns.
     */
    protected void initializeIAB(String base64EncodedPublicKey, boolean debuggingEnabled) {
        mBase64EncodedPublicKey = base64EncodedPublicKey;
        mBillingClient =
                BillingClient.newBuilder(this).setListener(mPurchaseListener).enablePendingPurchases().build();
        connectToPlayBillingService();
    }

    protected void initializeIAB(String base64EncodedPublicKey, boolean debuggingEnabled, KonamiIabInitializationFinishedListener initListener) {
        mBase64EncodedPublicKey = base64EncodedPublicKey;
        mBillingClient =
                BillingClient.newBuilder(this).setListener(mPurchaseListener).enablePendingPurchases().build();
        connectToPlayBillingService();
        // The listener gets true as soon as the connection has been started, without waiting for
        // onBillingSetupFinished to report the setup result.
        initListener.onInitializationFinished(true);
    }
    
    /**
     * Starts or restarts the connection. The flag becomes true only on an OK setup result and
     * false on disconnect; a failed setup leaves it unchanged. This method is called again from
     * isFeatureSupported, buyItem and upgradeSubscription whenever they see SERVICE_DISCONNECTED.
     */
    private void connectToPlayBillingService() {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Billing Service Disconnected.");
                mBillingServiceConnected = false;
            }
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Billing Service Connected.");
                    mBillingServiceConnected = true;
                }
            }
        });
    }

    /**
     * Queries in-app products only; passing null for the subscription array makes the worker skip
     * that query.
     */
    public void getItemDetails(String[] skuArray, final OnGetItemDetailsFinishedListener listener) {
        getItemDetails(skuArray, null, listener);
    }

    /**
     * Runs the queries on a new thread because getItemDetailsSync blocks until its callback fires.
     * In-app results come first, then subscriptions. The listener always receives OK, even when a
     * query failed; the list simply lacks those items. For example, if the in-app query fails and
     * two subscriptions are found, the listener gets OK with two entries.
     */
    public void getItemDetails(final String[] inappSkuArray, final String[] subSkuArray, final OnGetItemDetailsFinishedListener listener) {
        Log.d(TAG, "getItemDetails[Array]");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<SkuDetails> skuList = new ArrayList<SkuDetails>();
                if (inappSkuArray != null) {
                    List<SkuDetails> skus = getItemDetailsSync(inappSkuArray, BillingClient.SkuType.INAPP);
                    if (skus != null) {
                        skuList.addAll(skus);
                    }
                }
                if (subSkuArray != null) {
                    List<SkuDetails> skus = getItemDetailsSync(subSkuArray, BillingClient.SkuType.SUBS);
                    if (skus != null) {
                        skuList.addAll(skus);
                    }
                }
                // This parts is working UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final BillingResult result =
                                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).setDebugMessage("").build();
                        listener.onGetItemDetailsFinished(result, skuList);
                    }
                });
            }
        }).start();
    }

    /**
     * Turns the asynchronous query into a blocking call. A latch of one is counted down in the
     * callback on both success and failure, so await returns once any response arrives. On success
     * the details go into both the returned list and the cache. A failed response yields an empty
     * list, and an interruption yields null, which callers skip.
     */
    private List<SkuDetails> getItemDetailsSync(String[] skuArray, String productType) {
        final List<SkuDetails> skuList = new ArrayList<SkuDetails>();
        final CountDownLatch latch = new CountDownLatch(1);

        // Arrays.asList wraps the array, so skuArray must not be null; both callers check for null
        // first.
        List<String> skuListArg = Arrays.asList(skuArray);
        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        skuDetailsParamsBuilder.setSkusList(skuListArg).setType(productType);
        mBillingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    skuList.addAll(details);
                    for (SkuDetails sd : details) {
                        mSkuMap.put(sd.getSku(), sd);
                    }
                } else {
                    Log.d(TAG, "getItemDetailsSync Failed Result:" + result.getResponseCode());
                }
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
        return skuList;
    }


    /**
     * Receives every purchase update from the client and routes it to the single pending buy
     * callback.
     */
    class PurchaseUpdateListener implements PurchasesUpdatedListener {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
            Log.d(TAG, "onPurchasesUpdated:");
            Log.d(TAG, "  Response code:"+result.getResponseCode());
            if (list != null) {
                for (Purchase item : list) {
                    // mCallback is read once into a local so the check and the call use the same
                    // object. It is cleared before the listener runs, so a listener that starts
                    // another buy keeps its new callback. Purchases whose SKU differs are ignored:
                    // with "a" pending and a list holding only "b", nobody is notified and the
                    // callback stays.
                    BuyCallback callback = mCallback;
                    if (callback != null && callback.sku.equals(item.getSku())) {
                        mCallback = null;
                        callback.listener.onBuyFinished(result, item);
                    }
                }
            } else {
                // Failed or Canceled
                BuyCallback callback = mCallback;
                // A null list means failure or cancellation. The pending callback, whatever its
                // SKU, gets the result code with a null purchase.
                mCallback = null;
                if (callback != null) callback.listener.onBuyFinished(result, null);
            }
        }
    }

    // System API
    public boolean canMakePayment() {
        // Asks the client directly, so the answer reflects the live connection rather than
        // mBillingServiceConnected.
        return mBillingClient.isReady();
    }

    public boolean isFeatureSupported(String featureName) {
        // Only OK counts as supported. SERVICE_DISCONNECTED also starts a reconnect and falls
        // through to return false, so the caller must ask again later.
        switch (mBillingClient.isFeatureSupported(featureName).getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                return true;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                connectToPlayBillingService();
        }
        return false;
    }

    public boolean isSubscriptionsSupported() {
        return isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
    }

    public boolean isSubscriptionUpgradeSupported() {
        return isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE);
    }

    /**
     * Returns null until a getItemDetails query has loaded this SKU.
     */
    public SkuDetails getCachedItemDetail(String sku) {
        return mSkuMap.get(sku);
    }

    /**
     * Requires details cached by an earlier getItemDetails. Without them no flow is launched, and
     * the listener gets DEVELOPER_ERROR with a null purchase, posted to the UI thread.
     */
    public void buyItem(String sku, String accountId, String profileId, OnBuyFinishedListener listener) {
        SkuDetails skuDetails = mSkuMap.get(sku);
        if (skuDetails != null) {
            buyItem(skuDetails, accountId, profileId, listener);
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    listener.onBuyFinished(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR).build(), null);
                }
            });
        }
    }

    public void buyItem(SkuDetails skuDetails, String accountId, String profileId, OnBuyFinishedListener listener) {
        BillingFlowParams flowParams =
                BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setAccountId(accountId).setDeveloperId(profileId).build();
        Log.d(TAG, "Now buying...");
        // Set before launching so that an update delivered during the flow finds it. The launch
        // result is used only to detect SERVICE_DISCONNECTED, which starts a reconnect; the
        // listener hears only through onPurchasesUpdated.
        mCallback = new BuyCallback(skuDetails.getSku(), listener);
        int responseCode = mBillingClient.launchBillingFlow(this, flowParams).getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            connectToPlayBillingService();
        }
    }

    /**
     * Looks up cached details the same way as buyItem, reporting DEVELOPER_ERROR on the UI thread
     * when the SKU is unknown.
     */
    public void upgradeSubscription(String sku, String oldSku, String accountId, String profileId, OnBuyFinishedListener listener) {
        SkuDetails skuDetails = mSkuMap.get(sku);
        if (skuDetails != null) {
            upgradeSubscription(skuDetails, oldSku, accountId, profileId, listener);
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    listener.onBuyFinished(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR).build(), null);
                }
            });
        }
    }

    public void upgradeSubscription(SkuDetails skuDetails, String oldSku, String accountId, String profileId, OnBuyFinishedListener listener) {
        // setOldSku names the subscription being replaced; otherwise this follows the same
        // callback and reconnect path as buyItem.
        BillingFlowParams flowParams =
                BillingFlowParams.newBuilder().setOldSku(oldSku).setSkuDetails(skuDetails).setAccountId(accountId).setDeveloperId(profileId).build();
        Log.d(TAG, "Now upgrading...");
        mCallback = new BuyCallback(skuDetails.getSku(), listener);
        int responseCode = mBillingClient.launchBillingFlow(this, flowParams).getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            connectToPlayBillingService();
        }
    }

    /**
     * Both queries run synchronously on the caller's thread, and the listener is called on that
     * thread too. A product type whose query is not OK is left out, yet the listener always
     * receives OK.
     */
    public void getInventory(OnGetInventoryFinishedListener listener) {
        Purchase.PurchasesResult inappResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        Purchase.PurchasesResult subsResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        List<Purchase> purchaseList = new ArrayList<Purchase>();
        if (inappResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            purchaseList.addAll(inappResult.getPurchasesList());
        }
        if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            purchaseList.addAll(subsResult.getPurchasesList());
        }
        BillingResult result = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        listener.onGetInventoryFinished(result, purchaseList);
    }

    /**
     * The account id is sent as the developer payload; the listener is called from the client's
     * response callback with whatever result it reports.
     */
    public void acknowledgePurchase(Purchase purchase, String obfuscatedAccountId, final OnAcknowledgeFinishedListener listener) {
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                listener.onAcknowledgeFinished(billingResult);
            }
        };
        AcknowledgePurchaseParams params =
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).setDeveloperPayload(obfuscatedAccountId).build();
        mBillingClient.acknowledgePurchase(params, acknowledgePurchaseResponseListener);
    }

    public void consumeItem(Purchase purchase, String obfuscatedAccountId, final OnConsumeFinishedListener listener) {
        ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // Reports the Purchase passed in, not the token returned by the callback.
                listener.onConsumeFinished(billingResult, purchase);
            }
        };
        ConsumeParams params =
                ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).setDeveloperPayload(obfuscatedAccountId).build();
        mBillingClient.consumeAsync(params, consumeResponseListener);
    }

    /**
     * Combines the purchase's original JSON and signature with the price and currency from the
     * detail cache. Price is micros divided by a million, so 1230000 gives 1.23. Without cached
     * details the price is 0 and the currency is "XXX". Any JSONException returns "{}".
     */
    public String getReceipt(Purchase purchase) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("receipt", purchase.getOriginalJson());
            obj.put("signature", purchase.getSignature());
            SkuDetails details = getCachedItemDetail(purchase.getSku());
            if (details != null) {
                obj.put("price", details.getPriceAmountMicros() / 1000000.0);
                obj.put("currency", details.getPriceCurrencyCode());
            }else{
                obj.put("price", 0);
                obj.put("currency", "XXX");
            }
        } catch(JSONException e) {
            return "{}";
        }
        return obj.toString();
    }

}
