/*
 * Hosts a full-screen ad list page in its own activity and shares its view setup with
 * createWebView. onCreate first refuses a request that was already shown or has no url, then marks
 * the request as opened. It then builds a ValdelixAdViewScreen whose close methods finish the
 * activity, attaches the client, enables scripts and storage, and loads the url. show adds a frame
 * to the content view holding the view and a centred progress bar, and pushes the view onto its
 * SDK's stack; onDestroy takes it off again. Every path ends in finishWithResult, whose
 * isFinishing guard keeps the first result that was set.
 */
package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

/**
 * 広告一覧を全画面で表示するActivity
 * Started by ValdelixAdViewCore.openActivity with the extras "url", "requestCode" and "sdktype".
 * It always finishes with RESULT_OK, and ValdelixNetwork.handleActivityResult turns the result
 * into the listener's callback: no extras for a close, "errorCode" and "description" for a close
 * with an error, and "ignoreClose" when the listener has already been told (or has nothing to
 * hear).
 */
public class ValdelixWebViewActivity extends Activity {

	private ValdelixAdViewCore adView = null;

	/**
	 * Kept for onDestroy, which must remove the view from the same SDK's stack it was pushed onto;
	 * it stays SDK_UNKNOWN until onCreate reads the extra.
	 */
	private SdkType sdkType = SdkType.SDK_UNKNOWN;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Defaults to -1 when the extra is missing, and that value also goes into the opened key
		// below.
		int requestCode = intent.getIntExtra("requestCode", -1);
		String url = intent.getStringExtra("url");
		sdkType = Utils.getSdkType(intent.getStringExtra("sdktype"));

		// openActivity clears this flag before each start, so it is already set only when this
		// request was shown before (the activity is being restored), and its listener is gone.
		String openedKey = EncryptionUtils.encryptAES128(ValdelixConstsForSDK.ENC_KEY_OPENED, "opened" + requestCode);
		if (Utils.getSharedPreferenceDataBool(openedKey)) {
			LogUtils.debug("### ValdelixWebViewActivity: already opened " + requestCode);
			finishWithResult(new Intent().putExtra("ignoreClose", true));
			return;
		}
		if (TextUtils.isEmpty(url)) {
			finishWithResult(new Intent().putExtra("errorCode", ErrorCode.VALDELIX_PARAMETER_ERROR.getValue())
					.putExtra("description", ErrorCode.VALDELIX_PARAMETER_ERROR.getMessage()));
			return;
		}
		// Set only after both checks pass, so a request refused for a missing url is not marked as
		// opened.
		Utils.setSharedPreferenceDataBool(openedKey, true);

		ValdelixListenerContainer container = ValdelixCore.getValdelixListenerContainer(requestCode);
		// The close events reach the listener through the activity result only.
		adView = show(this, sdkType, new ValdelixAdViewScreen(this, sdkType, container) {
			@Override
			public void close() {
				// The plain close result is set first. The closeWithoutCallback call that follows
				// tries to set ignoreClose, but finishWithResult drops it because the activity is
				// already finishing.
				finishWithResult(new Intent());
				closeWithoutCallback();
			}

			@Override
			public void closeWithoutCallback() {
				super.closeWithoutCallback();
				// Reached on its own when the view is closed without a close event, so the result
				// tells handleActivityResult not to report one.
				finishWithResult(new Intent().putExtra("ignoreClose", true));
			}
		});
		adView.setWebViewClient(new ValdelixWebViewClient(this, container));
		WebSettings webSettings = adView.getSettings();
		// Database, DOM storage and JavaScript are turned on, and scripts may open windows by
		// themselves, for the page loaded below.
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		LogUtils.debug("### ValdelixWebViewActivity: load " + url);
		adView.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		if (adView != null) {
			adView.close();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			// Without this the stack would keep the destroyed view, and adViewStackGet or
			// adViewStackSearch could still return it.
			ValdelixAdViewUtils.adViewStackRemove(sdkType, adView);
		}
		super.onDestroy();
	}

	private void finishWithResult(Intent data) {
		if (isFinishing()) {
			return;
		}
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Shows a full-screen ad view over the activity's content. The caller sets its client and
	 * loads it; it stays hidden until its first page has loaded. Must be called on the UI thread.
	 */
	public static ValdelixAdViewCore createWebView(Activity activity, SdkType sdkType, ValdelixListenerContainer container) {
		return show(activity, sdkType, new ValdelixAdViewScreen(activity, sdkType, container));
	}

	private static ValdelixAdViewCore show(Activity activity, SdkType sdkType, ValdelixAdViewCore view) {
		ViewGroup frame = ValdelixAdViewUtils.addAdViewFrame(activity, null);
		// The view fills the frame, and the progress bar added next sits above it in the same
		// frame.
		frame.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		ProgressBar pbar = new ProgressBar(activity, null, android.R.attr.progressBarStyle);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		frame.addView(pbar, lp);
		// The bar is visible from the start, and the view holds a reference to it so it can change
		// the bar later.
		view.setProgressBar(pbar);
		view.setProgressBarVisible();

		// Pushed before the page has loaded, so lookups by ad id or by class find the view at
		// once.
		ValdelixAdViewUtils.adViewStackPush(sdkType, view);
		view.requestFocus();
		return view;
	}
}
