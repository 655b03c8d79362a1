/*
 * Maps each server API the SDK calls to three values: the SDK family that owns it, its short code,
 * and its path on the server. A caller picks a URL constant and calls getUrl(), which joins that
 * path to the base URL of whatever environment is current at that moment. Because of this, one
 * constant serves every environment without being rebuilt. The constants hold nothing beyond these
 * three values, and all of them are set when the enum is loaded.
 */
package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;

public class ValdelixApiUrl {
	//api対応表
	public enum URL{
		// reward
		REWARD_RA1_LOGIN                    (SdkType.SDK_REWARD, "RA-1", "/reward/auth/login.php"),
		/**
		 * Codes follow the SDK: R and RA for Reward, L and LA for Recommend, A and D for
		 * Valdelix, AN for Analysis. Each code appears once.
		 */
		REWARD_RA3_LOGIN_CHECK              (SdkType.SDK_REWARD, "RA-3", "/reward/auth/checkLoginStatus.php"),
		/**
		 * Paths are relative and begin with "/" because getUrl() appends them directly to a base
		 * that ends at the host.
		 */
		REWARD_R1_APP_INSTALL               (SdkType.SDK_REWARD, "R-1", "/reward/app/install/regist.php"),
		REWARD_R3_APP_INDEX                 (SdkType.SDK_REWARD, "R-3", "/reward/app/index.php"),
		REWARD_R7_APP_APPLIID_INDEX         (SdkType.SDK_REWARD, "R-7", "/reward/app/appliid/index.php"),
		REWARD_R8_APP_INSTALL_REPORT_REGIST (SdkType.SDK_REWARD, "R-8", "/reward/app/install/report/regist.php"),
		REWARD_R9_APP_INSTALLED_APPLIID_INDEX(SdkType.SDK_REWARD, "R-9", "/reward/app/install/appliid/index.php"),
		REWARD_R10_APP_BANNER_STATUS        (SdkType.SDK_REWARD, "R-10", "/reward/banner/detail.php"),
		REWARD_R11_APP_CHECK_ALL_INSTALLED  (SdkType.SDK_REWARD, "R-11", "/reward/app/checkAllInstall.php"),
		REWARD_R14_APP_GET_DISPLAYINFO      (SdkType.SDK_REWARD, "R-14", "/reward/app/preInfoForDisplay.php"),

		// recommend
		RECOMMEND_LA1_LOGIN                   (SdkType.SDK_RECOMMEND, "LA-1", "/ad/auth/login.php"),
		RECOMMEND_LA2_LOGIN_CHECK             (SdkType.SDK_RECOMMEND, "LA-2", "/ad/auth/checkLoginStatus.php"),
		RECOMMEND_L1_APP_INSTALL              (SdkType.SDK_RECOMMEND, "L-1", "/ad/external/app/install/regist.php"),
		RECOMMEND_L2_APP_INDEX                (SdkType.SDK_RECOMMEND, "L-2", "/ad/external/index.php"),
		RECOMMEND_L3_APP_GET_DETAIL           (SdkType.SDK_RECOMMEND, "L-3", "/ad/external/detail.php"),
		RECOMMEND_L4_APP_GET_BANNER_STATUS    (SdkType.SDK_RECOMMEND, "L-4", "/ad/external/banner/detail.php"),
		RECOMMEND_L5_APP_CLICK_REGIST         (SdkType.SDK_RECOMMEND, "L-5", "/ad/external/click/regist.php"),
		RECOMMEND_L6_APP_START_APP            (SdkType.SDK_RECOMMEND, "L-6", "/ad/external/app/start.php"),
		RECOMMEND_L7_APP_ADID_INDEX           (SdkType.SDK_RECOMMEND, "L-7", "/ad/external/adid/index.php"),
		RECOMMEND_L11_APP_READ_CHECKALLREAD   (SdkType.SDK_RECOMMEND, "L-11", "/ad/external/app/read/checkAllRead.php"),
		RECOMMEND_L12_APP_READ_REGUSTREAD     (SdkType.SDK_RECOMMEND, "L-12", "/ad/external/app/read/regist.php"),
		RECOMMEND_L13_APP_GET_DISPLAYINFO     (SdkType.SDK_RECOMMEND, "L-13", "/ad/external/app/preInfoForDisplay.php"),
		RECOMMEND_L14_APP_DATA_FOR_DISPLAY    (SdkType.SDK_RECOMMEND, "L-14", "/ad/external/app/allAdDataForDisplay.php"),
		RECOMMEND_L15_APP_GET_DISP_TEMPLATE   (SdkType.SDK_RECOMMEND, "L-15", "/ad/external/layout/index.php"),
		RECOMMEND_L16_APP_MOVIE_END           (SdkType.SDK_RECOMMEND, "L-16", "/ad/external/movie/end.php"),

		// init application setting
		APP_A1_APP_INFO                       (SdkType.SDK_VALDELIX, "A-1", "/app/info/index.php"),
		/**
		 * A-1 to A-3 and D-1 all carry SDK_VALDELIX, so getSDKType() alone cannot tell app-setup
		 * calls from destination registration; the code prefix can.
		 */
		APP_A2_APP_SETTING                    (SdkType.SDK_VALDELIX, "A-2", "/app/setting/index.php"),
		APP_A3_APP_EVN_DETAIL                 (SdkType.SDK_VALDELIX, "A-3", "/app/env/detail.php"),

		// valdelix
		DESTINATION_D1_REGIST                 (SdkType.SDK_VALDELIX, "D-1", "/destination/regist.php"),

		// analysis
		ANALYSIS_AN1_REGIST									(SdkType.SDK_ANALYSIS, "AN-1", "/analysis/regist.php"),
		ANALYSIS_AN2_LIST_REGIST						(SdkType.SDK_ANALYSIS, "AN-2", "/analysis/list/regist.php"),
		ANALYSIS_AN3_CLICK_REGIST						(SdkType.SDK_ANALYSIS, "AN-3", "/analysis/click/regist.php"),
		ANALYSIS_AN4_MOVIE_REGIST						(SdkType.SDK_ANALYSIS, "AN-4", "/analysis/movie/regist.php"),

		//browser cookie sync
		ANALYSIS_AN5_BROWSER_URL						(SdkType.SDK_ANALYSIS, "AN-5", "/analysis/app/getSyncUrl.php"),
		/**
		 * Only the last constant ends with a semicolon, which the enum needs before its fields and
		 * constructor; a new endpoint goes above it, followed by a comma.
		 */
		ANALYSIS_AN7_BROWSER_STATUS					(SdkType.SDK_ANALYSIS, "AN-7", "/analysis/app/getSyncStatus.php");


		/**
		 * All three are set once by the constructor and only read afterwards; url holds the bare
		 * path, not a full address.
		 */
		private SdkType sdktype;
		private String apicode;
		private String url;

		/**
		 * Each constant passes family, code and path in that order. Code and path are both
		 * Strings, so swapping them would still compile and would silently mix them up.
		 */
		private URL(SdkType sdktype, String apicode, String url) {
			this.sdktype = sdktype;
			this.apicode = apicode;
			this.url = url;
		}

		/**
		 * apicode を返す。
		 * @return apicode
		 */
		public String getApiCode() {
            // Returns the code exactly as declared, hyphen included, e.g. "R-10" for
            // REWARD_R10_APP_BANNER_STATUS.
            return apicode;
        }

		/**
		 * apicode に対応したSDKタイプ名
		 * @return apiCodeによって一意になる
		 */
		public SdkType getSDKType() {
			return sdktype;
		}

		/**
		 * 現在の接続環境のURLにAPIのパスを付けて返す。
		 * @return APIのURL
		 */
		public String getUrl() {
			return ValdelixSettings.getEnvironment().getURL() + url;
		}
	}
}
