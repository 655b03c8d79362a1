/*
 * Robolectric tests of mvUUID's two identifiers. The generated identifier is stored and seen by
 * every new instance until the next generation replaces it. The persistent identifier is the
 * device's ANDROID_ID. The activity is built first so that UnityPlayer.currentActivity is set.
 */
package jp.gallator.uuid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;
import java.util.UUID;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class mvUUIDTest {

    @Before
    public void launchGame() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup();
    }

    @Test
    public void generatedIdentifierIsAnUppercaseUuidKeptUntilTheNextGeneration() {
        mvUUID uuid = new mvUUID();
        // Before any generation there is no stored identifier, and the getter returns null.
        assertNull(uuid._GetIdentifier());

        String id = uuid._GenerateIdentifier();
        // Round-tripping through UUID.fromString proves the value parses as a UUID, and the
        // upper-case comparison proves it is kept in upper case.
        assertEquals(UUID.fromString(id).toString().toUpperCase(Locale.ROOT), id);
        // A new instance sees the same value, so it is kept beyond the instance that made it.
        assertEquals(id, new mvUUID()._GetIdentifier());

        String next = uuid._GenerateIdentifier();
        assertNotEquals(id, next);
        assertEquals(next, new mvUUID()._GetIdentifier());
    }

    @Test
    public void persistentIdentifierIsTheDevicesAndroidId() {
        // Whatever ANDROID_ID holds is returned unchanged.
        Settings.Secure.putString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "9e3c1f0a5b7d2468");

        assertEquals("9e3c1f0a5b7d2468", new mvUUID()._GetPersistent());
    }
}
