/*
 * Robolectric tests of Downloader, a wrapper around Android's DownloadManager. Setup launches the
 * activity so that UnityPlayer.currentActivity is set, builds a Downloader on it and queues one
 * request. Each test then changes that request's shadow (total size, bytes so far, status) and
 * checks what Progress, Success, Failed and Cancel report for its id.
 */
package jp.co.gallator.bsplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    private static final String URL = "https://cdn.example.org/assets/stage1.bundle";
    private static final String PATH = "file:///sdcard/Download/stage1.bundle";

    private Downloader downloader;
    private ShadowDownloadManager manager;
    private long id;

    @Before
    public void launchGameAndRequest() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup();

        downloader = new Downloader(UnityPlayer.currentActivity);
        manager = shadowOf((DownloadManager) UnityPlayer.currentActivity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Every test looks up this returned id in the shadow manager.
        id = downloader.Request(URL, PATH, "Stage 1");
    }

    /**
     * Fetched fresh on each call, so a test's changes go to the request the manager now holds for
     * id, or fail once it has been removed.
     */
    private ShadowDownloadManager.ShadowRequest request() {
        return shadowOf(manager.getRequest(id));
    }

    @Test
    public void requestQueuesTheUrlToThePathUnderItsTitle() {
        assertEquals(1, manager.getRequestCount());
        assertEquals(Uri.parse(URL), request().getUri());
        assertEquals(Uri.parse(PATH), request().getDestination());
        assertEquals("Stage 1", request().getTitle());
        // The request must show a notification on completion yet stay out of the system Downloads
        // list.
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request().getNotificationVisibility());
        assertFalse(request().getVisibleInDownloadsUi());
    }

    @Test
    public void progressIsThePercentageOfBytesSoFarEvenPastTwoGigabytes() {
        // 3,000,000,000 is larger than Integer.MAX_VALUE (2,147,483,647), so the expected 50
        // (1,500,000,000 × 100 / 3,000,000,000) only comes out if the ratio is computed without
        // int overflow.
        request().setTotalSize(3000000000L);
        request().setBytesSoFar(1500000000L);

        assertEquals(50, downloader.Progress(id));
    }

    @Test
    public void progressIsZeroBeforeTheSizeIsKnownAndAfterCancel() {
        // A total of -1 means the size is not known yet; the expected answer is 0 even though 4096
        // bytes have arrived.
        request().setTotalSize(-1);
        request().setBytesSoFar(4096);
        assertEquals(0, downloader.Progress(id));

        // After Cancel the manager has no request for the id, and Progress still answers 0.
        downloader.Cancel(id);
        assertEquals(0, downloader.Progress(id));
    }

    @Test
    public void successAndFailedFollowTheDownloadsStatus() {
        // A running download counts as neither success nor failure.
        request().setStatus(DownloadManager.STATUS_RUNNING);
        assertFalse(downloader.Success(id));
        assertFalse(downloader.Failed(id));

        request().setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(downloader.Success(id));

        request().setStatus(DownloadManager.STATUS_FAILED);
        assertTrue(downloader.Failed(id));
        assertFalse(downloader.Success(id));
    }

    @Test
    public void cancelledDownloadIsAnUnknownIdThatNeitherSucceedsNorFails() {
        // Even a download that had failed reports neither state once it is cancelled, because the
        // manager then holds no request for the id.
        request().setStatus(DownloadManager.STATUS_FAILED);
        downloader.Cancel(id);

        assertEquals(0, manager.getRequestCount());
        assertFalse(downloader.Success(id));
        assertFalse(downloader.Failed(id));
    }
}
