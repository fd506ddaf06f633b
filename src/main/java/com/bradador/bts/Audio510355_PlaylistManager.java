/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and keeps a status name in private shared
 * preferences, which other components read through readStatus, isLoading, isExpanding and
 * isSaving. A load reads a file through Playlist.PlaylistLoader, checks its age against a limit
 * and stores the result in the static loadedPlaylist. Expand and save both work on that static
 * playlist, so a successful load or setLoadedPlaylist must come first. Cancel requests act in
 * onStartCommand on the main thread, setting volatile flags that the worker checks between steps.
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
 * An {@link IntentService} subclass for handling asynchronous
 * playlist load, expand and save tasks in a service on a separate handler
 * thread.
 */
public class Audio510355_PlaylistManager extends IntentService
{
	/**
	 * Shared namespace for the request action strings, exposed to callers through getActionPrefix.
	 */
	private static final String ACTION_PREFIX =
			"com.bradador.bts.Audio510355.PlaylistManager.";
	private static final String PREFS_NAME =
			"com.bradador.bts.Audio510355.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";

	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_ACTION_PREFIX =
			ACTION_PREFIX + "broadcast.";

	public static final String BROADCAST_ACTION_ERROR =
			BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";


	private static final String EXTRA_PREFIX =
			"com.bradador.bts.PlaylistManager.extra.";

	// File path
	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	// Add files resource id
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	// Add titles resource id
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	// Add descriptions resource id
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	// Add track types resource id
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";

	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Static, so it outlives a single service instance and is shared by every request. A
	 * successful load or expand writes it, as does setLoadedPlaylist. Expand and save read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
	 * set its state on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the status that setStatus also writes to preferences; broadcastError and
	 * the not-loaded broadcast read this copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio510355_PlaylistManager()
	{
		super("Audio510355_PlaylistManager");
	}

	// Creates an intent to load a playlist.

	static Intent createLoadIntent(Context context, final String fileName)
	{
		// A max age of 0 turns off the age check, because loadPlaylist accepts any age when the
		// limit is zero or less. A load intent without this extra gets the one-day default
		// instead.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio510355_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns a playlist only when the loader finished without cancelling or failing and the age
	 * fits the limit. Along the way it sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. Example:
	 * with the one-day limit of 86400000 and a loader timestamp two days old, the age is
	 * 172800000, which is over the limit, so the status is STALE and the result is null.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		PlaylistStatus error = null;

		if (this.loader != null) {
			try {
				long nowMillis;
				long ageMillis;

				// The reference time is taken before the read, so the time spent reading does not
				// add to the computed age.
				nowMillis = System.currentTimeMillis();
				this.loader.load(this, fileName);

				// If the read is cancelled, error stays null and null is returned; onHandleIntent
				// sets CANCELLED_LOADING. A failure without an exception gives ERROR_LOADING.
				if (!this.loader.isCancelled() &&
						!this.loader.hasFailed()) {
					ageMillis = nowMillis - this.loader.timestamp;

					// A negative age, meaning a timestamp after the reference time, fails this
					// test whenever a positive limit is set, and so counts as STALE.
					if (maxAgeMillis <= 0L ||
							ageMillis >= 0L && ageMillis <= maxAgeMillis) {
						playlist = this.loader.getPlaylist(this);
						error = PlaylistStatus.FRESH;
						// AudioService hears only about a fresh result, and it hears before
						// onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						error = PlaylistStatus.STALE;
					}
				}
				else if (this.loader.hasFailed()) {
					error = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException dnfe) {
				error = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}

			// A cancelled read leaves the status at LOADING here.
			if (error != null) {
				this.setStatus(error);
			}
		}

		return playlist;
	}

	/**
	 * Get playlist status from preferences
	 * @return the playlist status as an enum
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status;
		SharedPreferences settings;

		status = PlaylistStatus.UNKNOWN;

		settings = wrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null && settings.contains(STATUS_PREF_KEY)) {
			status = PlaylistStatus.valueOf(
					settings.getString(STATUS_PREF_KEY,
							PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		Audio510355_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * errorSaving starts true, so every path that does not finish a save ends in ERROR_SAVING and
	 * an error broadcast. That covers a null playlist, a null or empty name, and an IOException.
	 */
	private void savePlaylist(Playlist playlist, final String fileName)
	{
		boolean errorSaving = true;

		if (playlist != null && fileName != null && !"".equals(fileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing this.loader with a saving loader means onDestroy and cancel now see this
			// loader, and onDestroy leaves it alone while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);

			if (this.loader != null) {
				try {
					this.loader.save(this, fileName);
					errorSaving = false;
					this.setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		if (errorSaving) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes the value before returning, so the new status is stored by the time any
	 * broadcast that follows goes out.
	 */
	private void setStatus(PlaylistStatus status)
	{
		SharedPreferences settings;
		SharedPreferences.Editor editor;

		this.status = status;

		settings = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null) {
			editor = settings.edit();

			if (editor != null) {
				editor.putString(STATUS_PREF_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the current field, so each caller sets the error status before
	 * calling this.
	 */
	private void broadcastError(String fileName, String id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());

		if (fileName != null) {
			intent.putExtra(Audio510355_PlaylistManager.EXTRA_FILENAME,
					fileName);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expand both methods
	 * report true.
	 */
	static boolean isLoading(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);

		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);

		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Called by the system when the service is first created.  Do not call this method directly.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// onCreate runs before any onHandleIntent call, so the broadcast helpers can rely on this
		// field being set.
		this.broadcastManager =
				LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called by the system to notify a Service that it is no longer used and is being removed.  The
	 * service should clean up any resources it holds (threads, registered
	 * receivers, etc) at this point.  Upon return, there will be no more calls
	 * in to this Service object and it is effectively dead.  Do not call this method directly.
	 */
	@Override
	public void onDestroy()
	{
		// A loader is not marked cancelled while the status is SAVING, so a save that is still
		// running can finish. An active expander is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING && this.loader != null &&
				(this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.expander != null &&
				(this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 *
	 * @param intent The value passed to {@link
	 * ContextWrapper#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				String fileName;
				Playlist playlist;
				long maxAgeMillis;

				this.setStatus(PlaylistStatus.LOADING);

				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty file name skips loading and reports ERROR_LOADING with an error
				// broadcast.
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMillis);

					// The cancel flag from onStartCommand and the cancelled states of the loader
					// and the expander all count as a cancelled load.
					if (this.cancelled || (this.loader != null &&
							this.loader.isCancelled()) || (this.expander != null &&
							this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// loadedPlaylist is set before the broadcast goes out, so
								// receivers that call getLoadedPlaylist see the new playlist.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist;
                Playlist expandedPlaylist = null;
				String id;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;

				this.setStatus(PlaylistStatus.EXPANDING);
				// A null static playlist ends the expand with ERROR_EXPANDING and an error
				// broadcast that carries no id.
				playlist = Audio510355_PlaylistManager.loadedPlaylist;

				if (playlist != null) {
					Resources res = null;
					boolean savePlaylist = false;

					id = playlist.id;
					// A missing resource id extra gives 0, which getStringArray rejects with
					// Resources.NotFoundException.
					filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);

					// A null file name also passes this test. If the save flag is set,
					// savePlaylist then reports ERROR_SAVING for it.
					if (!"".equals(fileName)) {
						savePlaylist = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel that arrived before building starts ends the request here, without
					// creating an expander.
					if (this.cancelled) {
						expandedPlaylist = null;
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						res = getResources();

						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (this.expander != null) {
								String []files;
								String []titles;
								String []descriptions;
								String []trackTypes;

								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(
										descriptionsResId);
								trackTypes = res.getStringArray(
										trackTypesResId);
								// Copies the source playlist's modes so the expanded playlist
								// keeps them.
								this.expander.expandMode = playlist.expandMode;
								this.expander.shuffleMode = playlist.shuffleMode;
								this.expander.repeatMode = playlist.repeatMode;
								this.expander.ownerClassName = playlist.ownerClassName;
								expandedPlaylist = this.expander.addTracks(files,
										titles, descriptions, trackTypes).build();
							}
						}
					}

					// This catches a cancel that arrived while addTracks or build was running and
					// discards any partial result.
					if (this.expander != null && this.expander.isCancelled()) {
						expandedPlaylist = null;
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
					}
					else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist from before expansion, not
						// expandedPlaylist.
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {
			                Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The static playlist is replaced before the broadcast, for the same
	                        // reason as in the load branch.
	                        loadedPlaylist = expandedPlaylist;
			                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			                this.broadcastManager.sendBroadcast(broadcastIntent);
			            }

						// Saving runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
						if (savePlaylist) {
							this.savePlaylist(expandedPlaylist, fileName);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, id);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				String fileName;
				Playlist playlist;

				// savePlaylist sets SAVING again when its inputs are valid, or replaces it with
				// ERROR_SAVING when they are not.
				this.setStatus(PlaylistStatus.SAVING);
				playlist = Audio510355_PlaylistManager.loadedPlaylist;
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, fileName);
			}
		}
	}

	/**
	 * Runs on the main thread, so a cancel takes effect while the worker is still busy with a
	 * request. The loader is stopped by setting its state and the expander through cancel().
	 * stopSelf then ends the service, and onDestroy cancels whatever is still active.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;

				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}

				this.stopSelf();
			}
		}

		// The super call passes every intent to the worker queue, including cancel intents, which
		// match no branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
