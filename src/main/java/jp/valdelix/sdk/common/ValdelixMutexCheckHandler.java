package jp.valdelix.sdk.common;

/**
 * {@link ValdelixMutex#WaitFor} の待機条件と完了通知
 */
public interface ValdelixMutexCheckHandler {

	/**
	 * Polled until it returns true or the wait gives up.
	 */
	boolean check();

	/**
	 * Called once on the waiting thread when the wait ends.
	 */
	void onFinish(boolean success);
}
