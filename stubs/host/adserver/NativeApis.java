// Stand-in for the ad SDK's server: the native-ad APIs L-14 and L-15, which feed the SDK's own ad views.
package adserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both need the "ad" session of LA-1. L-14 carries the app's native ads (AdData.nativeAds), the
 * locations and frequencies of its views, their targeting and the app's external-ad targeting;
 * L-15 names the html templates of the views (AdFiles serves them and the files the ads name).
 */
class NativeApis {
    /** The ad types of the views, each with its template. */
    static final String[] TEMPLATES = {"banner_2.html", "icon_3.html", "interstitial_5.html"};

    static void register(AdServer server) {
        AdData data = server.data;
        server.route("/ad/external/app/allAdDataForDisplay.php", call -> adDataForDisplay(data, call));
        server.route("/ad/external/layout/index.php", call -> layoutIndex(data, call));
    }

    /** L-14: the ad data of the app's views, kept by the SDK for update_term_format_second seconds. */
    static JSONObject adDataForDisplay(AdData data, Call call) throws JSONException {
        if (data.session(call, RecommendApis.SDK) == null) {
            return call.notLoggedIn();
        }
        AdData.App app = data.app(call.param("ua_appli_id"));
        if (app == null) {
            return call.error(Call.APPLICATION_NOT_FOUND, "not_found");
        }
        Double rate = app.externalAdRate;
        JSONObject external = new JSONObject().put("find_flg", rate == null ? 0 : 1).put("display_flg", rate == null || rate <= 0 ? 0 : 1)
                .put("level_rating_list", new JSONArray().put(new JSONObject().put("ad_type", 9).put("rate", rate == null ? 0 : rate)));
        JSONArray ratings = new JSONArray();
        for (int adType : new int[] {2, 3, 5}) {
            ratings.put(new JSONObject().put("ad_type", adType).put("rate", 100));
        }
        JSONObject targeting = new JSONObject().put("targeting_flg", app.targeting ? 1 : 0).put("find_flg", 1).put("display_flg", 1)
                .put("level_rating_list", ratings).put("external_ad", external);
        JSONArray models = new JSONArray();
        JSONArray frequencies = new JSONArray();
        for (AdData.AdLocation location : app.locations) {
            models.put(new JSONObject().put("ad_model", location.adModel).put("ad_location", location.location).put("ad_type", location.adType));
            if (location.adType == 5) {
                frequencies.put(new JSONObject().put("ad_location", location.location).put("ad_type", 5)
                        .put("frequency_m", location.frequencyM).put("frequency_n", location.frequencyN));
            }
        }
        JSONArray banners = new JSONArray();
        for (String model : app.frames.keySet()) {
            banners.put(new JSONObject().put("ad_model", model).put("status", app.frames.get(model) ? 1 : 0));
        }
        String base = "https://" + call.host;
        JSONArray list = new JSONArray();
        JSONArray specs = new JSONArray();
        for (AdData.NativeAd nativeAd : data.nativeAds) {
            list.put(listEntry(data, nativeAd, base));
            if (nativeAd.adType == 5 && nativeAd.spec) {
                specs.put(new JSONObject().put("ad_id_to", nativeAd.ad.adId).put("ad_type", 5).put("priority", nativeAd.priority)
                        .put("max_display_count_daily", nativeAd.maxDaily).put("max_display_count_total", nativeAd.maxTotal)
                        .put("installed_ad_display_flg", 0));
            }
        }
        return call.ok().put("update_term_format_second", "3600").put("country_code", call.param("ua_region"))
                .put("list", list).put("ad_model_setting_list", models)
                .put("interstitial_spec_list", new JSONObject().put("ad_display_spec", specs).put("ad_location_display_spec", frequencies))
                .put("recommend_info", new JSONObject().put("use_rate_flg", app.useRate ? 1 : 0))
                .put("targeting_info", targeting)
                .put("banner_display_status_list", banners);
    }

    /** One ad of L-14's list: its app, its images (and movie) on the server, shown from yesterday for a month. */
    private static JSONObject listEntry(AdData data, AdData.NativeAd nativeAd, String base) throws JSONException {
        AdData.Ad ad = nativeAd.ad;
        String image = base + "/img/ad/" + ad.adId + "_" + nativeAd.adType + ".png";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long day = 24L * 60 * 60 * 1000;
        JSONObject shown = new JSONObject().put("start_date", format.format(new Date(System.currentTimeMillis() - day)))
                .put("end_date", format.format(new Date(System.currentTimeMillis() + 30 * day)))
                .put("ad_content_kind", nativeAd.movie ? 2 : 1).put("targeting_disp_flg", 1);
        JSONObject entry = new JSONObject().put("ad_id", ad.adId).put("appli_id", ad.appliId).put("ad_type", nativeAd.adType)
                .put("title", nativeAd.title == null ? ad.packageName : nativeAd.title).put("default_package", ad.packageName).put("category_id", data.app(ad.appliId).categoryId)
                .put("incentive_type", ad.reward ? "REWARD_INSTALL" : "REWARD_NONE").put("rate", nativeAd.rate)
                .put("target_url", base + "/ad/external/click/regist.php?ad_id_to=" + ad.adId + "&ad_type=" + nativeAd.adType)
                .put("external_ad_disp_mng", shown);
        String list = nativeAd.adType == 2 ? "banner_url_list" : nativeAd.adType == 3 ? "banner_icon_url_list" : "interstitial_banner_url_list";
        entry.put(list, new JSONArray().put(image));
        if (nativeAd.movie) {
            String movie = "valdelix://ext-app:80/movie?ad_id=" + ad.adId + "&movie_url=" + URLEncoder.encode(base + "/movie/" + ad.adId + ".mp4",
                    StandardCharsets.UTF_8);
            String poster = base + "/img/ad/" + ad.adId + "_poster.png";
            entry.put("movie_url", movie).put("movie_url_list", new JSONArray().put(movie))
                    .put("poster_url_rect", poster).put("poster_url_rect_list", new JSONArray().put(poster));
        }
        return entry;
    }

    /** L-15: the html templates of the views, as file names to fetch. */
    static JSONObject layoutIndex(AdData data, Call call) throws JSONException {
        if (data.session(call, RecommendApis.SDK) == null) {
            return call.notLoggedIn();
        }
        JSONArray list = new JSONArray();
        for (String template : TEMPLATES) {
            list.put(new JSONObject().put("path", template).put("file_name", template).put("url", "https://" + call.host + "/template/" + template));
        }
        return call.ok().put("list", list);
    }
}
