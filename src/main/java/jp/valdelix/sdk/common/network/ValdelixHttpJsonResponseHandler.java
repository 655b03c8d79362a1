/*
 * Turns text reply bodies into JSONObject values for subclasses that implement onSuccess and
 * onFailure with JSON arguments. Parsing happens in the send methods on the thread that calls
 * them, and handleMessage then dispatches the SUCCESS or FAILURE message to the JSON callbacks,
 * through the base class's Handler when one exists. The String callbacks of the base class are
 * empty here, and this class's handleMessage does not call them.
 */
package jp.valdelix.sdk.common.network;

import android.os.Message;

import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ValdelixHttpJsonResponseHandler extends ValdelixHttpResponseHandler {
	protected abstract void onFailure(Throwable e, JSONObject errorObj);

	protected abstract void onSuccess(JSONObject jsonObj);

	private JSONObject getJsonObject(String response) throws JSONException {
		JSONObject jsonObj = null;

		try {
			jsonObj = new JSONObject(response);
		} catch (final JSONException e) {
			LogUtils.printStackTrace(e);
			LogUtils.debug("### json parse error. response=" + response + "###");
			throw e;
		}

		return jsonObj;
	}

	@Override
	protected void sendSuccessMessage(String responseBody) {
		// A 200 body that is not a JSON object becomes FAILURE: the JSONException goes to
		// sendFailureMessage, whose second parse also fails, so onFailure receives that exception
		// and a null error object.
		try {
			JSONObject jsonObj = getJsonObject(responseBody);
			sendMessage(obtainMessage(SUCCESS, jsonObj));
		} catch (Exception e) {
			sendFailureMessage(e, responseBody);
		}
	}

	/**
	 * If the body cannot be parsed, e is sent with no error object.
	 */
	protected void sendFailureMessage(Throwable e, String responseBody) {
		// ValdelixHttpRequest.run calls the base (Throwable, HttpResponse) overload instead, since
		// its field has the base type; that path skips parsing, and its null reply reaches
		// onFailure as a null error object.
		try {
			JSONObject errorObj = getJsonObject(responseBody);
			sendMessage(obtainMessage(FAILURE, new Object[] { e, errorObj }));
		} catch (Exception je) {
			sendMessage(obtainMessage(FAILURE, new Object[] { e, null }));
		}
	}

	@Override
	protected void onSuccess(String responseBody) {
		// This is a blank override
	}

	@Override
	protected void onFailure(Throwable e, String responseBody) {
		// This is a blank override
	}

	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case SUCCESS:
			// An exception thrown by onSuccess is caught and reported through onFailure as it is.
			try {
				JSONObject jsonObj = (JSONObject) msg.obj;
				onSuccess(jsonObj);
			} catch (Exception e) {
				onFailure(e, (JSONObject) null);
			}
			break;
		case FAILURE:
			try {
				Object[] obj = (Object[]) msg.obj;
				JSONObject jsonObj = (obj[1] == null ? null : (JSONObject) obj[1]);
				onFailure((Throwable) obj[0], jsonObj);
			} catch (Exception e) {
				onFailure(new ValdelixException("unknown message code"), (JSONObject) null);
			}
			break;
		// SUCCESS_BIN, sent for binary GETs, lands here, so a JSON handler used with binary gets
		// this failure instead of the bytes.
		default:
			onFailure(new ValdelixException("unknown message code"), (JSONObject) null);
			break;
		}
	}
}
