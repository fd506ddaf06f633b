package com.bradador.bts;

import android.app.PendingIntent;

/**
 * The API of the offline audio cache, implemented by AudioCacheService and reached by the screens
 * through its ServiceBinder. Keys are track URIs.
 */
public interface PlaylistLoader {
    /** Makes the named cache file current, saving the one in use first. */
    void selectFile(String filename);

    /** Folds an older cache file into the current one, then deletes it. */
    void mergeAndDelete(String filename);

    boolean hasItem(String key);

    /** A copy of the entry, or an empty item; never null. */
    CacheItem getItem(String key);

    /** The entry exists and is flagged as cached. */
    boolean isCached(String key);

    void setItemFlag(String key, boolean flag);

    void setItemStatus(String key, CacheItem.CacheState status);

    /** Downloads without overwriting and without autoplay. */
    boolean downloadFile(String key);

    /** Queues a download; with autoplay, autoplayIntent is sent once the file is cached. */
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    /** Deletes the cached copy; the outcome arrives as a DELETED or ERROR broadcast. */
    boolean deleteItem(String key);

    /** Stores the playback position of the track. */
    void setProgress2(String key, int progress);

    /** The absolute path for a key or a cached file name, or "" when unknown. */
    String getFilePath(String key);

    interface StatusListener {
        void onStatusChanged(String item, CacheItem.CacheState status);
    }
}
