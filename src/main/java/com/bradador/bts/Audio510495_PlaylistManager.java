/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onStartCommand catches cancel requests on the
 * calling thread, sets a volatile flag and cancels the active loader or expander, while
 * onHandleIntent dispatches the other actions. Each step records a PlaylistStatus both in a field
 * and in private shared preferences, so the static helpers can query progress from any context.
 * The static currentPlaylist holds the latest loaded or expanded playlist; expand uses it as its
 * base and save writes it, so with none set, expand and save both end in error broadcasts.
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

/**
 * Background service for managing single-playlist operations: loading, expanding and saving.
 *
 */
public class Audio510495_PlaylistManager extends IntentService {

	/**
	 * Used for loading and, wrapping a playlist, for saving; volatile because onStartCommand and
	 * onDestroy touch it from the main thread while onHandleIntent runs on the worker.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the playlist outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Also serves as the shared-preferences file name that setStatus writes and readStatus reads.
	 */
	private static final String PREFIX = "com.bradador.bts.Audio510495.PlaylistManager.";
	
    static final String PLAYLIST_LOADED_BROADCAST_ACTION = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED_BROADCAST_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ERROR_BROADCAST_ACTION = PREFIX + "broadcast.ERROR";

    static final String ACTION_LOAD = PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.bradador.bts.PlaylistManager.extra.";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    private static final String STATUS_PERSISTENT_KEY = "STATUS";

    


	public Audio510495_PlaylistManager() {
		super("Audio510495_PlaylistManager");
	}

	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = 
        	new Intent(ACTION_LOAD, null, context, Audio510495_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age, overriding the one-day
		// default applied in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	
    	return intent;
	}
	
	/**
	 * Loads the playlist from the given file, unless it is older than the given maximum age.
	 * 
	 * @param filename Playlist file name
	 * @param maxAgeMillis Maximum age in milliseconds; 0 or less accepts any age
	 * @return The loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// The time is taken before loading, so a slow load does not add to the computed age.
			long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = currentTimeMillis - loader.timestamp;
				// For example, with the one-day default of 86400000 and a file stamped two days
				// ago, age is 172800000, so the status becomes STALE and null is returned. A
				// future timestamp gives a negative age, which also counts as stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// valueOf throws if the stored string is not a PlaylistStatus constant name.
		SharedPreferences preferences = ctx.getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (preferences != null &&
			preferences.contains(STATUS_PERSISTENT_KEY)
			) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_PERSISTENT_KEY, 
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
    	if(intent != null) {
			String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				long maxAgeMillis = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancellation sources turns the outcome into
					// CANCELLED_LOADING and an error broadcast, even when a playlist was returned.
					if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())
						) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							// Reached for STALE, NOT_FOUND or ERROR_LOADING; the status extra
							// tells receivers which one.
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							loadedIntent.putExtra(EXTRA_STATUS, status.name());
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				String playlistId = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Taken into a local so a concurrent setCurrentPlaylist cannot swap the base
				// during expansion.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					playlistId = basePlaylist.id;
					
					// All four resource ids default to 0, and getStringArray throws for an id that
					// does not exist, so callers must supply every one.
					int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveToFilename =
						intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, which passes the empty-string test; if the save
					// flag is set, savePlaylist then rejects the null and broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = 
						(!"".equals(saveToFilename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						if (basePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Copies the base playlist's modes and owner so the expanded
									// playlist keeps them.
									expander.expandMode = basePlaylist.expandMode;
									expander.shuffleMode = basePlaylist.shuffleMode;
									expander.repeatMode = basePlaylist.repeatMode;
									expander.ownerClassName = basePlaylist.ownerClassName;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation during addTracks or build takes priority over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// The listener receives the base playlist; the expanded one goes out in
						// the broadcast and becomes currentPlaylist.
						AudioService.onPlaylistExpanded(basePlaylist);

						broadcastPlaylistExpanded(playlist);
						
						if (saveAfterExpanding) {
							savePlaylist(playlist, saveToFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment, i.e. the last loaded or
				// expanded playlist.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
        }
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && 
			filename != null && !"".equals(filename)
			) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel or onDestroy acts on this save loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException during save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus from another component right after sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_PERSISTENT_KEY, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Carries the status most recently recorded by setStatus, which each caller sets just
		// before.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Updated before sending, so receivers that call getCurrentPlaylist get the expanded
			// playlist.
			currentPlaylist = playlist;
			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Updated before sending, so receivers that call getCurrentPlaylist get the loaded
			// playlist.
			currentPlaylist = playlist;
			
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Handled here rather than in onHandleIntent because intents there run one after
				// another, so a queued cancel would only be seen after the work it should stop.
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader still running or pending is marked cancelled, except while the status is
		// SAVING.
		if (status != PlaylistStatus.SAVING && 
			loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// Counts EXPANDING as loading too.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// Counts EXPANDING as saving too, so this and isLoading are both true while expanding.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
	}
}
