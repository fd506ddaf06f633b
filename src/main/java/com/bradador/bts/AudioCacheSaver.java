package com.bradador.bts;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to the app-private file of
 * that name, and answers SAVED or ERROR with the same FILENAME. The service starts it with
 * startForegroundService, so it enters the foreground on every start.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.bradador.bts.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        Intent reply = new Intent("com.bradador.bts.AudioCacheSaver.broadcast.SAVED");
        try {
            if (map == null) {
                throw new IOException("No cache map for " + filename);
            }
            map.save(getFileStreamPath(filename));
        } catch (IOException | RuntimeException e) {
            reply.setAction("com.bradador.bts.AudioCacheSaver.broadcast.ERROR");
            reply.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The notification of the saver and the updater, on the channel AudioCacheService creates. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
