// Stand-in for Google Play services (com.google.android.gms.common.GoogleApiAvailability): reads the device's packages.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Play services are available when their package is installed and enabled. A disabled package can
 * be enabled by the user, and a missing one installed from the Play Store when that is on the device.
 */
public class GoogleApiAvailability {
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    public static final String GOOGLE_PLAY_STORE_PACKAGE = "com.android.vending";

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private boolean playStoreInstalled;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Only checks installed and enabled, unlike Play services, which also reports an outdated
     * version with its own code.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        PackageManager pm = context.getPackageManager();
        playStoreInstalled = isInstalled(pm, GOOGLE_PLAY_STORE_PACKAGE);
        try {
            ApplicationInfo info = pm.getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    private static boolean isInstalled(PackageManager pm, String packageName) {
        try {
            pm.getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_DISABLED
                || (errorCode == ConnectionResult.SERVICE_MISSING && playStoreInstalled);
    }

    public String getErrorString(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SUCCESS: return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING: return "SERVICE_MISSING";
            case ConnectionResult.SERVICE_DISABLED: return "SERVICE_DISABLED";
            default: return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }

    /** Shows the error in a dialog; cancelling it calls cancelListener. */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode,
                                           DialogInterface.OnCancelListener cancelListener) {
        // The request code is ignored and the dialog shows only the code's name, always returning
        // true; the real call offers a resolution and returns false for codes the user cannot
        // resolve.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(getErrorString(errorCode))
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
        return true;
    }
}
