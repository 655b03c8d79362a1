// Stand-in for the ad SDK's server: the reward APIs RA-1, RA-3, R-1, R-8, R-9, R-10, R-11, R-14.
package adserver;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The APIs the SDK calls after its reward login need the "reward" session of RA-1. That login
 * needs a user id and the request's signature; the signing key is the SDK's hidden one, which this
 * stand-in does not hold, so it can only require a signature of the right form (64 hex digits).
 */
class RewardApis {
    static final String SDK = "reward";

    static void register(AdServer server) {
        AdData data = server.data;
        server.route("/reward/auth/login.php", call -> login(data, call));
        server.route("/reward/auth/checkLoginStatus.php", call -> RecommendApis.checkLogin(data, call, SDK));
        server.route("/reward/app/install/regist.php", call -> installRegist(data, call));
        server.route("/reward/app/install/report/regist.php", call -> installReport(data, call));
        server.route("/reward/app/install/appliid/index.php", call -> installedAppliIdIndex(data, call));
        server.route("/reward/banner/detail.php", call -> bannerDetail(data, call));
        server.route("/reward/app/checkAllInstall.php", call -> checkAllInstall(data, call));
        server.route("/reward/app/preInfoForDisplay.php", call -> preInfoForDisplay(data, call));
    }

    /** RA-1: a signed login of a user on a device. */
    static JSONObject login(AdData data, Call call) throws JSONException {
        if (call.param("user_id") == null) {
            return call.parameterError("user_id");
        }
        String signature = call.param("signature");
        if (signature == null || !signature.matches("[0-9a-f]{64}")) {
            return call.error(Call.LOGIN_FAILED, "authorization");
        }
        return RecommendApis.login(data, call, SDK);
    }

    /** the install of a reward app on a device; answers the app's campaign flag. */
    static JSONObject installRegist(AdData data, Call call) throws JSONException {
        AdData.App app = data.app(call.param("appli_id"));
        if (app == null) {
            return call.error(Call.APPLICATION_NOT_FOUND, "not_found");
        }
        if (call.param("udid") == null) {
            return call.parameterError("udid");
        }
        data.device(call.param("udid")).installedAppliIds.add(app.appliId);
        return call.ok().put("campaign_flg", app.campaignFlg);
    }

    /** the apps of appli_id_list[] are installed on the device. */
    static JSONObject installReport(AdData data, Call call) throws JSONException {
        AdData.Session session = data.session(call, SDK);
        if (session == null) {
            return call.notLoggedIn();
        }
        List<String> ids = call.params("appli_id_list[]");
        if (ids.isEmpty() || ids.size() > 10) {
            return call.parameterError("appli_id_list[]");
        }
        data.device(session.udid).installedAppliIds.addAll(ids);
        return call.ok();
    }

    /** the apps of the reward ads, whose installs the SDK looks for. */
    static JSONObject installedAppliIdIndex(AdData data, Call call) throws JSONException {
        if (data.session(call, SDK) == null) {
            return call.notLoggedIn();
        }
        JSONArray list = new JSONArray();
        for (AdData.Ad ad : data.ads) {
            if (ad.reward) {
                list.put(new JSONObject().put("appli_info",
                        new JSONObject().put("appli_id", ad.appliId).put("default_package", ad.packageName)));
            }
        }
        return call.ok().put("list", list);
    }

    /** the reward banner shows ("1") while the app may use rewards and one is left to earn. */
    static JSONObject bannerDetail(AdData data, Call call) throws JSONException {
        AdData.Session session = data.session(call, SDK);
        if (session == null) {
            return call.notLoggedIn();
        }
        AdData.App app = data.app(call.param("ua_appli_id"));
        if (app == null) {
            return call.error(Call.APPLICATION_NOT_FOUND, "not_found");
        }
        return call.ok().put("info", new JSONObject().put("status", String.valueOf(bannerStatus(data, app, session)))
                .put("expire", String.valueOf(app.expire)));
    }

    /** "1" when every reward app is installed on the device, else "0". */
    static JSONObject checkAllInstall(AdData data, Call call) throws JSONException {
        AdData.Session session = data.session(call, SDK);
        if (session == null) {
            return call.notLoggedIn();
        }
        return call.ok().put("all_install_flg", allInstalled(data, session) ? "1" : "0");
    }

    /** R-11's flag and R-10's banner status together, as numbers. */
    static JSONObject preInfoForDisplay(AdData data, Call call) throws JSONException {
        AdData.Session session = data.session(call, SDK);
        if (session == null) {
            return call.notLoggedIn();
        }
        AdData.App app = data.app(call.param("ua_appli_id"));
        if (app == null) {
            return call.error(Call.APPLICATION_NOT_FOUND, "not_found");
        }
        return call.ok().put("all_install_flg", allInstalled(data, session) ? 1 : 0)
                .put("info", new JSONObject().put("status", bannerStatus(data, app, session)).put("expire", app.expire));
    }

    private static boolean allInstalled(AdData data, AdData.Session session) {
        return data.installableRewardAds(data.device(session.udid)).isEmpty();
    }

    private static int bannerStatus(AdData data, AdData.App app, AdData.Session session) {
        return app.reward && !allInstalled(data, session) ? 1 : 0;
    }
}
