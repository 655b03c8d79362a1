/*
 * Parses two JSON payloads, L-14 (ads, ad-type switching, slot status, interstitial specs,
 * location frequency specs, recommend and targeting settings) and L-15 (template and asset files),
 * into static lists that every other method reads. The usual order is AdjsonparseL14 and
 * AdjsonparseL15, then the download methods that fill the cache folder, then loadLotteryData and
 * setInitialized. After that, getOpenAdAreaUrl or the interstitial methods check slot status, draw
 * ads by uniform, rate-weighted or priority-weighted lottery, and write a filled-in "_" copy of a
 * local HTML template. The caller's handler receives a file URL or a movie query. Draw results
 * stay in the ad_type_*_list fields for the report methods, and per-ad display counts and
 * per-location frequency counters are saved daily to shared preferences. All state is static and
 * shared by every caller, with no locking.
 */
package jp.valdelix.sdk.common.adview;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import jp.valdelix.sdk.analysis.AnalysisNetwork;
import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.StorageFileManager;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetworkConsts;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValdelixAdViewOwn {
	/** キャッシュ期限 */
	private static long _cacheExpireTerm = 259200;//3日（秒）
	/** 抽選データの保存キー */
	public static final String LOTTERY_AD_DATA_FOR_KEY = "lotteryaddatakey";
	/** 広告データのキャッシュキー */
	public static final String L14_ADDATA_DISPLAY_FOR_KEY = "responseaddata_L14";
	/** テンプレートデータのキャッシュキー */
	public static final String L15_ADDATA_TEMPLATE_FOR_KEY = "templatedata_L15";

	// 動画広告UI
	public static final String VIDEO_AD_UI_URL_PREFIX = ValdelixSettings.getEnvironment().getURL() + "/img/assets/";
	/**
	 * The UI image paths below are relative to VIDEO_AD_UI_URL_PREFIX. That prefix is computed
	 * once at class load from the environment in effect then, so the environment must be set
	 * before this class is first touched. getVideoParts joins prefix and path for the download URL
	 * and uses the bare path as the local cache path.
	 */
	public static final String VIDEO_AD_UI_URL_BACK_JA = "media_player/back_ja.png";
	public static final String VIDEO_AD_UI_URL_BACK_EN = "media_player/back_en.png";
	/**
	 * Mutable: it starts as the Japanese variant, and getVideoParts switches it,
	 * VIDEO_AD_UI_URL_DL and VIDEO_AD_UI_ERROR_TEXT to English for any locale whose language is
	 * not ja. Nothing in this class switches them back during the process.
	 */
	public static String VIDEO_AD_UI_URL_BACK = VIDEO_AD_UI_URL_BACK_JA;
	public static final String VIDEO_AD_UI_URL_DL_JA = "media_player/dl_ja.png";
	public static final String VIDEO_AD_UI_URL_DL_EN = "media_player/dl_en.png";
	public static String VIDEO_AD_UI_URL_DL = VIDEO_AD_UI_URL_DL_JA;
	public static final String VIDEO_AD_UI_URL_PLAY = "media_player/play.png";
	public static final String VIDEO_AD_UI_URL_STOP = "media_player/stop.png";
	public static final String VIDEO_AD_UI_URL_SOUND_OFF = "media_player/sound_off.png";
	public static final String VIDEO_AD_UI_URL_SOUND_ON = "media_player/sound_on.png";
	public static final String VIDEO_AD_UI_ERROR_TEXT_JA = "通信エラーが発生しました。\n\n\n電波が良いところでお試しください。";
	public static final String VIDEO_AD_UI_ERROR_TEXT_EN = "An error occurred\n\n\nduring video playback.";
	public static String VIDEO_AD_UI_ERROR_TEXT = VIDEO_AD_UI_ERROR_TEXT_JA;

	/** 広告データのレスポンスを保持するリスト */
	private static List<OwnParseList> OwnList = new ArrayList<OwnParseList>();
	/** 広告データを切り替えの情報を保持するリスト */
	private static List<OwnParseAdModel> OwnAdModel = new ArrayList<OwnParseAdModel>();
	/** バナーの実施設定を保持するリスト */
	private static List<OwnParseBannerDisplayStatus> OwnBanner = new ArrayList<OwnParseBannerDisplayStatus>();
	/** インタースティシャル広告の実施設定を保持するリスト */
	private static List<OwnParseSpec> OwnSpec = new ArrayList<OwnParseSpec>();
	/** インタースティシャルの表示頻度を保持するリスト */
	private static List<OwnParseLocationSpec> OwnLocationSpec = new ArrayList<OwnParseLocationSpec>();
	/**
	 * AdjsonparseL14 parses this object in place rather than replacing it. A non-zero use_rate_flg
	 * makes the display paths use rate-weighted drawing instead of uniform or priority drawing.
	 */
	private static OwnParseRecommendInfo OwnRecommend = new OwnParseRecommendInfo();
	/**
	 * Also parsed in place. A targeting flag of 0 makes the display paths skip targeting checks,
	 * and its level rating lists drive getAdDisplayStatus and getExternalAdDisplayStatus.
	 */
	private static OwnParseTargetingInfo OwnTargeting = new OwnParseTargetingInfo();

	/**
	 * These lists hold the results of the most recent draw for each ad type, and each draw clears
	 * its list first. sendAdAreaDisplayData and sendInterstitialDisplayData report from them, so a
	 * report must follow the draw it belongs to, with no other draw in between.
	 */
	private static List<OwnParseList> ad_type_2_list = new ArrayList<OwnParseList>();
	private static List<OwnParseList> ad_type_3_list = new ArrayList<OwnParseList>();
	private static List<OwnParseList> ad_type_5_list = new ArrayList<OwnParseList>();
	/**
	 * Kept index-aligned with ad_type_5_list. Entry i is the last OwnParseSpec whose ad_id_to
	 * equals the ad_id of ad i, or null when none does. The priority lottery and
	 * sendInterstitialDisplayData both rely on this shared index.
	 */
	private static List<OwnParseSpec> ad_type_5_spec = new ArrayList<OwnParseSpec>();
	/**
	 * Filled from L-15. getTemplateFiles downloads every entry, and getTemplateFileName searches
	 * their file names for a template.
	 */
	private static List<OwnParseUrl> OwnUrl = new ArrayList<OwnParseUrl>();

	/**
	 * generateImpressionId replaces this on each CreateTargetURL and getMovieQuery call. The value
	 * written into a template and sent in display reports is therefore the one from the last ad
	 * whose link was built.
	 */
	private static String impression_id = null;

	/** SDKの初期化を判断する */
	private static boolean initialize = false;
	/**
	 * Once-only guards for the two parsers. clearAllData resets both, and AdjsonparseL15 resets
	 * its own on a JSON error so the parse can be retried. initialize is separate: only
	 * setInitialized sets it, and loadLotteryData stops restoring counts once it is true.
	 */
	private static boolean initialize_L14 = false;
	private static boolean initialize_L15 = false;

	/**
	 * Top-level L-14 strings. ad_id goes into click links as ad_id_from, and country_code, NS and
	 * self fill template placeholders. clearAllData does not reset them, so they keep their last
	 * parsed values.
	 */
	private static String ad_id = ""; // L-14から取得
	private static String NS = ""; // L-14から取得
	private static String self = ""; // L-14から取得
	private static String country_code = ""; // L-14から取得
	/**
	 * Holds the cache term in seconds as text. When it is non-empty, Long.valueOf parses it into
	 * _cacheExpireTerm.
	 */
	private static String update_term_format_second = ""; // L-14から取得
	/** 自クラスのインスタンス */
	private static final ValdelixAdViewOwn instance = new ValdelixAdViewOwn();

	/**
	 * L-14 のログ出力の可否
	 */
	private static final boolean _debug_log_out_L14_spec = false;
	private static final boolean _debug_log_out_L14_locationspec = false;
	private static final boolean _debug_log_out_L14_list = false;
	private static final boolean _debug_log_out_L14_admodel = false;
	private static final boolean _debug_log_out_L14_recommendinfo = false;
	private static final boolean _debug_log_out_L14_targetinginfo = false;
	private static final boolean _debug_log_out_L14_banner = false;
	/** L-15 のログ出力の可否 */
	private static final boolean _debug_log_out_L15 = false;

	/**
	 * Private, so only the static instance exists. getInstance returns it even though every member
	 * of the class is static.
	 */
	private ValdelixAdViewOwn() {
	}

	/**
	 * L-14のJSONParse
	 *
	 * @param JSONObject jsonObject JSON
	 * @param ValdelixNetworkHandler handler 結果受け取り
	 */
	public static void AdjsonparseL14(JSONObject jsonObject, final ValdelixNetworkHandler handler) {
		// Parses L-14 into the static lists in one pass and reports through handler. The lists are
		// appended to, never cleared here, so the initialize_L14 guard is what stops a second call
		// from doubling them. On a JSONException, clearAllData empties everything and drops the
		// guard so a later call starts fresh. An item whose own parsejson returns false is skipped
		// silently rather than failing the whole parse.
		if (jsonObject == null) {
			LogUtils.debug("########## Error : parase L-14 jsonObject is null. ##########");
			handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
			return;
		}
		// A repeat call reports success with null instead of the JSON, so handlers must accept
		// null as meaning the payload was already parsed.
		if (initialize_L14) {
			LogUtils.debug("########## parase L-14 jsonObject is parsed. ##########");
			handler.onSuccess(null);
			return;
		}
		// Set before any parsing, so a call that arrives while this one is still running sees the
		// flag and returns early.
		initialize_L14 = true;

		try {
			LogUtils.debug("########## parase L-14 jsonObject start. ##########");

			// L-14他データ
			if (jsonObject.has("ad_id")) {
				ad_id = jsonObject.getString("ad_id");
			}
			if (jsonObject.has("NS")) {
				NS = jsonObject.getString("NS");
			}
			if (jsonObject.has("self")) {
				self = jsonObject.getString("self");
			}
			if (jsonObject.has("country_code")) {
				country_code = jsonObject.getString("country_code");
			}
			if (jsonObject.has("update_term_format_second")) {
				update_term_format_second = jsonObject.getString("update_term_format_second");
			}
			LogUtils.debug("########## parase L-14 update_term_format_second: " + update_term_format_second);
			// キャッシュ期限（秒）を更新
			if (!TextUtils.isEmpty(update_term_format_second)) {
				LogUtils.debug("########## CACHE TERM IN SECOND: " + update_term_format_second);
				// Example: "86400" sets a one-day term. That term applies to the L-14 cache entry
				// stored just below, and to the L-15 entry if it is cached afterwards.
				_cacheExpireTerm = Long.valueOf(update_term_format_second);
				StorageFileManager.setCacheExpireTerm(_cacheExpireTerm);
			}
			// The whole payload is cached before any section is parsed, using the term just set.
			ValdelixCache.setCache(L14_ADDATA_DISPLAY_FOR_KEY, jsonObject, _cacheExpireTerm);

			// リストデータ
			JSONArray JSONOlist = jsonObject.getJSONArray("list");
			// With org.json, getJSONArray throws JSONException for a missing key. An absent
			// section therefore lands in the catch block, which clears all data and reports the
			// exception.
			if (JSONOlist == null) {
				LogUtils.debug("########## Error : parase L-14 jsonObject no list error. ##########");
				handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}
			LogUtils.debug("--------------------- list jsonObject ---------------------");
			// Response order is kept. getOwnParseList, the lottery loops and saveLotteryData all
			// scan OwnList in this order.
			for (int intIdx = 0; intIdx < JSONOlist.length(); intIdx++) {
				OwnParseList ownlist = new OwnParseList();
				if (ownlist.parsejson(JSONOlist.getJSONObject(intIdx))) {
					OwnList.add(ownlist);
				}
			}

			// 広告種別の切り替わりを保持するリスト
			JSONArray JSONlist_m = jsonObject.getJSONArray("ad_model_setting_list");
			if (JSONlist_m == null) {
				LogUtils.debug("########## Error : parase L-14 jsonObject no ad_model_setting_list error. ##########");
				handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}
			LogUtils.debug("--------------------- admodel jsonObject ---------------------");
			for (int intIdx = 0; intIdx < JSONlist_m.length(); intIdx++) {
				OwnParseAdModel ownadmodel = new OwnParseAdModel();
				if (ownadmodel.parsejson(JSONlist_m.getJSONObject(intIdx))) {
					OwnAdModel.add(ownadmodel);
				}
			}

			// インタースティシャル実施Obj
			JSONObject JSONlist_i = jsonObject.getJSONObject("interstitial_spec_list");
			// interstitial_spec_list is an object holding two arrays: ad_display_spec, with one
			// entry per ad, and ad_location_display_spec, with one entry per location.
			if (JSONlist_i == null) {
				LogUtils.debug("########## Error : parase L-14 jsonObject no interstitial_spec_list error. ##########");
				handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}
			LogUtils.debug("--------------------- spec jsonObject ---------------------");
			// インタースティシャルのレスポンスを保持するリスト
			JSONArray JSONlist_spec = JSONlist_i.getJSONArray("ad_display_spec");
			if (JSONlist_spec == null) {
				LogUtils.debug("########## Error : parase L-14 jsonObject no interstitial_spec_list error. ##########");
				handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}
			// Specs are appended unsorted here. LotteryDownloadAdData sorts OwnSpec by priority
			// afterwards, and the lotteries look specs up by ad_id_to, not by position.
			for (int intIdx = 0; intIdx < JSONlist_spec.length(); intIdx++) {
				OwnParseSpec ownspec = new OwnParseSpec();
				if (ownspec.parsejson(JSONlist_spec.getJSONObject(intIdx))) {
					OwnSpec.add(ownspec);
				}
			}

			// インタースティシャル表示頻度
			LogUtils.debug("--------------------- location spec jsonObject ---------------------");
			JSONArray JSONlist_lspec = JSONlist_i.getJSONArray("ad_location_display_spec");
			if (JSONlist_lspec == null) {
				LogUtils.debug("########## Error : parase L-14 jsonObject no ad_location_display_spec error. ##########");
				handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}
			for (int intIdx = 0; intIdx < JSONlist_lspec.length(); intIdx++) {
				OwnParseLocationSpec ownlocationspec = new OwnParseLocationSpec();
				if (ownlocationspec.parsejson(JSONlist_lspec.getJSONObject(intIdx))) {
					OwnLocationSpec.add(ownlocationspec);
				}
			}

			// 抽選方法についての取得(レート OR 重み)
			LogUtils.debug("--------------------- recommend_info jsonObject ---------------------");
			JSONObject JSONlist_recommend = jsonObject.getJSONObject("recommend_info");
			if (JSONlist_recommend == null) {
				LogUtils.debug("########## Error : parase L-14 jsonObject no recommend_info inferror. ##########");
				handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}
			// The boolean result is ignored. If the sub-parse fails, fields read before the
			// failure keep their new values and the rest keep their old ones.
			OwnRecommend.parsejson(JSONlist_recommend);

			LogUtils.debug("--------------------- targeting_info jsonObject ---------------------");
			JSONObject JSONlist_targeting = jsonObject.getJSONObject("targeting_info");
			if (JSONlist_targeting == null) {
				LogUtils.debug("########## Error : parase L-14 jsonObject no targeting_info inferror. ##########");
				handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}
			// The same applies here. A failed targeting parse still lets L-14 report success.
			OwnTargeting.parsejson(JSONlist_targeting);

			// バナーの実施の有無をチェックするリスト
			JSONArray JSONlist_b = jsonObject.getJSONArray("banner_display_status_list");
			if (JSONlist_b == null) {
				LogUtils.debug("########## Error : parase L-14 jsonObject no banner_display_status_list error. ##########");
				handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}
			LogUtils.debug("--------------------- banner jsonObject ---------------------");
			for (int intIdx = 0; intIdx < JSONlist_b.length(); intIdx++) {
				OwnParseBannerDisplayStatus ownbannerdisp = new OwnParseBannerDisplayStatus();
				if (ownbannerdisp.parsejson(JSONlist_b.getJSONObject(intIdx))) {
					OwnBanner.add(ownbannerdisp);
				}
			}

			LogUtils.debug("########## parase L-14 jsonObject end. ##########");

			// Starts background image downloads for published banners and interstitials before the
			// handler hears of success. It does not wait for them, so images may still be missing
			// when the first ad is displayed.
			LotteryDownloadAdData();

			// On a first successful parse the handler receives the same JSON object that was
			// passed in.
			handler.onSuccess(jsonObject);
		} catch (JSONException error) {
			LogUtils.debug("########## Error : parase L-14 jsonObject error. ##########");
			LogUtils.printStackTrace(error);

			// Resets the lists, all three flags and the cache folder so a later call can parse
			// from scratch.
			clearAllData();

			handler.onFailure(error);
		}
	}

	/**
	 * L-15のJSONParse ローカルストレージに取得するURLをリスト化する
	 *
	 * @param JSONObject jsonObject JSON
	 * @param ValdelixNetworkHandler handler 結果受け取り
	 */
	public static void AdjsonparseL15(JSONObject jsonObject, final ValdelixNetworkHandler handler) {
		// Parses L-15 into OwnUrl with the same once-only guard as L-14. On a JSON error it resets
		// only its own guard. Entries appended before the error stay in OwnUrl, and a retry
		// appends again after them.
		LogUtils.debug("########## parase L-15 jsonObject start. ##########");
		if (jsonObject == null) {
			LogUtils.debug("########## Error : parase L-15 jsonObject is null. ##########");
			handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
			return;
		}
		if (initialize_L15) {
			LogUtils.debug("########## parase L-15 jsonObject is parsed. ##########");
			handler.onSuccess(null);
			return;
		}
		initialize_L15 = true;

		// Cached with the current _cacheExpireTerm, so parsing L-14 first lets its
		// update_term_format_second apply here.
		ValdelixCache.setCache(L15_ADDATA_TEMPLATE_FOR_KEY, jsonObject, _cacheExpireTerm);
		try {
			// toString(4) sits inside the try because it can also throw JSONException.
			LogUtils.debug("########## L-15 json : " + jsonObject.toString(4));
			JSONArray JSONlist = jsonObject.getJSONArray("list");
			for (int intIdx = 0; intIdx < JSONlist.length(); intIdx++) {
				OwnParseUrl ownUrl = new OwnParseUrl();
				if (ownUrl.parsejson(JSONlist.getJSONObject(intIdx))) {
					OwnUrl.add(ownUrl);
				}
			}
			LogUtils.debug("########## parase L-15 jsonObject end. ##########");
			handler.onSuccess(jsonObject);
			return;
		} catch (JSONException error) {
			LogUtils.debug("########## Error : parase L-15 jsonObject error. ##########");
			LogUtils.printStackTrace(error);
			handler.onFailure(error);

			initialize_L15 = false; // 初期化フラグfalse
			return;
		}
	}

	/**
	 * ZipFile内のエントリのCRCチェック
	 *
	 * @param File ZipFile
	 * @param String エントリ名
	 */
	public static boolean CRCCheck(File arcFile, String dstFile) throws IOException {
		// Reads the named entry in full through CRC32 and compares the result with the CRC stored
		// in the archive. getCrc returns -1 when the archive records no CRC, and that counts as a
		// pass. The ZipFile is closed in finally even when reading throws, while the IOException
		// itself goes to the caller.
		ZipFile zipFile = new ZipFile(arcFile);
		try {
			ZipEntry entry = zipFile.getEntry(dstFile);
			InputStream stream = zipFile.getInputStream(entry);
			int dwRead = 0;
			byte[] buf = new byte[256];
			CRC32 crc = new CRC32();
			// read returns -1 at the end of the entry. With a 256-byte buffer it never returns 0,
			// so the loop ends only at end of data.
			while ((dwRead = stream.read(buf)) >= 0) {
				crc.update(buf, 0, dwRead);
			}
			stream.close();

			long fctCRC = entry.getCrc();
			if (fctCRC == -1) {
				LogUtils.debug("CRC CHECK OK : expected -1");
				return true;
			}

			if (crc.getValue() != fctCRC) {
				return false;
			}
			return true;
		} finally {
			zipFile.close();
		}
	}

	/**
	 * ターゲットURL作成処理
	 *
	 * @param adData
	 * @param adModel
	 * @param adLocation
	 * @param display_count
	 * @param isList
	 * @return ターゲットURL
	 */
	public static String CreateTargetURL(OwnParseList adData, int adModel, String adLocation, int display_count, boolean isList) {
		generateImpressionId();
		// 表示区分
		String SYSTEM = "ad";

		String URL = "";
		try {
			// Installed apps get the L6 start-app endpoint whether or not isList is set. Apps that
			// are not installed get the L5 click-registration endpoint.
			boolean install = Utils.isInstalledAppli(adData.default_package);
			// ターゲットURL作成
			String target_url_main = "";
			if (install) {
				if (isList) { // リストの場合
					target_url_main += ValdelixApiUrl.URL.RECOMMEND_L6_APP_START_APP.getUrl();
				} else {

					target_url_main += ValdelixApiUrl.URL.RECOMMEND_L6_APP_START_APP.getUrl();
				}
			} else {
				target_url_main += ValdelixApiUrl.URL.RECOMMEND_L5_APP_CLICK_REGIST.getUrl();
			}

			String target_url_sub = ValdelixApiUrl.URL.ANALYSIS_AN3_CLICK_REGIST.getUrl();

			// Values are concatenated raw here and URL-encoded only once, as a whole, when the
			// link is assembled below.
			String target_url_parameter = "";
			target_url_parameter += "&ad_id_from=" + ad_id;
			target_url_parameter += "&ad_id_to=" + adData.ad_id;
			target_url_parameter += "&is_sdk=1";
			target_url_parameter += "&ad_type=" + adData.ad_type;
			target_url_parameter += "&ad_model=" + adModel;
			target_url_parameter += "&system=" + SYSTEM;
			target_url_parameter += "&impression_id=" + impression_id;
			target_url_parameter += "&ad_location=" + adLocation;
			target_url_parameter += "&appli_id_to=" + adData.appli_id;
			String creative_id;
			// creative_id follows the ad type: 2 uses banner_name, 3 uses banner_icon_name, and
			// any other type uses interstitial_banner_name. getJSONData refreshes these names just
			// before it calls here.
			if (adData.ad_type == 2) {
				creative_id = adData.banner_name;
			} else if (adData.ad_type == 3) {
				creative_id = adData.banner_icon_name;
			} else {
				creative_id = adData.interstitial_banner_name;
			}

			target_url_parameter += "&creative_id=" + creative_id;
			target_url_parameter += "&display_number=" + display_count;
			target_url_parameter += "&incentive_type=" + adData.incentive_type;

			if (install) {
				target_url_parameter += "&install_flg=1";
			} else {
				target_url_parameter += "&install_flg=0";
			}
			URL = "valdelix://ext-app:80/send?url=" + URLEncoder.encode(target_url_main, "UTF-8") + "&suburl=" + URLEncoder.encode(target_url_sub, "UTF-8")
					+ URLEncoder.encode(target_url_parameter, "UTF-8");
			LogUtils.debug("Create Link URL : " + URL);
			LogUtils.debug("Create Link MAIN : " + target_url_main);
			LogUtils.debug("Create Link SUB : " + target_url_sub);
			LogUtils.debug("Create Link PARAM : " + target_url_parameter);
		} catch (UnsupportedEncodingException e) {
			LogUtils.debug("########## Error : URL Encord Error. ##########");
			LogUtils.printStackTrace(e);
		}
		return URL;
	}

	/**
	 * 初期化できているかを返す
	 *
	 * @see initialize
	 * @return (boolean) true=初期化済み
	 */
	public static boolean IsInitialize() {
		// Reflects setInitialized. loadLotteryData uses it to skip restoring saved counts once the
		// SDK is marked initialized.
		return initialize;
	}

	/**
	 * バナー・インタースティシャル画像のダウンロード（非同期DL）
	 */
	public static void LotteryDownloadAdData() {

		// インタースティシャル設定を優先度順に並べる
		if (OwnSpec.size() > 1) {
			// Sorts by ascending priority using OwnParseSpecComparator. Nothing here depends on
			// the new order, because the lotteries look specs up by ad_id_to.
			Collections.sort(OwnSpec, new OwnParseSpecComparator());
		}

		// 重複回避用URLリスト
		final List<String> check_banner_urls = new ArrayList<String>();

		// 重複回避用ファイル名リスト
		final List<String> check_banner_names = new ArrayList<String>();

		// バナーのダウンロード
		for (int intIdx = 0; intIdx < OwnList.size(); intIdx++) {
			// Collects each image URL once across all published banner and interstitial ads and
			// skips other types. check_banner_names is filled in step, so entry k is the file name
			// for URL k. Example: when two ads share one banner URL, that URL is added once, under
			// the first ad's file name.
			String[] banner_urls = null;
			String[] banner_names = null;
			if (OwnList.get(intIdx).getAdType() == ValdelixConsts.AdType.BANNER.getType()) {
				if (OwnList.get(intIdx).banner_url_list != null) {
					// Clones are taken so that this pass works on its own arrays.
					banner_urls = OwnList.get(intIdx).banner_url_list.clone();
					banner_names = OwnList.get(intIdx).banner_name_list.clone();
				}
			} else if (OwnList.get(intIdx).getAdType() == ValdelixConsts.AdType.INTERSTITIAL.getType()) {
				if (OwnList.get(intIdx).interstitial_banner_url_list != null) {
					banner_urls = OwnList.get(intIdx).interstitial_banner_url_list.clone();
					banner_names = OwnList.get(intIdx).interstitial_banner_name_list.clone();
				}
			} else {
				continue;
			}
			// banner_names is index-aligned with banner_urls because parsejson derives each name
			// from the URL at the same index.
			if (OwnList.get(intIdx).checkPublication(true) && banner_urls != null) {
				for (int i = 0; i < banner_urls.length; i++) {
					boolean check_flag = false;
					for (int j = 0; j < check_banner_urls.size(); j++) {
						if (check_banner_urls.get(j).equals(banner_urls[i])) {
							check_flag = true;
							break;
						}
					}
					if (check_flag == false) {
						check_banner_urls.add(banner_urls[i]);
						check_banner_names.add(banner_names[i]);
					}
				}
			}
		}

		for (int count = 0; count < check_banner_urls.size(); count++) {
			// ステータス監視はしない
			final StorageFileManager.StorageManagerHandler handler = new StorageFileManager.StorageManagerHandler() {
				@Override
				public void onFinished(String url, String filePath) {
				}

				@Override
				public void onFailed(String url, Exception error) {
					// ダウンロードが失敗
					LogUtils.debug("getFile Failed : " + url);
					LogUtils.printStackTrace(error);
				}
			};
			StorageFileManager.getFile(check_banner_urls.get(count), "res/" + check_banner_names.get(count), handler);
		}
	}

	/**
	 * 広告枠のインタースティシャル表示可否を表示頻度から判定する
	 *
	 * @param adlocation
	 * @return 表示する場合true
	 */
	public static boolean LotteryInterstitial(String adlocation) {
		// Every entry whose location matches calls checkPublication, which advances that entry's
		// frequency counter, but only the last match decides the result. With no matching location
		// the result is false and no counter moves.
		boolean ret = false;
		for (int count = 0; count < OwnLocationSpec.size(); count++) {
			if (OwnLocationSpec.get(count).checkMatchedLocation(adlocation) == true) {
				ret = OwnLocationSpec.get(count).checkPublication();
			}
		}
		return ret;

	}

	/**
	 * SDKで取得したデータすべてを削除する
	 *
	 * @see deleteAllAdFile()
	 */
	public static void RemoveExpiredData() {
		// Identical to clearAllData: it clears the lists, the guards and the whole cache folder.
		clearAllData();
	}

	/**
	 * テンプレートファイルの置換文字を置き換え、先頭に"_"を付けたファイルに保存する
	 *
	 * @param FileName
	 * @param apps
	 * @param Vertical_align
	 * @param adModel
	 * @param adLocation
	 */
	public static void ReplaceTemplateFile(String FileName, String apps, ValdelixConsts.AdVerticalAlign Vertical_align, int adModel, String adLocation) {
		// Reads cache/<FileName> line by line, substitutes the [[...]] placeholders and writes the
		// result to cache/_<FileName>, the file the display paths hand out as a URL. Nothing
		// happens if the file is missing or the path does not end in "html". Read and write errors
		// are only logged, so the caller cannot tell whether the "_" copy is fresh, stale or
		// absent.
		FileInputStream in = null;
		BufferedReader br = null;
		StringBuilder sb = null;
		FileOutputStream out = null;
		OutputStreamWriter writer = null;
		String path = StorageFileManager.getCacheDirPath() + "/" + FileName;
		File fi = new File(path);
		if (fi.exists() && path.endsWith("html")) {
			try {
				in = new FileInputStream(fi);

				br = new BufferedReader(new InputStreamReader(in));
				sb = new StringBuilder();
				String line;

				// readLine drops line endings, so every line is written back with CRLF, including
				// the last one.
				while ((line = br.readLine()) != null) {
					sb.append(line);
					sb.append("\r\n");
				}
				br.close();
				in.close();

				String html = sb.toString();

				// テンプレートのパス交換
				html = html.replaceAll("\\[\\[SDK_PATH\\]\\]", "file://" + StorageFileManager.getCacheDirPath());
				html = html.replaceAll("\\[\\[BASE_URL\\]\\]", ValdelixSettings.getEnvironment().getURL());

				if (apps != null) {
					// 改行コードをエスケープ
					apps = apps.replaceAll("\r\n", "\n");
					// Example: "a\r\nb" first becomes "a\nb" and then the characters a, backslash,
					// n, b. The apps JSON array therefore lands on a single line of the template.
					apps = apps.replaceAll("[\n\r]", "\\\\n");
					// quoteReplacement keeps every "$" and "\" in the JSON literal in the output,
					// including the backslashes just added, instead of letting replaceAll read
					// them as group references or escapes.
					html = html.replaceAll("\\[\\[SDK_APPS\\]\\]", Matcher.quoteReplacement(apps));
				}
				if (Vertical_align != null) {
					// When no alignment is given, the placeholder falls back to 1.
					html = html.replaceAll("\\[\\[VARTICAL_ALIGN\\]\\]", String.valueOf(Vertical_align.getAlign()));
				} else {
					html = html.replaceAll("\\[\\[VARTICAL_ALIGN\\]\\]", String.valueOf(1));
				}

				// Any environment other than the three named below is written as "sandbox".
				String APLN_env = "sandbox";
				if (ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.RELEASE) {
					APLN_env = "release";
				} else if (ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.DEVELOP) {
					APLN_env = "develop";
				} else if (ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.STAGING) {
					APLN_env = "staging";
				}

				html = html.replaceAll("\\[\\[APPLILINK_ENV\\]\\]", APLN_env);
				html = html.replaceAll("\\[\\[COUNTRY_CODE\\]\\]", country_code);
				// impression_id is the one set by the last CreateTargetURL call, which belongs to
				// the last ad built into apps.
				html = html.replaceAll("\\[\\[IMPRESSION_ID\\]\\]", impression_id);
				html = html.replaceAll("\\[\\[NS\\]\\]", NS);
				html = html.replaceAll("\\[\\[AD_MODEL\\]\\]", String.valueOf(adModel));
				html = html.replaceAll("\\[\\[AD_LOCATION\\]\\]", adLocation);
				html = html.replaceAll("\\[\\[SELF\\]\\]", self);

				// 置き換え後のファイルを書き出す
				try {
					// An existing "_" file is deleted first, then rewritten in full with the
					// platform default encoding of OutputStreamWriter.
					path = StorageFileManager.getCacheDirPath() + "/" + "_" + FileName;
					File file = new File(path);
					if (file.exists()) {
						file.delete();
					}
					out = new FileOutputStream(path);
					writer = new OutputStreamWriter(out);
					writer.write(html);
					writer.flush();
					writer.close();
					// Only in debug mode is the written file passed to the media scanner, and its
					// completion callback does nothing.
					if (StorageFileManager.IsDebug()) {
						MediaScannerConnection.scanFile(ValdelixSettings.getContext(), new String[] { path }, null, new MediaScannerConnection.OnScanCompletedListener() {
							@Override
							public void onScanCompleted(String scannedPath, Uri uri) {
							}
						});
					}
					LogUtils.debug("Template size : " + html.length());
					LogUtils.debug("Template Replace ok : " + path);
				} catch (FileNotFoundException e) {
					LogUtils.debug("########## Replace Write Error : File Not Found. ##########");
					LogUtils.printStackTrace(e);
				} catch (IOException e) {
					LogUtils.debug("########## Replace Write Error : File IO Error. ##########");
					LogUtils.printStackTrace(e);
				}

			} catch (FileNotFoundException e) {
				LogUtils.debug("########## Replace Error : File Not Found. ##########");
				LogUtils.printStackTrace(e);
			} catch (IOException e) {
				LogUtils.debug("########## Replace Error : File IO Error. ##########");
				LogUtils.printStackTrace(e);
			} finally {
				// The reader and writer are closed again here so that a failure part way still
				// releases them. Closing an already closed stream has no effect.
				try {
					if (br != null) {
						br.close();
					}
					if (writer != null) {
						writer.close();
					}
				} catch (IOException e) {
					LogUtils.printStackTrace(e);
				}
			}
		}
	}

	/**
	 * ファイルを取得する
	 *
	 * @param url
	 * @param filePath
	 * @param ref
	 */
	public static void checkDownloadData(final String url, final String filePath, final StorageFileManager.StorageManagerHandler ref) {
		// Initializes the storage manager on every call. If no manager instance exists, it reports
		// VALDELIX_UNEXPECTED_ERROR through ref without downloading. Otherwise getFile reports
		// success or failure through ref.
		StorageFileManager.Initialize();
		if (StorageFileManager.getInstance() == null) {
			LogUtils.debug("########## StorageFileManager not Initialize. ##########");
			ref.onFailed(url, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
			return;
		}
		StorageFileManager.getFile(url, filePath, ref);
		return;
	}

	/**
	 * SDKデータをクリアする
	 */
	public static void clearAllData() {
		// Empties the parsed lists, deletes the cache folder, then drops all three flags. The
		// ad_type_*_list draw results, OwnRecommend, OwnTargeting and the L-14 strings are left as
		// they are.
		OwnList.clear();
		OwnAdModel.clear();
		OwnSpec.clear();
		OwnBanner.clear();
		OwnUrl.clear();
		OwnLocationSpec.clear();

		deleteAllAdFile();
		initialize = false;
		initialize_L14 = false;
		initialize_L15 = false;
	}

	public static void clearLotteryData() {
		// Removes the saved lottery counts from the SDK's shared preferences. loadLotteryData
		// calls this when the saved date is not today.
		ValdelixWorks works = new ValdelixWorks();
		works.setSharedPreferences(Utils.getSDKSharedPreferences(RecommendNetworkConsts.sdkType));
		works.delSharedPrefs(LOTTERY_AD_DATA_FOR_KEY);
	}

	/**
	 * SDKのキャッシュフォルダを削除する
	 *
	 * @see StorageFileManager.getCacheDir()
	 */
	public static void deleteAllAdFile() {
		// Deletes the contents of the whole cache folder: templates, images, movies and player
		// parts.
		deletefolder(StorageFileManager.getCacheDir());
	}

	public static void deleteAllResource() {
		// Deletes only the res/ subfolder where banner, interstitial and poster images are stored,
		// by appending "res/" straight onto getCacheDir.
		deletefolder(StorageFileManager.getCacheDir() + "res/");
	}

	/**
	 * 指定したフォルダ以下を削除する
	 *
	 * @param (String) 指定パス
	 * @return (boolean) フォルダが存在した場合true
	 */
	public static boolean deletefolder(String folder) {

		// Deletes everything below folder depth-first but keeps folder itself. listFiles returns
		// null when the path is missing or is not a directory, which yields false. Individual
		// delete failures are ignored, and the log line is written either way.
		File folderobj = new File(folder);
		File[] children = folderobj.listFiles();
		if (children == null) {
			LogUtils.debug("########## error: not exist folder. ##########");
			LogUtils.debug("folder path : " + folder);
			return false;
		}
		// 指定したフォルダ以下を一旦削除
		for (int i = 0; i < children.length; i++) {
			if (children[i].isDirectory()) {
				// 再帰
				deletefolder(children[i].getPath());
				// A directory can only be deleted once it is empty, hence the recursive call
				// first.
				children[i].delete();
			} else if (children[i].isFile()) {
				children[i].delete();
			}
			LogUtils.debug("delfile : " + children[i].getPath());
		}
		return true;
	}

	/**
	 * 指定したフォルダ・ファイルが存在するか。 ローカルストレージのパスを指定する
	 *
	 * @param file
	 * @return (boolean) 存在する場合true
	 */
	public static boolean exists(String file) {
		// Checks the path exactly as given, so callers pass a full path. A missing path is logged
		// together with the path.
		if (new File(file).exists()) {
			return true;
		} else {
			LogUtils.debug("########## file not exist. ##########");
			LogUtils.debug(file);
			return false;
		}
	}

	/**
	 * zip解凍用関数
	 *
	 * @param (String)
	 *            zipFilePath:圧縮ファイルのパス
	 * @param (String)
	 *            dstFilePath:解凍後のファイルの保存先
	 */
	public static boolean extract(String zipFilePath, String dstFile) {
		// Writes only the first entry of the archive to dstFile, whatever that entry is called,
		// then stops. A CRC mismatch is only logged and still returns true, and an archive with no
		// entries also returns true. It returns false when the zip file is absent or an I/O error
		// occurs.
		boolean ret = false;
		if (exists(zipFilePath) == false) {
			return false;
		}
		ZipInputStream zis = null;
		BufferedOutputStream dest = null;
		// エントリを保存するためのクラス
		ZipEntry ze;
		try {
			// zipファイルを読み込むためのクラス
			zis = new ZipInputStream(new FileInputStream(zipFilePath));
			LogUtils.debug("########## extract ZIP file start. ##########");
			LogUtils.debug("Master ZIP File : " + zipFilePath);
			while ((ze = zis.getNextEntry()) != null) {

				LogUtils.debug("ZIP Entry File : " + new File(ze.getName()).getPath());
				// 保存先ファイルからフォルダ名取得
				File dir = new File(dstFile).getParentFile();

				// Parent folders of dstFile are created as needed before the output stream opens.
				if (!dir.exists()) {
					// ディレクトリ作成
					dir.mkdirs();
				}

				dest = new BufferedOutputStream(new FileOutputStream(dstFile));
				int dwRead = 0;
				byte[] buf = new byte[1024];
				CRC32 crc = new CRC32();
				while ((dwRead = zis.read(buf)) != -1) {
					dest.write(buf, 0, dwRead);
					crc.update(buf, 0, dwRead);
				}
				long fctCRC = ze.getCrc();
				if (fctCRC == -1) {
					LogUtils.debug("CRC CHECK OK : expected -1");
				} else {
					if (crc.getValue() != fctCRC) {
						LogUtils.debug("CRC CHECK FAILED");
					} else {
						LogUtils.debug("CRC CHECK OK");
					}
				}
				zis.closeEntry();

				// The input stream is closed and set to null inside the loop so that finally does
				// not close it a second time.
				zis.close();
				zis = null;
				dest.close();
				break;
			}
			ret = true;

			LogUtils.debug("########## extract ZIP file end. ##########");

		} catch (FileNotFoundException e) {
			LogUtils.debug("########## failed ZIP file extract. ##########");
			LogUtils.printStackTrace(e);

		} catch (IOException e) {
			LogUtils.debug("########## failed ZIP file extract. ##########");
			LogUtils.printStackTrace(e);
		} finally {
			// A close failure here changes the result to false even after a complete write.
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					ret = false;
					LogUtils.debug("########## failed ZIP file extract. ##########");
					LogUtils.printStackTrace(e);
				}
			}
			if (dest != null) {
				try {
					dest.close();
				} catch (IOException e) {
					LogUtils.printStackTrace(e);
				}
			}
		}
		return ret;
	}

	/**
	 * zip内の指定ファイルの解凍用関数
	 *
	 * @param (String)
	 *            zipFilePath:圧縮ファイルのパス
	 * @param (String)
	 *            Filename:解凍するファイル名
	 * @param (String)
	 *            dstFilePath:解凍後のファイルの保存先
	 */
	public static boolean extractFile(String zipFilePath, String Filename, String dstFile) {
		// Works like extract, but scans for the entry whose last path segment equals Filename, so
		// "a/b/tpl.html" matches "tpl.html". It writes only that entry and returns true, and
		// returns false if no entry matches.
		boolean ret = false;
		if (exists(zipFilePath) == false) {
			return false;
		}
		ZipInputStream zis = null;
		BufferedOutputStream dest = null;
		// エントリを保存するためのクラス
		ZipEntry ze;
		try {
			// zipファイルを読み込むためのクラス
			zis = new ZipInputStream(new FileInputStream(zipFilePath));
			LogUtils.debug("########## extract ZIP file start. ##########");
			LogUtils.debug("Master ZIP File : " + zipFilePath);
			while ((ze = zis.getNextEntry()) != null) {

				File Entryfn = new File(ze.getName());

				// Only the last path segment is compared, so folder names inside the archive never
				// affect the match.
				if (Entryfn.getName().equals(Filename) == true) {

					// 保存先ファイルからフォルダ名取得
					File dir = new File(dstFile).getParentFile();

					if (!dir.exists()) {
						// ディレクトリ作成
						dir.mkdirs();
					}

					dest = new BufferedOutputStream(new FileOutputStream(dstFile));
					int dwRead = 0;
					byte[] buf = new byte[1024];
					CRC32 crc = new CRC32();
					while ((dwRead = zis.read(buf)) != -1) {
						dest.write(buf, 0, dwRead);
						crc.update(buf, 0, dwRead);
					}
					long fctCRC = ze.getCrc();
					if (fctCRC == -1) {
						LogUtils.debug("CRC CHECK OK : expected -1");
					} else {
						if (crc.getValue() != fctCRC) {
							LogUtils.debug("CRC CHECK FAILED");
						} else {
							LogUtils.debug("CRC CHECK OK");
						}
					}
					zis.closeEntry();

					zis.close();
					zis = null;
					dest.close();
					ret = true;
					break;
				}
				// Non-matching entries are closed unread, which moves the stream on to the next
				// entry.
				zis.closeEntry();

			}

			LogUtils.debug("########## extract ZIP file end. ##########");

		} catch (FileNotFoundException e) {
			LogUtils.debug("########## failed ZIP file extract. ##########");
			LogUtils.printStackTrace(e);

		} catch (IOException e) {
			LogUtils.debug("########## failed ZIP file extract. ##########");
			LogUtils.printStackTrace(e);
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					ret = false;
					LogUtils.debug("########## failed ZIP file extract. ##########");
					LogUtils.printStackTrace(e);
				}
			}
			if (dest != null) {
				try {
					dest.close();
				} catch (IOException e) {
					LogUtils.printStackTrace(e);
				}
			}
		}
		return ret;
	}

	/**
	 * Every link build and movie query calls this, so each ad gets its own impression ID.
	 */
	public static void generateImpressionId() {
		impression_id = Utils.getImpressionId();
	}

	/**
	 * ターゲティング結果による広告表示判定
	 *
	 * @param (int)
	 *            AdType
	 * @return (boolean) 表示する場合true
	 */
	public static boolean getAdDisplayStatus(int AdType) {
		// ターゲティング結果
		int find_flg = OwnTargeting.getFindFlg();
		// Returns false when targeting found no category, when display is off, or when no level
		// rating exists for AdType. Otherwise it draws from 0 to 10000 inclusive and shows the ad
		// when the draw is at most rate*100, so rate acts as a percentage. Example: rate 25.0
		// gives a threshold of 2500, hit by 2501 of 10001 outcomes, about 25 percent.
		if (find_flg == 0) {
			return false;
		}
		int display_flg = OwnTargeting.getDisplayFlg();
		if (display_flg == 0) {
			return false;
		}
		// レート判定
		double rate = Double.NaN;
		// The first rating for the type wins. A rate that optDouble read as NaN also ends in false
		// through the check below.
		List<OwnParseLevelRating> OwnRatingList = OwnTargeting.getOwnLevelRatingList();
		for (int intIdx = 0; intIdx < OwnRatingList.size(); intIdx++) {
			if (OwnRatingList.get(intIdx).getAdType() == AdType) {
				rate = OwnRatingList.get(intIdx).getRate();
				break;
			}
		}
		if (Double.isNaN(rate)) {
			return false;
		}
		// ランダム取得
		int ret = 0;
		int intMin = 0;
		int intMax = 10000;
		Random rnd = new Random();
		// nextInt(10001) yields 0 to 10000. The (int) cast truncates the threshold, so a rate of
		// 12.345 gives 1234.
		ret = intMin + rnd.nextInt(intMax + 1 - intMin);
		if (ret <= (int) (rate * 100)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 広告種別取得 L-14 広告種別切替リストより広告種別を取得
	 *
	 * @param ad_model
	 * @param ad_model_location
	 * @return (int)
	 */
	public static int getAdType(int ad_model, String ad_model_location) {
		// Scans every switching entry and keeps the last one that matches both ad model and
		// location, so later entries override earlier ones. A result of 0 means no ad. getAdtype
		// returns -1 for non-matches, and those never overwrite the result.
		int ret = 0; // 広告を表示しない
		for (int intIdx = 0; intIdx < OwnAdModel.size(); intIdx++) {
			int tmp = OwnAdModel.get(intIdx).getAdtype(ad_model, ad_model_location);
			if (tmp != -1) {
				ret = tmp;
			}
		}
		return ret;
	}

	/**
	 * バナー広告表示状態チェック
	 *
	 * @param (int)
	 *            ad_model
	 * @return (int) 0=表示しない
	 */
	public static int getBannerDisplayStatus(int ad_model) {
		// Returns the status of the last entry for ad_model, or 0 when none exists. Callers treat
		// 0 as a hidden slot.
		int ret = 0;
		for (int intIdx = 0; intIdx < OwnBanner.size(); intIdx++) {
			if (OwnBanner.get(intIdx).getAdMode() == ad_model) {
				ret = OwnBanner.get(intIdx).getAdStatus(ad_model);
			}
		}
		return ret;
	}

	/**
	 * 外部広告表示判定
	 *
	 * @return (int) ExternalAdDisplayFlgの値
	 */
	public static int getExternalAdDisplayStatus() {
		// ターゲティング結果
		int find_flg = OwnTargeting.getOwnExternalAd().getFindFlg();
		// Applies the same check as getAdDisplayStatus to the external_ad block, but uses the
		// rating whose ad type is 9 and returns ExternalAdDisplayFlg values instead of a boolean.
		if (find_flg == 0) {
			return ValdelixConsts.ExternalAdDisplayFlg.EXTERNAL_DISPLAY_OFF.getValue();
		}
		int display_flg = OwnTargeting.getOwnExternalAd().getDisplayFlg();
		if (display_flg == 0) {
			return ValdelixConsts.ExternalAdDisplayFlg.EXTERNAL_DISPLAY_OFF.getValue();
		}
		// レート判定
		double rate = Double.NaN;
		List<OwnParseLevelRating> OwnRatingList = OwnTargeting.getOwnExternalAd().getOwnLevelRatingList();
		for (int intIdx = 0; intIdx < OwnRatingList.size(); intIdx++) {
			if (OwnRatingList.get(intIdx).getAdType() == 9) {
				rate = OwnRatingList.get(intIdx).getRate();
				break;
			}
		}
		if (Double.isNaN(rate)) {
			return ValdelixConsts.ExternalAdDisplayFlg.EXTERNAL_DISPLAY_OFF.getValue();
		}
		// ランダム取得
		int ret = 0;
		int intMin = 0;
		int intMax = 10000;
		Random rnd = new Random();
		ret = intMin + rnd.nextInt(intMax + 1 - intMin);
		if (ret <= (int) (rate * 100)) {
			return ValdelixConsts.ExternalAdDisplayFlg.EXTERNAL_DISPLAY_ON.getValue();
		} else {
			return ValdelixConsts.ExternalAdDisplayFlg.EXTERNAL_DISPLAY_OFF.getValue();
		}
	}

	public static ValdelixAdViewOwn getInstance() {
		return instance;
	}

	/**
	 * 抽選実行
	 *
	 * @param ad_type 広告種別
	 * @param rate_use_flag falseの場合はターゲティング表示フラグの立ったバナーのみ対象
	 * @return (List<OwnParseList>) OwnParseList
	 */
	public static List<OwnParseList> getLotteryAdData(int ad_type, boolean rate_use_flag) {

		// 最終抽選対象リスト
		List<OwnParseList> ret_AdList = new ArrayList<OwnParseList>();
		// 抽選対象リスト
		List<OwnParseList> lottery_data = new ArrayList<OwnParseList>();

		// 抽選の数
		int lottery_count = 0;

		// ad_typeで抽選リスト対象を作成
		if ((ad_type != 2) && (ad_type != 3) && (ad_type != 5) && (ad_type != 1) && (ad_type != 4)) {
			// Uniform random draw among ads of ad_type that are inside their publication window.
			// With rate_use_flag false, only banners whose targeting display flag is 1 qualify, so
			// any other type gets no candidates and null. Type 2 returns one ad and type 3 up to
			// four distinct ads. Types 1, 4 and 5 draw nothing against a required count of 4 and
			// return null, as do unknown types and an empty candidate list.
			LogUtils.debug("########## Error : Not Match ad_type " + "");
			return null;
		}
		for (int intIdx = 0; intIdx < OwnList.size(); intIdx++) {
			if (OwnList.get(intIdx).checkPublication(true) && OwnList.get(intIdx).getAdType() == ad_type) {
				if (rate_use_flag) {
					lottery_data.add(OwnList.get(intIdx));
				} else if ((ad_type == ValdelixConsts.AdType.BANNER.getType()) && (OwnList.get(intIdx)._targeting_disp_flg == 1)) {
					// バナーフラグが立っている場合処理
					lottery_data.add(OwnList.get(intIdx));
				}
			}
		}
		if (lottery_data.size() <= 0) {
			LogUtils.debug("########## Error : Not Match ad_type list num : ad_type = " + ad_type);
			LogUtils.debug("########## Error : Not Match ad_type list num : num = " + lottery_data.size());
			return null;
		}

		Random rnd = new Random();
		int idxcout = 0;
		if (ad_type == 2) {
			// バナー
			ad_type_2_list.clear();
			// Draws one index uniformly. Every candidate already has this ad type, and the loop is
			// capped at 1000 tries.
			for (int i = 0;; i++) {
				idxcout = rnd.nextInt(lottery_data.size());
				LogUtils.debug("########## idxcout:= " + idxcout);
				if (lottery_data.get(idxcout).getAdType() == ad_type) {
					ret_AdList.add(lottery_data.get(idxcout));
					ad_type_2_list.add(lottery_data.get(idxcout));
					lottery_count = 1;
					break;
				}
				if (i + 1 >= 1000) {
					lottery_count = 1;
					break;
				}
			}

		} else if (ad_type == 3) {
			// アイコン
			if (lottery_data.size() < 4) {
				// Example: 2 candidates give a count of 2, and 7 candidates give 4.
				lottery_count = lottery_data.size();
			} else {
				lottery_count = 4;
			}
			ad_type_3_list.clear();
			for (int lc = 0; lottery_count > ret_AdList.size(); lc++) {
				idxcout = rnd.nextInt(lottery_data.size());
				if (lottery_data.get(idxcout).getAdType() == ad_type) {
					boolean f = true;
					for (int intIdx = 0; intIdx < ret_AdList.size(); intIdx++) {
						// Duplicates are detected by ad_id, so two entries for the same ad are
						// never both drawn.
						if (ret_AdList.get(intIdx).getAdId() == lottery_data.get(idxcout).getAdId()) {
							f = false;
						}
					}

					if (f) {
						ret_AdList.add(lottery_data.get(idxcout));
						ad_type_3_list.add(lottery_data.get(idxcout));
					}
				}
				// 試行回数内に抽選数を満たせない場合
				if (ret_AdList.size() < lottery_count && lc + 1 >= 1000) {
					ret_AdList.clear();
					ad_type_3_list.clear();
					for (int intIdx = 0; intIdx < lottery_data.size(); intIdx++) {
						if (intIdx < lottery_count) {
							ret_AdList.add(lottery_data.get(intIdx));
							ad_type_3_list.add(lottery_data.get(intIdx));
						}
					}
					break;
				}
			}

		} else {
			lottery_count = 4;
		}

		// 抽選数を満たす
		if (ret_AdList.size() < lottery_count) {
			// For types 2 and 3 the count is met whenever any candidate existed. This check
			// rejects the types that drew nothing.
			LogUtils.debug("########## Error : Lottery Count Over ");
			return null;
		}
		return ret_AdList;
	}

	public static int getLotteryInterstitialAdData(int lottery_type) {
		// Priority-weighted draw among published type-5 ads. It returns the index into
		// ad_type_5_list and bumps the chosen ad's display count. It returns -1 when there is no
		// candidate or every candidate's priority sums to 0. The caller reads the winner from
		// ad_type_5_list and its spec from ad_type_5_spec at that index.
		ad_type_5_list.clear();
		ad_type_5_spec.clear();
		// 最終抽選対象リスト
		List<OwnParseList> ret_AdList = new ArrayList<OwnParseList>();
		// データをチェックする
		for (int pos = 0; pos < OwnList.size(); pos++) {
			if (OwnList.get(pos).getAdType() == 5 && OwnList.get(pos).checkPublication(true)) {
				// targetdisp becomes 1 only if a matching spec is under its display caps and
				// allows showing to users who have the app installed. Each matching spec also
				// copies its priority onto the ad.
				int targetdisp = 0;
				for (int specpos = 0; specpos < OwnSpec.size(); specpos++) {
					if (OwnList.get(pos).getAdId() == OwnSpec.get(specpos).ad_id_to) {
						OwnList.get(pos).setPriority(OwnSpec.get(specpos).priority);
						// 広告表示回数が上限に達している場合
						if (OwnSpec.get(specpos).checkPublication(OwnList.get(pos).getDisplayCnt()) == false) {
							LogUtils.debug("Max Display Count Over");
						} else {
							if (OwnSpec.get(specpos).getDisplayFlg() != 0) {
								LogUtils.debug("installed Display");
								targetdisp = 1;
							}
						}
					}
				}
				// An ad whose app is not installed is a candidate regardless of its spec's caps,
				// while an installed one needs targetdisp. In both cases ad_type_5_spec receives
				// the last spec with a matching ad_id_to, or null.
				if (!OwnList.get(pos).checkInstall()) {
					ret_AdList.add(OwnList.get(pos));
					ad_type_5_list.add(OwnList.get(pos));
					OwnParseSpec wk = null;
					for (int specpos = 0; specpos < OwnSpec.size(); specpos++) {
						if (OwnList.get(pos).getAdId() == OwnSpec.get(specpos).ad_id_to) {
							wk = OwnSpec.get(specpos);
						}
					}
					ad_type_5_spec.add(wk);

				} else {
					if (targetdisp == 1) {
						ret_AdList.add(OwnList.get(pos));
						ad_type_5_list.add(OwnList.get(pos));
						OwnParseSpec wk = null;
						for (int specpos = 0; specpos < OwnSpec.size(); specpos++) {
							if (OwnList.get(pos).getAdId() == OwnSpec.get(specpos).ad_id_to) {
								wk = OwnSpec.get(specpos);
							}
						}
						ad_type_5_spec.add(wk);
					}
				}

			}
		}

		int retPos = 0;
		if (ret_AdList.size() > 0) { // 優先度の重みで抽選する

			// Turns the priorities into running totals so that ad i covers [total minus its own
			// priority, total]. Example: priorities 3, 5 and 2 give totals 3, 8 and 10, and hit
			// comes from nextInt(10). A hit of 4 falls only in [3, 8], so index 1 is chosen. On a
			// shared border such as 3, the later index wins because the loop keeps the last match.
			int max = 0;
			for (int up = 0; up < ad_type_5_list.size(); up++) {
				if (ad_type_5_spec.get(up) != null) {
					max += ad_type_5_spec.get(up).priority;
				}
				// Overwrites the ad's priority field with the running total. An ad without a spec
				// gets the total so far and covers only that single point.
				ad_type_5_list.get(up).setPriority(max);
			}
			if (max <= 0) {
				return -1;
			}
			Random rnd = new Random();
			int hit = rnd.nextInt(max);

			for (int i = 0; i < ad_type_5_list.size(); i++) {
				int max_p = ad_type_5_list.get(i).getPriority();
				int min_p = max_p;
				if (ad_type_5_spec.get(i) != null) {
					min_p = max_p - ad_type_5_spec.get(i).priority;
				}
				if (min_p <= hit && max_p >= hit) {
					retPos = i;
				}
			}
			// These clamps keep retPos inside both lists. Both lists received the same entries, so
			// they are the same size.
			if (retPos >= ad_type_5_list.size()) {
				retPos = ad_type_5_list.size() - 1;
			}
			if (retPos >= ret_AdList.size()) {
				retPos = ret_AdList.size() - 1;
			}
			// Counts are matched by ad_id, so every OwnList entry sharing that ID is incremented.
			for (int pos = 0; pos < OwnList.size(); pos++) {
				if (OwnList.get(pos).getAdId() == ad_type_5_list.get(retPos).getAdId()) {
					OwnList.get(pos).UpdateDisplayCnt();

				}
			}
			return retPos;
		} else {
			return -1;
		}
	}

	/**
	 * ad_locationに一致する表示頻度設定を取得
	 *
	 * @param ad_location
	 * @return OwnParseLocationSpec
	 */
	public static OwnParseLocationSpec getLotteryLinterstitialData(String ad_location) {
		// データをチェックする
		for (int pos = 0; pos < OwnLocationSpec.size(); pos++) {
			// Returns the first location spec whose location equals ad_location, or null. Unlike
			// LotteryInterstitial it leaves the frequency counters untouched.
			if (OwnLocationSpec.get(pos).checkMatchedLocation(ad_location) == true) {
				return OwnLocationSpec.get(pos);
			}
		}
		return null;
	}

	/**
	 * 加重処理による抽選
	 *
	 * @param ad_type 広告種別
	 * @return List<OwnParseList>
	 */
	public static List<OwnParseList> getLotteryRateAdData(int ad_type) {

		// 最終抽選対象リスト
		List<OwnParseList> ret_AdList = new ArrayList<OwnParseList>();
		// 抽選対象リスト
		List<OwnParseList> lottery_data = new ArrayList<OwnParseList>();

		// 抽選の数
		int lottery_count = 1;
		// 試行回数
		int lottery_try = 0;

		// ad_typeで抽選リスト対象を作成
		if ((ad_type != 2) && (ad_type != 3) && (ad_type != 5) && (ad_type != 1) && (ad_type != 4)) {
			// Rate-weighted draw, where each weight is (int)(rate*100), so rates 0.5 and 1.5 give
			// 50 and 150. Type 2 returns one ad. Type 5 returns one ad and also puts it and its
			// spec at index 0 of ad_type_5_list and ad_type_5_spec. Type 3 returns up to four ads,
			// removing each winner and re-weighting the rest. Types 1 and 4 return null, as do
			// runs that reach 1000 tries.
			LogUtils.debug("########## Error : Not Match ad_type " + "");
			return null;
		}
		for (int intIdx = 0; intIdx < OwnList.size(); intIdx++) {
			if (OwnList.get(intIdx).checkPublication(true) && OwnList.get(intIdx).getAdType() == ad_type) {
				lottery_data.add(OwnList.get(intIdx));
			}
		}
		if (lottery_data.size() <= 0) {
			LogUtils.debug("########## Error : Not Match ad_type list num : ad_type = " + ad_type);
			LogUtils.debug("########## Error : Not Match ad_type list num : num = " + lottery_data.size());
			return null;

		}

		// Total weight of all candidates. A total of 0 or less makes every index draw return -1.
		int rate_max = 0;
		for (int intIdx = 0; intIdx < lottery_data.size(); intIdx++) {
			rate_max += (int) ((lottery_data.get(intIdx).getRate()) * 100);
		}
		Random rnd = new Random();

		if (ad_type == 2) {
			// バナー
			ad_type_2_list.clear();
			// With non-negative weights, -1 comes only from a zero total. This loop therefore
			// either succeeds on its first pass or uses up its 1000 tries and leads to null.
			do {
				int idx = getLotteryRateAdDataIndex(lottery_data, rnd, rate_max);
				LogUtils.debug("########## c" + idx);
				if (idx >= 0) {
					ret_AdList.add(lottery_data.get(idx));
					ad_type_2_list.add(lottery_data.get(idx));
					break;
				}
			} while (++lottery_try < 1000);

		} else if (ad_type == 5) {
			// インタースティシャル
			ad_type_5_list.clear();
			ad_type_5_spec.clear();
			do {
				int idx = getLotteryRateAdDataIndex(lottery_data, rnd, rate_max);
				if (idx >= 0) {
					ret_AdList.add(lottery_data.get(idx));
					ad_type_5_list.add(lottery_data.get(idx));
					OwnParseSpec wk = null;
					for (int specpos = 0; specpos < OwnSpec.size(); specpos++) {
						// The list was just cleared, so index 0 holds the ad drawn on this pass.
						if (ad_type_5_list.get(0).getAdId() == OwnSpec.get(specpos).ad_id_to) {
							wk = OwnSpec.get(specpos);
						}
					}
					ad_type_5_spec.add(wk);
					break;
				}
			} while (++lottery_try < 1000);

		} else if (ad_type == 3) {
			// アイコン
			if (lottery_data.size() < 4) {
				lottery_count = lottery_data.size();
			} else {
				lottery_count = 4;
			}
			ad_type_3_list.clear();
			while (true) {
				// Each draw comes from the shrinking list, so the same entry never repeats. The
				// ad_id check still rejects a second entry for an ad that was already drawn.
				int idx = getLotteryRateAdDataIndex(lottery_data, rnd, rate_max);
				if (idx < 0) {
					// 抽選できない場合も試行回数に数える
					if (++lottery_try >= 1000) {
						break;
					}
					continue;
				}
				boolean f = true;
				for (int intIdx = 0; intIdx < ret_AdList.size(); intIdx++) {
					if (ret_AdList.get(intIdx).getAdId() == lottery_data.get(idx).getAdId()) {
						f = false;
					}
				}

				if (f) {
					ret_AdList.add(lottery_data.get(idx));
					ad_type_3_list.add(lottery_data.get(idx));
				}

				// Example: four ads weighted 50, 150, 100 and 0 need a count of 4. After three
				// wins only the zero-weight ad remains, the total drops to 0, the loop stops with
				// 3 ads and null is returned.
				if (ret_AdList.size() >= lottery_count || ++lottery_try >= 1000) {
					break;
				}
				// 当選した広告を除いてレートを再計算
				lottery_data.remove(idx);

				rate_max = 0;
				for (int intIdx = 0; intIdx < lottery_data.size(); intIdx++) {
					rate_max += (int) ((lottery_data.get(intIdx).getRate()) * 100);
				}
				if (rate_max <= 0) {
					break;
				}
			}
		} else {
			lottery_count = 4;
		}

		// 抽選数を満たす
		if (lottery_try < 1000 && ret_AdList.size() >= lottery_count) {
			// Every loop stops before counting its winning try, so lottery_try reaches 1000 only
			// when a loop gave up.
			return ret_AdList;
		}
		LogUtils.debug("########## Error : Lottery Count Over ");
		return null;
	}

	/**
	 * レートの重みでインデックスを抽選する
	 *
	 * @param lottery_data
	 * @param rnd
	 * @param rate_max レートの合計
	 * @return idx :インデックス（抽選できない場合-1）
	 */
	private static int getLotteryRateAdDataIndex(List<OwnParseList> lottery_data, Random rnd, int rate_max) {
		// Cumulative pick. With weights 50 and 150 and hit from nextInt(200), hits 0 to 49 give
		// index 0 and hits 50 to 199 give index 1. It returns -1 for a non-positive total, or if
		// the running sum never exceeds hit.
		if (rate_max <= 0) {
			return -1;
		}
		int hit = rnd.nextInt(rate_max);

		int rate_sum = 0;
		for (int intIdx = 0; intIdx < lottery_data.size(); intIdx++) {
			rate_sum += (int) ((lottery_data.get(intIdx).getRate()) * 100);

			LogUtils.debug("########## a" + rate_sum);
			if (rate_sum > hit) {
				LogUtils.debug("########## b " + hit);
				return intIdx;
			}
		}
		return -1;
	}

	public static void getMovieDatas() {

		// Queues a download for each distinct movie URL of the published type-5 ads, saved under
		// movie/<last path segment>. A null set means there are none. Any exception stops the loop
		// and is only logged.
		HashSet<String> movieUrls = getMovieUrlList();
		try {

			if (movieUrls == null) {
				LogUtils.debug("########## Error : movieUrls is null. ##########");
				return;
			}

			Iterator<String> movieUrlitr = movieUrls.iterator();

			while (movieUrlitr.hasNext()) {

				String itr = movieUrlitr.next();
				// Example: a URL ending in "/clip.mp4" is stored at movie/clip.mp4 with the file
				// name clip.mp4.
				OwnParseUrl wk = new OwnParseUrl("movie/" + itr.substring(itr.lastIndexOf("/") + 1), itr.substring(itr.lastIndexOf("/") + 1), itr);
				getTemplateFile(wk);
			}

		} catch (Exception e) {
			LogUtils.debug("########## Error : getMovieData error. ##########");
			LogUtils.printStackTrace(e);
		}
	}

	/**
	 * 動画詳細表示用のクエリを返す(内部用)
	 *
	 * @param adLocation
	 * @param adModel
	 * @param index the drawn ad's place in ad_type_5_list
	 * @return クエリ
	 */
	public static String getMovieQuery(String adLocation, int adModel, int index) {

		// Appends impression, model, location, a randomly picked interstitial creative name,
		// display number 1 and the install flag to the movie query of ad index. index must come
		// from the draw that filled ad_type_5_list. A fresh impression ID is generated first.
		generateImpressionId();

		return ad_type_5_list.get(index).getMovieUrlWithQuery() + "&impression_id=" + impression_id + "&ad_model=" + String.valueOf(adModel) + "&ad_location=" + adLocation
				+ "&creative_id=" + ad_type_5_list.get(index).getInterstitialBannerName() + "&display_number=" + String.valueOf(1) + "&install_flg="
				+ String.valueOf(ad_type_5_list.get(index).checkInstall() ? 1 : 0);

	}

	public static HashSet<String> getMovieUrlList() {
		// A set is used, so ads sharing a movie URL give one download. An empty result is turned
		// into null, and callers test for that.
		HashSet<String> movieUrls = new HashSet<String>();

		for (int intIdx = 0; intIdx < OwnList.size(); intIdx++) {
			if (OwnList.get(intIdx).checkPublication(true) && OwnList.get(intIdx).getAdType() == 5) {
				String url = OwnList.get(intIdx).getMovieUrl();
				if (url != null) {
					movieUrls.add(url);
				}
			}
		}
		if (movieUrls.size() <= 0) {
			LogUtils.debug("########## Error : Not Match ad_type list num : num = " + movieUrls.size());
			movieUrls = null;
		}
		return movieUrls;
	}

	/**
	 * 広告枠表示用のURLをハンドラに返す(内部用)
	 *
	 * @param adModel
	 * @param adLocation
	 * @param Vertical_align
	 * @param handler
	 */
	public static void getOpenAdAreaUrl(int adModel, String adLocation, final ValdelixConsts.AdVerticalAlign Vertical_align, final ValdelixNetworkHandler handler) {

		// 該当広告枠の表示ステータスを調べる
		int bdp_status = getBannerDisplayStatus(adModel);
		if (bdp_status == 0) {
			LogUtils.debug("########## Error : Not Match BannerDisplay Status. ad_model = " + adModel);
			handler.onSuccess("");
			return;
		}
		// 広告枠の広告種別を調べる
		int ad_type = getAdType(adModel, adLocation);
		if (ad_type == 0) {
			LogUtils.debug("########## Error : Not Match ad_type. ad_model = " + adModel);
			handler.onSuccess("");
			return;
		}
		// 抽選する
		List<OwnParseList> ns_model_OwnList;
		// With targeting off, any published ad of the type qualifies. With targeting on, a passing
		// rate check combined with use_rate_flg gives a rate-weighted draw. Otherwise the draw is
		// uniform, and a failed rate check limits it to banners with targeting_disp_flg 1.
		if (OwnTargeting.getTargetingFlg() == 0) {
			LogUtils.debug("########## Invalid Targeting Flg ");
			// バナーフラグは参照しない
			ns_model_OwnList = getLotteryAdData(ad_type, true);
		} else {
			// ターゲティング判定
			boolean display = getAdDisplayStatus(ad_type);
			if (display && OwnRecommend.getUseRateFlg() != 0) {
				// レートによる抽選
				ns_model_OwnList = getLotteryRateAdData(ad_type);
			} else {
				ns_model_OwnList = getLotteryAdData(ad_type, display);
			}
		}
		if (ns_model_OwnList == null) {
			LogUtils.debug("########## Error : Not Match ad_type to list. ad_model = " + adModel);
			handler.onSuccess("");
			return;
		}
		// テンプレートファイルを探す
		String Filename = getTemplateFileName(ad_type);

		// display_number counts from 1 in draw order. Each getJSONData call also builds that ad's
		// click link, which generates a new impression ID.
		String apps = "[";
		for (int count = 0; count < ns_model_OwnList.size(); count++) {
			if (count >= 1) {
				apps += "," + ns_model_OwnList.get(count).getJSONData(adModel, adLocation, count + 1, true);
			} else {
				apps += ns_model_OwnList.get(count).getJSONData(adModel, adLocation, count + 1, true);
			}
		}
		apps += "]";
		ReplaceTemplateFile(Filename, apps, Vertical_align, adModel, adLocation);
		handler.onSuccess("file://" + StorageFileManager.getCacheDirPath() + "/_" + Filename);

		// Reports ad_type_2_list or ad_type_3_list, which the draw just filled. Any type other
		// than 2 or 3 is returned from without a report.
		sendAdAreaDisplayData(ad_type, adModel, adLocation);

		saveLotteryData();

	}

	public static OwnParseList getOwnParseList(String appID) {
		// Looks ads up by appli_id, and a null or empty ID gives null. Among the matches, the
		// first with primary_flg wins, otherwise the last match. Example: A, B(primary), C give B,
		// while A, C give C.
		if (TextUtils.isEmpty(appID)) {
			return null;
		}

		OwnParseList owl = null;
		List<OwnParseList> OwnListTemp = new ArrayList<OwnParseList>();
		for (OwnParseList tmpOwnPars : OwnList) {
			if (appID.equals(tmpOwnPars.appli_id)) {
				OwnListTemp.add(tmpOwnPars);
			}
		}

		// primary_flgの広告、なければ最後の広告を返す
		for (OwnParseList tmpOwnPars : OwnListTemp) {
			owl = tmpOwnPars;
			if (tmpOwnPars.primary_flg) {
				break;
			}
		}
		return owl;
	}

	/**
	 * テンプレートデータを取得
	 *
	 * @param ownurl
	 */
	public static void getTemplateFile(final OwnParseUrl ownurl) {

		// Starts a download only for an entry in NOT_DOWNLOAD whose path stays inside the cache
		// folder. The status becomes NOW_DOWNLOAD before the request, so repeat calls on the same
		// object do not start a second one. It becomes DOWNLOADED on success and returns to
		// NOT_DOWNLOAD on failure, so getTemplateFiles can retry.
		StorageFileManager.Initialize();
		StorageFileManager manager = StorageFileManager.getInstance();
		if (manager == null) {
			LogUtils.debug("########## StorageFileManager not Initialize. ##########");
			return;
		}
		if (ownurl.GetDownloadStatus() != OwnParseUrl.DlStatus.NOT_DOWNLOAD) {
			LogUtils.debug("########## getTemplateFile Status" + ownurl.GetDownloadStatus().GetStatus() + " . ##########");
			return;
		}
		// Rejects paths from payload data such as "../x" that resolve outside the cache folder. A
		// null path passes this check.
		if (!isInCacheDir(ownurl.getPath())) {
			LogUtils.debug("########## getTemplateFile invalid path : " + ownurl.getPath() + " . ##########");
			return;
		}
		ownurl.SetDownloadStatus(OwnParseUrl.DlStatus.NOW_DOWNLOAD);
		StorageFileManager.getFile(ownurl.getUrl(), ownurl.getPath(), new StorageFileManager.StorageManagerHandler() {
			@Override
			public void onFinished(String url, String filePath) {
				LogUtils.debug("getFile OK URL : " + url);
				LogUtils.debug("getFile OK LOCAL : " + filePath);
				ownurl.SetDownloadStatus(OwnParseUrl.DlStatus.DOWNLOADED);
			}

			@Override
			public void onFailed(String url, Exception error) {
				// ダウンロードが失敗
				LogUtils.debug("getFile Failed : " + url);
				ownurl.SetDownloadStatus(OwnParseUrl.DlStatus.NOT_DOWNLOAD);
			}
		});
	}

	public static String getTemplateFileName(int ad_type) {
		// Picks the first OwnUrl file that exists in the cache, ends in "html", stays inside the
		// cache folder and contains the ad type's digits anywhere in its name. The match is a
		// substring, so type 2 also matches "tpl_12.html" if that entry comes first. Returns ""
		// when nothing fits.
		String Filename = "";

		for (int count = 0; count < OwnUrl.size(); count++) {
			// 複数存在する場合は最初にヒットしたファイルを返す
			if (Filename.length() <= 1) {
				// A length of 1 or less means nothing has been found yet. Once a name is chosen,
				// later entries are skipped entirely.
				String name = OwnUrl.get(count).getFileName();
				File file = new File(StorageFileManager.getCacheDirPath() + "/" + name);
				if (name != null && isInCacheDir(name) && file.exists() && name.endsWith("html") && name.matches(".*" + String.valueOf(ad_type) + ".*")) {
					Filename = name;
				}
				LogUtils.debug("template file : " + StorageFileManager.getCacheDirPath() + "/" + name);
			}
		}
		if (Filename.length() <= 1) {
			LogUtils.debug("########## Error : Not Open Templeate File  ad_type = " + ad_type);
		}
		return Filename;
	}

	/**
	 * キャッシュフォルダからの相対パスがキャッシュフォルダ内に収まるかを判定する
	 *
	 * @param relative
	 * @return (boolean) キャッシュフォルダ内の場合true
	 */
	private static boolean isInCacheDir(String relative) {
		// Resolves both the cache folder and the joined path to canonical form, which removes ".."
		// and follows symbolic links. The target is accepted only if it is the folder itself or
		// lies below it. A separator is appended to the base so that a sibling such as "<cache>x"
		// fails the prefix test. Null counts as inside, and a resolution error counts as outside.
		if (relative == null) {
			return true;
		}
		try {
			String base = new File(StorageFileManager.getCacheDirPath() + "/").getCanonicalPath();
			String target = new File(StorageFileManager.getCacheDirPath() + "/" + relative).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			LogUtils.printStackTrace(e);
			return false;
		}
	}

	public static void getTemplateFiles() {

		// Queues every L-15 entry. Entries already downloading or downloaded are skipped by
		// getTemplateFile.
		if (OwnUrl.size() <= 0) {
			LogUtils.debug("########## no parase L-15 data. ##########");
			return;
		}

		// 複数分ループ処理
		for (int count = 0; count < OwnUrl.size(); count++) {
			getTemplateFile(OwnUrl.get(count));
		}
	}

	/**
	 * 動画広告UIを取得
	 *
	 */
	public static void getVideoParts() {
		// Downloads the six player images, each from the prefix URL to its relative path in the
		// cache. A new OwnParseUrl is made on every call, so download status does not stop repeat
		// downloads.
		try {
			LogUtils.debug("########## getVideoParts start. ##########");

			// Needs a context from ValdelixSettings. Any exception, including a missing context,
			// is caught below and only logged.
			if (!"ja".equals(ValdelixSettings.getContext().getResources().getConfiguration().locale.getLanguage())) {
				// 言語が日本語以外の場合は、英語に切り替え
				VIDEO_AD_UI_URL_BACK = VIDEO_AD_UI_URL_BACK_EN;
				VIDEO_AD_UI_URL_DL = VIDEO_AD_UI_URL_DL_EN;
				VIDEO_AD_UI_ERROR_TEXT = VIDEO_AD_UI_ERROR_TEXT_EN;
			}
			String[] parts = { VIDEO_AD_UI_URL_BACK, VIDEO_AD_UI_URL_DL, VIDEO_AD_UI_URL_PLAY, VIDEO_AD_UI_URL_STOP, VIDEO_AD_UI_URL_SOUND_OFF, VIDEO_AD_UI_URL_SOUND_ON };
			for (int i = 0; i < parts.length; i++) {
				OwnParseUrl wk = new OwnParseUrl(parts[i], parts[i].substring(parts[i].lastIndexOf("/") + 1), VIDEO_AD_UI_URL_PREFIX + parts[i]);
				getTemplateFile(wk);
			}

			LogUtils.debug("########## getVideoParts end. ##########");
		} catch (Exception e) {
			LogUtils.debug("########## Error : getVideoParts error. ##########");
			LogUtils.printStackTrace(e);
		}
	}

	/**
	 * ポスター画像を取得
	 *
	 */
	public static void getVideoPosterImages() {
		// Queues each ad's poster_url_rect to res/<last segment>. The field holds either the value
		// from parsejson or the one getJSONData picked most recently.
		try {
			LogUtils.debug("########## getVideoPosterImages start. ##########");

			for (OwnParseList wk : OwnList) {
				if (!TextUtils.isEmpty(wk.poster_url_rect)) {
					String file_name = wk.poster_url_rect.substring(wk.poster_url_rect.lastIndexOf("/") + 1);
					OwnParseUrl poster = new OwnParseUrl("res/" + file_name, file_name, wk.poster_url_rect);

					getTemplateFile(poster);
				}
			}
			LogUtils.debug("########## getVideoPosterImages end. ##########");
		} catch (Exception e) {
			LogUtils.debug("########## Error : getVideoPosterImages error. ##########");
			LogUtils.printStackTrace(e);
		}
	}

	/**
	 * 動画インタースティシャル表示用のクエリをハンドラに返す
	 *
	 * @param ad_location
	 * @param handler
	 * @param Vertical_align
	 */
	public static void getopenInterstitialMovie(String ad_location, final ValdelixNetworkHandler handler, final ValdelixConsts.AdVerticalAlign Vertical_align) {

		// Movie interstitial path: slot status for model 5, then the location's frequency check,
		// then a priority draw among published type-5 movie ads, working like
		// getLotteryInterstitialAdData. Unlike the other paths, the frequency and no-candidate
		// cases call onFailure. The handler receives the movie query, then the read registration
		// is posted, the display is reported and counts are saved.
		LogUtils.debug("########## getopenInterstitialMovie");
		// 該当広告枠の表示ステータスを調べる
		int bdp_status = getBannerDisplayStatus(5);
		if (bdp_status == 0) {
			LogUtils.debug("########## Error : Not Match ad_type. ad_model = 5");
			handler.onSuccess("");
			return;
		}
		// 表示頻度を調べる
		if (LotteryInterstitial(ad_location) == false) {
			// 抽選時広告表示データ保存
			LogUtils.debug("########## Error : Lottery ad_location None = " + ad_location);
			handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_FREQUENCY_ZERO));
			// Saved here because LotteryInterstitial has already advanced the location's frequency
			// counter, even though no ad is shown.
			saveLotteryData();
			return;
		}
		// 広告データチェック
		ad_type_5_list.clear();
		ad_type_5_spec.clear();
		List<OwnParseList> movie_lottery_data = new ArrayList<OwnParseList>();
		// データをチェックする
		for (int pos = 0; pos < OwnList.size(); pos++) {
			// checkMovie requires content kind 2 and a non-empty movie_url, so image interstitials
			// never enter this draw.
			if (OwnList.get(pos).getAdType() == 5 && OwnList.get(pos).checkMovie() && OwnList.get(pos).checkPublication(true)) {
				int targetdisp = 0;
				for (int specpos = 0; specpos < OwnSpec.size(); specpos++) {
					if (OwnList.get(pos).getAdId() == OwnSpec.get(specpos).ad_id_to) {
						OwnList.get(pos).setPriority(OwnSpec.get(specpos).priority);
						// 広告表示回数が上限に達している場合
						if (OwnSpec.get(specpos).checkPublication(OwnList.get(pos).getDisplayCnt()) == false) {
							LogUtils.debug("Max Display Count Over");
						} else {
							if (OwnSpec.get(specpos).getDisplayFlg() != 0) {
								LogUtils.debug("installed Display");
								targetdisp = 1;
							}
						}
					}
				}
				if (!OwnList.get(pos).checkInstall()) {
					movie_lottery_data.add(OwnList.get(pos));
					ad_type_5_list.add(OwnList.get(pos));
					OwnParseSpec wk = null;
					for (int specpos = 0; specpos < OwnSpec.size(); specpos++) {
						if (OwnList.get(pos).getAdId() == OwnSpec.get(specpos).ad_id_to) {
							wk = OwnSpec.get(specpos);
						}
					}
					ad_type_5_spec.add(wk);

				} else {
					if (targetdisp == 1) {
						movie_lottery_data.add(OwnList.get(pos));
						ad_type_5_list.add(OwnList.get(pos));
						OwnParseSpec wk = null;
						for (int specpos = 0; specpos < OwnSpec.size(); specpos++) {
							if (OwnList.get(pos).getAdId() == OwnSpec.get(specpos).ad_id_to) {
								wk = OwnSpec.get(specpos);
							}
						}
						ad_type_5_spec.add(wk);
					}
				}
			}
		}
		LogUtils.debug("########## getopenInterstitialMovie 3.1.4");
		if (movie_lottery_data.size() <= 0) {
			LogUtils.debug("########## Error : No Match list. ");
			handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
			return;
		}
		// 該当広告枠のみのリストを作成し終えたので確率で選択する
		LogUtils.debug("########## getopenInterstitialMovie 確立判定を行う");
		// Same running-total priority draw as in getLotteryInterstitialAdData; the worked example
		// there applies unchanged.
		int retPos = 0;
		int max = 0;
		for (int up = 0; up < ad_type_5_list.size(); up++) {

			if (ad_type_5_spec.get(up) != null) {
				max += ad_type_5_spec.get(up).priority;

			}

			ad_type_5_list.get(up).setPriority(max);
			LogUtils.debug("priority = " + ad_type_5_list.get(up).getPriority());
		}
		if (max <= 0) {
			LogUtils.debug("########## Error : No Match list. ");
			handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
			return;
		}

		Random rnd = new Random();
		int hit = rnd.nextInt(max);

		for (int i = 0; i < ad_type_5_list.size(); i++) {
			int max_p = ad_type_5_list.get(i).getPriority();
			int min_p = max_p;
			if (ad_type_5_spec.get(i) != null) {
				min_p = max_p - ad_type_5_spec.get(i).priority;

			}
			LogUtils.debug("priority : max=" + max_p + " min=" + min_p + " hit=" + hit);
			if (min_p <= hit && max_p >= hit) {
				retPos = i;
			}
		}
		if (retPos >= ad_type_5_list.size()) {
			retPos = ad_type_5_list.size() - 1;
		}
		if (retPos >= movie_lottery_data.size()) {
			retPos = movie_lottery_data.size() - 1;
		}
		for (int pos = 0; pos < OwnList.size(); pos++) {
			if (OwnList.get(pos).getAdId() == ad_type_5_list.get(retPos).getAdId()) {
				OwnList.get(pos).UpdateDisplayCnt();

			}
		}
		LogUtils.debug("Create Native URL:" + "");

		final List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		// The read registration names only the drawn ad.
		postParams.add(new BasicNameValuePair("ad_type", String.valueOf(ad_type_5_list.get(retPos).ad_type)));
		postParams.add(new BasicNameValuePair("ad_id_list[]", String.valueOf(ad_type_5_list.get(retPos).ad_id)));
		LogUtils.debug("########## getopenInterstitialMovie getData");
		ValdelixHttpJsonResponseHandler posthandler = new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject jsonobj) {

				try {
					if ("100000000".equals(jsonobj.getString("error_code"))) {
						LogUtils.debug("########## Success : L-12 Success. ##########");
						LogUtils.debug(jsonobj.toString(4));
					} else {
						LogUtils.debug("########## Error 1 : L-12 Error. ##########");
						LogUtils.debug(jsonobj.toString(4));
					}
				} catch (JSONException e) {
					LogUtils.debug("########## Error 2 : L-12 Error. ##########");
					LogUtils.printStackTrace(e);
				}
			}

			@Override
			protected void onFailure(Throwable error, JSONObject jsonobj) {
				LogUtils.debug("########## Error 3 : L-12 Error. ##########");
				LogUtils.debug(jsonobj.toString());
				LogUtils.printStackTrace(error);
			}
		};
		String url = getMovieQuery(ad_location, ValdelixConsts.AdModel.INTERSTITIAL.getAdModel(), retPos);
		LogUtils.debug("url : " + url);
		// The caller gets the query before the post is sent, so the handler never waits for the
		// server.
		handler.onSuccess(url);
		ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND).post(ValdelixApiUrl.URL.RECOMMEND_L12_APP_READ_REGUSTREAD.getUrl(), postParams, posthandler);
		// 表示データを送信
		sendInterstitialDisplayData(ad_location, ad_type_5_list.get(retPos), ad_type_5_spec.get(retPos));

		saveLotteryData();

	}

	/**
	 * インタースティシャル表示用のURLをハンドラに返す
	 *
	 * @param ad_location
	 * @param handler
	 * @param Vertical_align
	 */
	public static void getopenInterstitialURL(final String ad_location, final ValdelixNetworkHandler handler, final ValdelixConsts.AdVerticalAlign Vertical_align) {

		// 該当広告枠の表示ステータスを調べる
		int bdp_status = getBannerDisplayStatus(5);
		// Image interstitial path. It checks slot status and the ad type for model 5, then draws
		// by priority after the frequency check, or by rate when targeting passes and use_rate_flg
		// is set; in the rate case the frequency check is skipped. The chosen image is fetched
		// into res/ before the template is filled, and only then does the handler receive the file
		// URL. A download failure ends in onSuccess("").
		if (bdp_status == 0) {
			LogUtils.debug("########## Error : Not Match ad_type. ad_model = 5");
			handler.onSuccess("");
			return;
		}
		// 広告枠の広告種別を調べる
		int ad_type = getAdType(5, ad_location);
		if (ad_type == 0) {
			LogUtils.debug("########## Error : Not Match ad_type. ad_model = " + 5);
			handler.onSuccess("");
			return;
		}
		// 抽選する
		List<OwnParseList> ns_model_OwnList = new ArrayList<OwnParseList>();
		int inter_no;
		if (OwnTargeting.getTargetingFlg() == 0) {
			LogUtils.debug("########## Invalid Targeting Flg ");
			// Frequency is checked before the draw, so counters advance even when the draw then
			// finds nothing.
			if (LotteryInterstitial(ad_location) == false) {
				// 抽選時広告表示データ保存
				LogUtils.debug("########## Error : Lottery ad_location None = " + ad_location);
				handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_FREQUENCY_ZERO));
				saveLotteryData();
				return;
			}
			inter_no = getLotteryInterstitialAdData(ad_type);
			if (inter_no >= 0) {
				ns_model_OwnList.add(ad_type_5_list.get(inter_no));
			}
		} else {
			boolean display = getAdDisplayStatus(ad_type);
			// With targeting on, a failed rate check ends the request with "" instead of falling
			// back to a priority draw.
			if (display == false) {
				LogUtils.debug("########## Error : Invalid Targeting Display Flg ");
				handler.onSuccess("");
				return;
			} else {
				if (OwnRecommend.getUseRateFlg() != 0) {
					// レートによる抽選
					ns_model_OwnList = getLotteryRateAdData(ad_type);
					// For type 5, getLotteryRateAdData leaves its single winner at index 0 of
					// ad_type_5_list and ad_type_5_spec.
					inter_no = 0;
				} else {
					if (LotteryInterstitial(ad_location) == false) {
						// 抽選時広告表示データ保存
						LogUtils.debug("########## Error : Lottery ad_location None = " + ad_location);
						handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_FREQUENCY_ZERO));
						saveLotteryData();
						return;
					}

					// 優先度による抽選
					inter_no = getLotteryInterstitialAdData(ad_type);
					if (inter_no >= 0) {
						ns_model_OwnList.add(ad_type_5_list.get(inter_no));
					}
				}

			}
		}

		if (ns_model_OwnList == null || ns_model_OwnList.size() <= 0) {
			LogUtils.debug("########## Error : No Match list. ");
			handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
			return;
		}

		LogUtils.debug("Create Native URL:" + "");

		final List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		postParams.add(new BasicNameValuePair("ad_type", String.valueOf(ad_type_5_list.get(inter_no).ad_type)));
		postParams.add(new BasicNameValuePair("ad_id_list[]", String.valueOf(ad_type_5_list.get(inter_no).ad_id)));
		final ValdelixHttpJsonResponseHandler jsonhandler = new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject jsonobj) {
				try {
					if ("100000000".equals(jsonobj.getString("error_code"))) {
						LogUtils.debug("########## Success : L-12 Success. ##########");
						LogUtils.debug(jsonobj.toString(4));
					} else {
						LogUtils.debug("########## Error 1 : L-12 Error. ##########");
						LogUtils.debug(jsonobj.toString(4));
					}
				} catch (JSONException e) {
					LogUtils.debug("########## Error 2 : L-12 Error. ##########");
					LogUtils.printStackTrace(e);
				}
			}

			@Override
			protected void onFailure(Throwable error, JSONObject jsonobj) {
				LogUtils.debug("########## Error 3 : L-12 Error. ##########");
				LogUtils.debug(jsonobj.toString());
				LogUtils.printStackTrace(error);
			}
		};

		// Built before the downloads, so the JSON, the click link and the impression ID are fixed
		// by the time the handlers run.
		final String apps = "[" + ns_model_OwnList.get(0).getJSONData(5, ad_location, 1, true) + "]";

		// Copied into a final local for the anonymous handlers. They index ad_type_5_list when
		// they run, not at this point.
		final int _index = inter_no;

		final StorageFileManager.StorageManagerHandler interstitialhandler = new StorageFileManager.StorageManagerHandler() {
			@Override
			public void onFinished(String url, String filePath) {

				LogUtils.debug("getFile OK URL : " + url);
				LogUtils.debug("getFile OK LOCAL : " + filePath);
				// Template lookup and filling happen only after the image has been stored.
				String Filename = getTemplateFileName(5);
				ReplaceTemplateFile(Filename, apps, Vertical_align, ValdelixConsts.AdModel.INTERSTITIAL.getAdModel(), ad_location);

				String url2 = "file://" + StorageFileManager.getCacheDirPath() + "/_" + Filename;

				handler.onSuccess(url2);
				ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND).post(ValdelixApiUrl.URL.RECOMMEND_L12_APP_READ_REGUSTREAD.getUrl(), postParams, jsonhandler);
				sendInterstitialDisplayData(ad_location, ad_type_5_list.get(_index), ad_type_5_spec.get(_index));

				saveLotteryData();
			}

			@Override
			public void onFailed(String url, Exception error) {
				LogUtils.debug("getFile Failed : " + url);
				handler.onSuccess("");
			}
		};

		final StorageFileManager.StorageManagerHandler bannerhandler = new StorageFileManager.StorageManagerHandler() {
			@Override
			public void onFinished(String url, String filePath) {

				LogUtils.debug("getFile OK URL : " + url);
				LogUtils.debug("getFile OK LOCAL : " + filePath);

				// The first successful fetch starts a second fetch of the same URL and path. Only
				// the second fetch's handler fills the template and answers the caller.
				checkDownloadData(ad_type_5_list.get(_index).interstitial_banner_url, "res/" + ad_type_5_list.get(_index).interstitial_banner_name, interstitialhandler);
			}

			@Override
			public void onFailed(String url, Exception error) {
				LogUtils.debug("getFile Failed : " + url);
				handler.onSuccess("");
			}
		};

		checkDownloadData(ad_type_5_list.get(inter_no).interstitial_banner_url, "res/" + ad_type_5_list.get(inter_no).interstitial_banner_name, bannerhandler);

	}

	public static boolean isMovieData(String videoUrl) {
		// Takes the last path segment together with its leading slash, so ".../clip.mp4" checks
		// "/movie/clip.mp4". That is the movie/<name> path getMovieDatas downloads to.
		return StorageFileManager.checkStoragefile("/movie" + videoUrl.substring(videoUrl.lastIndexOf("/")));
	}

	/**
	 * 保存した抽選データを読み込む
	 */
	public static void loadLotteryData() {

		// Restores today's counts saved by saveLotteryData into freshly parsed lists, so it must
		// run after AdjsonparseL14 and before setInitialized. Nothing is restored once the SDK is
		// initialized, when nothing is saved, or when the saved text is not valid JSON. A save
		// from another day is deleted instead.
		ValdelixWorks works = new ValdelixWorks();
		works.setSharedPreferences(Utils.getSDKSharedPreferences(RecommendNetworkConsts.sdkType));

		String data = works.getSharedPrefs(LOTTERY_AD_DATA_FOR_KEY);
		if (data != null && data.length() > 1) {
			if (IsInitialize()) {
				return;// 初期化済みの場合は何もしない
			}
			LogUtils.debug("########## Load Lottery Data : " + data);
			JSONObject jsonobj = null;
			try {
				jsonobj = new JSONObject(data);
			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
			}
			if (jsonobj == null) {
				LogUtils.debug("########## Clear Lottery Data : null ");

				return;
			}
			try {
				// The date is compared as text with Utils.getDateString(), so the counts reset at
				// the first load on a new day.
				if (jsonobj.has("date") == false || jsonobj.getString("date").equals(Utils.getDateString()) == false) {
					LogUtils.debug("########## Clear Lottery Data : " + jsonobj.toString(4));

					// 日付が本日以外の場合
					clearLotteryData();
					return;
				}

				LogUtils.debug("########## Load Lottery Data : " + jsonobj.toString(4));
				JSONArray JSONlist = jsonobj.getJSONArray("ad_display_data");

				for (int intIdx = 0; intIdx < JSONlist.length(); intIdx++) {
					int set_ad_id = JSONlist.getJSONObject(intIdx).optInt("ad_id");
					String set_appli_id = JSONlist.getJSONObject(intIdx).getString("appli_id");
					// The key "diplay_cnt" must stay spelled exactly as saveLotteryData writes it.
					// optInt returns 0 when the key is missing.
					int set_display_cnt = JSONlist.getJSONObject(intIdx).optInt("diplay_cnt");
					for (int intpos = 0; intpos < OwnList.size(); intpos++) {

						// Matched by both ad_id and appli_id. Saved ads that are absent from the
						// new L-14 list are ignored.
						if (OwnList.get(intpos).ad_id == set_ad_id && set_appli_id.equals(String.valueOf(OwnList.get(intpos).appli_id))) {

							OwnList.get(intpos).display_cnt = set_display_cnt;
						}
					}
				}
				if (jsonobj.has("ad_location_data")) {
					JSONArray JSONlist2 = jsonobj.getJSONArray("ad_location_data");
					if (JSONlist2 != null) {
						for (int intIdx = 0; intIdx < JSONlist2.length(); intIdx++) {
							int set_ad_type = JSONlist2.getJSONObject(intIdx).optInt("ad_type");
							String set_ad_location = JSONlist2.getJSONObject(intIdx).getString("ad_location");
							int set_frequency_cnt = JSONlist2.getJSONObject(intIdx).optInt("frequency_cnt");
							for (int intpos = 0; intpos < OwnLocationSpec.size(); intpos++) {

								// Frequency counters are matched by ad type and location text.
								// Each matching spec resumes its m-of-n cycle where the last save
								// left it.
								if (OwnLocationSpec.get(intpos).ad_type == set_ad_type && set_ad_location.equals(OwnLocationSpec.get(intpos).ad_location)) {

									OwnLocationSpec.get(intpos).frequency_cnt = set_frequency_cnt;
								}
							}
						}
					}
				}

			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
			}

		}
	}

	public static void removeJsonCache() {
		// Removes both cached JSON payloads and leaves the parsed lists untouched.
		ValdelixCache.removeCache(L14_ADDATA_DISPLAY_FOR_KEY);
		ValdelixCache.removeCache(L15_ADDATA_TEMPLATE_FOR_KEY);
	}

	/**
	 * 抽選データ（表示回数・表示頻度）を保存する
	 */
	public static void saveLotteryData() {
		// Builds the JSON by hand: ad_display_data holds ad_id, appli_id and diplay_cnt for each
		// ad, ad_location_data holds ad_location, ad_type and frequency_cnt for each location
		// spec, and date holds today's date. The key names must match loadLotteryData. The result
		// replaces the previous save under LOTTERY_AD_DATA_FOR_KEY.
		String data = "{\"ad_display_data\":[";
		for (int intIdx = 0; intIdx < OwnList.size(); intIdx++) {
			if (intIdx > 0) {
				data += ",";
			}
			data += "{";
			data += "\"ad_id\":" + OwnList.get(intIdx).ad_id + ",";
			data += "\"appli_id\":\"" + OwnList.get(intIdx).appli_id + "\",";
			data += "\"diplay_cnt\":" + OwnList.get(intIdx).display_cnt;
			data += "}";

		}
		data += "],";
		data += "\"ad_location_data\":[";
		for (int intIdx = 0; intIdx < OwnLocationSpec.size(); intIdx++) {
			if (intIdx > 0) {
				data += ",";
			}
			data += "{";
			data += "\"ad_location\":" + OwnLocationSpec.get(intIdx).ad_location + ",";
			data += "\"ad_type\":" + OwnLocationSpec.get(intIdx).ad_type + ",";
			data += "\"frequency_cnt\":" + OwnLocationSpec.get(intIdx).frequency_cnt;
			data += "}";

		}
		data += "],";
		data += "\"date\":\"" + Utils.getDateString() + "\"";

		data += "}";
		LogUtils.debug("########## Save Lottery Data : " + data);
		ValdelixWorks works = new ValdelixWorks();
		works.setSharedPreferences(Utils.getSDKSharedPreferences(RecommendNetworkConsts.sdkType));
		works.putSharedPrefs(LOTTERY_AD_DATA_FOR_KEY, data);
	}

	public static void sendAdAreaDisplayData(int AdType, int adModel, String adLocation) {

		// Reports the ads of the last banner or icon draw. It posts their IDs for read
		// registration, then sends show data with app IDs, URL-encoded creative names, incentive
		// types and install flags, all in the same order. Other types return at once. Both
		// handlers only log or ignore the outcome.
		List<String> appli_id_list = new ArrayList<String>();
		List<String> banner_name_list = new ArrayList<String>();
		List<String> incentive_type_list = new ArrayList<String>();
		List<String> install_flg_list = new ArrayList<String>();
		String banner_name = "";

		if (AdType != 2 && AdType != 3) {
			LogUtils.debug("-- sendAdAreaDisplayData -- ad_type error : No macth type = " + AdType);
			return;
		}

		ValdelixNetworkHandler handler_ = new ValdelixNetworkHandler() {

			@Override
			public void onFailure(Throwable error) {
			}

			@Override
			public void onSuccess(Object obj) {
			}
		};

		final List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		postParams.add(new BasicNameValuePair("ad_type", String.valueOf(AdType)));
		ValdelixHttpJsonResponseHandler handler = new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject jsonobj) {

				try {
					if ("100000000".equals(jsonobj.getString("error_code"))) {
						LogUtils.debug("########## Success : L-12 Success. ##########");
						LogUtils.debug(jsonobj.toString(4));
					} else {
						LogUtils.debug("########## Error 1 : L-12 Error. ##########");
						LogUtils.debug(jsonobj.toString(4));
					}
				} catch (JSONException e) {
					LogUtils.debug("########## Error 2 : L-12 Error. ##########");
					LogUtils.printStackTrace(e);
				}
			}

			@Override
			protected void onFailure(Throwable error, JSONObject jsonobj) {
				LogUtils.debug("########## Error 3 : L-12 Error. ##########");
				LogUtils.debug(jsonobj.toString());
				LogUtils.printStackTrace(error);
			}
		};

		if (AdType == 2) {
			for (int i = 0; i < ad_type_2_list.size(); i++) {
				appli_id_list.add(String.valueOf(ad_type_2_list.get(i).appli_id));
				try {
					// If encoding fails, the previous ad's name is reused, which keeps the four
					// lists the same length.
					banner_name = URLEncoder.encode(ad_type_2_list.get(i).banner_name, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				banner_name_list.add(banner_name);
				incentive_type_list.add(ad_type_2_list.get(i).incentive_type);
				install_flg_list.add(ad_type_2_list.get(i).checkInstall() ? "1" : "0");
				postParams.add(new BasicNameValuePair("ad_id_list[]", String.valueOf(ad_type_2_list.get(i).ad_id)));
			}
		} else if (AdType == 3) {
			for (int i = 0; i < ad_type_3_list.size(); i++) {
				appli_id_list.add(String.valueOf(ad_type_3_list.get(i).appli_id));
				try {
					banner_name = URLEncoder.encode(ad_type_3_list.get(i).banner_icon_name, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				banner_name_list.add(banner_name);
				incentive_type_list.add(ad_type_3_list.get(i).incentive_type);
				install_flg_list.add(ad_type_3_list.get(i).checkInstall() ? "1" : "0");
				postParams.add(new BasicNameValuePair("ad_id_list[]", String.valueOf(ad_type_3_list.get(i).ad_id)));
			}

		}

		ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND).post(ValdelixApiUrl.URL.RECOMMEND_L12_APP_READ_REGUSTREAD.getUrl(), postParams, handler);

		// impression_id is the one left by the last link built during the draw being reported.
		AnalysisNetwork.showOwnAd(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND, "ad", AdType, impression_id, adModel, adLocation, appli_id_list, banner_name_list, incentive_type_list, install_flg_list,
				handler_);

	}

	public static void sendInterstitialDisplayData(String adLocation, OwnParseList selectList, OwnParseSpec selectSpec) {

		// Needs a non-empty draw and a non-null spec, so an ad with no matching spec is not
		// reported. Model and ad type are both sent as 5.
		if (ad_type_5_list.size() <= 0 || ad_type_5_spec.size() <= 0) {
			LogUtils.debug("-- sendInterstitialDisplayData -- ad_type_5 error : List = " + ad_type_5_list.size() + "spec = " + ad_type_5_spec.size());
			return;
		}
		if (selectList == null || (selectSpec == null)) {
			LogUtils.debug("-- sendInterstitialDisplayData -- ad_type_5 error");
			return;
		}
		List<String> appli_id_list = new ArrayList<String>();
		appli_id_list.add(selectList.appli_id);
		List<String> banner_name_list = new ArrayList<String>();
		String banner_name = "";
		// For movie ads the poster URL is encoded into the banner name list. For other ads the
		// interstitial banner name is used.
		try {
			banner_name = URLEncoder.encode(selectList.checkMovie() ? selectList.poster_url_rect : selectList.interstitial_banner_name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		banner_name_list.add(banner_name);
		List<String> incentive_type_list = new ArrayList<String>();
		incentive_type_list.add(selectList.incentive_type);
		List<String> install_flg_list = new ArrayList<String>();
		install_flg_list.add(selectList.checkInstall() ? "1" : "0");

		ValdelixNetworkHandler handler_ = new ValdelixNetworkHandler() {

			@Override
			public void onFailure(Throwable error) {
			}

			@Override
			public void onSuccess(Object obj) {
			}
		};

		AnalysisNetwork.showOwnAd(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND, "ad", 5, impression_id, 5, adLocation,
				appli_id_list, banner_name_list, incentive_type_list, install_flg_list, handler_);
	}

	public static void setInitialized() {
		// Marks the SDK as ready. After this, loadLotteryData no longer restores saved counts.
		initialize = true;
	}

	/**
	 * ダウンロードするファイルの情報
	 *
	 */
	public static class OwnParseUrl {
		/**
		 * Download state of one entry. Only NOT_DOWNLOAD lets getTemplateFile start a request, and
		 * the numbers appear only in log output.
		 */
		enum DlStatus {
			NOT_DOWNLOAD(0), // ダウンロードしていない状態
			NOW_DOWNLOAD(1), // ダウンロードしている状況
			DOWNLOADED(2);// ダウンロード済み

			private int status;

			DlStatus(int status) {
				this.status = status;
			}

			public int GetStatus() {
				return status;
			}
		}

		/**
		 * path is relative to the cache folder and is checked by isInCacheDir, file_name is what
		 * getTemplateFileName matches, and url is the download source.
		 */
		private String path = null;
		private String file_name = null;
		private String url = null;
		private DlStatus status = DlStatus.NOT_DOWNLOAD;// ダウンロードStatus

		public OwnParseUrl() {
		}

		public OwnParseUrl(String path, String mfile_name, String murl) {
			this.path = path;
			this.file_name = mfile_name;
			this.url = murl;
		}

		public DlStatus GetDownloadStatus() {
			return status;
		}

		public void SetDownloadStatus(DlStatus stats) {
			status = stats;
		}

		public String getFileName() {
			return file_name;
		}

		public String getPath() {
			return path;
		}

		public String getUrl() {
			return url;
		}

		/**
		 * Keys missing from the JSON leave their field null. A null path still passes
		 * isInCacheDir.
		 */
		public boolean parsejson(JSONObject jsonobj) {

			try {
				if (jsonobj.has("path")) {
					this.path = jsonobj.getString("path");
				}
				if (jsonobj.has("file_name")) {
					this.file_name = jsonobj.getString("file_name");
				}
				if (jsonobj.has("url")) {
					this.url = jsonobj.getString("url");
				}
				return true;
			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
				return false;
			}
		}
	}

	/**
	 * ターゲティング機能判断用
	 *
	 */
	public static class OwnParseTargetingInfo {
		// ターゲティング機能有効フラグ
		private int targeting_flg = 0;
		// カテゴリ該当有無
		private int find_flg = 0;
		// 広告表示フラグ
		private int display_flg = 0;
		// レベル別配信率リスト
		private List<OwnParseLevelRating> levelRatingList = new ArrayList<OwnParseLevelRating>();
		// 外部広告
		private OwnParseExternalAd externalAdInfo = new OwnParseExternalAd();

		/**
		 * Holds the targeting block of L-14. Each flag keeps its previous value when its key is
		 * absent.
		 */
		public int getDisplayFlg() {
			return this.display_flg;
		}

		public int getFindFlg() {
			return this.find_flg;
		}

		// 外部広告
		public OwnParseExternalAd getOwnExternalAd() {
			return this.externalAdInfo;
		}

		public List<OwnParseLevelRating> getOwnLevelRatingList() {
			return this.levelRatingList;
		}

		public int getTargetingFlg() {
			return this.targeting_flg;
		}

		/**
		 * level_rating_list is cleared before being refilled, so a repeat parse replaces it rather
		 * than appending. external_ad is parsed only when it is present and not JSON null.
		 */
		public boolean parsejson(JSONObject jsonobj) {
			try {
				if (jsonobj.has("targeting_flg")) {
					this.targeting_flg = jsonobj.optInt("targeting_flg");
				}
				if (jsonobj.has("find_flg")) {
					this.find_flg = jsonobj.optInt("find_flg");
				}
				if (jsonobj.has("display_flg")) {
					this.display_flg = jsonobj.optInt("display_flg");
				}

				if (jsonobj.has("level_rating_list")) {
					JSONArray JSONlist = jsonobj.getJSONArray("level_rating_list");
					if (JSONlist != null) {

						LogUtils.debug("--------------------- level_rating_list jsonObject ---------------------");
						levelRatingList.clear();
						for (int intIdx = 0; intIdx < JSONlist.length(); intIdx++) {
							OwnParseLevelRating oln = new OwnParseLevelRating();
							if (oln.parsejson(JSONlist.getJSONObject(intIdx))) {
								levelRatingList.add(oln);
							}
						}

					}
				}

				// 外部広告
				if (jsonobj.has("external_ad") && jsonobj.isNull("external_ad") == false) {
					JSONObject JSONlist_2 = jsonobj.getJSONObject("external_ad");
					if (JSONlist_2 != null) {
						externalAdInfo.parsejson(JSONlist_2);
					}
				}
				return true;
			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
				return false;
			}
		}
	}

	/**
	 * 外部広告の設定
	 *
	 */
	public static class OwnParseExternalAd {
		// カテゴリ該当有無
		private int find_flg = 0;
		// 広告表示フラグ
		private int display_flg = 0;
		// レベル別配信率リスト
		private List<OwnParseLevelRating> levelRatingList = new ArrayList<OwnParseLevelRating>();

		/**
		 * Holds the same flags and rating list as the targeting block, read from external_ad for
		 * getExternalAdDisplayStatus.
		 */
		public int getDisplayFlg() {
			return this.display_flg;
		}

		public int getFindFlg() {
			return this.find_flg;
		}

		public List<OwnParseLevelRating> getOwnLevelRatingList() {
			return this.levelRatingList;
		}

		public boolean parsejson(JSONObject jsonobj) {
			try {
				if (jsonobj.has("find_flg")) {
					this.find_flg = jsonobj.optInt("find_flg");
				}
				if (jsonobj.has("display_flg")) {
					this.display_flg = jsonobj.optInt("display_flg");
				}

				if (jsonobj.has("level_rating_list")) {
					JSONArray JSONlist = jsonobj.getJSONArray("level_rating_list");
					if (JSONlist != null) {

						LogUtils.debug("--------------------- level_rating_list jsonObject ---------------------");
						levelRatingList.clear();
						for (int intIdx = 0; intIdx < JSONlist.length(); intIdx++) {
							OwnParseLevelRating oln = new OwnParseLevelRating();
							if (oln.parsejson(JSONlist.getJSONObject(intIdx))) {
								levelRatingList.add(oln);
							}
						}

					}
				}

				return true;
			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
				return false;
			}
		}
	}

	/**
	 * 配信率リスト
	 *
	 */
	public static class OwnParseLevelRating {
		// 広告種別
		private int ad_type = 0;
		// 配信率
		private double rate = 0;

		/**
		 * rate is read as a percentage by the display checks. optDouble yields NaN for a
		 * non-numeric value, and those checks then treat the type as having no rating.
		 */
		public int getAdType() {
			return ad_type;
		}

		public double getRate() {
			return rate;
		}

		public boolean parsejson(JSONObject jsonobj) {
			try {
				if (jsonobj.has("ad_type")) {
					this.ad_type = jsonobj.optInt("ad_type");
				}
				if (jsonobj.has("rate")) {
					this.rate = jsonobj.optDouble("rate");
				}
				return true;
			} catch (Exception e) {
				LogUtils.printStackTrace(e);
				return false;
			}
		}
	}

	/**
	 * 抽選方法クラス
	 *
	 */
	public static class OwnParseRecommendInfo {

		// 加重処理フラグ
		private int use_rate_flg = 0;

		/**
		 * A non-zero value selects rate-weighted drawing in getOpenAdAreaUrl and
		 * getopenInterstitialURL.
		 */
		public int getUseRateFlg() {
			return this.use_rate_flg;
		}

		public boolean parsejson(JSONObject jsonobj) {
			try {
				if (jsonobj.has("use_rate_flg")) {
					this.use_rate_flg = jsonobj.optInt("use_rate_flg");
				}

				return true;
			} catch (Exception e) {
				LogUtils.printStackTrace(e);
				return false;
			}
		}
	}

	/**
	 * 広告枠の表示状態
	 *
	 */
	public static class OwnParseBannerDisplayStatus {
		// 登録日
		private String entry_date = null;
		// カテゴリＩＤ（未使用）
		private String category_id = null;
		// 変更日
		private String last_update = null;
		// 削除フラグ （未使用）
		private int delete_flg = 0;
		// 広告モデル（広告枠）
		private int ad_model = 0;
		// 広告管理ＩＤ（未使用）
		private int mng_id = 0;
		// 状態 0：非表示
		private int status = 0;

		/**
		 * The display checks read only ad_model and status, and a status of 0 hides the slot.
		 */
		public int getAdMode() {
			return this.ad_model;
		}

		/**
		 * Returns -1 for a different model. getBannerDisplayStatus calls this only after it has
		 * matched the model.
		 */
		public int getAdStatus(int ad_model_param) {
			if (ad_model == ad_model_param) {
				return this.status;
			} else {
				return -1;
			}
		}

		public boolean parsejson(JSONObject jsonobj) {
			try {
				if (jsonobj.has("entry_date")) {
					this.entry_date = jsonobj.getString("entry_date");
				}
				if (jsonobj.has("category_id")) {
					this.category_id = jsonobj.getString("category_id");
				}
				if (jsonobj.has("last_update")) {
					this.last_update = jsonobj.getString("last_update");
				}
				if (jsonobj.has("delete_flg")) {
					this.delete_flg = jsonobj.optInt("delete_flg");
				}
				if (jsonobj.has("ad_model")) {
					this.ad_model = jsonobj.optInt("ad_model");
				}
				if (jsonobj.has("mng_id")) {
					this.mng_id = jsonobj.optInt("mng_id");
				}
				if (jsonobj.has("status")) {
					this.status = jsonobj.optInt("status");
				}
				return true;
			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
				return false;
			}
		}
	}

	/**
	 * インタースティシャルの表示頻度設定
	 *
	 */
	public static class OwnParseLocationSpec {

		// n回中に表示する回数
		private int frequency_m = 0;
		// 表示頻度の周期
		private int frequency_n = 0;
		// 登録日
		private String entry_date = null;
		// カテゴリＩＤ（未使用）
		private String category_id = null;
		// 変更日
		private String last_update = null;
		// 広告種別
		private int ad_type = 0;
		// 広告抽選ロケーション
		private String ad_location = null;
		// 表示回数
		private int display_cnt = 0;
		// 表示頻度のカウンタ
		private int frequency_cnt = 0;

		/**
		 * This per-location display count is not saved. frequency_cnt is the counter that
		 * saveLotteryData and loadLotteryData carry across runs.
		 */
		public void UpdateDisplayCnt() {
			this.display_cnt++;

		}

		public boolean checkMatchedLocation(String ad_location_Param) {
			// Exact, case-sensitive comparison. ad_location must have been set by parsejson first.
			if ((this.ad_location.equals(ad_location_Param) == true)) {
				return true;
			}
			return false;
		}

		/**
		 * Shows m out of every n calls by cycling frequency_cnt from 0 to n-1. Example with m=2
		 * and n=5: counters 0 and 1 return true, 2, 3 and 4 return false, then the counter wraps
		 * to 0. When m equals n every call returns true. When m or n is 0 the result is false and
		 * the counter does not move.
		 */
		public boolean checkPublication() {
			LogUtils.debug("     frequency_m = " + this.frequency_m);
			LogUtils.debug("     frequency_n = " + this.frequency_n);
			LogUtils.debug("     frequency_cnt = " + this.frequency_cnt);
			boolean ret = false;
			if (this.frequency_m == 0 || this.frequency_n == 0) {
				ret = false;
			} else if (frequency_n == frequency_m) {
				// mとnが等しい場合、必ずtrueを返す
				frequency_cnt++;
				if (frequency_cnt > frequency_n) {
					frequency_cnt = 0;
				}
				ret = true;
			} else {
				// The count is read before it is incremented, so the first m calls of each cycle
				// pass.
				ret = frequency_cnt < frequency_m;
				frequency_cnt++;
				if (frequency_cnt >= frequency_n) {
					frequency_cnt = 0;
				}
			}
			return ret;
		}

		public int getAdType() {
			return ad_type;
		}

		public int getDisplayCnt() {
			return display_cnt;
		}

		public boolean parsejson(JSONObject jsonobj) {
			try {
				if (jsonobj.has("frequency_m")) {
					this.frequency_m = jsonobj.optInt("frequency_m");
				}
				if (jsonobj.has("entry_date")) {
					this.entry_date = jsonobj.getString("entry_date");
				}
				if (jsonobj.has("frequency_n")) {
					this.frequency_n = jsonobj.optInt("frequency_n");
				}
				if (jsonobj.has("category_id")) {
					this.category_id = jsonobj.getString("category_id");
				}
				if (jsonobj.has("last_update")) {
					this.last_update = jsonobj.getString("last_update");
				}
				if (jsonobj.has("ad_type")) {
					this.ad_type = jsonobj.optInt("ad_type");
				}
				if (jsonobj.has("ad_location")) {
					this.ad_location = jsonobj.getString("ad_location");
				}
				return true;
			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
				return false;
			}
		}
	}

	/**
	 * インタースティシャル表示判断
	 *
	 */
	public static class OwnParseSpec {

		// 総表示回数上限
		private int max_display_count_total = 0;
		// 最終変更日時
		private String last_update = null;
		// アプリインストール時の表示対象フラグ ０：対象外
		private int installed_ad_display_flg = 0;
		// 日毎上限
		private int max_display_count_daily = 0;
		// 優先度
		private int priority = 0;
		// 広告ＩＤ
		private int ad_id_to = 0;
		// 登録日時
		private String entry_date = null;
		// 広告タイプ
		private int ad_type = 0;
		// 表示回数
		private int display_cnt = 0;

		public void UpdateDisplayCnt() {
			this.display_cnt++;

		}

		/**
		 * Receives the ad's display count from OwnParseList, not this spec's own counter. It
		 * returns false once the count reaches the total cap, and otherwise true only below the
		 * daily cap. Example with total 10 and daily 3: a count of 2 passes and 3 fails. A total
		 * cap of 0 blocks every count.
		 */
		public boolean checkPublication(int display_cnt) {
			if (display_cnt >= max_display_count_total) {
				// 全体の実施制限に達している場合false
				return false;
			}
			if (display_cnt < max_display_count_daily) {
				// 日毎の実施制限内ならtrue
				return true;
			}
			return false;
		}

		public int getAdType() {
			return ad_type;
		}

		public int getDisplayCnt() {
			return display_cnt;
		}

		/**
		 * A non-zero value lets the ad be drawn for users who already have its app installed.
		 */
		public int getDisplayFlg() {
			return this.installed_ad_display_flg;
		}

		public boolean parsejson(JSONObject jsonobj) {
			try {
				if (jsonobj.has("max_display_count_total")) {
					this.max_display_count_total = jsonobj.optInt("max_display_count_total");
				}
				if (jsonobj.has("last_update")) {
					this.last_update = jsonobj.getString("last_update");
				}
				if (jsonobj.has("installed_ad_display_flg")) {
					this.installed_ad_display_flg = jsonobj.optInt("installed_ad_display_flg");
				}
				if (jsonobj.has("max_display_count_daily")) {
					this.max_display_count_daily = jsonobj.optInt("max_display_count_daily");
				}
				if (jsonobj.has("priority")) {
					this.priority = jsonobj.optInt("priority");
				}
				if (jsonobj.has("ad_id_to")) {
					this.ad_id_to = jsonobj.optInt("ad_id_to");
				}
				if (jsonobj.has("entry_date")) {
					this.entry_date = jsonobj.getString("entry_date");
				}
				if (jsonobj.has("ad_type")) {
					this.ad_type = jsonobj.optInt("ad_type");
				}
				return true;
			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
				return false;
			}
		}
	}

	/**
	 * Orders specs by ascending priority. Collections.sort is stable, so equal priorities keep
	 * their parsed order.
	 */
	public static class OwnParseSpecComparator implements Comparator<OwnParseSpec> {

		@Override
		public int compare(OwnParseSpec spec1, OwnParseSpec spec2) {
			if (spec1.priority > spec2.priority) {
				return 1; // 第一引数の方が大きい
			} else if (spec1.priority == spec2.priority) {
				return 0; // 同じ
			} else {
				return -1; // 第二引数の方が大きい
			}

		}
	}

	/**
	 * 広告種別切替の設定
	 *
	 */
	public static class OwnParseAdModel {

		// 広告モデル（広告枠）
		private int ad_model = 0;
		// 広告抽選ロケーション
		private String ad_location = null;
		// 広告種別
		private int ad_type = 0;
		// 変更日時
		private String last_update = null;
		// 削除フラグ （未使用）
		private int delete_flg = 0;
		// 登録日時
		private String entry_date = null;
		// 通信会社
		private String carrier = null;
		// カテゴリー（未使用）
		private String category_id = null;
		// 広告モデルＩＤ
		private int ad_model_setting_id = 0;

		/**
		 * Requires an exact match on both model and location, and ad_location must have been set
		 * by parsejson. It returns -1 so that getAdType can skip non-matches.
		 */
		public int getAdtype(int ad_model_param, String ad_model_location_param) {
			if (ad_model == ad_model_param && ad_location.equals(ad_model_location_param)) {
				return this.ad_type;
			} else {
				return -1;
			}
		}

		public boolean parsejson(JSONObject jsonobj) {
			try {
				if (jsonobj.has("ad_model")) {
					this.ad_model = jsonobj.optInt("ad_model");
				}
				if (jsonobj.has("ad_location")) {
					this.ad_location = jsonobj.getString("ad_location");
				}
				if (jsonobj.has("ad_type")) {
					this.ad_type = jsonobj.optInt("ad_type");
				}
				if (jsonobj.has("last_update")) {
					this.last_update = jsonobj.getString("last_update");
				}
				if (jsonobj.has("delete_flg")) {
					this.delete_flg = jsonobj.optInt("delete_flg");
				}
				if (jsonobj.has("entry_date")) {
					this.entry_date = jsonobj.getString("entry_date");
				}
				if (jsonobj.has("carrier")) {
					this.carrier = jsonobj.getString("carrier");
				}
				if (jsonobj.has("category_id")) {
					this.category_id = jsonobj.getString("category_id");
				}
				if (jsonobj.has("ad_model_setting_id")) {
					this.ad_model_setting_id = jsonobj.optInt("ad_model_setting_id");
				}
				return true;
			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
				return false;
			}
		}
	}

	/**
	 *
	 * 広告リストクラス
	 *
	 */

	public static class OwnParseList {

		// 広告ＩＤ
		private int ad_id = 0;
		private String genre = null;
		// アプリタイトル
		private String title = null;
		// 短いアプリタイトル
		private String short_title = null;
		// 国コード
		private String country_code = null;
		// カテゴリーＩＤ
		private String category_id = null;
		// アプリ毎のユニークＩＤ
		private String appli_id = null;
		// ターゲットURL
		private String target_url = null;
		// アイコンイメージ
		private String banner_icon_url = null;
		// バナーイメージ
		private String banner_url = null;
		// インタースティシャルイメージ
		private String interstitial_banner_url = null;

		/**
		 * These names are the last path segment of the matching URL. parsejson sets them from the
		 * first list item, and getJSONData sets them from the item it picks.
		 */
		private String banner_icon_name = null;
		private String interstitial_banner_name = null;

		private String banner_name = null;
		// 説明文
		private String description = null;
		// インセンティブ説明文
		private String introduction = null;
		private String indicator = null;
		// 通信会社
		private String carrier = null;
		// 有料無料
		private String pay = null;
		// アプリスキーム
		private String default_scheme = null;
		// アプリ識別名
		private String default_package = null;
		// アプリ起動クラス名
		private String launch_class = null;
		// インセンティブタイプ
		private String incentive_type = null;
		// 未読フラグ
		private int read_flg = 0;
		// プライマリーフラグ
		private boolean primary_flg = false;
		// 広告タイプ
		private int ad_type = 0;
		// 四角ポスター
		private String poster_url_rect = null;
		// 動画URL
		private String movie_url = null;
		// 動画エンドイメージ
		private String movie_end_img_url = null;
		// 削除フラグ
		private String delete_flg = null;
		// ポップアップイメージ
		private String popup_image_url = null;
		// 最終変更日
		private String last_update = null;
		// 登録日
		private String entry_date = null;
		private String save_target_url = null;

		/**
		 * Parallel arrays: banner_name_list[i] is the file name of banner_url_list[i], and the
		 * icon and interstitial arrays pair the same way.
		 */
		private String[] banner_url_list = null;
		private String[] banner_icon_url_list = null;
		private String[] interstitial_banner_url_list = null;
		private String[] movie_url_list = null;
		private String[] poster_url_rect_list = null;
		private String[] movie_end_img_url_list = null;
		private String[] banner_icon_name_list = null;
		private String[] banner_name_list = null;
		private String[] interstitial_banner_name_list = null;

		// レート率
		private double rate = 0;

		// 並び順番号
		private int _sort_no = 0;
		// Indicator変更開始日付
		private String _indicator_start_date = "";
		// 表示開始日時
		private String _start_date = "";
		// 表示終了日時
		private String _end_date = "";
		// 注釈
		private String _indicator = "";
		private int _special_frame_flg = 0;
		// Indicator変更終了日付
		private String _indicator_end_date = "";
		private int _indicator_status = 0;
		// ターゲティング表示フラグ (1:表示させたい)
		private int _targeting_disp_flg = 0;
		// 動画サウンドフラグ
		private int _movie_voice_flg = 0;
		// 広告内容種別 2:動画広告
		private int _ad_content_kind = 0;

		// 表示回数
		private int display_cnt = 0;
		private String apps_url = null;
		// インタースティシャル表示の優先度
		private int priority = 0;

		/**
		 * Returns the JSON literal null for a null or empty value, and a quoted JSON string
		 * otherwise, so the output can be spliced straight into the apps array.
		 */
		private String get(String value) {
			// Android quotes every "/" as "\/"; only "</" keeps it, so no value ends the page's script.
			return TextUtils.isEmpty(value) ? "null" : JSONObject.quote(value).replace("\\/", "/").replace("</", "<\\/");
		}

		/**
		 * Picks a random element. parsejson creates these arrays only with at least one item, so
		 * nextInt is never given 0. A null array gives null.
		 */
		private String getImgUrl(String[] urls) {
			if (urls == null) {
				return null;
			}
			int index = new Random().nextInt(urls.length);
			return urls[index];
		}

		public void UpdateDisplayCnt() {
			this.display_cnt++;
		}

		/**
		 * Asks the device about default_package on every call, so the result can differ between
		 * the draw, the JSON and the report.
		 */
		public boolean checkInstall() {
			return Utils.isInstalledAppli(default_package);
		}

		public boolean checkMovie() {
			if (_ad_content_kind == 2 && movie_url != null && movie_url.length() > 0) {
				return true;
			}
			return false;
		}

		/**
		 * now is "date time" from Utils and is compared as text, so start and end must use that
		 * same fixed-width format. An ad is live strictly after start and up to end. Without
		 * end_date the value stays "", which sorts before any date, so the ad is never live; an
		 * empty start_date sets no lower limit. With flg false, installed apps are excluded too.
		 */
		public boolean checkPublication(boolean flg) {
			String now = Utils.getDateString() + " " + Utils.getTimeString();
			if (_start_date.compareTo(now) >= 0 || _end_date.compareTo(now) < 0) {
				LogUtils.debug("ad_id " + ad_id + " : publication over");
				LogUtils.debug("now : " + now);
				LogUtils.debug("start : " + _start_date);
				LogUtils.debug("end : " + _end_date);
				return false;
			}
			if (Utils.isInstalledAppli(default_package) && flg == false) {
				// インストールされている場合は、外す
				return false;
			}
			return true;
		}

		public int getAdId() {
			return ad_id;
		}

		public int getAdType() {
			return ad_type;
		}

		public String getBannerIconName() {
			return banner_icon_name;
		}

		/**
		 * Each call may return a different name, because the index is drawn afresh every time.
		 */
		public String getBannerName() {
			if (this.banner_name_list == null) {
				return null;
			}
			int length = this.banner_name_list.length;
			int index = new Random().nextInt(length);

			return banner_name_list[index];
		}

		public String getBannerURL() {
			if (banner_url_list == null) {
				return null;
			}
			int length = banner_url_list.length;
			int index = new Random().nextInt(length);
			return banner_url_list[index];
		}

		public String getDefaultPackage() {
			return default_package;
		}

		public int getDisplayCnt() {
			return display_cnt;
		}

		public String getInterstitialBannerName() {
			if (this.interstitial_banner_name_list == null) {
				return null;
			}
			int length = this.interstitial_banner_name_list.length;
			int index = new Random().nextInt(length);
			return interstitial_banner_name_list[index];
		}

		public String getInterstitialBannerURL() {
			if (interstitial_banner_url_list == null) {
				return null;
			}
			int length = interstitial_banner_url_list.length;
			int index = new Random().nextInt(length);
			return interstitial_banner_url_list[index];
		}

		/**
		 * Serializes the ad for the template's apps array. Each call first picks new random
		 * images, takes a movie and its poster from the same index, and updates the name fields.
		 * It then builds the click link, which also sets a new impression ID. Banner and
		 * interstitial URLs in the output point at the local res/ copies rather than the remote
		 * images.
		 */
		public String getJSONData(int AdModel, String adLocation, int display_number, boolean list_flag) {
			banner_icon_url = getImgUrl(banner_icon_url_list);
			banner_url = getImgUrl(banner_url_list);
			interstitial_banner_url = getImgUrl(interstitial_banner_url_list);
			if (movie_url_list != null && poster_url_rect_list != null) {
				// Example: 3 movies and 2 posters give a length of 2, so index 0 or 1 picks a
				// movie together with its poster.
				int length = movie_url_list.length > poster_url_rect_list.length ? poster_url_rect_list.length : movie_url_list.length;
				int index = new Random().nextInt(length);
				movie_url = movie_url_list[index];
				poster_url_rect = poster_url_rect_list[index];
			}
			movie_end_img_url = getImgUrl(movie_end_img_url_list);

			// URLからファイル名を取得
			if (banner_icon_url != null) {
				String[] sp = banner_icon_url.split("/");
				banner_icon_name = sp[sp.length - 1];
			}
			if (banner_url != null) {
				String[] sp = banner_url.split("/");
				banner_name = sp[sp.length - 1];
			}
			if (interstitial_banner_url != null) {
				String[] sp = interstitial_banner_url.split("/");
				interstitial_banner_name = sp[sp.length - 1];
			}
			String target_url = CreateTargetURL(this, AdModel, adLocation, display_number, list_flag);
			String local_banner_url = "file://" + StorageFileManager.getCacheDirPath() + "/res/" + banner_name;
			String local_interstitial_banner_url = "file://" + StorageFileManager.getCacheDirPath() + "/res/" + interstitial_banner_name;
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			sb.append("\"pay\":").append(get(pay)).append(",");
			sb.append("\"banner_icon_url\":").append(get(banner_icon_url)).append(",");
			// creative_id carries the poster URL in this JSON. It is null for ads without a
			// poster.
			sb.append("\"creative_id\":").append(get(poster_url_rect)).append(",");
			sb.append("\"read_flg\":").append(read_flg).append(",");
			sb.append("\"default_package\":").append(get(default_package)).append(",");
			sb.append("\"default_scheme\":").append(get(default_scheme)).append(",");
			sb.append("\"ad_type\":").append(ad_type).append(",");
			sb.append("\"poster_url_rect\":").append(get(poster_url_rect)).append(",");
			sb.append("\"primary_flg\":").append(primary_flg).append(",");
			sb.append("\"movie_url\":").append(get(movie_url)).append(",");
			sb.append("\"indicator\":").append(get(indicator)).append(",");
			sb.append("\"genre\":").append(get(genre)).append(",");
			sb.append("\"target_url\":").append(get(target_url)).append(",");
			sb.append("\"priority\":").append(priority).append(",");
			sb.append("\"delete_flg\":").append(get(delete_flg)).append(",");
			sb.append("\"incentive_type\":").append(get(incentive_type)).append(",");
			sb.append("\"popup_image_url\":").append(get(popup_image_url)).append(",");
			sb.append("\"banner_url\":").append(get(local_banner_url)).append(",");
			sb.append("\"last_update\":").append(get(last_update)).append(",");
			sb.append("\"interstitial_banner_url\":").append(get(local_interstitial_banner_url)).append(",");
			sb.append("\"entry_date\":").append(get(entry_date)).append(",");
			sb.append("\"category_id\":").append(get(category_id)).append(",");
			sb.append("\"appli_id\":").append(get(appli_id)).append(",");
			sb.append("\"ad_id\":").append(ad_id).append(",");
			sb.append("\"category_id\":").append(get(category_id)).append(",");

			sb.append("\"install_flg\":").append(get(checkInstall() ? "1" : "0")).append(",");
			sb.append("\"country_code\":").append(get(country_code)).append(",");
			sb.append("\"launch_class\":").append(get(launch_class)).append(",");
			sb.append("\"movie_end_img_url\":").append(get(movie_end_img_url)).append(",");
			sb.append("\"save_target_url\":").append(get(save_target_url)).append(",");
			sb.append("\"carrier\":").append(get(carrier)).append(",");
			sb.append("\"title\":").append(get(title)).append(",");
			sb.append("\"short_title\":").append(get(short_title)).append(",");
			sb.append("\"description\":").append(get(description)).append(",");
			sb.append("\"introduction\":").append(get(introduction)).append(",");
			// This nested object mirrors external_ad_disp_mng from L-14.
			sb.append("\"external_ad_disp_mng\":{");
			sb.append("\"sort_no\":").append(_sort_no).append(",");
			sb.append("\"special_frame_flg\":").append(_special_frame_flg).append(",");
			sb.append("\"start_date\":").append(get(_start_date)).append(",");
			sb.append("\"end_date\":").append(get(_end_date)).append(",");
			sb.append("\"indicator_start_date\":").append(get(_indicator_start_date)).append(",");
			sb.append("\"indicator_end_date\":").append(get(_indicator_end_date)).append(",");
			sb.append("\"indicator_status\":").append(_indicator_status).append(",");
			sb.append("\"ad_content_kind\":").append(_ad_content_kind);
			sb.append("}");
			sb.append("}");
			return sb.toString();

		}

		public String getLaunchClass() {
			return launch_class;
		}

		/**
		 * Finds the movie_url= parameter in the query part of movie_url and URL-decodes its value.
		 * Example: "a=1&movie_url=%2Fv%2Fclip.mp4" yields "/v/clip.mp4". Returns null when there
		 * is no query or no such parameter.
		 */
		public String getMovieUrl() {
			String url = getMovieUrlWithQuery();
			if (url != null) {
				String[] params = url.split("&");

				try {
					if (params != null) {
						for (String param : params) {
							if (param.indexOf("movie_url=") >= 0) {
								int pos = param.indexOf("movie_url=") + "movie_url=".length();
								if (pos > 0) {
									String arg = param.substring(pos);
									arg = URLDecoder.decode(arg, "utf-8");
									LogUtils.debug("getMovieUrl = " + arg);
									return arg;

								}
							}
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		public String getMovieUrlWithQuery() {

			LogUtils.debug("movie_url = " + movie_url);
			int pos = movie_url == null ? -1 : movie_url.indexOf("movie_url");
			String url = null;
			if (pos >= 0) {
				pos = movie_url.indexOf("valdelix://ext-app:80/movie?");
				pos += "valdelix://ext-app:80/movie?".length();
				if (pos > 0) {
					url = movie_url.substring(pos);
				}
				LogUtils.debug("query = " + url);
			}

			return url;

		}

		/**
		 * After a priority draw this holds the running total set during the draw, not the spec's
		 * own priority.
		 */
		public int getPriority() {
			return this.priority;
		}

		public double getRate() {
			return this.rate;
		}

		public String getTargetUrl() {
			return target_url;
		}

		public String getappsURL() {
			return this.apps_url;
		}

		/**
		 * Reads one L-14 list item. URL arrays are created only when present with at least one
		 * item, and the name arrays are derived from them. external_ad_disp_mng is read with
		 * getJSONObject, so an item without it throws, returns false and is left out of OwnList.
		 */
		public boolean parsejson(JSONObject jsonobj) {
			try {

				if (jsonobj.has("ad_id")) {
					this.ad_id = jsonobj.optInt("ad_id");
				}
				if (jsonobj.has("genre")) {
					this.genre = jsonobj.getString("genre");
				}
				if (jsonobj.has("title")) {
					this.title = jsonobj.getString("title");
				}
				if (jsonobj.has("short_title")) {
					this.short_title = jsonobj.getString("short_title");
				}
				if (jsonobj.has("country_code")) {
					this.country_code = jsonobj.getString("country_code");
				}
				if (jsonobj.has("category_id")) {
					this.category_id = jsonobj.getString("category_id");
				}
				if (jsonobj.has("appli_id")) {
					this.appli_id = jsonobj.getString("appli_id");
				}
				if (jsonobj.has("target_url")) {
					this.target_url = jsonobj.getString("target_url");
				}
				if (jsonobj.has("banner_icon_url")) {
					this.banner_icon_url = jsonobj.getString("banner_icon_url");
				}
				if (jsonobj.has("banner_url")) {
					this.banner_url = jsonobj.getString("banner_url");
				}
				if (jsonobj.has("interstitial_banner_url")) {
					this.interstitial_banner_url = jsonobj.getString("interstitial_banner_url");
				}
				if (jsonobj.has("description")) {
					this.description = jsonobj.getString("description");
				}
				if (jsonobj.has("introduction")) {
					this.introduction = jsonobj.getString("introduction");
				}
				if (jsonobj.has("indicator")) {
					this.indicator = jsonobj.getString("indicator");
				}
				if (jsonobj.has("carrier")) {
					this.carrier = jsonobj.getString("carrier");
				}
				if (jsonobj.has("pay")) {
					this.pay = jsonobj.getString("pay");
				}
				if (jsonobj.has("default_scheme")) {
					this.default_scheme = jsonobj.getString("default_scheme");
				}
				if (jsonobj.has("default_package")) {
					this.default_package = jsonobj.getString("default_package");
				}
				if (jsonobj.has("launch_class")) {
					this.launch_class = jsonobj.getString("launch_class");
				}
				if (jsonobj.has("incentive_type")) {
					this.incentive_type = jsonobj.getString("incentive_type");
				}
				if (jsonobj.has("read_flg")) {
					this.read_flg = jsonobj.optInt("read_flg");
				}
				if (jsonobj.has("primary_flg")) {
					this.primary_flg = jsonobj.getBoolean("primary_flg");
				}
				if (jsonobj.has("ad_type")) {
					this.ad_type = jsonobj.optInt("ad_type");
				}
				if (jsonobj.has("poster_url_rect")) {
					this.poster_url_rect = jsonobj.getString("poster_url_rect");
				}
				if (jsonobj.has("movie_url")) {
					this.movie_url = jsonobj.getString("movie_url");
				}
				if (jsonobj.has("movie_end_img_url")) {
					this.movie_end_img_url = jsonobj.getString("movie_end_img_url");
				}
				if (jsonobj.has("delete_flg")) {
					this.delete_flg = jsonobj.getString("delete_flg");
				}
				if (jsonobj.has("popup_image_url")) {
					this.popup_image_url = jsonobj.getString("popup_image_url");
				}
				if (jsonobj.has("last_update")) {
					this.last_update = jsonobj.getString("last_update");
				}
				if (jsonobj.has("entry_date")) {
					this.entry_date = jsonobj.getString("entry_date");
				}
				if (jsonobj.has("save_target_url")) {
					this.save_target_url = jsonobj.getString("save_target_url");
				}
				if (jsonobj.has("rate")) {
					this.rate = jsonobj.optDouble("rate");
				}
				// getJSONArray throws when the key holds something other than an array, and that
				// also drops the ad.
				if (jsonobj.has("banner_url_list") && jsonobj.getJSONArray("banner_url_list").length() >= 1) {
					JSONArray JSONlist = jsonobj.getJSONArray("banner_url_list");
					this.banner_url_list = new String[JSONlist.length()];
					for (int intIdx = 0; intIdx < JSONlist.length(); intIdx++) {
						this.banner_url_list[intIdx] = JSONlist.getString(intIdx);
					}
				}
				if (jsonobj.has("banner_icon_url_list") && jsonobj.getJSONArray("banner_icon_url_list").length() >= 1) {
					JSONArray JSONlist = jsonobj.getJSONArray("banner_icon_url_list");
					this.banner_icon_url_list = new String[JSONlist.length()];
					for (int intIdx = 0; intIdx < JSONlist.length(); intIdx++) {
						this.banner_icon_url_list[intIdx] = JSONlist.getString(intIdx);
					}
				}
				if (jsonobj.has("interstitial_banner_url_list") && jsonobj.getJSONArray("interstitial_banner_url_list").length() >= 1) {
					JSONArray JSONlist = jsonobj.getJSONArray("interstitial_banner_url_list");
					this.interstitial_banner_url_list = new String[JSONlist.length()];
					for (int intIdx = 0; intIdx < JSONlist.length(); intIdx++) {
						this.interstitial_banner_url_list[intIdx] = JSONlist.getString(intIdx);
					}
				}
				if (jsonobj.has("movie_url_list") && jsonobj.getJSONArray("movie_url_list").length() >= 1) {
					JSONArray JSONlist = jsonobj.getJSONArray("movie_url_list");
					this.movie_url_list = new String[JSONlist.length()];
					for (int intIdx = 0; intIdx < JSONlist.length(); intIdx++) {
						movie_url_list[intIdx] = JSONlist.getString(intIdx);
					}
				}
				if (jsonobj.has("poster_url_rect_list") && jsonobj.getJSONArray("poster_url_rect_list").length() >= 1) {
					JSONArray JSONlist = jsonobj.getJSONArray("poster_url_rect_list");
					this.poster_url_rect_list = new String[JSONlist.length()];
					for (int intIdx = 0; intIdx < JSONlist.length(); intIdx++) {
						this.poster_url_rect_list[intIdx] = JSONlist.getString(intIdx);
					}
				}
				if (jsonobj.has("movie_end_img_url_list") && jsonobj.getJSONArray("movie_end_img_url_list").length() >= 1) {
					JSONArray JSONlist = jsonobj.getJSONArray("movie_end_img_url_list");
					this.movie_end_img_url_list = new String[JSONlist.length()];
					for (int intIdx = 0; intIdx < JSONlist.length(); intIdx++) {
						this.movie_end_img_url_list[intIdx] = JSONlist.getString(intIdx);
					}
				}
				// Example: a URL ending in "/img/b1.png" gives the name "b1.png". The first name
				// is the default until getJSONData picks again.
				if (banner_icon_url_list != null) {
					// URLからファイル名を取得
					this.banner_icon_name_list = new String[banner_icon_url_list.length];
					for (int intIdx = 0; intIdx < banner_icon_url_list.length; intIdx++) {
						String[] sp = banner_icon_url_list[intIdx].split("/");
						this.banner_icon_name_list[intIdx] = sp[sp.length - 1];
					}
					this.banner_icon_name = this.banner_icon_name_list[0];
				}
				if (banner_url_list != null) {
					// URLからファイル名を取得
					this.banner_name_list = new String[banner_url_list.length];
					for (int intIdx = 0; intIdx < banner_url_list.length; intIdx++) {
						String[] sp = banner_url_list[intIdx].split("/");
						this.banner_name_list[intIdx] = sp[sp.length - 1];
					}
					this.banner_name = this.banner_name_list[0];
				}
				if (interstitial_banner_url_list != null) {
					// URLからファイル名を取得
					this.interstitial_banner_name_list = new String[interstitial_banner_url_list.length];
					for (int intIdx = 0; intIdx < interstitial_banner_url_list.length; intIdx++) {
						String[] sp = interstitial_banner_url_list[intIdx].split("/");
						this.interstitial_banner_name_list[intIdx] = sp[sp.length - 1];
					}
					this.interstitial_banner_name = this.interstitial_banner_name_list[0];
				}

				// These keys are all optional. Missing ones keep their defaults, and for _end_date
				// that keeps the ad out of publication.
				JSONObject JSONlist2 = jsonobj.getJSONObject("external_ad_disp_mng");
				if (JSONlist2 != null) {
					if (JSONlist2.has("sort_no")) {
						this._sort_no = JSONlist2.optInt("sort_no");
					}
					if (JSONlist2.has("special_frame_flg")) {
						this._special_frame_flg = JSONlist2.optInt("special_frame_flg");
					}
					if (JSONlist2.has("indicator")) {
						this._indicator = JSONlist2.getString("indicator");
					}
					if (JSONlist2.has("start_date")) {
						this._start_date = JSONlist2.getString("start_date");
					}
					if (JSONlist2.has("end_date")) {
						this._end_date = JSONlist2.getString("end_date");
					}
					if (JSONlist2.has("indicator_start_date")) {
						this._indicator_start_date = JSONlist2.getString("indicator_start_date");
					}
					if (JSONlist2.has("indicator_end_date")) {
						this._indicator_end_date = JSONlist2.getString("indicator_end_date");
					}
					if (JSONlist2.has("indicator_status")) {
						this._indicator_status = JSONlist2.optInt("indicator_status");
					}
					if (JSONlist2.has("targeting_disp_flg")) {
						this._targeting_disp_flg = JSONlist2.optInt("targeting_disp_flg");
					}
					if (JSONlist2.has("movie_voice_flg")) {
						this._movie_voice_flg = JSONlist2.optInt("movie_voice_flg");
					}
					if (JSONlist2.has("ad_content_kind")) {
						this._ad_content_kind = JSONlist2.optInt("ad_content_kind");
					}
				}

				return true;
			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
				return false;
			}
		}

		/**
		 * Called twice per priority draw: first with the spec's priority, then with the running
		 * total.
		 */
		public void setPriority(int pri) {
			this.priority = pri;
		}

		public void setappsURL(String url) {
			this.apps_url = url;
		}
	}
}
