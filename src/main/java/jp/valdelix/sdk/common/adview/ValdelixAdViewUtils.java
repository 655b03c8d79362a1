/*
 * Tracks which ad views are on screen, one stack per SDK, and gives each ad view a frame. Views
 * enter with adViewStackPush and leave with adViewStackRemove. The lookups scan a stack from top
 * to bottom and return the first match. getAllAdViewStack hands out a copy, so bringAdViewToFront
 * can walk it later on the UI thread without holding the lock.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.util.LogUtils;

/**
 * 表示中の広告Viewを SDK 種別ごとのスタックで管理する。
 * The last view pushed is the top of its stack. All access is synchronized, because views are
 * pushed and removed from network threads as well as the UI thread.
 */
public class ValdelixAdViewUtils {

	/**
	 * EnumMap keeps the SDK types in declaration order, which sets the order of getAllAdViewStack
	 * across SDKs and therefore which SDK's views end up frontmost.
	 */
	private static final Map<SdkType, List<ValdelixAdViewCore>> adViewStack = new EnumMap<SdkType, List<ValdelixAdViewCore>>(SdkType.class);

	/**
	 * Creates an empty stack on first use. It is not synchronized itself; every caller already
	 * holds the class lock.
	 */
	private static List<ValdelixAdViewCore> getStack(SdkType type) {
		List<ValdelixAdViewCore> stack = adViewStack.get(type);
		if (stack == null) {
			stack = new ArrayList<ValdelixAdViewCore>();
			adViewStack.put(type, stack);
		}
		return stack;
	}

	/**
	 * Puts the view on top of its SDK's stack. A view already on the stack moves to the top.
	 */
	public static synchronized void adViewStackPush(SdkType type, ValdelixAdViewCore adView) {
		List<ValdelixAdViewCore> stack = getStack(type);
		// Example: with [A, B, C], pushing A gives [B, C, A], and pushing a new D then gives [B,
		// C, A, D].
		stack.remove(adView);
		stack.add(adView);
	}

	public static synchronized void adViewStackRemove(SdkType type, ValdelixAdViewCore adView) {
		// Removing a view that is not on the stack leaves the stack unchanged.
		getStack(type).remove(adView);
	}

	/**
	 * The topmost view of the SDK whose ad id (the container's ad location) equals adId, or null.
	 */
	public static synchronized ValdelixAdViewCore adViewStackGet(SdkType type, String adId) {
		List<ValdelixAdViewCore> stack = getStack(type);
		for (int i = stack.size() - 1; i >= 0; i--) {
			ValdelixListenerContainer container = stack.get(i).getValdelixListenerContainer();
			// A null adId never matches, and views without a container are skipped.
			if (container != null && adId != null && adId.equals(container.getadLocation())) {
				return stack.get(i);
			}
		}
		return null;
	}

	/**
	 * The topmost view of the SDK that is an instance of the given class, or null.
	 */
	public static synchronized ValdelixAdViewCore adViewStackSearch(SdkType type, Class<? extends ValdelixAdViewCore> adViewClass) {
		List<ValdelixAdViewCore> stack = getStack(type);
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (adViewClass.isInstance(stack.get(i))) {
				return stack.get(i);
			}
		}
		return null;
	}

	/**
	 * A copy of every stack, bottom to top within each SDK.
	 */
	public static synchronized List<ValdelixAdViewCore> getAllAdViewStack() {
		// Only the lists are copied, so later pushes or removals do not change the copy.
		List<ValdelixAdViewCore> all = new ArrayList<ValdelixAdViewCore>();
		for (List<ValdelixAdViewCore> stack : adViewStack.values()) {
			all.addAll(stack);
		}
		return all;
	}

	/**
	 * Adds a frame of its own for an ad view and its progress overlay to parent (the activity's
	 * content view when null), since closing a view removes its parent from that parent's parent.
	 * Must be called on the UI thread.
	 */
	public static ViewGroup addAdViewFrame(Activity activity, ViewGroup parent) {
		ViewGroup target = parent;
		if (target == null) {
			target = (ViewGroup) activity.findViewById(android.R.id.content);
		}
		RelativeLayout frame = new RelativeLayout(activity);
		target.addView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return frame;
	}

	/**
	 * Raises the full-screen views on the UI thread, bottom to top, so the last opened one ends in
	 * front. Views that are no longer attached are skipped.
	 */
	public static void bringAdViewToFront() {
		// The copy is taken now on the calling thread, so a view pushed after this point and
		// before the post runs is not raised.
		final List<ValdelixAdViewCore> views = getAllAdViewStack();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (ValdelixAdViewCore adView : views) {
					if (adView.getParent() == null) {
						continue;
					}
					// Each view is raised on its own, so one failure is logged and the remaining
					// views are still raised.
					try {
						adView.bringAdViewToFront();
					} catch (Exception e) {
						LogUtils.printStackTrace(e);
					}
				}
			}
		});
	}
}
