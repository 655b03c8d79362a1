// Stand-in for the ad SDK's server: its accounts (the apps it serves, the ads it runs, each device and session).
package adserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * It starts with one app embedding the SDK (the game, app key {@link #GAME}) and three ads of other
 * apps, two of them reward ads. A test may change these through the public fields before its calls.
 */
public class AdData {
    /** The app key the game initializes the SDK with. */
    public static final String GAME = "1001";

    /** An app the server knows. */
    public static class App {
        public final String appliId;
        public final String packageName;
        public String categoryId = "10";
        /** A-2's "init": the SDK may be used at all. */
        public boolean init = true;
        /** A-2's "reward": the reward SDK may be used. */
        public boolean reward = true;
        /** R-1's "campaign_flg" for installs of this app. */
        public String campaignFlg = "0";
        /** A-3's environment the server imposes (0 to 3), or null to leave the app's own. */
        public Integer environment;
        /** The app's ad frames by ad model ("1", "4", "5", "100", ...): true while its banner shows. */
        public final Map<String, Boolean> frames = new LinkedHashMap<String, Boolean>();
        /** Seconds the SDK may keep a banner status (L-4, R-10). */
        public int expire = 300;
        /** L-14's share (percent) of external ads among the app's ads, or null when it runs none. */
        public Double externalAdRate = 100.0;
        /** The locations of the app's own ad views (L-14's ad_model_setting_list). */
        public final List<AdLocation> locations = new ArrayList<AdLocation>();
        /** L-14's targeting_flg: each view's ads are drawn by the targeting's rates, not all alike. */
        public boolean targeting = false;
        /** L-14's use_rate_flg: with targeting, an ad is drawn by the weight of its rate. */
        public boolean useRate = false;
        /** L-6's activity that starts the app once installed. */
        public final String launchClass;

        App(String appliId, String packageName) {
            this.appliId = appliId;
            this.packageName = packageName;
            this.launchClass = packageName + ".MainActivity";
        }
    }

    /** An ad the server runs: it advertises an app. */
    public static class Ad {
        public final String adId;
        public final String appliId;
        public final String packageName;
        public final boolean reward;
        /** L-5's clicks on the ad in the SDK's views. */
        public int clicks;

        Ad(String adId, String appliId, String packageName, boolean reward) {
            this.adId = adId;
            this.appliId = appliId;
            this.packageName = packageName;
            this.reward = reward;
        }
    }

    /**
     * An ad of the SDK's own views (L-14's list): one of the ads shown as a banner (ad type 2), an
     * icon (3) or an interstitial (5), its images named by its id and type, an interstitial maybe
     * as a movie.
     */
    public static class NativeAd {
        public final Ad ad;
        public final int adType;
        public boolean movie;
        /** Its weight in a rate lottery (percent of the drawn ad type's total). */
        public double rate = 100;
        /** An interstitial's weight in a priority lottery, and how often it may show a day and in all. */
        public int priority = 10;
        public int maxDaily = 100;
        public int maxTotal = 1000;
        /** Whether L-14 lists the interstitial's display spec (priority and caps) at all. */
        public boolean spec = true;
        /** Its title in L-14, or null for its app's package name. */
        public String title;

        public NativeAd(Ad ad, int adType, boolean movie) {
            this.ad = ad;
            this.adType = adType;
            this.movie = movie;
        }
    }

    /** A location of the app's own views in an ad model, the ad type it shows and, for interstitials, m shows in n calls. */
    public static class AdLocation {
        public final String adModel;
        public final String location;
        public final int adType;
        public int frequencyM = 1;
        public int frequencyN = 1;

        AdLocation(String adModel, String location, int adType) {
            this.adModel = adModel;
            this.location = location;
            this.adType = adType;
        }
    }

    /** What the server learnt of one device (by udid). */
    public static class Device {
        /** L-1's install reports: the ad each install came from and its ad type. */
        public final List<String[]> installs = new ArrayList<String[]>();
        /** R-8's appli ids found installed on the device. */
        public final Set<String> installedAppliIds = new LinkedHashSet<String>();
        /** L-12's ads read on the device. */
        public final Set<String> readAdIds = new LinkedHashSet<String>();
        /** AN-1's action types, in order. */
        public final List<String> actions = new ArrayList<String>();
    }

    /** A login: "ad" (LA-1) or "reward" (RA-1), for a device and user. */
    public static class Session {
        public final String sdk;
        public final String udid;
        public final String userId;

        Session(String sdk, String udid, String userId) {
            this.sdk = sdk;
            this.udid = udid;
            this.userId = userId;
        }
    }

    /** How long the server takes over each reply, in ms (a slow network or a busy server). */
    public volatile int replyDelayMillis;
    public final Map<String, App> apps = new LinkedHashMap<String, App>();
    public final List<Ad> ads = new ArrayList<Ad>();
    public final Map<String, Device> devices = new HashMap<String, Device>();
    public final Map<String, Session> sessions = new HashMap<String, Session>();
    public final List<NativeAd> nativeAds = new ArrayList<NativeAd>();

    AdData() {
        App game = new App(GAME, "jp.obririx.castlevania");
        for (String model : new String[] {"1", "4", "5", "100"}) {
            game.frames.put(model, true);
        }
        apps.put(GAME, game);
        ads.add(new Ad("501", "2001", "jp.example.alpha", true));
        ads.add(new Ad("502", "2002", "jp.example.beta", true));
        ads.add(new Ad("503", "2003", "jp.example.gamma", false));
        for (Ad ad : ads) {
            apps.put(ad.appliId, new App(ad.appliId, ad.packageName));
        }
        game.locations.add(new AdLocation("100", "top", 2));
        game.locations.add(new AdLocation("100", "menu", 3));
        game.locations.add(new AdLocation("5", "stage", 5));
        nativeAds.add(new NativeAd(ads.get(0), 2, false));
        nativeAds.add(new NativeAd(ads.get(1), 2, false));
        for (Ad ad : ads) {
            nativeAds.add(new NativeAd(ad, 3, false));
        }
        nativeAds.add(new NativeAd(ads.get(2), 5, false));
        nativeAds.add(new NativeAd(ads.get(1), 5, true));
    }

    public App app(String appliId) {
        return appliId == null ? null : apps.get(appliId);
    }

    public Device device(String udid) {
        return devices.computeIfAbsent(udid, k -> new Device());
    }

    /** Opens a session and returns its id, for the session cookie. */
    String login(String sdk, String udid, String userId) {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, new Session(sdk, udid, userId));
        return id;
    }

    /** The session of a call for sdk, or null when it has none. */
    Session session(Call call, String sdk) {
        Session session = call.sessionId == null ? null : sessions.get(call.sessionId);
        return session != null && session.sdk.equals(sdk) ? session : null;
    }

    /** The reward ads whose apps are not yet known installed on the device. */
    List<Ad> installableRewardAds(Device device) {
        List<Ad> found = new ArrayList<Ad>();
        for (Ad ad : ads) {
            if (ad.reward && !device.installedAppliIds.contains(ad.appliId)) {
                found.add(ad);
            }
        }
        return found;
    }
}
