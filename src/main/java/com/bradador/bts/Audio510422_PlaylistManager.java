/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and announces each outcome through LocalBroadcastManager. Each step records a
 * PlaylistStatus both in the volatile status field and in a private preferences file, and the
 * static getStatus and is* helpers read that file. The loaded or expanded playlist is kept in the
 * static currentPlaylist, so expansion and ACTION_SAVE work on whatever the last successful load
 * or expansion left there. ACTION_CANCEL is acted on in onStartCommand on the main thread, which
 * marks the running loader or expander cancelled and stops the service.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio510422_PlaylistManager extends IntentService {
	public static String getActionPrefix() {
		return "com.bradador.bts.Audio510422.PlaylistManager.";
	}

	/**
	 * Built from getActionPrefix during class initialization; onHandleIntent and onStartCommand
	 * compare incoming actions against these with equals.
	 */
	public static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String EXTRA_FILENAME                = "com.bradador.bts.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS       = "com.bradador.bts.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID            = "com.bradador.bts.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID           = "com.bradador.bts.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.bradador.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID      = "com.bradador.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.bradador.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID             = "com.bradador.bts.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS                  = "com.bradador.bts.PlaylistManager.extra.STATUS";

	/**
	 * Sent only through LocalBroadcastManager, so receivers must register with it in the same
	 * process; every outcome carries EXTRA_STATUS, EXTRA_FILENAME or EXTRA_PLAYLIST_ID as the
	 * sending branch allows.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED     = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED   = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED      = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR               = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing resets it, so it stays true for later intents handled by
	 * this instance.
	 */
	private volatile boolean       cancelled   = false;
	private volatile PlaylistStatus status     = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Held in fields so onStartCommand and onDestroy can reach the object the worker thread is
	 * currently using; savePlaylist also stores its saving loader here.
	 */
	private volatile Playlist.PlaylistLoader   loader   = null;
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Static, so it outlives a single service instance and is shared with package callers through
	 * the getter and setter.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void      setCurrentPlaylist(Playlist newVal) { currentPlaylist = newVal; }

	public Audio510422_PlaylistManager() {
		super("Audio510422_PlaylistManager");
	}

	/**
	 * Puts a max age of 0, which loadPlaylist treats as accept any age, whereas an intent without
	 * the extra gets one day.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio510422_PlaylistManager.class);
		result.putExtra(Audio510422_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or the file is missing. The status
	 * tells which, except that a cancelled load keeps the LOADING status set by the caller.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist result = null;

		try {
			// Assigned before load so a cancel arriving during the load can mark this loader.
			loader = new Playlist.PlaylistLoader();

			if (loader != null) {
				// Taken before the load, so the age is measured from when the load started.
				long now = System.currentTimeMillis();

				loader.load(this, playlistFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAgeMillis = now - loader.timestamp;
					// With maxAgeMillis 86400000 and a timestamp two hours old, the age is 7200000
					// and the playlist is FRESH; two days old, or a timestamp in the future giving
					// a negative age, yields STALE.
					if (maxAgeMillis <= 0L || (playlistAgeMillis >= 0L && playlistAgeMillis <= maxAgeMillis)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}


	/**
	 * Gets the most current PlaylistManager status as saved in a preferences file.
	 *
	 * Note: The preferences values are not cleared when instances are destroyed, therefore the
	 * last value stored will be used. Callers will need to determine the relevance of this value.
	 *
	 * @param containerActivity A reference to the container Activity.
	 * @return  The current status of the playlist manager.
	 */
	static PlaylistStatus getStatus(ContextWrapper containerActivity) {
		// UNKNOWN is returned when nothing has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = containerActivity.getSharedPreferences("com.bradador.bts.Audio510422.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS")) {
			String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// The stored text comes from setStatus writing name(), so valueOf maps it back; any
			// other text would make valueOf throw IllegalArgumentException.
			result = PlaylistStatus.valueOf(statusName);
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper containerActivity) { return getStatus(containerActivity) == PlaylistStatus.EXPANDING; }
	/**
	 * EXPANDING counts as both saving and loading here, so both checks are true during an
	 * expansion.
	 */
	static boolean isSaving(ContextWrapper containerActivity)    { PlaylistStatus status = getStatus(containerActivity); return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); }
	static boolean isLoading(ContextWrapper containerActivity)   { PlaylistStatus status = getStatus(containerActivity); return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); }

	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError and the NOT_LOADED broadcast read status,
		// not the preferences.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.bradador.bts.Audio510422.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a getStatus call right after this returns the
				// new value.
				edit.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While status is SAVING the loader is the one savePlaylist created, so it is left alone; the
	 * expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		// Cancel loading
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set before validating the filename so getStatus reports LOADING while the load
				// runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename    = intent.getStringExtra(EXTRA_FILENAME);
				final long   maxAge      = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// The expander check uses whatever a previous expansion in this instance left
					// in the field.
					if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent notificationIntent = new Intent();
							notificationIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so receivers calling getCurrentPlaylist see the
							// new playlist.
							currentPlaylist = playlist;
							notificationIntent.putExtra(EXTRA_FILENAME, filename);
							notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(notificationIntent);
						}
					}
					else {
						Intent notificationIntent = new Intent();
						notificationIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING, whichever loadPlaylist left.
						notificationIntent.putExtra(EXTRA_STATUS, status.name());
						notificationIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notificationIntent);
					}
				}
				else {
					// Null or empty filename is reported as ERROR_LOADING with no filename extra
					// when it is null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist, inPlaylist = currentPlaylist;
				String playlistId = null;

				// Expansion works only on a playlist already loaded into currentPlaylist;
				// otherwise the outer else reports ERROR_EXPANDING with no IDs.
				if (inPlaylist != null) {
					playlistId = inPlaylist.id;
					// All four resource ids must name string arrays; the default 0 is not a valid
					// resource id and getStringArray would throw Resources.NotFoundException.
					int     filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int     titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int     descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int     trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean shouldSave        = false;
					String  filename          = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test, so the save flag is still read and
					// savePlaylist later rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel received before expansion starts returns at once with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylist.id);
						return;
					}
					else if (inPlaylist != null) {
						Resources res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.name);

							if (expander != null) {
								String[] files        = res.getStringArray(filesResId);
								String[] titles       = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes   = res.getStringArray(trackTypesResId);
								// Copies the play modes and owner from the input so the expanded
								// playlist keeps them.
								expander.expandMode     = inPlaylist.expandMode;
								expander.shuffleMode    = inPlaylist.shuffleMode;
								expander.repeatMode     = inPlaylist.repeatMode;
								expander.ownerClassName = inPlaylist.ownerClassName;

								// Each array supplies one field per track, read by addTracks
								// before build produces the new Playlist.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(inPlaylist);
						if (playlist != null) {
							Intent notificationIntent = new Intent();
							notificationIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later
							// ACTION_SAVE writes the expanded version.
							currentPlaylist = playlist;
							notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(notificationIntent);
						}

						// Saving moves the status on from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING.
						if (shouldSave) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if nothing was loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Needs a playlist and a non-empty filename; otherwise the else branch reports
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel during saving marks this saving loader.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent notificationIntent = new Intent();
					notificationIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notificationIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notificationIntent);
				}
				catch (IOException ioe) {
					// FileNotFoundException is an IOException, so a missing or unwritable file
					// also lands here.
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent notificationIntent = new Intent();
		notificationIntent.setAction(BROADCAST_ERROR);
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is read at send time, so callers must call setStatus before this.
		notificationIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			notificationIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(notificationIntent);
	}

	/**
	 * Runs on the main thread before the intent is queued; because IntentService handles intents
	 * one after another, a cancel handled in onHandleIntent would only arrive after the work it
	 * should stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stops the service after flagging the running work; onDestroy then cancels any
				// loader or expander still running or pending.
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
