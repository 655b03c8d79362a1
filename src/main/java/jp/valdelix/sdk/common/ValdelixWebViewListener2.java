/*
 * Compared with ValdelixWebViewListener, it adds a loaded event, gives open failures an error code
 * and description, and ends every failure in a common onFailed call.
 */
package jp.valdelix.sdk.common;

/**
 * 広告Viewのイベントを受け取るリスナ。各イベントは要求を保持する {@link ValdelixListenerContainer} を伴う。
 */
public interface ValdelixWebViewListener2 {

	void onOpened(ValdelixListenerContainer container);

	void onLoaded(ValdelixListenerContainer container);

	void onClosed(ValdelixListenerContainer container);

	void onClosedWithError(ValdelixListenerContainer container, int errorCode, String description);

	void onFailedOpen(ValdelixListenerContainer container, int errorCode, String description, Throwable e);

	/**
	 * Follows both onClosedWithError and onFailedOpen.
	 */
	void onFailed(ValdelixListenerContainer container, int errorCode, String description, Throwable e);
}
