/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request moves the status through phases
 * such as LOADING, FRESH, EXPANDING or SAVED, and setStatus mirrors every phase into private
 * shared preferences so the static isLoading, isExpanding and isSaving checks can read it from any
 * context. A successful load or expand replaces the static current playlist, which later expand
 * and save requests work on, so a load or setCurrentPlaylist call must come first. Cancel requests
 * are caught in onStartCommand on the main thread, where they flag the active loader and expander.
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

// Handles long running playlist IO operations
//------------------------------------------------------------------------------
public class Audio510464_PlaylistManager extends IntentService 
{
    /**
     * Action names are built from getActionPrefix(), so they share the prefix of the broadcast
     * names; ACTION_CANCEL takes effect in onStartCommand, not on the worker.
     */
    public static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /////////////////////////////////////////////////////
    // Intent parameters ////////////////////////////////
    /////////////////////////////////////////////////////
    
    /**
     * Long-type extra describing the maximum age (in milliseconds) 
     * of the loaded playlist to be considered acceptable.
     * 
     * The default is 86400000ms (24 hours).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.bradador.bts.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource id of the array describing all audio file names.
     */
    public static final String EXTRA_FILES_RES_ID = "com.bradador.bts.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Resource id of the array describing all audio track titles.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.bradador.bts.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Resouce id of the array describing all audio track descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradador.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Resouce id of the array describing all audio track types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradador.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Boolean-type extra indicating if the new, expanded playlist should be saved.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradador.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /////////////////////////////////////////////////////
    // Broadcast status /////////////////////////////////
    /////////////////////////////////////////////////////

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS, so receivers can tell a stale, missing or unreadable playlist apart.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action for errors.
     */
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * String extra providing the file name containing the loaded or modified playlist.
     */
    public static final String EXTRA_FILENAME = "com.bradador.bts.PlaylistManager.extra.FILENAME";

    /**
     * String extra providing the ID of the loaded playlist.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.bradador.bts.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * String extra providing playlist status.
     */
    public static final String EXTRA_STATUS = "com.bradador.bts.PlaylistManager.extra.STATUS";

    /////////////////////////////////////////////////////
    // STATE ////////////////////////////////////////////
    /////////////////////////////////////////////////////
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader and expander of the request in progress; volatile because onStartCommand and
     * onDestroy mark them cancelled from the main thread while onHandleIntent runs them on the
     * worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set by a cancel request in onStartCommand and read by the load and expand branches on the
     * worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance; replaced after a successful load or expand and
     * used as the source for expand and save requests.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Assigned in onCreate; every result goes out through it, so broadcasts stay inside this app's
     * process.
     */
    private LocalBroadcastManager broadcaster;


    //------------------------------------------------------------------------------
    public Audio510464_PlaylistManager()
    {
        // Names the worker thread that IntentService uses for onHandleIntent.
        super("Audio510464_PlaylistManager");
    }

    
    //------------------------------------------------------------------------------
    static Intent createLoadIntent(Context context, String fileName) 
    {
        // Explicit component intent, so it starts this service directly.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio510464_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // 0 turns off the age check, because loadPlaylist only compares ages when maxAge > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    //------------------------------------------------------------------------------
    private Playlist loadPlaylist(String fileName, long maxAge) 
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (null == loader)
            return null;
        
        try 
        {
            // Taken before loading, so the time the load itself takes does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            
            loader.load(this, fileName);
            
            // A cancelled load returns null without changing status; onHandleIntent then sees
            // loader.isCancelled() and reports CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed())
            {
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            
            // Example: with maxAge 86400000 and a loader timestamp 90000000 ms before now, loadAge
            // exceeds maxAge and the result is STALE; a timestamp later than now gives a negative
            // age and counts as stale too.
            long loadAge = now - loader.timestamp;
            if (maxAge > 0 && (loadAge < 0 || loadAge > maxAge)) 
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            
            playlist = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService is told before onHandleIntent sets currentPlaylist and broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException fnfex) {
            // Caught before IOException, its superclass, so a missing file reports NOT_FOUND
            // instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } 
        catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Null on every failure; the status set above tells the caller which failure it was.
        return playlist;
    }


    //------------------------------------------------------------------------------
    static PlaylistStatus readStatus(ContextWrapper context) 
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Same preferences file and key that setStatus writes.
        SharedPreferences preferences = context.getSharedPreferences("com.bradador.bts.Audio510464.PlaylistManager", MODE_PRIVATE);
        if (null != preferences) 
        {
            // Without the key the result stays UNKNOWN; a stored name must match a PlaylistStatus
            // constant, or valueOf throws IllegalArgumentException.
            if (preferences.contains("STATUS"))
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    //------------------------------------------------------------------------------
    public static String getActionPrefix()
    {
        // Shared prefix for every action and broadcast name; the static fields call it during
        // class initialization.
        return "com.bradador.bts.Audio510464.PlaylistManager.";
    }

    
    //------------------------------------------------------------------------------
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Lets other code provide the playlist that an expand or save request will use, without a
        // load.
        currentPlaylist = playlist;
    }


    //------------------------------------------------------------------------------
    private void savePlaylist(Playlist playlist, String fileName) 
    {
        // A missing playlist or a null or empty file name is reported as ERROR_SAVING with an
        // error broadcast, and nothing is written.
        if (null == playlist || fileName == null || "".equals(fileName)) 
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);

        // Kept in the loader field so a cancel request can reach it; onDestroy leaves it alone
        // while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        
        if (null == loader)
            return;
        
        try {
            loader.save(this, fileName);
            
            // SAVED and PLAYLIST_SAVED follow only when save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);
            
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            this.broadcaster.sendBroadcast(intent);
        } 
        catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }


    //------------------------------------------------------------------------------
    private void setStatus(PlaylistStatus phase)
    {
        // The field feeds broadcastError and the NOT_LOADED broadcast; the preference copy serves
        // the static status checks, which have no service instance.
        this.status = phase;

        // Store the current phase in the preferences so that readStatus()
        // can pick it up:
        SharedPreferences preferences = getSharedPreferences("com.bradador.bts.Audio510464.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", phase.name());
                // commit() writes synchronously, so a readStatus call right after this sees the
                // new phase.
                editor.commit();
            }
        }
    }


    //------------------------------------------------------------------------------
    private void broadcastError(String fileName, String playlistId) 
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All failures share one action, so the current status, for example ERROR_LOADING or
        // CANCELLED_EXPANDING, names the cause.
        intent.putExtra(EXTRA_STATUS, status.name());
        // File name and playlist id are added only when known; expand errors pass no file name.
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcaster.sendBroadcast(intent);
    }


    //------------------------------------------------------------------------------
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    //------------------------------------------------------------------------------
    static boolean isExpanding(ContextWrapper context) 
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    
    //------------------------------------------------------------------------------
    static boolean isLoading(ContextWrapper context) 
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so both return true during
        // an expand.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    //------------------------------------------------------------------------------
    static boolean isSaving(ContextWrapper context) 
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    
    //------------------------------------------------------------------------------
    @Override
    public void onCreate() 
    {
        super.onCreate();
        
        // Set before any intent is handled; every broadcast in this class depends on it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    
    //------------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled when the service is destroyed; any other pending or
        // running load is marked CANCELLED through its state field.
        if (this.status != PlaylistStatus.SAVING) 
        {
            if (null != this.loader
                && (this.loader.isPending() || this.loader.isRunning()))
            {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        
        // The expander is cancelled whatever the status.
        if (null != this.expander
            && (this.expander.isPending() || this.expander.isRunning()))
        {
            this.expander.cancel();
        }
        
        super.onDestroy();
    }
    

    //------------------------------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) 
            {
                // LOADING is recorded before the file name is checked, so isLoading reports true
                // even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra accepts playlists up to 24 hours old.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (null == fileName || "".equals(fileName)) 
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    
                    broadcastError(fileName, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
    
                    // Cancellation is checked after loading and wins over the result: even a
                    // loaded playlist is dropped and reported as CANCELLED_LOADING.
                    if (this.cancelled
                        || ((null != this.loader) && this.loader.isCancelled())
                        || ((null != this.expander) && this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        
                        broadcastError(fileName, null);
                    }
                    else
                    {
                        if (null != playlist)
                        {
                            if (playlist != null)
                            {
                                Intent notice = new Intent();
                                notice.setAction(BROADCAST_PLAYLIST_LOADED);
                                notice.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before receivers are told, so a receiver that reads
                                // getCurrentPlaylist() gets the new one.
                                currentPlaylist = playlist;
                                notice.putExtra(EXTRA_FILENAME, fileName);
                                notice.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcaster.sendBroadcast(notice);
                            }
                        }
                        else
                        {
                            Intent notice = new Intent();
                            notice.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notice.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist left, such as STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            notice.putExtra(EXTRA_STATUS, this.status.name());
                            notice.putExtra(EXTRA_FILENAME, fileName);
                            this.broadcaster.sendBroadcast(notice);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist of the last successful load or expand, or
                // from one given to setCurrentPlaylist.
                Playlist originatingPlaylist = currentPlaylist;
                
                if (originatingPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                    return;
                }

                // Kept so that error broadcasts after the build still carry the original id.
                String id = originatingPlaylist.id;

                // Each id defaults to 0, which is no valid resource, so getStringArray throws
                // Resources.NotFoundException unless all four ids are supplied.
                int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a file name that is not empty; a null name passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                boolean saveFile = ! "".equals(filename) 
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Cancellation is checked once before building and again, through the expander,
                // after it.
                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, originatingPlaylist.id);
                    return;
                }
                else if (null != originatingPlaylist)
                {
                    Resources resources = getResources();
                    if (null != resources)
                    {
                        // The new playlist keeps the original playlist's id and name.
                        this.expander = new Playlist.PlaylistExpander(originatingPlaylist.id, originatingPlaylist.name);
                        if (null != this.expander)
                        {
                            String[] files = resources.getStringArray(fileNamesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The play modes and owner are carried over to the expanded playlist.
                            this.expander.expandMode = originatingPlaylist.expandMode;
                            this.expander.shuffleMode = originatingPlaylist.shuffleMode;
                            this.expander.repeatMode = originatingPlaylist.repeatMode;
                            this.expander.ownerClassName = originatingPlaylist.ownerClassName;

                            playlist = this.expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel that arrived during the build discards the result and reports
                // CANCELLED_EXPANDING.
                if (null != this.expander && this.expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, id);
                }
                else 
                {
                    if (playlist != null) 
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the playlist that was expanded, before
                        // currentPlaylist switches to the new one.
                        AudioService.onPlaylistExpanded(originatingPlaylist);

                        if (playlist != null)
                        {
                            Intent notice = new Intent();
                            notice.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            notice.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            notice.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(notice);
                        }

                        if (saveFile) {
                            // The save runs on this worker thread right after the EXPANDED
                            // broadcast and moves status on to SAVING, then SAVED or ERROR_SAVING.
                            this.savePlaylist(playlist, filename);
                        }
                    } 
                    else 
                    {
                        // A null result, including when getResources() returned null, is reported
                        // as ERROR_EXPANDING with the original id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, id);
                    }
                }
            } 
            else if (ACTION_SAVE.equals(action)) 
            {
                // savePlaylist sets SAVING again and deals with a null playlist or file name
                // itself.
                setStatus(PlaylistStatus.SAVING);
                
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } 
            else if (ACTION_CANCEL.equals(action)) 
            {
            }
        }
    }


    //------------------------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            
            // Handled here on the main thread as soon as the request arrives; in onHandleIntent it
            // would only run after the current request finished.
            if (ACTION_CANCEL.equals(action)) 
            {
                this.cancelled = true;
                
                if (null != this.loader)
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                
                if (null != this.expander)
                    this.expander.cancel();
                
                // Asks the service to stop; onDestroy then repeats the cancellation for anything
                // still pending or running.
                this.stopSelf();
            }
        }
        
        // The cancel intent is still passed on to the queue, where its onHandleIntent branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
