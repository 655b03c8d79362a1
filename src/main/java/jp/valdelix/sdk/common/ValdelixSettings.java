/*
 * Holds the SDK's process-wide configuration in static fields: context, application and category
 * IDs, environment, timeouts, UDID, user ID, initialization and per-SdkType login flags, and two
 * parallel lists of user-agent parameters. init must run first with a non-null Context: it stores
 * the application context and fills both list fields. collectDeviceInfo then extends those lists
 * with CPU, memory, GPU and display values, URL-encoded in the GET list and raw in the POST list.
 * The user ID is cached in memory and kept encrypted in the SDK's shared preferences. getUserId
 * loads it lazily, setUserId writes it back, and changing it clears the login flags.
 */
package jp.valdelix.sdk.common;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Point;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.network.ValdelixConnectionUtils;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.message.BasicNameValuePair;

public class ValdelixSettings
{
    // SDKバージョン
    private static final String sdkversion = ValdelixConstsForSDK.SDK_VERSION;
    // SDK名
    private static final String sdkname = ValdelixConstsForSDK.SDK_NAME;
    // SDK デバッグ
    private static boolean _debug = false;
    // SDK Context
    private static Context _context = null;
    // SDK Country Code
    private static String countryCode = null;
    // Category ID
    private static String categoryId = "";
    // Valdelix ID
    private static String appliId = "";
    // Environment
    private static Environment environment = Environment.SANDBOX;
    // SDK Connection Timeout
    private static int connectionTimeout = ValdelixConstsForSDK.defaultConnectionTimeout;
    // SDK Socket Timeout
    private static int socketTimeout = ValdelixConstsForSDK.defaultSocketTimeout;
    // SDK UDID
    private static String udid = null;
    // SDK Userid
    private static String userid = null;
    // SDK isLogin
    private static Map<SdkType, Boolean> isLogin = new HashMap<SdkType, Boolean>();
    // Applilinkを初期化したか
    private static boolean isInitialized = false;
    // UDIDリセット状態か
    private static boolean isUdidReset = false;
    // User-Agentパラメータ(POST用/GET用)
    private static List<BasicNameValuePair> uaParamsPOST = null;
    /**
     * Both lists stay null until init, and every collected value goes into both under the same
     * key. For example, a GPU vendor string containing a space carries it as + in GET and
     * unchanged in POST.
     */
    private static List<BasicNameValuePair> uaParamsGET = null;

    /**
     * After clearing, isLogin returns false for every SdkType until setIsLogin is called again.
     */
    public static void clearIsLogin()
    {
        isLogin.clear();
    }

    /**
     * Reads cpu0's maximum frequency as one decimal line and counts the per-core CPU directories.
     * Each value is appended only if it is positive.
     */
    private static void collectCpuInfo() {
        BufferedReader reader;
        try {
            File file = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
            if(file.exists()){
                reader = new BufferedReader(new FileReader(file));
                try{
                    String cpuClock = reader.readLine();
                    // A missing or non-numeric line makes Long.valueOf throw
                    // NumberFormatException, which is swallowed, so the clock is skipped but the
                    // core count still runs.
                    Long clock = Long.valueOf(cpuClock);
                    if(clock > 0){
                        uaParamsGET.add(new BasicNameValuePair("ua_cpu_clock", URLEncoder.encode(Long.toString(clock),"UTF-8")));
                        uaParamsPOST.add(new BasicNameValuePair("ua_cpu_clock", Long.toString(clock)));
                    }
                    LogUtils.debug("######## collectDeviceInfo [ua_cpu_clock]    " + clock);

                }catch (NumberFormatException nfe){
                }finally {
                    // Closes the reader on every path, including a parse failure.
                    reader.close();
                }
            }

            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    String path = pathname.getName();
                    // Pattern.matches needs the whole name to match, so cpu0 to cpu7 count as 8
                    // cores while cpufreq or cpuidle do not.
                    if(Pattern.matches("cpu[0-9]+", path)){
                        return true;
                    }
                    return false;
                }
            }
            File dir = new File("/sys/devices/system/cpu/");

            // listFiles returns null when the directory cannot be listed. The resulting
            // NullPointerException falls into the catch below, dropping the core count but keeping
            // any clock entry already added.
            int coreNum = dir.listFiles(new CpuFilter()).length;
            if(coreNum > 0){
                uaParamsGET.add(new BasicNameValuePair("ua_cpu_core", URLEncoder.encode(Integer.toString(coreNum),"UTF-8")));
                uaParamsPOST.add(new BasicNameValuePair("ua_cpu_core", Integer.toString(coreNum)));
            }
            LogUtils.debug("######## collectDeviceInfo [ua_cpu_core]     " + coreNum);

        } catch(Exception e) {
            LogUtils.debug("Failed to collect cpu info.");
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * Does nothing before init. Each collector catches its own failures, so one failing does not
     * stop the rest. Nothing here clears the lists, so a second call appends the same keys again.
     */
    public static void collectDeviceInfo(){
        if(uaParamsPOST == null || uaParamsGET == null){
            return;
        }
        collectCpuInfo();
        collectMemoryInfo();
        collectGpuInfo();
        collectDisplayInfo();
    }

    private static void collectDisplayInfo() {
        try {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();

            Point size = new Point();
            disp.getSize(size);
            // Width and height are added as a pair, and only when both are positive.
            if(size.x > 0 && size.y > 0){
                uaParamsGET.add(new BasicNameValuePair("ua_display_w", URLEncoder.encode(Integer.toString(size.x), "UTF-8")));
                uaParamsPOST.add(new BasicNameValuePair("ua_display_w", Integer.toString(size.x)));

                uaParamsGET.add(new BasicNameValuePair("ua_display_h", URLEncoder.encode(Integer.toString(size.y), "UTF-8")));
                uaParamsPOST.add(new BasicNameValuePair("ua_display_h", Integer.toString(size.y)));
            }

            DisplayMetrics disp_metrics = new DisplayMetrics();
            disp.getMetrics(disp_metrics);
            // Density, such as 2.0, is added independently of the size check.
            if(disp_metrics.density > 0){
                uaParamsGET.add(new BasicNameValuePair("ua_dpi_scale", URLEncoder.encode(Float.toString(disp_metrics.density), "UTF-8")));
                uaParamsPOST.add(new BasicNameValuePair("ua_dpi_scale", Float.toString(disp_metrics.density)));
            }

            LogUtils.debug("######## collectDeviceInfo [ua_display_w]    " + size.x);
            LogUtils.debug("######## collectDeviceInfo [ua_display_h]    " + size.y);
            LogUtils.debug("######## collectDeviceInfo [ua_dpi_scale]    " + disp_metrics.density);

        } catch(Exception e) {
            LogUtils.debug("Failed to collect display info.");
            LogUtils.printStackTrace(e);
        }
    }

    private static void collectGpuInfo() {
        try {
            // glGetString reads from the OpenGL ES context on the calling thread. Each string is
            // added only when non-empty, so null results simply yield no entry.
            String vendor = GLES20.glGetString(GLES20.GL_VENDOR);
            String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
            String version = GLES20.glGetString(GLES20.GL_VERSION);

            if(!TextUtils.isEmpty(vendor)){
                uaParamsGET.add(new BasicNameValuePair("ua_gpu_vendor", URLEncoder.encode(vendor, "UTF-8")));
                uaParamsPOST.add(new BasicNameValuePair("ua_gpu_vendor", vendor));
            }

            if(!TextUtils.isEmpty(renderer)){
                uaParamsGET.add(new BasicNameValuePair("ua_gpu_renderer", URLEncoder.encode(renderer, "UTF-8")));
                uaParamsPOST.add(new BasicNameValuePair("ua_gpu_renderer", renderer));
            }

            if(!TextUtils.isEmpty(version)){
                uaParamsGET.add(new BasicNameValuePair("ua_gl_version", URLEncoder.encode(version, "UTF-8")));
                uaParamsPOST.add(new BasicNameValuePair("ua_gl_version", version));
            }

            LogUtils.debug("######## collectDeviceInfo [ua_gpu_vendor]   " + vendor);
            LogUtils.debug("######## collectDeviceInfo [ua_gpu_renderer] " + renderer);
            LogUtils.debug("######## collectDeviceInfo [ua_gl_version]   " + version);
        } catch(Exception e) {
            LogUtils.debug("Failed to collect gpu info. OpenGL ES context may not be available on this thread.");
            LogUtils.printStackTrace(e);
        }
    }

    private static void collectMemoryInfo() {
        try {
            ActivityManager am = (ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE);
            MemoryInfo meminfo = new MemoryInfo();
            am.getMemoryInfo(meminfo);
            // totalMem is total RAM in bytes, added only when positive.
            long ramSize = meminfo.totalMem;
            if(ramSize > 0){
                uaParamsGET.add(new BasicNameValuePair("ua_ram_size", URLEncoder.encode(Long.toString(ramSize),"UTF-8")));
                uaParamsPOST.add(new BasicNameValuePair("ua_ram_size", Long.toString(ramSize)));
            }
            LogUtils.debug("######## collectDeviceInfo [ua_ram_size]     " + ramSize);
        } catch(Exception e) {
            LogUtils.debug("Failed to collect memory info.");
            LogUtils.printStackTrace(e);
        }
    }

    public static String getAppVersion()
    {
        return Utils.getAppVersion();
    }
    public static String getAppliId() {
        return appliId;
    }
    public static String getCategoryId() {
        return categoryId;
    }
    public static int getConnectionTimeout() {
        return connectionTimeout;
    }
    public static Context getContext() {
        return _context;
    }
    public static String getCountryCode() {
        return countryCode;
    }
    public static Environment getEnvironment() {
        return environment;
    }
    public static String getSDKName() {
        return sdkname;
    }
    public static String getSDKRevision() {
        return ValdelixConstsForSDK.SDK_REVISION;
    }
    public static String getSDKVersion() {
        return sdkversion;
    }

    /**
     * The preference key comes from encrypting the fixed word userid, so getUserId and setUserId
     * address the same stored entry.
     */
    public static final String getSharedPrefKeyIUserId(){
        String key = "USERID_KEY_PLACEHOLDER";
        return EncryptionUtils.encryptAES128(key, "userid");
    }

    public static int getSocketTimeout() {
        return socketTimeout;
    }
    public static List<BasicNameValuePair> getUaParamsGET() {
        return uaParamsGET;
    }
    public static List<BasicNameValuePair> getUaParamsPOST() {
        return uaParamsPOST;
    }
    public static String getUdid() {
        return udid;
    }
    public static String getUserId()
    {
        // A cached non-null ID is returned without touching preferences. While it is null, every
        // call first clears the login flags, even when no context exists yet.
        if(userid == null)
        {
            //---Application(Context)が初期化されていない場合はnullを返す
            clearIsLogin();
            if(getContext() == null)
            {
                return null;
            }
            String field = getSharedPrefKeyIUserId();
                //---Read Saved Userid
            SharedPreferences pref = Utils.getSDKSharedPreferences(SdkType.SDK_VALDELIX);
            String userid_enc = pref.getString(field, null);
            // If nothing is stored, userid stays null, so the next call reads preferences and
            // clears the login flags again.
            if(userid_enc != null){
                userid = EncryptionUtils.decryptAES128("USERID_KEY_PLACEHOLDER", userid_enc);
            }
        }
        return userid;
    }

    // init
    public static void init(Context context, String appliId, Environment env)
    {
        // context must be non-null. Keeping its application context lets the stored Context
        // outlive any single Activity.
        ValdelixSettings.setContext(context.getApplicationContext());
        ValdelixSettings.setAppliId(appliId);
        ValdelixSettings.setEnvironment(env);
        // Every init resets the category to null, replacing the empty-string start value.
        ValdelixSettings.setCategoryId(null);
        // collectDeviceInfo returns early unless both lists are non-null, so it must run after
        // this. init does not set isInitialized; only setIsInitialized does.
        uaParamsPOST = ValdelixConnectionUtils.getUserAgentParameters(false);
        uaParamsGET = ValdelixConnectionUtils.getUserAgentParameters(true);
    }

    public static boolean isDebug()
    {
        return _debug;
    }
    public static boolean isInitialized() {
        return isInitialized;
    }
    public static boolean isLogin(SdkType sdkType)
    {
        // An SdkType that was never set reads as false.
        Boolean isLogin_oneTarget = ValdelixSettings.isLogin.get(sdkType);
        if(isLogin_oneTarget == null)
            return false;
        else
            return isLogin_oneTarget;
    }
    public static boolean isUdidReset()
    {
        return isUdidReset;
    }

    /**
     * Sets
     * @param appliId
     * 対象のアプリケーションID
     */
    public static void setAppliId(String appliId)
    {
        ValdelixSettings.appliId = appliId;
    }
    /**
     * CategoryID を設定する
     * @param categoryId
     * カテゴリドメイン
     */
    public static void setCategoryId(String categoryId)
    {
        ValdelixSettings.categoryId = categoryId;
    }
    /**
     * コネクションタイムアウト値を設定します
     * @param connectionTimeout
     * コネクションタイムアウト(ms)
     */
    public static void setConnectionTimeout(int connectionTimeout)
    {
        ValdelixSettings.connectionTimeout = connectionTimeout;
    }

    public static void setContext(Context context) {
        ValdelixSettings._context = context;
    }

    public static void setCountryCode(String countryCode)
    {
        ValdelixSettings.countryCode = countryCode;
    }
    public static void setDebug(boolean isDebug)
    {
        ValdelixSettings._debug = isDebug;
    }
    public static void setEnvironment(Environment environment)
    {
        ValdelixSettings.environment = environment;
    }
    public static void setIsInitialized(boolean isInitialized) {
        ValdelixSettings.isInitialized = isInitialized;
    }
    public static void setIsLogin(SdkType sdkType, boolean value)
    {
        ValdelixSettings.isLogin.put(sdkType, value);
    }
    public static void setIsUdidReset(boolean isUdidReset) {
        ValdelixSettings.isUdidReset = isUdidReset;
    }
    public static void setSocketTimeout(int connectionSocketTimeout)
    {
        ValdelixSettings.socketTimeout = connectionSocketTimeout;
    }
    public static void setUdid(String udid) {
        ValdelixSettings.udid = udid;
    }
    public static void setUserId(String userid)
    {
        // Empty input is stored as null, so "" and null behave alike. Login flags survive only
        // when the new ID equals a current non-null one: with current abc, setting abc keeps them,
        // while xyz or "" clears them.
        if(TextUtils.isEmpty(userid))
            userid = null;
        //同じuseridが来た場合以外は、isLoginをクリアする
        if(getUserId()==null || !getUserId().equals(userid))
            clearIsLogin();
        ValdelixSettings.userid = userid;
        //保存
        Editor ed = Utils.getSDKSharedPreferences(SdkType.SDK_VALDELIX).edit();
        ed.putString(getSharedPrefKeyIUserId(), EncryptionUtils.encryptAES128("USERID_KEY_PLACEHOLDER", ValdelixSettings.userid));
        // commit writes synchronously before returning, and its boolean result is not checked.
        ed.commit();
    }

}
