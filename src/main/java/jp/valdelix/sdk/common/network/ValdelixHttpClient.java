/*
 * Issues HTTP GET and POST calls on a cached thread pool, each as a ValdelixHttpRequest that runs
 * on a pool thread and reports through a ValdelixHttpResponseHandler. One DefaultHttpClient with a
 * thread-safe connection manager is shared by every request from an instance, together with its
 * cookie store and the credentials set on it. get builds its URL through
 * ValdelixConnectionUtils.makeURL, while post sends the same fixed cr and format fields as a UTF-8
 * form body. Saved cookies live in the SDK's SharedPreferences and are loaded into the client when
 * each request object is constructed, before it is queued.
 */
package jp.valdelix.sdk.common.network;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.SSLContext;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ValdelixHttpClient {
	private DefaultHttpClient httpClient;
	private SharedPreferences cookiePrefs;
	private ThreadPoolExecutor threadPool;

	public class MySSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
				UnrecoverableKeyException {
			super(truststore);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}
	}

	// Instantiate a Valdelix Http Client
	public ValdelixHttpClient(int connectionTimeout, int socketTimeout, SharedPreferences cookiePrefs,
			ValdelixConsts.Environment env) {
		// These preferences are handed to every ValdelixHttpRequest this client creates; they hold
		// the saved cookies.
		this.cookiePrefs = cookiePrefs;

		// Create and initialize scheme registry
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Plain http uses port 80; https comes from getHttpsScheme on port 443.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(getHttpsScheme(env));

		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		HttpParams params = new BasicHttpParams();
		// The user agent comes from the http.agent system property, not from
		// ValdelixConnectionUtils.getUserAgent.
		params.setParameter("http.useragent", System.getProperty("http.agent"));
		// HttpConnectionParams takes both timeouts in milliseconds; getValdelixHttpClientInstance
		// supplies them from ValdelixSettings.
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, socketTimeout);
		HttpConnectionParams.setSocketBufferSize(params, 4096);

		ThreadSafeClientConnManager clientConnManager = new ThreadSafeClientConnManager(params, schemeRegistry);
		this.httpClient = new DefaultHttpClient(clientConnManager, params);

		// Multi threaded
		this.threadPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
	}

	/**
	 * Get Valdelix Http Client Instance
	 */
	public static ValdelixHttpClient getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType type) {
		// Each call builds a new client, with its own pool, connection manager and cookie store,
		// from the current settings; the cookie preferences are chosen by SDK type.
		int mConnectionTimeout = ValdelixSettings.getConnectionTimeout();
		int mSocketTimeout = ValdelixSettings.getSocketTimeout();
		SharedPreferences cookiePrefs = Utils.getSDKSharedPreferences(type);
		ValdelixConsts.Environment env = ValdelixSettings.getEnvironment();

		return new ValdelixHttpClient(mConnectionTimeout, mSocketTimeout, cookiePrefs, env);
	}

	/**
	 * Get the stored cookies of a domain
	 */
	public static String getCookieString(ValdelixConstsForSDK.SdkType type, String domain) {
		// Reads the same encrypted store ValdelixHttpRequest writes, returning the host's cookies
		// as "name=value;" pairs, or "" when none are saved.
		SharedPreferences prefs = Utils.getSDKSharedPreferences(type);
		return ValdelixHttpRequest.getCookie(prefs, domain);
	}

	/**
	 * Wraps the library's default SSLSocketFactory in an https scheme on port 443; any exception
	 * is logged and null is returned.
	 */
	private Scheme getHttpsScheme(ValdelixConsts.Environment env) {
		Scheme httpsScheme = null;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			httpsScheme = new Scheme("https", sf, 443);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}

		return httpsScheme;
	}

	/**
	 * execute get request
	 */
	public void get(String url, List<BasicNameValuePair> parameters, ValdelixHttpResponseHandler handler) {
		get(url, parameters, true, handler, false);
	}

	/**
	 * An empty url, or the literal "null", is dropped and the handler is never called. When binary
	 * is true, the body is delivered as bytes through onSuccessBin.
	 */
	public void get(String url, List<BasicNameValuePair> parameters, boolean isFirstParam, ValdelixHttpResponseHandler handler,
			boolean binary) {
		if (TextUtils.isEmpty(url) || url.equals("null")) {
			return;
		}

		// makeURL appends pairs unescaped, so values that need encoding must arrive already
		// encoded, for example from getUserAgentParameters(true).
		StringBuilder getUrl = ValdelixConnectionUtils.makeURL(url, isFirstParam, parameters);
		LogUtils.debug(getUrl.toString());

		HttpGet mGet = new HttpGet(new String(getUrl));
		
		// Basic認証
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials("YOUR_BASIC_AUTH_USER","YOUR_BASIC_AUTH_PASSWORD");
		 // Credentials go into the shared client's provider keyed by the URL's host and port
		 // (getPort gives -1 when the URL names none), so they stay set for later requests to that
		 // scope.
		 AuthScope scope = new AuthScope(
				 mGet.getURI().getHost(),
				 mGet.getURI().getPort());
		 httpClient.getCredentialsProvider().setCredentials(scope, creds);

		// Constructing the request loads saved cookies for the host into the shared client right
		// away, on this thread; the HTTP call itself runs later on a pool thread.
		threadPool.submit(new ValdelixHttpRequest(cookiePrefs, httpClient, mGet, handler, binary));
	}

	/**
	 * execute post request
	 */
	public void post(String url, List<BasicNameValuePair> parameters, ValdelixHttpResponseHandler handler) {
		if (TextUtils.isEmpty(url)) {
			return;
		}

		HttpPost mPost = new HttpPost(url);

		// parameters
		if (parameters == null) {
			parameters = new ArrayList<BasicNameValuePair>();
		}

		// valdelix
		BasicNameValuePair nvp;
		// The two fields are added to the caller's own list when one was passed, so reusing that
		// list for another post sends cr and format twice.
		nvp = new BasicNameValuePair("cr", "0");
		parameters.add(nvp);
		nvp = new BasicNameValuePair("format", "json");
		parameters.add(nvp);

		// If building the form body fails, the error is only logged and the post is still sent
		// without that body.
		try {
			mPost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}

		LogUtils.debug(url);
		for (BasicNameValuePair data : parameters) {
			LogUtils.debug(data.getName() + " => " + data.getValue());
		}

		// This constructor sets binary to false, so post replies are always read as UTF-8 text.
		threadPool.submit(new ValdelixHttpRequest(cookiePrefs, httpClient, mPost, handler));
	}

	/**
	 * execute request
	 */
	public void request(ValdelixHttpRequest.HttpMethod method, String url, List<BasicNameValuePair> parameters,
			ValdelixHttpResponseHandler handler) {
		// Any method other than POST, null included, takes the GET path with isFirstParam true and
		// binary false.
		if (method == ValdelixHttpRequest.HttpMethod.POST) {
			post(url, parameters, handler);
		} else {
			get(url, parameters, handler);
		}
	}
}
