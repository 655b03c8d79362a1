/*
 * Shows a recommend or reward ad page inside a WebView, or hands it to a separate activity.
 * openAdArea and openAdAreaNative move to the UI thread, attach this view to a parent with a
 * spinner overlay, then call openWebView or openWebViewNative. Those push the view onto the
 * ad-view stack, wait through ValdelixMutex for SDK initialisation, build the request, and post
 * loadRequestURL to the UI thread. The isClosed flag is shared by every asynchronous step, so once
 * closeWithoutCallback sets it, pending steps stop. Visibility is deferred: the view starts GONE,
 * and requested states only take effect after setLoadComplete(true).
 */
package jp.valdelix.sdk.common.adview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixApiUrl.URL;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewClient;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.network.ValdelixConnectionUtils;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.network.ValdelixSession;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;
import jp.valdelix.sdk.reward.RewardNetworkCore;

import org.apache.http.message.BasicNameValuePair;

/**
 * ValdeLix SDK の WebView セッションクラス
 * 
 */
public class ValdelixAdViewCore extends WebView {

	/** 表示状態 */
	private int mNowVisible = View.VISIBLE;

	/** 読み込み完了フラグ */
	private boolean loadComplete = false;

	/**
	 * Dismissed and nulled only in closeWithoutCallback, which also copes with it being null.
	 */
	protected PopupWindow _popup;

	protected ValdelixAdViewCore _thisInstance;

	protected Activity _activity;

	protected ValdelixListenerContainer _container;

	/**
	 * バックキーで閉じるかどうか
	 */
	protected boolean _closeOnBackKey = false;

	/**
	 * フルスクリーンのフラグ
	 */
	protected boolean _isFullScreen = false;

	/**
	 * インテスティシャルのフラグ
	 */
	protected boolean _isInterstitial = false;

	/**
	 * Orientation restored by closeWithoutCallback; null means the activity's requested
	 * orientation is left alone.
	 */
	protected Integer _orientation = null;

	/**
	 * Spinner shown while loading, stored by setProgressBar; while it is null the visibility
	 * helpers do nothing.
	 */
	private ProgressBar pbar = null;

	/**
	 * Decides which installed-id list and login endpoint the open paths use, and is the key under
	 * which this view is pushed onto and removed from the ad-view stack.
	 */
	protected SdkType _sdkType;
	/**
	 * Set by closeWithoutCallback and never reset; the open paths check it before each stage, so a
	 * view closed mid-load never loads.
	 */
	private boolean isClosed = false;

	/**
	 * {@link ValdelixAdViewCore} クラス
	 * コンストラクタ
	 * 
	 * @param activity
	 * @param type
	 * @param container
	 */
	public ValdelixAdViewCore(Activity activity, SdkType type, ValdelixListenerContainer container) {
		super(activity);
		_sdkType = type;
		_activity = activity;
		_container = container;
		_thisInstance = this;
		// super.setVisibility bypasses the override below, so the view is really hidden from the
		// start, while mNowVisible stays VISIBLE for setNowVisibility to apply once loading
		// completes.
		super.setVisibility(View.GONE);
	}

	/**
	 * レコメンドSDKのアプリ一覧URLのパラメータを作成する
	 * 
	 * @return パラメータ一覧（"url"を含む）
	 */
	public static List<BasicNameValuePair> makeRecommendUrl() {
		// Ids are joined with ';' and split again below, so null and empty ids drop out; e.g.
		// ["a", "", "b"] gives "a;b;" and then two install_ad_id_list[] entries, a and b.
		String output = "";

		for (String installAdId : RecommendNetworkCore.getInstalledAdidList()) {
			if (installAdId != null && !installAdId.equals("")) {
				output += installAdId + ";";
			}
		}

		String API = ValdelixApiUrl.URL.RECOMMEND_L2_APP_INDEX.getUrl();

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		if (TextUtils.isEmpty(output) == false) {
			String[] install_ary = output.split(";");

			for (String installAdId : install_ary) {
				if (installAdId != null && !installAdId.equals(""))
					params.add(new BasicNameValuePair("install_ad_id_list[]", installAdId));
			}
		}

		// is_sdk and url always come last; callers take the "url" entry out and use the rest as
		// query parameters.
		params.add(new BasicNameValuePair("is_sdk", "1"));
		params.add(new BasicNameValuePair("url", API));

		return params;
	}

	/**
	 * リワードSDKのアプリ一覧URLのパラメータを作成する
	 * 
	 * @return パラメータ一覧（"url"を含む）
	 */
	public static List<BasicNameValuePair> makeRewardUrl() {
		// Empty ids are dropped by the split-and-check below; unlike the recommend list, no is_sdk
		// entry is added.
		List<String> install_lst = RewardNetworkCore.getInstalledAppliIdList();

		String output = "";
		for (int i = 0; i < install_lst.size(); i++) {
			output += install_lst.get(i) + ";";
		}

		String API = ValdelixApiUrl.URL.REWARD_R3_APP_INDEX.getUrl();

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		if (TextUtils.isEmpty(output) == false) {
			String[] install_ary = output.split(";");

			for (String installAppliId : install_ary) {
				if (installAppliId != null && !installAppliId.equals("")) {
					params.add(new BasicNameValuePair("appli_id_list[]", installAppliId));
				}
			}
		}

		params.add(new BasicNameValuePair("url", API));

		return params;
	}

	/**
	 * 広告枠内に広告を開く。<br />
	 * 予めCallbackを設定しておく必要がある。
	 * 
	 * @param parent
	 *            {@link Activity#findViewById(int)} で取得した {@link View}
	 * @param r
	 * @param adModel
	 * @param adLocation
	 * @param vAlign
	 */
	private void openAdAreaMain(final ViewGroup parent, final Rect r, final AdModel adModel, final String adLocation, final AdVerticalAlign vAlign) {

		// A null rect means no margins at all.
		Rect rect = r;
		if (rect == null) {
			rect = new Rect(0, 0, 0, 0);
		}

		int left = rect.left;
		int top = rect.top;
		int right = rect.right;
		int bottom = rect.bottom;

		// The rect gives margins, not bounds: Rect(10, 20, 30, 40) leaves 10 px on the left, 20 on
		// top, 30 on the right and 40 at the bottom of a MATCH_PARENT area.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.setMargins(left, top, right, bottom);
		// addView throws if this view already has a parent, so an instance can be attached only
		// once.
		parent.addView(this, lp);
		parent.bringToFront();

		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		// If a plain focus request is refused, the touch-mode request is tried so key events reach
		// onKeyUp.
		if (this.requestFocus() == false) {
			this.requestFocusFromTouch();
		}

		// The overlay uses the same layout params, so it covers the same area, and being added
		// after the WebView it sits above it.
		RelativeLayout backpan = new RelativeLayout(_activity);
		parent.addView(backpan, lp);

		// This local shadows the field; setProgressBar below stores it so later calls can hide it.
		ProgressBar pbar = new ProgressBar(_activity, null, android.R.attr.progressBarStyle);
		pbar.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		backpan.addView(pbar, lp2);
		pbar.bringToFront();

		// The spinner stays visible until something calls setProgressBarInvisible.
		this.setProgressBar(pbar);
		this.setProgressBarVisible();

		openWebView(adModel, adLocation, vAlign);
	}

	/**
	 * ネイティブ用広告枠内に広告を開く。<br />
	 * 予めCallbackを設定しておく必要がある。
	 * 
	 * @param parent
	 *            {@link Activity#findViewById(int)} で取得した {@link View}
	 * @param r
	 * @param adModel
	 * @param adLocation
	 * @param vAlign
	 */
	private void openAdAreaMainNative(final ViewGroup parent, final Rect r, final AdModel adModel, final String adLocation, final AdVerticalAlign vAlign, final String call_url) {

		Rect rect = r;
		if (rect == null) {
			rect = new Rect(0, 0, 0, 0);
		}

		int left = rect.left;
		int top = rect.top;
		int right = rect.right;
		int bottom = rect.bottom;

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.setMargins(left, top, right, bottom);
		parent.addView(this, lp);
		parent.bringToFront();

		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		if (this.requestFocus() == false) {
			this.requestFocusFromTouch();
		}

		RelativeLayout backpan = new RelativeLayout(_activity);
		parent.addView(backpan, lp);

		ProgressBar pbar = new ProgressBar(_activity, null, android.R.attr.progressBarStyle);
		pbar.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		backpan.addView(pbar, lp2);
		pbar.bringToFront();

		this.setProgressBar(pbar);
		this.setProgressBarVisible();

		// The interstitial flag is set before loading so that loadRequestURL can hide the vertical
		// scroll bar; openWebViewNative does not set it itself.
		if (adModel == AdModel.INTERSTITIAL) {
			this.setIsInterstitial(true);
		} else {
			this.setIsInterstitial(false);
		}
		openWebViewNative(adModel, adLocation, vAlign, call_url);
	}

	/**
	 * プログレスバーを設定。
	 * 
	 * @param pb
	 */
	public void setProgressBar(ProgressBar pb) {
		pbar = pb;
	}

	/**
	 * プログレスバーの表示/非表示を設定。
	 * 
	 * @param visibility
	 */
	private void setProgressBarVisibility(int visibility) {
		if (pbar == null) {
			return;
		}
		pbar.setVisibility(visibility);
	}

	/**
	 * プログレスバーを表示
	 */
	public void setProgressBarVisible() {
		setProgressBarVisibility(View.VISIBLE);
	}

	/**
	 * プログレスバーを消去
	 */
	public void setProgressBarInvisible() {
		setProgressBarVisibility(View.INVISIBLE);
	}

	/**
	 * 広告ダイアログを最前面に表示
	 */
	public void bringAdViewToFront() {
		// Only full-screen views are raised; inline ones keep their place in the layout.
		if (isFullScreen() == false) {
			return;
		}
		((ViewGroup) this.getParent()).bringToFront();
		// The container is raised first, then the WebView within it, then focus is reclaimed so
		// the back key reaches this view.
		this.bringToFront();
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		if (this.requestFocus() == false) {
			this.requestFocusFromTouch();
		}
	}

	/**
	 * スクロールできる距離を、常に0とする。<BR/>
	 * 親クラス {@link View} から呼び出される。
	 */
	@Override
	protected int computeHorizontalScrollRange() {
		// A zero range leaves nothing to scroll horizontally.
		return 0;
	}

	/**
	 * フォーカス変更
	 * フォーカスを失った場合は取り戻す。
	 * 
	 * @param hasFocus
	 * @param direction
	 * @param previouslyFocusedRect
	 */
	@Override
	protected void onFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect) {
		// Focus is taken back whenever it is lost, keeping key events routed to this view.
		if (!hasFocus) {
			this.setFocusable(true);
			this.setFocusableInTouchMode(true);
			if (this.requestFocus() == false) {
				this.requestFocusFromTouch();
			}
		}
	}

	/**
	 * キーを下した時の処理
	 * 常にイベントを消費する
	 * 
	 * @param keyCode
	 * @param event
	 * @return
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key down, back included, is consumed so the activity never sees it; the decision
		// to close is made on key up.
		return true;
	}

	/**
	 * キーを上げた時の処理
	 * バックキーで閉じる設定の場合は閉じる
	 * 
	 * @param keyCode
	 * @param event
	 * @return
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Only the back key is handled here; other keys, and back when closing on back key is off,
		// return false and pass on.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			LogUtils.debug("### ValdelixAdViewCore: backkey up");
			if (getCloseOnBackKey()) {
				LogUtils.debug("### ValdelixAdViewCore: closed by backkey up");
				// close() removes the view and then reports OnClosed to the container.
				ValdelixAdViewCore.this.close();
				return true;
			} else {
				LogUtils.debug("### ValdelixAdViewCore: backkey up to parent");
			}
		}

		return false;
	}

	/**
	 * フルスクリーンを設定
	 * 
	 * @param fullScreen
	 */
	protected void setIsFullScreen(boolean fullScreen) {
		_isFullScreen = fullScreen;
	}

	/**
	 * フルスクリーンかどうかを判定
	 * 
	 * @return 判定結果
	 */
	public boolean isFullScreen() {
		return _isFullScreen;
	}

	/**
	 * インテスティシャルを設定
	 * 
	 * @param interstitial
	 */
	protected void setIsInterstitial(boolean interstitial) {
		// Read and cleared by loadRequestURL, so it affects only the next load.
		_isInterstitial = interstitial;
	}

	/**
	 * インテスティシャルかどうかを判定
	 * 
	 * @return 判定結果
	 */
	public boolean isInterstitial() {
		return _isInterstitial;
	}

	/**
	 * 方向を保存（閉じる時に復元する）
	 * 
	 * @param orientation
	 */
	protected void saveOrientation(Integer orientation) {
		// Passing null means closing will not change the orientation.
		_orientation = orientation;
	}

	/**
	 * コンテナを取得する
	 * 
	 * @return
	 */
	public ValdelixListenerContainer getValdelixListenerContainer() {
		return _container;
	}

	/**
	 * 広告ダイアログを開く
	 * アクティビティを呼び出す
	 * 
	 * @param parent
	 * @param rect
	 * @param adModel
	 * @param adLocation
	 * @param vAlign
	 */
	public void openActivity(final ViewGroup parent, final Rect rect, final AdModel adModel, final String adLocation, final AdVerticalAlign vAlign) {
		// Instead of loading into this view, this launches ValdelixWebViewActivity with a login
		// URL whose rturl parameter carries the app-list address.
		if (isClosed) {
			LogUtils.debug("ValdelixAdViewCore: already closed");
			return;
		}

		Intent intent = new Intent(_activity, ValdelixWebViewActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// One request code ties together the stored entry, the listener registration and the
		// activity result.
		int requestCode = ValdelixWorks.getRequestCode();
		intent.putExtra("requestCode", requestCode);

		// Removes a stored preference entry keyed by an encrypted "opened" + requestCode string,
		// so nothing left from an earlier open under the same code carries over.
		String encKey = EncryptionUtils.encryptAES128(ValdelixConstsForSDK.ENC_KEY_OPENED, "opened" + requestCode);
		Utils.removeSharedPreferenceData(encKey);

		// Any listener registered under this code is replaced by this view's container.
		ValdelixCore.deleteWebViewListener(requestCode);
		ValdelixCore.setWebViewListener(requestCode, _container);

		intent.putExtra("sdktype", _sdkType.getTypeName());

		List<BasicNameValuePair> params = null;

		if (_sdkType == SdkType.SDK_RECOMMEND) {
			params = makeRecommendUrl();
		}

		// Reward lists are requested without ad_model.
		AdModel fAdModel = adModel;

		if (_sdkType == SdkType.SDK_REWARD) {
			params = makeRewardUrl();
			fAdModel = null;
		}

		String url = null;
		// Takes the "url" entry out of the list so that only query parameters remain. Without it,
		// the open fails with VALDELIX_UNEXPECTED_ERROR.
		for (int idx = 0; idx < params.size(); idx++) {
			BasicNameValuePair pair = params.get(idx);

			if (pair.getName().equals("url")) {
				url = pair.getValue();

				params.remove(idx);
				break;
			}
		}
		if (url == null) {
			LogUtils.debug("ValdelixAdViewCore: unset url");
			callBackOnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
			closeWithoutCallback();
			return;
		}

		// Optional parameters follow the id list; e.g. adLocation "top" with vAlign align 1 adds
		// ad_location=top and vertical_align=1.
		if (TextUtils.isEmpty(adLocation) == false) {
			params.add(new BasicNameValuePair("ad_location", adLocation));
		}
		if (fAdModel != null) {
			params.add(new BasicNameValuePair("ad_model", fAdModel.getAdModelString()));
		}
		if (vAlign != null) {
			params.add(new BasicNameValuePair("vertical_align", String.valueOf(vAlign.getAlign())));
		}

		// Checked again because close may have been called while parameters were being built.
		if (isClosed) {
			LogUtils.debug("ValdelixAdViewCore: already closed");
			return;
		}

		LogUtils.debug("-- ValdelixAdViewCore call API --");
		LogUtils.debug("url      :" + url);
		LogUtils.debug("params   :" + params.toString());

		// Looks for a single install_ad_id_list entry holding ';'-separated ids and expands it
		// into install_ad_id_list[] entries; when none is found, remove(null) leaves the list
		// unchanged.
		BasicNameValuePair install_ad_id_list_param = null;
		for (BasicNameValuePair param : params) {
			if (param.getName() == "install_ad_id_list") {
				install_ad_id_list_param = param;
			}
		}
		params.remove(install_ad_id_list_param);

		if (install_ad_id_list_param != null) {
			String[] install_ary = install_ad_id_list_param.getValue().split(";");

			for (String installAdId : install_ary) {
				if (installAdId != null && !installAdId.equals(""))
					if (params != null)
						params.add(new BasicNameValuePair("install_ad_id_list[]", installAdId));
			}
		}

		// Builds the raw return URL, url?name=value&..., and drops the last character:
		// "a?x=1&y=2&" becomes "a?x=1&y=2", and with no parameters "a?" becomes "a". Values are
		// not encoded one by one.
		StringBuilder rturlsb = new StringBuilder(url);
		rturlsb.append("?");
		for (BasicNameValuePair param : params) {
			rturlsb.append(param.getName());
			rturlsb.append("=");
			rturlsb.append(param.getValue());
			rturlsb.append("&");
		}
		rturlsb.deleteCharAt(rturlsb.length() - 1);

		LogUtils.debug("rturl    :" + rturlsb);

		String rturlencoded = "";
		try {
			// The whole return URL is encoded as one value so it can travel as the rturl
			// parameter; UTF-8 is a charset every Java platform supports.
			rturlencoded = URLEncoder.encode(rturlsb.toString(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			LogUtils.printStackTrace(e);
		}

		LogUtils.debug("rturl-enc:" + rturlencoded);

		// The login endpoint is picked per SDK type; any other type fails the open and closes
		// without OnClosed.
		String API = "";
		if (_sdkType == SdkType.SDK_REWARD) {
			API = URL.REWARD_RA1_LOGIN.getUrl();
		} else if (_sdkType == SdkType.SDK_RECOMMEND) {
			API = URL.RECOMMEND_LA1_LOGIN.getUrl();
		} else {
			LogUtils.debug("ValdelixAdViewCore: Unknown SDK");
			callBackOnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
			closeWithoutCallback();
			return;
		}

		String udid = ValdelixSettings.getUdid();
		String user_id = ValdelixSettings.getUserId();

		// The encoded return URL goes into the login parameters and is also added as rturl.
		List<BasicNameValuePair> parameters = ValdelixSession.makeLoginParams(_sdkType, udid, user_id, rturlencoded);
		parameters.add(new BasicNameValuePair("rturl", rturlencoded));
		StringBuilder loginurl = ValdelixConnectionUtils.makeURL(API, false, parameters);

		intent.putExtra("url", new String(loginurl));

		LogUtils.debug("##### Start WebView Activity : " + new String(loginurl));

		// The result comes back to the host activity's onActivityResult under the same request
		// code.
		_activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 広告枠内に広告を開く。<br />
	 * 予めCallbackを設定しておく必要がある。
	 * 
	 * @param parent
	 *            {@link Activity#findViewById(int)} で取得した {@link View}
	 * @param r
	 * @param adModel
	 * @param adLocation
	 * @param vAlign
	 */
	public void openAdArea(final ViewGroup parent, final Rect r, final AdModel adModel, final String adLocation, final AdVerticalAlign vAlign) {
		// View changes must happen on the UI thread; runOnUiThread runs at once when already on it
		// and posts otherwise.
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				openAdAreaMain(parent, r, adModel, adLocation, vAlign);
			}
		});
	}

	/**
	 * 広告枠内に広告を開く。<br />
	 * 予めCallbackを設定しておく必要がある。
	 * 
	 * @param parent
	 *            {@link Activity#findViewById(int)} で取得した {@link View}
	 * @param r
	 * @param adModel
	 * @param adLocation
	 * @param vAlign
	 */
	public void openAdAreaNative(final ViewGroup parent, final Rect r, final AdModel adModel, final String adLocation, final AdVerticalAlign vAlign, final String call_url) {
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				openAdAreaMainNative(parent, r, adModel, adLocation, vAlign, call_url);
			}
		});
	}

	/**
	 * WebViewに広告を読み込む。<br />
	 * 予めCallbackを設定しておく必要がある。
	 * 
	 * @param adModel
	 * @param adLocation
	 * @param vAlign
	 */
	public void openWebView(final AdModel adModel, final String adLocation, final AdVerticalAlign vAlign) {
		// In this path the handler's onSuccess is called directly from the mutex's onFinish, with
		// no network session, and its argument is ignored.
		ValdelixNetworkHandler appliListHandler = new ValdelixNetworkHandler() {
			public void onFailure(Throwable error) {
				callBackOnFailedOpen(error);
				closeWithoutCallback();
				return;
			}

			public void onSuccess(Object results) {

				if (isClosed) {
					LogUtils.debug("ValdelixAdViewCore: already closed");
					return;
				}
				List<BasicNameValuePair> params = null;

				AdModel fAdModel = adModel;

				if (_sdkType == SdkType.SDK_RECOMMEND) {
					params = makeRecommendUrl();
				}
				// The reward list replaces the recommend one and drops ad_model, as in
				// openActivity.
				if (_sdkType == SdkType.SDK_REWARD) {
					params = makeRewardUrl();
					fAdModel = null;
				}

				String url = null;
				for (int idx = 0; idx < params.size(); idx++) {
					BasicNameValuePair pair = params.get(idx);

					if (pair.getName().equals("url")) {
						url = pair.getValue();

						params.remove(idx);
						break;
					}
				}
				if (url == null) {
					LogUtils.debug("ValdelixAdViewCore: unset url");
					callBackOnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					closeWithoutCallback();
					return;
				}

				List<BasicNameValuePair> fParams = params;
				if (fParams == null) {
					fParams = new ArrayList<BasicNameValuePair>();
				}

				if (TextUtils.isEmpty(adLocation) == false) {
					fParams.add(new BasicNameValuePair("ad_location", adLocation));
				}
				if (fAdModel != null) {
					fParams.add(new BasicNameValuePair("ad_model", fAdModel.getAdModelString()));
				}
				if (vAlign != null) {
					fParams.add(new BasicNameValuePair("vertical_align", String.valueOf(vAlign.getAlign())));
				}

				if (isClosed) {
					LogUtils.debug("ValdelixAdViewCore: already closed");
					return;
				}

				LogUtils.debug("-- ValdelixAdViewCore call API --");
				LogUtils.debug("url      :" + url);
				LogUtils.debug("params   :" + params.toString());

				// The same raw return-URL build as openActivity, without the install_ad_id_list
				// expansion step.
				StringBuilder rturlsb = new StringBuilder(url);
				rturlsb.append("?");
				for (BasicNameValuePair param : fParams) {
					rturlsb.append(param.getName());
					rturlsb.append("=");
					rturlsb.append(param.getValue());
					rturlsb.append("&");
				}
				rturlsb.deleteCharAt(rturlsb.length() - 1);

				LogUtils.debug("rturl    :" + rturlsb);

				String rturlencoded = "";
				try {
					rturlencoded = URLEncoder.encode(rturlsb.toString(), "utf-8");
				} catch (UnsupportedEncodingException e) {
					LogUtils.printStackTrace(e);
				}

				LogUtils.debug("rturl-enc:" + rturlencoded);

				String API = "";
				if (_sdkType == SdkType.SDK_REWARD) {
					API = URL.REWARD_RA1_LOGIN.getUrl();
				} else if (_sdkType == SdkType.SDK_RECOMMEND) {
					API = URL.RECOMMEND_LA1_LOGIN.getUrl();
				} else {
					LogUtils.debug("ValdelixAdViewCore: Unknown SDK");
					callBackOnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					closeWithoutCallback();
					return;
				}

				// Copied to a final local so the UI-thread Runnable can use it.
				final String fLoginUrl = API;
				String udid = ValdelixSettings.getUdid();
				String user_id = ValdelixSettings.getUserId();

				final List<BasicNameValuePair> fparameters = ValdelixSession.makeLoginParams(_sdkType, udid, user_id, rturlencoded);
				fparameters.add(new BasicNameValuePair("rturl", rturlencoded));

				// Set just before the load is posted, so loadRequestURL sees this request's model.
				if (adModel == AdModel.INTERSTITIAL) {
					setIsInterstitial(true);
				} else {
					setIsInterstitial(false);
				}
				// The callback may arrive off the UI thread, and WebView methods must be called on
				// it.
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadRequestURL(fLoginUrl, fparameters);
					}
				});
			}
		};

		ValdelixMutexCheckHandler mutexCheckHandler = new ValdelixMutexCheckHandler() {
			@Override
			public boolean check() {
				// onFinish(true) means the SDK reported itself initialised; false fails the open
				// with VALDELIX_NEED_TO_INITIALIZE and closes without OnClosed.
				return Utils.isSDKInitialized();
			}

			@Override
			public void onFinish(boolean success) {

				if (success) {
					if (isClosed) {
						LogUtils.debug("ValdelixAdViewCore: already closed");
						return;
					}

					appliListHandler.onSuccess(success);
				} else {
					callBackOnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
					closeWithoutCallback();
					return;
				}
			}
		};

		// Pushed before waiting so that closeWithoutCallback's adViewStackRemove also finds a view
		// that is closed while still waiting.
		ValdelixAdViewUtils.adViewStackPush(_sdkType, this);

		// SDKの初期化完了を待ってから読み込む
		ValdelixMutex.WaitFor(null, mutexCheckHandler);
	}

	/**
	 * 指定URLをWebViewに読み込む。<br />
	 * 予めCallbackを設定しておく必要がある。
	 * 
	 * @param adModel
	 * @param adLocation
	 * @param vAlign
	 * @param url
	 */
	public void openWebViewNative(final AdModel adModel, final String adLocation, final AdVerticalAlign vAlign, final String url) {
		// Unlike openWebView, this loads the given URL directly, with no installed-id list and no
		// login redirect.
		ValdelixNetworkHandler appliListHandler = new ValdelixNetworkHandler() {
			public void onFailure(Throwable error) {
				callBackOnFailedOpen(error);
				closeWithoutCallback();
				return;
			}

			public void onSuccess(Object results) {

				if (isClosed) {
					LogUtils.debug("ValdelixAdViewCore: already closed");
					return;
				}

				// A null call_url fails the open with VALDELIX_UNEXPECTED_ERROR and closes
				// without OnClosed.
				if (url == null) {
					LogUtils.debug("ValdelixAdViewCore: unset url");
					callBackOnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					closeWithoutCallback();
					return;
				}

				final List<BasicNameValuePair> fParams = new ArrayList<BasicNameValuePair>();

				if (TextUtils.isEmpty(adLocation) == false) {
					fParams.add(new BasicNameValuePair("ad_location", adLocation));
				}
				// Unlike openWebView, ad_model is kept for every SDK type, reward included.
				if (adModel != null) {
					fParams.add(new BasicNameValuePair("ad_model", adModel.getAdModelString()));
				}
				if (vAlign != null) {
					fParams.add(new BasicNameValuePair("vertical_align", String.valueOf(vAlign.getAlign())));
				}

				if (isClosed) {
					LogUtils.debug("ValdelixAdViewCore: already closed");
					return;
				}

				LogUtils.debug("-- ValdelixAdViewCore call API --");
				LogUtils.debug("url   :" + url);
				LogUtils.debug("params:" + fParams.toString());

				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadRequestURL(url, fParams);
					}
				});
			}
		};

		ValdelixMutexCheckHandler mutexCheckHandler = new ValdelixMutexCheckHandler() {
			@Override
			public boolean check() {
				return Utils.isSDKInitialized();
			}

			@Override
			public void onFinish(boolean success) {

				if (success) {
					if (isClosed) {
						LogUtils.debug("ValdelixAdViewCore: already closed");
						return;
					}

					// Unlike openWebView, a real session is started and the page loads only once
					// it reports success; a session failure goes to onFailure, which reports
					// OnFailedOpen and closes.
					ValdelixSession session = new ValdelixSession(_sdkType);
					session.startSession(appliListHandler);
				} else {
					callBackOnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
					closeWithoutCallback();
					return;
				}
			}
		};

		// Pushed before waiting, for the same reason as in openWebView.
		ValdelixAdViewUtils.adViewStackPush(_sdkType, this);

		// SDKの初期化完了を待ってからセッションを開始する
		ValdelixMutex.WaitFor(null, mutexCheckHandler);
	}

	/**
	 * URLリクエストを読み込む
	 * 
	 * @param url
	 * @param parameters
	 */
	@SuppressLint({ "NewApi", "InlinedApi", "SetJavaScriptEnabled" })
	protected void loadRequestURL(String url, List<BasicNameValuePair> parameters) {

		// コールバック設定
		this.setWebViewClient(new ValdelixWebViewClient(_activity, _container));

		// 設定
		this.setBackgroundColor(Color.TRANSPARENT);

		// Vertical scroll bars overlay the content and horizontal ones are off, which matches the
		// zero horizontal scroll range.
		this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		this.setVerticalScrollbarOverlay(true);
		this.setHorizontalScrollBarEnabled(false);

		// The flag is consumed here: it is reset to false, while the vertical scroll bar stays
		// disabled on this view afterwards.
		if (isInterstitial() == true) {
			this.setVerticalScrollBarEnabled(false);
			setIsInterstitial(false);
		}

		// API 11以上はソフトウェアレンダリング
		if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
			// Software layers are used from API 11 up.
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// API 14〜15もソフトウェアレンダリング
		if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// WebView設定
		WebSettings webSettings = this.getSettings();
		// JavaScript, DOM storage and the web database are on, and script may open windows without
		// a user gesture.
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		// The same install_ad_id_list expansion as openActivity; a null parameter list is allowed
		// and is passed on to makeURL as is.
		BasicNameValuePair param = null;
		if (parameters != null) {
			for (BasicNameValuePair tmp : parameters) {
				if (tmp.getName() == "install_ad_id_list") {
					param = tmp;
				}
			}
			parameters.remove(param);
		}

		if (param != null) {
			String[] install_ary = param.getValue().split(";");

			for (String installAdId : install_ary) {
				if (installAdId != null && !installAdId.equals("")) {
					if (parameters != null) {
						parameters.add(new BasicNameValuePair("install_ad_id_list[]", installAdId));
					}
				}
			}
		}

		// The parameters are appended to url by makeURL and the result is loaded.
		StringBuilder sb = ValdelixConnectionUtils.makeURL(url, false, parameters);
		LogUtils.debug("webview: " + new String(sb));
		this.loadUrl(new String(sb));
	}

	/**
	 * コールバック(OnOpened)
	 */
	protected void callBackOnOpened() {
		// Each callback helper does nothing when there is no container.
		if (_container != null) {
			LogUtils.debug("### ValdelixAdViewCore: call OnOpened()");
			_container.OnOpened();
		}
	}

	/**
	 * コールバック(OnLoaded)
	 */
	protected void callBackOnLoaded() {
		if (_container != null) {
			LogUtils.debug("### ValdelixAdViewCore: call OnLoaded()");
			_container.OnLoaded();
		}
	}

	/**
	 * コールバック(OnClosed)
	 */
	protected void callBackOnClosed() {
		if (_container != null) {
			LogUtils.debug("### ValdelixAdViewCore: call OnClosed()");
			_container.OnClosed();
		}
	}

	/**
	 * コールバック(OnClosedWithError)
	 */
	protected void callBackOnClosedWithError(int errorCode, String errorMsg) {
		if (_container != null) {
			LogUtils.debug("### ValdelixAdViewCore: call OnClosedWithError()");
			_container.OnClosedWithError(errorCode, errorMsg);
		}
	}

	/**
	 * コールバック(OnFailedOpen)
	 */
	protected void callBackOnFailedOpen(Throwable error) {
		if (_container != null) {
			LogUtils.debug("### ValdelixAdViewCore: call OnFailedOpen()");
			_container.OnFailedOpen(error);
		}
	}

	/**
	 * ダイアログを閉じる
	 * コールバック(close時)の呼び出し
	 */
	public void close() {
		LogUtils.debug("### ValdelixAdViewCore: close called");
		// Closing first means isClosed and the stack removal take effect before OnClosed runs,
		// although the posted view removal may still be pending.
		closeWithoutCallback();

		callBackOnClosed();
	}

	/**
	 * 広告ダイアログを閉じる
	 * コールバックは呼び出さない
	 */
	public void closeWithoutCallback() {
		// Set first so every pending asynchronous open step sees the view as closed.
		isClosed = true;
		ValdelixAdViewUtils.adViewStackRemove(_sdkType, this);

		LogUtils.debug("### ValdelixAdViewCore: closeWithoutCallback called");

		if (_orientation != null) {
			_activity.setRequestedOrientation(_orientation);
		}
		final ValdelixAdViewCore adView = this;
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The WebView's parent, the group passed to openAdArea, is removed from its own
				// parent, taking the WebView and the spinner overlay with it.
				ViewGroup v = (ViewGroup) adView.getParent();
				if (v != null) {
					ViewGroup vv = (ViewGroup) v.getParent();
					if (vv != null) {
						vv.removeView(v);
					}
				}
				if (_popup != null) {
					try {
						// An IllegalArgumentException from dismiss is ignored, and the field is
						// still cleared.
						_popup.dismiss();
					} catch (IllegalArgumentException e) {
						// 特に何もしない
					}
					_popup = null;
				}
			}
		});

		// Runs at once rather than in the posted runnable, raising the next stacked view.
		ValdelixAdViewUtils.bringAdViewToFront();
	}

	/**
	 * backkeyを登録
	 * 
	 * @param closeOnBackKey
	 */
	protected void setCloseOnBackKey(boolean closeOnBackKey) {
		_closeOnBackKey = closeOnBackKey;
	}

	/**
	 * backkeyの登録状態を取得
	 * 
	 * @return
	 */
	protected boolean getCloseOnBackKey() {
		return _closeOnBackKey;
	}

	/**
	 * 保存した表示状態を適用する。
	 */
	public void setNowVisibility() {
		// Reapplies the last requested state, normally called after setLoadComplete(true).
		setVisibility(mNowVisible);
	}

	/*
	 * setVisibilityをオーバーライド
	 */
	@Override
	public void setVisibility(int visibility) {
		// Before loading completes, requests are only remembered: setVisibility(VISIBLE) leaves
		// the view GONE until setLoadComplete(true) and setNowVisibility apply it.
		if (loadComplete) {
			super.setVisibility(visibility);
		}
		// 表示状態を保存。
		mNowVisible = visibility;
	}

	/**
	 * 読み込み完了を設定
	 * 
	 * @param complete
	 */
	public void setLoadComplete(boolean complete) {
		// Changing the flag does not apply any visibility by itself.
		loadComplete = complete;
	}
}
