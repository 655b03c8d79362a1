/*
 * Runs one prepared HTTP request on the shared client and carries cookies between it and
 * SharedPreferences. The constructor loads the saved cookies for the request's host into the
 * client's cookie store; run then executes the request, reading the body as bytes or UTF-8 text,
 * saves the client's cookies back when a text reply set any, and reports the outcome through the
 * response handler. Saved cookies sit under one encrypted preference key as an encrypted JSON
 * object mapping each host to an array of "name=value" strings.
 */
package jp.valdelix.sdk.common.network;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.List;

import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValdelixHttpRequest implements Runnable {
	public static class HttpResponseValue {
		public static final String STATUS_SUCCESS = "1";
		public static final String STATUS_FAILED = "2";
		public static final String KIND_AUTH = "authorization";
		public static final String KIND_PARAM = "parameter_error";
	}

	public enum HttpMethod {
		GET, POST
	};

	private DefaultHttpClient httpClient;
	private HttpUriRequest request;
	private ValdelixHttpResponseHandler responseHandler;
	private SharedPreferences cookiePrefs;
	private boolean binary;
	private boolean cookieSet = false;

	public ValdelixHttpRequest(SharedPreferences cookiePrefs, DefaultHttpClient httpClient, HttpUriRequest request,
			ValdelixHttpResponseHandler responseHandler) {
		this.httpClient = httpClient;
		this.request = request;
		this.responseHandler = responseHandler;
		this.cookiePrefs = cookiePrefs;
		this.binary = false;

		// Cookies are loaded here, on the thread that builds the request, not in run.
		this.loadCookie(this.httpClient, this.request.getURI().getHost());
	}
	
	public ValdelixHttpRequest(SharedPreferences cookiePrefs, DefaultHttpClient httpClient, HttpUriRequest request,
			ValdelixHttpResponseHandler responseHandler, boolean binary) {
		this.httpClient = httpClient;
		this.request = request;
		this.responseHandler = responseHandler;
		this.cookiePrefs = cookiePrefs;
		this.binary = binary;

		this.loadCookie(this.httpClient, this.request.getURI().getHost());
	}

	/**
	 * Returns the host's saved cookies joined as "name=value;". Example: a stored object
	 * {"h":["a=1","b=2"]} gives "a=1;b=2;" for host h. Missing preferences, no saved entry, a null
	 * decryption result or an unknown host give ""; a JSON error is logged and whatever was joined
	 * before it is returned.
	 */
	public static String getCookie(SharedPreferences cookiePrefs, String host) {
		if (cookiePrefs == null) {
			return "";
		}

		String cookiesEncStr = cookiePrefs.getString(getSharedPrefKeyCookie(), null);
		String cookiesDecStr = null;
		if (cookiesEncStr != null) {
			cookiesDecStr = EncryptionUtils.decryptAES128("YOUR_COOKIE_KEY", cookiesEncStr);
		}

		String cookiesStr = "";
		if (cookiesDecStr != null) {
			try {

				JSONObject cookieArrays = new JSONObject(cookiesDecStr);
				if (!cookieArrays.isNull(host)) {
					JSONArray cookiesJSONArray = cookieArrays.getJSONArray(host);

					for (int i = 0; i < cookiesJSONArray.length(); i++) {
						cookiesStr += cookiesJSONArray.getString(i) + ";";
					}
				}
			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
			}
		}

		return cookiesStr;
	}

	/**
	 * Preferences key for the encrypted cookie JSON; getCookie and setCookieStore both look it up
	 * through this method.
	 */
	private final static String getSharedPrefKeyCookie() {
		return EncryptionUtils.encryptAES128("YOUR_COOKIE_KEY", "cookie");
	}

	private synchronized void loadCookie(DefaultHttpClient client, String domain) {
		// use for session_id
		CookieStore cookieStore = client.getCookieStore();
		String cookieValues = getCookie(cookiePrefs, domain);
		// split drops the trailing empty piece, so "a=1;b=2;" gives two entries and "" gives one
		// empty entry that the length check skips.
		String[] cookies = cookieValues.split(";");
		for (int i = 0; i < (cookies).length; i++) {
			String cookieItem = cookies[i];
			// Entries of two characters or fewer are ignored, so "a=" is skipped while "a=1" is
			// kept.
			if (cookieItem.length() > 2) {
				// Splits at the first "=" only, so for "t=a=b" the value is "a=b".
				String[] parts = cookieItem.split("=", 2);
				// an entry without "=" has no second part
				if (parts.length > 1) {
					String key = parts[0].trim();
					String value = parts[1].trim();
					BasicClientCookie cookie = new BasicClientCookie(key, value);
					// Each cookie is bound to the request's host with path "/", matching how they
					// were saved per host.
					cookie.setDomain(domain);
					cookie.setPath("/");
					cookieStore.addCookie(cookie);
				}
			}
		}
		client.setCookieStore(cookieStore);
	}

	private synchronized void setCookieStore() {
		// The client's store can hold cookies loaded for other hosts by earlier requests; all of
		// them are saved under this request's host, and an empty store saves an empty array there.
		CookieStore cookieStore = httpClient.getCookieStore();
		if (cookieStore == null) {
			return;
		}
		List<Cookie> cookies = cookieStore.getCookies();

		JSONArray cookiesJSONArray = new JSONArray();
		if (!cookies.isEmpty()) {
			for (int i = 0; i < cookies.size(); i++) {
				Cookie cookie = cookies.get(i);
				String cookieString = cookie.getName() + "=" + cookie.getValue();
				cookiesJSONArray.put(cookieString);
			}
		}

		JSONObject cookiesJSON = new JSONObject();
		try {
			// The saved object keeps the cookies saved earlier under other hosts; only this
			// request's host gets the client's cookies.
			String saved = cookiePrefs.getString(getSharedPrefKeyCookie(), null);
			saved = (saved == null) ? null : EncryptionUtils.decryptAES128("YOUR_COOKIE_KEY", saved);
			if (saved != null) {
				cookiesJSON = new JSONObject(saved);
			}
		} catch (JSONException e) {
			LogUtils.printStackTrace(e);
		}
		try {
			cookiesJSON.put(this.request.getURI().getHost(), cookiesJSONArray);
		} catch (JSONException e) {
			LogUtils.printStackTrace(e);
		}
		// commit writes synchronously on the pool thread; the whole object is encrypted again and
		// replaces the old value.
		SharedPreferences.Editor editor = cookiePrefs.edit();
		String cookiesStr = EncryptionUtils.encryptAES128("YOUR_COOKIE_KEY", cookiesJSON.toString());
		editor.putString(getSharedPrefKeyCookie(), cookiesStr);
		editor.commit();
	}

	@Override
	public void run() {
		try {
			
			if (binary) {
				// In binary mode a non-200 status or a read error is caught and logged inside the
				// handler, so each such case ends as HttpResponseException 500 "response is null"
				// with the URI, and no cookies are saved.
				byte[] response = httpClient.execute(request, new ResponseHandler<byte[]>() {
					public byte[] handleResponse(HttpResponse response) throws IOException {
						if (response != null) {
							try {
								StatusLine status = response.getStatusLine();
								if (status.getStatusCode() == 200) {
									return EntityUtils.toByteArray(response.getEntity());
								} else {
									throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase() + " "
											+ request.getURI());
								}
							} catch (Exception e) {
								LogUtils.debug("ValdelixHttpRequest.run: " + request.getURI().toString());
								LogUtils.printStackTrace(e);
							}
						}
						
						throw new HttpResponseException(500, "response is null " + request.getURI());
					}
				});
				
				responseHandler.sendSuccessMessage(response);
			}else{
				// Any non-200 status, null response or read error is rethrown as
				// HttpResponseException 500 "response is null", so the real status only appears in
				// the log.
				String response = httpClient.execute(request, new ResponseHandler<String>() {
					public String handleResponse(HttpResponse response) throws IOException {
						try {
							if (response != null) {
								StatusLine status = response.getStatusLine();

								if (status.getStatusCode() == 200) {
									// Recorded here so run can decide after execute whether to
									// save cookies; headers are checked only on 200 replies.
									cookieSet = response.containsHeader("Set-Cookie");
									String body = EntityUtils.toString(response.getEntity(), "UTF-8");
									LogUtils.debug(body);
									return body;
								} else {
									throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
								}
							} else {
								throw new HttpResponseException(500, "response is null");
							}
						} catch (Exception e) {
							LogUtils.debug("ValdelixHttpRequest.run: " + request.getURI().toString());
							LogUtils.printStackTrace(e);
							throw new HttpResponseException(500, "response is null");
						}
					}
				});
				// A reply that sets a cookie has the cookies saved before the handler is told of
				// success; one that sets none leaves those other requests saved meanwhile.
				if (cookieSet) setCookieStore();
				responseHandler.sendSuccessMessage(response);
			}
		} catch (Exception e) {
			LogUtils.printStackTrace(e);

			// responseHandler has the base type, so this null resolves to the (Throwable,
			// HttpResponse) overload and the failure message carries no body.
			responseHandler.sendFailureMessage(e, null);
		} finally {
			// The shared client's connection manager is shut down after each request, on success
			// or failure.
			httpClient.getConnectionManager().shutdown();
		}
	}
}
