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
 * Each request runs on the IntentService worker thread, one at a time. Progress is mirrored into
 * private SharedPreferences so other components can query it through readStatus without binding.
 */
public class Audio510385_PlaylistManager extends IntentService {
	// Intent extras
	/**
	 * Name of a String extra used to pass in the name of the file where the
	 * playlist is stored or will be saved.
	 */
	private static final String EXTRA_FILENAME = getExtraPrefix() + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = getExtraPrefix() + "PLAYLIST_ID";
	// The name of a long extra used to pass in the maximum age, in
	// milliseconds, of a playlist file for it to be used instead of reloading
	// the playlist data.
	static final String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix() + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = getExtraPrefix() + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = getExtraPrefix() + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix() + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix() + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = getExtraPrefix() + "STATUS";

	// Maximum playlist age used when the load intent does not specify one (24 hours)
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	// Intent actions
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String BROADCAST_ACTION_PREFIX = getActionPrefix() + "broadcast.";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	// Preference keys
	private static final String KEY_STATUS = "STATUS";

	/**
	 * These are volatile because onDestroy and onStartCommand read them on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	/**
	 * This is only ever set to true, so once a cancel arrives every later request handled by this
	 * instance sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * This is static so other components can read the playlist through getCurrentPlaylist, and it
	 * outlives any one service instance.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander expander;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio510385_PlaylistManager() {
		super(Audio510385_PlaylistManager.class.getSimpleName());
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Creates an Intent, configured for this service, that will load the
	 * playlist stored in a particular file. Since the maximum age is 0, the
	 * playlist is loaded regardless of the file's age.
	 *
	 * @param context
	 *            The context in which the Intent will be used.
	 * @param filename
	 *            The name of the file where the playlist is stored.
	 * @return An Intent for starting the playlist manager service to load a
	 *         playlist, configured with a maximum age of 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio510385_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, so any existing file is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age is measured from before the read starts, so time spent loading does not
				// count towards it.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null and leaves the status as the caller set it. A failed
				// one that throws nothing returns null with ERROR_LOADING.
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long playlistAge = now-loader.timestamp; 
						// A limit of zero or less accepts any age. Otherwise the file must be no
						// newer than now and no older than the limit. For example, a 25-hour-old
						// file (90,000,000 ms) checked against the 86,400,000 ms default is STALE.
						if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						
							// Pass the loaded playlist to the audio service
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} 
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(getPreferencesName(), MODE_PRIVATE);
		if (preferences != null) {
			String statusName = KEY_STATUS;
			if (preferences.contains(statusName)) {
				// valueOf throws if the stored name matches no PlaylistStatus constant.
				result = PlaylistStatus.valueOf(preferences.getString(statusName, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	public static String getActionPrefix() {
		return "com.bradador.bts.Audio510385.PlaylistManager.";
	}

	private static String getExtraPrefix() {
		return "com.bradador.bts.PlaylistManager.extra.";
	}

	private static String getPreferencesName() {
		return "com.bradador.bts.Audio510385.PlaylistManager";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		Intent intent;

		// A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
			
					// Notify anyone interested that the playlist has been saved
					intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(getPreferencesName(), MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent;
		
		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries whatever status the caller set just before, so callers must set the status
		// first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop loading and expanding if still in progress
		if (status != PlaylistStatus.SAVING && loader != null) {
			// A save in progress is left to finish so the file is not cut short; only loads and
			// expansions are cancelled here.
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is 24 hours.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS); 
				if (filename != null && !"".equals(filename)) {
					Intent broadcastIntent;
					
					// Possible results:
					// 1. Playlist loaded from file, if it has already been
					// saved.
					// 2. Playlist needs to be expanded, because it
					// hasn't been saved yet or the file is too old.
					// 3. Error loading playlist.
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority over any result, even a playlist that finished
					// loading.
					if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						// If loading was cancelled, send an error
						// broadcast and set the status accordingly.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is set before broadcasting so receivers calling getCurrentPlaylist
						// get the loaded playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Get the current playlist
				Playlist playlist;
				Playlist expandedPlaylist = null;
					
				playlist = currentPlaylist;
				if (playlist != null) {
					// Save the ID in case cancelled
					final String id = playlist.id;
					String filename;
					Resources resources;
					int filesResId, titlesResId, descriptionsResId, tracksTypesResId;
					boolean saveAfterExpanding = false;

					// Get expansion data
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					tracksTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						// Bail if cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						resources = getResources();
						if (resources != null) {
							// Expand the current playlist
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] filesData = resources.getStringArray(filesResId);
								String[] titlesData = resources.getStringArray(titlesResId);
								String[] descriptionsData = resources.getStringArray(descriptionsResId);
								String[] tracksTypesData = resources.getStringArray(tracksTypesResId);
								
								expander.expandMode = playlist.expandMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.ownerClassName = playlist.ownerClassName;
								expandedPlaylist = expander.addTracks(filesData, titlesData, descriptionsData, tracksTypesData).build();
							}
						}
					}
					// Do not broadcast anything if this was cancelled
					if (this.expander == null || !this.expander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(playlist);
							
							if (expandedPlaylist != null) {							
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// This is replaced before the broadcast so receivers reading
								// getCurrentPlaylist see the expanded copy.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}			
							
							// Save the newly expanded copy
							if (saveAfterExpanding) {
								// This runs after the expanded broadcast, so receivers see
								// EXPANDED before SAVING or SAVED.
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing -- just used to cancel processing
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// IntentService queues intents behind the one being handled, so cancel is acted on
			// here on the main thread. The queued copy then does nothing in onHandleIntent.
			if (ACTION_CANCEL.equals(intent.getAction())) {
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

		return super.onStartCommand(intent, flags, startId);
	}
	
}
