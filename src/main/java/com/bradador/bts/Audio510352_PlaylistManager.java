/*
 * IntentService that loads, expands and saves a Playlist on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. EXPAND and SAVE read the static
 * currentPlaylist, which only a successful load, a successful expand or setCurrentPlaylist
 * replaces, so one of those must come first. Every status change goes through setStatus, which
 * sets the field and commits it to shared preferences, so the static readStatus helpers can query
 * progress from other components. A CANCEL intent is acted on in onStartCommand before it is
 * queued, marking the running loader or expander cancelled and stopping the service.
 */
package com.bradador.bts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio510352_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; replaced only on a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * once true it stays true for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on every load and save; onStartCommand and onDestroy set its state to CANCELLED
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last value passed to setStatus; broadcastError and the not-loaded broadcast read it to tell
     * receivers the outcome.
     */
    private volatile PlaylistStatus status;

    public Audio510352_PlaylistManager() {
        // The simple class name becomes the name of the IntentService worker thread; status stays
        // UNKNOWN until the first intent.
        super(Audio510352_PlaylistManager.class.getSimpleName());
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylistFile, which only runs when
     * maxAge > 0; without this extra onHandleIntent would use 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.bradador.bts.Audio510352.PlaylistManager.action.LOAD", null, context, Audio510352_PlaylistManager.class);
        intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.bradador.bts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist only when it neither failed, was cancelled nor is stale. A null
     * result leaves the reason in status for every case except a cancel.
     */
    private Playlist loadPlaylistFile(final String filename, final long maxAge) {
        Playlist playlist = null;
        try {
            this.loader = new Playlist.PlaylistLoader();
            if (this.loader != null) {
                // Read before load, so time spent loading is not added to the age.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // If the loader reports cancelled or failed, this returns null. A failure sets
                // ERROR_LOADING; a cancel is left for onHandleIntent.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Age is measured from loader.timestamp to the time taken before load. With max
                // age 86400000 and an age of 90000000, the result is STALE. A negative age is also
                // STALE.
                long age = currentTimeMillis - this.loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent stores the playlist and
                // broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch has to come first
            // to report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none is stored. valueOf
     * throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.bradador.bts.Audio510352.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return unknown;
    }

    /**
     * Matches the action and broadcast names used below; the extra keys use the different prefix
     * com.bradador.bts.PlaylistManager.extra.
     */
    public static String getPrefix() {
        return "com.bradador.bts.Audio510352.PlaylistManager.";
    }

    /**
     * Lets callers set the playlist that EXPAND and SAVE work on without going through LOAD.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio510352_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves through a new loader and broadcasts PLAYLIST_SAVED with the filename. A null playlist,
     * a null or empty filename, or an IOException ends in ERROR_SAVING and an ERROR broadcast
     * instead.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Status is already SAVING when this loader is stored, so onDestroy will not mark it
        // cancelled.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("com.bradador.bts.Audio510352.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns, at
     * the cost of disk I/O on the calling thread.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.bradador.bts.Audio510352.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status name, so setStatus must run before this. Filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.bradador.bts.Audio510352.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bradador.bts.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.bradador.bts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isBusyLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy here as well as in isBusyLoading, since an expand can end in
     * savePlaylist.
     */
    static boolean isBusySaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any onHandleIntent call; every broadcast below depends on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked CANCELLED unless status is SAVING, so a loader
        // used for saving is left alone.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.bradador.bts.Audio510352.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.bradador.bts.PlaylistManager.extra.FILENAME");
            // The 86400000 ms default (one day) applies only when the extra is absent.
            final long maxAge = intent.getLongExtra("com.bradador.bts.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            final Playlist playlist = this.loadPlaylistFile(filename, maxAge);
            // A CANCEL that arrives during load only sets flags, so it is checked after load
            // returns. Any of the three flags turns the result into CANCELLED_LOADING, even a
            // playlist that did load.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.bradador.bts.Audio510352.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // Replaced only on success, so a failed load leaves the previous playlist for
                // EXPAND and SAVE.
                Audio510352_PlaylistManager.currentPlaylist = playlist;
                loadedIntent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.bradador.bts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
                return;
            } else {
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.bradador.bts.Audio510352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // The status tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedIntent.putExtra("com.bradador.bts.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
        }
        if ("com.bradador.bts.Audio510352.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist currentPlaylist = Audio510352_PlaylistManager.currentPlaylist;
            String playlistId = null;
            Playlist expanded = null;
            if (currentPlaylist != null) {
                playlistId = currentPlaylist.id;
                // All four ids must name string arrays; a missing extra gives 0, and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra("com.bradador.bts.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.bradador.bts.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.bradador.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesResId = intent.getIntExtra("com.bradador.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.bradador.bts.PlaylistManager.extra.FILENAME");
                // A null filename is not equal to "", so SAVE_AFTER_EXPANDING with no filename
                // still reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.bradador.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // A cancel received before this point stops the expand before any resources are
                // read.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] types = resources.getStringArray(typesResId);
                            // The expander takes the source playlist's id, name, modes and owner
                            // class, so the built playlist keeps them.
                            this.expander.expandMode = currentPlaylist.expandMode;
                            this.expander.shuffleMode = currentPlaylist.shuffleMode;
                            this.expander.repeatMode = currentPlaylist.repeatMode;
                            this.expander.ownerClassName = currentPlaylist.ownerClassName;
                            expanded = this.expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                // A cancel that arrives during addTracks or build is caught here, and the built
                // playlist is dropped even if it is non-null.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the playlist as it was before expanding, while the
                    // broadcast and currentPlaylist get the expanded one.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (expanded != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.bradador.bts.Audio510352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        Audio510352_PlaylistManager.currentPlaylist = expanded;
                        expandedIntent.putExtra("com.bradador.bts.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so status moves on to SAVING and
                    // then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither filename nor id.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
            return;
        }
        if ("com.bradador.bts.Audio510352.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; null makes savePlaylist report ERROR_SAVING.
            this.savePlaylist(Audio510352_PlaylistManager.currentPlaylist, intent.getStringExtra("com.bradador.bts.PlaylistManager.extra.FILENAME"));
            return;
        }
        "com.bradador.bts.Audio510352.PlaylistManager.action.CANCEL".equals(action);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.bradador.bts.Audio510352.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf() without a start id asks the service to stop whatever other intents are
            // queued.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
