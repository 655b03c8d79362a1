package jp.obririx.unity.valdelix.plugin;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener4;

/**
 * @brief Callbacks from valdelix sdk access.
 *
 * Callbacks from valdelix sdk access.
 * Sends data to Unity side.
 *
 */
public class UnityValdelixPluginListener implements
        ValdelixWebViewListener4 {

    private String gameObjectName = null;
    private String functionName = null;
    /**
     * The three-argument constructor leaves this false, so "opened" is dropped unless the caller
     * asks for it.
     */
    private boolean isListenOpened = false; // onOpenedイベントをUnityに送信するか否か
    /**
     * This is a copy of the plugin's level at construction time. Changing the plugin's level later
     * does not reach this listener.
     */
    private int verbose = 1; // 1以上でエラーログを出力

    /**
     * コンストラクタ.
     *
     * コンストラクタ.
     *
     * @param gameObjectName
     *            送信先のゲームオブジェクト名
     * @param functionName
     *            データ送信先のメソッド名
     * @param verbose
     *            ログレベル
     *
     */
    public UnityValdelixPluginListener(String gameObjectName,
            String functionName, int verbose) {
        this.gameObjectName = gameObjectName;
        this.functionName = functionName;
        this.isListenOpened = false;
        this.verbose = verbose;
    }

    /**
     * コンストラクタ.
     *
     * コンストラクタ.
     *
     * @param gameObjectName
     *            送信先のゲームオブジェクト名
     * @param functionName
     *            データを送信先のメソッド名
     * @param isListenOpened
     *            onOpenedイベントを送信するか否か
     * @param verbose
     *            ログレベル
     *
     */
    public UnityValdelixPluginListener(String gameObjectName,
            String functionName, boolean isListenOpened, int verbose) {
        this.gameObjectName = gameObjectName;
        this.functionName = functionName;
        this.isListenOpened = isListenOpened;
        this.verbose = verbose;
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
    private void d(String message) {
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
    private void e(String message) {
        if (verbose >= 1) {
            // The tag is this listener's toString(), so messages from different listeners can be
            // told apart.
            Log.e(toString(), message);
        }
    }

    /**
     * Unity側に任意のメッセージを送る
     *
     * Unity側に任意のメッセージを送る
     *
     * @param value
     *            送りたい値（メッセージ）
     *
     * @return 無し
     *
     */
    private void unitySendMessage(String value) {
        d("UnityRewardNetwork.unitySendMessage to " + gameObjectName + "::"
                + functionName + "('" + value + "')");
        // Both names must be non-null and non-empty for any event to reach Unity. Otherwise the
        // event is silently dropped, and only error logs remain.
        if (gameObjectName != null && !gameObjectName.equals("")
                && functionName != null && !functionName.equals(""))
            UnityPlayer.UnitySendMessage(gameObjectName, functionName, value);
    }

    /**
     * override
     *
     * override
     *
     * @param ValdelixListenerContainer
     *
     * @return 無し
     */
    @Override
    public void onClosed(ValdelixListenerContainer valdelixListenerContainer) {
        d("### Listener WebView Closed.");
        unitySendMessage("closed");
    }

    /**
     * override
     *
     * override
     *
     * @param ValdelixListenerContainer
     *
     * @return 無し
     */
    @Override
    public void onClosedWithError(
            ValdelixListenerContainer valdelixListenerContainer,
            int errorcode, String errorString) {
        e("### Listener WebView ClosedWithError.");
        e("### errorCode   = " + Integer.toString(errorcode));
        e("### description = " + errorString);
        // Unity receives only the code as text. The description stays in the log.
        unitySendMessage(Integer.toString(errorcode));
    }

    /**
     * 失敗したときに発生する。エラーコードをUnityに送信する。
     *
     * @param ValdelixListenerContainer
     *
     * @return 無し
     */
    @Override
    public void onFailed(
            ValdelixListenerContainer valdelixListenerContainer,
            int errorcode, String errorString,
            Throwable valdelixException) {
        d("### Listener WebView onFailed.");
        d("### Exception = " + valdelixException.toString());
        // The SDK's errorcode is sent only when the throwable is not an ValdelixException. An
        // ValdelixException's own code takes precedence.
        int errorCodeValue = errorcode;
        if (valdelixException instanceof ValdelixException) {
            errorCodeValue = ((ValdelixException) valdelixException)
                    .getErrorCodeValue();
        }
        String errCode = Integer.toString(errorCodeValue);
        unitySendMessage(errCode);

    }

    /**
     * override
     *
     * override
     *
     * @param ValdelixListenerContainer
     *
     * @return 無し
     */
    @Override
    public void onFailedOpen(
            ValdelixListenerContainer valdelixListenerContainer,
            int errorcode, String errorString,
            Throwable valdelixException) {
        e("### Listener WebView FailedOpen.");
        e("### Exception = " + valdelixException.toString());
        // This uses the same precedence as onFailed, but the messages here go through the error
        // log, which honours verbose.
        int errorCodeValue = errorcode;
        if (valdelixException instanceof ValdelixException) {
            errorCodeValue = ((ValdelixException) valdelixException)
                    .getErrorCodeValue();
        }
        String errCode = Integer.toString(errorCodeValue);
        unitySendMessage(errCode);
    }

    /**
     * override
     *
     * override
     *
     * @param ValdelixListenerContainer
     *
     * @return 無し
     */
    @Override
    public void onLoaded(ValdelixListenerContainer valdelixListenerContainer) {
        d("### Listener WebView onLoaded.");
        unitySendMessage("loaded");
    }

    /**
     * override
     *
     * override
     *
     * @param ValdelixListenerContainer
     *
     * @return 無し
     */
    @Override
    public void onOpened(ValdelixListenerContainer valdelixListenerContainer) {
        d("### Listener WebView Opened. (" + Boolean.toString(isListenOpened)
                + ")");
        // The open event is forwarded only when the listener was built to listen for it. The other
        // events are always forwarded.
        if (isListenOpened) {
            unitySendMessage("opened");
        }
    }

    /**
     * override
     *
     * override
     *
     * @param ValdelixListenerContainer
     *
     * @return 無し
     */
    @Override
    public void onSoundUseFinished(
            ValdelixListenerContainer valdelixListenerContainer) {
        d("### Listener WebView onSoundUseFinished.");
        unitySendMessage("soundUseFinished");
    }

    /**
     * override
     *
     * override
     *
     * @param ValdelixListenerContainer
     *
     * @return 無し
     */
    @Override
    public void onSoundUseStarted(
            ValdelixListenerContainer valdelixListenerContainer) {
        d("### Listener WebView onSoundUseStarted.");
        unitySendMessage("soundUseStarted");
    }

    /**
     * override
     *
     * override
     *
     * @param ValdelixListenerContainer
     *
     * @return 無し
     */
    @Override
    public void onMovieFinished(
            ValdelixListenerContainer valdelixListenerContainer) {
        d("### Listener WebView onMovieFinished.");
        unitySendMessage("movieFinished");
    }
}
