/*
 * Routes a WebView's navigation and records load state for polling: web, file and javascript URLs
 * load in place, unity: URLs go to the plugin, and other schemes go to external apps.
 * onPageStarted and onPageFinished flip a finished flag, and onReceivedError stores an error code.
 */
package net.talveren.unitywebview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class ExtendsWebViewClient extends WebViewClient {

	public ExtendsWebViewClient(WebViewPluginInterface plugin) {
		super();

		mWebViewPlugin = plugin;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		mPageFinished = true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Cleared as each load begins, so a poll reads false until onPageFinished runs.
		mPageFinished = false;
	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public void onReceivedError(WebView view, int errorCode, final String description, final String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		// The code persists across later successful loads until ResetResponseCode restores 200.
		mResponseCode = errorCode;
		Log.i("NativeLog", "onReceivedError:code=" + String.valueOf(errorCode)
				+ ",url=" + failingUrl);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("http://") || url.startsWith("https://") ||
			url.startsWith("file://") || url.startsWith("javascript:")) {
			// False lets the WebView load the URL itself.
			return false;
		} else if (url.startsWith("unity:")) {
			// Pass the text after "unity:" to the plugin
			final String message = url.substring(6);
			// For unity:close the plugin receives close; returning true stops the WebView from
			// navigating.
			mWebViewPlugin.call(message);
			return true;
		}

		// Any other scheme, for example mailto:, is handed to the system as a view intent.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			view.getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No installed app views this scheme: the link is dropped.
		}
		return true;
	}

	public boolean GetPageFinished() {
		return mPageFinished;
	}

	public int GetResponseCode() {
		return mResponseCode;
	}

	public void ResetPageFinished() {
		mPageFinished = false;
	}
	public void ResetResponseCode() {
		mResponseCode = 200;
	}

	private boolean mPageFinished = false;
	/**
	 * 200 means no error was recorded; only onReceivedError changes it.
	 */
	private int mResponseCode = 200;
	private WebViewPluginInterface mWebViewPlugin = null;
}
