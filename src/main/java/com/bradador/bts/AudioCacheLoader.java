package com.bradador.bts;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map and registers it with
 * AudioCacheService before answering LOADED; FILE_NOT_FOUND or ERROR otherwise. Every answer
 * carries FILENAME and echoes MERGE_AND_DELETE. Requests run one at a time, in order.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.bradador.bts.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        Intent reply = new Intent("com.bradador.bts.AudioCacheLoader.broadcast.LOADED");
        try {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                reply.setAction("com.bradador.bts.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            } else {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.load(file));
            }
        } catch (IOException | RuntimeException e) {
            reply.setAction("com.bradador.bts.AudioCacheLoader.broadcast.ERROR");
            reply.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);
        reply.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
