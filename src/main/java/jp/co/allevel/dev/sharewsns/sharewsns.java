/*
 * Launches sharing of a text message to Facebook, Twitter, LINE or a mail app from a given
 * Activity. Each social method first checks for its target app, and when the app is missing,
 * execPlayApp opens that package's store page instead of sharing. Facebook is reached through an
 * explicit ACTION_SEND component, Twitter and LINE through their own URI schemes, and mail through
 * mailto URIs. The package-name fields at the end serve as keys for both the install checks and
 * the store fallback.
 */
package jp.co.allevel.dev.sharewsns;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public final class sharewsns
{
	private static String _tag = "ShareWSNS";

	public static void ShareWithFacebook( Activity activity, String strMessage )
	{
		Context context = activity.getApplicationContext();

		PackageManager pm = context.getPackageManager();

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");							// テキストのみの場合

		// Only activities that accept plain-text ACTION_SEND are listed, so a Facebook match is a
		// share target inside that package.
		List<ResolveInfo> info = pm.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);

		String clsName = null;

		for (ResolveInfo resolveInfo : info)
		{
			ActivityInfo activityInfo = resolveInfo.activityInfo;

			// The package name is lowercased before comparing, so the match works only while
			// PackageFacebook itself is lowercase. Entries are logged only until the match is
			// found.
			if (activityInfo.packageName.toLowerCase().equals( PackageFacebook ))
			{
				clsName = activityInfo.name;
				break;
			}
			Log.d(_tag, "package name:" + activityInfo.packageName );
			Log.d(_tag, "activity name:" + activityInfo.name );
		}

		if (clsName == null) {
			execPlayApp( activity, PackageFacebook );
			return;
		}

		// Setting the component sends the intent straight to the matched Facebook activity, with
		// no chooser.
		intent.setComponent(new ComponentName( PackageFacebook, clsName ));
		intent.putExtra(Intent.EXTRA_TEXT, strMessage);

		activity.startActivity(intent);
	}

	public static void ShareWithTwitter( Activity activity, String strMessage )
	{
		Context context = activity.getApplicationContext();

		// The Twitter check looks for the installed package, while the LINE check below looks for
		// a plain-text share target, so the two can disagree for the same app.
		if ( isInstall( context, PackageTwitter )) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Percent-encoding keeps spaces, ampersands and non-ASCII text inside the single
			// message value.
			Uri uri = Uri.parse("twitter://post" + "?message=" + Uri.encode(strMessage));
			intent.setData(uri);
			activity.startActivity(intent);
		} else {
			execPlayApp( activity, PackageTwitter );
		}
	}

	public static void ShareWithLine( Activity activity, String strMessage )
	{
		Context context = activity.getApplicationContext();

		if ( isInstallPackage( context, PackageLine )) {
			Uri uri = Uri.parse("line://msg/text/" + Uri.encode(strMessage));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			activity.startActivity ( intent );
		} else {
			execPlayApp( activity, PackageLine );
		}
	}

	public static void ShareWithGMail( Activity activity, String strMessage, String strTitle )
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		// A bare mailto: with ACTION_SENDTO limits the handlers to mail apps and leaves the
		// recipient empty, while subject and body travel as extras.
		intent.setData( Uri.parse("mailto:" ));
		intent.putExtra( Intent.EXTRA_SUBJECT, strTitle );
		intent.putExtra( Intent.EXTRA_TEXT, strMessage );
		activity.startActivity( intent );
	}

	public static void ShareWithMail( Activity activity, String strMessage, String strTitle )
	{
		String encodedBody = Uri.encode(strMessage);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Here subject and body are carried in the URI itself, so both are encoded; for example a
		// title of "a b" becomes subject=a%20b.
		intent.setData(Uri.parse("mailto:?subject=" + Uri.encode(strTitle) + "&body=" + encodedBody ));
		activity.startActivity( intent );
	}

	public static boolean isInstall(Context context, String packageName)
	{
		try {
			if (context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA) != null)
				return true;
		} catch (PackageManager.NameNotFoundException e) {
			;
		}
		return false;
	}

	public static boolean isInstallPackage( Context context, String name )
	{
		final PackageManager packageManager;
		final Intent intent;
		final List<ResolveInfo> resolveInfoList;

		try {
			packageManager = context.getPackageManager();
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");						// 画像のみなら "image/*"
			resolveInfoList = packageManager.queryIntentActivities( intent,
					PackageManager.MATCH_DEFAULT_ONLY );

			// Unlike the Facebook search, this comparison is exact and case-sensitive, and every
			// entry up to the match is logged. Any exception while querying is reported as not
			// installed.
			for (ResolveInfo info : resolveInfoList) {
				ActivityInfo activityInfo = info.activityInfo;

				Log.d( _tag, "package name:" + activityInfo.packageName );
				Log.d( _tag, "activity name:" + activityInfo.name );

				if (activityInfo.packageName.equals( name ))
					return true;
			}
		} catch (Exception e) {
			return false;
		}
		Log.d(_tag, "activity NOT FOUND");
		return false;
	}

	public static void execPlayApp(Activity activity, String packageName) {
		Uri uri = Uri.parse("market://details?id=" + packageName);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String PackageFacebook = "com.facebook.katana";
	public static String PackageTwitter = "com.twitter.android";
	public static String PackageLine = "jp.naver.line.android";
	public static String PackageMail = "mms";
	public static String PackageGMail = "gmail";
};
