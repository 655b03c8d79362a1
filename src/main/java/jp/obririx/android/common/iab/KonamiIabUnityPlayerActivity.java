/*
 * Bridges a Unity game activity to Google Play Billing, checks Google Play services at startup and
 * forwards matching deep links to Adjust. initializeIAB must run first, because every billing
 * method uses the BillingClient it builds and connects. getItemDetails fetches product details on
 * a worker thread and caches them in mSkuMap, which the SKU-string overloads of buyItem and
 * upgradeSubscription and getReceipt read. A purchase flow stores a single pending BuyCallback,
 * which PurchaseUpdateListener resolves when Play reports the result. consumeItem or
 * acknowledgePurchase then completes the purchase, and each outcome returns through the nested
 * listener interfaces.
 */
package jp.obririx.android.common.iab;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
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
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import jp.valdelix.sdk.valdelix.ValdelixNetwork;

import org.json.JSONException;
import org.json.JSONObject;

public class KonamiIabUnityPlayerActivity extends UnityPlayerActivity
{
	public static final String TAG = "KonamiIabUnityPlayerActivity";

	/**
	 * Created only by initializeIAB, so it stays null until then and any billing call made earlier
	 * fails on it.
	 */
	private BillingClient mBillingClient;
	/**
	 * Holds the one purchase flow in progress; starting another buy or upgrade replaces it, so
	 * only the latest listener can be notified.
	 */
	private BuyCallback mCallback = null;
	private String mBase64EncodedPublicKey;
	/**
	 * Set true once setup reports OK and false on disconnect; onCreate resets it to false.
	 */
	private boolean mBillingServiceConnected;

	private PurchaseUpdateListener mPurchaseListener = new PurchaseUpdateListener();

	/**
	 * Filled from every successful detail query, keyed by product id; later queries overwrite
	 * entries with the same id.
	 */
	private Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();

	/**
	 * Passed to the Play services error dialog so that its outcome can be told apart in
	 * onActivityResult from results reported under other request codes.
	 */
	static final int REQUEST_GOOGLE_PLAY_SERVICES = 12345;

	static final String SYS_GAMEOBJECT = "_sys";
	static final String SYS_QUIT_FUNCTION = "CallbackQuit";
	/**
	 * Matched as a prefix of the whole deep-link string, so any URI beginning with it counts as an
	 * Adjust link.
	 */
	static final String URL_SCHEME_ADJUST = "jp.obririx.castlevania.adjust";

	private void applicationQuit() {
		// Sends an empty argument to the Unity object's quit callback; the quitting itself happens
		// on the Unity side.
		UnityPlayer.UnitySendMessage(SYS_GAMEOBJECT, SYS_QUIT_FUNCTION, "");
	}

	/**
	 * Returns true only when Play services reports SUCCESS; otherwise it starts a resolution
	 * dialog or ends the app, then returns false.
	 */
	private boolean checkGooglePlayServicesAvailable() {
		Log.d(TAG, "checkGooglePlayServicesAvailable");
		final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		final int code = googleAPI.isGooglePlayServicesAvailable(this);
		if (code != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(code)) {
				Log.d(TAG, "checkGooglePlayServicesAvailable(0):code="+code);
				// The dialog's own result arrives in onActivityResult under
				// REQUEST_GOOGLE_PLAY_SERVICES.
				googleAPI.showErrorDialogFragment(this, code, REQUEST_GOOGLE_PLAY_SERVICES,
												  new DialogInterface.OnCancelListener() {
													  @Override
													  public void onCancel(DialogInterface dialog) {
														  // A dismissed dialog is sent through the same path
														  // as a declined resolution, so it also leads to
														  // showErrorAndQuit.
														  onActivityResult(REQUEST_GOOGLE_PLAY_SERVICES, Activity.RESULT_CANCELED, null);
													  }
												  });
			} else {
				Log.d(TAG, "checkGooglePlayServicesAvailable(1):code="+code);
				showErrorAndQuit(code);
			}
			return false;
		} else {
			Log.d(TAG, "checkGooglePlayServicesAvailable:Success");
		}
		return true;
	}

	/**
	 * Uses Unity's current activity rather than this, and shows the Play services error text in a
	 * long toast before the quit message is sent.
	 */
	private void showErrorAndQuit(final int code) {
		final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		final Activity activity = UnityPlayer.currentActivity;
		// Posted to the UI thread because toasts must be shown there, and callers may be on other
		// threads.
		activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, googleAPI.getErrorString(code), Toast.LENGTH_LONG).show();
					applicationQuit();
				}
			});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_GOOGLE_PLAY_SERVICES && resultCode != Activity.RESULT_OK) {
			// A declined resolution ends as the unresolvable case does.
			showErrorAndQuit(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this));
		} else if (requestCode != REQUEST_GOOGLE_PLAY_SERVICES) {
			// The ad SDK's activities report back under their own request codes.
			ValdelixNetwork.handleActivityResult(requestCode, resultCode, data);
		}
	}

    private void connectToPlayBillingService() {
		// Asynchronous: this returns at once, and the listener later records whether setup
		// succeeded.
		mBillingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingServiceDisconnected() {
					Log.d(TAG, "Billing Service Disconnected.");
					mBillingServiceConnected = false;
				}

				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					int responseCode = billingResult.getResponseCode();
					// A failed setup leaves the connected flag unchanged and starts no retry here.
					if ( responseCode ==  BillingClient.BillingResponseCode.OK) {
						Log.d(TAG, "Billing Service Connected.");
						mBillingServiceConnected = true;
					}
				}
			});
    }

	/**
	 * Blocks the calling thread until the query callback fires, so it must not run on the thread
	 * that delivers that callback; getItemDetails calls it from a fresh thread.
	 */
	private List<SkuDetails> getItemDetailsSync(String[] skuArray, String type) {
		final List<SkuDetails> detailsList = new ArrayList<SkuDetails>();

		final CountDownLatch latch = new CountDownLatch(1);

		List<String> skusList = Arrays.asList(skuArray);
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skusList).setType(type);
		mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> details) {
					if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
						// The list is filled from the callback thread and read only after the
						// latch is released, so the caller sees it complete.
						detailsList.addAll(details);
						for (SkuDetails d : details) {
							mSkuMap.put(d.getSku(), d);
						}
					} else {
						// On failure the caller still gets an empty list, because the latch is
						// released either way.
						Log.d(TAG, "getItemDetailsSync Failed Result:" + billingResult.getResponseCode());
					}
					latch.countDown();
				}
			});
		try {
            latch.await();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            // Only an interrupted wait returns null; a failed query returns an empty list.
            return null;
        }
		return detailsList;
	}

	private void reportReengagement(Uri deeplink) {
		// A null URI, which is the case for a launch without data, is ignored.
		if(deeplink != null) {
			Log.d(TAG, "deep_link=" + deeplink.toString());
			if(deeplink.toString().startsWith(URL_SCHEME_ADJUST)) {
				Log.d(TAG, "THIS SCHEME is ADJUST");
				try {
					// Exceptions from the Adjust call are caught and logged so that a bad link
					// cannot stop startup.
					trySendingTheDeeplink(deeplink);

					Log.d(TAG, "Adjust.appWillOpenUrl CALLED");
                } catch (Exception e) {
                    Log.d(TAG, "Adjust.appWillOpenUrl ERROR: " + e.toString());
                }
			}
		}
	}

	private void trySendingTheDeeplink(final Uri deeplink) {
		// When Adjust reports it is enabled, the link is handed over at once; otherwise the method
		// calls itself again from a background task.
		if(Adjust.isEnabled()) {
			Adjust.appWillOpenUrl(deeplink, getApplicationContext());
		}
		else {
		 // Retry after a delay until Adjust is enabled
		 AsyncTask.execute(new Runnable() {
			 @Override
			 public void run() {
				 try {
					 // Waits 3000 ms between checks with no retry limit; an interrupt ends the
					 // retry chain and the link is dropped.
					 Thread.sleep(3000);
					 trySendingTheDeeplink(deeplink);
				 } catch (InterruptedException e) { }
			 }
		 });
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// The result is ignored; the failure paths handle themselves through the dialog or the
		// quit message.
		checkGooglePlayServicesAvailable();

		// Handles a deep link that started the activity, while onNewIntent covers links that
		// arrive once it is running.
		reportReengagement(getIntent().getData());

		mBillingServiceConnected = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
    protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		reportReengagement(newIntent.getData());
    }

	/**
	 * Returns null for any product not yet fetched through getItemDetails.
	 */
	public SkuDetails getCachedItemDetail(String sku) {
		return mSkuMap.get(sku);
	}

	/**
	 * Calls the listener synchronously on the calling thread; a query that fails adds nothing, and
	 * the result passed on is always OK.
	 */
	public void getInventory(final OnGetInventoryFinishedListener listener) {
		Purchase.PurchasesResult result_inapp = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
		Purchase.PurchasesResult result_subs  = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

		List<Purchase> purchaseList = new ArrayList<Purchase>();
		if(result_inapp.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			// In-app purchases come first in the combined list, followed by subscriptions.
			purchaseList.addAll(result_inapp.getPurchasesList());
		}
		if(result_subs.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			purchaseList.addAll(result_subs.getPurchasesList());
		}

		BillingResult.Builder result = BillingResult.newBuilder();
		result.setResponseCode(BillingClient.BillingResponseCode.OK);

		listener.onGetInventoryFinished(result.build(), purchaseList);
	}

	/**
	 * Fetches in-app products only; the null subscription array skips the second query.
	 */
	public void getItemDetails(final String[] inAppSkus, final OnGetItemDetailsFinishedListener listener) {
		getItemDetails(inAppSkus, null, listener);
	}

	public void getItemDetails(final String[] inAppSkus, final String[] subsSkus, final OnGetItemDetailsFinishedListener listener) {
		Log.d(TAG, "getItemDetails [Array]");

		// Runs on a new thread because getItemDetailsSync blocks while waiting for its callback.
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						final List<SkuDetails> detailsList = new ArrayList<SkuDetails>();
						// A null array skips its query, so passing both arrays as null still
						// reports OK with an empty list.
						if(inAppSkus != null) {
							final List<SkuDetails> inAppList = getItemDetailsSync(inAppSkus, BillingClient.SkuType.INAPP);
							if(inAppList != null) {
								detailsList.addAll(inAppList);
							}
						}
						if(subsSkus != null) {
							final List<SkuDetails> subsList = getItemDetailsSync(subsSkus, BillingClient.SkuType.SUBS);
							if(subsList != null) {
								detailsList.addAll(subsList);
							}
						}

						// Posted back to the UI thread so that the listener runs where
						// Unity-facing callers expect.
						runOnUiThread(
							new Runnable() {
								@Override
								public void run() {
									BillingResult.Builder result = BillingResult.newBuilder();
									// Always reports OK; failed queries show up only as missing
									// entries in the list.
									result.setResponseCode(BillingClient.BillingResponseCode.OK).setDebugMessage("");
									listener.onGetItemDetailsFinished(result.build(), detailsList);
								}
							}); 
					}}).start();
	}

	public boolean canMakePayment() {
		// True only while the client is connected; this throws if initializeIAB has not run.
		return mBillingClient.isReady();
	}

	protected void initializeIAB(String base64PublicKey, final boolean isConsumeItemWhenSucceeded) {
		mBase64EncodedPublicKey = base64PublicKey;

		// Enabling pending purchases lets purchases that are not yet paid reach the purchase
		// listener.
		mBillingClient = BillingClient.newBuilder(this)
			.setListener(mPurchaseListener)
			.enablePendingPurchases() 
			.build();

		connectToPlayBillingService();
	}

	/**
	 * The listener is called right after startConnection returns, before the connection result is
	 * known.
	 */
	protected void initializeIAB(String base64PublicKey, final boolean isConsumeItemWhenSucceeded, final KonamiIabInitializationFinishedListener listener) {
		mBase64EncodedPublicKey = base64PublicKey;

		mBillingClient = BillingClient.newBuilder(this)
			.setListener(mPurchaseListener)
			.enablePendingPurchases() 
			.build();

		connectToPlayBillingService();
		listener.onInitializationFinished(true);
	}

	/**
	 * The customer id becomes the account id and the payload the developer id in the flow
	 * parameters.
	 */
	public void buyItem(final SkuDetails details, final String customerId, final String developerPayload, final OnBuyFinishedListener listener) {
		BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(details)
			.setAccountId(customerId)
			.setDeveloperId(developerPayload).build();

		Log.d(TAG, "Now buying...");
		// Stored before launching so that a quick purchase update can already find it.
		mCallback = new BuyCallback(details.getSku(), listener);
		BillingResult result = mBillingClient.launchBillingFlow(this, params);
		// On a lost connection it starts a reconnect but does not relaunch the flow; a later call
		// must retry.
		if(result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
			connectToPlayBillingService();
		}
	}

	public void buyItem(final String sku, final String customerId, final String developerPayload, final OnBuyFinishedListener listener) {
		// Needs the product to have been cached by getItemDetails; otherwise the listener gets
		// DEVELOPER_ERROR and a null purchase, posted to the UI thread.
		SkuDetails skuDetails= mSkuMap.get(sku);
		if(skuDetails != null) {
			buyItem(skuDetails, customerId, developerPayload, listener);
		}
		else {
			runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						BillingResult result = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR).build();
						listener.onBuyFinished(result, null);
					}
				}); 
		}
	}

	// --------------------------------------------------------------------------------
	// ■ 購入済みアイテムを使用済みアイテムにします
	// ↓
	// @param Purchase purchase 購入したアイテム
	// @return void
	// --------------------------------------------------------------------------------
	public void consumeItem(final Purchase purchase, final String developerPayload, final OnConsumeFinishedListener listener) {
		ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
				@Override
				public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
					// Hands back the original Purchase object instead of the token the library
					// passes, so the caller keeps its full data.
					listener.onConsumeFinished(billingResult, purchase);
				}
			};
		ConsumeParams consumeParams = ConsumeParams.newBuilder()
			.setPurchaseToken(purchase.getPurchaseToken())
			.setDeveloperPayload(developerPayload)
			.build();
        mBillingClient.consumeAsync(consumeParams, consumeListener);
	}

	// --------------------------------------------------------------------------------
	// ■ 購入済みアイテムの確認(アイテム付与)を行う
	// ↓
	// @param Purchase purchase 購入したアイテム
	// @return void
	// --------------------------------------------------------------------------------
	public void acknowledgePurchase (Purchase purchase, String developerPayload, final OnAcknowledgeFinishedListener listener) {
		// The listener receives only the BillingResult, so callers must keep track of which
		// purchase it belongs to.
		AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
				@Override
				public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
					listener.onAcknowledgeFinished(billingResult);
				}
			};
		AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
			.setPurchaseToken(purchase.getPurchaseToken())
			.setDeveloperPayload(developerPayload)
			.build();
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
	}

	/**
	 * Same as buyItem, except that it sets the old SKU so Play treats the flow as a change from
	 * that subscription.
	 */
	public void upgradeSubscription(final SkuDetails details, final String oldSKU, final String customerId, final String developerPayload, final OnBuyFinishedListener listener) {
		BillingFlowParams params = BillingFlowParams.newBuilder()
			.setOldSku(oldSKU)
			.setSkuDetails(details)
			.setAccountId(customerId)
			.setDeveloperId(developerPayload).build();

		Log.d(TAG, "Now upgrading...");
		mCallback = new BuyCallback(details.getSku(), listener);
		BillingResult result = mBillingClient.launchBillingFlow(this, params);
		if(result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
			connectToPlayBillingService();
		}
	}

	public void upgradeSubscription(final String sku, final String oldSKU, final String customerId, final String developerPayload, final OnBuyFinishedListener listener) {
		// Uses the same cache rule as buyItem: an unknown product yields DEVELOPER_ERROR and a
		// null purchase.
		SkuDetails skuDetails= mSkuMap.get(sku);
		if(skuDetails != null) {
			upgradeSubscription(skuDetails, oldSKU, customerId, developerPayload, listener);
		}
		else {
			runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						BillingResult result = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR).build();
						listener.onBuyFinished(result, null);
					}
				}); 
		}
	}

	// --------------------------------------------------------------------------------
	// ■ public String getReceipt(Purchase purchase)↓
	// ↓
	// ■ 引数「purchase」のレシート・署名・価格・通貨をJSON文字列で返却します
	// ↓
	// ↓
	// @param Purchase purchase 購入結果
	// @return String JSON文字列
	// --------------------------------------------------------------------------------
	public String getReceipt(Purchase purchase) {
		JSONObject json = new JSONObject();
		try {
			json.put("receipt",   purchase.getOriginalJson());
			json.put("signature", purchase.getSignature());
			// Price and currency come from the cached details, not from the purchase itself.
			SkuDetails details = getCachedItemDetail(purchase.getSku());
			if(details != null) {
				// Converts micro-units to a decimal amount, for example 1200000000 micros gives
				// 1200.0.
				json.put("price",    details.getPriceAmountMicros() / 1000000.0);
				json.put("currency", details.getPriceCurrencyCode());
			}
			else {
				// Without cached details the price is 0 and the currency is "XXX", so the receipt
				// and signature are still sent.
				json.put("price", 0);
				json.put("currency", "XXX");
			}
		} catch (JSONException e) {
			// Any JSON failure yields an empty object instead of a partial one.
			return "{}";
		}
		return json.toString();
	}

	// --------------------------------------------------------------------------------
	// ■ public boolean isFeatureSupported(final String feature)
	// ↓
	// ↓
	// @param String feature フィーチャー名
	// @return	boolean 対応如何
	// --------------------------------------------------------------------------------
	public boolean isFeatureSupported(String feature) {
		// Only OK returns true; every other code, known or not, returns false.
		final BillingResult result = mBillingClient.isFeatureSupported(feature);
		switch (result.getResponseCode()) {
		case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
			// Starts a reconnect but still returns false for this call, so asking again later can
			// give a different answer.
			connectToPlayBillingService();
			return false;
		case BillingClient.BillingResponseCode.OK:
			return true;
		case BillingClient.BillingResponseCode.USER_CANCELED:
			return false;
		case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
			return false;
		case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
			return false;
		case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
			return false;
		case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
			return false;
		case BillingClient.BillingResponseCode.ERROR:
			return false;
		case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
			return false;
		case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
			return false;
		default:
			return false;
		}
	}

	public boolean isSubscriptionsSupported() {
		return isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
	}

	public boolean isSubscriptionUpgradeSupported() {
		return isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE);
	}

	/**
	 * Receives every purchase update from the client and passes it to the pending BuyCallback, if
	 * one exists.
	 */
	class PurchaseUpdateListener implements PurchasesUpdatedListener {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            Log.d(TAG, "onPurchasesUpdated:");
			Log.d(TAG, "  Response code:"+billingResult.getResponseCode());

			if(purchases != null) {
				for (Purchase purchase : purchases) {
					//  SKU が一致しない場合はコールバックさせない
					BuyCallback callback = mCallback;
					// mCallback is cleared before the listener runs, so the listener can start a
					// new purchase, and one callback is never fired twice for the same update.
					if (callback != null && callback.sku.equals(purchase.getSku())) {
						mCallback = null;
						callback.listener.onBuyFinished(billingResult, purchase);
					}
				}
			}
			else {
				// A null list, as with cancellations and errors, goes to whichever callback is
				// pending, whatever its SKU.
				BuyCallback callback = mCallback;
				mCallback = null;
				if (callback != null) {
					callback.listener.onBuyFinished(billingResult, null);
				}
			}
        }
    }

	/**
	 * Pairs the product id of the flow in progress with the listener that should receive its
	 * result.
	 */
	private class BuyCallback
	{
		String sku;
		OnBuyFinishedListener listener;
		
		BuyCallback(String sku, OnBuyFinishedListener listener) {
			this.sku      = sku;
			this.listener = listener;
		}
	}

	/**
	 * Called with the purchases of both types that are still owned.
	 */
	public interface OnGetInventoryFinishedListener {
		void onGetInventoryFinished(BillingResult result, List<Purchase> inventory);
	}

	/**
	 * Called on the UI thread with in-app details followed by subscription details.
	 */
	public interface OnGetItemDetailsFinishedListener {
		void onGetItemDetailsFinished(BillingResult result, List<SkuDetails> details);
	}

	/**
	 * The purchase is null on errors, on cancellations and when the product was not cached.
	 */
	public interface OnBuyFinishedListener {
		void onBuyFinished(BillingResult result, Purchase purchase);
	}

	/**
	 * Receives the same Purchase that was passed to consumeItem.
	 */
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(BillingResult result, Purchase purchase);
	}
	
	/**
	 * Receives only the acknowledgement result, with no purchase attached.
	 */
	public interface OnAcknowledgeFinishedListener {
		void onAcknowledgeFinished(BillingResult result);
	}
}
