/*
 * Holds shared SDK state. A static rolling request-code counter stays inside a configurable 16-bit
 * range. Per-instance maps track banner expiry times and display statuses by banner id. A
 * SharedPreferences wrapper does nothing, or returns null, until setSharedPreferences is called.
 * The URL, parameters and HTTP method of a pending request are also held here.
 */
package jp.valdelix.sdk.common;

import android.content.SharedPreferences;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.valdelix.sdk.common.network.ValdelixHttpRequest;

import org.apache.http.message.BasicNameValuePair;

public class ValdelixWorks {

    /**
     * Defaults only; setRequestCodeRange narrows both ends to 0..0xFFFF.
     */
    protected static int requestCodeMin = 30519;
    protected static int requestCodeMax = 65535;
    protected static int requestCode = requestCodeMin; // 最小値に設定

    protected String appliURL = "";
    protected List<BasicNameValuePair> appliParams = new ArrayList<BasicNameValuePair>();
    protected ValdelixHttpRequest.HttpMethod appliMethod = ValdelixHttpRequest.HttpMethod.POST;

    protected SharedPreferences sharedPreferences = null;

    protected SparseArray<Date> bannerExpireDateTime = new SparseArray<Date>();
    protected SparseIntArray bannerDisplayStatus = new SparseIntArray();

    public static int getRequestCode() {
        // A range narrowed since the last call applies to this code too.
        if (requestCode < requestCodeMin || requestCode > requestCodeMax) {
            requestCode = requestCodeMin;
        }
        // Returns the current code and then advances it, wrapping after the maximum. With the
        // default range, a call at 65535 returns 65535 and the next call returns 30519.
        int val = requestCode;
        requestCode++;
        if (requestCode < requestCodeMin) {
            requestCode = requestCodeMin;
        }
        if (requestCode > requestCodeMax) {
            requestCode = requestCodeMin;
        }
        return val;
    }

    /**
     * Not range-checked here; an out-of-range value is replaced by the minimum on the next
     * getRequestCode.
     */
    public static void setRequestCode(int val) {
        requestCode = val;
    }

    public static void setRequestCodeRange(int min, int max) {
        // 範囲は下位16bit 内に収める
        if (min < 0)
            min = 0x0000;
        if (min > 0x0000FFFF)
            min = 0x0000FFFF;
        if (max < 0)
            max = 0x0000;
        if (max > 0x0000FFFF)
            max = 0x0000FFFF;
        // Reversed bounds are swapped after clamping. For example, (70000, -5) clamps to (65535,
        // 0) and becomes min 0, max 65535.
        if (max < min) {
            int val = max;
            max = min;
            min = val;
        }

        requestCodeMin = min;
        requestCodeMax = max;
    }

    public Date getBannerExpireDateTime(int bannerId) {
        return bannerExpireDateTime.get(bannerId, null);
    }

    public void setBannerExpireDateTime(int bannerId, Date datetime) {
        bannerExpireDateTime.put(bannerId, datetime);
    }

    public void clearBannerExpireDateTime() {
        bannerExpireDateTime.clear();
    }

    public Integer getBannerDisplayStatus(int bannerId) {
        // Unknown banner ids report status 0.
        return bannerDisplayStatus.get(bannerId, 0);
    }

    public void setBannerDisplayStatus(int bannerId, int status) {
        bannerDisplayStatus.put(bannerId, status);
    }

    public void clearBannerDisplayStatus() {
        bannerDisplayStatus.clear();
    }

    public void setSharedPreferences(SharedPreferences prefs) {
        sharedPreferences = prefs;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public String getSharedPrefs(String key) {
        if (sharedPreferences == null) return null;
        return sharedPreferences.getString(key, null);
    }

    public void putSharedPrefs(String key, String value) {
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit writes synchronously, and its result is ignored; the other put, delete and clear
        // methods behave the same way.
        editor.commit();
    }

    public void putSharedPrefs(String key, Boolean value) {
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void delSharedPrefs(String key) {
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }

    public void clearSharedPrefs() {
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
    }

    public void setAppliURL(String url) {
        this.appliURL = url;
    }

    public String getAppliURL() {
        return appliURL;
    }

    public void setAppliParams(List<BasicNameValuePair> params) {
        // Stores the given list itself, so later addAppliParams calls also change the caller's
        // list.
        this.appliParams = params;
    }

    public void addAppliParams(BasicNameValuePair param) {
        appliParams.add(param);
    }

    public List<BasicNameValuePair> getAppliParams() {
        return appliParams;
    }

    public void setAppliMethod(ValdelixHttpRequest.HttpMethod method) {
        this.appliMethod = method;
    }

    public ValdelixHttpRequest.HttpMethod getAppliMethod() {
        return appliMethod;
    }

}
