/*
 * Sends analytics events and browser-redirect requests to the server for the analysis SDK, and
 * remembers a little per-device state between calls. Each request builds a list of name/value
 * parameters, adds the user-agent parameters from the shared settings, and sends them with an HTTP
 * client whose JSON callback reports to the caller's ValdelixNetworkHandler. Most methods first
 * wait for Udid.createUdid so that the UDID they send exists; the two ad-report methods instead
 * wait for waitForLogin. The first-boot flag, the last daily-registration date and the browser
 * conversion state are stored encrypted in this SDK's shared preferences through _work.
 */
package jp.valdelix.sdk.analysis;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analysis Network Core
 * 
 * [概要] Analysisのネットワーク処理担当クラス。
 * 
 */
public class AnalysisNetworkCore extends ValdelixCore {
	/**
	 * Constructor.
	 * 
	 * [概要] コンストラクタ。
	 * 
	 */
	public AnalysisNetworkCore() {
		// Binds _work to the preference file chosen by the analysis SDK type; every flag this
		// class reads or writes later lives in that file.
		_work = new ValdelixWorks();
		_sdkType = AnalysisNetworkConsts.sdkType;
		_work.setSharedPreferences(Utils.getSDKSharedPreferences(_sdkType));
	}

	/**
	 * 初期化処理を行う。
	 * [概要] Network側の初期化 処理を行う。
	 * 
	 * @param handler
	 *            ネットワーク処理終了後のコールバック。
	 */
	public void initialize(final ValdelixNetworkHandler handler) {
		// No setup work happens here. The caller's handler, when given, hears
		// onSuccess(Boolean.TRUE) on the calling thread before this method returns.
		LogUtils.debug("########## analysis initialize started. ##########");

		LogUtils.debug("########## analysis initialize finished. ##########");
		if (null != handler) {
			handler.onSuccess(true);
		}
	}

	/**
	 * 端末起動を通知する。
	 * [概要] 端末起動を通知する。
	 * 
	 */
	public void postFirstBootData() {
		// 再度初回起動通知を行わない為に、SharedPreferencesに保存する
		try {
			// The flag is stored encrypted with its own key and counts as sent only when it
			// decrypts to "1". Any exception while reading or decrypting is swallowed, so the
			// notice is simply sent again.
			String sharedPref = _work.getSharedPrefs("AnFirstBoot");
			if (sharedPref != null) {
				if ("1".equals(EncryptionUtils.decryptAES128(
						AnalysisNetworkConsts.getSharedPrefKeyFirstBoot(),
						sharedPref))) {
					// すでに初回起動通知済みなにもしない
					return;
				}
			}
		} catch (Exception e) {
			// SharedPreferencesから取得してなにもしない
		}

		// 初回起動通知
		LogUtils.debug("Analysis FirstBoot: udid="
				+ ValdelixSettings.getUdid());
		// No caller handler is involved, and the flag is written only from onSuccess. A send that
		// fails is therefore retried the next time this method runs.
		postAnalysisData(AnalysisNetworkConsts.ActionType.FIRST_BOOT, null,
				new ValdelixNetworkHandler() {

					// Runs only when the server answered with status true and the success error
					// code. Storing the encrypted "1" here is what makes later calls return early.
					@Override
					public void onSuccess(Object response) {
						// 正常終了の場合SharedPreferencesに保存する
						_work.putSharedPrefs(
								"AnFirstBoot",
								EncryptionUtils.encryptAES128(
										AnalysisNetworkConsts.getSharedPrefKeyFirstBoot(), "1"));
					}

					// The flag stays unset on failure, so a later call sends the first-boot notice
					// again.
					@Override
					public void onFailure(final Throwable error) {
						// エラーは特に対応しない
					}
				});
	}

	/**
	 * ユーザーの端末登録日を通知する。
	 * [概要] ユーザーの端末登録日を通知する。
	 * 
	 */
	public void postDAUData() {

		// 1日1回のみ利用登録通知する
		try {
			// 日付を取得
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd",Locale.US);
			// The date is an eight-digit year-month-day string in Locale.US, taken from the
			// default-time-zone calendar. Two calls on the same local day produce equal strings.
			Calendar cal = Calendar.getInstance();
			String date = dateFormat.format(cal.getTime());
			String sharedPref = _work.getSharedPrefs("AnRegistDate");
			if (sharedPref != null) {
				if (date.equals(EncryptionUtils.decryptAES128(
						AnalysisNetworkConsts.getSharedPrefKeyRegistDate(),
						sharedPref))) {
					// Even when today's registration has already been sent, a set UDID-reset flag
					// forces another send, so the new UDID is registered the same day.
					if(!ValdelixSettings.isUdidReset()) {
						// 利用登録済みなにもしない
						return;
					}
				}
			}
		} catch (Exception e) {
			// SharedPreferencesから取得してなにもしない
		}

		// Analysisの利用登録通知を行う
		LogUtils.debug("Analysis DAU: udid=" + ValdelixSettings.getUdid());
		// REGIST_DAU is the one action type that also carries Build.MODEL and Build.DEVICE.
		postAnalysisData(AnalysisNetworkConsts.ActionType.REGIST_DAU, null,
				new ValdelixNetworkHandler() {

					@Override
					public void onSuccess(Object response) {

						// 正常終了の場合SharedPreferencesに保存する
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"yyyyMMdd",Locale.US);
						// The date is taken again when the response arrives rather than reused
						// from above. A reply that lands after local midnight therefore records
						// the new day.
						Calendar cal = Calendar.getInstance();
						String date = dateFormat.format(cal.getTime());
						// Writes the encrypted date first and then clears the UDID-reset flag, so
						// the early return above applies to the rest of that day.
						_work.putSharedPrefs(
								"AnRegistDate",
								EncryptionUtils
										.encryptAES128(
												AnalysisNetworkConsts
														.getSharedPrefKeyRegistDate(),
												date));
						// UDIDリセットフラグをfalseに
						ValdelixSettings.setIsUdidReset(false);

					}

					// The stored date and the reset flag stay unchanged on failure, so the next
					// call retries.
					@Override
					public void onFailure(final Throwable error) {
						// エラーは特に対応しない
					}
				});
	}

	/**
	 * USER情報を通知する。
	 * [概要] USER情報を通知する。
	 * 
	 * @param handler
	 *            ネットワーク処理終了後のコールバック。
	 */
	public void postUSERData(final ValdelixNetworkHandler handler) {
		// User ID is sent with no result_id; the user ID itself is added inside postAnalysisData
		// from ValdelixSettings.
		postAnalysisData(AnalysisNetworkConsts.ActionType.SET_USERID, null, handler);
	}

	/**
	 * 目標到達ポイント情報を通知する。
	 * [概要] 目標到達ポイント情報を通知する。
	 * 
	 * @param reach_point
	 *            クライアント側で独自定義されている時点通知用ポイント。
	 * @param handler
	 *            ネットワーク処理終了後のコールバック。
	 */
	public void postReachPointData(final String reach_point,
			final ValdelixNetworkHandler handler) {
		// The reach point travels as result_id. A null or empty value drops that parameter and
		// sends only the action type.
		postAnalysisData(AnalysisNetworkConsts.ActionType.REACH_POINT, reach_point, handler);
	}

	/**
	 * Analysis情報を通知する。
	 * [概要] Analysisのアクションを通知する。
	 * 
	 * @param action_type
	 *            アクション時点に応じたコード値。
	 * @param result_id
	 *            クライアント側でのリザルトID。
	 * @param handler
	 *            ネットワーク処理終了後のコールバック。
	 */
	public void postAnalysisData(final AnalysisNetworkConsts.ActionType action_type,
			final String result_id, final ValdelixNetworkHandler handler) {

		// The UDID is created or loaded first, because every request built below reads
		// ValdelixSettings.getUdid().
		Udid.createUdid(new ValdelixNetworkHandler() {

			// Runs once the UDID is ready. Every parameter is read at this moment rather than when
			// postAnalysisData was called.
			@Override
			public void onSuccess(Object response) {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				// Sent on every analysis action, and always as the first parameter.
				params.add(new BasicNameValuePair("udid", ValdelixSettings
						.getUdid()));
				params.add(new BasicNameValuePair("action_type", action_type
						.getCodeString()));
				// TextUtils.isEmpty treats null and "" the same, so both leave result_id out.
				// postUSERData and the two internal notices rely on this.
				if (!TextUtils.isEmpty(result_id)) {
					params.add(new BasicNameValuePair("result_id", result_id));
				}
				// A user ID is sent only after one has been set in the settings. SET_USERID with
				// none set sends the action without user_id.
				if (!TextUtils.isEmpty(ValdelixSettings.getUserId())) {
					params.add(new BasicNameValuePair("user_id",
							ValdelixSettings.getUserId()));
				}
				// GoogleAdvertising
				if (!TextUtils.isEmpty(GoogleAdvertisingId.getAdId())) {
					// The advertising ID goes out under the name udid_src on this endpoint, while
					// the browser endpoints below call it idfa.
					params.add(new BasicNameValuePair("udid_src",
							GoogleAdvertisingId.getAdId()));
				}

				if (action_type == AnalysisNetworkConsts.ActionType.REGIST_DAU) {
					params.add(new BasicNameValuePair("model", Build.MODEL));
					params.add(new BasicNameValuePair("device", Build.DEVICE));
				}

				// UA情報
				params.addAll(ValdelixSettings.getUaParamsPOST());

				// Success needs both the boolean "status" true and "error_code" equal to
				// "100000000". The handler then receives null, not the response.
				getHttpClient().post(ValdelixApiUrl.URL.ANALYSIS_AN1_REGIST.getUrl(),
						params, new ValdelixHttpJsonResponseHandler() {

							@Override
							protected void onSuccess(final JSONObject response) {
								try {
									// getBoolean and getString throw JSONException when the key is
									// absent, so a reply lacking either field goes to
									// handler.onFailure through the catch below.
									boolean status = response.getBoolean("status");

									// ステータス がtrue且つエラーコードが100000000の場合
									if (status
											&& "100000000".equals(response.getString("error_code"))) {

										if (null != handler) {
											handler.onSuccess(null);
										}
									} else {
										if (null != handler) {
											// A well-formed reply that fails either check is
											// reported as VALDELIX_UNEXPECTED_ERROR. The server's
											// own error code is not passed on.
											handler.onFailure(new ValdelixException(
											        ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
										}
									}
								} catch (JSONException e) {
									LogUtils.printStackTrace(e);
									if (null != handler) {
										handler.onFailure(e);
									}
								}
							}

							@Override
							protected void onFailure(final Throwable error,
									final JSONObject response) {
								LogUtils.printStackTrace(error);
								if (null != handler) {
									handler.onFailure(error);
								}
							}
						});
			}

			// When UDID creation fails no request is sent, and the caller gets the creation error
			// itself.
			@Override
			public void onFailure(final Throwable error) {
				LogUtils.printStackTrace(error);
				if (null != handler) {
					handler.onFailure(error);
				}
			}

		});

	}

	/**
	 * 外部ブラウザを起動する。
	 * [概要] 外部ブラウザを起動する。
	 * 
	 * @param activity
	 *            アクティビティ。
	 * @param handler
	 *            開発者が登録したコールバック。
	 */
	public void openExternalWebBrowserCore(final Activity activity,
	        final ValdelixNetworkHandler handler) {
		// AN7 通信
		getAnalysisBrowserStatus(activity, handler);

	}

	/**
	 * 外部ブラウザを起動する。
	 *
	 * [概要] 外部ブラウザの遷移先URLを取得する。
	 *
	 * @param activity
	 *            アクティビティ。
	 * @param handler
	 *            開発者が登録したコールバック。
	 */
	public void openWebBrowserWithAppliIdCore(Activity activity,
	        ValdelixNetworkHandler handler) {
		// AN5 通信
		getAnalysisBrowserUrl(activity, handler);
	}

	/**
	 * 外部ブラウザを起動する。
	 * [概要] ブラウザのステースを取得する。
	 * 
	 * @param activity
	 *            アクティビティ。
	 * @param handler
	 *            開発者が登録したコールバック。
	 */
	public void getAnalysisBrowserStatus(final Activity activity,
	        final ValdelixNetworkHandler handler) {

		// The status request sends only the user-agent GET parameters, with no UDID. The UDID step
		// still runs first, because a first-time open below reads getUdid() through
		// openWebBrowserWithSyncUrl.
		Udid.createUdid(new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object response) {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

				// UA情報
				params.addAll(ValdelixSettings.getUaParamsGET());

				getHttpClient().get(ValdelixApiUrl.URL.ANALYSIS_AN7_BROWSER_STATUS.getUrl(),
						params, new ValdelixHttpJsonResponseHandler() {

							@Override
							protected void onSuccess(final JSONObject response) {
								try {
									boolean status = response.getBoolean("status");

									// ステータス がtrue且つエラーコードが100000000の場合
									if (status
											&& "100000000".equals(response.getString("error_code"))) {
										// The "browser" field selects the mode. With "0" only a
										// log line is written. In that case, and whenever the
										// else-branches below open nothing, the caller's handler
										// is never called.
										String browser = response.getString("browser");
										if ("0".equals(browser)) {
											LogUtils.debug("browser sutaus OFF");
										} else {
											// Sets the type and preference file back to the values
											// the constructor chose, so the three reads below come
											// from this SDK's file.
											_sdkType = AnalysisNetworkConsts.sdkType;
											_work.setSharedPreferences(Utils.getSDKSharedPreferences(_sdkType));
											// SharedPreferencesから解析ブラウザ表示checkフラグを取得
											String firstBrowser = _work.getSharedPrefs("ValdelixNetwork.BrowserConversionFirst");
											String browserVersion = _work.getSharedPrefs("ValdelixNetwork.BrowserConversionVersion");
											String idfa = _work.getSharedPrefs("ValdelixNetwork.BrowserConversionIdfa");
											// Each stored value has its own decryption key. A
											// value that was never saved stays null, and null is
											// what the first-time test below looks at.
											if(null != firstBrowser) {
												firstBrowser = EncryptionUtils.decryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionFirst(), firstBrowser);
											}
											if(null != browserVersion) {
												browserVersion = EncryptionUtils.decryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionVersion(), browserVersion);
											}
											if(null != idfa) {
												idfa = EncryptionUtils.decryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionIdfa(), idfa);
											}

											// GoogleAdvertising
											String udid_src = GoogleAdvertisingId.getAdId();
											// 未保存の場合は初回扱い
											if("0".equals(null == firstBrowser ? "0" : firstBrowser) || !idfa.equals(udid_src)) {
												// Taken when no first flag is stored, the stored
												// flag is "0", or the stored advertising ID differs
												// from the current one. For example, a device whose
												// advertising ID was reset opens the browser again.
												LogUtils.debug("browserFirst IN");
												// This call only starts the AN5 request, which calls
												// no handler (handler hears once, below); the three
												// preference writes below run before its response
												// arrives and store the server's current version and
												// the current advertising ID.
												openWebBrowserWithSyncUrl(activity, null);
                                                // SharedPreferencesに保存する
                                                _work.putSharedPrefs(
                                                		"ValdelixNetwork.BrowserConversionFirst",
                                                        EncryptionUtils.encryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionFirst(),"1"));
                                	    		// SharedPreferencesに保存する
                                                _work.putSharedPrefs(
                                                		"ValdelixNetwork.BrowserConversionVersion",
                                                        EncryptionUtils.encryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionVersion(),response.getString("version")));
                                	    		// SharedPreferencesに保存する
                                                _work.putSharedPrefs(
                                                		"ValdelixNetwork.BrowserConversionIdfa",
                                                        EncryptionUtils.encryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionIdfa(),udid_src));

												// The handler hears success once the AN5 request has
												// started and the state is saved, not when the
												// browser actually opens.
												if (null != handler) {
													handler.onSuccess(null);
												}
											} else {
												LogUtils.debug("browserFirst OUT");
												// "1" means "open only the first time". Any other
												// non-zero value also reopens the browser whenever
												// the server's version changes.
												if("1".equals(browser)){
													LogUtils.debug("browser ON");
													LogUtils.debug("browser all out");
												}else{
													LogUtils.debug("browser Corecion");
													// The stored version is compared with the server's.
													// With stored "3" and server "4" the browser opens
													// and "4" is saved; with both "4" nothing happens
													// and no callback fires.
													if(!response.getString("version").equals(browserVersion)){
														openWebBrowserWithSyncUrl(activity, null);
			                                            // SharedPreferencesに保存する
			                                            _work.putSharedPrefs(
			                                            		"ValdelixNetwork.BrowserConversionFirst",
			                                                    EncryptionUtils.encryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionFirst(),"1"));
			                                    	    		// SharedPreferencesに保存する
			                                            _work.putSharedPrefs(
			                                            		"ValdelixNetwork.BrowserConversionVersion",
			                                                    EncryptionUtils.encryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionVersion(),response.getString("version")));
			                                    	    		// SharedPreferencesに保存する
			                                            _work.putSharedPrefs(
			                                            		"ValdelixNetwork.BrowserConversionIdfa",
			                                                    EncryptionUtils.encryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionIdfa(),udid_src));
														if (null != handler) {
															handler.onSuccess(null);
														}
													}else{
														LogUtils.debug("browser all out");
													}
												}
											}
										}
									} else {
										// A reply whose status is false, or whose error code
										// differs, reaches the caller as VALDELIX_UNEXPECTED_ERROR
										// and changes no stored state.
										if (null != handler) {
											handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
										}
									}
								} catch (JSONException e) {
									// A missing "browser" or "version" field ends up here. If it
									// is "version" in a branch that has already started the AN5
									// request, the browser may still open while the caller hears
									// onFailure.
									LogUtils.printStackTrace(e);
									if (null != handler) {
										handler.onFailure(e);
									}
								}
							}

							@Override
							protected void onFailure(final Throwable error,
									final JSONObject response) {
								LogUtils.printStackTrace(error);
								if (null != handler) {
									handler.onFailure(error);
								}
							}
						});

			}

			@Override
			public void onFailure(final Throwable error) {
				LogUtils.printStackTrace(error);
				if (null != handler) {
					handler.onFailure(error);
				}
			}

		});
	}

	/**
	 * 外部ブラウザを起動する。
	 * [概要] 後続処理も含めた処理を行う。
	 * 
	 * @param activity
	 *            アクティビティ。
	 * @param handler
	 *            開発者が登録したコールバック。
	 */
	public void openWebBrowserWithSyncUrl(final Activity activity,
	        final ValdelixNetworkHandler handler) {
		// This method does not call Udid.createUdid; it sends whatever UDID ValdelixSettings
		// holds at call time.
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The UDID is read directly here. A caller that has not already gone through
		// Udid.createUdid may send whatever value the settings hold.
		params.add(new BasicNameValuePair("udid", ValdelixSettings.getUdid()));
		// GoogleAdvertising
		if (!TextUtils.isEmpty(GoogleAdvertisingId.getAdId())) {
			// The advertising ID is added only when non-empty, under the name idfa.
			params.add(new BasicNameValuePair("idfa", GoogleAdvertisingId.getAdId()));
		}
		// UA情報
		params.addAll(ValdelixSettings.getUaParamsGET());

		// On success the reply's "url" is opened at once, so callers get a side effect rather than
		// a value. Compare getAnalysisBrowserUrl, which returns the same URL instead.
		getHttpClient().get(ValdelixApiUrl.URL.ANALYSIS_AN5_BROWSER_URL.getUrl(),
				params, new ValdelixHttpJsonResponseHandler() {

					@Override
					protected void onSuccess(final JSONObject response) {
						try {
							boolean status = response.getBoolean("status");

							// ステータス がtrue且つエラーコードが100000000の場合
							if (status
									&& "100000000".equals(response.getString("error_code"))) {

								// ブラウザを対応アプリを起動させる
								String url = response.getString("url");
								// An implicit ACTION_VIEW intent lets the platform choose the app
								// that handles the URL's scheme.
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								// activity must be non-null and able to start activities when the
								// reply arrives, because the call happens inside the network
								// callback.
								activity.startActivity(intent);

								if (null != handler) {
									handler.onSuccess(null);
								}
							} else {
								if (null != handler) {
									handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
								}
							}
						} catch (JSONException e) {
							LogUtils.printStackTrace(e);
							if (null != handler) {
								handler.onFailure(e);
							}
						}
					}

					@Override
					protected void onFailure(final Throwable error,
							final JSONObject response) {
						LogUtils.printStackTrace(error);
						if (null != handler) {
							handler.onFailure(error);
						}
					}
				});
	}

	/**
	 * 外部ブラウザを起動する。
	 *
	 * [概要] 外部ブラウザの遷移先URLを取得する。
	 *
	 * @param activity
	 *            アクティビティ。
	 * @param handler
	 *            開発者が登録したコールバック。
	 */
	public void getAnalysisBrowserUrl(final Activity activity,
								final ValdelixNetworkHandler handler) {

		// Same AN5 request and parameters as openWebBrowserWithSyncUrl, but preceded by UDID
		// creation and without opening anything.
		Udid.createUdid(new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object response) {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("udid",
						ValdelixSettings.getUdid()));
				// GoogleAdvertising
				if (!TextUtils.isEmpty(GoogleAdvertisingId.getAdId())) {
					params.add(new BasicNameValuePair("idfa", GoogleAdvertisingId.getAdId()));
				}

				// UA情報
				params.addAll(ValdelixSettings.getUaParamsGET());

				getHttpClient().get(ValdelixApiUrl.URL.ANALYSIS_AN5_BROWSER_URL.getUrl(),
						params, new ValdelixHttpJsonResponseHandler() {

							@Override
							protected void onSuccess(final JSONObject response) {
								try {
									boolean status = response.getBoolean("status");

									// ステータス がtrue且つエラーコードが100000000の場合
									if (status
											&& "100000000".equals(response.getString("error_code"))) {

										String url = response.getString("url");

										LogUtils.debug("url:" + url);

										if (null != handler) {
											// On success the handler receives the URL as a String.
											// The caller decides what to do with it.
											handler.onSuccess(response.getString("url"));
										}
									} else {
										if (null != handler) {
											handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
										}
									}
								} catch (JSONException e) {
									LogUtils.printStackTrace(e);
									if (null != handler) {
										handler.onFailure(e);
									}
								}
							}

							@Override
							protected void onFailure(final Throwable error,
													 final JSONObject response) {
								LogUtils.printStackTrace(error);
								if (null != handler) {
									handler.onFailure(error);
								}
							}
						});
			}

			@Override
			public void onFailure(final Throwable error) {
				LogUtils.printStackTrace(error);
				if (null != handler) {
					handler.onFailure(error);
				}
			}

		});

	}

	/**
	 * 自社広告表示を通知する。
	 * [概要] 自社広告表示を通知する。
	 * 
	 * @param fromApp
	 *            表示アプリ
	 * @param adType
	 *            広告種別
	 * @param displayId
	 *            表示識別ID
	 * @param displayPattern
	 *            表示パターン
	 * @param displayLocation
	 *            表示箇所
	 * @param idList
	 *            広告ID
	 * @param creativeList
	 *            広告表示ID
	 * @param interactionList
	 *            インタラクションタイプ
	 * @param installList
	 *            インストール済みチェック
	 * @param handler
	 *            ネットワーク処理終了後のコールバック。
	 */
	public void showOwnAd(ValdelixConstsForSDK.SdkType sdktype, final String fromApp, final int adType, final String displayId,
			final int displayPattern, final String displayLocation, final List<String> idList, final List<String> creativeList,
			final List<String> interactionList, final List<String> installList, final ValdelixNetworkHandler handler) {

		// パラメータ設定
		final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// All parameters are built before the login wait, so they reflect the arguments at call
		// time and are posted unchanged once login succeeds.
		params.add(new BasicNameValuePair("system", fromApp));
		params.add(new BasicNameValuePair("ad_type", String.valueOf(adType)));
		params.add(new BasicNameValuePair("impression_id", displayId));
		params.add(new BasicNameValuePair("ad_model", String.valueOf(displayPattern)));
		params.add(new BasicNameValuePair("ad_location", displayLocation));
		// One repeated "appli_id_to_list[]" entry is added per ID, keeping list order. An empty
		// idList sends none.
		for (int i = 0; i < idList.size(); i++) {
			params.add(new BasicNameValuePair("appli_id_to_list[]", idList.get(i)));
		}
		// creativeList is read by index up to idList.size(), so it needs at least as many elements
		// as idList. Otherwise get throws IndexOutOfBoundsException before anything is sent.
		for (int i = 0; i < idList.size(); i++) {
			params.add(new BasicNameValuePair("creative_id_list[]", creativeList.get(i)));
		}
		for (int i = 0; i < interactionList.size(); i++) {
			params.add(new BasicNameValuePair("incentive_type_list[]", interactionList.get(i)));
		}
		// Each install flag becomes "1" when the element is "1", as every caller passes "1" or "0",
		// and "0" otherwise.
		for (int i = 0; i < installList.size(); i++) {
			String installFlg = "";
			if (installList.get(i).equals("1")) {
				installFlg = installFlg + 1;
			} else {
				installFlg = installFlg + 0;
			}
			// Each install flag is added in list order, matching the ad IDs by position.
			params.add(new BasicNameValuePair("install_flg_list[]", installFlg));
		}
		// UA情報
		params.addAll(ValdelixSettings.getUaParamsPOST());

		LogUtils.debug("-- showOwnAd call API --");
		LogUtils.debug("url   :" + ValdelixApiUrl.URL.ANALYSIS_AN2_LIST_REGIST.getUrl());
		LogUtils.debug("params:" + params.toString());

		// Unlike the analysis calls, success here looks only at "error_code"; "status" is not
		// read. The handler receives the whole JSON reply.
		final ValdelixHttpJsonResponseHandler jsonhandler = new ValdelixHttpJsonResponseHandler() {

			@Override
			protected void onSuccess(final JSONObject response) {
				try {
					String error_code = response.getString("error_code");

					// エラーコードが100000000の場合
					if ("100000000".equals(error_code)) {
						if (null != handler) {
							handler.onSuccess(response);
						}
						// The reply is logged with an indent of four spaces after the handler has
						// already been told the outcome.
						LogUtils.debug(response.toString(4));

					}
					// その他エラー
					else {
						if (null != handler) {
							handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
						}
						LogUtils.debug(response.toString(4));
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(e);
					if (null != handler) {
						handler.onFailure(e);
					}
				}
			}

			@Override
			protected void onFailure(final Throwable error, final JSONObject response) {
				LogUtils.debug("########## Error : showOwnAd Error. ##########");
				// response may be null when the failure has no JSON body; the log line then prints
				// null.
				LogUtils.debug((response == null) ? null : response.toString());
				LogUtils.printStackTrace(error);

				if (null != handler) {
					handler.onFailure(error);
				}
			}
		};

		// waitForLogin, from the parent core class, decides whether the post happens. It runs
		// against the SDK type passed in, not this class's own type.
		waitForLogin(new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object response) {
				// Only a Boolean true counts as logged in. Any other value, including null or
				// false, becomes a "Login failed" error and nothing is posted.
				if ((response instanceof Boolean) && ((Boolean) response)) {
					// Posts with the HTTP client instance for sdktype rather than getHttpClient(),
					// so the request goes through the calling SDK's client.
					ValdelixHttpClient
							.getValdelixHttpClientInstance(sdktype)
							.post(ValdelixApiUrl.URL.ANALYSIS_AN2_LIST_REGIST.getUrl(),
									params, jsonhandler);
				} else {
					if (null != handler) {
						handler.onFailure(new ValdelixException("Login failed"));
					}
				}
			}

			@Override
			public void onFailure(final Throwable error) {
				// A login error is passed to the caller unchanged, and no request is sent.
				if (null != handler) {
					handler.onFailure(error);
				}
			}
		}, sdktype);

	}

	/**
	 * 自社広告タップを通知する。
	 * [概要] 自社広告タップを通知する。
	 * 
	 * @param fromApp
	 *            表示アプリ
	 * @param adType
	 *            広告種別
	 * @param displayId
	 *            表示識別ID
	 * @param displayPattern
	 *            表示パターン
	 * @param displayLocation
	 *            表示箇所
	 * @param id
	 *            広告ID
	 * @param creative
	 *            広告表示ID
	 * @param number
	 *            インタラクション番号
	 * @param interaction
	 *            インタラクションタイプ
	 * @param install
	 *            インストール済みチェック
	 * @param handler
	 *            ネットワーク処理終了後のコールバック。
	 */
	public void touchOwnAd(ValdelixConstsForSDK.SdkType sdktype, final String fromApp, final int adType, final String displayId,
			final int displayPattern, final String displayLocation, final int id, final String creative,
			final int number, final String interaction, final int install, final ValdelixNetworkHandler handler) {

		// パラメータ設定
		final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// A tap reports one ad, so each field is a single value. The int arguments are turned into
		// their decimal strings.
		params.add(new BasicNameValuePair("system", fromApp));
		params.add(new BasicNameValuePair("ad_type", String.valueOf(adType)));
		params.add(new BasicNameValuePair("impression_id", displayId));
		params.add(new BasicNameValuePair("ad_model", String.valueOf(displayPattern)));
		params.add(new BasicNameValuePair("ad_location", displayLocation));
		params.add(new BasicNameValuePair("appli_id_to", String.valueOf(id)));
		params.add(new BasicNameValuePair("creative_id", creative));
		params.add(new BasicNameValuePair("display_number", String.valueOf(number)));
		params.add(new BasicNameValuePair("incentive_type", interaction));
		// install is sent as its decimal form of whatever int is passed, with no mapping to "0" or
		// "1" as in showOwnAd.
		params.add(new BasicNameValuePair("install_flg", String.valueOf(install)));
		// UA情報
		params.addAll(ValdelixSettings.getUaParamsPOST());

		LogUtils.debug("-- touchOwnAd call API --");
		LogUtils.debug("url   :" + ValdelixApiUrl.URL.ANALYSIS_AN3_CLICK_REGIST.getUrl());
		LogUtils.debug("params:" + params.toString());

		// As with showOwnAd only "error_code" is checked, but on success the handler gets null
		// rather than the reply.
		final ValdelixHttpJsonResponseHandler jsonhandler = new ValdelixHttpJsonResponseHandler() {

			@Override
			protected void onSuccess(final JSONObject response) {
				try {
					String error_code = response.getString("error_code");

					// エラーコードが100000000の場合
					if ("100000000".equals(error_code)) {
						if (null != handler) {
							handler.onSuccess(null);
						}
					} else {
						if (null != handler) {
							handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
						}
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(e);
					if (null != handler) {
						handler.onFailure(e);
					}
				}
			}

			@Override
			protected void onFailure(final Throwable error, final JSONObject response) {
				LogUtils.printStackTrace(error);
				if (null != handler) {
					handler.onFailure(error);
				}
			}
		};

		// The same login gate as showOwnAd: the post to the click endpoint happens only when
		// waitForLogin reports Boolean true.
		waitForLogin(new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object response) {
				if ((response instanceof Boolean) && ((Boolean) response)) {
					// Uses the client for the sdktype argument, matching showOwnAd.
					ValdelixHttpClient
							.getValdelixHttpClientInstance(sdktype)
							.post(ValdelixApiUrl.URL.ANALYSIS_AN3_CLICK_REGIST.getUrl(),
									params, jsonhandler);
				} else {
					if (null != handler) {
						handler.onFailure(new ValdelixException("Login failed"));
					}
				}
			}

			@Override
			public void onFailure(final Throwable error) {
				if (null != handler) {
					handler.onFailure(error);
				}
			}
		}, sdktype);

	}
}
