// Stand-in for the ad SDK's server: the recommend ("ad") APIs LA-1, LA-2, L-1, L-3, L-4, L-5, L-6, L-7, L-11, L-12, L-13.
package adserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The APIs the SDK calls after its login (L-4, L-11, L-12, L-13) need the "ad" session of LA-1;
 * those naming an ad model need one of the app's frames.
 */
class RecommendApis {
    static final String SDK = "ad";

    static void register(AdServer server) {
        AdData data = server.data;
        server.route("/ad/auth/login.php", call -> login(data, call, SDK));
        server.route("/ad/auth/checkLoginStatus.php", call -> checkLogin(data, call, SDK));
        server.route("/ad/external/app/install/regist.php", call -> installRegist(data, call));
        server.route("/ad/external/detail.php", call -> detail(data, call));
        server.route("/ad/external/click/regist.php", call -> clickRegist(data, call));
        server.route("/ad/external/app/start.php", call -> appStart(data, call));
        server.route("/ad/external/banner/detail.php", call -> bannerDetail(data, call));
        server.route("/ad/external/adid/index.php", call -> adidIndex(data, call));
        server.route("/ad/external/app/read/checkAllRead.php", call -> checkAllRead(data, call));
        server.route("/ad/external/app/read/regist.php", call -> readRegist(data, call));
        server.route("/ad/external/app/preInfoForDisplay.php", call -> preInfoForDisplay(data, call));
    }

    /**
     * LA-1 (and RA-1 for sdk "reward"): opens a session for the udid and sets its cookie. The SDK
     * posts it; its web view GETs it with "rturl", and is then sent on there.
     */
    static JSONObject login(AdData data, Call call, String sdk) throws JSONException {
        String udid = call.param("udid");
        if (udid == null) {
            return call.parameterError("udid");
        }
        call.cookie = Call.SESSION_COOKIE + "=" + data.login(sdk, udid, call.param("user_id"));
        if ("GET".equals(call.method) && call.param("rturl") != null) {
            call.redirect = call.param("rturl");
        }
        return call.ok();
    }

    /** LA-2 (and RA-3): whether the caller's cookie names a live session of sdk. */
    static JSONObject checkLogin(AdData data, Call call, String sdk) throws JSONException {
        return call.ok().put("login_status", data.session(call, sdk) != null);
    }

    /** L-1: the install of the app on a device, with the ad it came from (ad_id_from, ad_type) if known. */
    static JSONObject installRegist(AdData data, Call call) throws JSONException {
        String udid = call.param("udid");
        if (udid == null) {
            return call.parameterError("udid");
        }
        if (call.param("category_id") == null) {
            return call.parameterError("category_id");
        }
        data.device(udid).installs.add(new String[] {call.param("ad_id_from"), call.param("ad_type")});
        return call.ok();
    }

    /** L-3: the app's category, and the country of the device's region. */
    static JSONObject detail(AdData data, Call call) throws JSONException {
        AdData.App app = data.app(call.param("appli_id"));
        if (app == null) {
            return call.error(Call.APPLICATION_NOT_FOUND, "not_found");
        }
        String region = call.param("ua_region");
        return call.ok().put("category_id", app.categoryId).put("country_code", region == null ? "JP" : region);
    }

    /**
     * L-5: the click page a tap on an ad of the SDK's views leads to. It counts the click of the ad
     * ad_id_to names and sends the web view on to the store page of its app, as the list pages link it.
     */
    static JSONObject clickRegist(AdData data, Call call) throws JSONException {
        AdData.Ad ad = adTo(data, call);
        if (ad == null) {
            return call.error(Call.APPLICATION_NOT_FOUND, "not_found");
        }
        ad.clicks++;
        call.redirect = AdFiles.storeLink(data, ad, call.param("ad_type"));
        return call.ok();
    }

    /**
     * L-6: the app start page a tap on an ad of an installed app leads to. It sends the web view on to
     * L-5's link with the app's launch class, which the SDK starts.
     */
    static JSONObject appStart(AdData data, Call call) throws JSONException {
        AdData.Ad ad = adTo(data, call);
        if (ad == null) {
            return call.error(Call.APPLICATION_NOT_FOUND, "not_found");
        }
        call.redirect = AdFiles.storeLink(data, ad, call.param("ad_type")) + "&launch_class=" + data.app(ad.appliId).launchClass;
        return call.ok();
    }

    /** The ad ad_id_to names, or null. */
    private static AdData.Ad adTo(AdData data, Call call) {
        for (AdData.Ad ad : data.ads) {
            if (ad.adId.equals(call.param("ad_id_to"))) {
                return ad;
            }
        }
        return null;
    }

    /** L-4: whether the banner of the ad model shows ("1") or not ("0"), and for how long that holds. */
    static JSONObject bannerDetail(AdData data, Call call) throws JSONException {
        if (data.session(call, SDK) == null) {
            return call.notLoggedIn();
        }
        AdData.App app = data.app(call.param("ua_appli_id"));
        if (app == null) {
            return call.error(Call.APPLICATION_NOT_FOUND, "not_found");
        }
        if (!app.frames.containsKey(call.param("ad_model"))) {
            return call.parameterError("ad_model");
        }
        String status = app.frames.get(call.param("ad_model")) ? "1" : "0";
        return call.ok().put("info", new JSONObject().put("status", status).put("expire", String.valueOf(app.expire)));
    }

    /** L-7: every ad, with the package of the app it advertises. */
    static JSONObject adidIndex(AdData data, Call call) throws JSONException {
        JSONArray list = new JSONArray();
        for (AdData.Ad ad : data.ads) {
            list.put(new JSONObject().put("ad_id", ad.adId).put("default_package", ad.packageName));
        }
        return call.ok().put("list", list);
    }

    /** L-11: how many ads the device has not read in an ad location of a frame. */
    static JSONObject checkAllRead(AdData data, Call call) throws JSONException {
        AdData.Session session = data.session(call, SDK);
        if (session == null) {
            return call.notLoggedIn();
        }
        JSONObject invalid = invalidFrame(data, call);
        return invalid != null ? invalid : call.ok().put("unread_count", unread(data, session));
    }

    /** L-12: the ads of ad_id_list[] were shown on the device. */
    static JSONObject readRegist(AdData data, Call call) throws JSONException {
        AdData.Session session = data.session(call, SDK);
        if (session == null) {
            return call.notLoggedIn();
        }
        if (call.params("ad_id_list[]").isEmpty()) {
            return call.parameterError("ad_id_list[]");
        }
        data.device(session.udid).readAdIds.addAll(call.params("ad_id_list[]"));
        return call.ok();
    }

    /** L-13: the banner status (0/1) and unread count of an ad location of a frame. */
    static JSONObject preInfoForDisplay(AdData data, Call call) throws JSONException {
        AdData.Session session = data.session(call, SDK);
        if (session == null) {
            return call.notLoggedIn();
        }
        JSONObject invalid = invalidFrame(data, call);
        if (invalid != null) {
            return invalid;
        }
        boolean shows = data.app(call.param("ua_appli_id")).frames.get(call.param("ad_model"));
        return call.ok().put("banner_display_status", shows ? 1 : 0).put("unread_count", unread(data, session));
    }

    /** The error of a call from an unknown app, naming no frame of the app or no ad location; null when valid. */
    private static JSONObject invalidFrame(AdData data, Call call) throws JSONException {
        AdData.App app = data.app(call.param("ua_appli_id"));
        if (app == null) {
            return call.error(Call.APPLICATION_NOT_FOUND, "not_found");
        }
        if (!app.frames.containsKey(call.param("ad_model"))) {
            return call.parameterError("ad_model");
        }
        return call.param("ad_location") == null ? call.parameterError("ad_location") : null;
    }

    private static int unread(AdData data, AdData.Session session) {
        int count = 0;
        for (AdData.Ad ad : data.ads) {
            if (!data.device(session.udid).readAdIds.contains(ad.adId)) {
                count++;
            }
        }
        return count;
    }
}
