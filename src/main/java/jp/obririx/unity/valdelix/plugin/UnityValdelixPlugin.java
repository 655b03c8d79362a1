/*
 * Bridges Unity script calls to the Valdelix ad SDK and reports results back to Unity as strings,
 * sent with UnityPlayer.UnitySendMessage to a game object and method that the caller names.
 * Callers pass plain strings and ints, which private helpers turn into SDK enums; unknown text is
 * logged and replaced by a default. Status queries build a ValdelixNetworkHandler whose success
 * branch maps the SDK result to words and whose failure branch sends a numeric error code. Screen
 * and ad-area calls are posted to the activity's UI thread with a UnityValdelixPluginListener that
 * forwards view events. The activity, the verbose level and the view container are held by one
 * instance that getInstance keeps.
 */
package jp.obririx.unity.valdelix.plugin;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import jp.valdelix.sdk.valdelix.ValdelixNetwork;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.valdelix.sdk.reward.RewardNetwork;

/**
 * @brief Wrapper methods for valdelix sdk Access.
 *
 */
public class UnityValdelixPlugin {
    /**
     * Set once by the constructor and used in three roles: the host whose runOnUiThread runs the
     * view calls, the context handed to the SDK, and the source of the log tag in logE.
     */
    private Activity mainActivity = null;
    /**
     * Read by logE on each call, and copied into each UnityValdelixPluginListener when that
     * listener is built, so a later setVerbose does not change listeners already handed to the
     * SDK.
     */
    private int verbose = 1; // 1以上でエラーログを出力
    /**
     * Passed to RecommendNetwork by openRecommendAdArea, closeRecommendAdArea and
     * setRecommendAdAreaVisible, so all three name the same container. No code in this class
     * assigns it, so it keeps its initial null.
     */
    private ViewGroup parentView = null;

    /**
     * Shared by every getInstance call; the public constructor can still create further instances
     * that bypass it.
     */
    private static UnityValdelixPlugin instance = null;

    /**
     * コンストラクタ.
     *
     * コンストラクタ.
     *
     * @param activity
     *            Activityクラス
     *
     */
    public UnityValdelixPlugin(Activity activity) {
        // The activity is not checked here. A null activity only fails later, with a
        // NullPointerException at the first logE or runOnUiThread.
        this.mainActivity = activity;
    }

    /**
     * 文字列をApplilinkConsts.AdModelに変換
     *
     * 文字列をApplilinkConsts.AdModelに変換
     *
     * @param adModel
     *            AdModel(文字列)
     *
     * @return ValdelixConsts.AdModel
     *
     */
    private ValdelixConsts.AdModel ToAdModel(String adModel) {
        // Starts at AREA_RECTANGLE so unknown input still yields a usable model. Matching is exact
        // and case-sensitive: "SQUARE" gives AREA_SQUARE, but "square" or null logs two errors and
        // returns AREA_RECTANGLE.
        ValdelixConsts.AdModel ret = ValdelixConsts.AdModel.AREA_RECTANGLE;

        if ("RECTANGLE".equals(adModel)) {
            ret = ValdelixConsts.AdModel.AREA_RECTANGLE;
        } else if ("SQUARE".equals(adModel)) {
            ret = ValdelixConsts.AdModel.AREA_SQUARE;
        } else if ("LIST".equals(adModel)) {
            ret = ValdelixConsts.AdModel.LIST;
        } else if ("PERMANENT".equals(adModel)) {
            ret = ValdelixConsts.AdModel.PERMANENT;
        } else if ("REWARDVIEW".equals(adModel)) {
            ret = ValdelixConsts.AdModel.REWARDVIEW;
        } else if ("INTERSTITIAL".equals(adModel)) {
            ret = ValdelixConsts.AdModel.INTERSTITIAL;
        } else {
            // Reached for null as well, because each literal's equals(null) is false. No exception
            // is raised, so the caller proceeds with the default.
            logE("AdModel '" + adModel + "' not found.");
            logE("Please check function parameter.");
        }

        return ret;
    }

    /**
     * 文字列をApplilinkConsts.AdVerticalAlignに変換
     *
     * 文字列をApplilinkConsts.AdVerticalAlignに変換
     *
     * @param verticalAlign
     *            文字列
     *
     * @return ValdelixConsts.AdVerticalAlign
     *
     */
    private ValdelixConsts.AdVerticalAlign ToAdVerticalAlign(
            String verticalAlign) {
        // Defaults to MIDDLE. For example, "bottom" in lower case matches nothing, so it is logged
        // and the ad is aligned to MIDDLE.
        ValdelixConsts.AdVerticalAlign ret = ValdelixConsts.AdVerticalAlign.MIDDLE;

        if ("TOP".equals(verticalAlign)) {
            ret = ValdelixConsts.AdVerticalAlign.TOP;
        } else if ("MIDDLE".equals(verticalAlign)) {
            ret = ValdelixConsts.AdVerticalAlign.MIDDLE;
        } else if ("BOTTOM".equals(verticalAlign)) {
            ret = ValdelixConsts.AdVerticalAlign.BOTTOM;
        } else {
            logE("AdVerticalAlign '" + verticalAlign + "' not found.");
            logE("Please check function parameter.");
        }

        return ret;
    }

    /**
     * java側のEnvironmentを変換
     *
     * java側のEnvironmentを変換
     *
     * @param env
     *            Environmentの値コード(文字列)
     * @return ValdelixConsts.Environment
     *
     */
    private ValdelixConsts.Environment ToEnvironment(String env) {
        // SANDBOX is the fallback, so a bad argument never selects RELEASE by accident.
        ValdelixConsts.Environment ret = ValdelixConsts.Environment.SANDBOX;

        // The Unity side must pass the decimal text of an environment's getValueCode(), not its
        // name. Passing "RELEASE" matches neither string, is logged, and yields SANDBOX.
        String strValueCodeRelease = Integer
                .toString(ValdelixConsts.Environment.RELEASE.getValueCode());
        String strValueCodeSandBox = Integer
                .toString(ValdelixConsts.Environment.SANDBOX.getValueCode());
        if (strValueCodeRelease.equals(env)) {
            ret = ValdelixConsts.Environment.RELEASE;
        } else if (strValueCodeSandBox.equals(env)) {
            ret = ValdelixConsts.Environment.SANDBOX;
        } else {
            logE("Environment '" + env + "' not found.");
            logE("Please check function parameter.");
        }
        return ret;
    }

    /**
     * 自クラスのIncetanceを作成・取得するためのメソッド
     *
     * 自クラスのIncetanceを作成・取得するためのメソッド。 Factory Methodになっており、
     * Instanceが未だなければ作成、既にあればそのインスタンスを返す
     *
     * @param activity
     *            UnityのActivity
     *
     * @return 作成または取得された本クラスのインスタンス
     *
     */
    public static UnityValdelixPlugin getInstance(Activity activity) {
        // Only the first call's activity is stored. Later calls ignore their argument and return
        // that same instance, even when given a different activity.
        if (instance == null) {
            instance = new UnityValdelixPlugin(activity);
        }
        return instance;
    }

    /**
     * デバッグ用ログ出力(何も出力しない)
     *
     * @param message
     *            ログメッセージ
     *
     * @return 無し
     *
     */
    private void logD(String message) {
    }

    /**
     * エラー用ログ出力
     *
     * エラー用ログ出力
     *
     * @param message
     *            ログメッセージ
     *
     * @return 無し
     *
     */
    private void logE(String message) {
        // Any level below 1, such as 0 or a negative value, silences these messages. The tag is
        // the activity's toString(), so a null mainActivity would throw here.
        if (verbose >= 1) {
            Log.e(mainActivity.toString(), message);
        }
    }

    /**
     * Unity側に任意のメッセージを送る
     *
     * Unity側に任意のメッセージを送る
     *
     * @param objectName
     *            送信先のゲームオブジェクト名
     * @param functionName
     *            送信先のメソッド名
     * @param value
     *            渡したい値（メッセージ）
     *
     * @return 無し
     *
     */
    private void unitySendMessage(String objectName, String functionName,
            String value) {
        logD("UnityCampaignNetwork.unitySendMessage to " + objectName + "::"
                + functionName + "('" + value + "')");
        // Unlike the listener's own send, this one does not check for null or empty names. It
        // forwards whatever the Unity caller supplied.
        UnityPlayer.UnitySendMessage(objectName, functionName, value);
    }

    /**
     * RecommendNetwork.closeAdAreaをラップ
     *
     * RecommendNetwork.closeAdAreaをラップ
     *
     * @return 無し
     *
     */
    public void closeRecommendAdArea() {
        // Posted to the UI thread so that the SDK's view work happens where Android requires it.
        // The method returns before the area is closed and reports nothing to Unity.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RecommendNetwork.closeAdArea(mainActivity, parentView);
            }
        });
    }

    /**
     * RecommendNetwork.closeInterstitialをラップ
     *
     * RecommendNetwork.closeInterstitialをラップ
     *
     * @return 無し
     *
     */
    public void closeRecommendInterstitial() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RecommendNetwork.closeInterstitial(mainActivity);
            }
        });
    }

    /**
     * RecommendNetwork.getExternalAdStatusをラップ
     *
     * RecommendNetwork.getExternalAdStatusをラップ
     *
     * @param objectName
     *            送信先のゲームオブジェクト名
     * @param functionName
     *            送信先のメソッド名
     *
     * @return 無し
     *
     */
    public void getExternalAdStatus(final String objectName,
            final String functionName) {
        ValdelixNetworkHandler handler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object obj) {
                // Unity receives one of three words. Integer 1 gives "true" and Integer 0 gives
                // "false". Any other Integer, such as 2, is logged and gives "failed", and a
                // non-Integer or null result gives "failed" without a log.
                String result = "failed";

                if (obj instanceof Integer) {
                    switch ((Integer) obj) {
                        case 0: {
                            result = "false";
                            break;
                        }
                        case 1: {
                            result = "true";
                            break;
                        }
                        default: {
                            logE("getExternalAdStatus result=failed");
                            break;
                        }
                    }
                }
                unitySendMessage(objectName, functionName, result);
            }

            @Override
            public void onFailure(Throwable t) {
                logE("Get getExternalAdStatus failed.");
                logE("### Exception = " + t.toString());

                // A throwable that is not an ValdelixException is reported with the generic
                // unexpected-error code, so on failure Unity always receives a number as text.
                int errorCodeValue = ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR
                        .getValue();

                if (t instanceof ValdelixException) {
                    errorCodeValue = ((ValdelixException) t)
                            .getErrorCodeValue();
                }
                // On failure Unity receives a bare number rather than a word, so a receiver can
                // tell the two paths apart by whether the text parses as an integer.
                String errCode = Integer.toString(errorCodeValue);
                unitySendMessage(objectName, functionName, errCode);
            }
        };

        // The SDK drives the outcome asynchronously. This method returns at once, and Unity learns
        // the result only through the handler's message.
        RecommendNetwork.getExternalAdStatus(handler);
    }

    /**
     * RecommendNetwork.getUnreadCountをラップ
     *
     * RecommendNetwork.getUnreadCountをラップ
     *
     * @param strAdModel
     *            AdModel(文字列)
     * @param adLocation
     *            広告ロケーション
     * @param objectName
     *            送信先のゲームオブジェクト名
     * @param functionName
     *            送信先のメソッド名
     *
     * @return 無し
     *
     */
    public void getRecommendUnreadCount(final String strAdModel,
            String adLocation, final String objectName, final String functionName) {
        // Converted on the calling thread before the request starts, so an unknown model name is
        // logged immediately and the request uses AREA_RECTANGLE.
        ValdelixConsts.AdModel adModel = ToAdModel(strAdModel);

        ValdelixNetworkHandler handler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object obj) {
                logD("onSuccess");
                int unreadCount = 0;
                // A count of 5 is sent as "success=5". A result that is not an Integer is logged
                // and reported as "success=0", so Unity cannot tell it apart from a real zero.
                if (obj instanceof Integer) {
                    unreadCount = (Integer) obj;
                    String val = "success=" + Integer.toString(unreadCount);
                    unitySendMessage(objectName, functionName, val);
                } else {
                    logE("Unread Count is not Integer!");
                    String val = "success=0";
                    unitySendMessage(objectName, functionName, val);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                logE("Unread Count get failed.");
                logE("### Exception = " + t.toString());
                // Failure sends only the numeric code, without the "success=" prefix. Unity must
                // use that prefix to separate a count from an error.
                int errorCodeValue = ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR
                        .getValue();

                if (t instanceof ValdelixException) {
                    errorCodeValue = ((ValdelixException) t)
                            .getErrorCodeValue();
                }
                String errCode = Integer.toString(errorCodeValue);
                unitySendMessage(objectName, functionName, errCode);
            }
        };

        RecommendNetwork.getUnreadCount(adModel, adLocation, handler);
    }

    /**
     * RewardNetwork.getAllInstallFlgをラップ
     *
     * RewardNetwork.getAllInstallFlgをラップ
     *
     * @param objectName
     *            送信先のゲームオブジェクト名
     * @param functionName
     *            送信先のメソッド名
     *
     * @return 無し
     *
     */
    public void getRewardInstallableFlag(final String objectName,
            final String functionName) {
        ValdelixNetworkHandler handler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object obj) {

                String result = "failed";

                // The flag arrives here as text, not as an Integer. "0" maps to "yes" and "1" to
                // "no", the reverse of the 0/1 meaning in getExternalAdStatus. A null result fails
                // instanceof and gives "failed".
                if (obj instanceof String) {
                    // Integer.valueOf throws NumberFormatException for text that is not a decimal
                    // integer. That exception leaves onSuccess before the message below is sent,
                    // so Unity gets no reply in that case.
                    switch (Integer.valueOf((String) obj)) {
                        case 0:
                            result = "yes";
                            break;
                        case 1:
                            result = "no";
                            break;
                        default:
                            logE("getRewardInstallableFlag result=failed");
                            break;
                    }
                }
                unitySendMessage(objectName, functionName, result);
            }

            @Override
            public void onFailure(Throwable t) {
                logE("Get Reward Installbale Flag failed.");
                logE("### Exception = " + t.toString());

                int errorCodeValue = ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR
                        .getValue();

                if (t instanceof ValdelixException) {
                    errorCodeValue = ((ValdelixException) t)
                            .getErrorCodeValue();
                }
                String errCode = Integer.toString(errorCodeValue);
                unitySendMessage(objectName, functionName, errCode);
            }
        };

        RewardNetwork.getAllInstallFlg(handler);
    }

    /**
     * ValdelixNetwork.initializeをラップ
     *
     * ValdelixNetwork.initializeをラップ
     *
     * @param appKey
     *            Applilinkコンソールで取得したappKey
     * @param environment
     *            開発環境
     * @param objectName
     *            送信先のゲームオブジェクト名
     * @param functionName
     *            送信先のメソッド名
     *
     * @return 無し
     *
     */
    public void initialize(String appKey, String environment,
            final String objectName, final String functionName) {
        // The environment text follows ToEnvironment's rule, so unrecognised input falls back to
        // SANDBOX, with a log entry, before the SDK is called.
        ValdelixConsts.Environment env = ToEnvironment(environment);

        ValdelixNetworkHandler listener = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object obj) {
                // The SDK's result object is ignored. Unity sees only the fixed word "success", or
                // a numeric code from onFailure.
                unitySendMessage(objectName, functionName, "success");
            }

            @Override
            public void onFailure(Throwable t) {
                logE("Valdelix Initialize failed.");
                logE("### Exception = " + t.toString());

                int errorCodeValue = ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR
                        .getValue();

                if (t instanceof ValdelixException) {
                    errorCodeValue = ((ValdelixException) t)
                            .getErrorCodeValue();
                }
                String errCode = Integer.toString(errorCodeValue);
                unitySendMessage(objectName, functionName, errCode);
            }
        };

        // Runs on the caller's thread, not through runOnUiThread, and uses the stored activity as
        // context.
        ValdelixNetwork.initialize(mainActivity, appKey, env, listener);
    }

    /**
     * RecommendNetwork.getAdStatusをラップ
     *
     * RecommendNetwork.getAdStatusをラップ
     *
     * @param strAdModel
     *            AdModel(文字列)
     * @param objectName
     *            送信先のゲームオブジェクト名
     * @param functionName
     *            送信先のメソッド名
     *
     * @return 無し
     *
     */
    public void isEnableRecommendBanner(final String strAdModel,
            final String objectName, final String functionName) {
        ValdelixConsts.AdModel adModel = ToAdModel(strAdModel);

        ValdelixNetworkHandler handler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object obj) {

                // Integer 1 gives "on" and 0 gives "off". Other Integers are logged and stay
                // "failed", and non-Integer results stay "failed" silently.
                String result = "failed";
                if (obj instanceof Integer) {
                    switch ((Integer) obj) {
                        case 0:
                            result = "off";
                            break;
                        case 1:
                            result = "on";
                            break;
                        default:
                            logE("isEnableBannerAction result=default");
                            break;
                    }
                }
                unitySendMessage(objectName, functionName, result);
            }

            @Override
            public void onFailure(Throwable t) {
                logE("Is Enable Recommend Banner failed.");
                logE("### Exception = " + t.toString());

                int errorCodeValue = ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR
                        .getValue();

                if (t instanceof ValdelixException) {
                    errorCodeValue = ((ValdelixException) t)
                            .getErrorCodeValue();
                }
                String errCode = Integer.toString(errorCodeValue);
                unitySendMessage(objectName, functionName, errCode);
            }
        };

        RecommendNetwork.getAdStatus(adModel, handler);
    }

    /**
     * RewardNetwork.getAdStatusをラップ
     *
     * RewardNetwork.getAdStatusをラップ
     *
     * @param objectName
     *            送信先のゲームオブジェクト名
     * @param functionName
     *            送信先のメソッド名
     *
     * @return 無し
     *
     */
    public void isEnableRewardBanner(final String objectName,
            final String functionName) {
        ValdelixNetworkHandler handler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object obj) {

                String result = "failed";
                if (obj instanceof Integer) {
                    switch ((Integer) obj) {
                        case 0:
                            result = "off";
                            break;
                        case 1:
                            result = "on";
                            break;
                        default:
                            // Needs no break because it is the last label, so control leaves the
                            // switch with result still "failed".
                            logE("isEnableBannerAction result=default");
                    }
                }
                unitySendMessage(objectName, functionName, result);
            }

            @Override
            public void onFailure(Throwable t) {
                logE("Is Enable Reward Banner failed.");
                logE("### Exception = " + t.toString());

                int errorCodeValue = ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR
                        .getValue();

                if (t instanceof ValdelixException) {
                    errorCodeValue = ((ValdelixException) t)
                            .getErrorCodeValue();
                }
                String errCode = Integer.toString(errorCodeValue);
                unitySendMessage(objectName, functionName, errCode);
            }
        };

        // Unlike the recommend variant, this call takes no ad model, so every reward status query
        // asks the same question.
        RewardNetwork.getAdStatus(handler);
    }

    /**
     * RecommendNetwork.openAdAreaをラップ
     *
     * RecommendNetwork.openAdAreaをラップ
     *
     * @param strAdModel
     *            AdModel(文字列)
     * @param adLocation
     * @param ml
     *            左マージン
     * @param mt
     *            上マージン
     * @param mr
     *            右マージン
     * @param mb
     *            下マージン
     * @param verticalAlign
     *            align
     * @param objectName
     *            データを送信先のゲームオブジェクト名
     * @param functionName
     *            データを送信先のメソッド名
     *
     * @return 無し
     *
     */
    public void openRecommendAdArea(final String strAdModel,
            final String adLocation, final int ml, final int mt,
            final int mr, final int mb, final String verticalAlign,
            final String objectName, final String functionName) {
        // Everything below, including the enum conversions and their error logs, runs later on the
        // UI thread. The method itself returns before the area is opened.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passing true makes the listener also send "opened". Unity may therefore receive
                // "opened", "loaded" and "closed", or a numeric error code, on the same object and
                // method.
                UnityValdelixPluginListener listener = new UnityValdelixPluginListener(
                        objectName, functionName, true, verbose);
                // The Rect carries the four margins in left, top, right, bottom order, not as
                // corners. For example, ml=0, mt=50, mr=0, mb=0 becomes Rect(0, 50, 0, 0).
                Rect frame = new Rect(ml, mt, mr, mb);

                ValdelixConsts.AdModel adModel = ToAdModel(strAdModel);
                ValdelixConsts.AdVerticalAlign valign = ToAdVerticalAlign(verticalAlign);
                // Uses the shared parentView together with the converted model, the location and
                // the alignment, and gives the listener for view events.
                RecommendNetwork.openAdArea(mainActivity, parentView, null, frame,
                        adModel, adLocation, valign, listener);
            }
        });

    }

    /**
     * RecommendNetwork.openInterstitialをラップ
     *
     * RecommendNetwork.openInterstitialをラップ
     *
     * @param adLocation
     *            ad_location
     * @param objectName
     *            データを送信先のゲームオブジェクト名
     * @param functionName
     *            データを送信先のメソッド名
     *
     * @return 無し
     *
     */
    public void openRecommendInterstitial(final String adLocation,
            final String objectName, final String functionName) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each open call builds a new listener, so concurrent screens report to their own
                // target names. Each listener copies verbose as it stands at this moment.
                UnityValdelixPluginListener listener = new UnityValdelixPluginListener(
                        objectName, functionName, true, verbose);
                RecommendNetwork.openInterstitial(mainActivity, adLocation, listener);
            }
        });

    }

    /**
     * RecommendNetwork.openInterstitialMovieをラップ
     *
     * RecommendNetwork.openInterstitialMovieをラップ
     *
     * @param adLocation
     *            ad_location
     * @param objectName
     *            データを送信先のゲームオブジェクト名
     * @param functionName
     *            データを送信先のメソッド名
     *
     * @return 無し
     *
     */
    public void openRecommendInterstitialMovie(final String adLocation,
            final String objectName, final String functionName) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Follows the same pattern as openRecommendInterstitial and has the same listener
                // behaviour, but asks the SDK for the movie form.
                UnityValdelixPluginListener listener = new UnityValdelixPluginListener(
                        objectName, functionName, true, verbose);
                RecommendNetwork.openInterstitialMovie(mainActivity, adLocation, listener);
            }
        });

    }

    /**
     * RecommendNetwork.openAdScreenをラップ
     *
     * RecommendNetwork.openAdScreenをラップ
     *
     * @param strAdModel
     *            AdModel(文字列)
     * @param adLocation
     * @param objectName
     *            データを送信先のゲームオブジェクト名
     * @param functionName
     *            データを送信先のメソッド名
     *
     * @return 無し
     *
     */
    public void openRecommendList(final String strAdModel,
            final String adLocation, final String objectName,
            final String functionName) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityValdelixPluginListener listener = new UnityValdelixPluginListener(
                        objectName, functionName, true, verbose);

                // Conversion happens inside the Runnable, so an unknown model is logged from the
                // UI thread and AREA_RECTANGLE is used.
                ValdelixConsts.AdModel adModel = ToAdModel(strAdModel);
                RecommendNetwork.openAdScreen(mainActivity, null, adModel, adLocation,
                        listener);
            }
        });
    }

    /**
     * RecommendNetwork.openInterstitialをラップ
     *
     * RecommendNetwork.openInterstitialをラップ
     *
     * @param adLocation
     * @param x
     *            原点
     * @param y
     *            原点
     * @param length
     *            長さ
     * @param verticalAlign
     *            アライン文字列
     * @param objectName
     *            データを送信先のゲームオブジェクト名
     * @param functionName
     *            データを送信先のメソッド名
     *
     * @return 無し
     *
     */
    public void openRecommendPosInterstitial(final String adLocation,
            final int x, final int y, final int length, final String verticalAlign,
            final String objectName, final String functionName) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Unlike openRecommendInterstitial, this overload places the interstitial.
                // Point(x, y) is the origin, length is passed unchanged, and the alignment text
                // goes through ToAdVerticalAlign, where it defaults to MIDDLE.
                Point origin = new Point(x, y);
                ValdelixConsts.AdVerticalAlign valign = ToAdVerticalAlign(verticalAlign);
                UnityValdelixPluginListener listener = new UnityValdelixPluginListener(
                        objectName, functionName, true, verbose);
                RecommendNetwork.openInterstitial(mainActivity, adLocation, origin,
                        length, valign, listener);
            }
        });
    }

    /**
     * RewardNetwork.openAdScreenをラップ
     *
     * RewardNetwork.openAdScreenをラップ
     *
     * @param adLocation
     * @param objectName
     *            データを送信先のゲームオブジェクト名
     * @param functionName
     *            データを送信先のメソッド名
     *
     * @return 無し
     *
     */
    public void openRewardList(final String adLocation,
            final String objectName, final String functionName) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The reward list uses the same forwarding listener, including "opened", as the
                // recommend screens.
                UnityValdelixPluginListener listener = new UnityValdelixPluginListener(
                        objectName, functionName, true, verbose);

                RewardNetwork.openAdScreen(mainActivity, null, adLocation, listener);
            }
        });
    }

    /**
     * ValdelixNetwork.resumeをラップ
     *
     * ValdelixNetwork.resumeをラップ
     *
     * @return 無し
     *
     */
    public void resume() {
        logD("resume");
        // Called directly on the caller's thread and reports nothing to Unity.
        ValdelixNetwork.resume();
    }

    /**
     * RecommendNetwork.setAdAreaVisibleをラップ
     *
     * RecommendNetwork.setAdAreaVisibleをラップ
     *
     * @param enable
     *            0より大きければ表示
     *
     * @return 無し
     *
     */
    public void setRecommendAdAreaVisible(final int enable) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean option = false;

                // Unity passes an int because it has no plain bool parameter here. 1 or 7 shows
                // the area, while 0 or -1 hides it.
                if (enable > 0) {
                    option = true;
                }
                // Acts on the shared parentView, the same container used by openRecommendAdArea.
                RecommendNetwork.setAdAreaVisible(mainActivity, parentView,
                        option);
            }
        });
    }

    /**
     * ValdelixNetwork.setUserIdをラップ
     *
     * ValdelixNetwork.setUserIdをラップ
     *
     * @param user
     *            設定したいユーザID
     *
     * @return 無し
     *
     */
    public void setUserId(String user) {
        logD("setUserId: " + user);
        // Forwarded on the caller's thread with no check, and it reports nothing back to Unity.
        ValdelixNetwork.setUserId(user);
    }

    /**
     * Verboseレベルの設定。
     *
     * Verboseレベルの設定。 JavaAppのログに関してVerboseレベルを設定する
     *
     * @param level
     *            1以上でエラーログを出力
     * @return 無し
     *
     */
    public void setVerbose(final int level) {
        logD("setVerbose: " + level);
        // No range check is made. Any value below 1 turns off logE here and in listeners created
        // afterwards, while existing listeners keep their copied level.
        verbose = level;
    }

    /**
     * RecommendNetwork.showOwnAdをラップ
     *
     * RecommendNetwork.showOwnAdをラップ
     *
     * @param ad_location
     * @param valdelixId
     *            applilinkのID
     * @param optionalId
     *            クリエイティブID
     *
     * @return 無し
     *
     */
    public void showOwnAd(String ad_location, String valdelixId, String optionalId) {
        logD("showOwnAd");
        // Runs on the caller's thread without a listener, so Unity receives no reply.
        RecommendNetwork.showOwnAd(ad_location, valdelixId, optionalId);
    }

    /**
     * RecommendNetwork.touchOwnAdをラップ
     *
     * RecommendNetwork.touchOwnAdをラップ
     *
     * @param adLocation
     * @param app_id
     *            遷移先のapplilinkのID
     * @param optionalId
     *            クリエイティブID
     * @param objectName
     *            データを送信先のゲームオブジェクト名
     * @param functionName
     *            データを送信先のメソッド名
     * @return 無し
     *
     */
    public void touchOwnAd(final String adLocation, final String app_id,
            final String optionalId, final String objectName,
            final String functionName) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                logD("touchOwnAd");

                // A new listener with "opened" reporting enabled carries the outcome of the touch
                // back to the named Unity object.
                UnityValdelixPluginListener listener = new UnityValdelixPluginListener(
                        objectName, functionName, true, verbose);
                // Unlike showOwnAd, this call is posted to the UI thread and is given the activity
                // and a listener.
                RecommendNetwork.touchOwnAd(mainActivity, adLocation, app_id,
                        optionalId, listener);
            }
        });
    }
}
