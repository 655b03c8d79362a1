/*
 * Runs the same Play Billing wrapper as a NativeActivity, but every result goes to one of the
 * native methods declared at the end instead of to listener objects, so callers pass no listeners.
 * initializeIAB must run first to build the client and start the connection. Product details are
 * fetched on a worker thread, cached by SKU, and used by the buy, upgrade and receipt methods. One
 * pending buy record ties a launched flow to the purchase update that reports it.
 */
package jp.obririx.android.common.iab;

import android.app.NativeActivity;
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

public class KonamiIabBaseNativeActivity extends NativeActivity {

    public static final String TAG = "KonamiIabBaseNativeActivity";

    /**
     * Records only the SKU of the flow just launched; results go to nativeOnBuyFinished, so no
     * listener is stored.
     */
    private class BuyCallback {
        String sku;

        BuyCallback(String sku) {
            this.sku = sku;
        }
    }

    private boolean mBillingServiceConnected;
    private BillingClient mBillingClient;
    private PurchaseUpdateListener mPurchaseListener = new PurchaseUpdateListener();
    /**
     * At most one pending purchase; each buy or upgrade replaces it. It is cleared when a matching
     * purchase arrives or when an update carries a null list.
     */
    private BuyCallback mCallback = null;
    /**
     * SKU to details cache, filled only by successful queries and read by the buy, upgrade and
     * receipt methods.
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
     * Builds the client with pending purchases enabled and starts connecting; setup completes
     * later on the client's callback.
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
        // Reports true right after the connection has been started, before the setup result is
        // known.
        initListener.onInitializationFinished(true);
    }
    
    /**
     * The flag becomes true only on an OK setup result and false on disconnect. This method is
     * also called when a later call sees SERVICE_DISCONNECTED.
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
     * In-app products only; the null subscription array skips that query.
     */
    public void getItemDetails(String[] skuArray) {
        getItemDetails(skuArray, null);
    }

    /**
     * Works on a new thread because each getItemDetailsSync blocks. nativeOnGetItemDetailsFinished
     * always receives OK on the UI thread, with in-app details before subscription details; a
     * failed query just contributes nothing.
     */
    public void getItemDetails(final String[] inappSkuArray, final String[] subSkuArray) {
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
                        nativeOnGetItemDetailsFinished(result, skuList);
                    }
                });
            }
        }).start();
    }

    /**
     * Blocks on a one-count latch released in the callback whether or not the query succeeded. The
     * result is an empty list on failure, null on interruption, and otherwise the details, which
     * are also cached.
     */
    private List<SkuDetails> getItemDetailsSync(String[] skuArray, String productType) {
        final List<SkuDetails> skuList = new ArrayList<SkuDetails>();
        final CountDownLatch latch = new CountDownLatch(1);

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
     * Receives all purchase updates from the client and forwards the matching one to native code.
     */
    class PurchaseUpdateListener implements PurchasesUpdatedListener {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
            Log.d(TAG, "onPurchasesUpdated:");
            Log.d(TAG, "  Response code:"+result.getResponseCode());
            if (list != null) {
                for (Purchase item : list) {
                    // Purchases for a SKU other than the pending one are ignored and leave
                    // mCallback set. The callback is cleared before the native call.
                    BuyCallback callback = mCallback;
                    if (callback != null && callback.sku.equals(item.getSku())) {
                        mCallback = null;
                        nativeOnBuyFinished(result, item);
                    }
                }
            } else {
                // Failed or Canceled
                mCallback = null;
                // On failure or cancel, native code is notified with a null purchase even when no
                // purchase was pending.
                nativeOnBuyFinished(result, null);
            }
        }
    }

    // System API
    public boolean canMakePayment() {
        return mBillingClient.isReady();
    }

    /**
     * True only for OK; a SERVICE_DISCONNECTED result starts a reconnect and still returns false.
     */
    public boolean isFeatureSupported(String featureName) {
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
     * Null until getItemDetails has loaded this SKU.
     */
    public SkuDetails getCachedItemDetail(String sku) {
        return mSkuMap.get(sku);
    }

    /**
     * Without cached details no flow starts, and nativeOnBuyFinished receives DEVELOPER_ERROR and
     * a null purchase on the UI thread.
     */
    public void buyItem(String sku, String accountId, String profileId) {
        SkuDetails skuDetails = mSkuMap.get(sku);
        if (skuDetails != null) {
            buyItem(skuDetails, accountId, profileId);
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    nativeOnBuyFinished(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR).build(), null);
                }
            });
        }
    }

    public void buyItem(SkuDetails skuDetails, String accountId, String profileId) {
        BillingFlowParams flowParams =
                BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setAccountId(accountId).setDeveloperId(profileId).build();
        Log.d(TAG, "Now buying...");
        // Stored before launching so the update can be matched. The launch result is checked only
        // for SERVICE_DISCONNECTED, which triggers a reconnect.
        mCallback = new BuyCallback(skuDetails.getSku());
        int responseCode = mBillingClient.launchBillingFlow(this, flowParams).getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            connectToPlayBillingService();
        }
    }

    /**
     * Same cache lookup and DEVELOPER_ERROR path as buyItem.
     */
    public void upgradeSubscription(String sku, String oldSku, String accountId, String profileId) {
        SkuDetails skuDetails = mSkuMap.get(sku);
        if (skuDetails != null) {
            upgradeSubscription(skuDetails, oldSku, accountId, profileId);
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    nativeOnBuyFinished(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR).build(), null);
                }
            });
        }
    }

    public void upgradeSubscription(SkuDetails skuDetails, String oldSku, String accountId, String profileId) {
        // setOldSku identifies the subscription being replaced; the rest matches buyItem.
        BillingFlowParams flowParams =
                BillingFlowParams.newBuilder().setOldSku(oldSku).setSkuDetails(skuDetails).setAccountId(accountId).setDeveloperId(profileId).build();
        Log.d(TAG, "Now upgrading...");
        mCallback = new BuyCallback(skuDetails.getSku());
        int responseCode = mBillingClient.launchBillingFlow(this, flowParams).getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            connectToPlayBillingService();
        }
    }

    /**
     * Runs synchronously and calls nativeOnGetInventoryFinished on the caller's thread with OK,
     * leaving out any product type whose query failed.
     */
    public void getInventory() {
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
        nativeOnGetInventoryFinished(result, purchaseList);
    }

    /**
     * The account id goes in as the developer payload; the acknowledge result is passed on
     * unchanged.
     */
    public void acknowledgePurchase(Purchase purchase, String obfuscatedAccountId) {
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                nativeOnAcknowledgeFinished(billingResult);
            }
        };
        AcknowledgePurchaseParams params =
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).setDeveloperPayload(obfuscatedAccountId).build();
        mBillingClient.acknowledgePurchase(params, acknowledgePurchaseResponseListener);
    }

    public void consumeItem(Purchase purchase, String obfuscatedAccountId) {
        ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // Passes the original Purchase to native code instead of the returned token.
                nativeOnConsumeFinished(billingResult, purchase);
            }
        };
        ConsumeParams params =
                ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).setDeveloperPayload(obfuscatedAccountId).build();
        mBillingClient.consumeAsync(params, consumeResponseListener);
    }

    /**
     * Receipt JSON built from the original JSON and signature, plus the cached price in currency
     * units (micros divided by a million, so 990000 gives 0.99) and the currency code. Without
     * cached details it uses 0 and "XXX"; a JSON error yields "{}".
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

    /**
     * Implemented in native code. Each is called from a billing callback, the UI thread or the
     * caller's thread, depending on the method above that reports it.
     */
    public native void nativeOnAcknowledgeFinished(BillingResult result);
    public native void nativeOnBuyFinished(BillingResult result, Purchase purchase);
    public native void nativeOnGetInventoryFinished(BillingResult result, List<Purchase> purchaseList);
    public native void nativeOnGetItemDetailsFinished(BillingResult result, List<SkuDetails> skuList);
    public native void nativeOnConsumeFinished(BillingResult result, Purchase purchase);
}
