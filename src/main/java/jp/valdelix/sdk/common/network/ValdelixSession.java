/*
 * Keeps a per-SDK-type login session with the server for the reward and recommend SDK types.
 * startSession waits until no login is in progress and then calls checkLoginStatus. If the server
 * reports no session, it calls startLogin, which waits on the same locker and posts the parameters
 * built by makeLoginParams. The static in-progress flag and locker are shared by every instance
 * and every SDK type, so a pending login from either type makes both startLogin and session checks
 * wait. Responses update the login flag held per type in ValdelixSettings, which checkLoginStatus
 * reads before it makes any request.
 */
package jp.valdelix.sdk.common.network;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ValdelixSession {

    /**
     * Set just before the login POST is sent and cleared on every response path and on the
     * SDK-type mismatch path. Both waits test it through ValdelixMutexCheckHandler.check, so a
     * stuck true value would hold back every later login and session check.
     */
    static private boolean	onLoginOnProcess = false;
    static private boolean IsLoginProcess() { return onLoginOnProcess; }
    static private void SetLoginProcess(boolean flg) { onLoginOnProcess = flg; }
    static private class Locker {}
    /**
     * This one object is the key that both startLogin and startSession pass to
     * ValdelixMutex.WaitFor, so both kinds of wait share one queue.
     */
    static private Locker loginLocker = new Locker();

    /**
     * Used only as the key argument when keyString is decrypted in makeLoginParams.
     */
    static private final String	lsk = "LOGIN_SIGNATURE_KEY_PLACEHOLDER";

    /**
     * Chooses which check and login URLs are used and which login flag in ValdelixSettings is read
     * and written.
     */
    private SdkType _sdkType = null;
    public ValdelixSession(SdkType sdkType)
    {
        _sdkType = sdkType;
    }

    // ログインAPI用のパラメータリストを作成する
    static public List<BasicNameValuePair> makeLoginParams(SdkType sdkType,
                                                    String udid,
                                                    String userId,
                                                    String rturl)
    {
        // login api format
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // Output order is udid, then user_id and rturl only when they are non-null, then signature
        // for the reward type only, then the UA POST parameters.
        params.add(new BasicNameValuePair("udid", udid));
        if (userId != null)
            params.add(new BasicNameValuePair("user_id", userId));
        if (rturl != null)
            params.add(new BasicNameValuePair("rturl", rturl));

        // REWARDの場合は署名を付与する
        if (sdkType == SdkType.SDK_REWARD) {

            // signature作成
            ArrayList<BasicNameValuePair> paramsForSignature = new ArrayList<BasicNameValuePair>();
            // The signature covers the UA POST parameters plus udid and user_id; rturl is left out
            // even when it is present in params.
            paramsForSignature.addAll(ValdelixSettings.getUaParamsPOST());
            paramsForSignature.add(new BasicNameValuePair("udid", udid));
            paramsForSignature.add(new BasicNameValuePair("user_id", userId));

            // 暗号化された鍵を復号する
            String	keyString = "0A78FEBE1D4E2EC01E98BBD19FBAC492DAEFD8B0949E9120E411C0E9EE9F8C945860C07105FFB90A5AE8CD5310C13C800BFBDD65C2F65076D05B43F923FEC6183D197DB4F1A1AA4D186C05D067F6A8CD401745818217165C43292CE44034CA16A39FAD3184FF463E2787183461C0936EE29974FB57B61F6323F0E56B3E1049D16051E97D1E46F027987BB3B1151AB132";
            // The decrypted value is not used directly; rot13 of it is appended after the sorted
            // pairs below.
            String	decodedKey = EncryptionUtils.decryptAES128ECB(lsk, keyString);

            // sort
            Collections.sort(paramsForSignature, new Comparator<BasicNameValuePair>() {
                // Sorting on the whole "name=value" text makes the result independent of insertion
                // order, and pairs with the same name are ordered by value. For example,
                // "udid=abc" sorts before "user_id=1" because 'd' comes before 's' at the third
                // character.
                public int compare(BasicNameValuePair item1, BasicNameValuePair item2) {

                    String key1 = item1.getName() + "=" + item1.getValue();
                    String key2 = item2.getName() + "=" + item2.getValue();
                    return (key1.compareTo(key2));
                }
            });

            // make key
            StringBuilder	key = new StringBuilder();
            // Every pair, the last included, is followed by '&', so the string becomes "a=1&b=2&"
            // followed by the rot13 key, and its SHA-256 hash is sent as signature.
            for (BasicNameValuePair bnvp : paramsForSignature) {
                key.append(bnvp.getName());
                key.append("=");
                key.append(bnvp.getValue());
                key.append("&");
            }

            // add generated key
            key.append(EncryptionUtils.rot13(decodedKey));

            // hash
            String hashedKey = Utils.getHashSHA256(key.toString());

            // populate
            params.add(new BasicNameValuePair("signature", hashedKey));
        }

        // add UA Parameters
        params.addAll(ValdelixSettings.getUaParamsPOST());

        // return value;
        return params;
    }


    // セッションが生成されているかの確認
    protected void checkLoginStatus(final ValdelixNetworkHandler handler) {

        // The client is obtained before the precondition checks and goes unused when one of them
        // returns early.
        ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(_sdkType);
        String batchUrl = null;

        // pre condition check
        if (ValdelixSettings.getUdid() == null) {
            // A null handler is allowed here, and the result is then simply dropped.
            if (handler != null)
                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            return;
        }
        // TextUtils.isEmpty treats both null and "" as missing, so a reward check never runs
        // without a user id.
        if ((_sdkType == SdkType.SDK_REWARD) && (TextUtils.isEmpty(ValdelixSettings.getUserId()))) {
            if (handler != null)
                handler.onFailure(new ValdelixException("userid required for reward login"));
            return;
        }

        // When the local flag is false, false is reported without a network call, which sends
        // startSession straight to a login.
        if (!ValdelixSettings.isLogin(_sdkType)) {

            // not yet login
            if (handler != null)
                handler.onSuccess(false);
            return;
        }

        // check login url
        if (_sdkType == SdkType.SDK_REWARD)
            batchUrl = ValdelixApiUrl.URL.REWARD_RA3_LOGIN_CHECK.getUrl();
        else if (_sdkType == SdkType.SDK_RECOMMEND)
            batchUrl = ValdelixApiUrl.URL.RECOMMEND_LA2_LOGIN_CHECK.getUrl();
        else
            batchUrl = null;

        // Only the reward and recommend types have a check URL; any other type fails here.
        if (batchUrl == null) {
            if (handler != null)
                handler.onFailure(new ValdelixException("SDK type mismatch"));
            return;
        }

        // The GET sends no parameters and yields true only when both status and login_status are
        // true; any other values give false.
        client.get(batchUrl, null, new ValdelixHttpJsonResponseHandler() {
            protected void onSuccess(final JSONObject json) {
                try {
                    // toString(4) and getBoolean can throw JSONException, for example when a key
                    // is missing, and the catch then turns this into onFailure.
                    LogUtils.debug(json.toString(4));
                    if ((json.getBoolean("status") == true) && (json.getBoolean("login_status") == true)) {
                        // セッション設定済み
                        if (handler != null)
                            handler.onSuccess(true);
                    } else {
                        // セッション設定が必要
                        if (handler != null)
                            handler.onSuccess(false);
                    }
                }
                catch (Exception e) {
                    if (handler != null)
                        handler.onFailure(e);
                }
            }
            // Transport or parse failures from the client are passed on unchanged.
            protected void onFailure(final Throwable e, JSONObject json) {
                if (handler != null)
                    handler.onFailure(e);
            }
        });
    }

    // ログイン
    public void startLogin(final ValdelixNetworkHandler handler)
    {
        // A final copy of the type is used inside the anonymous handlers for choosing the URL and
        // the client.
        final SdkType fSdkType = _sdkType;

        final ValdelixHttpJsonResponseHandler responseHandler = new ValdelixHttpJsonResponseHandler() {
            protected void onSuccess(final JSONObject json) {
                // The flag is cleared before parsing, so callers waiting on loginLocker can go
                // ahead whatever the result.
                SetLoginProcess(false);
                try {
                    // Success requires status true and an error_code string that matches exactly;
                    // only then is the login flag for this type set.
                    if ((json.getBoolean("status") == true) &&
                        ("100000000".equals(json.getString("error_code")))) {

                        // login set
                        ValdelixSettings.setIsLogin(_sdkType, true);

                        LogUtils.debug("<<<<< login completed (" + _sdkType.getTypeName() + ")");

                        // callback
                        handler.onSuccess(true);

                    } else {

                        // Error codes are checked in order: "202403001" maps to the auth login
                        // error, then a kind of parameter_error, then everything else maps to the
                        // unexpected error. If kind is missing, getString throws and the catch
                        // reports the JSONException.
                        if ("202403001".equals(json.getString("error_code"))) {

                            LogUtils.debug("<<<<< login failed (" + _sdkType.getTypeName() + ")");

                            handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_AUTH_LOGIN_ERROR));

                        } else if ("parameter_error".equals(json.getString("kind"))) {

                            LogUtils.debug("<<<<< login failed (" + _sdkType.getTypeName() + ")");

                            handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));

                        } else {

                            LogUtils.debug("<<<<< login failed (" + _sdkType.getTypeName() + ")");

                            handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));

                        }
                    }
                } catch (JSONException e) {

                    LogUtils.printStackTrace(e);

                    LogUtils.debug("<<<<< login failed (" + _sdkType.getTypeName() + ")");

                    handler.onFailure(e);
                }
            }
            protected void onFailure(final Throwable e, JSONObject json) {

                // This path clears the flag too; without it, later waits on the locker would never
                // pass.
                SetLoginProcess(false);

                handler.onFailure(e);
            }
        };

        // check passes only while no login is running, and onFinish sets the flag before posting
        // so that later waiters block until the response arrives.
        ValdelixMutexCheckHandler checkHandler = new ValdelixMutexCheckHandler() {
            @Override
            public boolean check() {
                return !IsLoginProcess();
            }

            @Override
            public void onFinish(boolean bIsFinished) {
                LogUtils.debug(">>>>> start login (" + _sdkType.getTypeName() + ")");

                SetLoginProcess(true);

                String batchUrl = null;
                if (fSdkType == SdkType.SDK_REWARD) {
                    batchUrl = ValdelixApiUrl.URL.REWARD_RA1_LOGIN.getUrl();
                }
                else if (fSdkType == SdkType.SDK_RECOMMEND) {
                    batchUrl = ValdelixApiUrl.URL.RECOMMEND_LA1_LOGIN.getUrl();
                }
                else {
                    LogUtils.debug("<<<<< login failed (" + _sdkType.getTypeName() + ")");

                    ValdelixNetworkHandler.sendFailure(handler, "SDK type mismatch");
                    // The flag is cleared before returning because no response will arrive to
                    // clear it.
                    SetLoginProcess(false);
                    return;
                }

                String udid = ValdelixSettings.getUdid();
                String userid = ValdelixSettings.getUserId();

                // rturl is always null here, so a login request never carries it.
                List<BasicNameValuePair> reqParams = makeLoginParams(_sdkType, udid, userid, null);

                ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(fSdkType);
                client.post(batchUrl, reqParams, responseHandler);
            }
        };

        // pre condition check
        if (ValdelixSettings.getUdid() == null) {
            // This check runs before the wait, so the flag is never set. handler is used without a
            // null test, so callers must pass one.
            handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            return;
        }

        // start
        ValdelixMutex.WaitFor(loginLocker, checkHandler);
    }

    //
    // セッション開始
    //
    public void startSession(final ValdelixNetworkHandler handler)
    {
        // The flow is: wait until no login is in progress, check the server session, then either
        // report success or run startLogin with loginHandler.
        LogUtils.debug("########## startSession called. ##########");
        // ログイン完了ハンドラ
        final ValdelixNetworkHandler loginHandler = new ValdelixNetworkHandler() {
            public void onFailure(final Throwable e) {
                LogUtils.debug(e.getMessage());
                // A failed login clears the local flag, so the next checkLoginStatus returns false
                // at once without contacting the server.
                ValdelixSettings.setIsLogin(_sdkType, false);
                if (handler != null)
                    handler.onFailure(e);
            }
            public void onSuccess(final Object s) {
                LogUtils.debug("########## session start successful. ##########");
                // This sets the flag that the startLogin response already set, so it holds
                // whichever path reports success.
                ValdelixSettings.setIsLogin(_sdkType ,true);
                if (handler != null)
                    handler.onSuccess(s);
            }
        };

        // ログインチェック完了ハンドラ
        final ValdelixNetworkHandler checkHandler = new ValdelixNetworkHandler() {
            public void onFailure(final Throwable e) {
                LogUtils.debug("########## session check failed. ##########");
                if (handler != null)
                    handler.onFailure(e);
            }
            public void onSuccess(final Object s) {
                // Only a Boolean true counts as an existing session; false or any other value
                // leads to a new login.
                if ((s instanceof Boolean) && ((Boolean)s == true)) {
                    // セッション設定済み
                    LogUtils.debug("########## session already started. ##########");
                    ValdelixSettings.setIsLogin(_sdkType, true);
                    if (handler != null)
                        handler.onSuccess(s);
                } else {
                    // セッションが必要
                    LogUtils.debug("########## no session found. create new session ##########");
                    // The flag is cleared first so it does not stay true while the new login runs.
                    ValdelixSettings.setIsLogin(_sdkType, false);
                    startLogin(loginHandler);
                }
            }
        };

        //
        // セッションが生成されているかの確認
        //
        ValdelixMutexCheckHandler sessionCheckHandler = new ValdelixMutexCheckHandler() {
            @Override
            public boolean check() {
                // This wait does not set the in-progress flag, so several session checks can run
                // at the same time; any logins they start each wait in turn on the same locker.
                return !IsLoginProcess();
            }

            @Override
            public void onFinish(boolean bIsFinished) {
                checkLoginStatus(checkHandler);
            }
        };
        // The session check only begins once no login POST is pending.
        ValdelixMutex.WaitFor(loginLocker, sessionCheckHandler);
    }
}
