// Stand-in for the ad SDK's server: the files its views fetch (templates, ad images, movies, player images) and the
// ad list pages its web views show (L-2 and R-3, behind the LA-1 / RA-1 login).
package adserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Images are plain placeholders drawn on request: a solid colour of the ad (or player control),
 * sized for its use. The movie is one short placeholder clip (movie.mp4 beside this file). The
 * templates show the apps the SDK writes into them ([[SDK_APPS]]) and close through
 * valdelix://ext-app:80/close; the list pages link each ad to its store page the SDK's way, and
 * offer the list of another country.
 */
class AdFiles {
    static void register(AdServer server) {
        AdData data = server.data;
        server.route("/template/", call -> template(call));
        server.route("/img/ad/", call -> adImage(data, call));
        server.route("/img/assets/media_player/", call -> call.file(png(48, 48, 0x404040 + call.path.length() * 0x10101), "image/png"));
        server.route("/movie/", call -> movie(data, call));
        server.route("/ad/external/index.php", call -> listPage(data, call, RecommendApis.SDK, data.ads));
        server.route("/reward/app/index.php", call -> listPage(data, call, RewardApis.SDK, data.installableRewardAds(device(data, call))));
    }

    private static AdData.Device device(AdData data, Call call) {
        AdData.Session session = data.session(call, RewardApis.SDK);
        return data.device(session == null ? "" : session.udid);
    }

    /** An html template of L-15: the apps in a column, each its image linking to its target. */
    static JSONObject template(Call call) {
        String name = call.path.substring("/template/".length());
        if (!java.util.Arrays.asList(NativeApis.TEMPLATES).contains(name)) {
            return call.file(null, null);
        }
        String image = name.startsWith("banner") ? "banner_url" : name.startsWith("icon") ? "banner_icon_url" : "interstitial_banner_url";
        String html = "<!DOCTYPE html>\n<html><head><meta name=\"viewport\" content=\"width=device-width\"></head>\n"
                + "<body style=\"margin:0\" data-country=\"[[COUNTRY_CODE]]\" data-location=\"[[AD_LOCATION]]\" data-align=\"[[VARTICAL_ALIGN]]\">\n"
                + "<a id=\"close\" href=\"valdelix://ext-app:80/close\">&times;</a><div id=\"ads\"></div>\n"
                + "<script>\nvar apps = [[SDK_APPS]];\nfor (var i = 0; i < apps.length; i++) {\n"
                + "  var a = document.createElement('a'); a.href = apps[i].target_url;\n"
                + "  var img = document.createElement('img'); img.src = apps[i]." + image + "; img.alt = apps[i].title;\n"
                + "  a.appendChild(img); document.getElementById('ads').appendChild(a);\n}\n</script>\n</body></html>\n";
        return call.file(html.getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8");
    }

    /** /img/ad/{ad id}_{2, 3, 5 or poster}.png of an ad the server runs. */
    static JSONObject adImage(AdData data, Call call) {
        String name = call.path.substring("/img/ad/".length());
        for (AdData.Ad ad : data.ads) {
            int color = 0x3060c0 + Integer.parseInt(ad.adId) * 0x1f3b;
            if (name.equals(ad.adId + "_2.png")) {
                return call.file(png(320, 50, color), "image/png");
            } else if (name.equals(ad.adId + "_3.png")) {
                return call.file(png(57, 57, color), "image/png");
            } else if (name.equals(ad.adId + "_5.png") || name.equals(ad.adId + "_poster.png")) {
                return call.file(png(300, 250, color), "image/png");
            }
        }
        return call.file(null, null);
    }

    /** /movie/{ad id}.mp4 of a movie ad. */
    static JSONObject movie(AdData data, Call call) {
        for (AdData.NativeAd nativeAd : data.nativeAds) {
            if (nativeAd.movie && call.path.equals("/movie/" + nativeAd.ad.adId + ".mp4")) {
                try {
                    return call.file(Files.readAllBytes(Paths.get("stubs/host/adserver/movie.mp4")), "video/mp4");
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return call.file(null, null);
    }

    /**
     * L-2 and R-3: the list page of the web view, for the session of sdk. Each ad links to its
     * store page (storeLink).
     */
    static JSONObject listPage(AdData data, Call call, String sdk, List<AdData.Ad> ads) throws JSONException {
        if (data.session(call, sdk) == null) {
            return call.notLoggedIn();
        }
        List<String> installed = new ArrayList<String>(call.params("install_ad_id_list[]"));
        installed.addAll(call.params("appli_id_list[]"));
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><body>\n<a id=\"close\" href=\"valdelix://ext-app:80/close\">&times;</a>\n<ul>\n");
        for (AdData.Ad ad : ads) {
            if (installed.contains(ad.adId) || installed.contains(ad.appliId)) {
                continue;
            }
            html.append("<li><a href=\"").append(storeLink(data, ad, "1").replace("&", "&amp;")).append("\"><img src=\"/img/ad/")
                    .append(ad.adId).append("_3.png\">").append(ad.packageName).append("</a></li>\n");
        }
        html.append("</ul>\n");
        // The same list for another country: the SDK fetches its native ads again for it.
        String country = "JP".equals(call.param("country_code")) ? "US" : "JP";
        String again = "https://" + call.host + call.path + "?is_sdk=1&ad_location=" + call.param("ad_location") + "&country_code=" + country;
        html.append("<a id=\"country\" href=\"valdelix://ext-app:80/").append(URLEncoder.encode(again, StandardCharsets.UTF_8))
                .append("#changeDest\">").append(country).append("</a>\n</body></html>\n");
        return call.file(html.toString().getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8");
    }

    /**
     * The SDK's link to the store page of ad's app (valdelix://ext-app:80/), which tells the SDK the
     * ad and ad type an install comes from.
     */
    static String storeLink(AdData data, AdData.Ad ad, String adType) {
        return "valdelix://ext-app:80/" + URLEncoder.encode("market://details?id=" + ad.packageName, StandardCharsets.UTF_8)
                + "?default_package=" + ad.packageName + "&ad_id_from=" + ad.adId + "&category_id=" + data.app(ad.appliId).categoryId
                + "&ad_type=" + adType;
    }

    /** A PNG of width x height in one colour (0xRRGGBB). */
    static byte[] png(int width, int height, int color) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + width * 3];
                for (int x = 0; x < width; x++) {
                    row[1 + x * 3] = (byte) (color >> 16);
                    row[2 + x * 3] = (byte) (color >> 8);
                    row[3 + x * 3] = (byte) color;
                }
                for (int y = 0; y < height; y++) {
                    deflate.write(row);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(png, "IHDR", new byte[] {(byte) (width >> 24), (byte) (width >> 16), (byte) (width >> 8), (byte) width,
                (byte) (height >> 24), (byte) (height >> 16), (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0});
            chunk(png, "IDAT", raw.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] head = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(head);
        crc.update(data);
        int n = data.length;
        out.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        out.write(head);
        out.write(data);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
