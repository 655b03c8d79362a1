/*
 * Builds the identification data the SDK sends with requests and assembles GET URLs. getUserAgent
 * and getUserAgentParameters read the same settings, device model, Android release and default
 * locale, one as a single header-style string and one as name/value pairs. makeURL appends pairs
 * to a base URL exactly as given, with no encoding of its own, so getUserAgentParameters(true) is
 * how those values get URL-encoded before they reach it.
 */
package jp.valdelix.sdk.common.network;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.util.LogUtils;

import org.apache.http.message.BasicNameValuePair;

public class ValdelixConnectionUtils {
	/**
	 * Builds the User-Agent string. Values are appended without escaping, each followed by "; ",
	 * with ")" last. For SDK version 1.0 it starts "valdelix/1.0 (" followed by the model and
	 * "Android " plus the release.
	 */
	public static String getUserAgent() {
		// A null setting is appended as the text "null", since StringBuilder writes a null String
		// that way.
		String mSdkVersion = ValdelixSettings.getSDKVersion();
		String mAppId = ValdelixSettings.getAppliId();
		String mAppVersion = ValdelixSettings.getAppVersion();
		StringBuilder ua = new StringBuilder();

		ua.append("valdelix/");
		ua.append(mSdkVersion);
		ua.append(" (");
		ua.append(android.os.Build.MODEL);
		ua.append("; ");
		ua.append("Android ");
		ua.append(android.os.Build.VERSION.RELEASE);
		ua.append("; ");
		ua.append("in-appli; ");
		ua.append(mAppId);
		ua.append("; ");
		ua.append("appli-version; ");
		ua.append(mAppVersion);
		ua.append("; ");
		ua.append("Language; ");
		ua.append(Locale.getDefault().getLanguage());
		ua.append("; ");
		ua.append("Region; ");
		ua.append(Locale.getDefault().getCountry());
		ua.append("; ");
		ua.append(")");

		return ua.toString();
	}

	/**
	 * Returns pairs in the order ua_appli_id, ua_device, ua_os, ua_sdk, ua_appli_ver, ua_lang,
	 * ua_region. needEncode applies URLEncoder only to device, os, sdk and app version; the app
	 * id, language and region go out raw either way. ua_sdk joins name and version with no
	 * separator.
	 */
	public static List<BasicNameValuePair> getUserAgentParameters(boolean needEncode) {
		String mSdk = ValdelixSettings.getSDKName();
		String mSdkVersion = ValdelixSettings.getSDKVersion();
		String mAppId = ValdelixSettings.getAppliId();
		String mAppVersion = ValdelixSettings.getAppVersion();

		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();

		try {
			BasicNameValuePair nvp;
			nvp = new BasicNameValuePair("ua_appli_id", mAppId);
			parameters.add(nvp);
			// URLEncoder turns spaces into "+", so ua_os for release 4.4 becomes "Android+4.4".
			if (needEncode) {
				nvp = new BasicNameValuePair("ua_device", URLEncoder.encode(android.os.Build.MODEL,
						"UTF-8"));
				parameters.add(nvp);
				nvp = new BasicNameValuePair("ua_os", URLEncoder.encode("Android "
						+ android.os.Build.VERSION.RELEASE, "UTF-8"));
				parameters.add(nvp);
				nvp = new BasicNameValuePair("ua_sdk", URLEncoder.encode(mSdk + mSdkVersion, "UTF-8"));
				parameters.add(nvp);
				nvp = new BasicNameValuePair("ua_appli_ver", URLEncoder.encode(mAppVersion, "UTF-8"));
				parameters.add(nvp);
			} else {
				nvp = new BasicNameValuePair("ua_device", android.os.Build.MODEL);
				parameters.add(nvp);
				nvp = new BasicNameValuePair("ua_os", "Android " + android.os.Build.VERSION.RELEASE);
				parameters.add(nvp);
				nvp = new BasicNameValuePair("ua_sdk", mSdk + mSdkVersion);
				parameters.add(nvp);
				nvp = new BasicNameValuePair("ua_appli_ver", mAppVersion);
				parameters.add(nvp);
			}
			nvp = new BasicNameValuePair("ua_lang", Locale.getDefault().getLanguage());
			parameters.add(nvp);
			nvp = new BasicNameValuePair("ua_region", Locale.getDefault().getCountry());
			parameters.add(nvp);
		} catch (UnsupportedEncodingException e) {
			LogUtils.printStackTrace(e);
		}

		return parameters;
	}

	public static StringBuilder makeURL(String baseUrl, boolean isFirstParam, List<BasicNameValuePair> parameters) {
		StringBuilder url = new StringBuilder(baseUrl);
		// parameters
		if (parameters != null) {
			for (BasicNameValuePair nvp : parameters) {
				if (nvp != null && nvp.getValue() != null) {
					url.append((url.indexOf("?") == -1 ? "?" : "&"));
					url.append(nvp.getName());
					url.append("=");
					url.append(nvp.getValue());
				}
			}
		}
		// valdelix
		if (isFirstParam) {
			url.append((url.indexOf("?") == -1 ? "?" : "&"));
			url.append("cr=0");
			url.append("&format=json");
		}

		return url;
	}
}
