/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome by local broadcast. Each step records a status both in a field
 * and in private shared preferences, so other components can read it through getStatus without
 * binding to the service. A successful load or expand replaces the static currentPlaylist, which
 * expand and save then read. A cancel intent is handled in onStartCommand, on the main thread,
 * where it flags the loader or expander that the worker thread is using through volatile fields.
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

public class Audio510492_PlaylistManager extends IntentService {

	/**
	 * Returns the playlist last stored by a successful load or expand, or by setCurrentPlaylist;
	 * it is static, so it outlives any one service instance.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio510492_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	/**
	 * A max age of 0 makes loadPlaylist accept the file however old its timestamp is, instead of
	 * using the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(Audio510492_PlaylistManager.ACTION_LOAD, 
    			null, context, Audio510492_PlaylistManager.class);
		intent.putExtra(Audio510492_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio510492_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	public static String getActionPrefix() {
		return actionPrefix;
	}
	/**
	 * Reads the persisted status, so it works from any context even when the service is not
	 * running.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw).equals(PlaylistStatus.EXPANDING);
	}
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expand can end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status.equals(PlaylistStatus.LOADING) 
				|| status.equals(PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status.equals(PlaylistStatus.SAVING) 
				|| status.equals(PlaylistStatus.EXPANDING);
	}
	/**
	 * Returns UNKNOWN when the preference is absent; valueOf throws IllegalArgumentException if
	 * the stored text names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
				PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
    	return status;
    }
	/**
	 * The name passed to super names the worker thread that runs onHandleIntent.
	 */
	public Audio510492_PlaylistManager() {
        super("Audio510492_PlaylistManager");
    }
    @Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast sent from the worker thread can
		// use it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
    protected void onHandleIntent(Intent intent) {
    	if(intent != null) {
	    	String action = intent.getAction();
	    	if(ACTION_LOAD.equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	    		// An empty or missing filename fails at once; broadcastError adds no filename
	    		// extra when it is null.
	    		if(filename == null || "".equals(filename)) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	        		this.broadcastError(filename, null);
	    		}
	    		else {
		    		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			    	// Cancellation is checked before the result, so a cancelled load reports
			    	// CANCELLED_LOADING even if a playlist came back.
			    	if(this.cancelled || (this.loader!=null && this.loader.isCancelled()) 
			    			|| (this.expander!=null && this.expander.isCancelled())) {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		this.broadcastError(filename, null);
			    	}
			    	else {
			    		if(playlist != null) {
				    		if(playlist != null) {
				    			Intent msgIntent = new Intent();
				    			msgIntent.setAction(MSG_PLAYLIST_LOADED);
				    			msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    			// currentPlaylist is replaced only on a successful load, so a
				    			// failed load keeps the previous one.
				    			currentPlaylist = playlist;
				    			msgIntent.putExtra(EXTRA_FILENAME, filename);
				    			msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    			this.broadcastManager.sendBroadcast(msgIntent);
				    		}
			    		}
				    	else {
				    		Intent msgIntent = new Intent();
			    			msgIntent.setAction(MSG_PLAYLIST_NOT_LOADED);
			    			msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// The status here is whatever loadPlaylist left: NOT_FOUND, STALE or
				    		// ERROR_LOADING.
				    		msgIntent.putExtra(EXTRA_STATUS, status.name());
			    			msgIntent.putExtra(EXTRA_FILENAME, filename);
			    			this.broadcastManager.sendBroadcast(msgIntent);
				    	}
			    	}
	    		}
	    	}
	    	else if(ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
				Resources rsrcs = null;
	    		String currentPlaylistId = null;
	    		Playlist expandedPlaylist = null;
	    		Playlist playlist2Expand = currentPlaylist;
    			if(playlist2Expand != null) {
    				currentPlaylistId = playlist2Expand.id;
    				// Missing resource ids default to 0, and every array is read through
    				// getStringArray.
    				int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	String filename = intent.getStringExtra(EXTRA_FILENAME);
			    	// A save after expanding is requested only when the filename is not the empty
			    	// string.
			    	boolean saveAfterExpanding = !"".equals(filename)?
			    			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false):
			    				false;
					// The flag is read once, before building; a cancel that arrives during the
					// build is caught through expander.isCancelled below.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		this.broadcastError(null, playlist2Expand.id);
						return;
					}
					else {
			    		if(playlist2Expand != null) {
			    			rsrcs = this.getResources();
							if(rsrcs != null) {
					    		this.expander = new Playlist.PlaylistExpander(playlist2Expand.id, 
					    				playlist2Expand.name);
					    		if(this.expander != null) {
					    			// The four arrays are passed side by side to addTracks to
					    			// build the expanded playlist.
					    			String filenames[] = rsrcs.getStringArray(filenamesResId);
					    			String titles[] = rsrcs.getStringArray(titlesResId);
					    			String descriptions[] = rsrcs.getStringArray(descriptionsResId);
					    			String trackTypes[] = rsrcs.getStringArray(trackTypeResId);
					    			// The expanded playlist keeps the expand, shuffle and repeat
					    			// modes and the owner class of the source playlist.
					    			this.expander.expandMode = playlist2Expand.expandMode;
					    			this.expander.shuffleMode = playlist2Expand.shuffleMode;
					    			this.expander.repeatMode = playlist2Expand.repeatMode;
					    			this.expander.ownerClassName = playlist2Expand.ownerClassName;
					    			expandedPlaylist =  this.expander.addTracks(filenames, 
						    				titles, descriptions, trackTypes).build();
					    		}
							}
			    		}
					}
		    		if(this.expander != null && this.expander.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		this.broadcastError(null, currentPlaylistId);
		    		}
		    		else {
			    		if(expandedPlaylist != null) {
			    			setStatus(PlaylistStatus.EXPANDED);
			    			// AudioService is handed the playlist from before expansion, and this
			    			// happens before currentPlaylist is replaced.
			    			AudioService.onPlaylistExpanded(playlist2Expand);
			    			if(expandedPlaylist != null) {
				    			Intent msgIntent = new Intent();
				    			msgIntent.setAction(MSG_PLAYLIST_EXPANDED);
				    			msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    			currentPlaylist = expandedPlaylist;
				    			msgIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				    			this.broadcastManager.sendBroadcast(msgIntent);
			    			}
			    			// Saving changes the status from EXPANDED to SAVING and then to SAVED
			    			// or ERROR_SAVING.
			    			if(saveAfterExpanding) {
			    				this.savePlaylist(expandedPlaylist, filename);
			    			}
			    		}
			    		else {
			    			setStatus(PlaylistStatus.ERROR_EXPANDING);
			    			this.broadcastError(null, currentPlaylistId);
			    		}
		    		}
    			}
    			else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		this.broadcastError(null, null);
    			}
	    	}
	    	else if(ACTION_SAVE.equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
	    		// Saves whatever currentPlaylist holds; a null playlist or filename ends in
	    		// ERROR_SAVING.
	    		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	    	}
	    	else if(ACTION_CANCEL.equals(action)) {
	    		// cancelling is handled in onStartCommand
	    	}
    	}
    }
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker thread, so a
		// cancel takes effect at once instead of waiting in the queue.
		if(intent != null) {
			String action = intent.getAction();
	    	if(ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		if(this.loader != null) {
	    			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    		}
	    		if(this.expander != null) {
	    			this.expander.cancel();
	    		}
	    		// stopSelf leads to onDestroy, which also cancels a loader or expander that is
	    		// still running or pending.
	    		this.stopSelf();
	    	}
		}
		// The cancel intent is still queued by super and later reaches the empty ACTION_CANCEL
		// branch.
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		// A loader is left running while the status is SAVING, because savePlaylist reuses the
		// loader field for writing; the expander is cancelled in either case.
		if(!this.status.equals(PlaylistStatus.SAVING)) {
			if(this.loader != null 
					&& (this.loader.isRunning() || this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if(this.expander != null 
				&& (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * Returns null on cancel, failure, a stale file, a missing file or an IOException, and sets
	 * the matching status in each case except cancel, which the caller handles.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if(this.loader != null) {
			try {
				// The time is taken before load, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if(this.loader.isCancelled() || this.loader.hasFailed()) {
					// A failure sets ERROR_LOADING. For a cancel, onHandleIntent sets CANCELLED_LOADING.
					if(this.loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Example: with the one-day default of 86,400,000 ms, a timestamp three hours old
				// gives an age of 10,800,000, which is FRESH. A timestamp later than now gives a
				// negative age, which is STALE unless maxAge is 0 or less.
				long age = now - this.loader.timestamp;
				if(maxAgeMilliSecs <= 0 || (age>=0 && age<=maxAgeMilliSecs)) {
    				playlist = this.loader.getPlaylist(this);
    				setStatus(PlaylistStatus.FRESH);
    				AudioService.onPlaylistLoaded(playlist);
				}
				else {
	    			setStatus(PlaylistStatus.STALE);
				}
			} 
			catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Wraps the playlist in a new loader and writes it. On success it broadcasts SAVED and returns
	 * early; a null playlist, an empty filename or an IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent msgIntent = new Intent();
					msgIntent.setAction(MSG_PLAYLIST_SAVED);
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					msgIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(msgIntent);
					return;
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	/**
	 * commit writes synchronously, so getStatus callers see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREF_FILE_NAME, 
				Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * The status extra comes from the field, so it reports whatever state was set last; the
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent msgIntent = new Intent();
		msgIntent.setAction(MSG_ERROR);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			msgIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(msgIntent);
	}
	/**
	 * These are volatile because onStartCommand writes them on the main thread while the worker
	 * thread reads them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * setStatus writes this preference file and key, and getStatus reads them.
	 */
	private final static String PREF_FILE_NAME = "com.bradador.bts.Audio510492.PlaylistManager";
	private final static String PREF_KEY_STATUS = "STATUS";
	private static final String actionPrefix = 
			"com.bradador.bts.Audio510492.PlaylistManager.";
	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	
	private static final String MSG_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String MSG_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String MSG_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String MSG_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	private static final String MSG_ERROR = actionPrefix + "broadcast.ERROR";
	
	/**
	 * Extra keys use a prefix that differs from actionPrefix, which the actions and broadcasts
	 * share.
	 */
	private static final String EXTRA_STATUS = "com.bradador.bts.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.bradador.bts.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.bradador.bts.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.bradador.bts.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.bradador.bts.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradador.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradador.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.bradador.bts.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradador.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * This is one day in milliseconds, used when a load intent carries no max age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000l * 60 * 60 * 24;
}
