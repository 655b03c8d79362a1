/*
 * Offers static entry points for the reward ad list. Each entry point first runs Utils.initCheck
 * and returns at once if the check fails, so no request reaches the core. When the check passes,
 * the call goes to a single RewardNetworkCore that is created lazily. RewordDisplayStatus is a
 * plain holder that code in this package fills through its setters.
 */
package jp.valdelix.sdk.reward;

import android.app.Activity;

import java.io.Serializable;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Utils;

/**
 * RewardNetwork provides the APIs of the reward ad list.
 */
public class RewardNetwork implements Serializable {

	/**
	 * Fixed so that serialized forms keep matching; the class has only static fields, and Java
	 * never serializes those, so the shared core is never written out.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * One core is shared by every static method of this class. It is made on first use after the
	 * init check, so its preferences are those of the initialized SDK.
	 */
	private static RewardNetworkCore coreInstance = null;

	/**
	 * Synchronized so that two threads making the first call cannot each build a core; every later
	 * call gets back the same instance.
	 */
	private static synchronized RewardNetworkCore getCore() {
		if (coreInstance == null) {
			coreInstance = new RewardNetworkCore();
		}
		return coreInstance;
	}

	/**
	 * Get whether every reward app is already installed.
	 * @param handler
	 *  - Success	 all_install_flg as a String ("0" or "1")
	 *  - Failure	 AppError
	 */
	public static void getAllInstallFlg(ValdelixNetworkHandler handler) {
		// The handler goes to the check; if the check fails, this call neither creates nor uses
		// the core.
		if (!Utils.initCheck(handler)) {
			return;
		}
		getCore().getAllInstallFlg(handler);
	}

	/**
	 * Get the available status of the reward ad.
	 * @param handler
	 *  - Success	 Integer 1 (available) or 0 (unavailable)
	 *  - Failure	 AppError
	 */
	public static void getAdStatus(ValdelixNetworkHandler handler) {
		if (!Utils.initCheck(handler)) {
			return;
		}
		// Asks for the REWARDVIEW model, the same model that openAdScreen puts in its listener
		// container.
		getCore().getAdStatus(AdModel.REWARDVIEW, handler);
	}

	/**
	 * It calls the reward ad view.
	 * @param app_id App ID
	 * @param ad_id Setting ID
	 * @param listener (Optional) ValdelixWebViewListener2
	 */
	public static void openAdScreen(Activity activity, String app_id, String ad_id, ValdelixWebViewListener2 listener) {
		// The container is built before the check because this form of initCheck takes no handler
		// (null) and gets app_id, ad_id and the optional listener through the container instead.
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(app_id, AdModel.REWARDVIEW, ad_id, listener);

		if (!Utils.initCheck(null, listenerContainer)) {
			return;
		}
		// Only ad_id is passed on its own; app_id reaches the core inside the container.
		getCore().openAdScreen(activity, ad_id, listenerContainer);
	}

	/**
	 * Banner and install status of the reward ads.
	 */
	public static class RewordDisplayStatus {
		/**
		 * All three start at 0 and are written only by the setters below; the class has no
		 * getters.
		 */
		private int all_install_flg = 0;
		private int banner_status = 0;
		private int expire_time = 0;

		/**
		 * Package-private, so only code in this package can create a status.
		 */
		RewordDisplayStatus() {
		}

		public void setAllInstallFlg(int allInstallFlg) {
			all_install_flg = allInstallFlg;
		}

		public void setBannerStatus(int bannerStatus) {
			banner_status = bannerStatus;
		}

		public void setExpireTime(int expireTime) {
			expire_time = expireTime;
		}
	}
}
