package com.bradador.bts;

import android.os.Environment;

import java.io.File;

/**
 * The two gates of the audio cache. There is no settings screen: both follow the external storage
 * that holds the cache folder. Safe to call from any thread.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** External storage is mounted writable, so cached files count and downloads and deletes may run. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads may be (re)started without the user: the cache folder can be written. */
    public static boolean isDownloadAllowed() {
        File folder = new File(getCacheFolder());
        return isStorageAvailable() && (folder.isDirectory() ? folder.canWrite() : folder.mkdirs());
    }

    /** The audio cache folder (the app's external cache dir), shared by every cache map. */
    static String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.bradador.bts/cache/audio").getAbsolutePath();
    }
}
