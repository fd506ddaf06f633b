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
 * IntentService that loads, expands and saves the shared playlist one request at a time on its
 * worker thread. Results go out as local broadcasts, and each status change is also written to
 * SharedPreferences so readStatus works without a service instance.
 */
public class Audio510374_PlaylistManager  extends IntentService {

	protected static final String ACTION_PREFIX =
			"com.bradador.bts.Audio510374.PlaylistManager.";
	
	static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	static final String EXTRA_FILENAME =
		"com.bradador.bts.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS =
		"com.bradador.bts.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	static final String EXTRA_FILES_RES_ID =
		"com.bradador.bts.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
		"com.bradador.bts.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.bradador.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.bradador.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.bradador.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";

	static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATUS =
		"com.bradador.bts.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID =
		"com.bradador.bts.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String PREFS_NAME =
		"com.bradador.bts.Audio510374.PlaylistManager";
	
	/**
	 * The status is stored under this key as a PlaylistStatus constant name.
	 */
	private static final String PREFS_EXTRA_STATUS = "STATUS";

	// Local broadcast manager.
	private LocalBroadcastManager broadcastManager;
	
	// The current master playlist object.
	private static Playlist sharedPlaylist;
	
	// Loader of playlist.
	private volatile Playlist.PlaylistLoader loader;
	
	// Expander of playlist.
	private volatile Playlist.PlaylistExpander expander;
	
	// Set to true once cancellation has been requested.
	private volatile boolean cancelled;
	
	// Instantaneous playlist status of the service.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Audio510374_PlaylistManager() {
		super("Audio510374_PlaylistManager");
	}

	/**
	 * Static factory method to create a Playlist loading Intent.
	 */
	static Intent createLoadIntent(
			Context context,
			String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio510374_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// 0 accepts a playlist of any age. An intent without this extra gets the one-day default
		// in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Helper method to load a playlist
	 * 
	 * @param fileName File name to load the playlist from
	 * @param maxAgeMilliSecs Maximum age of the loaded playlist, or 0 for any age
	 */
	private Playlist loadPlaylist(
			String fileName, long maxAgeMilliSecs) {
		// Returns null when the load is cancelled, stale, not found or fails. The status set here
		// tells the caller which case it was.
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			try {
				// Age is measured from before the load started, not after it finished.
				long now = System.currentTimeMillis();
		        loader.load(this, fileName);
		        
		        // Check if loading was cancelled.
		        if (loader.isCancelled() || loader.hasFailed()) {
		        	// A failure sets ERROR_LOADING here; for a cancel, onHandleIntent checks the
		        	// cancel flags and sets CANCELLED_LOADING.
		        	if (!loader.isCancelled()) {
		        		setStatus(PlaylistStatus.ERROR_LOADING);
		        	}
		        	return null;
		        }
		        
		        // Check for freshness of loaded playlist.
		        long ageMilliSecs = now - loader.timestamp;
				// A timestamp in the future (negative age) also counts as stale. Example: with a
				// max age of 86400000 and a timestamp 90000000 ms before now, the age exceeds the
				// max, so the status becomes STALE.
				if ((maxAgeMilliSecs > 0)
		        		&& ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
		        	setStatus(PlaylistStatus.STALE);
					return null;
		        }

				playlist = loader.getPlaylist(this);
		        
				status = PlaylistStatus.FRESH;
				setStatus(status);
				
		        AudioService.onPlaylistLoaded(playlist);

				return playlist;
			}
			catch (FileNotFoundException notFEx) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			}
			catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		
		return playlist;
	}

	/**
	 * 
	 * Check Shared Preferences for playlist manager status.
	 * 
	 * @return Playlist manager status or UNKNOWN if not previously set
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// The stored string must be a PlaylistStatus constant name, or valueOf throws
		// IllegalArgumentException.
		PlaylistStatus decodedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFS_EXTRA_STATUS)) {
			String encodedStatus = prefs.getString(
					PREFS_EXTRA_STATUS, PlaylistStatus.UNKNOWN.name());
			decodedStatus = PlaylistStatus.valueOf(encodedStatus);
		}

		return decodedStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Set the shared current playlist object
	 * 
	 * @param playlist current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	// Helpers for other classes.
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the status field.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) ||
		   (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) ||
		   (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * 
	 * Helper method to save playlist to a file.
	 * 
	 * @param playlist The playlist to save
	 * @param saveFileName File name to save playlist to
	 */
	private void savePlaylist(Playlist playlist, String saveFileName) {
		if ((playlist == null) ||
			(saveFileName == null) ||
			("".equals(saveFileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFileName, null);
			return;
		}
		
		// SAVING must be set before the loader field is replaced, so that onDestroy does not
		// cancel the loader used for saving.
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, saveFileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVED);
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, saveFileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// commit() writes synchronously, so readStatus on any thread sees the new value once this
		// returns.
		status = newStatus;
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
		    	prefsEditor.putString(PREFS_EXTRA_STATUS, newStatus.name());
		    	prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers must call setStatus before broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onHandleIntent only runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any loading or expansion still in progress.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the same
	 * IntentService, but it will not hold up anything else. When all requests
	 * have been handled, the IntentService stops itself, so you should not call
	 * stopSelf().
	 * 
	 * @param intent
	 *            the Intent to process
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist;

			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before validation, so even a rejected request briefly reports
				// LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName =
						intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, playlists older than 86400000 ms (24 h) count as stale.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if ((fileName == null) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				playlist = loadPlaylist(fileName, maxAgeMilliSecs);
				
				// Check if loading was cancelled.
				if (cancelled ||
					((loader != null) && (loader.isCancelled())) ||
					((expander != null) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes the shared Playlist.
						sharedPlaylist = playlist;
						// File name is included in the broadcast Intent in
						// preparation for playlist saving.
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(
								broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status holds the reason set in loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Work on one snapshot of the shared playlist throughout.
				final Playlist masterPlaylist = sharedPlaylist;
				if (masterPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Save a copy of the playlist ID in case the shared playlist
				// is reset before this thread finishes.
				final String sharedPlaylistId = masterPlaylist.id;
				
				// All four IDs are required: an ID of 0 makes getStringArray throw
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean saveAfterExpanding = false;
				final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
        		// An empty name turns saving off. A missing name does not, and savePlaylist then
        		// reports ERROR_SAVING if the flag is set.
        		if (!"".equals(saveFileName)) {
    				saveAfterExpanding = intent.getBooleanExtra(
    						EXTRA_SAVE_AFTER_EXPANDING, false);
        		}

    			if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, masterPlaylist.id);
    				playlist = null;
    				return;
    			} else {
    				if (masterPlaylist == null) {
    					playlist = null;
    				} else {
    		    		Resources res = getResources();
    					if (res != null) {
    						// Create a new expander to handle this expansion.
    						expander = new Playlist.PlaylistExpander(
    			    				masterPlaylist.id,
    			    				masterPlaylist.name);
    						if (expander != null) {
    							String[] trackss = res.getStringArray(filesResId);
    							String[] titles = res.getStringArray(titlesResId);
    							String[] descriptions = res.getStringArray(descriptionsResId);
    							String[] trackTypes = res.getStringArray(trackTypesResId);
    							expander.expandMode = masterPlaylist.expandMode;
    							expander.shuffleMode = masterPlaylist.shuffleMode;
    							expander.repeatMode = masterPlaylist.repeatMode;
    							expander.ownerClassName = masterPlaylist.ownerClassName;
    			    			playlist = expander.addTracks(trackss, titles, descriptions, trackTypes).build();
    						} else {
    							playlist = null;
    						}
    					} else {
    						playlist = null;
    					}
    				}
    			}

        		// Cancellation during expansion discards the expanded result.
        		if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sharedPlaylistId);
					return;
        		}
        		
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(masterPlaylist);
					
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes the shared Playlist.
						sharedPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(
								broadcast);
					}
					
					// Saving runs after the expanded playlist is shared and broadcast, moving the
					// status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, saveFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sharedPlaylistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// An empty or missing file name, or no shared playlist, ends in ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here: cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * 
	 * Set service cancelled flag.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // This runs on the main thread before the intent is queued, so a cancel reaches work
	    // already running on the worker thread. The cancelled flag is never cleared for this
	    // instance.
	    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued and is later handled as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
