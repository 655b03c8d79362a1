/*
 * Older callback set for ad view events: open, close, close with an error code and description,
 * and failure to open.
 */
package jp.valdelix.sdk.common;

/**
 * 広告Viewのイベントを受け取るリスナ
 */
public interface ValdelixWebViewListener {

	void OnOpened();

	void OnClosed();

	void OnClosedWithError(int errorCode, String description);

	void OnFailedOpen(Throwable e);
}
