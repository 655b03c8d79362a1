package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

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
		openAdArea(makeFrame(parent), rect, adModel, adLocation, vAlign);
	}

	/**
	 * Opens the native ad page at url inside the area. A null parent means the activity's content
	 * view. Must be called on the UI thread.
	 */
	public void openNative(ViewGroup parent, Rect rect, AdModel adModel, String adLocation, AdVerticalAlign vAlign, String url) {
		openAdAreaNative(makeFrame(parent), rect, adModel, adLocation, vAlign, url);
	}

	/**
	 * The view and its progress overlay go into a frame of their own, since closing removes the
	 * view's parent from its parent.
	 */
	private ViewGroup makeFrame(ViewGroup parent) {
		ViewGroup target = parent;
		if (target == null) {
			target = (ViewGroup) _activity.findViewById(android.R.id.content);
		}
		RelativeLayout frame = new RelativeLayout(_activity);
		target.addView(frame, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return frame;
	}
}
