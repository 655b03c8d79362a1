package jp.valdelix.sdk.common.util;

import android.provider.BaseColumns;
import android.text.TextUtils;

import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

/**
 * The UDID is taken to be the Google advertising ID.
 */
public class Udid implements BaseColumns {

    private static boolean onUdidOnProcess = false;

    public static boolean IsUdidProcessing() {
        return onUdidOnProcess;
    }

    /**
     * create udid asynchronous
     *
     * @param handler network handler
     */
    public static void createUdid(ValdelixNetworkHandler handler) {

        // check whether get context or not
        if (ValdelixSettings.getContext() == null) {
            if (handler != null) {
                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            return;
        }

        // get udid from adid
        if (!GoogleAdvertisingId.isGooglePlayServiceAvailable()) {
            // Fails at once, without waiting for an ad ID, when Play services are unavailable.
            if (handler != null) {
                handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
            }
            return;
        }

        final ValdelixNetworkHandler networkHandler = handler;
        // onFinish ignores success. The result depends only on whether getAdId() is empty at
        // that moment.
        ValdelixMutex.WaitFor(null, new ValdelixMutexCheckHandler() {
            @Override
            public boolean check() {
                // after getting adid, finish it.
                return !GoogleAdvertisingId.isProcessingAdId();
            }

            @Override
            public void onFinish(boolean success) {
                // when get adid, udid start same adid.
                // check current setting's udid and get udid not equals, clear all cache, clear login info
                String adid = GoogleAdvertisingId.getAdId();
                if (!TextUtils.isEmpty(adid)) {
                    LogUtils.debug("### get udid from adid. udid=" + adid);
                    String oldUdid = ValdelixSettings.getUdid();
                    if (oldUdid == null) {
                        // A missing old value counts as a change, so the first assignment also
                        // clears the cache and login and sets the reset flag.
                        oldUdid = "NULL";
                    }
                    if (!adid.equals(oldUdid)) {
                        LogUtils.debug("##### udid was changed: " + oldUdid + " => " + adid);
                        // Cache and login are cleared before the new UDID is stored, so nothing
                        // cached under the old ID survives the switch.
                        ValdelixCache.removeAllCache();
                        ValdelixSettings.clearIsLogin();
                        ValdelixSettings.setIsUdidReset(true);
                    }
                    ValdelixSettings.setUdid(adid);

                    if (networkHandler != null) {
                        networkHandler.onSuccess(adid);
                    }
                } else {
                    if (networkHandler != null) {
                        networkHandler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                    }
                }

            }
        });
    }
}
