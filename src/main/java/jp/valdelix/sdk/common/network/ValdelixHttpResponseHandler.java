package jp.valdelix.sdk.common.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import jp.valdelix.sdk.common.ValdelixException;

import org.apache.http.HttpResponse;

/**
 * Delivers callbacks on the thread whose Looper existed when the handler was built. Without a
 * Looper, callbacks run on the pool thread that sends them.
 */
public abstract class ValdelixHttpResponseHandler {
	protected static final int SUCCESS = 0;
	protected static final int FAILURE = 1;
	protected static final int SUCCESS_BIN = 2;

	// Connection state methods
	protected abstract void onFailure(Throwable e, String response);

	protected abstract void onSuccess(String response);// handler for success

	/**
	 * Binary bodies are ignored unless this is overridden.
	 */
	protected void onSuccessBin(byte[] response) {

	}

	// Pre-processing of messages (executes in background threadpool thread)
	protected void sendSuccessMessage(String responseBody) {
		sendMessage(obtainMessage(SUCCESS, responseBody));
	}

	/**
	 * handleMessage reads the second element as a String, and the callers pass null.
	 */
	protected void sendFailureMessage(Throwable e, HttpResponse response) {
		sendMessage(obtainMessage(FAILURE, new Object[] { e, response }));
	}

	protected void sendSuccessMessage(byte[] response) {
		sendMessage(obtainMessage(SUCCESS_BIN, response));
	}

	// Pre-processing of messages (in original calling thread, typically the UI
	// thread)
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case SUCCESS:
			onSuccess((String) msg.obj);
			break;
		case SUCCESS_BIN:
			onSuccessBin((byte[]) msg.obj);
			break;
		case FAILURE:
			Object[] obj = (Object[]) msg.obj;
			String response = (obj[1] == null ? null : (String) obj[1]);
			onFailure((Throwable) obj[0], response);
			break;
		default:
			onFailure(new ValdelixException("unknown message code"), null);
		}
	}

	// Builds a message, taken from the handler when there is one
	protected Message obtainMessage(int responseMessage, Object response) {
		// A message taken from the handler already has its target set, so sendMessage can post it.
		Message msg = null;
		if (handler != null) {
			msg = handler.obtainMessage(responseMessage, response);
		} else {
			msg = Message.obtain();
			msg.what = responseMessage;
			msg.obj = response;
		}
		return msg;
	}

	// Helper function for general handling of messages after translation by
	// sendMessage, handleMessage, and obtainMessage methods
	protected void sendMessage(Message msg) {
		if (handler != null) {
			handler.sendMessage(msg);
		} else {
			handleMessage(msg);
		}
	}

	// Private members for internal management of handler
	private Handler handler;

	// Constructor for the parent class
	public ValdelixHttpResponseHandler() {
		// Since our handler needs to execute on every response call time,
		// we create the internal handler here
		if (Looper.myLooper() != null) {
			// The no-argument Handler binds to the constructing thread's Looper. Pool threads have
			// none, so a handler built there dispatches synchronously.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					ValdelixHttpResponseHandler.this.handleMessage(msg);
				}
			};
		}
	}
}
