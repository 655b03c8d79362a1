/*
 * Extends ValdelixConsts with values used inside the SDK: version strings, connection and socket
 * timeouts, preference key names, the SdkType families that tag every API endpoint, and status
 * flag enums. Because it inherits from ValdelixConsts, code can also reach the shared enums
 * through this class.
 */
package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.util.EncryptionUtils;

/**
 * 開発用の定数クラス
 */
public class ValdelixConstsForSDK extends ValdelixConsts{
	public static final String SDK_REVISION = "";
	public static final String SDK_VERSION = "2.7.0";

	// CookieのKeyのHashKey
	public static final String SHAKEY = "0A78FEBE1D4E2EC01E98BBD19FBAC492DAEFD8B0949E9120E411C0E9EE9F8C945860C07105FFB90A5AE8CD5310C13C800BFBDD65C2F65076D05B43F923FEC6183D197DB4F1A1AA4D186C05D067F6A8CD401745818217165C43292CE44034CA16A39FAD3184FF463E2787183461C0936EE29974FB57B61F6323F0E56B3E1049D16051E97D1E46F027987BB3B1151AB132";

	// APIにアクセスするときの期限系のもの
	public static final int defaultConnectionTimeout = 6000;
	public static final int defaultSocketTimeout = 6000;

	public static final String ENC_KEY_OPENED = "opened0519";

	// CookieのKey
	public static final String PrefKeyCookie = "cookie0519";
	public static final String PrefKeyUserId = "userid0519";

	/**
	 * Each family pairs a type name with a package name under jp.valdelix.sdk. ValdelixApiUrl tags
	 * its endpoints with these families, and ValdelixNetwork passes SDK_VALDELIX when it reads
	 * preferences.
	 */
	public enum SdkType {
		SDK_UNKNOWN("", "jp.valdelix.sdk"),
		SDK_REWARD("RewordNetwork", "jp.valdelix.sdk.reward"),
		SDK_RECOMMEND("RecommendNetwork", "jp.valdelix.sdk.recommend"),
		SDK_ANALYSIS("AnalysisNetwork", "jp.valdelix.sdk.analysis"),
		SDK_VALDELIX("ValdelixNetwork", "jp.valdelix.sdk.valdelix");

		private String name;
		private String packageName;

		private SdkType(String name, String packageName) {
			this.name = name;
			this.packageName = packageName;
		}
		public String getPackageName() {
			return packageName;
		}

		public String getTypeName() {
			return name;
		}
	}
	
	// ValdelixNetwork用
	public static final String SDK_NAME = SdkType.SDK_VALDELIX.getTypeName();
	/**
	 * Passed, together with "InitFlg", to encryptAES128 to derive a preference key. Changing
	 * either string changes the key, and a flag stored under the old key would then not be found.
	 */
	public static final String initializeFlgEncKey = "InitializedFlg";
	/**
	 * Recomputed on every call rather than cached; ValdelixNetwork.initialize reads the init flag
	 * under this key.
	 */
	public static final String getSharedPrefKeyInitFlg(){
		return EncryptionUtils.encryptAES128(ValdelixConstsForSDK.initializeFlgEncKey, "InitFlg");
	}

	/**
	 * The value 1 matches the literal "1" that ValdelixNetwork.initialize accepts for the init
	 * flag, although that check compares strings and does not use this enum.
	 */
	public enum InitializeFlg {
		REWARD_NETWORK_INITIALIZE_NO(0),
		REWARD_NETWORK_INITIALIZE_YES(1);

		private int value;

		private InitializeFlg(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum CampaignFlg {
		REWARD_NETWORK_IS_NOT_REWARD_DOWNLOAD(-1),
		REWARD_NETWORK_IS_NORMAL_REWARD(0),
		REWARD_NETWORK_IS_CAMPAIGN_REWARD(1);

		private int value;

		private CampaignFlg(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
