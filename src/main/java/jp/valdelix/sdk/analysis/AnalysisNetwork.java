/*
 * Static entry points for own-ad reports. Each call builds a new AnalysisNetworkCore and passes
 * every argument through unchanged, so no state is kept between reports, and the handler hears the
 * outcome of each one.
 */
package jp.valdelix.sdk.analysis;

import java.util.List;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

/**
 * AnalysisNetwork reports the display and the touch of own ads.
 */
public class AnalysisNetwork {

	/**
	 * Reports that own ads were displayed. See {@link AnalysisNetworkCore#showOwnAd}.
	 */
	public static void showOwnAd(ValdelixConstsForSDK.SdkType sdktype, String fromApp, int adType, String displayId,
			int displayPattern, String displayLocation, List<String> idList, List<String> creativeList,
			List<String> interactionList, List<String> installList, ValdelixNetworkHandler handler) {
		// A fresh core per call, so two reports never share an instance.
		new AnalysisNetworkCore().showOwnAd(sdktype, fromApp, adType, displayId, displayPattern, displayLocation, idList,
				creativeList, interactionList, installList, handler);
	}

	/**
	 * Reports that an own ad was touched. See {@link AnalysisNetworkCore#touchOwnAd}.
	 */
	public static void touchOwnAd(ValdelixConstsForSDK.SdkType sdktype, String fromApp, int adType, String displayId,
			int displayPattern, String displayLocation, int id, String creative, int number, String interaction,
			int install, ValdelixNetworkHandler handler) {
		// The same pass-through as showOwnAd, but for one touched ad: a single id, creative,
		// number, interaction and install value instead of lists.
		new AnalysisNetworkCore().touchOwnAd(sdktype, fromApp, adType, displayId, displayPattern, displayLocation, id,
				creative, number, interaction, install, handler);
	}
}
