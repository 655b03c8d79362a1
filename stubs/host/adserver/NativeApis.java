// Stand-in for the ad SDK's server: the native-ad APIs L-14 and L-15, which feed the SDK's own ad views.
package adserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both need the "ad" session of LA-1. So far they carry no ad of the SDK's own views (empty lists
 * and specs, no templates); L-14 carries the app's external-ad targeting.
 */
class NativeApis {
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
        return call.ok().put("update_term_format_second", "3600").put("country_code", call.param("ua_region"))
                .put("list", new JSONArray()).put("ad_model_setting_list", new JSONArray())
                .put("interstitial_spec_list", new JSONObject().put("ad_display_spec", new JSONArray()).put("ad_location_display_spec", new JSONArray()))
                .put("recommend_info", new JSONObject())
                .put("targeting_info", new JSONObject().put("targeting_flg", 0).put("external_ad", external))
                .put("banner_display_status_list", new JSONArray());
    }

    /** L-15: the html templates of the views, as file names to fetch. */
    static JSONObject layoutIndex(AdData data, Call call) throws JSONException {
        if (data.session(call, RecommendApis.SDK) == null) {
            return call.notLoggedIn();
        }
        return call.ok().put("list", new JSONArray());
    }
}
