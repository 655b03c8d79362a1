// Stand-in for the ad SDK's server: the analysis APIs AN-1, AN-2, AN-3, AN-5 and AN-7.
package adserver;

import org.json.JSONException;
import org.json.JSONObject;

/** AN-2 and AN-3 come after a login, of either SDK part. */
class AnalysisApis {
    static void register(AdServer server) {
        AdData data = server.data;
        server.route("/analysis/regist.php", call -> regist(data, call));
        server.route("/analysis/list/regist.php", call -> listRegist(data, call));
        server.route("/analysis/click/regist.php", call -> clickRegist(data, call));
        server.route("/analysis/app/getSyncStatus.php", call -> call.ok().put("browser", "2").put("version", "1"));
        server.route("/analysis/app/getSyncUrl.php", call -> syncUrl(call));
    }

    /** AN-5: the page the SDK opens in the browser after AN-7 (browser status), for the device. */
    static JSONObject syncUrl(Call call) throws JSONException {
        if (call.param("udid") == null) {
            return call.parameterError("udid");
        }
        return call.ok().put("url", "https://" + call.host + "/sync?udid=" + call.param("udid"));
    }

    /** AN-1: an action of a device (first boot, daily use, user id, reach point). */
    static JSONObject regist(AdData data, Call call) throws JSONException {
        if (call.param("udid") == null) {
            return call.parameterError("udid");
        }
        if (call.param("action_type") == null) {
            return call.parameterError("action_type");
        }
        data.device(call.param("udid")).actions.add(call.param("action_type"));
        return call.ok();
    }

    /** AN-2: ads shown, one entry of each list per ad; install flags are "1" or "0". */
    static JSONObject listRegist(AdData data, Call call) throws JSONException {
        if (!loggedIn(data, call)) {
            return call.notLoggedIn();
        }
        if (call.param("impression_id") == null) {
            return call.parameterError("impression_id");
        }
        int ads = call.params("appli_id_to_list[]").size();
        for (String list : new String[] {"creative_id_list[]", "incentive_type_list[]", "install_flg_list[]"}) {
            if (call.params(list).size() != ads) {
                return call.parameterError(list);
            }
        }
        for (String flag : call.params("install_flg_list[]")) {
            if (!flag.equals("1") && !flag.equals("0")) {
                return call.parameterError("install_flg_list[]");
            }
        }
        return call.ok();
    }

    /** AN-3: a touch of a shown ad. */
    static JSONObject clickRegist(AdData data, Call call) throws JSONException {
        if (!loggedIn(data, call)) {
            return call.notLoggedIn();
        }
        for (String name : new String[] {"impression_id", "appli_id_to", "creative_id", "install_flg"}) {
            if (call.param(name) == null) {
                return call.parameterError(name);
            }
        }
        return call.ok();
    }

    private static boolean loggedIn(AdData data, Call call) {
        return data.session(call, RecommendApis.SDK) != null || data.session(call, RewardApis.SDK) != null;
    }
}
