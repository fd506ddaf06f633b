package com.bradador.bts;

/**
 * One entry of the audio cache index (AudioCacheMap), keyed there by the track URI.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** The track's file is in the cache folder. */
    public boolean cached;
    /** The bare name of the cached file inside the cache folder; "" when none. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** The stored playback position. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
