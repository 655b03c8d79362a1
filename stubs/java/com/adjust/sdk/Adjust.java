// Stand-in for the Adjust attribution SDK (com.adjust.sdk): started by the game's Unity side, it logs each deep link it is told of.
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class Adjust {
    public static final String TAG = "Adjust";

    /**
     * Always true here, where the Adjust SDK answers false once disabled.
     */
    public static boolean isEnabled() {
        return true;
    }

    /** Reports a re-engagement through a deep link; the attribution server is not reached, the link is logged. */
    public static void appWillOpenUrl(Uri url, Context context) {
        Log.i(TAG, "appWillOpenUrl " + url + " from " + context.getPackageName());
    }
}
