/*
 * Keeps a disk cache of downloaded files under the parent of the app's files directory, in a
 * ValdelixCacheDir folder, with an index file of one "::"-separated line per entry (URL, relative
 * path, expiration in epoch seconds, size, CRC32). Initialize() must run first: it creates the
 * folder and loads the index into a shared in-memory list, and every other operation returns null,
 * false or a failure until then. getFile() runs on a new thread. It serves a cached file after
 * checking its size and CRC32, and otherwise downloads the URL, writes the file and records a new
 * entry. Each update replaces or appends the list entry and then rewrites the whole index file.
 */
package jp.valdelix.sdk.common.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpResponseHandler;

/**
 * File cache under <parent of filesDir>/ValdelixCacheDir/. cacheindex.txt holds one line per
 * entry and is loaded into cacheFileInfoList by Initialize().
 */
public class StorageFileManager {

    private static final String cachePath = "/ValdelixCacheDir/";
    private static final String cacheControlFile = "cacheindex.txt";
    /**
     * Set only by Initialize(). java.io.File drops the trailing separator, so callers append "/"
     * before a relative path.
     */
    private static String cacheDirPath = null;
    private static boolean initialized = false;
    /**
     * Constant returned by IsDebug(); nothing else here reads it.
     */
    private static final boolean debug = false;
    private static final StorageFileManager instance = new StorageFileManager();
    /**
     * In seconds, because it is added to the current epoch time in seconds to form expirationTime.
     */
    private static long cacheExpireTerm = 864000; // 10 day

    /**
     * Replaced by Initialize() with the entries loaded from the index; afterwards only
     * updateCacheFileInfo() changes it, while holding the list's lock.
     */
    private static List<CacheFileInfo> cacheFileInfoList = new ArrayList<CacheFileInfo>();

    /**
     * Inner (non-static) class, so code here creates it through getInstance().new. expirationTime
     * 0 means "never expired" to the index load and save, but it is not a cache hit in
     * getFile_main(), so the entry gets downloaded again.
     */
    public class CacheFileInfo {

        public String originalUrl = "url";
        public String cacheFilePath = "path";
        public long expirationTime = 0;
        public long filesize = 0;
        public String checksum = "sum";

        /**
         * _cacheControlFileName is not stored.
         */
        public CacheFileInfo(String _cacheFilePath, String _cacheControlFileName, String _originalUrl, long _expirationTime, long _filesize, String _checksum) {
            cacheFilePath = _cacheFilePath;
            originalUrl = _originalUrl;
            expirationTime = _expirationTime;
            filesize = _filesize;
            checksum = _checksum;
        }

        /**
         * Leaves the placeholder field values.
         */
        public CacheFileInfo() {
        }
    }

    private StorageFileManager() {
    }

    public static boolean IsDebug() {
        return debug;
    }

    /**
     * Takes effect for expirations computed after the call; existing entries keep their times.
     */
    public static void setCacheExpireTerm(long expire) {
        cacheExpireTerm = expire;
    }

    public static StorageFileManager getInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void Initialize() {

        if (isInitialized())
            return;

        Context context = ValdelixSettings.getContext();

        // With no context there is no cache folder, so initialized stays false and later calls
        // keep failing quietly.
        if (context == null || context.equals("")) {
            return;
        }

        File file = new File(context.getFilesDir().getParent() + cachePath);

        LogUtils.debug("StorageFileManager path:" + context.getFilesDir().getParent() + cachePath);

        cacheDirPath = file.getPath();

        if (!file.exists()) {
            file.mkdirs();
            LogUtils.debug("########## StorageFileManager Dir Create. ##########");
        }

        // Must come before getCacheFileInfo(), which returns null while the flag is false.
        initialized = true;

        cacheFileInfoList = getCacheFileInfo();
    }

    public static CacheFileInfo cacheFileExists(String originalUrl) {
        if (!isInitialized())
            return null;

        // Exact URL match, first entry wins. Returns null before Initialize(). The list lock keeps
        // an update's add from running during the scan.
        synchronized (cacheFileInfoList) {
            for (CacheFileInfo info : cacheFileInfoList) {
                if (info.originalUrl.equals(originalUrl)) {
                    return info;
                }
            }
        }
        return null;
    }

    public static boolean checkStoragefile(String path) {
        // Concatenates without a separator, so callers pass a path that starts with "/".
        return new File(getCacheDirPath() + path).exists();
    }

    private static CacheFileInfo deformatting(String input) {

        // A line must split into exactly five fields or it is skipped (null). A literal "::" in
        // the URL or path was stored as "%_:_:_%" and is turned back here.
        String[] array = input.split("::");
        if (array.length != 5)
            return null;

        // restore the "::" escaped by formatting()
        array[0] = array[0].replaceAll("%_:_:_%", "::");
        array[1] = array[1].replaceAll("%_:_:_%", "::");

        // Fields 2 and 3 go through Long.parseLong, which throws NumberFormatException on
        // non-numeric text.
        return getInstance().new CacheFileInfo(
                array[1], // cacheFileName
                "",         // cache control file
                array[0],  // originalurl
                Long.parseLong(array[2]), // expirationTime
                Long.parseLong(array[3]), // filesize
                array[4]
        );
    }

    private static String formatting(CacheFileInfo info) {

        return info.originalUrl.replaceAll("::", "%_:_:_%") + "::" + info.cacheFilePath.replaceAll("::", "%_:_:_%") + "::" + info.expirationTime + "::" + info.filesize + "::" + info.checksum;
    }

    public static String getCacheDir() {
        return cacheDirPath;
    }

    public static String getCacheDirPath() {
        return cacheDirPath;
    }

    /**
     * Returns an empty list when the index can't be read. Expired entries (expiration above 0 but
     * before now) are dropped, and their files are deleted while the index is loaded.
     */
    public static List<CacheFileInfo> getCacheFileInfo() {

        if (!isInitialized()) {
            return null;
        }

        List<CacheFileInfo> list = new ArrayList<CacheFileInfo>();

        // Locks the shared constant name string, the same lock saveCacheFileInfo() takes, so a
        // load and a rewrite of the index don't interleave.
        synchronized (cacheControlFile) {

            File file = new File(getCacheDirPath() + "/" + cacheControlFile);

            if (!file.canRead()) {
                return list;
            }

            BufferedReader br;
            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

                String str = null;
                while ((str = br.readLine()) != null) {
                    CacheFileInfo item = deformatting(str);
                    if (item == null)
                        continue;
                    if (item.expirationTime > 0 && item.expirationTime < new Date().getTime() / 1000) {
                        file = new File(getCacheDirPath() + "/" + item.cacheFilePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    } else {
                        list.add(item);
                    }
                }
                br.close();

            } catch (IOException e) {
            }
        }

        return list;
    }

    private static boolean saveCacheFileInfo(List<CacheFileInfo> inputList) {

        if (!isInitialized())
            return false;

        // An empty list leaves the existing index file unchanged.
        if (inputList.size() <= 0) {
            return false;
        }

        synchronized (cacheControlFile) {

            try {
                File file = new File(getCacheDirPath() + "/" + cacheControlFile);
                // The stream is opened without append, so the index is rewritten from scratch on
                // every save.
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
                String str = null;
                for (CacheFileInfo item : inputList) {

                    // Entries whose file is missing are left out of the index but stay in the
                    // in-memory list.
                    if (!checkStoragefile("/" + item.cacheFilePath)) {
                        LogUtils.debug("########## cacheFile not exists : " + getCacheDirPath() + "/" + item.cacheFilePath);
                    } else {

                        // Last Modified Check!!
                        long currentTime = new Date().getTime() / 1000;
                        // An expired entry is not written, and its file is deleted; entries with
                        // expiration 0 or -1 are kept.
                        if ((0 < item.expirationTime) && (item.expirationTime < currentTime)) {
                            LogUtils.debug("########## cacheFile expired : " + getCacheDirPath() + "/" + item.cacheFilePath);

                            if (checkStoragefile("/" + item.cacheFilePath)) {
                                File delFile = new File(getCacheDirPath() + "/" + item.cacheFilePath);
                                boolean bOk;
                                bOk = delFile.delete();
                                if (bOk) {
                                    LogUtils.debug("########## cacheFile expired file deleted : " + getCacheDirPath() + "/" + item.cacheFilePath);
                                } else {
                                    LogUtils.debug("########## cacheFile expired file delete unknown error : " + getCacheDirPath() + "/" + item.cacheFilePath);
                                }
                            }
                        } else {

                            str = formatting(item);
                            bw.write(str);
                            bw.newLine();
                        }
                    }
                }

                bw.close();
                return true;
            } catch (IOException e) {
            }
        }

        return false;
    }

    /**
     * Appends when no entry has the same URL; otherwise input takes that entry's place. The list
     * is then saved.
     */
    private static boolean updateCacheFileInfo(CacheFileInfo input) {

        if (!isInitialized())
            return false;

        boolean updateFlag = false;

        // Holds the list lock across the save, so the lock order is the list first, then the index
        // lock inside saveCacheFileInfo().
        synchronized (cacheFileInfoList) {
            for (CacheFileInfo item : cacheFileInfoList) {
                if (input.originalUrl.equals(item.originalUrl)) {
                    updateFlag = true;
                    // indexOf uses the default equals, which is identity, so this is the slot of
                    // the matched item.
                    cacheFileInfoList.set(cacheFileInfoList.indexOf(item), input);
                    break;
                }
            }

            if (updateFlag == false) {
                cacheFileInfoList.add(input);
            }

            // Returns false when the index could not be written, for example when every entry was
            // filtered out or an IOException occurred. Callers here ignore the result.
            return saveCacheFileInfo(cacheFileInfoList);
        }
    }

    public static interface StorageManagerHandler {

        void onFinished(String originalUrl, String cachePath);

        void onFailed(String originalUrl, Exception e);
    }

    /**
     * Returns at once. For the not-initialized, cache-hit and retry-failure cases, the handler is
     * called from the new thread.
     */
    public static void getFile(String url, String path, StorageManagerHandler handler) {

        final String _url = url;
        final String _path = path;
        final StorageManagerHandler _handler = handler;
        Thread th = new Thread(
                new Runnable() {
                    public void run() {
                        getFile_main(_url, _path, _handler);
                    }
                }
        );
        th.start();
    }

    private static void getFile_main(final String url, final String path, final StorageManagerHandler handler) {

        if (!isInitialized()) {
            if (handler != null) {
                handler.onFailed(url, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            return;
        }

        // 1. Check Filecache
        CacheFileInfo fileInfo = cacheFileExists(url);

        // A hit requires an entry whose expiration is still in the future; the expiration is
        // compared in epoch seconds.
        if (fileInfo != null && fileInfo.expirationTime > (new Date().getTime() / 1000)) {

            LogUtils.debug("########## CACHEPATH : " + getCacheDirPath() + "/" + path);

            // 2. Check Exist Cachefile
            File file = new File(getCacheDirPath() + "/" + path);

            if (!file.exists() || !file.canRead()) {

                LogUtils.debug("########## cache file not exists : " + getCacheDirPath() + "/" + path);

                // 3. Cachefile INFO reset.
                fileInfo.expirationTime = 0;
                // Setting expiration to 0 makes the recursive call skip the hit branch and the -1
                // wait, so it falls through to a fresh download.
                updateCacheFileInfo(fileInfo);

                // 4. retry for this method
                getFile_main(url, path, handler);
                return;

            } else {

                byte[] bs = new byte[1024];
                File imgFile = new File(getCacheDirPath() + "/" + path);

                try {
                    ByteArrayOutputStream baos = null;
                    FileInputStream b;

                    b = new FileInputStream(getCacheDirPath() + "/" + path);

                    baos = new ByteArrayOutputStream();

                    int len = 0;
                    while ((len = b.read(bs)) > 0) {
                        baos.write(bs, 0, len);
                    }

                    baos.close();
                    b.close();

                    bs = baos.toByteArray();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // checksum check
                CRC32 crc32 = new CRC32();
                // Covers the bytes that were read. The result is compared as a decimal string with
                // the stored checksum, next to comparing the file length with the recorded size.
                crc32.update(bs, 0, bs.length);

                String crc32Value = String.valueOf(crc32.getValue());

                // Example: the index says 2048 bytes but the file has 1024, so the entry is reset
                // and the file downloaded again.
                if ((imgFile.length() != fileInfo.filesize) || (!crc32Value.equals(fileInfo.checksum))) {

                    LogUtils.debug("########## cache file broken : " + getCacheDirPath() + "/" + path);

                    // 3. Cachefile INFO reset.
                    fileInfo.expirationTime = 0;
                    updateCacheFileInfo(fileInfo);

                    // 4. retry for this method
                    getFile_main(url, path, handler);

                    return;
                }

                // cache hit: extend the expiration time.
                fileInfo.expirationTime = (new Date().getTime() / 1000) + cacheExpireTerm;
                // A hit pushes the expiration to now plus cacheExpireTerm and rewrites the index.
                updateCacheFileInfo(fileInfo);

                if (handler != null) {
                    handler.onFinished(fileInfo.originalUrl, getCacheDirPath() + "/" + fileInfo.cacheFilePath);
                }
                return;
            }
        }

        // expirationTime -1: wait a moment and retry
        if (fileInfo != null && fileInfo.expirationTime == -1) {
            try {
                // Sleeps 3 milliseconds per round and recurses until the entry's expiration is no
                // longer -1. Each round adds a stack frame.
                Thread.sleep(3);
                getFile_main(url, path, handler);
                return;

            } catch (InterruptedException iex) {
                if (handler != null) {
                    handler.onFailed(url, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                }
                return;
            } catch (Exception e1) {
                if (handler != null) {
                    handler.onFailed(url, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NETWORK_ERROR));
                }
                return;
            }
        }

        // 5. Download file, and save Cachefile
        ValdelixHttpResponseHandler httpHandler = new ValdelixHttpResponseHandler() {

            // A text response does not call the handler at all.
            @Override
            protected void onSuccess(String obj) {
                // This method cannot go normal
                LogUtils.debug("########## Error: successed response not equals byte");
            }

            @Override
            protected void onSuccessBin(byte[] bytes) {

                // The checksum is taken from the downloaded bytes before they are written, and
                // later hits check against this value.
                CRC32 crc32 = new CRC32();
                crc32.update(bytes, 0, bytes.length);

                File file = new File(getCacheDirPath() + "/" + path);

                File checkDir = file.getParentFile();
                // Creates any subfolders in the relative path, such as "img/" in "img/a.png".
                if (!checkDir.exists()) {
                    checkDir.mkdirs();
                }

                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    fileOutputStream.write(bytes);
                    fileOutputStream.flush();
                    fileOutputStream.close();

                } catch (FileNotFoundException e) {
                    if (handler != null) {
                        handler.onFailed(url, e);
                    }
                    // A write failure reports onFailed and adds no index entry.
                    return;
                } catch (IOException e) {
                    if (handler != null) {
                        handler.onFailed(url, e);
                    }
                    return;
                }

                // The size comes from the written file, not from the byte array.
                CacheFileInfo fileInfo = getInstance().new CacheFileInfo(
                        path,
                        "", // cache control file
                        url,
                        ((new Date().getTime() / 1000) + cacheExpireTerm),
                        file.length(),
                        String.valueOf(crc32.getValue())
                );
                updateCacheFileInfo(fileInfo);

                if (handler != null)
                    handler.onFinished(fileInfo.originalUrl, getCacheDirPath() + "/" + fileInfo.cacheFilePath);
            }

            @Override
            protected void onFailure(Throwable error, String content) {
                if (handler != null) {
                    handler.onFailed(url, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NETWORK_ERROR));
                }
            }
        };

        ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_VALDELIX).get(url, null, false, httpHandler, true);
    }

    /**
     * Returns the app's canonical files directory, not the cache folder, or null when there is no
     * context or the path can't be resolved.
     */
    public String getStoragePath() {

        if (ValdelixSettings.getContext() == null) {
            return null;
        }

        String path = null;

        try {
            path = ValdelixSettings.getContext().getFilesDir().getCanonicalPath();

        } catch (IOException e) {

            LogUtils.printStackTrace(e);
            path = null;
        }

        return path;
    }
}
