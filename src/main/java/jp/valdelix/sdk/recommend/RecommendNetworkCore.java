/*
 * Runs the recommend SDK's ad flows: initialization with a one-time install report, a cache of
 * installed advertised apps, display-status and unread-count queries, own-ad impression and click
 * logging, and opening area, screen, interstitial and video ads. Most network methods follow one
 * pattern. They build a ValdelixHttpJsonResponseHandler for the reply, wrap the HTTP call in a
 * login handler, and pass that to waitForLogin, so the request fires only after login reports
 * back. The native open methods instead wait on ValdelixMutex until Utils.isAdNativeInitialized
 * holds, fetch a URL, then build the view on the UI thread. The close methods set the isClosed
 * flag, and openAdAreaNative resets it and checks it as it goes.
 */
package jp.valdelix.sdk.recommend;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valdelix.sdk.analysis.AnalysisNetwork;
import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixVideoViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewClient;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn.OwnParseList;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.adview.ValdelixAdViewVideo;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Adid;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.StorageFileManager;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits getHttpClient, waitForLogin, getAdStatus, getAppliList and getCategoryIdandCountryId
 * from ValdelixCore's hierarchy, and uses the _work and _sdkType fields set in the constructor, so
 * every instance method depends on construction having run.
 */
public class RecommendNetworkCore extends ValdelixCore{

	/**
	 * Shared cancel flag. closeAdAreaNative and closeInterstitialNative set it to true.
	 * openAdAreaNative resets it to false when it starts and is the only reader. It checks the
	 * flag before fetching the URL, after the URL arrives and again inside the UI runnable. A
	 * close during any of these async steps therefore ends that open with VALDELIX_NO_AD_CONTENT.
	 */
	private boolean isClosed = false;
	/**
	 * makeInstalledAppliList writes the list of installed ad ids into ValdelixCache under this
	 * key, and getInstalledAdidList reads it back.
	 */
	private static final String L7_INSTALLED_ADID_CACHE_KEY= "packageInstalled_L7";

	/**
	 * Each instance gets its own ValdelixWorks bound to the recommend SDK's SharedPreferences. The
	 * install flag and the encrypted initialize flag are read and written through that object.
	 */
	public RecommendNetworkCore() {
		super();
		_work = new ValdelixWorks();
		_sdkType = RecommendNetworkConsts.sdkType;
		_work.setSharedPreferences(Utils.getSDKSharedPreferences(_sdkType));
	}

	/**
	 * WebViewListenerがnull以外の場合処理を行う関数
	 * 本SDKクラス内での共通的なエラーハンドリング用関数
	 *
	 * @param listener Valdelix WebViewListener
	 * @param errorCode ErrorCode
	 */
	private void fireOnFailedOpen(ValdelixListenerContainer listener, ErrorCode errorCode){
		// A null container reports nothing. Both callback styles can be registered at once, so
		// each non-null listener is called separately, and each one receives its own new
		// ValdelixException built from the same error code.
		if(listener != null){
			//SDKに搭載されたソースコードからの呼び出しはすべて ValdelixListenerContainer 経由で全ての種類のリスナを管理している
			//ValdelixListenerContainer の OnFailedOpen は WebViewListener、WebViewListener2 両方呼出を行う。
			//リスナが双方の場合があるため個別にApplilinkListenerContainerからリスナを取得して呼出を行う

			//既存のコールバック形式呼出
			if(listener.getwebViewListener() != null){
				listener.getwebViewListener().OnFailedOpen(new ValdelixException(errorCode));
			}

			//カウントアップコールバック形式
			if(listener.getwebViewListener2() != null){
				listener.getwebViewListener2().onFailedOpen(listener, errorCode.getValue(),errorCode.getMessage(), new ValdelixException(errorCode));
			}
		}
	}

	/**
	 * アプリ内にキャッシュされているインストール済み広告ID一覧を取得する。
	 */
	public static List<String> getInstalledAdidList() {
		// Never returns null. When nothing is cached under the key, for example before
		// makeInstalledPackagesCache has finished or after the TTL has passed, a fresh empty list
		// is returned. drawInterstitialFlag sends the entries as install_ad_id_list[] parameters.
		@SuppressWarnings("unchecked")
		List<String> list = (List<String>) ValdelixCache.getCache(L7_INSTALLED_ADID_CACHE_KEY);
		if(list == null) {
			list = new ArrayList<String>();
		}
		return list;
	}

	/**
	 * True only when the stored flag decrypts to exactly "1", which is the value initialize writes
	 * after the install report succeeds. A null flag from getInitializeFlg makes this false.
	 */
	private boolean isInitialized() {
		String initializeFlg = getInitializeFlg();
		return initializeFlg != null && initializeFlg.equals("1");
	}

	public String getInitializeFlg() {
		// When the SDK-wide init check fails, null is returned before the preferences are read, so
		// isInitialized reports false.
		if (!Utils.initCheck()) {
			return null;
		}
		// 初期化完了フラグは暗号化して保存されている
		String encryptedFlg = _work.getSharedPrefs(RecommendNetworkConsts.getSharedPrefKeyInitializeFlg());
		// A missing preference means initialize has never stored the flag. Otherwise the value is
		// decrypted with the same key string that initialize used to encrypt it.
		if (encryptedFlg != null) {
			return EncryptionUtils.decryptAES128("RecommendInitializedFlg", encryptedFlg);
		}
		return null;
	}

	private void makeInstalledAppliList(JSONArray appliArray) {
		// The value is 1000*60*60*24*3 = 259,200,000 ms, which is three days and still fits in an
		// int. The TTL passed to the cache below is threeDays / 1000 = 259,200 seconds.
		final long threeDays = 1000 * 60 * 60 * 24 * 3;	//3 day

		// Both maps share a composite key of ad_id plus "_" plus default_package. For example,
		// ad_id "12" and package "com.example.app" give "12_com.example.app". The same package
		// under two ad ids stays as two entries, while a repeated ad id/package pair collapses
		// into one.
		Map<String, String> pkgIdToPkgName = new HashMap<String, String>();
		Map<String, String> pkgIdToAdId = new HashMap<String, String>();


		// A null array still overwrites the cache entry, with the same three-day TTL, so an
		// earlier list does not outlive a refresh that returned no apps.
		if(appliArray == null) {
			//アプリ一覧が無い場合は空のデータでキャッシュ
			ValdelixCache.setCache(L7_INSTALLED_ADID_CACHE_KEY, pkgIdToPkgName, threeDays / 1000);
			return;
		}

		// Each entry is parsed inside its own try. An entry missing "default_package" or "ad_id"
		// throws JSONException, which is logged, and the loop moves on to the next entry.
		for(int i = 0; i < appliArray.length(); ++i) {
			try {
				JSONObject appliObj = appliArray.getJSONObject(i);
				Object defaultPackageName = appliObj.get("default_package");
				String adId = appliObj.getString("ad_id");
				// JSON null comes back as the JSONObject.NULL sentinel rather than Java null, so
				// the package value is checked against it before the String cast.
				if(defaultPackageName != null && defaultPackageName != JSONObject.NULL && adId != null && adId != JSONObject.NULL) {
					String pkgId = adId + "_" + (String)defaultPackageName;
					pkgIdToPkgName.put(pkgId, (String)defaultPackageName);
					pkgIdToAdId.put(pkgId, adId);
				}
			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
			}
		}
		List<String> installedPackages = new ArrayList<String>();

		// For each composite key, the package name is checked for installation, and if installed,
		// that key's ad id is collected. An ad id with two installed packages is added twice, once
		// per key.
		for(String pkgId: pkgIdToPkgName.keySet()) {
			if(isInstalledAppli(pkgIdToPkgName.get(pkgId))) {
				installedPackages.add(pkgIdToAdId.get(pkgId));
			}
		}

		// Replaces any earlier list. The TTL argument is in seconds, as worked out at the
		// threeDays declaration.
		ValdelixCache.setCache(L7_INSTALLED_ADID_CACHE_KEY, installedPackages, threeDays / 1000);
	}


	/**
	 * インストール完了報告
	 */
	private void postInstallApplication(final ValdelixNetworkHandler handler) {
		// Two-step async chain. Adid.getAdId supplies the stored ad id, postInstallRegist posts
		// it, and only a confirmed post deletes the stored ad id and sets the install flag.
		// Failures at either step go unchanged to the caller's handler, with no retry.
		ValdelixNetworkHandler adIdHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object response) {
				String adIdFrom = null;
				String adType = null;
				// A non-null response is cast to String[] and must hold at least two elements: [0]
				// becomes ad_id_from and [1] becomes ad_type. A null response leaves both as null,
				// and they are still posted.
				if(response != null) {
					String[] keys = (String[])response;
					adIdFrom = keys[0];
					adType = keys[1];
				}

				// ----------------------------------------------------------
				// インストール完了報告コールバック
				// ----------------------------------------------------------
				ValdelixNetworkHandler postRegistHandler = new ValdelixNetworkHandler() {

					@Override
					public void onSuccess(Object result) {
						// インストール完了報告に成功した場合、保存していたアドIDを削除する
						new Adid(_sdkType).deleteAdId();

						LogUtils.debug("post install regist.");
						// 登録完了フラグを保持
						_work.putSharedPrefs(RecommendNetworkConsts.getSharedPrefKeyInstallFlg(), Boolean.valueOf(true));
						if(handler != null){
							handler.onSuccess(true);
						}
					}

					@Override
					public void onFailure(Throwable error) {
						if(handler != null){
							handler.onFailure(error);
						}
					}
				};
				postInstallRegist(adIdFrom, adType, postRegistHandler);
			}

			@Override
			public void onFailure(Throwable e) {
				if(handler != null){
					handler.onFailure(e);
				}
			}
		};
		// Starts the chain. Nothing is posted until getAdId calls back.
		new Adid(_sdkType).getAdId(adIdHandler);
	}


	private void postInstallRegist(String adIdFrom, String adType, final ValdelixNetworkHandler handler) {
		// Sends category id, the two ad id values, udid and the POST UA parameters. Null adIdFrom
		// or adType values are added as pairs with null values.
		List<BasicNameValuePair> sendParams = new ArrayList<BasicNameValuePair>();
		sendParams.add(new BasicNameValuePair("category_id",ValdelixSettings.getCategoryId()));
		sendParams.add(new BasicNameValuePair("ad_id_from",adIdFrom));
		sendParams.add(new BasicNameValuePair("ad_type",adType));
		sendParams.add(new BasicNameValuePair("udid",ValdelixSettings.getUdid()));
		sendParams.addAll(ValdelixSettings.getUaParamsPOST());

		ValdelixHttpClient _httpClient = getHttpClient();
		String url = ValdelixApiUrl.URL.RECOMMEND_L1_APP_INSTALL.getUrl();

		// The reply handler maps the server's status/error_code check onto the caller's handler.
		// Transport errors arrive in onFailure with the Throwable passed on as is.
		_httpClient.post(url, sendParams, new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onFailure(Throwable error, JSONObject response) {
				if (handler != null) handler.onFailure(error);
			}
			@Override
			protected void onSuccess(JSONObject response) {
				try {
					// Success needs both status true and the exact error_code string "100000000".
					// Any other combination is reported as VALDELIX_UNEXPECTED_ERROR. A missing
					// key raises JSONException and goes to onFailure.
					if (response.getBoolean("status")
							&& "100000000".equals(response.getString("error_code"))) {
						if (handler != null)
							handler.onSuccess(true);
					} else {
						if (handler != null)
							handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					}
				} catch (JSONException e) {
					if (handler != null) handler.onFailure(e);
				}
			}
		});
	}

	/**
	 * Returns the unread count as an Integer through handler.onSuccess. An init check failure
	 * returns at once. The request is sent only when login answers Boolean true; any other login
	 * result fails with "Login failed".
	 */
	public void getUnreadCount(AdModel adModel, String adLocation, final ValdelixNetworkHandler handler) {

		if (!Utils.initCheck(handler)) return;

		ValdelixHttpJsonResponseHandler checkListHandler = new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject response) {
				try {
					// A reply without an integer "unread_count" throws JSONException, which is
					// sent to handler.onFailure.
					handler.onSuccess(response.getInt("unread_count"));
				} catch (JSONException e) {
					if (handler != null) handler.onFailure(e);
				}
			}
			@Override
			protected void onFailure(Throwable error, JSONObject response) {
				if(handler != null) handler.onFailure(error);
			}
		};

		ValdelixNetworkHandler loginHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object response) {
				if (response instanceof Boolean && (Boolean) response) {
					ValdelixHttpClient httpClient = getHttpClient();
					List<BasicNameValuePair> sendParams = new ArrayList<BasicNameValuePair>();
					sendParams.add(new BasicNameValuePair("ad_model", adModel.getAdModelString()));
					sendParams.add(new BasicNameValuePair("ad_location", adLocation));
					sendParams.addAll(ValdelixSettings.getUaParamsGET());
					httpClient.get(
							ValdelixApiUrl.URL.RECOMMEND_L11_APP_READ_CHECKALLREAD.getUrl(),
							sendParams,
							checkListHandler
							);
				} else {
					if (handler != null) handler.onFailure(new ValdelixException("Login failed"));
				}
			};
			@Override
			public void onFailure(Throwable error) {
				if (handler != null) handler.onFailure(error);
			};
		};

		// Only exceptions thrown synchronously by waitForLogin are caught here, and they are only
		// logged, so the handler hears nothing in that case.
		try {
			waitForLogin(loginHandler);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}

	/**
	 * インストールポップアップ用表示フラグ取得.
	 * @param adLocation 広告枠ID
	 * @param handler コールバック
	 */
	public void drawInterstitialFlag(final String adLocation, final ValdelixNetworkHandler handler) {
		// Result is Boolean: true when the reply's "list" array has at least one entry, false for
		// an empty array. A missing "list" key fails with the JSONException.
		ValdelixHttpJsonResponseHandler jsonRequestHandler = new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onFailure(Throwable error, JSONObject response) {
				if (handler != null)
					handler.onFailure(error);
			}

			@Override
			protected void onSuccess(JSONObject response) {
				try {
					JSONArray appliArray = response.getJSONArray("list");
					if (handler != null)
						handler.onSuccess(appliArray.length() > 0);
				} catch (JSONException e) {
					if (handler != null)
						handler.onFailure(e);
				}
			}
		};

		// Unlike the other login handlers in this class, this one does not inspect the login
		// result: any onSuccess sends the request. No init check runs before it either.
		ValdelixNetworkHandler loginHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object response) {
				String url = ValdelixApiUrl.URL.RECOMMEND_L2_APP_INDEX.getUrl();
				List<BasicNameValuePair> sendParams = new ArrayList<BasicNameValuePair>();
				// Fixed flags sent with every request, alongside the interstitial ad model string.
				sendParams.add(new BasicNameValuePair("is_sdk", "1"));
				sendParams.add(new BasicNameValuePair("test_flg", "1"));
				sendParams.add(new BasicNameValuePair("ad_location", adLocation));
				sendParams.add(new BasicNameValuePair("ad_model", AdModel.INTERSTITIAL.getAdModelString()));
				// Each cached installed ad id becomes a repeated install_ad_id_list[] parameter.
				// Null or empty entries are skipped, and an empty cache adds no such parameter.
				for(String adId : getInstalledAdidList()) {
					if(adId != null && !adId.equals("")) {
						sendParams.add(new BasicNameValuePair("install_ad_id_list[]", adId));
					}
				}
				ValdelixHttpClient httpClient = getHttpClient();
				httpClient.get(url, sendParams, jsonRequestHandler);
			}

			@Override
			public void onFailure(Throwable error) {
				if (handler != null)
					handler.onFailure(error);
			};
		};
		try {
			waitForLogin(loginHandler);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}

	/**
	 * Checks run in a fixed order and each fails with its own code: initialization
	 * (VALDELIX_NEED_TO_INITIALIZE), null adModel or adLocation (VALDELIX_PARAMETER_ERROR), then
	 * limited ad tracking (VALDELIX_AD_TRACKING_LIMITED). The request only goes out after all
	 * three pass and login answers true.
	 */
	public void getAdDisplayStatus(final AdModel adModel, final String adLocation, final ValdelixNetworkHandler handler) {
		if (!Utils.initCheck()){
			if(handler != null) handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			return;
		}

		if (adModel == null || adLocation == null) {
			if(handler != null) handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
			return;
		}

		// 広告トラッキング許可情報を取得し、許可されていない場合は以降の処理を実施しない
		if(GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
			if(handler != null) {
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
			}
			return;
		}

		ValdelixHttpJsonResponseHandler checkListHandler = new ValdelixHttpJsonResponseHandler() {

			@Override
			protected void onFailure(Throwable error, JSONObject response) {
				if(handler != null) {
					handler.onFailure(error);
				}
			}

			@Override
			protected void onSuccess(JSONObject response) {
				// Each field is set only if its key is present, so a reply without
				// "banner_display_status" or "unread_count" leaves that field at whatever default
				// AdDisplayStatus starts with. A key holding a non-integer value raises
				// JSONException.
				RecommendNetwork.AdDisplayStatus adDisplayStatus = new RecommendNetwork.AdDisplayStatus();
				try {
					if(response != null) {
						if(response.has("banner_display_status")) {
							adDisplayStatus.setBannerDisplayStatus(response.getInt("banner_display_status"));
						}
						if(response.has("unread_count")) {
							adDisplayStatus.setUnreadCount(response.getInt("unread_count"));
						}

						LogUtils.debug(response.toString());
						if(handler != null) {
							handler.onSuccess(adDisplayStatus);
						}
					} else {
						if(handler != null) {
							handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
						}
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(e);
					if(handler != null) {
						handler.onFailure(e);
					}
				}
			}
		};

		ValdelixNetworkHandler loginHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object response) {
				if (response instanceof Boolean && (Boolean) response) {
					ValdelixHttpClient httpClient = getHttpClient();
					List<BasicNameValuePair> sendParams = new ArrayList<BasicNameValuePair>();
					sendParams.add(new BasicNameValuePair("ad_location", adLocation));
					sendParams.add(new BasicNameValuePair("ad_model", adModel.getAdModelString()));
					sendParams.addAll(ValdelixSettings.getUaParamsGET());
					httpClient.get(
							ValdelixApiUrl.URL.RECOMMEND_L13_APP_GET_DISPLAYINFO.getUrl(),
							sendParams,
							checkListHandler
							);
				} else {
					if (handler != null) handler.onFailure(new ValdelixException("Login failed"));
				}
			};
			@Override
			public void onFailure(Throwable error) {
				if (handler != null) handler.onFailure(error);
			};
		};
		try {
			waitForLogin(loginHandler);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}

	/**
	 * 外部広告表示状態取得
	 * @param handler ネットワーク処理ハンドラ
	 */
	public void getExternalAdStatus(final ValdelixNetworkHandler handler) {

		// 初期化チェック
		if (!Utils.initCheck(handler)) {
			// Utils.initCheck(handler) is given the handler, so the early return here does not
			// call it again.
			return;
		}
		// 広告トラッキング許可情報を取得し許可されていない場合は以降の処理を実施しない
		if(GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
			if(handler != null) handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
			return;
		}else{
			// No request is made. The status comes straight from ValdelixAdViewOwn after the init
			// and ad-tracking checks.
			if(handler != null) handler.onSuccess(ValdelixAdViewOwn.getExternalAdDisplayStatus());
		}
	}

	/**
	 * 自前広告登録
	 * @param adLocation 広告枠名
	 * @param adSg 広告主ID
	 * @param adSi 広告ID
	 */
	public void showOwnAd(String adLocation, String adSg, String adSi) {
		// Convenience overload that logs the impression as AREA_RECTANGLE.
		showOwnAd(adLocation, AdModel.AREA_RECTANGLE, adSg, adSi);
	}

	/**
	 * 自前広告登録
	 * @param adLocation 広告枠名
	 * @param adModel 広告種類
	 * @param adSg 広告主ID
	 * @param adSi 広告ID
	 */
	public void showOwnAd(String adLocation, AdModel adModel, String adSg, String adSi) {
		// Invalid input or missing Google Play services returns silently: no impression is stored
		// or logged, and there is no callback.
		if(TextUtils.isEmpty(adLocation)) return;
		if(adModel == null) return;
		if(!GoogleAdvertisingId.isGooglePlayServiceAvailable()) return;

		//インプレッションID作成
		String impressionId = Utils.getImpressionId();

		//アナリティクス記録
		SharedPreferences sharedPrefs = Utils.getSDKSharedPreferences(_sdkType);
		// commit writes synchronously, so the id is already in place when a click arrives straight
		// after.
		if(sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString(adLocation + adSg + adSi, impressionId);
			editor.commit();
		}
		List<String> adSgList = new ArrayList<String>();
		List<String> adSiList = new ArrayList<String>();
		List<String> rewardCodeList = new ArrayList<String>();
		List<String> installCompleteFlgList = new ArrayList<String>();
		adSgList.add(adSg);
		adSiList.add(adSi);
		rewardCodeList.add("REWARD_NONE");
		// getAdType returning 0 means no type was found for this model and location, so the banner
		// type is used instead. touchOwnAd applies the same fallback, which keeps impression and
		// click logs consistent.
		int adType = ValdelixAdViewOwn.getAdType(adModel.getAdModel(), adLocation);
		if(adType == 0) adType = ValdelixConsts.AdType.BANNER.getType();
		// When no parse list exists for adSg, installCompleteFlgList stays empty while the other
		// three lists hold one entry each.
		OwnParseList ownParseList = ValdelixAdViewOwn.getOwnParseList(adSg);
		//ownParseListがnullの場合（TopBannerのprepareが終わってない場合など) はnull
		if(ownParseList != null) {
			installCompleteFlgList.add(ownParseList.checkInstall() ? "1" : "0");
		}
		AnalysisNetwork.showOwnAd(_sdkType, "ad", adType, impressionId, adModel.getAdModel(),adLocation, adSgList, adSiList, rewardCodeList, installCompleteFlgList, null);
	}


	/**
	 * 自前広告クリック
	 * @param activity Activity オブジェクト
	 * @param adLocation 広告枠名
	 * @param adSg 広告主ID
	 * @param adSi 広告ID
	 * @param listener ValdelixListenerContainer
	 */
	public void touchOwnAd(Activity activity, String adLocation, String adSg, String adSi, final ValdelixListenerContainer listener) {
		// Convenience overload that handles the click as AREA_RECTANGLE.
		touchOwnAd(activity, adLocation, AdModel.AREA_RECTANGLE, adSg, adSi, listener);
	}

	/**
	 * 自前広告クリック
	 * @param adLocation 広告枠名
	 * @param adSg 広告主ID
	 * @param adSi 広告ID
	 * @param listener ValdelixListenerContainer
	 */
	public void touchOwnAd(Activity activity, String adLocation, AdModel adModel, String adSg, String adSi, final ValdelixListenerContainer listener) {
		// All identifiers must be non-empty and both activity and adModel non-null. Any failure is
		// reported through fireOnFailedOpen and nothing is logged.
		if(activity == null || TextUtils.isEmpty(adLocation) || TextUtils.isEmpty(adSg) || TextUtils.isEmpty(adSi) || adModel == null) {
			fireOnFailedOpen(listener, ErrorCode.VALDELIX_PARAMETER_ERROR);
			return;
		}

		// Google Play開発者サービスが利用可能な場合のみ処理をする。
		if(!GoogleAdvertisingId.isGooglePlayServiceAvailable()){
			//取得できない場合ウェブに飛ばないでエラーを返す。
			fireOnFailedOpen(listener, ErrorCode.VALDELIX_AD_TRACKING_LIMITED);
			return;
		}

		final Activity _activity = activity;


		// Reuses the impression id that showOwnAd stored for this location/advertiser/ad, and
		// creates a new one if none is stored. It stays null if the preferences are unavailable,
		// and the click is then logged with a null id.
		String impressionId = null;
		SharedPreferences sharedPrefs = Utils.getSDKSharedPreferences(_sdkType);
		if(sharedPrefs != null){
			//アナリティクス記録
			String key = adLocation + adSg + adSi;
			String value = sharedPrefs.getString(key, null);
			if(TextUtils.isEmpty(value)){
				impressionId = Utils.getImpressionId();
			}else{
				impressionId = value;
			}
		}


		//クリックするADのインストールフラグ取得
		OwnParseList ownParseList = ValdelixAdViewOwn.getOwnParseList(adSg);
		//parseList がnullの場合は対象のadSgでの記録がないため処理をせず戻す
		if(ownParseList == null){
			fireOnFailedOpen(listener, ErrorCode.VALDELIX_NO_AD_CONTENT);
			return;
		}

		//クリックログ
		int installCompleteFlg = ownParseList.checkInstall() ? 1: 0;
		int adType = ValdelixAdViewOwn.getAdType(adModel.getAdModel(), adLocation);
		if(adType == 0){
			adType = ValdelixConsts.AdType.BANNER.getType();
		}

		// インストールされていない場合、内蔵ブラウザ起動
		// インストールされている、かつ起動用デフォルトアプリが未指定の場合、WEBView
		// それ以外(インストールされている、かつ起動用デフォルトアプリが指定されている）はアプリの起動
		if(installCompleteFlg == 0 || TextUtils.isEmpty(ownParseList.getDefaultPackage())||TextUtils.isEmpty(ownParseList.getLaunchClass())){

			//webview表示処理に遷移
			if(!TextUtils.isEmpty(ownParseList.getTargetUrl())){
				// The try only covers posting the runnable. Anything thrown later inside run()
				// happens on the UI thread, outside this catch.
				try{
					LogUtils.debug("### webview client: ストアに移動します: " + ownParseList.getTargetUrl());
					_activity.runOnUiThread(new Runnable() {
						@Override
						public void run(){
							// The web view and its settings are created inside the runnable
							// because view objects have to be built on the UI thread.
							ValdelixAdViewCore webView = ValdelixWebViewActivity.createWebView(_activity, _sdkType, listener);
							webView.setWebViewClient(new ValdelixWebViewClient(_activity,listener));
							// JavaScriptやWebSQL機能などを有効化
							WebSettings webSettings = webView.getSettings();
							webSettings.setDatabaseEnabled(true);
							webSettings.setDomStorageEnabled(true);
							webSettings.setJavaScriptEnabled(true);
							// JavaScriptからの子ウィンドウを起動処理
							webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
							webView.loadUrl(ownParseList.getTargetUrl());
						}
					});
				}catch(Exception e){
					LogUtils.printStackTrace(e);
					fireOnFailedOpen(listener, ErrorCode.VALDELIX_UNEXPECTED_ERROR);
				}
			}else{
				fireOnFailedOpen(listener, ErrorCode.VALDELIX_UNEXPECTED_ERROR);

			}
		}else{
			try{
				LogUtils.debug("### webview client: インストール済なので起動します: " + ownParseList.getDefaultPackage() + "." + ownParseList.getLaunchClass());
				// An explicit component intent opens the named launch class.
				// FLAG_ACTIVITY_NEW_TASK starts it in its own task.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClassName(ownParseList.getDefaultPackage(), ownParseList.getLaunchClass());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				_activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				LogUtils.printStackTrace(e);
				fireOnFailedOpen(listener, ErrorCode.VALDELIX_APPLICATION_NOT_FOUND);
			} catch(Exception e){
				LogUtils.printStackTrace(e);
				fireOnFailedOpen(listener, ErrorCode.VALDELIX_UNEXPECTED_ERROR);
			}
		}

		// Runs after both branches, including those that already reported a failure such as an
		// empty target URL. Integer.parseInt needs adSg to be a decimal integer string; otherwise
		// NumberFormatException propagates out of this method.
		AnalysisNetwork.touchOwnAd(_sdkType, "ad", adType, impressionId ,adModel.getAdModel(),adLocation ,Integer.parseInt(adSg),adSi,1,"REWARD_NONE",installCompleteFlg, null);
	}



	/**
	 * 初期化とインストールログ送信
	 * @param handler コールバック
	 */
	public void initialize(final ValdelixNetworkHandler handler) {
		// インストール完了報告コールバック
		ValdelixNetworkHandler postInstallFinishHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object response) {
				// The flag is written encrypted and only after the install report succeeds. A
				// failed report leaves the SDK uninitialized, so the next call retries the whole
				// sequence.
				_work.putSharedPrefs(RecommendNetworkConsts.getSharedPrefKeyInitializeFlg(),EncryptionUtils.encryptAES128("RecommendInitializedFlg", "1"));

				LogUtils.debug("########## recommend initialize finished. ##########");
				if(handler != null) {
					handler.onSuccess(ValdelixSettings.getUdid());
				}

			}
			@Override
			public void onFailure(Throwable e) {
				LogUtils.debug("### failed to postInstallApplication.");
				if (handler != null) handler.onFailure(e);
			}
		};

		// カテゴリID・国ID取得コールバック
		ValdelixNetworkHandler loginHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object response) {
				//インストールログ送信
				SharedPreferences prefs = _work.getSharedPreferences();
				// The install flag defaults to false, so a fresh install always goes through
				// postInstallApplication.
				if(!prefs.getBoolean(RecommendNetworkConsts.getSharedPrefKeyInstallFlg(), false)) {
					postInstallApplication(postInstallFinishHandler);
				} else {
					LogUtils.debug("########## recommend initialize finished. ##########");
					if(handler != null) {
						handler.onSuccess(true);
					}
				}
			}


			@Override
			public void onFailure(Throwable e) {
				LogUtils.debug("### failed to get category_id/country_id.");
				if (handler != null) handler.onFailure(e);
			}
		};

		LogUtils.debug("########## recommend initialize started. ##########");

		// 初期化処理を実施しているかどうかを確認
		if(isInitialized() && ValdelixSettings.getUdid() != null) {
			LogUtils.debug("########## recommend already initialized. ##########");
			if(handler != null) {
				handler.onSuccess(ValdelixSettings.getUdid());
			}
			return;
		}


		// カテゴリID・国IDを取得
		getCategoryIdandCountryId(loginHandler);
	}


	/**
	 * Fire-and-forget refresh with no callback. Failures are only logged, and a response that is
	 * not a JSONArray is ignored, which leaves the previous cache untouched.
	 */
	public void makeInstalledPackagesCache() {
		//最新のアプリ一覧を取得し、インストール済のADID一覧を作成

		ValdelixNetworkHandler appliListHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object response) {
				if(response instanceof JSONArray) {
					makeInstalledAppliList((JSONArray)response);
				}
			};
			@Override
			public void onFailure(Throwable response) {
				LogUtils.printStackTrace(response);
			};
		};

		try {
			getAppliList(appliListHandler);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}

	/**
	 * Chains L14, then L15, then the local loads. StorageFileManager is initialized first, before
	 * any fetch runs. Every failure is only logged and nothing is reported to a caller.
	 */
	public void makeNativeAdDataCache() {

		//L14 L15

		StorageFileManager.Initialize();

		//L15 テンプレート
		final ValdelixNetworkHandler appliTemplateHandler = new ValdelixNetworkHandler(){
			@Override
			public void onFailure(Throwable e) {
				LogUtils.printStackTrace(e);
			}

			@Override
			public void onSuccess(Object response) {
				LogUtils.debug("########## L-14 L-15 Success ##########");
				// The loads run in this order with setInitialized last. An exception in any
				// earlier step skips the remaining ones, including setInitialized.
				try {
					ValdelixAdViewOwn.getTemplateFiles();
					ValdelixAdViewOwn.loadLotteryData();
					ValdelixAdViewOwn.getVideoPosterImages();
					ValdelixAdViewOwn.getVideoParts();
					ValdelixAdViewOwn.getMovieDatas();
					ValdelixAdViewOwn.setInitialized();
				} catch (Exception e) {
					LogUtils.printStackTrace(e);
				}
			}
		};


		//L14 ジェネレーター用表示フラグ
		final ValdelixNetworkHandler l14Handler = new ValdelixNetworkHandler() {

			@Override
			public void onFailure(Throwable e) {
				LogUtils.printStackTrace(e);
			}

			@Override
			public void onSuccess(Object response) {
				try {
					// L15 is requested only after L14 reports success. An L14 failure ends the
					// chain at the log line above.
					getAdDataTemplate_L15(appliTemplateHandler);
				} catch (Exception e1) {
					LogUtils.printStackTrace(e1);
				}
			}
		};

		try {
			getAdDataList_L14(l14Handler);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}

	/**
	 * ジェネレータ用 広告表示フラグ取得
	 * @param handler コールバック
	 */
	public void getAdDataList_L14(final ValdelixNetworkHandler handler) {

		// A cached JSON object with a "list" key is parsed directly, with no login and no request.
		// Otherwise the request is made after a successful login. Either way the parse result goes
		// through the wrapper _handler.
		if (!Utils.initCheck(handler)) return;

		final ValdelixNetworkHandler _handler = new ValdelixNetworkHandler() {
			@Override
			public void onFailure(Throwable e) {
				if (handler != null) handler.onFailure(e);
			}

			@Override
			public void onSuccess(Object response) {
				if (handler != null) handler.onSuccess(response);
			}
		};

		// The cache entry is cast straight to JSONObject. An absent or expired entry, or one
		// without "list", falls through to the network.
		JSONObject cachedJson = (JSONObject)ValdelixCache.getCache("responseaddata_L14");
		LogUtils.debug("########## L-14 chache json : " + cachedJson);
		//キャッシュがあれば、それを返す
		if(cachedJson != null && cachedJson.has("list")) {
			LogUtils.debug("=== get Appli list (L14_ADDATA_DISPLAY_FOR_KEY) : cached");
			ValdelixAdViewOwn.AdjsonparseL14(cachedJson, _handler);
			return;
		}

		ValdelixHttpJsonResponseHandler checkListHandler = new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject response) {
				// AdjsonparseL14 decides the outcome and reports it to _handler. Transport
				// failures skip the parser and go straight to the caller's handler.
				ValdelixAdViewOwn.AdjsonparseL14(response,_handler);
			}
			@Override
			protected void onFailure(Throwable error, JSONObject response) {
				if(handler != null) handler.onFailure(error);
			}


		};

		ValdelixNetworkHandler loginHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object response) {
				if (response instanceof Boolean && (Boolean) response) {
					ValdelixHttpClient httpClient = getHttpClient();
					List<BasicNameValuePair> sendParams = new ArrayList<BasicNameValuePair>();
					sendParams.addAll(ValdelixSettings.getUaParamsGET());
					httpClient.get(
							ValdelixApiUrl.URL.RECOMMEND_L14_APP_DATA_FOR_DISPLAY.getUrl(),
							sendParams,
							checkListHandler
							);
				} else {
					if (handler != null) handler.onFailure(new ValdelixException("Login failed"));
				}
			};
			@Override
			public void onFailure(Throwable error) {
				if (handler != null) handler.onFailure(error);
			};
		};
		try {
			waitForLogin(loginHandler);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}

	/**
	 * テンプレートデータ取得
	 * @param handler ネットワーク処理ハンドラ
	 */
	public void getAdDataTemplate_L15(final ValdelixNetworkHandler handler) {

		// Same cache-then-network flow as getAdDataList_L14, using the "templatedata_L15" cache
		// key, the L15 template URL and AdjsonparseL15.
		if (!Utils.initCheck(handler)) return;

		final ValdelixNetworkHandler _handler = new ValdelixNetworkHandler() {
			@Override
			public void onFailure(Throwable e) {
				if (handler != null) handler.onFailure(e);
			}
			@Override
			public void onSuccess(Object response) {
				if (handler != null) handler.onSuccess(response);
			}
		};

		//キャッシュ取得
		JSONObject cachedJson = (JSONObject)ValdelixCache.getCache("templatedata_L15");
		LogUtils.debug("########## L-15 chache json : " + cachedJson);
		//キャッシュがあれば、それを返す
		if(cachedJson != null && cachedJson.has("list")) {
			LogUtils.debug("=== get Appli list (L15_ADDATA_TEMPLATE_FOR_KEY) : cached");
			ValdelixAdViewOwn.AdjsonparseL15(cachedJson, _handler);
			return;
		}
		ValdelixNetworkHandler loginHandler = new ValdelixNetworkHandler() {
			@Override
			public void onFailure(Throwable e) {
				if (handler != null) handler.onFailure(e);
			}

			@Override
			public void onSuccess(Object response) {
				if (response instanceof Boolean && (Boolean) response) {
					ValdelixHttpClient httpClient = getHttpClient();
					List<BasicNameValuePair> sendParams = new ArrayList<BasicNameValuePair>();
					sendParams.addAll(ValdelixSettings.getUaParamsGET());
					httpClient.get(
							ValdelixApiUrl.URL.RECOMMEND_L15_APP_GET_DISP_TEMPLATE.getUrl(),
							sendParams,
							new ValdelixHttpJsonResponseHandler() {
								@Override
								protected void onSuccess(JSONObject response) {
									ValdelixAdViewOwn.AdjsonparseL15(response, _handler);
								}
								@Override
								protected void onFailure(Throwable error, JSONObject response) {
									if(handler != null) handler.onFailure(error);
								}
							}
							);
				} else {
					if (handler != null) handler.onFailure(new ValdelixException("Login failed"));
				}
			};
		};
		try {
			waitForLogin(loginHandler);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}

	/**
	 * Shows the area ad only when getAdStatus yields the Integer 1. Any other value is reported
	 * through OnClosedWithError as VALDELIX_NO_AD_CONTENT, and a status failure goes to
	 * OnFailedOpen.
	 */
	public void openAdArea(Activity activity, ViewGroup parent, Rect rect, AdModel adModel,
			String adLocation, AdVerticalAlign adVerticalAlign, final ValdelixListenerContainer listener) {
		// 初期化チェック
		if(!Utils.initCheck(listener)) {
			return;
		}
		// Activityのみ確認（広告取得に必要な情報はApplilinkSettingsから取得する）
		if(activity == null) {
			// Only the activity is checked. parent, rect, adModel and location are passed to
			// ValdelixAdViewArea as given.
			listener.OnFailedOpen(ErrorCode.VALDELIX_PARAMETER_ERROR.getValue(), ErrorCode.VALDELIX_PARAMETER_ERROR.getMessage(),
					new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
			return;
		}

		// Final copies let the anonymous handler and runnable capture the arguments.
		final Activity _act = activity;
		final ViewGroup _parent = parent;
		final Rect _rect = rect;
		final AdModel _adModel = adModel;
		final String _adLocation = adLocation;
		final AdVerticalAlign _adVerticalAlign = adVerticalAlign;

		getAdStatus(adModel, new ValdelixNetworkHandler(){
			@Override public void onSuccess(Object response) {
				if(response instanceof Integer && ((Integer)response) == 1) {
					// getAdStatus may call back off the UI thread, so the view is built in
					// runOnUiThread.
					_act.runOnUiThread(new Runnable() {
						@Override
						public void run() {	//広告表示処理
							new ValdelixAdViewArea(_act,_sdkType, listener).open(_parent, _rect, _adModel, _adLocation, _adVerticalAlign);
						}
					});
				} else {
					if(listener != null) listener.OnClosedWithError(ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(), ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
				}
			}
			@Override public void onFailure(Throwable e) {
				if(listener != null) listener.OnFailedOpen(e);
			}
		});
	}

	/**
	 * Flow: reset isClosed, wait on ValdelixMutex until native data is initialized, check ad
	 * tracking, fetch the ad URL from ValdelixAdViewOwn, then open the native view on the UI
	 * thread. Each async hop checks isClosed so that a close in between stops the open.
	 */
	public void openAdAreaNative(final Activity activity, final ViewGroup parent, final Rect rect, final AdModel adModel,
			final String adLocation, final AdVerticalAlign adVerticalAlign, final ValdelixListenerContainer listener) {

		LogUtils.debug("########## RecommendNetworkCore.openAdAreaNative ("+ adLocation +") ########## ");

		// 初期化チェック
		if(!Utils.initCheck(listener)) {
			return;
		}
		// Activityのみ確認（広告取得に必要な情報はApplilinkSettingsから取得する）
		if(activity == null) {
			listener.OnFailedOpen(ErrorCode.VALDELIX_PARAMETER_ERROR.getValue(), ErrorCode.VALDELIX_PARAMETER_ERROR.getMessage(),
					new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
			return;
		}

		ValdelixNetworkHandler geturlHandler = new ValdelixNetworkHandler() {

			@Override
			public void onFailure(Throwable e) {
				if(listener!= null) listener.OnFailedOpen(e);
			}

			@Override
			public void onSuccess(Object response) {
				LogUtils.debug("########## RecommendNetworkCore.openAdAreaNative ValdelixNetworkHandler.onSuccess ########## ");
				if(response instanceof String){
					final String url = (String)response;

					// A URL of length 0 or 1 counts as no content, the same outcome as a close
					// that has already happened.
					if(url == null || url.length() <= 1 || isClosed){
						listener.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_NO_AD_CONTENT));
						return;
					}else{
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								// Checked again inside the runnable because closeAdAreaNative can
								// run between posting and running it. Without this check, an ad
								// could appear after the caller closed it.
								if(isClosed){
									listener.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_NO_AD_CONTENT));
									return;
								}else{
									try {
										// Exceptions while opening the view are only logged, so
										// the listener gets no failure callback in that case.
										new ValdelixAdViewArea(activity, _sdkType, listener).openNative(parent, rect, adModel, adLocation, adVerticalAlign, url);
									} catch (Exception e) {
										LogUtils.printStackTrace(e);
									}
								}
							}
						});
					}
				}else{
					listener.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
					LogUtils.debug("########## openAdAreaNative parameter error ##########");
				}
			}
		};
		ValdelixMutexCheckHandler check = new ValdelixMutexCheckHandler() {

			@Override
			public boolean check() {
				return Utils.isAdNativeInitialized();
			}

			@Override
			public void onFinish(boolean result) {
				LogUtils.debug("########## RecommendNetworkCore.openAdAreaNative ValdelixMutexCheckHandler.onFinish ########## ");
				if(result) {
					// 広告トラッキング許可情報を取得し許可されていない場合は以降の処理を実施しない（メソッドは同期呼出）
					if(GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
						// geturlHandler is always non-null here, so limited tracking always
						// reaches listener.OnFailedOpen.
						if(geturlHandler != null) geturlHandler.onFailure(new ValdelixException(ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
					}else{
						if(isClosed){
							listener.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_NO_AD_CONTENT));
						}else{
							try {
								ValdelixAdViewOwn.getOpenAdAreaUrl(adModel.getAdModel(), adLocation, adVerticalAlign, geturlHandler);
							} catch (Exception e) {
								LogUtils.printStackTrace(e);
							}
						}
					}
				} else {
					if(geturlHandler != null) {
						geturlHandler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
					}
				}
			}
		};
		// Reset before waiting, so a close from a previous ad does not block this one. Any close
		// after this point cancels the current open.
		isClosed = false;
		LogUtils.debug("########## RecommendNetworkCore.openAdAreaNative ValdelixMutex.WaitFor ########## ");
		// The actual work runs in check's onFinish. A false result there is reported as
		// VALDELIX_NEED_TO_INITIALIZE.
		ValdelixMutex.WaitFor(null, check);
	}

	/**
	 * 広告エリア閉じる
	 * 閉じたかどうかを保持し、閉じている場合は以降の広告を表示しない。
	 * @param activity
	 * @param parent
	 */
	public void closeAdAreaNative(Activity activity, ViewGroup parent) {
		// Only flips the shared flag, and the activity and parent are not touched. Views already
		// shown stay up, and an openAdAreaNative still in progress aborts at its next check.
		this.isClosed = true;
	}

	/**
	 * インタースティシャル閉じる
	 * 閉じたかどうかを保持し、閉じている場合は以降の広告を表示しない。
	 * @param activity
	 */
	public void closeInterstitialNative(Activity activity) {
		// Sets the same flag as closeAdAreaNative. The interstitial open methods in this class do
		// not read it; the flag is checked only in openAdAreaNative.
		this.isClosed = true;
	}

	public void openAdScreen(Activity activity, AdModel adModel, String adLocation, AdVerticalAlign adVerticalAlign, final ValdelixListenerContainer listener) {
		// Full-screen variant: no parent, no rect, and a close-visible time of 0.
		openAdAreaOnScreen(activity, null, null, adModel, adLocation, adVerticalAlign, 0, listener);
	}

	/**
	 * Same status gate as openAdArea, but a non-1 status is reported through OnFailedOpen rather
	 * than OnClosedWithError, and the ad is opened through ValdelixAdViewScreen.openActivity.
	 */
	public void openAdAreaOnScreen(Activity activity, ViewGroup parent, Rect rect, AdModel adModel, String adLocation, AdVerticalAlign adVerticalAlign, int closeVisibleTime, final ValdelixListenerContainer listener) {
		// 初期化チェック
		if(!Utils.initCheck(listener)) {
			return;
		}
		// Activityのみ確認（広告取得に必要な情報はApplilinkSettingsから取得する）
		if(activity == null) {
			if(listener != null) {
				listener.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
			}
			return;
		}
		final Activity act = activity;
		final ViewGroup _parent = parent;
		final Rect _rect = rect;
		final AdModel _adModel = adModel;
		final String _adLocation = adLocation;
		final AdVerticalAlign _adVerticalAlign = adVerticalAlign;

		// The Integer 1 from getAdStatus is the only value that leads to display.
		getAdStatus(adModel, new ValdelixNetworkHandler(){
			@Override public void onSuccess(Object response) {
				if(response instanceof Integer && ((Integer)response) == 1) {
					// 広告取得できれば広告表示処理
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {	// Activity経由で広告を表示するのはオンスクリーンの場合だけ
							new ValdelixAdViewScreen(act,_sdkType, listener).openActivity(_parent, _rect, _adModel, _adLocation, _adVerticalAlign);
						}
					});
				} else {
					if(listener != null) listener.OnFailedOpen(ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(), ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage(),
							new ValdelixException(ErrorCode.VALDELIX_NO_AD_CONTENT));
				}
			}
			@Override public void onFailure(Throwable e) {
				if(listener != null) listener.OnFailedOpen(e);
			}
		});
	}

	/**
	 * インタースティシャル用
	 */
	public void openInterstitial(Activity activity, String adLocation, int closeVisibleTime,
			final ValdelixListenerContainer listener) {
		// 初期化チェック
		if(!Utils.initCheck(listener)) {
			return;
		}
		// Activityのみ確認（広告取得に必要な情報はApplilinkSettingsから取得する）
		if(activity == null) {
			if(listener != null) {
				listener.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
			}
			return;
		}
		final Activity act = activity;
		final String _adLocation = adLocation;

		ValdelixNetworkHandler drawHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object response) {
				if(response instanceof Boolean && (Boolean)response) {
					// 広告取得できれば広告表示処理
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// closeVisibleTime goes unchanged to the interstitial view.
							new ValdelixAdViewInterstitial(act, _sdkType, listener).open(closeVisibleTime, _adLocation);
						}
					});
				} else {
					if(listener != null) listener.OnClosedWithError(ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(), ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
				}

			}

			@Override
			public void onFailure(Throwable e) {
				if(listener != null) listener.OnFailedOpen(e);
			}
		};

		ValdelixNetworkHandler statusHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object response) {
				if(response instanceof Integer && ((Integer)response) == 1) {
					// The display request is only made after the status gate has passed, so an
					// interstitial that is switched off costs just one request.
					drawInterstitialFlag(_adLocation, drawHandler);
				} else {
					if(listener != null) listener.OnClosedWithError(ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(), ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
				}
			}

			@Override
			public void onFailure(Throwable e) {
				if(listener != null) listener.OnFailedOpen(e);
			}
		};

		getAdStatus(AdModel.INTERSTITIAL, statusHandler);
	}

	/**
	 * 動画インタースティシャル用
	 */
	public void openInterstitialMovieNative(final Activity activity, final String adLocation, final int closeVisibleTime,
			final ValdelixListenerContainer listener) {
		// 初期化チェック
		if(!Utils.initCheck(listener)) {
			return;
		}
		// Activityのみ確認（広告取得に必要な情報はApplilinkSettingsから取得する）
		if(activity == null) {
			if(listener != null) {
				listener.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
			}
			return;
		}
		final String _adLocation = adLocation;

		ValdelixNetworkHandler geturlHandler = new ValdelixNetworkHandler() {

			public void onFailure(Throwable e) {
					if(listener!= null) listener.OnFailedOpen(e);
			}

			public void onSuccess(Object response) {
				if(response instanceof String){
					final String url = (String)response;
					LogUtils.debug("########## openInterstitialMovieNative ########## " + url);

					// As in the other native flows, a URL shorter than two characters is treated
					// as no content.
					if(url == null || url.length() <= 1){
						listener.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_NO_AD_CONTENT));
					}else{
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								try {
									 openVideoActivity(activity, url, true, listener);
								} catch (Exception e) {
									LogUtils.printStackTrace(e);
								}
							}
						});
					}
				}else{
					listener.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
					LogUtils.debug("########## openInterstitialNative parameter error ##########");
				}
			}
		};
		ValdelixMutexCheckHandler check = new ValdelixMutexCheckHandler() {

			@Override
			public boolean check() {
				return Utils.isAdNativeInitialized();
			}

			@Override
			public void onFinish(boolean result) {
				if(result) {
					// 広告トラッキング許可情報を取得し許可されていない場合は以降の処理を実施しない（メソッドは同期呼出）
					if(GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
						if(geturlHandler != null) geturlHandler.onFailure(new ValdelixException(ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
					}else{
						try {
							// The movie interstitial always requests with TOP alignment, and
							// openVideoActivity is started with autoPlay true.
							ValdelixAdViewOwn.getopenInterstitialMovie(_adLocation, geturlHandler, AdVerticalAlign.TOP);
						} catch (Exception e) {
							LogUtils.printStackTrace(e);
						}
					}
				} else {
					if(geturlHandler != null) geturlHandler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
				}
			}
		};

		ValdelixMutex.WaitFor(null, check);
	}

	/**
	 * openInterstitialNative
	 */
	public void openInterstitialNative(final Activity activity, final String adLocation, final int closeVisibleTime,final Point areaPoint,
			final int adModelType,final AdVerticalAlign adVerticalAlign,
			final ValdelixListenerContainer listener) {
		// 初期化チェック
		if(!Utils.initCheck(listener)) {
			return;
		}
		// Activityのみ確認（広告取得に必要な情報はApplilinkSettingsから取得する）
		if(activity == null) {
			if(listener != null) {
				listener.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
			}
			return;
		}
		final Activity act = activity;
		final String _adLocation = adLocation;

		ValdelixNetworkHandler geturlHandler = new ValdelixNetworkHandler() {

			public void onFailure(Throwable e) {
					if(listener!= null) listener.OnFailedOpen(e);
			}

			public void onSuccess(Object response) {
				if(response instanceof String){
					final String url = (String)response;
					if(url == null || url.length() <= 1){
						listener.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_NO_AD_CONTENT));
					}else{
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								try {
									new ValdelixAdViewInterstitial(act, _sdkType, listener).openNative(closeVisibleTime, _adLocation, url, areaPoint, adModelType, adVerticalAlign);
								} catch (Exception e) {
									LogUtils.printStackTrace(e);
								}
							}
						});
					}
				}else{
					listener.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
					LogUtils.debug("########## openInterstitialNative parameter error ##########");
				}
			}
		};
		ValdelixMutexCheckHandler check = new ValdelixMutexCheckHandler() {

			@Override
			public boolean check() {
				return Utils.isAdNativeInitialized();
			}

			@Override
			public void onFinish(boolean result) {
				if(result) {
					// 広告トラッキング許可情報を取得し許可されていない場合は以降の処理を実施しない（メソッドは同期呼出）
					if(GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
						if(geturlHandler != null) geturlHandler.onFailure(new ValdelixException(ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
					}else{
						try {
							// The caller's adVerticalAlign is used both for the URL request and
							// for the opened view.
							ValdelixAdViewOwn.getopenInterstitialURL(_adLocation, geturlHandler, adVerticalAlign);
						} catch (Exception e) {
							LogUtils.printStackTrace(e);
						}
					}
				} else {
					if(geturlHandler != null) geturlHandler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
				}
			}
		};

		ValdelixMutex.WaitFor(null, check);
	}

	//ネイティブ用ビデオ表示
	public void openVideoView(Activity activity, String videoQuery,
			ValdelixListenerContainer listener) {
		// Constructing ValdelixAdViewVideo is the whole call, with the SDK type fixed to
		// SDK_RECOMMEND. The instance is not kept.
		new ValdelixAdViewVideo(activity, listener, ValdelixConstsForSDK.SdkType.SDK_RECOMMEND, videoQuery, false);
	}


	//アクティビティをたてる（オーバーレイ）
	public void openVideoActivity(Activity activity, String videoQuery, boolean autoPlay, ValdelixListenerContainer listener){
		// CLEAR_TOP with SINGLE_TOP reuses an existing ValdelixVideoViewActivity at the top of the
		// stack instead of stacking a second one.
		Intent intent = new Intent(activity, ValdelixVideoViewActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// A fresh request code links this launch to its listener. It is sent both as an extra and
		// as the startActivityForResult code.
		int requestCode = ValdelixWorks.getRequestCode();
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("videoQuery", videoQuery);
		intent.putExtra("sdktype", SdkType.SDK_RECOMMEND.getTypeName());
		intent.putExtra("autoPlay", autoPlay);

		// Any listener left under this code is removed before the new one is registered, so the
		// video activity finds only the current listener.
		ValdelixCore.deleteWebViewListener(requestCode);
		ValdelixCore.setWebViewListener(requestCode, listener);
		LogUtils.debug("-- RecommendNetworkCore openVideo in Activity --");
		LogUtils.debug("url      :" + videoQuery);
		activity.startActivityForResult(intent, requestCode);
		// Zero resource ids turn off the enter and exit transition animations for this launch.
		activity.overridePendingTransition(0, 0);
	}

}
