/*
 * Runs an Android service that holds the cache map for the selected cache file and coordinates
 * four helper services through intents and local broadcasts: FileDownloader fetches audio,
 * AudioCacheSaver writes a map, AudioCacheLoader reads or merges one, and AudioCacheUpdater
 * records downloads for a non-current file. Work enters through onStartCommand actions or through
 * PlaylistLoader methods on the bound instance, and replies come back to the four inner receivers
 * that onCreate registers and onDestroy unregisters. The receivers update the current map, the
 * pending-key set and the active-download count, then rebroadcast results under AudioCache
 * actions. A static table from file name to map lets the saver and loader, which receive only
 * names, reach maps, and it keeps maps for files that are switched away from. Status changes stamp
 * lastChangeTime and an acknowledged save copies saveStartTime into lastSaveTime; comparing the
 * two decides whether a save is needed.
 */
package com.bradador.bts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistLoader {
    /**
     * Static, so it is shared by every instance and by other code through putCacheMap and
     * getCacheMap; it is created as a ConcurrentHashMap on the first put with a non-empty name, so
     * reads before that return null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys whose download was started here or reported as DOWNLOADING; reset to null when the last
     * key is removed, and isPending treats null as empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Name of the cache file whose load is in flight; loadFile ignores a repeat request for that
     * name until a matching reply clears it to empty.
     */
    private String loadingFile;
    /**
     * Name of the cache file being saved; startSaver skips a second save of the same name, and
     * only a saver reply carrying this name is acted on.
     */
    private String savingFile;
    /**
     * Name of the file that cacheMap belongs to; only setCurrentFile changes it, and
     * FileDownloaderReceiver compares reply file names against it.
     */
    private String currentFile = "";
    /**
     * A file to load once the running save ends; the saver receivers load and clear it, and
     * loadFile and a LOADED reply for it also clear it.
     */
    private String pendingFile = "";
    /**
     * Raised by each download started in download() and lowered by terminal replies for current or
     * pending keys; it is clamped back to zero when replies outnumber starts.
     */
    private int activeDownloads;
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Start time of the save in flight; the SAVED reply copies it, not the reply time, into
     * lastSaveTime.
     */
    private long saveStartTime;

    /**
     * Receives each status change after the STATUS_CHANGE broadcast, when it is non-null.
     */
    private PlaylistLoader.StatusListener listener;

    /**
     * Given to every map this service makes current, so deletions performed by a map are reported
     * as DELETED broadcasts, or as an ERROR carrying a localized message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorFor(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to the current map; each change stamps lastChangeTime, which is what makes
     * hasUnsavedChanges true, then broadcasts STATUS_CHANGE and forwards to listener.
     */
    private PlaylistLoader.StatusListener statusListener = new PlaylistLoader.StatusListener() {
        @Override
        public final void onStatusChanged(String item, CacheItem.CacheState status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatus(item, status);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(item, status);
            }
        }
    };

    /**
     * The map for currentFile that every item query and update uses; setCurrentFile and a merge
     * reply replace it and onDestroy sets it to null, which is why the accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.deleteListener);
    /**
     * Assigned in onCreate; every broadcast and receiver registration goes through it, so they
     * stay within the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * A null map removes the entry for the name, so the same call both registers and unregisters;
     * null or empty names are ignored.
     */
    public static void putCacheMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(file, map);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first put, or when no map is registered
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String file) {
        if (file != null && file.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(file);
            }
        }

        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the id matches the one
        // getNotificationBuilder uses, and low importance with no lights, vibration, badge or
        // lock-screen display keeps download progress quiet.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already made a map; this only replaces a null or the shared
        // EMPTY map, so the map this service mutates is not EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(this.deleteListener);
        }
        // The status listener must be attached before any updates arrive, or status changes would
        // not stamp lastChangeTime and saveCurrent would skip saving.
        cacheMap.statusListener = statusListener;
        // Each receiver is created and registered only when its field is null; onDestroy
        // unregisters it and sets the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradador.bts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bradador.bts.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bradador.bts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bradador.bts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bradador.bts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradador.bts.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bradador.bts.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bradador.bts.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with an empty name means no save is in flight, so the first startSaver
                // for any file proceeds; loadingFile is reset the same way below for loadFile.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradador.bts.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bradador.bts.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bradador.bts.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bradador.bts.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradador.bts.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bradador.bts.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bradador.bts.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no reply reaches the map after it is detached and
        // nulled below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFile was just reset, so a save in flight does not block this one; startSaver also
        // registers the map in the static table, keeping it reachable for the saver after cacheMap
        // is nulled. Its SAVED reply will not be received, since the saver receiver is gone.
        saveCurrent();
        // Detaching both listeners stops a map still held in the static table from calling back
        // into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every intent is expected to carry an action; START only brings the service up and does
        // no work.
        String action = intent.getAction();
        if (action.equals("com.bradador.bts.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.bradador.bts.AudioCache.action.SAVE_CACHE")) {
            // Without a FILENAME extra the current file is used; if both are empty the name stays
            // null or empty and startSaver does nothing.
            String file = intent.getStringExtra("com.bradador.bts.extra.FILENAME");
            if (file == null || file.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    file = currentFile;
                }
            }

            // With ONLY_IF_CHANGED set, the save happens only when a status change followed the
            // last acknowledged save; without it the save is unconditional, though startSaver
            // still drops a request for the file already being saved.
            if (!intent.getBooleanExtra("com.bradador.bts.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveFile(file);
            }

        } else if (action.equals("com.bradador.bts.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.bradador.bts.extra.FILENAME");
            if (file == null || file.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    file = currentFile;
                }
            }

            // Falls back to the current file like SAVE_CACHE; loadFile ignores the request if that
            // file is already loading.
            loadFile(file);
        } else if (action.equals("com.bradador.bts.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.bradador.bts.AudioCache.action.DOWNLOAD")) {
            // FROM_URI is the cache key; AUTOPLAY_INTENT is sent when the file is already cached
            // or when its download completes.
            String key = intent.getStringExtra("com.bradador.bts.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bradador.bts.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.bradador.bts.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bradador.bts.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.bradador.bts.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.bradador.bts.extra.FROM_URI");
            deleteItem(key);
        }

        // START_NOT_STICKY means a killed service is not recreated unless intents are still
        // pending, so a restart does not call onStartCommand with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

    /**
     * Saves the current map under currentFile only when a status change followed the last
     * acknowledged save; the terminal download handlers and onDestroy rely on this to persist
     * download results.
     */
    private void saveCurrent() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaver(currentFile, this.cacheMap);
        }
    }

    // Remembers that a cache file is missing so it is not requested for merging again.
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the map is published in the static table under
     * that name before the saver starts. A request for the file already being saved returns early;
     * a request for another file replaces savingFile, so replies from the earlier save no longer
     * match and are ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (filename.equals(savingFile)) {
                return;
            }

            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(filename, cache);
            intent.putExtra("com.bradador.bts.extra.FILENAME", filename);
            savingFile = filename;
            // Example: a save starting at 1000 with a status change at 1100 while it runs leaves
            // lastSaveTime at 1000 after SAVED, so 1100 > 1000 and the change still counts as
            // unsaved.
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no registered map for the file, a fresh map is registered and a load is started; when
     * merge is set, the fresh map first absorbs the entries of the map in use;
     * the LOADED reply calls back here. With a registered map, listeners are attached before it
     * becomes current, and a different instance first absorbs the entries of the map in use when
     * merge is set.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(this.deleteListener);
            cacheMap.statusListener = statusListener;
            if (merge && previous != null) {
                cacheMap.merge(previous);
            }
            // Registering the fresh map before loading lets the LOADED reply's call back into this
            // method find a registered map instead of starting another load.
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // LOADED replies without MERGE_AND_DELETE act only when their name equals currentFile, so
        // the file whose load was started above must become current here.
        currentFile = filename;
    }

    private boolean hasUnsavedChanges() {
        // Unsaved means a status change came after the last acknowledged save. Example: a change
        // at 1000 and an acknowledged save started at 1200 give false; a further change at 1300
        // gives true.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so the download start and each progress update edit one notification,
     * which is ongoing, shows no time and alerts only once.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Saves the current map whatever name is given, so a name other than currentFile writes the
     * current entries under that name.
     */
    private void saveFile(String filename) {
        startSaver(filename, this.cacheMap);
    }

    /**
     * ArraySet ignores duplicates, so a key added both by download and by the DOWNLOADING reply is
     * stored once and one terminal reply removes it.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorFor, which names the
     * key and the message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.bradador.bts.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradador.bts.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A second request for the file already loading returns early. Starting the load clears
     * pendingFile when it names the same file, so the saver receivers do not load it a second
     * time.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(loadingFile)) {
                return;
            }

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.bradador.bts.extra.FILENAME", filename);
            loadingFile = filename;

            startService(intent);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    @Override
    public final void setProgress2(String key, int progress) {
        // These setters do nothing once onDestroy has set cacheMap to null.
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Sent for DOWNLOADED replies from both the downloader and the updater, with the cache key and
     * the saved path.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.bradador.bts.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradador.bts.extra.FROM_URI", key);
        intent.putExtra("com.bradador.bts.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(key, flag);
        }
    }

    @Override
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already in flight counts as accepted without a second download. The result is
        // false only for a null map, a null or empty key, or unavailable storage.
        if (isPending(key)) {
            return true;
        }

        if (cacheMap != null && key != null && key.length() > 0) {
            // Unless overwrite is set, a cached entry whose file still exists is marked READY and
            // reported as ALREADY_IN_CACHE without downloading; a cached entry whose file has gone
            // falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(key)) {
                String path = cacheMap.getPath(key);
                if (new File(path).exists()) {
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.bradador.bts.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.bradador.bts.extra.FROM_URI", key);
                    intent.putExtra("com.bradador.bts.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    // A PendingIntent that was cancelled is ignored, and the call still returns
                    // true.
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                    return true;
                }
            }

            if (CacheSettings.isStorageAvailable()) {
                // The text stays empty until the first PROGRESS reply fills in the file name.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Every download started here raises the count and enters the foreground.
                // Each terminal broadcast for a pending key lowers it, and at zero the cache is saved and
                // the foreground notification removed.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                // The folder is created before the downloader runs; mkdirs returns false when it
                // already exists, and that result is not checked.
                File folder = new File(cacheMap.getFolder());
                folder.mkdirs();
                // The new name is stored before TO_PATH is built, so the path sent is the one the
                // map reports for the new name.
                String filename = cacheMap.createFilename(key);
                cacheMap.setFilename(key, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.bradador.bts.extra.FROM_URI", key);
                intent.putExtra("com.bradador.bts.extra.TO_PATH", cacheMap.getPath(key));
                intent.putExtra("com.bradador.bts.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.bradador.bts.extra.AUTOPLAY", autoplay);
                // The current cache file name travels with the request; FileDownloaderReceiver
                // compares the AUDIO_CACHE_FILENAME in replies with currentFile to tell whether a
                // reply belongs to the current file or goes to the updater.
                intent.putExtra("com.bradador.bts.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.bradador.bts.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.bradador.bts.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.bradador.bts.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.bradador.bts.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                startService(intent);
                // The key becomes pending after the downloader is started; a later DOWNLOADING
                // reply adding it again changes nothing.
                addPendingDownload(key);
                return true;
            }
        }

        return false;
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.bradador.bts.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradador.bts.extra.FROM_URI", key);
        intent.putExtra("com.bradador.bts.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void mergeAndDelete(String filename) {
        // Asks the loader to read another cache file with MERGE_AND_DELETE; the LOADED branch of
        // AudioCacheLoaderReceiver then merges it into the current map and deletes it. Files
        // marked by markNotFound and the current file are skipped.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.bradador.bts.extra.FILENAME", filename);
                intent.putExtra("com.bradador.bts.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    final void broadcastErrorFor(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.bradador.bts.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradador.bts.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.bradador.bts.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                // Switching files first publishes and saves the outgoing map under its own name,
                // then activates the new file without merging. When no file was current yet, the
                // entries gathered so far are merged into the new file's map instead; with no map
                // at all the new file is activated without merging.
                if (filename.equals(currentFile)) {
                    return;
                }

                if (currentFile != null && currentFile.length() > 0) {
                    putCacheMap(currentFile, cacheMap);
                    saveFile(currentFile);
                } else {
                    setCurrentFile(filename, true);
                    return;
                }
            }
            setCurrentFile(filename, false);
        }
    }

    final boolean isPending(String key) {
        // False for a null key or when no download is pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @Override
    public final boolean downloadFile(String key) {
        // Same as download with no overwrite, no autoplay and no PendingIntent.
        return download(key, false, false, null);
    }

    @Override
    public final void cancelDownload(String key) {
        // A cancel is sent only for items whose status is QUEUED or DOWNLOADING, even if this
        // service did not start the download; the CANCELLED reply then sets the status and lowers
        // the count.
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(key);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.bradador.bts.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.bradador.bts.extra.FROM_URI", key);
                intent.putExtra("com.bradador.bts.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.bradador.bts.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteItem(final String key) {
        // Returns true whenever storage is available and the key is marked cached, even if the
        // path is empty and nothing is done; the outcome of an actual delete arrives later as
        // DELETED or ERROR.
        if (cacheMap != null && key != null && key.length() > 0) {
            if (CacheSettings.isStorageAvailable()
                    && cacheMap.isCached(key)) {
                final String path = cacheMap.getPath(key);
                if (path != null && path.length() > 0) {

                    if (new File(path).exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                            @Override
                            public final void onDeleteFinished(boolean result) {
                                // Only a successful delete clears the cached flag and resets the
                                // status to READY before DELETED is broadcast.
                                if (result) {
                                    cacheMap.setCached(key, false);
                                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorFor(key, getString (R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // A file already gone from disk is marked uncached and READY at once, with
                        // no DELETED broadcast.
                        cacheMap.setCached(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    }

                    return true;
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public final CacheItem getItem(String key) {
        CacheItem result;
        // Without a map, as after onDestroy, the result is CacheItem.empty() and not null.
        if (cacheMap != null) {
            result = cacheMap.getItem(key);
            return result;
        }

        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.contains(key);
        }

        return result;
    }

    @Override
    public final boolean isCached(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(key);
        }

        return result;
    }

    @Override
    public final String getFilePath(String key) {
        // An empty string without a map; otherwise whatever the map reports for the key.
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(key);
        }

        return result;
    }

    /**
     * Sent after a load of the current file or after a merge; for a merge the name is the
     * merged-from file, not currentFile.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bradador.bts.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradador.bts.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads; the FILENAME extra alone does not tell which.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bradador.bts.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradador.bts.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * STATUS carries the enum constant's name and FILE the key, so status must be non-null.
     */
    private void broadcastStatus(String item, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.bradador.bts.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradador.bts.extra.STATUS", status.name());
        intent.putExtra("com.bradador.bts.extra.FILE", item);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.bradador.bts.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradador.bts.extra.FROM_URI", key);
        intent.putExtra("com.bradador.bts.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only for an acknowledged save of the file that was in flight.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bradador.bts.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradador.bts.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // The message is sent as the FILE extra.
    private void broadcastError(String message) {
        Intent intent = new Intent();
        intent.setAction("com.bradador.bts.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradador.bts.extra.FILE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to a non-current cache file; these replies use the KEY and PATH extras.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bradador.bts.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.bradador.bts.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.bradador.bts.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.bradador.bts.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bradador.bts.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Only a key still pending lowers the count; a download whose DOWNLOADED reply
                    // in FileDownloaderReceiver already removed the key and lowered the count is
                    // not counted again here, though DOWNLOADED is still broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        // When the last active download ends, unsaved changes are saved and the
                        // foreground notification is removed; the clamp keeps the count from going
                        // negative.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.bradador.bts.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bradador.bts.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancelled or failed updates send no broadcast; they only release the pending
                    // key and lower the count.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.bradador.bts.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bradador.bts.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A reply belongs to the current file when its AUDIO_CACHE_FILENAME equals
            // currentFile; otherwise it is still applied to the current map when that map holds
            // the key. Example: with file A current, a reply for file B whose key is in A's map
            // updates the status in A's map.
            boolean currentItem = false;
            String filename = intent.getStringExtra("com.bradador.bts.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFile)) {
                currentItem = true;
            }
            if ("com.bradador.bts.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.bradador.bts.extra.FROM_URI");
                // cacheMap is read here without a null check; onDestroy unregisters this receiver
                // before setting it to null.
                if (!(key == null || key.length() <= 0 || (!currentItem && !cacheMap.contains(key)))) {
                    String path = intent.getStringExtra("com.bradador.bts.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    // A key reported as downloading becomes pending even if download() did not
                    // start it here; its terminal reply then lowers activeDownloads, and the clamp
                    // at zero keeps the count from going negative.
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }

            // This starts a new if chain, but the actions differ, so at most one branch runs for a
            // reply.
            if ("com.bradador.bts.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.bradador.bts.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentItem || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.bradador.bts.extra.TO_PATH");
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.bradador.bts.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bradador.bts.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Computed before the key is removed below, because isPending would then
                        // return false.
                        boolean processed = currentItem || isPending(key);

                        // The key is removed even when the reply is not counted, so a later
                        // updater reply for it does not lower the count.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded (key, path);

                        if (processed) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads that belong to another cache file are recorded by the updater service.
                    if (!currentItem) {
                        String path = intent.getStringExtra("com.bradador.bts.extra.TO_PATH");
                        if (filename != null && filename.length() > 0) {
                            if (key != null && key.length() > 0) {
                                if (path != null && path.length() > 0) {
                                    // All downloader extras are copied, so autoplay data reaches
                                    // the updater along with the target file, key and path, unless
                                    // the current map held the key and autoplay was sent above.
                                    Intent updaterIntent = new Intent("com.bradador.bts.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    if (cacheMap.contains(key)) {
                                        updaterIntent.removeExtra("com.bradador.bts.extra.AUTOPLAY");
                                    }
                                    updaterIntent.putExtra("com.bradador.bts.extra.AUDIO_CACHE_FILENAME", filename);
                                    updaterIntent.putExtra("com.bradador.bts.extra.KEY", key);
                                    updaterIntent.putExtra("com.bradador.bts.extra.PATH", path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.bradador.bts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.bradador.bts.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentItem || cacheMap.contains(key)) {
                        long progress = intent.getLongExtra("com.bradador.bts.extra.PROGRESS_BYTES", 0);
                        long size = intent.getLongExtra("com.bradador.bts.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.bradador.bts.extra.TO_PATH");
                        String name = path == null ? "" : path;
                        if (path != null) {
                            // The notification text is the part of the path after the last
                            // character with code 47, or, if there is none, after the last one
                            // with code 92; with neither the whole path is shown, and a null path
                            // shows an empty text.
                            int lastIndex = path.lastIndexOf(47);
                            int idx = lastIndex;
                            if (lastIndex < 0) {
                                idx = path.lastIndexOf(92);
                            }
                            if (idx >= 0) {
                                name = path.substring(idx + 1);
                            }
                        }
                        // A total of zero or less, such as a missing TOTAL_BYTES, shows an
                        // indeterminate bar. Example: 512 of 2048 bytes shows a bar a quarter
                        // full.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) size, (int) progress, size <= 0)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.bradador.bts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bradador.bts.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentItem || cacheMap.contains(key)) {
                        // The status becomes CANCELLED whenever the key is in the map, but only
                        // current or pending keys lower the count.
                        cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                        if (currentItem || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.bradador.bts.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bradador.bts.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentItem || cacheMap.contains(key)) {
                        // The ERROR status is set whenever the key is in the map; the count is
                        // lowered only for current or pending keys, as in the other terminal
                        // branches.
                        cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.bradador.bts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // The message goes in ERROR_MESSAGE and the key in FILE; without a
                            // message the FILE extra is empty.
                            broadcastErrorFor(key, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (currentItem || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bradador.bts.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.bradador.bts.extra.FILENAME");
                // Only the reply for the save in flight is handled; replies from a save replaced
                // by another startSaver call are dropped.
                if (filename != null && filename.equals(savingFile)) {
                    // The start time is used instead of now, so changes made while the save ran
                    // still count as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    // A file waiting in pendingFile is loaded once the save ends, whatever its
                    // outcome.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.bradador.bts.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bradador.bts.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so its changes stay unsaved and
                // a later saveCurrent tries again.
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled (filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.bradador.bts.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bradador.bts.extra.FILENAME");
                // As with cancellation, lastSaveTime is unchanged, so the next saveCurrent
                // retries; the failure is reported as the generic ERROR.
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bradador.bts.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.bradador.bts.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Replies with MERGE_AND_DELETE answer mergeAndDelete; the others answer
                    // loadFile.
                    boolean merge = intent.getBooleanExtra("com.bradador.bts.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean mergeDone = false;
                        if (filename != null && filename.length() > 0
                                && !filename.equals(currentFile)) {
                            // The merge proceeds only when a map is registered under the loaded
                            // name; otherwise the reply is dropped and nothing is broadcast.
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                // The loaded map absorbs the current entries, then becomes the
                                // current map under currentFile; the loaded file's name does not
                                // become current.
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                putCacheMap(currentFile, cacheMap);

                                // The merged-from file is deleted from app-private storage and
                                // marked not found, so mergeAndDelete does not request it again,
                                // and its static entry is dropped; the delete result is ignored.
                                File file = getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteFinished(boolean result) {

                                        }
                                    }).execute(filePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                mergeDone = true;
                            }
                        }
                        if (mergeDone) {
                            // Stamping lastChangeTime makes the merged map count as unsaved, so
                            // the next saveCurrent writes it under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Example: selecting A registers a fresh map M and loads A, and this reply
                        // finds a map under A; if it is M nothing is merged, and if the loader
                        // registered another map, M's entries are merged into it and it becomes
                        // current.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.bradador.bts.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bradador.bts.extra.FILENAME");
                // Clearing loadingFile lets loadFile request the same file again.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled (filename);
                    loadingFile = "";
                }
            } else if ("com.bradador.bts.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.bradador.bts.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.bradador.bts.extra.MERGE_AND_DELETE", false);
                // A missing merge source is remembered so mergeAndDelete skips it later; a missing
                // file for the load in flight is reported as the generic ERROR.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.bradador.bts.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bradador.bts.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.bradador.bts.extra.MERGE_AND_DELETE", false);
                // Errors while merging are not reported and leave no not-found mark, so a later
                // mergeAndDelete may request the same file again.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
}
