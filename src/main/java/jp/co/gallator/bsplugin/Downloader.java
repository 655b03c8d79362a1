/*
 * Wraps the system DownloadManager. Request enqueues a download and returns its id, and the other
 * public methods take that id to read status or progress or to cancel. Each query replaces the
 * shared cursor field and closes it before returning, so no cursor stays open between calls.
 */
package jp.co.gallator.bsplugin;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class Downloader
{
    private DownloadManager manager;
    private Context mContext;
    private Cursor cursor;
    private int downloadProgress;

    public Downloader(Context context)
    {
        this.mContext = context;
        this.manager = (DownloadManager)this.mContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Returns -1 when no row matches, as for an unknown id or one removed by Cancel.
     */
    private int Status( final long id )
    {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        this.cursor = this.manager.query(query);
        int status = -1;
        if (this.cursor.moveToFirst()) {
            status = this.cursor.getInt(this.cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        }
        this.cursor.close();

        return status;
    }

    /**
     * ダウンロードキャンセル
     */
    public void Cancel( final long id )
    {
        // DownloadManager.remove also stops a running download and deletes any partial or complete
        // file, and later queries on this id find no row.
        this.manager.remove( id );
    }

    /**
     * Failed and Success each run their own query, and while the download is pending, running or
     * paused both return false.
     */
    public boolean Failed( final long id )
    {
        return (this.Status( id ) == DownloadManager.STATUS_FAILED);
    }

    public boolean Success( final long id )
    {
        return (this.Status( id ) == DownloadManager.STATUS_SUCCESSFUL);
    }

    /**
     * ダウンロードの進捗状態
     */
    public int Progress( final long id )
    {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);

        this.cursor = this.manager.query(query);
        long bytes_downloaded = 0;
        long bytes_total = 0;
        if (this.cursor.moveToFirst()) {
            bytes_downloaded = this.cursor.getLong
                    (this.cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            bytes_total = this.cursor.getLong
                    (this.cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        }

        this.cursor.close();

        // No progress is known before the server reports the size (-1), nor for an id that
        // Cancel removed.
        if (bytes_total <= 0) {
            return 0;
        }

        // The values are held as long so the multiplication cannot overflow int. For example,
        // 30,000,000 of 60,000,000 bytes gives 3,000,000,000 / 60,000,000 = 50.
        return (int)(bytes_downloaded * 100L / bytes_total );
    }

    /**
     * ダウンロードスタート
     * @param url ダウンロードURL
     * @param dir_path ファイルを格納するパス
     * @param title 通知バーに表示するタイトル
     */
    public long Request( final String url, final String dir_path, final String title )
    {
        // dir_path is handed to setDestinationUri after parsing, so it must be a file URI naming
        // the target file itself. The returned id is the key that Status, Progress, Failed,
        // Success and Cancel expect.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        request.setTitle(title);
        request.setVisibleInDownloadsUi( false );
        // スキャンの許可
        request.allowScanningByMediaScanner();
        // 通知を表示させる
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // ダウンロードファイルを設定する
        request.setDestinationUri(Uri.parse(dir_path));

        return this.manager.enqueue(request);
    }

}
