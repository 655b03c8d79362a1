/*
 * Holds the reward SDK's type and builds the shared-preference key names for its stored flags,
 * each from a fixed pair of strings passed through EncryptionUtils.encryptAES128.
 */
package jp.valdelix.sdk.reward;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.util.EncryptionUtils;

/**
 * リワードSDKの定数クラス
 * Each key is computed on every call, never in a static initialiser, because EncryptionUtils'
 * own static block reads sdkType; the same string comes back on each call.
 */
public class RewardNetworkConsts {

	/**
	 * Marks this module as SDK_REWARD for code that reads sdkType.
	 */
	public static final SdkType sdkType = SdkType.SDK_REWARD;

	/** Key of the reward use flag that getAppSetting stores. */
	public static final String getSharedPrefKeyUseFlg() {
		// Writers and readers of the flag must both call this method, since the key stored is the
		// returned string and not the label.
		return EncryptionUtils.encryptAES128("RewardUseFlgKey", "UseFlg");
	}

	/** Key of the encrypted initialize flag. */
	public static final String getSharedPrefKeyInitializeFlg() {
		return EncryptionUtils.encryptAES128("RewardInitializeFlgKey", "InitializeFlg");
	}

	/** Key of the encrypted campaign flag of the install post. */
	public static final String getSharedPrefKeyCampaignFlg() {
		return EncryptionUtils.encryptAES128("RewardCampaignFlgKey", "CampaignFlg");
	}
}
