package com.bradador.bts;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, its file PATH) in a cache file that is not the one
 * AudioCacheService has in use (AUDIO_CACHE_FILENAME): in its registered map if there is one,
 * else in the file itself. Answers SAVED with all the request's extras, so the service can fire
 * the autoplay intent; CANCELLED when the file was merged away; ERROR on failure.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.bradador.bts.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        Intent reply = new Intent("com.bradador.bts.AudioCacheUpdater.broadcast.SAVED");
        reply.putExtras(intent);
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null && file.exists()) {
                map = AudioCacheMap.load(file);
            }
            // A file marked not found was merged into another and deleted: nothing to record.
            if (map == null && getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                    .getBoolean("notfound_" + filename, false)) {
                reply.setAction("com.bradador.bts.AudioCacheUpdater.broadcast.CANCELLED");
            } else {
                if (map == null) {
                    map = new AudioCacheMap(null);
                }
                map.setFilename(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(file);
            }
        } catch (IOException | RuntimeException e) {
            reply.setAction("com.bradador.bts.AudioCacheUpdater.broadcast.ERROR");
            reply.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
