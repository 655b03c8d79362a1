/*
 * Gives the ValdelixNetwork module its SDK type, SDK_VALDELIX.
 */
package jp.valdelix.sdk.valdelix;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;

/**
 * ValdelixNetworkの定数クラス
 */
public class ValdelixNetworkConsts {

	public static final SdkType sdkType = SdkType.SDK_VALDELIX;
}
