/*
 * Shared base for the SDK types that talks to the ad server, caches banner display status and
 * controls the ad views on screen. The static methods handle setup: initialize clears WebView
 * cookies, creates a UDID, then chains the environment lookup, the destination registration when a
 * country code is known, and the app-setting fetch, reporting to one handler at the end. They also
 * keep a table of WebView listeners keyed by request code, which handleActivityResult reads and
 * empties. The instance methods depend on _sdkType and _work: getAdStatus answers from the
 * per-category cache in _work until the entry expires, and otherwise waits for initialization and
 * a session before asking the server.
 */
package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixApiUrl.URL;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.BannerDisplayFlg;
import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.network.ValdelixSession;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.reward.RewardNetworkConsts;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * applilinkのSDKを作成する場合に利用する共通クラスです。
 */
public class ValdelixCore {
	/**
	 * Static, so every instance and SDK type shares one table of listener containers, keyed by the
	 * request code used to open a WebView; setWebViewListener fills it and handleActivityResult
	 * removes each entry when its result arrives.
	 */
	private static SparseArray<ValdelixListenerContainer> requestListenerList = new SparseArray<ValdelixListenerContainer>();

	/**
	 * SDK種別のプロパティです。
	 */
	protected ValdelixConstsForSDK.SdkType _sdkType;

	/**
	 * アプリ側との連携ワークを保持します。
	 */
	protected ValdelixWorks _work;

	/**
	 * 広告枠を閉じる。(特定の広告枠指定)
	 * 
	 * @param category
	 *            広告カテゴリ
	 * @param adId
	 *            アドID
	 */
	public static void CloseAdView(final SdkType category, int adId) {
		// Converts the numeric id to its decimal string and delegates, so 42 and "42" find the
		// same ad view.
		CloseAdView(category, String.valueOf(adId));
	}

	/**
	 * 広告枠を閉じる。(特定の広告枠指定)
	 * 
	 * @param category
	 *            広告カテゴリ
	 * @param adId
	 *            アドID
	 */
	public static void CloseAdView(final SdkType category, String adId) {
		try {
			// Finds the view by category and ad id rather than taking the top of the stack; when
			// nothing matches, the method does nothing.
			ValdelixAdViewCore top = ValdelixAdViewUtils.adViewStackGet(category, adId);
			if (top != null) {
				
				top.close();
			}
		} catch (Exception e) {
			// Any failure while looking up or closing is logged and swallowed, so callers get no
			// signal that the view stayed open.
			LogUtils.printStackTrace(e);
		}
	}

	/**
	 * webview リスナを削除します。
	 * 
	 * @param requestCode
	 *            リクエストコード
	 */
	public static void deleteWebViewListener(int requestCode) {
		// Removing a code that was never registered is harmless.
		requestListenerList.delete(requestCode);
	}

	/**
	 * 広告配信状態取得リクエスト送信
	 * 
	 * @param handler
	 *            ハンドラ
	 */
	private void getAdInfo(final AdModel adModel, final ValdelixNetworkHandler handler) {
		String api;
		AdModel sendAdModel = adModel;
		// Only the reward and recommend SDK types have a banner-status endpoint; any other type
		// fails at once with "SDK type mismatch" and sends no request.
		if (_sdkType == ValdelixConstsForSDK.SdkType.SDK_REWARD) {
			// リワードとして必要な情報を取得済みか?
			String useFlg = Utils.getSharedPreferenceDataString(SdkType.SDK_REWARD, RewardNetworkConsts.getSharedPrefKeyUseFlg());
			// The reward use flag is stored by getAppSetting; before that call has stored "1" (or
			// any value other than "0"), the reward status request is refused.
			if (useFlg == null || useFlg.equals("0")) {
				if (handler != null) {
					handler.onFailure(new ValdelixException("reward can not used"));
				}
				return;
			}
			api = URL.REWARD_R10_APP_BANNER_STATUS.getUrl();
			// The reward endpoint is sent without the ad_model parameter, even though the caller
			// passed a model.
			sendAdModel = null;
		} else if (_sdkType == ValdelixConstsForSDK.SdkType.SDK_RECOMMEND) {
			api = URL.RECOMMEND_L4_APP_GET_BANNER_STATUS.getUrl();
		} else {
			if (handler != null) {
				handler.onFailure(new ValdelixException("SDK type mismatch"));
			}
			return;
		}

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		ValdelixHttpClient httpClient = getHttpClient();
		if (sendAdModel != null) {
			params.add(new BasicNameValuePair("ad_model", sendAdModel.getAdModelString()));
		}
		// The user-agent parameters are appended after ad_model, so every request from this class
		// carries them.
		params.addAll(ValdelixSettings.getUaParamsGET());

		httpClient.get(api, params, new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onFailure(Throwable error, JSONObject json) {
				LogUtils.printStackTrace(error);
				if (handler != null) {
					handler.onFailure(error);
				}
			}

			@Override
			protected void onSuccess(JSONObject response) {
				try {
					// A reply counts as success only when "status" is true and "error_code" equals
					// that exact string. A missing key makes getBoolean or getString throw, and
					// that lands in the JSONException branch below.
					if (response.getBoolean("status") && "100000000".equals(response.getString("error_code"))) {
						if (handler != null) {
							handler.onSuccess(response);
						}
						return;
					} else if ("parameter_error".equals(response.getString("kind"))) {
						if (handler != null) {
							handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
						}
					} else {
						if (handler != null) {
							handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
						}
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(e);
					if (handler != null) {
						handler.onFailure(e);
					}
				}
			}
		});
	}

	/**
	 * アプリ設定の環境設定情報を取得する
	 * 
	 * @param handler
	 *            ハンドラ
	 */
	public static void getAppEnvSetting(final ValdelixNetworkHandler handler, final Environment appEnv) {
		LogUtils.debug("########## get App Env Setting started. ##########");
		// The environment is forced to RELEASE before the request, so the environment lookup
		// itself always goes to the release server, whatever the app asked for.
		ValdelixSettings.setEnvironment(Environment.RELEASE);

		// Uses the SDK_VALDELIX client, because this call runs during initialization, before any
		// reward or recommend instance exists.
		ValdelixHttpClient httpClient = ValdelixHttpClient.getValdelixHttpClientInstance(SdkType.SDK_VALDELIX);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.addAll(ValdelixSettings.getUaParamsGET());
		httpClient.get(URL.APP_A3_APP_EVN_DETAIL.getUrl(), params, new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onFailure(Throwable error, JSONObject responseBody) {
				if (handler != null) {
					handler.onFailure(error);
				}
			}

			@Override
			protected void onSuccess(JSONObject response) {
				try {
					if (handler != null) {
						if (response.getBoolean("status") && "100000000".equals(response.getString("error_code"))) {
							Environment environment = appEnv;

							// The server overrides the requested environment only when
							// env_setting_flg is 1 and env is present. For example, env 2 selects
							// DEVELOP, while an unknown value such as 7 falls back to RELEASE. If
							// the flag is 0, the appEnv passed in is used.
							if ((response.has("env_setting_flg")) && (response.has("env"))
									&& response.getInt("env_setting_flg") == 1) {
								switch (response.getInt("env")) {
								case 0:
									environment = Environment.RELEASE;
									break;
								case 1:
									environment = Environment.STAGING;
									break;
								case 2:
									environment = Environment.DEVELOP;
									break;
								case 3:
									environment = Environment.SANDBOX;
									break;
								default:
									environment = Environment.RELEASE;
									break;
								}
							}
							ValdelixSettings.setEnvironment(environment);
						}
						// The UDID is passed on even when the status check failed; in that case
						// the environment stays RELEASE from the reset above. With a null handler,
						// nothing in this block runs, so the environment is never set past
						// RELEASE.
						handler.onSuccess(ValdelixSettings.getUdid());
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(e);
					if (handler != null) {
						handler.onFailure(e);
					}
				}
			}
		});
	}

	/**
	 * アプリ設定値のサーバ取得、リワード、初期化を行う
	 * 
	 * @param handler
	 *            ハンドラ
	 */
	public static void getAppSetting(final ValdelixNetworkHandler handler) {
		LogUtils.debug("########## get App Setting started. ##########");
		ValdelixHttpClient httpClient = ValdelixHttpClient.getValdelixHttpClientInstance(SdkType.SDK_VALDELIX);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.addAll(ValdelixSettings.getUaParamsGET());
		httpClient.get(URL.APP_A2_APP_SETTING.getUrl(), params, new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onFailure(Throwable error, JSONObject responseBody) {
				if (handler != null) {
					handler.onFailure(error);
				}
			}

			@Override
			protected void onSuccess(JSONObject response) {
				try {
					if (handler != null) {
						// Both flags default to "0", so a reply that is not a success, or lacks
						// either key, turns the reward feature or init flag off.
						String reward = "0";
						String init = "0";

						if (response.getBoolean("status") && "100000000".equals(response.getString("error_code"))) {
							if (response.has("reward")) {
								reward = response.getString("reward");
							}
							if (response.has("init")) {
								init = response.getString("init");
							}
						}

						// Written on every reply that parses, which overwrites earlier values;
						// getAdInfo later reads the reward flag to decide whether reward banners
						// may be requested.
						Utils.setSharedPreferenceDataString(SdkType.SDK_REWARD, RewardNetworkConsts.getSharedPrefKeyUseFlg(), reward);
						Utils.setSharedPreferenceDataString(SdkType.SDK_VALDELIX, ValdelixConstsForSDK.getSharedPrefKeyInitFlg(), init);
						handler.onSuccess(ValdelixSettings.getUdid());
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(e);
					if (handler != null) {
						handler.onFailure(e);
					}
				}
			}
		});
	}

	/**
	 * 現在のリクエストコードのApplilinkListenerContainerクラス取得
	 * 
	 * @param requestCode
	 *            リクエストコード
	 * @return ValdelixListenerContainer
	 */
	public static ValdelixListenerContainer getValdelixListenerContainer(int requestCode) {
		// Returns null when no container was stored for the code, or when it has already been
		// removed.
		return requestListenerList.get(requestCode);
	}

	/**
	 * 現在のリクエストコードのtListener情報取得
	 * 
	 * @param requestCode
	 *            リクエストコード
	 * @return リクエストコードのtListener情報
	 */
	public static ValdelixWebViewListener getWebViewListener(int requestCode) {
		// Guards against a missing entry before reading the listener; the container may still hold
		// a null listener, and that null is returned as is.
		if (requestListenerList.get(requestCode) == null) {
			return null;
		}
		return requestListenerList.get(requestCode).getwebViewListener();
	}

	/**
	 * 現在のリクエストコードのtListener2情報取得
	 * 
	 * @param requestCode
	 *            リクエストコード
	 * @return リクエストコードのtListener2情報
	 */
	public static ValdelixWebViewListener2 getWebViewListener2(int requestCode) {

		if (requestListenerList.get(requestCode) == null) {
			return null;
		}
		return requestListenerList.get(requestCode).getwebViewListener2();
	}

	/**
	 * WebView閉じるイベントを受け取る
	 * 
	 * @param requestCode
	 *            リクエストコード
	 * @param resultCode
	 *            レスポンスコード
	 * @param intent
	 *            明示インテント
	 */
	public static void handleActivityResult(int requestCode, int resultCode, Intent intent) {
		LogUtils.debug("### handleActivityResult: called");
		// All three lookups must happen before deleteWebViewListener, because after the delete
		// each lookup would return null and no callback would fire.
		ValdelixListenerContainer listenerContainer = getValdelixListenerContainer(requestCode);
		ValdelixWebViewListener listener = getWebViewListener(requestCode);
		ValdelixWebViewListener2 listener2 = getWebViewListener2(requestCode);

		deleteWebViewListener(requestCode);

		// Also removes the shared-preference entry for this request code; its key is made by
		// encrypting "opened" plus the code, so each request code has its own entry.
		Utils.removeSharedPreferenceData(EncryptionUtils.encryptAES128(ValdelixConstsForSDK.ENC_KEY_OPENED, "opened" + requestCode));

		// Callbacks fire only for RESULT_OK with an intent. A cancelled activity or a null intent
		// drops the listeners silently, and they are already deleted by this point.
		if (listener != null && intent != null && resultCode == Activity.RESULT_OK) {
			Bundle bundle = intent.getExtras();
			// No extras means a plain close. Extras with ignoreClose true fire no callback at all,
			// and any other extras are treated as a close with an error.
			if (bundle == null) {
				LogUtils.debug("### handleActivityResult: call OnClosed()");
				listener.OnClosed();
			} else if (!bundle.getBoolean("ignoreClose", false)) {
				// A missing errorCode defaults to the unexpected-error code, and a missing
				// description defaults to that error's text.
				int error = bundle.getInt("errorCode", ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue());
				String msg = bundle.getString("description");
				if (msg == null) {
					msg = ValdelixException.getErrorString(ErrorCode.VALDELIX_UNEXPECTED_ERROR);
				}
				LogUtils.debug("### handleActivityResult: call OnClosedWithError()");
				listener.OnClosedWithError(error, msg);
			}
		}

		// The second listener type receives the container too, and on the error path gets two
		// calls, onClosedWithError followed by onFailed.
		if (listener2 != null && intent != null && resultCode == Activity.RESULT_OK) {
			Bundle bundle = intent.getExtras();
			if (bundle == null) {
				LogUtils.debug("### handleActivityResult: call OnClosed()");
				listener2.onClosed(listenerContainer);
			} else if (!bundle.getBoolean("ignoreClose", false)) {
				int error = bundle.getInt("errorCode", ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue());
				String msg = bundle.getString("description");
				if (msg == null) {
					msg = ValdelixException.getErrorString(ErrorCode.VALDELIX_UNEXPECTED_ERROR);
				}
				LogUtils.debug("### handleActivityResult: call OnClosedWithError()");
				listener2.onClosedWithError(listenerContainer, error, msg);
				// The int from the extras is turned back into an ErrorCode so the exception
				// matches the reported number.
				listener2.onFailed(listenerContainer, error, msg, new ValdelixException(ErrorCode.getErrorCode(error)));
			}
		}
	}

	/**
	 * SDKの初期化を行う
	 * 
	 * @param activity
	 *            アクティビティ
	 * @param appliId
	 *            アプリケーションID
	 * @param environment
	 *            接続環境
	 * @param handler
	 *            ハンドラ
	 */
	public static void initialize(final Context activity, final String appliId, final Environment environment,
			final ValdelixNetworkHandler handler) {
		// ######## アプリ側から取得したアプリID、接続環境をSettingsに設定。 #########
		ValdelixSettings.init(activity, appliId, environment);
		// Must run after ValdelixSettings.init, since it receives the same context; its result is
		// later used by getAdStatus's ad-tracking check.
		GoogleAdvertisingId.checkIsGooglePlayServiceAvailable(activity);

		// ######## 通信処理終了時のコールバック設定 ########
		final ValdelixNetworkHandler setDestinationHandler = new ValdelixNetworkHandler() {
			// ######## 失敗時の処理 ########
			@Override
			public void onFailure(Throwable error) {
				if (handler != null) {
					handler.onFailure(error);
				}
			}

			// ######## 成功時の処理 ########
			@Override
			public void onSuccess(Object response) {
				// Runs after the environment lookup. With a country code, it registers the
				// destination first, and setDestination then fetches app settings. Without one, it
				// goes straight to getAppSetting, but only when the lookup passed a String UDID.
				LogUtils.debug("########## valdelix initialize finished. ##########");
				// ######## アプリ設定値のサーバ取得、リワード、初期化を行う ########
				if (ValdelixSettings.getCountryCode() != null) {
					// 国コードが取得できている場合
					setDestination(handler);
				} else {
					// 国コードが取れていなければ、レスポンス通りハンドラを呼ぶ。
					if ((handler != null) && (response instanceof String)) {
						// With a null handler, neither branch runs, so app settings are never
						// fetched on this path.
						getAppSetting(handler);
					} else if (handler != null) {
						handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_CONTENTS_SERVER_ERROR));
					}
				}
			}
		};

		// ######## 通信中の処理 ########
		final ValdelixNetworkHandler udidHandler = new ValdelixNetworkHandler() {
			// ######## 失敗時の処理 ########
			@Override
			public void onFailure(Throwable error) {
				if (handler != null) {
					handler.onFailure(error);
				}
			}

			// ######## 成功時の処理 ########
			@Override
			public void onSuccess(Object response) {
				LogUtils.debug("########## valdelix env setting start. ##########");
				// The UDID step must yield a String before the chain continues. A null caller
				// handler also stops the chain here, so initialize with no handler never fetches
				// the environment or settings.
				if ((handler != null) && (response instanceof String)) {
					// ######## 環境設定情報を取得する ########
					getAppEnvSetting(setDestinationHandler, environment);
				} else if (handler != null) {
					handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_CONTENTS_SERVER_ERROR));
				}
			}
		};

		// ######## CookieをRemoveする ########
		Handler cookieHandler = new Handler(Looper.getMainLooper());
		// Posted to the main looper, so the cookie wipe runs later on the UI thread; createUdid
		// below starts without waiting for it.
		cookieHandler.post(new Runnable() {
			@Override
			public void run() {
				// Reads the context stored by ValdelixSettings.init, which is why init runs first.
				CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(ValdelixSettings.getContext());
				cookieSyncManager.startSync();
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptCookie(true);
				cookieManager.removeExpiredCookie();
				cookieManager.removeSessionCookie();
				// Removes every WebView cookie after expired and session cookies, and sync then
				// pushes the change to storage.
				cookieManager.removeAllCookie();
				cookieSyncManager.sync();
			}
		});
		// Starting UDID creation kicks off the whole chain: UDID, then environment, then
		// destination, then app settings.
		LogUtils.debug("########## valdelix initialize started. ##########");
		// ######## UDIDの作成 ########
		Udid.createUdid(udidHandler);
	}

	/**
	 * ゲーム内デスティネーションへの対応を行う
	 * 
	 * @param handler
	 *            ハンドラ
	 */
	public static void setDestination(final ValdelixNetworkHandler handler) {
		String appliId = ValdelixSettings.getAppliId();

		String udid = ValdelixSettings.getUdid();

		String countryCode = ValdelixSettings.getCountryCode();
		// Both UDID and country code are required, and the UDID is checked first, so a call
		// missing both reports "UDID not set".
		if (TextUtils.isEmpty(udid)) {
			if (handler != null) {
				handler.onFailure(new ValdelixException("UDID not set"));
			}
			return;
		}
		if (TextUtils.isEmpty(countryCode)) {
			if (handler != null) {
				handler.onFailure(new ValdelixException("CountryCode not set"));
			}
			return;
		}

		// A null SDK type is passed, since destination registration is not tied to reward or
		// recommend.
		ValdelixHttpClient httpClient = ValdelixHttpClient.getValdelixHttpClientInstance(null);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("udid", udid));
		params.add(new BasicNameValuePair("country_code", countryCode));
		// The app id is optional here, unlike UDID and country code, and is sent only when
		// non-empty.
		if (!TextUtils.isEmpty(appliId)) {
			params.add(new BasicNameValuePair("appli_id", appliId));
		}
		params.addAll(ValdelixSettings.getUaParamsGET());
		httpClient.get(URL.DESTINATION_D1_REGIST.getUrl(), params, new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onFailure(Throwable error, JSONObject responseBody) {
				if (handler != null) {
					handler.onFailure(error);
				}
				return;
			}

			@Override
			protected void onSuccess(JSONObject response) {
				// The reply body is not inspected; any success moves on to getAppSetting, and with
				// a null handler the settings fetch is skipped.
				if (handler != null) {
					// ######## アプリ設定値のサーバ取得、リワード、初期化を行う ########
					getAppSetting(handler);
				}
				return;
			}
		});
	}

	/**
	 * WebView呼び出した時のリクエストコード用リスナを保存する
	 * 
	 * @param requestCode
	 *            リクエストコード
	 * @param container
	 *            リスナコンテナ
	 */
	public static void setWebViewListener(int requestCode, ValdelixListenerContainer container) {
		// container must not be null, since it is used before it is stored. A second put with the same
		// request code replaces the earlier container.
		container.DebugOut();
		requestListenerList.put(requestCode, container);
	}

	/**
	 * バナーステータスをキャッシュから使用する判定を行う
	 * 
	 * @param adCategory
	 *            広告カテゴリ
	 * @return 使用可能な場合 true／使用不可な場合 false
	 */
	public boolean canUseAdStatusCache(final int adCategory) {
		// Returns false and resets this category's entry only when no UDID exists. Otherwise it
		// returns true without checking the cache, because getAdStatus does the expiry check
		// itself.
		if (ValdelixSettings.getUdid() == null) {
			_work.setBannerDisplayStatus(adCategory, 0);
			_work.setBannerExpireDateTime(adCategory, null);
			return false;
		}
		return true;
	}

	/**
	 * バナーステータスのキャッシュ情報を消去する
	 */
	public void clearAdStatusCache() {
		// Empties both per-category maps at once, so every category is fetched from the server on
		// its next getAdStatus call.
		_work.clearBannerDisplayStatus();
		_work.clearBannerExpireDateTime();
	}

	/**
	 * バナーステータスのキャッシュ情報を消去する（広告カテゴリ）
	 * 
	 * @param adModel
	 *            配信枠
	 */
	public void clearAdStatusCache(final AdModel adModel) {
		// Resetting status to 0 and expiry to null makes getAdStatus treat the category as
		// uncached.
		int adCategory = adModel.getValue();
		_work.setBannerDisplayStatus(adCategory, 0);
		_work.setBannerExpireDateTime(adCategory, null);
	}

	/**
	 * 広告枠を閉じるメソッド。
	 * 
	 * @param activity
	 *            アクティビティ
	 * @param parentView
	 *            遷移先のView
	 */
	public void closeAdArea(final Activity activity, final ViewGroup parentView) {

		// Does nothing until the SDK reports it is initialized, and also when no activity is
		// given.
		if (!Utils.initCheck()) {
			return;
		}

		if (activity == null) {
			return;
		}

		// 閉じるのに失敗した場合は再検索して再試行する
		while (true) {
			// Each pass searches the stack for an area view of this SDK type. If close throws, the
			// loop searches again, so it ends only when a close succeeds or no view is found.
			ValdelixAdViewCore top = ValdelixAdViewUtils.adViewStackSearch(_sdkType, ValdelixAdViewArea.class);
			if (top == null) {
				return;
			} else {
				try {
					top.close();
				} catch (Exception e) {
					LogUtils.printStackTrace(e);
					// The next search may return the same view if it stayed on the stack, and then
					// the close is attempted again.
					continue;
				}
				return;
			}
		}
	}

	/**
	 * 広告枠を閉じるメソッド。
	 * 
	 * @param activity
	 *            アクティビティ
	 */
	public void closeInterstitial(final Activity activity) {

		if (!Utils.initCheck()) {
			return;
		}

		if (activity == null) {
			return;
		}

		// 閉じるのに失敗した場合は再検索して再試行する
		while (true) {
			// Same retry loop as closeAdArea, but it searches for interstitial views.
			ValdelixAdViewCore top = ValdelixAdViewUtils.adViewStackSearch(_sdkType, ValdelixAdViewInterstitial.class);
			if (top == null) {
				return;
			} else {
				try {
					top.close();
				} catch (Exception e) {
					LogUtils.printStackTrace(e);
					continue;
				}
				return;

			}
		}

	}

	/**
	 * 広告の表示状態を取得する
	 * 
	 * @param adModel
	 *            配信枠
	 * @param handler
	 *            ハンドラ
	 */
	public void getAdStatus(final AdModel adModel, final ValdelixNetworkHandler handler) {
		// The checks run in this order: OS version, ad-tracking limit, null model, UDID presence,
		// cached status, then the network. Each early exit reports through the handler and sends
		// no request.
		if (!Utils.isSupportedAndroidVersion()) {
			if (handler != null) {
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
			return;
		}
		if (GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
			if (handler != null) {
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
			}
			return;
		}

		// ####################################################################
		// 引数チェック
		// ####################################################################
		if (adModel == null) {
			// A null model is reported as a parameter error through the handler and is not thrown.
			LogUtils.debug("getAdStatus: adModel is null.");
			if (handler != null) {
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
			}
			return;
		}
		LogUtils.debug("getAdStatus: adModel = " + adModel.getClass().getName() + "/" + adModel.getAdModelString());

		final int adCategory = adModel.getValue();

		// ####################################################################
		// 広告状態取得
		// ####################################################################
		// キャッシュ利用判定
		if (!canUseAdStatusCache(adCategory)) {
			// With no UDID, the caller gets the banner-off value as a success rather than a
			// failure.
			if (handler != null) {
				handler.onSuccess(BannerDisplayFlg.BANNER_DISPLAY_OFF.getValue());
			}
			return;
		}

		LogUtils.debug("##### _work=" + _work);
		LogUtils.debug("##### getBannerExpireDateTime=" + _work.getBannerExpireDateTime(adCategory));

		// バナーステータスの保持チェック
		if (_work.getBannerExpireDateTime(adCategory) != null
				&& new Date(System.currentTimeMillis()).before(_work.getBannerExpireDateTime(adCategory))) {

			// A cache hit needs an expiry strictly after now; a null expiry or a past time falls
			// through to a network fetch.
			LogUtils.d("getBannerInfo", "##### banner on cache ##### " + _work.getBannerExpireDateTime(adCategory));
			if (handler != null) {
				handler.onSuccess(_work.getBannerDisplayStatus(adCategory));
			}
			return;
		}
		LogUtils.d("getBannerInfo", " ###### banner no cache #####");
		final ValdelixNetworkHandler bannerInfoHandler = new ValdelixNetworkHandler() {
			@Override
			public void onFailure(Throwable error) {
				LogUtils.printStackTrace(error);
				if (handler != null) {
					handler.onFailure(error);
				}
			}

			@Override
			public void onSuccess(Object response) {
				// getAdInfo passes the parsed reply on, so anything other than a JSONObject counts
				// as an invalid server status.
				if ((response instanceof JSONObject) == false) {
					if (handler != null) {
						handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_INVALID_CONTENTS_SERVER_STATUS));
					}
					return;
				}

				JSONObject info;
				JSONObject json = null;
				try {
					json = (JSONObject) response;
					info = json.getJSONObject("info");

					// "expire" is in seconds. For example, "300" gives an expiry of now + 300 ×
					// 1000 ms, five minutes ahead, and cached answers are served until then.
					int expire = Integer.valueOf(info.getString("expire"));
					// バナー情報の保持時間設定
					_work.setBannerExpireDateTime(adCategory, new Date(System.currentTimeMillis() + (expire * 1000)));
					// バナー情報の保持
					_work.setBannerDisplayStatus(adCategory, Integer.valueOf(info.getString("status")));

					if (handler != null) {
						handler.onSuccess(_work.getBannerDisplayStatus(adCategory));
					}

					return;

				} catch (JSONException e) {
					LogUtils.printStackTrace(e);
					if (handler != null) {
						handler.onFailure(e);
					}
				} catch (Exception e1) {
					// Catches failures that are not JSON errors, such as a NumberFormatException
					// when "expire" or "status" is not an integer; the cache is left as it was
					// before the failure.
					LogUtils.printStackTrace(e1);
					if (handler != null) {
						handler.onFailure(e1);
					}
				}
			}
		};
		// The status request is sent only after initialization is confirmed and a session starts;
		// either failure reaches the caller's handler.
		waitForLogin(new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object response) {
				getAdInfo(adModel, bannerInfoHandler);
			}

			@Override
			public void onFailure(Throwable error) {
				if (handler != null) {
					handler.onFailure(error);
				}
			}
		});
	}

	/**
	 * アプリ一覧を取得する
	 * 
	 * @param handler
	 *            ハンドラ
	 */
	public void getAppliList(final ValdelixNetworkHandler handler) {
		String api = null;
		// The cache key is the SDK type name plus "_R7" for both reward and recommend, so each
		// type caches its own list and a hit skips the network entirely.
		JSONArray array = (JSONArray) ValdelixCache.getCache(_sdkType.getTypeName() + "_R7");
		if (array != null) {
			LogUtils.debug("=== get Appli list (" + _sdkType.getTypeName() + ") : cached");
			if (handler != null) {
				handler.onSuccess(array);
			}
			return;
		}

		// An SDK type other than these two leaves api null and fails below.
		if (_sdkType == ValdelixConstsForSDK.SdkType.SDK_REWARD) {
			api = URL.REWARD_R7_APP_APPLIID_INDEX.getUrl();
		} else if (_sdkType == ValdelixConstsForSDK.SdkType.SDK_RECOMMEND) {
			api = URL.RECOMMEND_L7_APP_ADID_INDEX.getUrl();
		}
		if (api == null) {
			if (handler != null) {
				handler.onFailure(new ValdelixException("SDK type mismatch"));
			}
			return;
		}

		LogUtils.debug(">>> get Appli list (" + _sdkType.getTypeName() + ")");

		ValdelixHttpClient httpClient = getHttpClient();
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.addAll(ValdelixSettings.getUaParamsGET());
		httpClient.get(api, params, new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onFailure(Throwable error, JSONObject json) {
				if (handler != null) {
					handler.onFailure(error);
				}
			}

			@Override
			protected void onSuccess(JSONObject response) {
				try {
					// Only the "list" array is kept, and the rest of the reply is dropped; a reply
					// without it fails with a JSONException and nothing is cached.
					JSONArray array = response.getJSONArray("list");
					LogUtils.debug("<<< get Appli list (" + _sdkType.getTypeName() + ")");

					// Stored before the handler is called, so a later call gets the cached array
					// even if this handler throws.
					ValdelixCache.setCache(_sdkType.getTypeName() + "_R7", array);
					if (handler != null) {
						handler.onSuccess(array);
					}
					return;

				} catch (JSONException e) {
					if (handler != null) {
						handler.onFailure(e);
					}
				}
			}
		});
	}

	/**
	 * カテゴリIDと国別IDを取得する
	 * 
	 * @param handler
	 *            ハンドラ
	 */
	protected void getCategoryIdandCountryId(final ValdelixNetworkHandler handler) {
		if (!Utils.isSupportedAndroidVersion()) {
			if (handler != null) {
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
			return;
		}

		// Always calls the recommend detail endpoint, whatever this instance's SDK type, using
		// this type's client.
		ValdelixHttpClient httpClient = ValdelixHttpClient.getValdelixHttpClientInstance(_sdkType);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("appli_id", ValdelixSettings.getAppliId()));
		params.add(new BasicNameValuePair("udid", ValdelixSettings.getUdid()));
		params.addAll(ValdelixSettings.getUaParamsGET());
		httpClient.get(URL.RECOMMEND_L3_APP_GET_DETAIL.getUrl(), params, new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onFailure(Throwable error, JSONObject json) {
				if (handler != null) {
					handler.onFailure(error);
				}
			}

			@Override
			protected void onSuccess(JSONObject response) {

				try {
					// The category id is saved to settings before the country code is handed on;
					// if "country_code" is missing, the category id is still stored and the
					// handler gets a JSONException.
					ValdelixSettings.setCategoryId(response.getString("category_id"));
					if (handler != null) {
						handler.onSuccess(response.getString("country_code"));
					}
				} catch (JSONException e) {
					if (handler != null) {
						handler.onFailure(e);
					}
				}
			}
		});
	}

	/**
	 * クライアントを取得する
	 * 
	 * @return クライアント
	 */
	protected ValdelixHttpClient getHttpClient() {
		return ValdelixHttpClient.getValdelixHttpClientInstance(_sdkType);
	}

	/**
	 * SharedPreferencesを取得する
	 * 
	 * @param context
	 *            コンテキスト
	 * @return SharedPreferences
	 */
	public SharedPreferences getSharedPreferences(Context context) {
		// The file name joins the SDK type name and the app's package name with a dot, giving each
		// SDK type its own private preferences file.
		return context.getSharedPreferences(_sdkType.getTypeName() + "." + context.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * workの情報を取得する
	 * 
	 * @return _work
	 */
	public ValdelixWorks getWork() {
		return _work;
	}

	/**
	 * 広告が表示状態か
	 * 
	 * @param adViewCategory
	 *            広告タイプ
	 * @return 表示状態の場合true／そうでない場合false
	 */
	public boolean isAdViewOpened(Class<? extends ValdelixAdViewCore> adViewCategory) {
		// True when this SDK type's view stack holds a view of the given class, such as an area or
		// an interstitial.
		return (ValdelixAdViewUtils.adViewStackSearch(_sdkType, adViewCategory) != null);
	}

	/**
	 * 指定したアプリはインストールされているかどうかの判定
	 * 
	 * @param appliPackageName
	 *            パッケージ名
	 * @return インストールされている場合true／そうでない場合false
	 */
	public boolean isInstalledAppli(String appliPackageName) {
		return Utils.isInstalledAppli(appliPackageName);
	}

	/**
	 * 広告枠の表示・非表示を設定する
	 * 
	 * @param activity
	 *            アクティビティ
	 * @param parentView
	 * @param visible
	 *            表示設定(※trueの場合は表示となる。)
	 */
	public void setAdAreaVisible(final Activity activity, final ViewGroup parentView, final boolean visible) {

		if (!Utils.initCheck()) {
			return;
		}

		if (activity == null) {
			return;
		}
		// Visibility is changed on the UI thread because these are views; the search also runs
		// there, so it sees the stack as it is when the runnable executes.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					ValdelixAdViewCore top = ValdelixAdViewUtils.adViewStackSearch(_sdkType, ValdelixAdViewArea.class);
					if (top == null) {
						return;
					}
					if (visible) {
						top.setVisibility(View.VISIBLE);
					} else {
						// GONE removes the area from layout as well as hiding it, so the
						// surrounding views reflow.
						top.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					LogUtils.printStackTrace(e);
				}
			}
		});
	}

	/**
	 * ログインが終わるまで待ちます。
	 * 
	 * @param outerHandler
	 *            ハンドラ
	 */
	public void waitForLogin(final ValdelixNetworkHandler outerHandler) {
		final ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {
			@Override
			public void onFailure(Throwable error) {
				if (outerHandler != null) {
					outerHandler.onFailure(error);
				}
			}

			@Override
			public void onSuccess(Object response) {
				// The session must report exactly Boolean true; false, null or any other type
				// becomes "Login failed".
				if ((response instanceof Boolean) && (Boolean) response) {
					if (outerHandler != null) {
						outerHandler.onSuccess(response);
					}
				} else {
					if (outerHandler != null) {
						outerHandler.onFailure(new ValdelixException("Login failed"));
					}
				}
			}
		};

		ValdelixMutexCheckHandler checkHandler = new ValdelixMutexCheckHandler() {
			@Override
			public boolean check() {
				// This test decides, through ValdelixMutex, whether waiting can end: it is true
				// once the SDK reports it is initialized.
				if (Utils.isSDKInitialized()) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			public void onFinish(boolean success) {
				if (success) {
					// A session for this instance's SDK type is started only after the wait
					// succeeds; a failed wait gives the caller a need-to-initialize error.
					new ValdelixSession(_sdkType).startSession(onLoginHandler);
				} else {
					if (outerHandler != null) {
						outerHandler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
					}
				}
			}
		};

		try {
			// No lock object is passed, only the check handler; the outcome is delivered through
			// onFinish.
			ValdelixMutex.WaitFor(null, checkHandler);
		} catch (Exception e) {
			// If WaitFor throws, the exception is only logged and outerHandler gets neither
			// callback.
			LogUtils.printStackTrace(e);
		}
	}

	/**
	 * ログインが終わるまで待ちます。
	 * 
	 * @param outerHandler
	 *            ハンドラ
	 */
	public void waitForLogin(final ValdelixNetworkHandler outerHandler, final SdkType type) {
		final ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {
			@Override
			public void onFailure(Throwable error) {
				if (outerHandler != null) {
					outerHandler.onFailure(error);
				}
			}

			@Override
			public void onSuccess(Object response) {
				if ((response instanceof Boolean) && (Boolean) response) {
					if (outerHandler != null) {
						outerHandler.onSuccess(response);
					}
				} else {
					if (outerHandler != null) {
						outerHandler.onFailure(new ValdelixException("Login failed"));
					}
				}
			}
		};

		ValdelixMutexCheckHandler checkHandler = new ValdelixMutexCheckHandler() {
			@Override
			public boolean check() {
				if (Utils.isSDKInitialized()) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			public void onFinish(boolean success) {
				if (success) {
					// Same as the one-argument overload, except the session is started for the
					// given type instead of _sdkType.
					new ValdelixSession(type).startSession(onLoginHandler);
				} else {
					if (outerHandler != null) {
						outerHandler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
					}
				}
			}
		};

		try {
			ValdelixMutex.WaitFor(null, checkHandler);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}
}
