// Stand-in for the Unity engine's UnityPlayerActivity: a plain activity that makes itself UnityPlayer.currentActivity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No Unity player view is created or shown here, unlike Unity's activity.
        UnityPlayer.currentActivity = this;
    }
}
