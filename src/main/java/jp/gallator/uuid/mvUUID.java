/*
 * Creates, stores and reads back a random identifier kept in app-private shared preferences, and
 * also exposes the system Android ID. The constructor takes its context from Unity's current
 * activity, so it needs that activity to exist.
 */
package jp.gallator.uuid;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.UUID;

public class mvUUID
{
    final String TAG = "UUID";
    final String APP_PREF_NAME = "mvUUIDPreferences";
    final String APP_UUID_KEY  = "universallyUniqueIdentifier";
    
    private SharedPreferences pref = null;
    private Context           context = null;

    public mvUUID() {
        
        context = UnityPlayer.currentActivity.getApplicationContext();
        pref = context.getSharedPreferences(APP_PREF_NAME, Context.MODE_PRIVATE);
        Log.i(TAG, "[Constract] UniversallyUniqueIdentifier");
        
    }
    
    
    private void SaveIdentifier(String identifier)
    {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(APP_UUID_KEY, identifier);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following _GetIdentifier already sees the value.
        editor.apply();
    }
    
    public String _GenerateIdentifier()
    {
        // Each call makes a new random upper-case UUID and overwrites any stored one.
        String   identifier = UUID.randomUUID().toString().toUpperCase();
        SaveIdentifier(identifier);
        Log.i(TAG, "[GenIdentifier] " + identifier);
        return identifier;
    }
    
    public  String _GetIdentifier() {
        
        // Returns null until _GenerateIdentifier has run once.
        return pref.getString(APP_UUID_KEY, null);
    }
    
    
    public  String _GetPersistent()
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
