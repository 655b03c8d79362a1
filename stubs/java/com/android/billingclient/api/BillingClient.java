// Stand-in for the Play Billing library (com.android.billingclient.api): a store where nothing is paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One store account shared by every client on the device. It knows no product and owns nothing
 * until a test's own call adds a product (addSkuDetailsForTest) or lets the next purchase flow
 * complete (completeNextPurchaseForTest) or completes a purchase outside any flow
 * (completePurchaseOutsideFlowForTest); any other launched flow ends USER_CANCELED with a null
 * list, and one that cannot start ends with its error code and a null list. The connection, the
 * end of a flow and a purchase made outside it arrive on the main looper, the other answers on the
 * caller's thread. disconnectForTest drops every connection.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
    }

    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<String, SkuDetails>();
    private static final List<Purchase> owned = new ArrayList<Purchase>();
    private static boolean completeNextPurchase;
    private static final List<BillingClient> connected = new ArrayList<BillingClient>();

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;
    private BillingClientStateListener stateListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** A test's own call: the store offers this product. */
    public static synchronized void addSkuDetailsForTest(SkuDetails details) {
        catalogue.put(details.getSku(), details);
    }

    /** A test's own call: the next launched flow ends in a completed purchase. */
    public static synchronized void completeNextPurchaseForTest() {
        completeNextPurchase = true;
    }

    /**
     * A test's own call: the product is bought outside the app's flows (as a pending purchase that
     * completes later), and every connected client's listener is told on the main looper.
     */
    public static synchronized void completePurchaseOutsideFlowForTest(String sku) {
        if (!catalogue.containsKey(sku)) {
            throw new IllegalArgumentException("The store does not offer " + sku);
        }
        final List<Purchase> bought = buy(sku, null);
        for (final BillingClient client : connected) {
            client.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    client.listener.onPurchasesUpdated(result(BillingResponseCode.OK), bought);
                }
            });
        }
    }

    /** A test's own call: every client loses its connection and its state listener is told. */
    public static synchronized void disconnectForTest() {
        for (BillingClient client : connected) {
            client.ready = false;
            client.stateListener.onBillingServiceDisconnected();
        }
        connected.clear();
    }

    /** A test's own call: the store is emptied again. */
    public static synchronized void resetForTest() {
        catalogue.clear();
        owned.clear();
        completeNextPurchase = false;
        connected.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even without a listener or a call to enablePendingPurchases, where Play Billing's
         * build throws IllegalArgumentException for either.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Always ends in OK on the main looper with no Play Store to bind, where Play Billing can end
     * with BILLING_UNAVAILABLE or SERVICE_UNAVAILABLE.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BillingClient.class) {
                    ready = true;
                    BillingClient.this.stateListener = stateListener;
                    connected.remove(BillingClient.this);
                    connected.add(BillingClient.this);
                }
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Answers at once on the caller's thread, where Play Billing delivers this listener's result
     * later on the main thread.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<SkuDetails>();
        if (!ready) {
            responseListener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), found);
            return;
        }
        synchronized (BillingClient.class) {
            for (String sku : params.skus) {
                SkuDetails details = catalogue.get(sku);
                if (details != null && details.getType().equals(params.type)) {
                    found.add(details);
                }
            }
        }
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        final int code;
        final List<Purchase> bought;
        synchronized (BillingClient.class) {
            code = !ready ? BillingResponseCode.SERVICE_DISCONNECTED
                    : !catalogue.containsKey(sku) ? BillingResponseCode.ITEM_UNAVAILABLE
                    : findOwnedSku(sku) != null ? BillingResponseCode.ITEM_ALREADY_OWNED : BillingResponseCode.OK;
            bought = code == BillingResponseCode.OK && completeNextPurchase ? buy(sku, params.oldSku) : null;
            completeNextPurchase = false;
        }
        // A flow that cannot start ends as a cancelled one does: its result and a null list.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(result(bought != null ? BillingResponseCode.OK
                        : code == BillingResponseCode.OK ? BillingResponseCode.USER_CANCELED : code), bought);
            }
        });
        return result(code);
    }

    private static List<Purchase> buy(String sku, String oldSku) {
        Purchase old = oldSku == null ? null : findOwnedSku(oldSku);
        if (old != null) {
            owned.remove(old);
        }
        try {
            JSONObject json = new JSONObject();
            json.put("productId", sku);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("purchaseTime", System.currentTimeMillis());
            Purchase purchase = new Purchase(json.toString(), "");
            owned.add(purchase);
            List<Purchase> list = new ArrayList<Purchase>();
            list.add(purchase);
            return list;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase findOwnedSku(String sku) {
        for (Purchase p : owned) {
            if (p.getSku().equals(sku)) {
                return p;
            }
        }
        return null;
    }

    private static Purchase findOwnedToken(String token) {
        for (Purchase p : owned) {
            if (p.getPurchaseToken().equals(token)) {
                return p;
            }
        }
        return null;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        List<Purchase> list = new ArrayList<Purchase>();
        synchronized (BillingClient.class) {
            for (Purchase p : owned) {
                if (catalogue.get(p.getSku()).getType().equals(skuType)) {
                    list.add(p);
                }
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), list);
    }

    /**
     * Answers at once on the caller's thread, where Play Billing calls the consume listener later
     * on the main thread.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        int code;
        synchronized (BillingClient.class) {
            Purchase p = findOwnedToken(params.purchaseToken);
            code = !ready ? BillingResponseCode.SERVICE_DISCONNECTED
                    : p == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK;
            if (code == BillingResponseCode.OK) {
                owned.remove(p);
            }
        }
        responseListener.onConsumeResponse(result(code), params.purchaseToken);
    }

    /**
     * Only checks that the token is owned and changes no state here, and it answers on the
     * caller's thread, where Play Billing answers on the main thread.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code;
        synchronized (BillingClient.class) {
            code = !ready ? BillingResponseCode.SERVICE_DISCONNECTED
                    : findOwnedToken(params.purchaseToken) == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK;
        }
        responseListener.onAcknowledgePurchaseResponse(result(code));
    }

    /**
     * Every other feature name gives FEATURE_NOT_SUPPORTED here, where Play Billing also knows
     * others, such as priceChangeConfirmation, and answers from the Play Store.
     */
    public BillingResult isFeatureSupported(String feature) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        boolean known = FeatureType.SUBSCRIPTIONS.equals(feature) || FeatureType.SUBSCRIPTIONS_UPDATE.equals(feature);
        return result(known ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }
}
