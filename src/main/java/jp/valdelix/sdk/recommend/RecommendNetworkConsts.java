/*
 * Constants of the recommend SDK: its SDK type and the preference keys for its initialize and
 * install flags. Each key is derived through EncryptionUtils from a fixed pair of strings.
 */
package jp.valdelix.sdk.recommend;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.util.EncryptionUtils;

/**
 * レコメンドSDKの定数クラス
 * Each key is computed on every call, never in a static initialiser, because EncryptionUtils'
 * own static block reads sdkType; the same string comes back on each call.
 */
public class RecommendNetworkConsts {

	/**
	 * Fixed to SDK_RECOMMEND for the helpers that read this SDK's type.
	 */
	public static final SdkType sdkType = SdkType.SDK_RECOMMEND;

	/** Key of the encrypted initialize flag. */
	public static final String getSharedPrefKeyInitializeFlg() {
		return EncryptionUtils.encryptAES128("RecommendInitializeFlgKey", "InitializeFlg");
	}

	/** Key of the flag that the install was reported. */
	public static final String getSharedPrefKeyInstallFlg() {
		return EncryptionUtils.encryptAES128("RecommendInstallFlgKey", "InstallFlg");
	}
}
