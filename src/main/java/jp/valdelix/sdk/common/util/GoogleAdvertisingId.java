/*
 * Keeps the device's advertising-ID info in static state, filled in asynchronously.
 * checkIsGooglePlayServiceAvailable must run first. It records whether Google Play services are
 * usable and, if they are, starts a background thread that fetches AdvertisingIdClient.Info. The
 * thread clears adIdProcessing when it finishes. Until then, getAdId returns null and
 * isLimitAdTrackingEnabled returns false. Callers can poll isProcessingAdId to know when the
 * result is final.
 */
package jp.valdelix.sdk.common.util;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

import jp.valdelix.sdk.common.ValdelixSettings;

/**
 * GoogleAdvertisingIDを扱うクラス。<br>
 */
public class GoogleAdvertisingId {

	/*** AdvertisingIdClient.Info */
	private static volatile AdvertisingIdClient.Info adIdInfo = null;

	/*** 実施中かどうか。 */
	private static volatile boolean adIdProcessing = false;

	/*** GooglePlayService利用可能かチェック */
	private static boolean isGooglePlayServiceAvailable = false;



	/**
	 * GooglePlayService利用可能かチェック。<br>
	 * ValdelixSettingsのContextを利用する。<br>
	 */
	public static void checkIsGooglePlayServiceAvailable() {

		GoogleAdvertisingId.checkIsGooglePlayServiceAvailable(ValdelixSettings.getContext());
	}

	/**
	 * GooglePlayService利用可能かチェック。<br>
	 * Contextを指定する場合はこちらから。<br>
	 * @param _context Context
	 */
	public static void checkIsGooglePlayServiceAvailable(final Context _context) {

		// API level 8 and below count as unavailable, and no fetch is started.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			// Froyoまでは利用不可。
			GoogleAdvertisingId.isGooglePlayServiceAvailable = false;

			// checkが済んだ。
			GoogleAdvertisingId.adIdProcessing = false;

			return ;
		}

		try {

			int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_context);

			// SUCCESS = 0
			if(status == ConnectionResult.SUCCESS) {
				LogUtils.debug("***** check Google Play Service : OK");

				GoogleAdvertisingId.isGooglePlayServiceAvailable = true;

				// 実施中。
				GoogleAdvertisingId.adIdProcessing = true;

				// 取得する。
				new Thread() {
					@Override
					public void run() {

						try {

							// ADIDを取得する。
							GoogleAdvertisingId.adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
						}
						catch (IllegalStateException
								| GooglePlayServicesRepairableException
								| IOException
								| GooglePlayServicesNotAvailableException e) {
							LogUtils.printStackTrace(e);
						}

						// checkが済んだ。
						GoogleAdvertisingId.adIdProcessing = false;

						LogUtils.debug("***** check AdvertisingIdClient : " + String.valueOf(GoogleAdvertisingId.adIdInfo));
					}
				}.start();

			}
			else {
				LogUtils.debug("***** check Google Play Service : ERR Status=" + status + " ( see ConnectionResult )");
				GoogleAdvertisingId.isGooglePlayServiceAvailable = false;

				// checkが済んだ。
				GoogleAdvertisingId.adIdProcessing = false;
			}
		}
		catch (Exception e) {
			LogUtils.debug("***** error to check Google Play Service : ");
			LogUtils.printStackTrace(e);
			GoogleAdvertisingId.isGooglePlayServiceAvailable = false;

			// checkが済んだ。
			GoogleAdvertisingId.adIdProcessing = false;
		}
	}

	/**
	 * GoogleAdvertisingIDを取得する。<br>
	 * @return GoogleAdvertisingID
	 */
	public static String getAdId() {

		// Stays null until the fetch thread stores its info, and stays null if the fetch failed.
		if(GoogleAdvertisingId.adIdInfo == null) {
			return null;
		}

		return GoogleAdvertisingId.adIdInfo.getId();
	}

	/**
	 * GooglePlayService利用可能かチェック結果を取得する。<br>
	 * @return GooglePlayService利用可能ならtrue、それ以外はfalse
	 */
	public static boolean isGooglePlayServiceAvailable() {
		return GoogleAdvertisingId.isGooglePlayServiceAvailable;
	}

	/**
	 * 「追跡型広告を不可」のチェック。<br>
	 * @return 「追跡型広告を不可」の場合はtrue、そうでなければfalse。
	 */
	public static boolean isLimitAdTrackingEnabled() {

		// A false result also covers "unavailable" and "not yet fetched", so false does not mean
		// the user allows tracking.
		if(!GoogleAdvertisingId.isGooglePlayServiceAvailable()) {
			return false;
		}

		if(GoogleAdvertisingId.adIdInfo == null) {
			return false;
		}

		// 「追跡型広告を不可」のチェック。
		return GoogleAdvertisingId.adIdInfo.isLimitAdTrackingEnabled();
	}

	/**
	 * GoogleAdvertisingIDのチェック中かどうか。<br>
	 * @return GoogleAdvertisingIDのチェック中ならtrue、それ以外の場合はfalse
	 */
	public static boolean isProcessingAdId() {
		return GoogleAdvertisingId.adIdProcessing;
	}
}
