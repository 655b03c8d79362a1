/*
 * Ad view shown inside an area of the screen. Both open methods put the view in a new frame of its
 * own under the given parent, and hand the placement (rect, model, location and vertical
 * alignment) to openAdArea or openAdAreaNative in ValdelixAdViewCore.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixListenerContainer;

/**
 * 広告枠（エリア）に表示する広告View
 */
public class ValdelixAdViewArea extends ValdelixAdViewCore {

	public ValdelixAdViewArea(Activity activity, SdkType type, ValdelixListenerContainer container) {
		super(activity, type, container);
	}

	/**
	 * Opens the ad list page inside the area. A null parent means the activity's content view.
	 * Must be called on the UI thread.
	 */
	public void open(ViewGroup parent, Rect rect, AdModel adModel, String adLocation, AdVerticalAlign vAlign) {
		// Each call adds another frame to the parent, so every open gets a fresh container.
		openAdArea(ValdelixAdViewUtils.addAdViewFrame(_activity, parent), rect, adModel, adLocation, vAlign);
	}

	/**
	 * Opens the native ad page at url inside the area. A null parent means the activity's content
	 * view. Must be called on the UI thread.
	 */
	public void openNative(ViewGroup parent, Rect rect, AdModel adModel, String adLocation, AdVerticalAlign vAlign, String url) {
		openAdAreaNative(ValdelixAdViewUtils.addAdViewFrame(_activity, parent), rect, adModel, adLocation, vAlign, url);
	}
}
