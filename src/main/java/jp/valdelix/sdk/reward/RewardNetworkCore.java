/*
 * Implements the reward part of the SDK on top of ValdelixCore, with encrypted and plain flags
 * kept in the SDK's shared preferences through _work. initialize posts an install record once, and
 * on success stores an encrypted initialize flag. openAdArea and openAdAreaOnScreen refuse to run
 * until that flag reads "1". The query methods (all install flag, display status, R9 list) first
 * wait for login, then send an HTTP GET and hand the parsed result to a ValdelixNetworkHandler.
 * makeInstalledPackagesCache chains the R9 list into a filtered, cached list of installed appli
 * ids, which postAppliInstallReport sends to the server ten ids per request. Most entry points
 * first require the reward use flag to equal "1".
 */
package jp.valdelix.sdk.reward;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.reward.RewardNetwork.RewordDisplayStatus;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * リワードの処理が実装されたAPIコアクラスです。
 */
public class RewardNetworkCore extends ValdelixCore {

    /**
     * Cache key shared by makeInstalledAppliList, which writes the filtered appli_id list, and
     * getInstalledAppliIdList, which reads it back; both must use this same key.
     */
    private static final String R9_INSTALLED_APPLIID_CACHE_KEY = "packageInstalled_R9";

    /**
     * Binds _work to the SDK shared preferences for this sdk type; every flag getter, putter and
     * delete below reads through _work, so this binding has to exist before any of them runs.
     */
    public RewardNetworkCore() {
        _work = new ValdelixWorks();
        _sdkType = RewardNetworkConsts.sdkType;
        _work.setSharedPreferences(Utils.getSDKSharedPreferences(_sdkType));
    }

    /**
     * Sends the R11 request with only format=json and does not itself wait for login;
     * getAllInstallFlg calls it only from its login success callback. On success the handler
     * receives the whole response JSON.
     */
    private void getAllInstallFlgMain(final ValdelixNetworkHandler handler) {
        // Gate on the reward use flag: when it is not "1" the handler fails with
        // REWARD_CAN_NOT_USED and no request is sent.
        if (!isRewardAvailable()) {
            LogUtils.debug("########## reward can not be used. ##########");
            if (handler != null) {
                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_REWARD_CAN_NOT_USED));
            }
            return;
        }

        ValdelixHttpJsonResponseHandler jsonHandler = new ValdelixHttpJsonResponseHandler() {

            @Override
            protected void onFailure(Throwable e, JSONObject json) {
                LogUtils.printStackTrace(e);
                if (handler != null) {
                    handler.onFailure(e);
                }
            }

            @Override
            protected void onSuccess(JSONObject json) {
                try {
                    LogUtils.debug(json.toString(4));

                    if (handler != null) {
                        // Success needs status true and error_code equal to the string
                        // "100000000". optBoolean and optString default to false and "", so a
                        // missing field sends the response to the failure branch rather than
                        // throwing.
                        if (json.optBoolean("status")
                                && "100000000".equals(json.optString("error_code", ""))) {
                            handler.onSuccess(json);
                        } else {
                            // Only kind "parameter_error" gets its own error code; any other
                            // rejected response, including one with no kind, becomes
                            // UNEXPECTED_ERROR.
                            if ("parameter_error".equals(json.optString("kind", ""))) {
                                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
                            } else {
                                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                            }
                        }
                    }
                } catch (JSONException e) {
                    // The JSONException caught here can come from the pretty-print call used for
                    // the debug log; it is still forwarded to the handler as a failure.
                    LogUtils.printStackTrace(e);
                    if (handler != null) {
                        handler.onFailure(e);
                    }
                }
            }
        };

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("format", "json"));

        getHttpClient().get(ValdelixApiUrl.URL.REWARD_R11_APP_CHECK_ALL_INSTALLED.getUrl(), params, jsonHandler);
    }

    //キャッシュにインストールされているアプリのappliidリストがあれば取得する。
    public static List<String> getInstalledAppliIdList() {
        // Returns the cached list when one is stored, otherwise a fresh empty list that is not put
        // into the cache, so callers never receive null and can iterate right away.
        @SuppressWarnings("unchecked")
        List<String> cache = (List<String>) ValdelixCache.getCache(R9_INSTALLED_APPLIID_CACHE_KEY);
        if (cache == null) {
            //なければ空のList生成
            cache = new ArrayList<String>();
        }

        return cache;
    }

    /**
     * True only when the decrypted initialize flag equals "1"; initialize writes an encrypted "1"
     * after a successful install post and deletes the key on failure, so a failed attempt reads as
     * not initialized.
     */
    private boolean isInitialized() {
        String initializeFlg = getInitializeFlg();
        return (initializeFlg != null) && initializeFlg.equals("1");
    }

    /**
     * Reads the use flag as stored, without decryption; null or any value other than exactly "1"
     * disables the reward features.
     */
    private boolean isRewardAvailable() {
        String flg = getRewardUseFlg();
        LogUtils.debug("########## reward flag. "+flg);
        return (flg != null) && flg.equals("1");
    }

    //インストールしてあるアプリのリストを取得して、キャッシュに保存する。
    private void makeInstalledAppliList(JSONArray jsonArray) {
        // For each list entry, reads appli_info.appli_id and appli_info.default_package, and keeps
        // the id only when that package is installed on this device. An entry missing a field is
        // logged and skipped, and the loop goes on. Example: entries A (installed), B (not
        // installed) and C (no appli_info) leave the list holding only A.
        Map<String, String> emptyMap = new HashMap<String, String>();
        // A null array stores an empty map under the same key with the same lifetime, and sends no
        // report.
        if (jsonArray == null) {
            //jsonArrayが無いときは空のMapを格納して終了
            ValdelixCache.setCache(R9_INSTALLED_APPLIID_CACHE_KEY, emptyMap, 60 * 60 * 24 * 3); //3日間有効
            return;
        }

        List<String> cacheAppliIds = new ArrayList<String>();
        int size = jsonArray.length();
        for (int i = 0; i < size; i++) {
            JSONObject obj;
            try {
                obj = jsonArray.getJSONObject(i);
                obj = obj.getJSONObject("appli_info");
                String appliId = obj.getString("appli_id");
                if (Utils.isInstalledAppli(obj.getString("default_package"))) {
                    //インストール済みなアプリのみキャッシュに保存
                    cacheAppliIds.add(appliId);
                }
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
            }
        }

        // Replaces whatever was cached under the key, including with an empty list when none of
        // the packages is installed.
        ValdelixCache.setCache(R9_INSTALLED_APPLIID_CACHE_KEY, cacheAppliIds, 60 * 60 * 24 * 3); //3日間有効

        // Reports only a non-empty list. The outcome is ignored apart from logging a failure;
        // postAppliInstallReport splits the ids into requests of ten.
        if (cacheAppliIds.size() >0) {
            postAppliInstallReport(cacheAppliIds, new ValdelixNetworkHandler() {
                @Override
                public void onSuccess(Object object) {
                    //何もしない
                }
                @Override
                public void onFailure(Throwable e) {
                    LogUtils.printStackTrace(e);
                }
            });
        }
    }

    /**
     * Checks run in this order: SDK init check, reward use flag, initialize flag, then an
     * asynchronous ad status request. Each failing check returns at once, and the last two also
     * report OnFailedOpen to a non-null container.
     */
    private void openAdArea(final Activity activity, final ViewGroup parent, final Rect rect, final AdModel adModel,
            final String adLocation, final AdVerticalAlign vAlign, final int adIndex,
            final ValdelixListenerContainer container) {

        // When initCheck returns false, this method returns without calling the container itself.
        if (!Utils.initCheck(null, container)) {
            return;
        }

        if (!isRewardAvailable()) {
            LogUtils.debug("########## reward can not be used. ##########");
            if (container != null) {
                container.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_REWARD_CAN_NOT_USED));
            }
            return;
        }

        if (!isInitialized()) {
            if (container != null) {
                container.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            return;
        }

        ValdelixNetworkHandler adStatusHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object object) {
                // Only an Integer equal to 1 opens the area. Any other value, or a non-Integer
                // object, closes with NO_AD_CONTENT through OnClosedWithError.
                if (object instanceof Integer && ((Integer)object).intValue() == 1) {
                    // The view is built and opened inside runOnUiThread, so it runs on the
                    // activity's UI thread whatever thread delivers this callback.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ValdelixAdViewArea areaView = new ValdelixAdViewArea(activity, _sdkType,
                                    container);

                            areaView.open(parent, rect, adModel, adLocation, vAlign);
                        }
                    });

                } else {
                    if (container != null) {
                        container.OnClosedWithError(ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(), ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (container != null) {
                    container.OnFailedOpen(error);
                }
            }
        };

        // An exception thrown synchronously by getAdStatus is only logged; the container gets no
        // callback for it.
        try {
            getAdStatus(adModel, adStatusHandler);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * Chain: Android version check, then waitForLogin, then getAllInstallFlgMain, then the
     * all_install_flg value is read from the response JSON. On success the caller's handler
     * receives that value as a String. A failure at any stage is forwarded to the handler.
     */
    public void getAllInstallFlg(final ValdelixNetworkHandler handler) {

        if (!Utils.isSupportedAndroidVersion()) {
            if (handler != null) {
                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            return;
        }

        final ValdelixNetworkHandler appListHandler = new ValdelixNetworkHandler() {

            @Override
            public void onFailure(Throwable e) {
                LogUtils.printStackTrace(e);
                if (handler != null) {
                    handler.onFailure(e);
                }
            }

            @Override
            public void onSuccess(Object object) {
                if (object instanceof JSONObject) {
                    try {
                        // getString throws when all_install_flg is absent, and that exception goes
                        // to the handler as a failure.
                        String allInstallFlg = ((JSONObject)object).getString("all_install_flg");
                        if (handler != null) {
                            handler.onSuccess(allInstallFlg);
                        }
                    } catch (JSONException jsonException) {
                        LogUtils.printStackTrace(jsonException);
                        if (handler != null) {
                            handler.onFailure(jsonException);
                        }
                    }
                }
            }
        };

        final ValdelixNetworkHandler loginHandler = new ValdelixNetworkHandler() {

            @Override
            public void onSuccess(Object object) {
                // The login result object is not inspected here; any login success moves on to the
                // R11 request.
                getAllInstallFlgMain(appListHandler);
            }

            @Override
            public void onFailure(Throwable e) {
                LogUtils.printStackTrace(e);
                if (handler != null) {
                    handler.onFailure(e);
                }
            }
        };

        try {
            waitForLogin(loginHandler);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * After login, serves the JSONArray cached under "<typeName>_R9" if there is one. Otherwise it
     * sends the R9 GET with the UA parameters, caches the response's "list" array and passes it to
     * the handler. This method checks no reward flag itself; makeInstalledPackagesCache does that
     * before calling it.
     */
    public void getAppliList_R9(final ValdelixNetworkHandler handler) {
        final ValdelixNetworkHandler loginHandler = new ValdelixNetworkHandler() {

            final String cacheKind = "R9";
            // The tag is built once, when the login handler is created, and is used for both the
            // cache lookup and the log lines.
            final String cacheTag = _sdkType.getTypeName() + "_" + cacheKind;

            @Override
            public void onSuccess(Object object) {

                // キャッシュに存在する場合
                JSONArray cachedObject = (JSONArray) ValdelixCache.getCache(cacheTag);
                if (cachedObject != null) {
                    LogUtils.debug("=== get Appli list" + " (" + cacheTag + ") : cached");
                    if (handler != null) {
                        handler.onSuccess(cachedObject);
                    }
                    return;
                }

                //WebAPI実行
                final String url = ValdelixApiUrl.URL.REWARD_R9_APP_INSTALLED_APPLIID_INDEX.getUrl();
                LogUtils.debug(">>> get Appli list" + " (" + cacheTag + ")");
                ValdelixHttpClient client = getHttpClient();
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.addAll(ValdelixSettings.getUaParamsGET()); //リクエストに項目追加

                ValdelixHttpJsonResponseHandler jsonHandler = new ValdelixHttpJsonResponseHandler() {

                    @Override
                    protected void onFailure(Throwable e, JSONObject json) {
                        LogUtils.printStackTrace(e);
                        LogUtils.debug("<<< get Appli list" + " (" + cacheTag + ") : failed");
                        if (handler != null) {
                            handler.onFailure(e);
                        }
                    }

                    @Override
                    protected void onSuccess(JSONObject json) {
                        try {
                            // getJSONArray throws when "list" is missing or not an array; in that
                            // case nothing is cached and the handler fails.
                            JSONArray list = json.getJSONArray("list");
                            LogUtils.debug("<<< get Appli list" + " (" + cacheTag + ")");

                            // キャッシュに格納
                            ValdelixCache.setCache(cacheTag, list);
                            if (handler != null) {
                                handler.onSuccess(list);
                            }

                        } catch (JSONException e) {
                            LogUtils.printStackTrace(e);
                            LogUtils.debug("<<< get Appli list" + " (" + cacheTag + ") : failed");
                            if (handler != null) {
                                handler.onFailure(e);
                            }
                        }
                    }
                };

                client.get(url, params, jsonHandler);
            }

            @Override
            public void onFailure(Throwable e) {
                LogUtils.printStackTrace(e);
                LogUtils.debug("<<< get Appli list" + " (" + cacheTag + ") : failed");
                if (handler != null) {
                    handler.onFailure(e);
                }
            }
        };

        try {
            waitForLogin(loginHandler);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    public String getCampaignFlg() {
        // Decrypts with the key string "RewardCampaignFlg" and returns null when nothing is
        // stored; the value is written by postApplicationInstall after a successful install post.
        String value = _work.getSharedPrefs(RewardNetworkConsts.getSharedPrefKeyCampaignFlg());
        if (value != null) {
            return EncryptionUtils.decryptAES128("RewardCampaignFlg", value);
        }
        return null;
    }

    public String getInitializeFlg() {
        // Returns null whenever the SDK init check fails, even if a flag is stored, so
        // isInitialized is false before SDK initialization.
        if (!Utils.initCheck()) {
            return null;
        }

        String value = _work.getSharedPrefs(RewardNetworkConsts.getSharedPrefKeyInitializeFlg());
        if (value != null) {
            return EncryptionUtils.decryptAES128("RewardInitializedFlg", value);
        }
        return null;
    }

    public String getRewardUseFlg() {
        // This flag is stored and returned in plain form, unlike the campaign and initialize
        // flags, which are encrypted.
        return _work.getSharedPrefs(RewardNetworkConsts.getSharedPrefKeyUseFlg());
    }

    public void getRewordDisplayStatus(final ValdelixNetworkHandler handler) {
        // Checks run in this order: SDK init, limited ad tracking, reward use flag. After that,
        // login must return Boolean true before the R14 GET is sent. The response is mapped into a
        // RewordDisplayStatus for the handler.
        if (!Utils.initCheck()) {
            if (handler != null) {
                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            return;
        }

        if (GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
            if (handler != null) {
                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
            }
            return;
        }

        if (!isRewardAvailable()) {
            LogUtils.debug("########## reward can not be used. ##########");
            if (handler != null) {
                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_REWARD_CAN_NOT_USED));
            }
            return;
        }

        // Created before login so that the login callback can send the R14 request with it.
        final ValdelixHttpJsonResponseHandler checkListHandler = new ValdelixHttpJsonResponseHandler() {

            @Override
            protected void onFailure(Throwable e, JSONObject errorResponse) {
                if (handler != null) {
                    handler.onFailure(e);
                }
            }

            @Override
            protected void onSuccess(JSONObject response) {
                // Each field is set only when its key is present, and absent keys keep the
                // RewordDisplayStatus defaults. Example: {"all_install_flg":1} sets only the all
                // install flag and leaves the banner status and expire time untouched.
                RewordDisplayStatus status = new RewordDisplayStatus();
                try {
                    if (null != response) {

                        if (response.has("all_install_flg")) {
                            status.setAllInstallFlg(response.getInt("all_install_flg"));
                        }

                        if (response.has("info")) {
                            // getJSONObject throws when "info" is not an object; the catch below
                            // then turns it into a failure, and the handler receives no partial
                            // status.
                            JSONObject infoObject = response.getJSONObject("info");
                            if (null != infoObject && infoObject.has("status")) {
                                status.setBannerStatus(infoObject.getInt("status"));
                            }

                            if (null != infoObject && infoObject.has("expire")) {
                                status.setExpireTime(infoObject.getInt("expire"));
                            }
                        }

                        LogUtils.debug(response.toString());

                        if (handler != null) {
                            handler.onSuccess(status);
                        }
                    } else {
                        if (handler != null) {
                            handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                        }
                    }
                } catch (JSONException jsonException) {
                    LogUtils.printStackTrace(jsonException);
                    if (handler != null) {
                        handler.onFailure(jsonException);
                    }
                }
            }
        };

        final ValdelixNetworkHandler loginHandler = new ValdelixNetworkHandler() {

            @Override
            public void onFailure(Throwable e) {
                if (handler != null) {
                    handler.onFailure(e);
                }
            }

            @Override
            public void onSuccess(Object object) {
                // Only Boolean true continues to the request; false, null or any other type fails
                // with a "Login failed" exception.
                if (object instanceof Boolean && ((Boolean) object)) {

                    ValdelixHttpClient client = getHttpClient();
                    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                    params.addAll(ValdelixSettings.getUaParamsGET());

                    client.get(ValdelixApiUrl.URL.REWARD_R14_APP_GET_DISPLAYINFO.getUrl(), params, checkListHandler);

                } else {
                    if (handler != null) {
                        handler.onFailure(new ValdelixException("Login failed"));
                    }
                }
            }
        };

        try {
            waitForLogin(loginHandler);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * On every success path the handler receives the UDID. With the reward feature disabled it
     * succeeds without writing anything. When already initialized and a UDID exists, it also
     * succeeds without writing. Otherwise postApplicationInstall runs, and installHandler then
     * stores the encrypted flag "1" or deletes it.
     */
    public void initialize(final ValdelixNetworkHandler handler) {

        ValdelixNetworkHandler installHandler = new ValdelixNetworkHandler() {
            @SuppressWarnings("deprecation")
            @Override
            public void onSuccess(Object object) {
                // Written on every success from postApplicationInstall, including its early return
                // when a campaign flag is already stored.
                _work.putSharedPrefs(RewardNetworkConsts.getSharedPrefKeyInitializeFlg(),
                        EncryptionUtils.encryptAES128("RewardInitializedFlg", "1"));
                LogUtils.debug("########## reward initialize finished. ##########");

                if (handler != null) {
                    handler.onSuccess(ValdelixSettings.getUdid());
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // Deleting the flag keeps isInitialized false, so the next initialize call tries
                // the install post again.
                _work.delSharedPrefs(RewardNetworkConsts.getSharedPrefKeyInitializeFlg());
                LogUtils.debug("### failed to post application install.");
                if (handler != null) {
                    handler.onFailure(e);
                }
            }
        };

        LogUtils.debug("########## reward initialize started. ##########");

        if (!isRewardAvailable()) {
            LogUtils.debug("########## reward can not be used. ##########");
            if (handler != null) {
                //とりあえず正常終了させる
                handler.onSuccess(ValdelixSettings.getUdid());
            }
            return;
        }

        //初期化済みなら初期化処理をスキップ
        if (isInitialized() && ValdelixSettings.getUdid() != null) {
            LogUtils.debug("########## reward already initialized. ##########");
            if (handler != null) {
                handler.onSuccess(ValdelixSettings.getUdid());
            }
            return;
        }

        try {
            postApplicationInstall(installHandler);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    //インストールされているアプリのリストを取得しキャッシュに保存
    public void makeInstalledPackagesCache() {
        //リワード利用できない場合は処理終了
        if (!isRewardAvailable()) {
            return;
        }

        getAppliList_R9(new ValdelixNetworkHandler() {

            @Override
            public void onSuccess(Object object) {
                // The cast matches getAppliList_R9, whose success path passes a JSONArray, either
                // from the cache or from the response.
                makeInstalledAppliList((JSONArray)object);
            }

            @Override
            public void onFailure(Throwable error) {
                //処理無し
            }
        });
    }

    /**
     * Fixes the model to REWARDVIEW, the vertical alignment to null and the index to 100, then
     * uses the private openAdArea checks and status request. Exceptions thrown synchronously are
     * only logged.
     */
    public void openAdArea(final Activity activity, final ViewGroup parent, final Rect rect, final String adLocation,
            final ValdelixListenerContainer container) {
        try {
            openAdArea(activity, parent, rect, AdModel.REWARDVIEW, adLocation, null, 100, container);

        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * Runs the same gate order and ad status handling as the private openAdArea, but calls the
     * single-argument initCheck and opens a ValdelixAdViewScreen through openActivity.
     */
    public void openAdAreaOnScreen(final Activity activity, final ViewGroup parent, final Rect rect, final AdModel adModel, final String adLocation,
            final AdVerticalAlign vAlign, final int adIndex, final ValdelixListenerContainer container) {
        if (!Utils.initCheck(container)) {
            return;
        }

        if (!isRewardAvailable()) {
            LogUtils.debug("########## reward can not be used. ##########");
            if (container != null) {
                container.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_REWARD_CAN_NOT_USED));
            }
            return;
        }

        if (!isInitialized()) {
            if (container != null) {
                container.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            return;
        }

        ValdelixNetworkHandler adStatusHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object object) {
                // Same rule as the area version: only Integer 1 opens the view; anything else
                // closes with NO_AD_CONTENT.
                if (object instanceof Integer && ((Integer) object).intValue() == 1) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ValdelixAdViewScreen screenView = new ValdelixAdViewScreen(activity, _sdkType, container);

                            screenView.openActivity(parent, rect, adModel, adLocation, vAlign);
                        }
                    });

                } else {
                    if (container != null) {
                        container.OnClosedWithError(ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(), ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (container != null) {
                    container.OnFailedOpen(error);
                }
            }
        };
        try {
            getAdStatus(adModel, adStatusHandler);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * Passes a null parent, null rect, REWARDVIEW model, null alignment and index 0 to
     * openAdAreaOnScreen.
     */
    public void openAdScreen(final Activity activity, final String adLocation, final ValdelixListenerContainer container) {
        try {
            openAdAreaOnScreen(activity, null, null, AdModel.REWARDVIEW, adLocation, null, 0, container);

        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * Posts the first ten ids of the list as repeated appli_id_list[] parameters. The rest go into
     * retryList and are posted by a recursive call once this request succeeds. Example: 23 ids are
     * sent as 10, then 10, then 3, and onSuccess(true) follows the third response. Any failure
     * stops the chain, so the ids not yet sent are not posted. An empty list still sends one POST
     * carrying no ids.
     */
    protected void postAppliInstallReport(final List<String> appliIdList, final ValdelixNetworkHandler handler) {

        if (!Utils.isSupportedAndroidVersion()) {
            if (handler != null) {
                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            return;
        }

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        final List<String> retryList = new ArrayList<String>(); //10個以上appliIdがあれば10個で一回リクエストし、残りを再度送信
        for (int i = 0; i < appliIdList.size(); i++) {
            if (i < 10) {
                //1回の送信で10個まで
                params.add(new BasicNameValuePair("appli_id_list[]", appliIdList.get(i)));
            } else {
                retryList.add(appliIdList.get(i));
            }
        }

        LogUtils.debug(params.toString());

        getHttpClient().post(ValdelixApiUrl.URL.REWARD_R8_APP_INSTALL_REPORT_REGIST.getUrl(), params,
                new ValdelixHttpJsonResponseHandler() {

                    @Override
                    protected void onSuccess(JSONObject jsonObject) {
                        try {
                            // getBoolean and getString throw when a field is missing, so a
                            // response without status or error_code goes to the JSONException
                            // branch rather than to UNEXPECTED_ERROR.
                            if (jsonObject.getBoolean("status")
                                    && "100000000".equals(jsonObject.getString("error_code"))) {
                                if (retryList.size() > 0) {
                                    //retryListに未送信のappliIdがあれば再送信
                                    postAppliInstallReport(retryList, handler);
                                    return;
                                } else {
                                    if (handler != null) {
                                        handler.onSuccess(true);
                                    }
                                }
                            } else if (handler != null) {
                                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                            }
                        } catch (JSONException e) {
                            LogUtils.printStackTrace(e);
                            if (handler != null) {
                                handler.onFailure(e);
                            }
                        }
                    }

                    @Override
                    protected void onFailure(Throwable error, JSONObject jsonObject) {
                        LogUtils.printStackTrace(error);
                        if (handler != null) {
                            handler.onFailure(error);
                        }
                    }
                });
    }

    /**
     * A campaign flag already stored counts as a finished post: the handler gets onSuccess(null)
     * with no request sent. Otherwise it POSTs appli_id, udid and the UA POST parameters to R1,
     * and on the accepted response stores campaign_flg encrypted.
     */
    protected void postApplicationInstall(final ValdelixNetworkHandler handler) {
        if (!Utils.isSupportedAndroidVersion()) {
            if (handler != null) {
                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            return;
        }

        String campaignFlg = null;
        String sharedPrefData = _work.getSharedPrefs(RewardNetworkConsts.getSharedPrefKeyCampaignFlg());
        if (null != sharedPrefData) {
            campaignFlg = EncryptionUtils.decryptAES128("RewardCampaignFlg", sharedPrefData);
        }

        if (campaignFlg != null) {
            LogUtils.debug("### post application already finished.");
            if (handler != null) {
                handler.onSuccess(null);
            }
            return;
        }

        ValdelixHttpClient httpClient = getHttpClient();
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        params.add(new BasicNameValuePair("appli_id", ValdelixSettings.getAppliId()));
        params.add(new BasicNameValuePair("udid", ValdelixSettings.getUdid()));

        params.addAll(ValdelixSettings.getUaParamsPOST());

        httpClient.post(ValdelixApiUrl.URL.REWARD_R1_APP_INSTALL.getUrl(), params,
                new ValdelixHttpJsonResponseHandler() {

                    @Override
                    protected void onFailure(Throwable e, JSONObject json) {
                        if (handler != null) {
                            handler.onFailure(e);
                        }
                    }

                    @SuppressWarnings("deprecation")
                    @Override
                    protected void onSuccess(JSONObject json) {
                        try {
                            LogUtils.debug("### post application install successful. response=" + json.toString(4));

                            if (json.getBoolean("status")
                                    && "100000000".equals(json.getString("error_code"))) {
                                //保存フラグ暗号化
                                String campFlg = json.getString("campaign_flg");
                                _work.putSharedPrefs(RewardNetworkConsts.getSharedPrefKeyCampaignFlg(),
                                        EncryptionUtils.encryptAES128("RewardCampaignFlg", campFlg));

                                if (handler != null) {
                                    handler.onSuccess(null);
                                }
                                return;

                            } else {
                                // Error codes are mapped first: "202400001" gives
                                // APPLICATION_NOT_FOUND and "999999999" gives
                                // APPLICATION_INSTALL_ERROR. After that, kind "authorization"
                                // gives AUTH_LOGIN_ERROR and kind "parameter_error" gives
                                // PARAMETER_ERROR.
                                if ("202400001".equals(json.getString("error_code"))) {
                                    if (handler != null) {
                                        handler.onFailure(new ValdelixException(
                                                ErrorCode.VALDELIX_APPLICATION_NOT_FOUND));
                                    }
                                    return;

                                } else if ("999999999".equals(json.getString("error_code"))) {
                                    if (handler != null) {
                                        handler.onFailure(new ValdelixException(
                                                ErrorCode.VALDELIX_APPLICATION_INSTALL_ERROR));
                                    }
                                    return;
                                } else {
                                    // getString throws when kind is missing, so such a response
                                    // fails with a JSONException instead of reaching
                                    // UNEXPECTED_ERROR.
                                    if ("authorization".equals(json.getString("kind"))) {
                                        if (handler != null) {
                                            handler.onFailure(new ValdelixException(
                                                    ErrorCode.VALDELIX_AUTH_LOGIN_ERROR));
                                        }
                                        return;

                                    } else if ("parameter_error".equals(json.getString("kind"))) {
                                            if (handler != null) {
                                                handler.onFailure(new ValdelixException(
                                                        ErrorCode.VALDELIX_PARAMETER_ERROR));
                                            }
                                            return;
                                        }

                                }
                            }
                            // Reached only when error_code and kind match none of the branches
                            // above, for example when kind has some other value.
                            if (handler != null) {
                                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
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
}
