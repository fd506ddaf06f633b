/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and records its progress
 * as a PlaylistStatus. That status lives in a volatile field and in private SharedPreferences, so
 * static helpers can query it from other components. onHandleIntent dispatches on the action: LOAD
 * runs loadPlaylist, EXPAND builds a new playlist from four string-array resources through a
 * PlaylistExpander, and SAVE runs savePlaylist, each ending in a local broadcast with filename,
 * playlist id or status extras. The loaded or expanded playlist is held in a static field, so
 * EXPAND and SAVE need a playlist set earlier by LOAD or setCurrentPlaylist. A CANCEL action is
 * caught in onStartCommand on the main thread, where it sets the cancelled flag and marks any
 * loader or expander cancelled while queued work is still running.
 */
package com.bradador.bts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio510364_PlaylistManager extends IntentService {

	// These actions are broadcast by Audio510364_PlaylistManager.
	
	private static final String BROADCAST_ACTION_PREFIX =
		"com.bradador.bts.Audio510364.PlaylistManager.broadcast.";
	
	/**
	 * Sent after a successful LOAD, with the filename and the playlist id as extras.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	
	/**
	 * Sent when a LOAD yields no playlist; its STATUS extra gives the reason.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	
	/**
	 * Sent after EXPAND, carrying only the id of the newly built playlist.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Used for every failure and cancellation; broadcastError adds the current status name, plus
	 * the filename or playlist id when the caller has one.
	 */
	private static final String BROADCAST_ERROR =
		BROADCAST_ACTION_PREFIX + "ERROR";
	
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread; a
     * new instance starts at UNKNOWN even when the preferences still hold the previous value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Both are volatile so that onStartCommand and onDestroy, on the main thread, see the instance
     * the worker thread created and can cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;    
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set only by a CANCEL action; checked after a load finishes and before an expansion starts.
     */
    private volatile boolean cancelled;
    
    /**
     * Every broadcast goes through this, so receivers must register with LocalBroadcastManager to
     * get them.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives the service instance and is shared with the static accessors below
     * for the life of the process.
     */
    private static Playlist currentPlaylist;

    /**
     * getStatus and setStatus share this file name and key, so the status can be read from any
     * ContextWrapper without a running service.
     */
    private static final String PLAYLISTMANAGER_PREFS_NAME =
    		"com.bradador.bts.Audio510364.PlaylistManager";
    
    private static final String PLAYLISTMANAGER_PREFS_KEY_STATUS =
    		"STATUS";
    
    public Audio510364_PlaylistManager() {
        super("Audio510364_PlaylistManager");
    }
    
    /**
     * Incoming actions take the form prefix + "action.X" and outgoing broadcasts prefix +
     * "broadcast.X", so the two sets of names never collide.
     */
    public static String getActionPrefix() {
    	return "com.bradador.bts.Audio510364.PlaylistManager.";
    }
    
    /**
     * The MAX_AGE of 0 turns off the age check in loadPlaylist, so a file with any timestamp is
     * accepted; the caller still has to pass the intent to startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(getActionPrefix() + "action.LOAD", 
    		null, context, Audio510364_PlaylistManager.class);
        
        intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", filename);        

        intent.putExtra("com.bradador.bts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }
    
    /**
     * Returns null on a loader cancel or error, a stale file, a missing file or an I/O failure.
     * Status names the reason, except for a loader cancel, where it stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Stays null on every early exit, which is how onHandleIntent tells a failed load from a
        // good one.
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (null == loader) {
            return playlist;
        }
        
        try {
         
            // Record the current time. This will be used to
            // determine the age of the playlist.
            
            long timeNowMillis = System.currentTimeMillis();
                        
            // If the playlist file does not exist, a FileNotFoundException
            // ends up in the NOT_FOUND status.
            
            loader.load(this, filename);
            
            // Cancellation is checked before the age check; after a cancel, onHandleIntent sees
            // loader.isCancelled and reports CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            
            // Check the age of the playlist. If the playlist is
            // too old, it is not used.
            
            long diffMillis = timeNowMillis - loader.timestamp;
            
            // Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms ago, diffMillis
            // exceeds the limit and the result is STALE; a negative diff from a future timestamp
            // is also STALE, and a maxAgeMillis of 0 or less skips this test.
            if (maxAgeMillis > 0 && (diffMillis < 0 || diffMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            
            playlist = loader.getPlaylist(this);
            
            // FRESH is set and AudioService notified here, before onHandleIntent checks for
            // cancellation, so AudioService can already hold this playlist when the caller
            // receives CANCELLED_LOADING.
            setStatus(PlaylistStatus.FRESH);
            
            // Supply the playlist to AudioService.
            
            AudioService.onPlaylistLoaded(playlist);
        
        } catch (FileNotFoundException e) {

            // This catch must come before the IOException one, because FileNotFoundException is
            // its subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
            
        } catch (IOException e) {

            e.printStackTrace();
            
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }
    
    /**
     * With no stored key the result is UNKNOWN; otherwise valueOf maps the constant name written
     * by setStatus back to the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
        // Retrieve the status from SharedPreferences.
        
    	SharedPreferences pmPrefs = contextWrapper.getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, MODE_PRIVATE);
    	if (null != pmPrefs) {
    		if (pmPrefs.contains(PLAYLISTMANAGER_PREFS_KEY_STATUS)) {
    			String strStatus = pmPrefs.getString(PLAYLISTMANAGER_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
    			result = PlaylistStatus.valueOf(strStatus);
    		}
        }
        
        return result;   	
    }
    
    // Retrieve a static instance of the currently loaded playlist.
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Called after a successful load or expansion, before the matching broadcast is sent.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

	/**
	 * Invalid input is reported as ERROR_SAVING, with a broadcast that carries the filename when
	 * it is not null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        
    	// Using the given playlist, saves it to the given filename.
    	// The filename is also returned in a broadcast intent 
    	// to notify the UI that the save is complete.
    	
    	if (null == playlist || null == filename || "".equals(filename)) {

    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);

        // Wraps the playlist in a loader to reuse its save routine; onDestroy leaves this loader
        // alone because the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        
        if (null == loader) {
            return;
        }

        try {
        	
            loader.save(this, filename);
            
            // SAVED is set only after save returns without an IOException, and only then is the
            // filename broadcast.
            setStatus(PlaylistStatus.SAVED);
     
            // Broadcast the result.

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(intent);
            
        } catch (IOException e) {

            e.printStackTrace();

            // An error occurred saving the playlist; return that.
            
            setStatus(PlaylistStatus.ERROR_SAVING);            
            broadcastError(filename, null);
        } 
    }
    
    /**
     * commit() writes synchronously, so getStatus called from elsewhere sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {

        // The field is set before the preferences, so any broadcast sent right after this call
        // carries the new status name.
        this.status = newStatus;
        
        // Store the status in SharedPreferences.
        
    	SharedPreferences pmPrefs = this.getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, MODE_PRIVATE);
    	if (null != pmPrefs) {
    		SharedPreferences.Editor prefsEditor = pmPrefs.edit();
    		if (null != prefsEditor) {
    			prefsEditor.putString(PLAYLISTMANAGER_PREFS_KEY_STATUS, newStatus.name());
    			prefsEditor.commit();
    		}
        }
    }
    
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status at send time, so every call site runs setStatus first to give receivers
        // the right reason.
        intent.putExtra("com.bradador.bts.PlaylistManager.extra.STATUS", status.name());
        
        if (null != filename) {
            intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (null != playlistId) {
            intent.putExtra("com.bradador.bts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        broadcaster.sendBroadcast(intent);
    }
    
	// Returns true if the current playlist is currently being expanded.
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
	}
    
    // Returns true if the current playlist is currently being loaded or expanded.
    
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	// EXPANDING counts as loading here and as saving in isSaving, so callers polling either
    	// helper wait through an expansion too.
    	return PlaylistStatus.LOADING == status ||
    		PlaylistStatus.EXPANDING == status;
    }
    
    // Returns true if the current playlist is currently being saved or expanded.
    
    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return PlaylistStatus.SAVING == status ||
            PlaylistStatus.EXPANDING == status;
    }
    
    @Override
    public void onCreate() {
        
    	super.onCreate();
        
        // Assigned before any intent is handled, since onCreate runs before onHandleIntent, and
        // every broadcast path dereferences it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {

        // Stop a loader that is still running, unless a save is in progress.
        
        if (PlaylistStatus.SAVING != status) {
            
            if (null != loader && (loader.isPending() || loader.isRunning())) {
                
                // Sets the loader's state directly, the same way a CANCEL action does in
                // onStartCommand.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            } 
        }
        
        if (null != expander && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {

        if (null == intent) {
            return;
        }
        
        String action = intent.getAction();

        if ((Audio510364_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {

            // LOADING is set first, so isLoading reports true for the whole request, including the
            // filename check.
            setStatus(PlaylistStatus.LOADING);
            
            String filename = intent.getStringExtra("com.bradador.bts.PlaylistManager.extra.FILENAME");
            
            // An intent without this extra gets the 86400000 default; createLoadIntent always
            // supplies 0.
            long maxAgeMillis = intent.getLongExtra("com.bradador.bts.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		
            if (null == filename || "".equals(filename)) {

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                
                return;
            }
            
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            
            // Any one of the cancelled flag, a cancelled loader, or an expander left cancelled by
            // an earlier EXPAND turns the result into CANCELLED_LOADING, even when a playlist was
            // loaded.
            if (!cancelled &&
                (null == loader || !loader.isCancelled()) &&
                (null == this.expander || !this.expander.isCancelled())) {

                if (null != playlist) {
                    
                    if (null != playlist) {
                        
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // The current playlist is stored before the broadcast, so a receiver
                        // calling getCurrentPlaylist gets the new one.
                        setCurrentPlaylist(playlist);
                        
                        loadedIntent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.bradador.bts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                } else {

                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra("com.bradador.bts.PlaylistManager.extra.STATUS", status.name());                    
                    notLoadedIntent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", filename);                    
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
            } else {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            
        } else if ((Audio510364_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);
            
        	Playlist playlist = getCurrentPlaylist();
        	if (null == playlist) {

        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
                
                return;
            }
            
        	String playlistId = playlist.id;
            
			// Each id defaults to 0 when its extra is absent, and getStringArray fails on an id it
			// can't resolve, so callers should supply all four.
			int idFileNames = intent.getIntExtra("com.bradador.bts.PlaylistManager.extra.FILES_RES_ID", 0);
			int idTrackTitles = intent.getIntExtra("com.bradador.bts.PlaylistManager.extra.TITLES_RES_ID", 0);
			int idTrackDescriptions = intent.getIntExtra("com.bradador.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int idTrackTypes = intent.getIntExtra("com.bradador.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		
	        String filename = intent.getStringExtra("com.bradador.bts.PlaylistManager.extra.FILENAME");
	            
			Resources resources = null;
			boolean expanded = false;
			Playlist newPlaylist = null;
			
			// If the expanded playlist in intended to be saved, set saveAfterExpanding
			// to true. It cannot be true if the filename is empty.
			
	        boolean saveAfterExpanding = intent.getBooleanExtra("com.bradador.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);	            
			// An empty filename turns off saving, but a null filename does not; in that case
			// savePlaylist reports ERROR_SAVING after the expansion.
			if ("".equals(filename)) {
				saveAfterExpanding = false;
			}

			// Checked before any work, so an EXPAND queued after a CANCEL ends at once with
			// CANCELLED_EXPANDING.
			if (cancelled) {
	            
    	        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlist.id);
                                
                return;
            } else if (null == playlist) {

        		
            } else {
	            resources = this.getResources();
	            if (null == resources) {

	            } else {
	                // The expander takes the id, the name and the three modes from the current
	                // playlist, so the rebuilt playlist keeps them.
	                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	                if (null == this.expander) {

	                } else {		            
	                    String[] fileNames = resources.getStringArray(idFileNames);
	                    String[] trackTitles = resources.getStringArray(idTrackTitles);
	                    String[] trackDescriptions = resources.getStringArray(idTrackDescriptions);
	                    String[] trackTypes = resources.getStringArray(idTrackTypes);
	                    
	                    this.expander.expandMode = playlist.expandMode;
	                    this.expander.shuffleMode = playlist.shuffleMode;
	                    this.expander.repeatMode = playlist.repeatMode;
	                    this.expander.ownerClassName = playlist.ownerClassName;
	    
	                    // The four parallel arrays go to addTracks together, and build returns the
	                    // new playlist, which stays null when building fails.
	                    newPlaylist = this.expander.addTracks(fileNames, trackTitles, trackDescriptions, trackTypes).build();
	                    
	                    if (null != newPlaylist) {
	                        expanded = true;
	                    }
	                }
	            }
            }
            
            // A cancel that arrives during the expansion takes precedence over a successfully
            // built playlist.
            if (null != this.expander && this.expander.isCancelled()) {
                
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                
            } else if (expanded && null != newPlaylist) {
            	            	
            	setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(playlist);
				             
                if (null != newPlaylist) {
                    
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // newPlaylist replaces the current playlist before the broadcast, so a later
                    // SAVE writes the expanded version.
                    setCurrentPlaylist(newPlaylist);

                    loadedIntent.putExtra("com.bradador.bts.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
                
                // The save runs on the same worker thread right after the broadcast, so EXPANDED
                // is followed by SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                	savePlaylist(newPlaylist, filename);
                }
                
            } else {
	            
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, playlistId);
                
            }
        } else if ((Audio510364_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {

            setStatus(PlaylistStatus.SAVING);

        	// When nothing is loaded the playlist is null, and savePlaylist turns that into
        	// ERROR_SAVING.
        	Playlist playlist = getCurrentPlaylist();
	        String filename = intent.getStringExtra("com.bradador.bts.PlaylistManager.extra.FILENAME");
	            
	        savePlaylist(playlist, filename);
	            
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (null != intent) {
            String action = intent.getAction();
            
            // This check runs on the main thread as the intent arrives, not after earlier queued
            // work, so the running load or expansion sees the cancel.
            if ((Audio510364_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                
                cancelled = true;
                
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (null != expander) {
                    expander.cancel();
                }
                
                this.stopSelf();
            }
        }
            
        // CANCEL is still passed on and queued, but onHandleIntent matches no branch for it and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
