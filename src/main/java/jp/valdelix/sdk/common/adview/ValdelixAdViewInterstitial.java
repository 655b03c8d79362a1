/*
 * Interstitial ad view that covers the screen. Each open makes a frame over the content and starts
 * a timer after which the back key may close the view, then opens the list page or the native page
 * with the INTERSTITIAL model.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewGroup;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixListenerContainer;

/**
 * インタースティシャル広告View
 * It covers the activity's content in a frame of its own. The back key closes it once
 * closeVisibleTime (ms) has passed.
 */
public class ValdelixAdViewInterstitial extends ValdelixAdViewCore {

	public ValdelixAdViewInterstitial(Activity activity, SdkType type, ValdelixListenerContainer container) {
		super(activity, type, container);
		setIsFullScreen(true);
	}

	/**
	 * Opens the interstitial ad list page. Must be called on the UI thread.
	 */
	public void open(int closeVisibleTime, String adLocation) {
		// Passes no rect and no vertical alignment, unlike openNative, which may place the ad at a
		// point.
		openAdArea(makeFrame(closeVisibleTime), null, AdModel.INTERSTITIAL, adLocation, null);
	}

	/**
	 * Opens the native interstitial at url. With a point, the ad starts at that point of the
	 * screen; without one it fills the screen. Must be called on the UI thread.
	 */
	public void openNative(int closeVisibleTime, String adLocation, String url, Point areaPoint, int interstitialFaField,
			AdVerticalAlign vAlign) {
		Rect rect = null;
		if (areaPoint != null) {
			// Only left and top carry the point, while right and bottom stay 0; for example, (100,
			// 200) gives Rect(100, 200, 0, 0).
			rect = new Rect(areaPoint.x, areaPoint.y, 0, 0);
		}
		openAdAreaNative(makeFrame(closeVisibleTime), rect, AdModel.INTERSTITIAL, adLocation, vAlign, url);
	}

	private ViewGroup makeFrame(int closeVisibleTime) {
		ViewGroup frame = ValdelixAdViewUtils.addAdViewFrame(_activity, null);
		// The delay counts from the open call: a closeVisibleTime of 3000 enables the back key
		// three seconds later, and 0 enables it as soon as the runnable runs.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				setCloseOnBackKey(true);
			}
		}, closeVisibleTime);
		return frame;
	}
}
