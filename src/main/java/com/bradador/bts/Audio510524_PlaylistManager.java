package com.bradador.bts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Audio510524_PlaylistManager is responsible for (asynchronously) loading, expanding and 
 * saving playlists from/to the local storage.
 */
public class Audio510524_PlaylistManager extends IntentService {
	
	// broadcasting
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	// the current in-memory playlist
	private static Playlist currentPlaylist = null;
	
	// state kept in preferences file for quick access
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// the loader and expander state
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * The system instantiates the service through this public no-argument constructor.
	 */
	public Audio510524_PlaylistManager() {
		// This name is given to the worker thread that runs onHandleIntent.
		super("Audio510524_PlaylistManager");
	}

	@Override
    public void onCreate() {
        super.onCreate();
    	// Obtained here rather than in the constructor, because the service's context isn't
    	// attached until onCreate.
    	this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);

        if (ACTION_CANCEL.equals(action)) {
        	// Cancel is handled here on the main thread because onHandleIntent runs queued intents
        	// one at a time, so a queued cancel would only run after the work it should stop. The
        	// flag is never cleared, so every later LOAD or EXPAND this instance handles reports
        	// cancelled.
        	this.cancelled = true;
        	if (this.loader != null) {
        		this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}
        	if (this.expander != null) {
        		this.expander.cancel();
        	}
       		stopSelf();
        }

        // super queues every intent, CANCEL included, for onHandleIntent, which ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Cleanup the completed worker thread.
     */
    @Override
    public void onDestroy() {
        // while saving, the loader is left alone; otherwise any loader/expander that is
    	// still running or waiting is cancelled now
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
        	this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
        // Unlike the loader, a running or waiting expander is cancelled even while saving.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
        }
        
        super.onDestroy();
    }

	/**
     * PlaylistManager is started by invoking one of these actions in an Intent 
     * whose action prefix is set to getActionPrefix():
     * <ol>
     * <li>Specify action Audio510524_PlaylistManager.ACTION_LOAD to load and deserialize a playlist (plus its tracks)
     * from storage. Specify EXTRA_FILENAME and optionally EXTRA_MAX_AGE_MILLISECONDS; the former 
     * is the full path to the playlist file, and the latter is age in milliseconds past which 
     * the stored playlist file is treated as stale and not loaded (defaults to 24 hours if 
     * omitted, 0 disables the check). If no filename is given or the load is cancelled, an 
     * ERROR broadcast intent is dispatched; if the playlist wasn't loaded otherwise, a 
     * PLAYLIST_NOT_LOADED broadcast intent is dispatched.
     * <li>Specify action Audio510524_PlaylistManager.ACTION_EXPAND to add tracks from resource
     * arrays to the current in-memory playlist. You may optionally specify 
     * Audio510524_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING to save the playlist and its 
     * tracks to storage immediately after successfully expanding it; there must be a
     * filename set in that case.
     * <li>Specify action PlaylistManager.ACTION_SAVE to write the current (in-memory) 
     * playlist and its tracks to the file given in EXTRA_FILENAME.
     * </ol>
     * 
     * If you wish to cancel a load, expand or save operation, invoke the action
     * Audio510524_PlaylistManager.ACTION_CANCEL.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// load playlist from the specified filename
            	this.setStatus(PlaylistStatus.LOADING);
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// The default is one day: TimeUnit.DAYS.toMillis(1) = 86,400,000 ms.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, TimeUnit.DAYS.toMillis(1));
            	// A missing or empty filename fails before any loader is created.
            	if (fileName == null || "".equals(fileName)) {
    	        	this.setStatus(PlaylistStatus.ERROR_LOADING);
       				this.broadcastError(fileName, null);
            	} else {
                	final Playlist playlist = this.loadPlaylist(fileName, maxAge);
    				// Cancellation is checked before the result, so a cancelled load reports
    				// CANCELLED_LOADING and leaves currentPlaylist unchanged even if a playlist
    				// was built.
    				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
    					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
    					this.broadcastError(fileName, null);
    				} else if (playlist != null) {
        				// done loading the playlist from storage
    					if (playlist != null) {
            				// set new playlist as the current one, and broadcast
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				// Replaced only after a successful, uncancelled load. The static field
            				// outlives this service instance and is shared through
            				// getCurrentPlaylist.
            				currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
            				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            				this.broadcastManager.sendBroadcast(loadedIntent);
            			}
    				} else {
    					Intent notloadedIntent = new Intent();
    					notloadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
    					notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
    					notloadedIntent.putExtra(EXTRA_STATUS, this.status.name());
    					notloadedIntent.putExtra(EXTRA_FILENAME, fileName);
    					this.broadcastManager.sendBroadcast(notloadedIntent);
    				}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	// expand current playlist to add new tracks; if playlist hasn't yet been loaded
            	// or created, then this is an error
            	this.setStatus(PlaylistStatus.EXPANDING);
            	final Playlist oldPlaylist = currentPlaylist;
            	// The static field is read once, so a concurrent setCurrentPlaylist can't swap the
            	// playlist during expansion.
            	if (oldPlaylist == null) {
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		this.broadcastError(null, null);
            		return;
            	}
            	// Expansion keeps the old ID, so this ID is the one reported in error broadcasts.
            	String newPlaylistId = oldPlaylist.id;
            	Playlist newPlaylist = null;
             	final String[] files;
               	final String[] titles;
               	final String[] descriptions;
               	final String[] trackTypes;
            	// A missing ID defaults to 0. All four IDs must name string-array resources, since
            	// getStringArray throws Resources.NotFoundException for an unknown ID.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String newFileName = intent.getStringExtra(EXTRA_FILENAME);
            	// A null filename passes the empty check, so saveAfter can be true with no name;
            	// savePlaylist then reports ERROR_SAVING.
            	boolean saveAfter = !"".equals(newFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
           	
            	// NOTE that we will refuse to set a playlist ID if it is not already known; in this
            	// case, this method will fail with an error
            	if (this.cancelled) {
        			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			this.broadcastError(null, oldPlaylist.id);
        			return;
            	} else if (oldPlaylist != null) {
            		Resources res = this.getResources();
            		if (res != null) {
	                	// The expander starts from the old ID and name, so the expanded playlist
	                	// keeps the same identity.
	                	this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
	                	if (this.expander != null) {
		                	files = res.getStringArray(filesResId);
		                	titles = res.getStringArray(titlesResId);
		                	descriptions = res.getStringArray(descriptionsResId);
		                	trackTypes = res.getStringArray(trackTypesResId);
		                	
		                	// copy the non-expanded playlist's meta-data to new instance
		                	this.expander.expandMode = oldPlaylist.expandMode;
		                	this.expander.shuffleMode = oldPlaylist.shuffleMode;
		                	this.expander.repeatMode = oldPlaylist.repeatMode;
		                	this.expander.ownerClassName = oldPlaylist.ownerClassName;
		                	
		                	newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
	            		}
            		}
            	}
            	
            	// An ACTION_CANCEL arriving during build() cancels the expander from
            	// onStartCommand. This check comes before the result is used, so a cancelled
            	// expansion never becomes current.
            	if (expander != null && expander.isCancelled()) {
            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			this.broadcastError(null, newPlaylistId);
            	} else if (newPlaylist != null) {
            		this.setStatus(PlaylistStatus.EXPANDED);
                    // Called with the old playlist, before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if (newPlaylist != null) {
                    	Intent expandedIntent = new Intent();
                    	expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	currentPlaylist = newPlaylist;
                    	expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    	this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    
                    // Saving runs on the same worker thread after the EXPANDED broadcast; the
                    // status then moves through SAVING to SAVED or ERROR_SAVING.
                    if (saveAfter) {
                    	// save the expanded playlist to the requested file
                    	savePlaylist(newPlaylist, newFileName);
            		}
            	} else {
        			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        			this.broadcastError(null, newPlaylistId);        			
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// save the currently-loaded/expanded playlist object to the specified filename
            	this.setStatus(PlaylistStatus.SAVING);
            	// A null currentPlaylist or a missing filename ends in ERROR_SAVING.
            	this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// deliberately ignore; already handled in service's onStartCommand() method
            }
        }
    }

	/**
	 * Saves through a new PlaylistLoader and broadcasts SAVED, or ERROR_SAVING on a missing
	 * playlist, missing filename or IOException.
	 */
	private void savePlaylist(Playlist playlist, String newFileName) {
     	// check destination, save to filesystem, and then broadcast
    	if (playlist == null || newFileName == null || "".equals(newFileName)) {
    		this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(newFileName, null);
    	} else {
    		// save the playlist, then broadcast
    		this.setStatus(PlaylistStatus.SAVING);
    		// The save loader replaces the field while the status is SAVING, which keeps onDestroy
    		// from cancelling it.
    		this.loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
    			try {
    				loader.save(this, newFileName);
            		this.setStatus(PlaylistStatus.SAVED);
                	final Intent intent = new Intent();
                	intent.setAction(ACTION_PLAYLIST_SAVED);
                	intent.addCategory(Intent.CATEGORY_DEFAULT);
                	intent.putExtra(EXTRA_FILENAME, newFileName);
                	this.broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
	        		this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(newFileName, null);
				}
    		}
    	}
		
	}

	
	private void setStatus(final PlaylistStatus newStatus) {
		// The field serves this instance; the preferences copy serves the static readers, which
		// have no service instance. The stored value outlives the service, so it shows the last
		// state written, not whether work is running now.
		this.status = newStatus;
		
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() blocks until the write finishes, so readStatus() sees the new value as
				// soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status, so callers must set the status before calling. The
	 * filename and ID are added only when non-null.
	 */
	private void broadcastError(String fileName, String newId) {
    	final Intent intent = new Intent();
    	intent.setAction(ACTION_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, this.status.name());
    	if (fileName != null) {
    		intent.putExtra(EXTRA_FILENAME, fileName);
    	}
    	if (newId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, newId);
    	}
    	this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns the built playlist only if the file loaded and passed the age check; otherwise it
	 * returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before load() so the time spent reading the file doesn't add to the file's
				// age.
				final long startTimestamp = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// got it from permanent storage, now check age
					final long fileAge = (startTimestamp - loader.timestamp);
					// A maxAge of 0 or less skips the check. A negative age, where the stored
					// timestamp is later than startTimestamp, counts as stale. Example:
					// startTimestamp 90,000,000 and timestamp 4,000,000 give an age of 86,000,000,
					// which is fresh under the 86,400,000 default.
					if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
						// age ok, so populate new playlist with playlist and tracks
						playlist = loader.getPlaylist(this);
                		this.setStatus(PlaylistStatus.FRESH);
                		AudioService.onPlaylistLoaded(playlist);
					} else {
                		this.setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must stay caught
				// first; the reverse order doesn't compile.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/*package*/ static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This must use the same file and "STATUS" key that setStatus writes.
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string isn't a PlaylistStatus
			// name; setStatus only ever writes names.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * getActionPrefix can be used by calling activities and/or broadcast receivers in order 
	 * to help craft valid intent action names (for sending commands to PlaylistManager and 
	 * for receiving broadcasted events from PlaylistManager)
	 */
	public static String getActionPrefix() {
		// The ACTION_* fields call this from static initializers, so TAG must stay a compile-time
		// constant. If TAG were computed at run time and declared after them, the prefix would
		// read "com.bradador.bts.null.". Extras keys don't use this prefix.
		return "com.bradador.bts." + TAG + ".";
	}

	/**
	 * getCurrentPlaylist returns the current in-memory instance of the Playlist.
	 */
	/*package*/ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/*package*/ static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/*package*/ static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/*package*/ static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/*package*/ static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/*package*/ static Intent createLoadIntent(Context context, String playlistFileName) {
		// The explicit component targets this service, and the action must be ACTION_LOAD for
		// onHandleIntent to load.
		Intent loadIntent = new Intent(Audio510524_PlaylistManager.ACTION_LOAD, null, context, Audio510524_PlaylistManager.class);
        loadIntent.putExtra(Audio510524_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        loadIntent.putExtra(Audio510524_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS, 0L);	// 0 disables the age check
        
        return loadIntent;
	} 

	/** Name part used to build the action prefix and the preferences file name **/
    public static final String TAG = "Audio510524.PlaylistManager";

    /** 
     * Name of the preferences file holding the current status
     **/
    private static final /*const*/ String PREFS_NAME = "com.bradador.bts." + TAG;
    
    /**
     * ACTION_LOAD is the PlaylistManager action that causes a serialized playlist
     * from a file to be loaded asynchronously
     */
    private static final /*const*/ String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
    /**
     * ACTION_EXPAND is the PlaylistManager action that causes the current playlist
     * to be expanded asynchronously with tracks from local resources
     */
    private static final /*const*/ String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * ACTION_SAVE is the PlaylistManager action that causes a playlist
     * object to be serialized asynchronously to persistent storage 
     */
    private static final /*const*/ String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    
    /**
     * ACTION_CANCEL is the PlaylistManager action that causes the
     * load/expand/save operations to be cancelled, including this service
     */
    public static final /*const*/ String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
     /**
     * ACTION_ERROR is the PlaylistManager action that indicates an error has occurred during
     * loading, expanding or saving (this action is broadcast by the service)
     */
    public static final /*const*/ String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    /**
     * ACTION_PLAYLIST_NOT_LOADED is the PlaylistManager action that indicates a playlist 
     * wasn't loaded (this action is broadcast by the service)
     */
    public static final /*const*/ String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * ACTION_PLAYLIST_LOADED is the PlaylistManager action that indicates the current
     * playlist has been fully deserialized (along with its track list) from permanent storage
     * (this action is broadcast by the service)
     */
    public static final /*const*/ String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    
    /**
     * ACTION_PLAYLIST_EXPANDED is the PlaylistManager action that indicates the current
     * playlist has had more tracks added to it
     * (this action is broadcast by the service)
     */
    public static final /*const*/ String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    
    /**
     * ACTION_PLAYLIST_SAVED is the PlaylistManager action that indicates the current
     * playlist and its tracks have been saved to permanent storage
     * (this action is broadcast by the service)
     */
    public static final /*const*/ String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    
    /**
     * EXTRA_FILENAME contains the filename to load from or save to (from ACTION_LOAD,
     * ACTION_EXPAND or ACTION_SAVE).
     */
    public static final /*const*/ String EXTRA_FILENAME = "com.bradador.bts.PlaylistManager.extra.FILENAME";
    
    /**
     * EXTRA_PLAYLIST_ID contains the playlist ID of a newly-loaded (from ACTION_LOAD)
     * or expanded (from ACTION_EXPAND) playlist.
     */
    public static final /*const*/ String EXTRA_PLAYLIST_ID = "com.bradador.bts.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * EXTRA_STATUS can be used with ACTION_PLAYLIST_NOT_LOADED and ACTION_ERROR broadcasts to indicate the
     * type or reason of the error.
     */
    public static final /*const*/ String EXTRA_STATUS = "com.bradador.bts.PlaylistManager.extra.STATUS";
    
    /**
     * EXTRA_MAX_AGE_MILLISECONDS contains the age in milliseconds past which if the locally-
     * stored playlist file (accompanied with ACTION_LOAD) is older, then it is treated 
     * as stale and not loaded (the default is 24 hours, if omitted). This is an extra of type long.
     */
    public static final /*const*/ String EXTRA_MAX_AGE_MILLISECONDS = "com.bradador.bts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /** EXTRA_FILES_RES_ID contains the resource ID of the array of track files 
     * to pass to the PlaylistExpander when expanding a playlist
     */
    public static final /*const*/ String EXTRA_FILES_RES_ID = "com.bradador.bts.PlaylistManager.extra.FILES_RES_ID";
    
    /** EXTRA_TITLES_RES_ID contains the resource ID of the array of track titles to pass to 
     * the PlaylistExpander when expanding a playlist
     */
    public static final /*const*/ String EXTRA_TITLES_RES_ID = "com.bradador.bts.PlaylistManager.extra.TITLES_RES_ID";
    
    /** EXTRA_DESCRIPTIONS_RES_ID contains the resource ID of the array of track descriptions to 
     * pass to the PlaylistExpander when expanding a playlist
     */
    public static final /*const*/ String EXTRA_DESCRIPTIONS_RES_ID = "com.bradador.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /** EXTRA_TRACK_TYPES_RES_ID contains the resource ID of the array of track types to 
     * pass to the PlaylistExpander when expanding a playlist
     */
    public static final /*const*/ String EXTRA_TRACK_TYPES_RES_ID = "com.bradador.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * EXTRA_SAVE_AFTER_EXPANDING can be optionally passed to any 
     * ACTION_EXPAND operation if you want the newly-expanded playlist and 
     * the newly-added tracks to be immediately saved permanently
     */
    public static final /*const*/ String EXTRA_SAVE_AFTER_EXPANDING = "com.bradador.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
}
