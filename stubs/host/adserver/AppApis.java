// Stand-in for the ad SDK's server: the app APIs and A-3 (ValdelixApiUrl's APP_* paths).
package adserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The app is the one whose key the SDK sends as ua_appli_id. None of these needs a login. */
class AppApis {
    static void register(AdServer server) {
        AdData data = server.data;
        server.route("/app/info/index.php", call -> appInfo(data, call));
        server.route("/app/setting/index.php", call -> appSetting(data, call));
        server.route("/app/env/detail.php", call -> envDetail(data, call));
    }

    /** every app the server knows, with its package. */
    static JSONObject appInfo(AdData data, Call call) throws JSONException {
        JSONArray list = new JSONArray();
        for (AdData.App app : data.apps.values()) {
            list.put(new JSONObject().put("appli_id", app.appliId).put("default_package", app.packageName));
        }
        return call.ok().put("list", list);
    }

    /** whether the app may use the SDK ("init") and its reward part ("reward"). */
    static JSONObject appSetting(AdData data, Call call) throws JSONException {
        AdData.App app = data.app(call.param("ua_appli_id"));
        if (app == null) {
            return call.error(Call.APPLICATION_NOT_FOUND, "not_found");
        }
        return call.ok().put("init", app.init ? "1" : "0").put("reward", app.reward ? "1" : "0");
    }

    /** the environment the server imposes on the app, if any. */
    static JSONObject envDetail(AdData data, Call call) throws JSONException {
        AdData.App app = data.app(call.param("ua_appli_id"));
        if (app == null) {
            return call.error(Call.APPLICATION_NOT_FOUND, "not_found");
        }
        Integer env = app.environment;
        return call.ok().put("env_setting_flg", env == null ? 0 : 1).put("env", env == null ? 0 : env);
    }
}
