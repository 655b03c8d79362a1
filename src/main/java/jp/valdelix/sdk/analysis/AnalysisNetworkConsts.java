/*
 * Constants of the analysis SDK: the SDK type it works under, the action codes sent with its
 * posts, and the preference keys for its first boot flag, last DAU date and browser conversion
 * data. Each key is derived through EncryptionUtils from a fixed pair of strings.
 */
package jp.valdelix.sdk.analysis;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.util.EncryptionUtils;

/**
 * AnalysisSDKの定数クラス
 * Each key is computed on every call, never in a static initialiser, because EncryptionUtils'
 * own static block reads sdkType; the same string comes back on each call.
 */
public class AnalysisNetworkConsts {

	public static final SdkType sdkType = SdkType.SDK_ANALYSIS;

	/**
	 * The action_type sent with each analysis post.
	 */
	public enum ActionType {
		FIRST_BOOT(1), // 初回起動
		REGIST_DAU(2), // 利用登録(1日1回)
		SET_USERID(3), // ユーザID設定
		REACH_POINT(4); // 目標到達ポイント

		/**
		 * The numeric code the server receives, fixed per constant from 1 to 4.
		 */
		private int code;

		private ActionType(int code) {
			this.code = code;
		}

		/**
		 * Sends the code as text; for example, REACH_POINT gives "4".
		 */
		public String getCodeString() {
			return String.valueOf(code);
		}
	}

	/** Key that encrypts the first boot flag. */
	public static final String getSharedPrefKeyFirstBoot() {
		return EncryptionUtils.encryptAES128("AnalysisFirstBootKey", "FirstBoot");
	}

	/** Key that encrypts the date of the last DAU post. */
	public static final String getSharedPrefKeyRegistDate() {
		return EncryptionUtils.encryptAES128("AnalysisRegistDateKey", "RegistDate");
	}

	/** Key that encrypts the flag of the first browser conversion. */
	public static final String getSharedKeyOfBrowserConversionFirst() {
		// The three browser conversion keys share their first string and differ only in the
		// second.
		return EncryptionUtils.encryptAES128("AnalysisBrowserConversionKey", "First");
	}

	/** Key that encrypts the browser conversion version. */
	public static final String getSharedKeyOfBrowserConversionVersion() {
		return EncryptionUtils.encryptAES128("AnalysisBrowserConversionKey", "Version");
	}

	/** Key that encrypts the advertising id sent with the browser conversion. */
	public static final String getSharedKeyOfBrowserConversionIdfa() {
		return EncryptionUtils.encryptAES128("AnalysisBrowserConversionKey", "Idfa");
	}
}
