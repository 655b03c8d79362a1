// Stand-in for the Unity engine's UnityPlayer (com.unity3d.player): the game's activity and the message channel to its scripts.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    /** The running game activity, set by UnityPlayerActivity when it is created. */
    public static Activity currentActivity;

    /** Unity would call method on the scene's GameObject obj with msg; here it is logged under the tag "Unity". */
    public static void UnitySendMessage(String obj, String method, String msg) {
        Log.i(TAG, "UnitySendMessage " + obj + "." + method + "(" + msg + ")");
    }
}
