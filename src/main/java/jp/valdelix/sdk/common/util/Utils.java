package jp.valdelix.sdk.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

/**
 * Static helpers shared by the SDK. Settings go to one SharedPreferences file per SDK type, and
 * the init checks report failures to whichever callbacks are given.
 */
public class Utils {
    private static final String ALGO_SHA256 = "SHA-256";
    /**
     * getHashSHA256 picks its digest algorithm through this alias.
     */
    private static final String ALGO_USING = ALGO_SHA256;

    /**
     * True only for MEDIA_MOUNTED. A read-only mount or a removed card gives false.
     */
    public static boolean canUseExternalStorage() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return true;
        return false;
    }

    /**
     * Get the version of this app.
     * 
     * @return the version number of this app.
     */
    public static String getAppVersion() {
        return getAppVersion(ValdelixSettings.getContext());
    }

    /**
     * Get the version of this app.
     * 
     * @return the version number of this app.
     */
    public static String getAppVersion(Context context) {
        // Returns versionCode as decimal text, so versionCode 12 gives "12". An empty string means
        // there was no context or the package lookup failed.
        String appVersion = "";
        if (context == null) {
            return appVersion;
        }
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            appVersion = String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.printStackTrace(e);
        }
        return appVersion;
    }
    /**
     * Locale.US keeps ASCII digits whatever the device locale is. The date is in the default time
     * zone.
     */
    public static String getDateString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar cal = Calendar.getInstance();
        return sdf.format(cal.getTime());
    }

    /**
     * Only builds the path. Nothing is created, and the mounted state is not checked here.
     */
    public static File getExternalStorageDirectoryHandle(String appName) {
        return new File(Environment.getExternalStorageDirectory(), appName);
    }

    /**
     * The result is lowercase hex of the 32-byte digest, so it is always 64 characters. A null
     * strData throws inside the try and, like any other failure, yields null.
     */
    @SuppressLint("NewApi")
    public static String getHashSHA256(String strData) {
        String strResult = null;
        try {
            MessageDigest md = MessageDigest.getInstance(ALGO_USING);
            Charset utf8 = Charset.forName("UTF-8");
            byte[] bytes = strData.getBytes(utf8);
            md.update(bytes);
            byte[] digest = md.digest();
            strResult = bytesToHex(digest);
        } catch (Exception e) {
            // hashing failed; return null
        }
        return strResult;
    }

    /**
     * Each call gives a fresh random UUID in the 36-character hyphenated form.
     */
    public static String getImpressionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The file is private and named by the type's name, so each SDK type keeps separate data.
     * Returns null when no context has been set. sdk must not be null.
     */
    public static SharedPreferences getSDKSharedPreferences(SdkType sdk) {
        if (ValdelixSettings.getContext() == null) {
            return null;
        }
        String dataName = sdk.getTypeName();
        return ValdelixSettings.getContext().getSharedPreferences(dataName, Context.MODE_PRIVATE);
    }

    /**
     * The first type whose name matches wins. A null or unmatched name gives SDK_UNKNOWN.
     */
    public static SdkType getSdkType(String sdkName) {
        SdkType ret = SdkType.SDK_UNKNOWN;
        for (SdkType type : SdkType.values()) {
            if (type.getTypeName().equals(sdkName)) {
                ret = type;
                break;
            }
        }
        return ret;
    }

    /**
     * Always reads the SDK_VALDELIX file. false covers both an unset key and a missing context.
     */
    public static boolean getSharedPreferenceDataBool(String key) {
        SdkType type = SdkType.SDK_VALDELIX;
        SharedPreferences shPref = getSDKSharedPreferences(type);
        if (shPref == null) {
            return false;
        }
        return shPref.getBoolean(key, false);
    }

    public static String getSharedPreferenceDataString(SdkType type, String key) {
        // A null type falls back to the SDK_VALDELIX file, as setSharedPreferenceDataString does.
        if (type == null) type = SdkType.SDK_VALDELIX;

        SharedPreferences sp = getSDKSharedPreferences(type);
        if (sp == null) {
            return null;
        } else {
            // null here means the key is unset. A missing context also gives null above, and
            // callers cannot tell the two apart.
            return sp.getString(key, null);
        }
    }

    public static String getTimeString() {
        return getTimeStringMills(false);
    }

    /**
     * Uses a 24-hour clock. With mills the result carries three millisecond digits, e.g.
     * 09:05:07.042.
     */
    public static String getTimeStringMills(boolean mills) {
        String pattern;
        if (mills) {
            pattern = "HH:mm:ss.SSS";
        } else {
            pattern = "HH:mm:ss";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        Calendar cal = Calendar.getInstance();
        return sdf.format(cal.getTime());
    }

    /**
     * Check initialization for SDK.
     * This method checks the specified Android version and SDK settings.
     * @return Returns true if the SDK has already been initialized.<br>
     *         Otherwise, returns false.
     */
    public static boolean initCheck() {
        // The cast selects the ValdelixWebViewListener overload, which wraps the null listener in
        // a container.
        return initCheck(null, (ValdelixWebViewListener)null);
    }

    /**
     * Check initialization for SDK.
     * This method checks the specified Android version and SDK settings.
     * @param listener Set {@link ValdelixListenerContainer} instance for listener
     * @return Returns true if the SDK has already been initialized.<br>
     *         Otherwise, returns false.
     */
    public static boolean initCheck(ValdelixListenerContainer listener) {
        return initCheck(null, listener);
    }

    /**
     * Check initialization for SDK.
     * This method checks the specified Android version and SDK settings.
     * @param listener Set {@link ValdelixWebViewListener} instance for listener
     * @return Returns true if the SDK has already been initialized.<br>
     *         Otherwise, returns false.
     */
    public static boolean initCheck(ValdelixWebViewListener listener) {
        return initCheck(null, listener);
    }

    /**
     * Check initialization for SDK.
     * This method checks the specified Android version and SDK settings.
     * @param handler Set {@link ValdelixNetworkHandler} instance for handler
     * @return Returns true if the SDK has already been initialized.<br>
     *         Otherwise, returns false.
     */
    public static boolean initCheck(ValdelixNetworkHandler handler) {
        // Same cast as above, so the handler-only form also goes through the container wrapper.
        return initCheck(handler, (ValdelixWebViewListener)null);
    }

    /**
     * Check initialization for SDK.
     * This method checks the specified Android version and SDK settings.
     * @param handler Set {@link ValdelixNetworkHandler} instance for handler
     * @param listener Set {@link ValdelixListenerContainer} instance for listener
     * @return Returns true if the SDK has already been initialized.<br>
     *         Otherwise, returns false.
     */
    public static boolean initCheck(ValdelixNetworkHandler handler, ValdelixListenerContainer listener) {
        // The version is checked before initialization, so a call reports at most one error code.
        // Each failure goes to both the handler and the listener when they are non-null.
        if (!Utils.isSupportedAndroidVersion()) {
            // 非対応バージョン
            if (handler != null) {
                handler.onFailure(new ValdelixException(
                        ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            if (listener != null) {
                listener.OnFailedOpen(
                        ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED.getValue(),
                        ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED.getMessage(), 
                        new ValdelixException(
                            	ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            return false;
        }
        
        if (!Utils.isSDKInitialized()) {
            // SDK初期化されてない
        	if (handler != null) {
        		handler.onFailure(new ValdelixException(
                        ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
        	if (listener != null) {
        		listener.OnFailedOpen(
                        ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE.getValue(),
                        ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE.getMessage(), 
                        new ValdelixException(
                            	ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
        	}
            return false;
        }
        return true;
    }
    /**
     * Check initialization for SDK.
     * This method checks the specified Android version and SDK settings.
     * @param handler Set {@link ValdelixNetworkHandler} instance for handler
     * @param listener Set {@link ValdelixWebViewListener} instance for listener
     * @return Returns true if the SDK has already been initialized.<br>
     *         Otherwise, returns false.
     */
    public static boolean initCheck(ValdelixNetworkHandler handler, ValdelixWebViewListener listener) {
    	// The wrapper is built even when listener is null. The container overload therefore always
    	// gets a non-null listener and calls OnFailedOpen on it whenever a check fails.
    	return initCheck(handler, new ValdelixListenerContainer(null, null, null, listener));
    }
    
    /**
     * Check initialization for SDK.
     * This method checks the specified Android version and SDK settings.
     * @param handler Set {@link ValdelixNetworkHandler} instance for handler
     * @return Returns true if the SDK has already been initialized.<br>
     *         Otherwise, returns false.
     */
    public static boolean initCheckSDK(ValdelixNetworkHandler handler) {
        if (!Utils.isSupportedAndroidVersion()) {
            // 非対応バージョン
            if (handler != null) {
                handler.onFailure(new ValdelixException(
                        ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            return false;
        }

        // A missing UDID counts as not initialized, and ValdelixSettings.isInitialized is not
        // consulted. Only the handler is told, because this form takes no listener.
        if (ValdelixSettings.getUdid() == null) {
            // UDIDがとれていないので、SDK初期化されていない
            LogUtils.debug("##### initCheckSDK failed (no UDID).");
            if (handler != null) {
                handler.onFailure(new ValdelixException(
                        ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            return false;
        }
        return true;
    }

    /**
     * 広告ネイティブ側の初期化が終わっているかどうかを返します。<br>
     * @return Returns true if the SDK has already been initialized in Valdelix Native Ad. Otherwise, returns false.
     */
    public static boolean isAdNativeInitialized() {
    	return ValdelixAdViewOwn.IsInitialize();
    }

	/**
     * Check if the specified application has already been installed into the device.
     * @param packageName Set a package name of the application to check.
     * @return Returns true if the application has already been installed into the device.<br>
     *         Otherwise, returns false.
     */
    public static boolean isInstalledAppli(String packageName) {
        // Any exception counts as not installed. That includes the failure when no context has
        // been set.
        boolean retVal = true;
        if (packageName == null) {
            return false;
        }
        try {
            PackageManager pm = ValdelixSettings.getContext().getPackageManager();
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (Exception e) {
            retVal = false;
        }
        return retVal;
    }
    
    /**
     * Check initialization for SDK.
     * This method does not check the specified Android version.
     * @return Returns true if the SDK has already been initialized.<br>
     *         Otherwise, returns false.
     */
    public static boolean isSDKInitialized() {
        return ValdelixSettings.isInitialized();
    }

    /**
     * Checks if the specified Android version is supported by the SDK.
     * @return Returns true if supported.<br>
     *         Otherwise, returns false.
     */
    public static boolean isSupportedAndroidVersion() {
        boolean ret;
        int sdkVersion = Build.VERSION.SDK_INT;

        // API levels below FROYO (8) are unsupported.
        if (sdkVersion < Build.VERSION_CODES.FROYO) {
            ret = false;
        } else {
            ret = true;
        }
        return ret;
    }

    public static void removeSharedPreferenceData(String key) {
        SdkType type = SdkType.SDK_VALDELIX;
        SharedPreferences sp = getSDKSharedPreferences(type);
        if (sp == null) {
            return;
        }
        Editor editor = sp.edit();
        if (editor == null) {
            return;
        }
        editor.remove(key);
        // commit writes synchronously, so the removal is stored before this returns. This always
        // uses the SDK_VALDELIX file.
        editor.commit();
    }

    public static void setSharedPreferenceDataBool(String key, boolean value) {
        SdkType type = SdkType.SDK_VALDELIX;
        SharedPreferences sp = getSDKSharedPreferences(type);
        if (sp == null) {
            return;
        }
        Editor editor = sp.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean(key, value);
        // Like removal, this always uses the SDK_VALDELIX file with a synchronous commit.
        editor.commit();
    }

    public static void setSharedPreferenceDataString(SdkType type, String key, String value) {
        if (type == null) type = SdkType.SDK_VALDELIX;

        SharedPreferences sp = getSDKSharedPreferences(type);
        if (sp == null) {
            return;
        }
        Editor editor = sp.edit();
        if (editor == null) {
            return;
        }
        LogUtils.debug("########## ShaPref Finish. ##########");
        // In Android SharedPreferences a null value removes the key instead of storing null.
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Gives uppercase, always two characters. The mask after the shift drops the sign extension:
     * (byte)0xA5 >> 4 is -6, and & 0x0F leaves 0xA, giving "A5".
     */
    public static String toHexString(byte b) {
        char[] hex = new char[2];
        String base = "0123456789ABCDEF";

        hex[0] = base.charAt((b >> 4) & 0x0F);
        hex[1] = base.charAt(b & 0x0F);

        return new String(hex);
    }

    /**
     * Gives lowercase, two characters per byte. & 0xFF turns (byte)-1 into 255 ("ff"), and values
     * below 0x10 get a leading zero, so 0x0A gives "0a".
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuffer hexStrBuff = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int a = bytes[i] & 0xFF;
            if (a < 0x10)
                hexStrBuff.append("0");
            hexStrBuff.append(Integer.toHexString(a));
        }
        return hexStrBuff.toString();
    }
}
