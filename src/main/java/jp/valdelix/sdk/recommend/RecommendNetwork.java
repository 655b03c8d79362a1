package jp.valdelix.sdk.recommend;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewGroup;

import java.io.Serializable;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.ValdelixWebViewListener3;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

/**
 * RecommendNetwork provide APIs to add recommendation functionality to your app.<p>
 * 
 *         Recommendation is a feature to display a list of other Valdelix-enabled apps in 
 *         app.
 */
public class RecommendNetwork implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * This is the only instance created here, and the private constructor keeps other code from
     * making more. The static methods work through coreInstance, not through this object.
     */
    private static final RecommendNetwork instance = new RecommendNetwork();
    
    /**
     * One core is shared by every static method of this class.
     */
    private static RecommendNetworkCore coreInstance = new RecommendNetworkCore();

    private RecommendNetwork() {
    }

    /**
     * Get RecommendNetwork instance.
     * @return Returns a static RecommendNetwork instance.
     */
    public static RecommendNetwork getInstance() {
        return instance;
    }

    /**
	 * Clears the ad status cache.
	 */
	public static void clearAdStatusCache() {
        // initCheck() gets no callbacks, so a failed check makes this a silent no-op.
        if(!Utils.initCheck()) return;

		coreInstance.clearAdStatusCache();
	}
    
    /**
     * Closes the ad area shown in the given layout.
     * @param activity
     * @param layout
     */
    public static void closeAdArea(Activity activity, ViewGroup layout) {
        if(!Utils.initCheck()) return;
        
     	// The web-view area is closed first, then the native area. Both run after a single check.
     	coreInstance.closeAdArea(activity, layout);

        // Closes ads for Valdelix Native
       	coreInstance.closeAdAreaNative(activity, layout);
    }

    /**
     * Close Interstitial.
     * @param activity
     */
    public static void closeInterstitial(Activity activity) {
        LogUtils.debug("### closeInterstitial");
        if(!Utils.initCheck()) return;

    	// The web-view interstitial is closed first, then the native one.
    	coreInstance.closeInterstitial(activity);

        // Closes interstitial ads for Valdelix Native
    	coreInstance.closeInterstitialNative(activity);
    }

	/**
	 * Get Display Status's data from Valdelix Server.
	 * @param model	The model name of the ad
	 * @param ad_id	The ID of the ad
	 * @param handler	- Success	 Display Status
	 * 					- Failure	 AppError
	 * 	 
	 */
	public static void getAdDisplayStatus(AdModel model,
										  String ad_id,
										  ValdelixNetworkHandler handler){
		// A failed check reports through handler.onFailure. A null handler is allowed, and then
		// the failure is silent.
		if (!Utils.initCheck(handler)) {
			return;
		}
        coreInstance.getAdDisplayStatus(model, ad_id, handler);
	}
	
	/**
	 *	Get the available status of the ad.<br>
     *
	 *	@param model	Set a model name of which ad you want to know about its current status.<br>
	 *	@param handler
	 *	- Success	 true (if available) or false (if unavailable)
	 *	- Failure	 AppError
	 */
	public static void getAdStatus(AdModel model,
								   ValdelixNetworkHandler handler) {
		if(!Utils.initCheck(handler)) {
			return;
		}
		coreInstance.getAdStatus(model, handler);
	}

    /**
	 * Get the available status of the app list.
	 */
	public static void getAppListStatus(ValdelixNetworkHandler handler) {
		// getAdStatus repeats the check. On failure the handler is told only once, because this
		// method returns first.
		if (!Utils.initCheck(handler)) {
			return;
		}
        getAdStatus(AdModel.LIST, handler);
	}
	
    /**
     * When a user operates an app other than Valdelix-enabled ad, this method can be 
     * called to store data required for internal processing of the SDK.
     * @param handler Use to call back the completion of processing. 
     * If you don't want to receive the result, you can set to null.
     */
    public static void getExternalAdStatus(ValdelixNetworkHandler handler){
		if (!Utils.initCheck(handler)) {
			return;
		}
        // The handler may be null. The check then fails silently, and the core call gets the null.
        coreInstance.getExternalAdStatus(handler);
    }
    
    /**
     * Get the number of unread ads from the Valdelix server.
     * @param model	The model name of the ad
     * @param ad_id	The ID of the ad
     * @param handler
     * 	- Success	 Number of unread advertisements
     * 	- Failure	 AppError
     */
    public static void getUnreadCount(AdModel model,
                                      String ad_id,
                                      ValdelixNetworkHandler handler){
		if (!Utils.initCheck(handler)) {
			return;
		}
        coreInstance.getUnreadCount(model, ad_id, handler);
    }
    
	/**
     * Verify whether a specified application has already installed 
     * @param packageName	Package name
     * @return true Applications that are installed 
     * false Applications that are not installed 
     */
    public static boolean isInstalledAppli(String packageName) {
        // false means either the SDK is not initialized or the app is not installed. The two cases
        // are not told apart.
        if(!Utils.initCheck()) return false;

        return coreInstance.isInstalledAppli(packageName);
    }
    
    /**
     * Native version for create cache of advertising data.
     * @param handler Only used to report a failed initialization check.
     */
    public static void makeNativeAdDataCache(ValdelixNetworkHandler handler) {
    	if(!Utils.initCheck(handler)) {
    		return;
    	}
    	// The handler is not passed on, so no callback reports the caching result.
    	coreInstance.makeNativeAdDataCache();
    }
    
    /**
     * The recommendation will be displayed within this area while it is opened. 
     * @param activity The Activity from which the list is being accessed.
     * @param layoutFrame The layout that encompasses the recommendation area
     * @param area The area size to display the banner 
     * @param model The model to request this method. 
     * @param ad_id Setting ID
	 * @param vertical_align
	 *  AdVerticalAlign.TOP align the Ad to top <br>
	 *  AdVerticalAlign.MIDDLE align the Ad to middle <br>
	 *  AdVerticalAlign.BOTTOM align the Ad to bottom
     * @param listener ValdelixWebViewListener callback
     */
	@Deprecated
	public static void openAdArea(Activity activity,
							      ViewGroup layoutFrame,
								 Rect area,
								 AdModel model,
								 String ad_id,
								 AdVerticalAlign vertical_align,
								 ValdelixWebViewListener listener) {
    	// The container is built before the checks so that a failure report carries the model and
    	// ad_id. app_id is null in this form.
    	ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, model, ad_id, listener);

    	// The version is checked here first, so an unsupported device returns without any
    	// OnFailedOpen callback. initCheck on its own would have reported it.
    	if(!Utils.isSupportedAndroidVersion()) {
            return;
        }

        if(!Utils.initCheck(listenerContainer)) {
            return;
        }

        coreInstance.openAdAreaNative(activity, layoutFrame, area, model, ad_id, vertical_align, listenerContainer );
    }
    
    /**
     * The recommendation will be displayed within this area while it is opened.
     * @param activity The activity from which the list is being accessed.
     * @param layoutFrame The layout that encompasses the recommendation area.
     * @param app_id App ID
     * @param area The area size to display the banner.
     * @param model The model to request this method.
     * @param ad_id Ad ID
	 * @param vertical_align
	 *  AdVerticalAlign.TOP align the Ad to top <br>
	 *  AdVerticalAlign.MIDDLE align the Ad to middle <br>
	 *  AdVerticalAlign.BOTTOM align the Ad to bottom
     * @param listener ValdelixWebViewListener2 callback
     */
    public static void openAdArea(Activity activity,
                                  ViewGroup layoutFrame,
                                  String app_id,
                                  Rect area,
                                  AdModel model,
                                  String ad_id,
                                  AdVerticalAlign vertical_align,
                                  ValdelixWebViewListener2 listener) {
    	ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(app_id, model, ad_id, listener);

    	// Same order as the deprecated form: an unsupported version returns silently, and only
    	// initialization failures reach the listener.
    	if(!Utils.isSupportedAndroidVersion()) {
            return;
        }

        if(!Utils.initCheck(listenerContainer)) {
            return;
        }

        coreInstance.openAdAreaNative(activity, layoutFrame, area, model, ad_id, vertical_align, listenerContainer );
    }
    
    /**
     * Open Interstitial movie.
     * @param activity Activity which invoked this method.
     * @param ad_id Setting ID
     * @param listener ValdelixWebViewListener2 callback
     */
    public static void openInterstitialMovie(Activity activity, String ad_id, ValdelixWebViewListener2 listener){
        // model and app_id stay null. Only ad_id is carried for failure reports.
        ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, null, ad_id, listener);

        if(!Utils.isSupportedAndroidVersion()) {
            return;
        }

        if(!Utils.initCheck(listenerContainer)) {
            return;
        }

        coreInstance.openInterstitialMovieNative(activity, ad_id, 50, listenerContainer);
    }

	/**
     * It calls the advertisement view.<br>
     * @param model Method to invoke API
     * @param ad_id Setting ID 
	 * @param listener (Optional) ValdelixWebViewListener
     */
	public static void openAdScreen(Activity activity,
									AdModel model,
									String ad_id,
									ValdelixWebViewListener listener) {
    	ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, model, ad_id, listener);

    	// There is no separate version check here. An unsupported device is therefore reported to
    	// the listener through initCheck.
    	if(!Utils.initCheck(null, listenerContainer)) {
			return;
		}

		// The alignment is always MIDDLE, because this form takes no vertical_align.
		coreInstance.openAdScreen(activity, model, ad_id, AdVerticalAlign.MIDDLE, listenerContainer);
	}

	/**
	 * It calls the advertisement view.<br>
	 * @param app_id App ID
	 * @param model Method to invoke API
	 * @param ad_id Setting ID
	 * @param listener (Optional) ValdelixWebViewListener2
	 */
	public static void openAdScreen(Activity activity,
								 String app_id,
								 AdModel model,
								 String ad_id,
								 ValdelixWebViewListener2 listener){
    	ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(app_id, model, ad_id, listener);

    	if(!Utils.initCheck(null, listenerContainer)) {
			return;
		}

		coreInstance.openAdScreen(activity, model, ad_id, AdVerticalAlign.MIDDLE, listenerContainer);
	}
	
    /**
     * It calls the app list view.
     * @param ad_id Setting ID 
     * @param listener ValdelixWebViewListener3 callback
     */
    public static void openAppList(Activity activity,
                                   String ad_id,
                                   ValdelixWebViewListener3 listener) {
        ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, null, ad_id, listener);

        if(!Utils.initCheck(listenerContainer)) {
            return;
        }

		// Always opens AdModel.LIST with MIDDLE alignment.
		coreInstance.openAdScreen(activity, AdModel.LIST, ad_id, AdVerticalAlign.MIDDLE, listenerContainer);
    }
    
	/**
	 * It calls the app list view.
	 * @param activity The activity to invoke API
	 * @param ad_id Setting ID
	 * @param listener ValdelixWebViewListener callback
	 */
	@Deprecated
	public static void openAppList(Activity activity,
									String ad_id,
									ValdelixWebViewListener listener) {
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, null, ad_id, listener);

		if(!Utils.initCheck(listenerContainer)) {
			return;
		}

		coreInstance.openAdScreen(activity, AdModel.LIST, ad_id, AdVerticalAlign.MIDDLE, listenerContainer);
	}
	
    /**
     * Open Interstitial.
     * @param activity
     * @param ad_id Setting ID
     * @param location ad point
     * @param interstitialFaField the allowance that can be applied when the ad point is set.
     * @param vertical_align vertical alignment of the ad
     * @param listener ValdelixWebViewListener2 callback
     */
    public static void openInterstitial(Activity activity,
                                        String ad_id,
                                        Point location,
                                        int interstitialFaField,
										AdVerticalAlign vertical_align,
                                        ValdelixWebViewListener2 listener) {
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, null, ad_id, listener);

		if(!Utils.isSupportedAndroidVersion()) {
			return;
		}

		if(!Utils.initCheck(listenerContainer)) {
			return;
		}		
		
		coreInstance.openInterstitialNative(activity, ad_id, 50, location, interstitialFaField, vertical_align, listenerContainer);
    }
    
    /**
     * Open Interstitial.
     * @param activity
     * @param app_id
	 * @param listener ValdelixWebViewListener2 callback
     */
    public static void openInterstitial(Activity activity,
										String app_id,
                                        ValdelixWebViewListener2 listener) {
		// app_id takes the container slot and core argument that ad_id takes in the overload
		// above.
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, null, app_id, listener);

		if(!Utils.isSupportedAndroidVersion()) {
			return;
		}

		if(!Utils.initCheck(listenerContainer)) {
			return;
		}		
		
		// Pass nulls because this version doesn't use point and interstitial diff.
		coreInstance.openInterstitialNative(activity, app_id, 50, null, 0, null, listenerContainer);
    }
    
    /**
     * Open Interstitial.
     * @param activity
     * @param app_id
	 * @param listener ValdelixWebViewListener callback
     */
	@Deprecated
    public static void openInterstitial(Activity activity,
										String app_id,
                                        ValdelixWebViewListener listener) {
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, null, app_id, listener);

		if(!Utils.isSupportedAndroidVersion()) {
			return;
		}

		if(!Utils.initCheck(listenerContainer)) {
			return;
		}		
		
		// Pass nulls because this version doesn't use point and interstitial diff.
		coreInstance.openInterstitialNative(activity, app_id, 50, null, 0, null, listenerContainer);
    }
    
    /**
     * Open Video Activity.
     * @param activity
     * @param ad_id Setting ID
     * @param listener ValdelixWebViewListener2 callback
     */
    public static void openVideoActivity(Activity activity, String ad_id, ValdelixWebViewListener2 listener) {
        // ad_id is not put in the container, so failure reports carry no ad id.
        ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, null, null, listener);

		if(!Utils.isSupportedAndroidVersion()) {
			return;
		}

		if(!Utils.initCheck(listenerContainer)) {
			return;
		}		
		
		coreInstance.openVideoActivity(activity, ad_id, false, listenerContainer);
    }
    
    /**
     * Open Video View.
     * @param activity Activity which invoked this method.<br>
     * @param ad_id Set the advertising ID of video<br>
     * @param listener ValdelixWebViewListener2 callback
     */
    public static void openVideoView(Activity activity, String ad_id, ValdelixWebViewListener2 listener){
        // As in openVideoActivity, the container carries no ad id.
        ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, null, null, listener);

		if(!Utils.isSupportedAndroidVersion()) {
			return;
		}

		if(!Utils.initCheck(listenerContainer)) {
			return;
		}		
		
		coreInstance.openVideoView(activity, ad_id, listenerContainer);
    }

	/**
	 * Set the recommendation visible to the originating activity
	 * @param layoutFrame The layout that encompasses the recommendation area
	 * @param bShow True to show recommendation, false to hide recommendation.
	 */
	public static void setAdAreaVisible(Activity activity,
								   ViewGroup layoutFrame,
								   boolean bShow) {
		// A failed check returns silently, because no callback is passed.
		if(!Utils.initCheck()) return;
		coreInstance.setAdAreaVisible(activity, layoutFrame, bShow);
	}
    
	/**
	 * Apply an impression to ownAd
	 *
	 * @param fixed_ads_id	ID of advertisement
	 * @param image_filename filename of ownAd
	 * @param impression_id	ID for reporting
	 */
    public static void showOwnAd(String fixed_ads_id, String image_filename, String impression_id) {
    	// No version or initialization check is made. The call goes straight to the core.
    	coreInstance.showOwnAd(fixed_ads_id, image_filename, impression_id);
    }

	public static void showOwnAd(String fixed_ads_id, AdModel model, String image_filename, String impression_id) {
		coreInstance.showOwnAd(fixed_ads_id, model, image_filename, impression_id);
	}

	/**
	 * Register a click to ownAd
	 *
	 * @param fixed_ads_id	ID of advertisement
	 * @param app_id App ID
	 * @param landing_url	Landing url of ownAd
	 * @param listener ValdelixWebViewListener2 callback
	 */
    public static void touchOwnAd(Activity activity, String fixed_ads_id, String app_id, String landing_url, ValdelixWebViewListener2 listener) {
    	// Only fixed_ads_id is kept in the container. app_id and landing_url go to the core alone.
    	ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, null, fixed_ads_id, listener);

    	if(!Utils.isSupportedAndroidVersion()) {
    		return;
    	}
    	if (!Utils.initCheck(listenerContainer)) {
    		return;
    	}
    	coreInstance.touchOwnAd(activity, fixed_ads_id, app_id, landing_url, listenerContainer);
    }
    
    public static void touchOwnAd(Activity activity, String fixed_ads_id, AdModel model, String app_id, String landing_url, ValdelixWebViewListener2 listener) {
    	// Same as the overload above, except the model is also carried in the container.
    	ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(null, model, fixed_ads_id, listener);

    	if(!Utils.isSupportedAndroidVersion()) {
    		return;
    	}
    	if (!Utils.initCheck(listenerContainer)) {
    		return;
    	}
    	coreInstance.touchOwnAd(activity, fixed_ads_id, model, app_id, landing_url, listenerContainer);
    }
    
    /**
     * <pre>
     * For controlling Ad banner status and unread mark status
     * </pre>
     */
    public static class AdDisplayStatus {
    	/**
    	 * Both values stay 0 until a setter is called.
    	 */
    	private int banner_display_status = 0;
    	private int unread_count = 0;
    	
    	/**
    	 * The constructor is package-private, so instances are made inside this package and read
    	 * elsewhere through the getters.
    	 */
    	AdDisplayStatus(){
    	};
    	
    	/**
    	 * Getter for display status of Ad banners. 
    	 * @return The display status of Ad banners.
    	 */
    	public int getBannerDisplayStatus() {
			return banner_display_status;
		}
    	
    	/**
    	 * Getter for number of unread items of ads.
    	 * @return Returns a number of unread items of ads.
    	 */
    	public int getUnreadCount() {
			return unread_count;
		}
    	
    	/**
    	 * Setter for display status of Ad banners.
    	 * @param bannerDisplayStatus The display status of Ad banners.
    	 */
    	public void setBannerDisplayStatus(int bannerDisplayStatus) {
			banner_display_status = bannerDisplayStatus;
		}
    	
    	/**
    	 * Setter for number of unread items of ads. 
    	 * @param adCount The number of unread items of ads. 
    	 */
    	public void setUnreadCount(int adCount) {
			unread_count = adCount;
		}
    };
    

}
