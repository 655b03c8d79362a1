/*
 * Delivers results to a ValdelixNetworkHandler callback on a freshly started thread per call, so
 * onSuccess and onFailure never run on the caller's thread and separate sends have no set order
 * between them. A null handler makes every send do nothing. The failure overloads take an error
 * code, a message string or a Throwable, wrapping the first two in ValdelixException.
 */
package jp.valdelix.sdk.common.network;

import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;

public abstract class ValdelixNetworkHandler {

	public abstract void onSuccess(Object obj);

	public abstract void onFailure(Throwable e);

	public static void sendSuccess(final ValdelixNetworkHandler handler, final Object obj) {
		if (handler != null) {
			new Thread() {
				@Override
				public void run() {
					handler.onSuccess(obj);
				}
			}.start();
		}
	}

	public static void sendFailure(final ValdelixNetworkHandler handler, final ValdelixErrors.ErrorCode errorCode) {
		if (handler != null) {
			new Thread() {
				@Override
				public void run() {
					// The error code reaches onFailure wrapped in a ValdelixException.
					handler.onFailure(new ValdelixException(errorCode));
				}
			}.start();
		}
	}

	public static void sendFailure(final ValdelixNetworkHandler handler, final Throwable e) {
		if (handler != null) {
			new Thread() {
				@Override
				public void run() {
					handler.onFailure(e);
				}
			}.start();
		}
	}

	public static void sendFailure(final ValdelixNetworkHandler handler, final String errorCode) {
		if (handler != null) {
			new Thread() {
				@Override
				public void run() {
					handler.onFailure(new ValdelixException(errorCode));
				}
			}.start();
		}
	}
}
