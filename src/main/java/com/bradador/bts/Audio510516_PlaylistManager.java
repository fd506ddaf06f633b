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
 * A service for loading, expanding and saving playlists in a background
 * thread.
 */
public class Audio510516_PlaylistManager extends IntentService {

	/** The prefix of all extra bundle keys (for use with Intents). */
	private static final String PREFIX =
		"com.bradador.bts.PlaylistManager.";

	/** The prefix of all action names (for use with Intents). */
	private static final String ACTION_PREFIX =
		"com.bradador.bts.Audio510516.PlaylistManager.";

	/** The name of the shared preferences in which the status is persisted. */
	private static final String PREFERENCES_NAME =
		"com.bradador.bts.Audio510516.PlaylistManager";

	/** The default lifetime of a playlist in milliseconds. */
	private static final long DEFAULT_MAX_AGE_MILLISECS =
		24L * 60L * 60L * 1000L; // one day in milliseconds

	/** Used to load and save playlists. */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/** The shared playlist being perused by all activities. */
	private static Playlist currentPlaylist;

	/** Used for broadcasting notifications within the app. */
	private LocalBroadcastManager broadcastManager;

	/** The current status of the playlist manager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The name of the action to load a playlist from external storage. */
	static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";

	/** The name of the action which gets broadcast when a playlist has loaded. */
	static final String ACTION_BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";

	/** The name of the action which gets broadcast when a playlist load failed. */
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";

	/** The name of the action which gets broadcast when a playlist has expanded. */
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";

	/** The key to the filename extra in the action intent extras bundle.
	 *  The value is the name of the file (including directory) where the
	 *  playlist is stored. */
	static final String EXTRA_FILENAME =
		PREFIX+"extra.FILENAME";

	/** The key to the max age extra in the action intent extras bundle.
	 *  The value is the number of milliseconds since the creation of the
	 *  playlist beyond which the playlist is to be considered stale. */
	static final String EXTRA_MAX_AGE_MILLISECS =
		PREFIX+"extra.MAX_AGE_MILLISECS";

	/** The key to the status in the action intent extras bundle.
	 *  The value is a constant in the PlaylistStatus enum class. */
	static final String EXTRA_STATUS = PREFIX+"extra.STATUS";

	/** The key to the id in the action intent extras bundle.
	 *  The value is a playlist id. */
	static final String EXTRA_PLAYLIST_ID = PREFIX+"extra.PLAYLIST_ID";

	/** The name of the action which gets broadcast when a playlist has saved. */
	static final String ACTION_BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";

	/** The name of the action to save a playlist to external storage. */
	static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";

	/** The name of the action to expand a playlist. */
	static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";

	/** The name of the action to cancel loading, expanding or saving. */
	static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

	/** The name of the action which gets broadcast when an error occurs. */
	static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

	/** The key to the file resource id array in the expand action intent extras
	 *  bundle. */
	static final String EXTRA_FILES_RES_ID = PREFIX+"extra.FILES_RES_ID";

	/** The key to the title resource id array in the expand action intent extras
	 *  bundle. */
	static final String EXTRA_TITLES_RES_ID = PREFIX+"extra.TITLES_RES_ID";

	/** The key to the description resource id array in the expand action intent
	 *  extras bundle. */
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		PREFIX+"extra.DESCRIPTIONS_RES_ID";

	/** The key to the track type resource id array in the expand action intent
	 *  extras bundle. */
	static final String EXTRA_TRACK_TYPES_RES_ID =
		PREFIX+"extra.TRACK_TYPES_RES_ID";

	/** The key to the save after expansion flag in the expand action intent
	 *  extras bundle. */
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		PREFIX+"extra.SAVE_AFTER_EXPANDING";

	/** A flag to indicate that cancelling has been requested. */
	private volatile boolean cancelled;

	/** The object responsible for expanding playlists. */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Constructor. Do not call this directly; use
	 * {@link #createLoadIntent(Context, String)} to obtain an action intent, then
	 * pass that action intent to {@code startService()} to initiate the
	 * loading/parsing of a new playlist.
	 */
	public Audio510516_PlaylistManager() {
		// Call the superclass constructor.
		super(Audio510516_PlaylistManager.class.getSimpleName());

	}

	/**
	 * Static helper method to create and customize an intent for the service
	 * so that a playlist can be loaded in a separate thread in the background.
	 * 
	 * @param context The context in which to look for the class file of
	 *                the service.
	 * @param filename The name of the file (including directory) that
	 *                 contains the playlist data that is to be loaded and
	 *                 parsed.
	 * 
	 * @return The intent with which to start this service.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		// Create an Intent to initiate the loading of the new playlist.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
			Audio510516_PlaylistManager.class);

		// Store information in the intent that we will need for processing the
		// playlist.
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so playlists loaded
		// through this intent are never rejected as STALE. Because the extra is always present,
		// the one-day default in onHandleIntent does not apply here.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		// Return the Intent.
		return loadIntent;

	}

	/**
	 * Loads a playlist from the given file.
	 * 
	 * @param filename The name including directory of the playlist file to
	 *                 load and parse.
	 * @param maxAgeMillisecs The maximum number of milliseconds since the
	 *                        creation of the playlist beyond which the
	 *                        playlist is considered stale.
	 * 
	 * @return If the playlist loaded successfully and its age is not greater
	 *         than the max age if specified, the loaded Playlist instance.
	 *         Otherwise, null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		// Construct a new loader to have it load a playlist.
		Playlist playlist = null;
		// Kept in a field rather than a local so that onDestroy() and a CANCEL request in
		// onStartCommand() can reach the loader while it runs.
		playlistLoader = new Playlist.PlaylistLoader();

		// Check that the playlist manager could create a loader
		// before attempting to load a playlist.
		if (playlistLoader != null) {

			// Load the playlist.
			try {
				// This is the time at the start of loading. The age is measured from it back to
				// the timestamp the loader reports.
				long creationTime = System.currentTimeMillis(); // milliseconds

				// Load the playlist.
				playlistLoader.load(this, filename);

				// If loading was cancelled or failed, return null.
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if(playlistLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// Check the timestamp of the playlist to make sure it is
				// still fresh.
				long ageMillisecs = creationTime - playlistLoader.timestamp;
				// A max age of 0 or less disables the check. A timestamp later than the start time
				// gives a negative age and also counts as stale. For example, with a 24 h limit, a
				// timestamp 25 h old is stale and one 2 h old is kept.
				if((maxAgeMillisecs > 0) &&
					((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {

					// Playlist was too old so discard it.
					setStatus(PlaylistStatus.STALE);
					// No FRESH status is set and AudioService is not told, so a stale file ends in
					// the not-loaded broadcast with status STALE.
					playlist = null;
				}

				else { // Playlist loaded and age within bounds.

					// Use the loader to create a playlist.
					playlist = playlistLoader.getPlaylist(this);

					// Set the status to fresh and hand the playlist to
					// the audio service.
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist before onHandleIntent stores it as
					// currentPlaylist and sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);

				} // Playlist loaded and age within bounds.

			} // Load playlist.
			catch (FileNotFoundException e) {
				// This clause must stay ahead of the IOException clause, because
				// FileNotFoundException is a subclass and would otherwise be caught as
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} // Could not find specified file.
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		} // Check that playlistLoader could be constructed.

		// Return the result.
		return playlist;

	}

	/**
	 * Returns the current status of the playlist manager.
	 * 
	 * @param context context
	 * 
	 * @return The current status of the playlist manager.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		// Set a default value to return.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Look up the persisted status.
		SharedPreferences storage = context.getSharedPreferences(
			PREFERENCES_NAME,
			MODE_PRIVATE);
		// The status is read from preferences, not from the instance field, so static callers can
		// query it without a running service.
		if (storage != null) {

			// Retrieve the playlist manager status.
			if (storage.contains("STATUS")) {
				// The stored string must be a PlaylistStatus constant name, because valueOf throws
				// IllegalArgumentException for any other string.
				status = PlaylistStatus.valueOf(storage.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
			}

		}

		// Return the current status.
		return status;

	}

	/**
	 * Returns the prefix of actions.
	 * 
	 * @return The prefix of actions.
	 */
	public static String getPrefix() {
		// This is the action prefix only. Extra keys use the separate PREFIX.
		return ACTION_PREFIX;
	}

	/**
	 * Sets the current playlist (its shared copy.)
	 * 
	 * @param playlist The playlist to set as the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so it is shared by every service instance and caller in the process.
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to the given file.
	 * 
	 * @param playlist The playlist that is to be persisted.
	 * @param filename The name of the file, including the path, to save
	 *                 the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// Save the playlist.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Setting SAVING first keeps onDestroy() from marking this loader cancelled mid-save.
			setStatus(PlaylistStatus.SAVING);
			// This replaces any loader left from a previous load, so later cancellation targets
			// this save.
			playlistLoader =
				new Playlist.PlaylistLoader(playlist);

			// Check that the loader could be constructed.
			if (playlistLoader == null)
				return;

			try {
				// Save the playlist to the given file.
				playlistLoader.save(this, filename);
				// SAVED is persisted before the broadcast, so receivers calling getStatus() see
				// it.
				setStatus(PlaylistStatus.SAVED);

				// Broadcast the fact that the playlist has been saved.
				Intent saved = new Intent();
				saved.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(saved);
				// Return here so that a successful save does not fall through to the error path.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		} // Save the playlist.

		// Saving was not possible or failed.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null or empty here. broadcastError omits a null filename but sends an
		// empty one.
		broadcastError(filename, null); // Broadcast the problem.

	}

	/**
	 * Sets the current playlist manager status and persists it.
	 * 
	 * @param newStatus The new status to set.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		// Set the status
		this.status = newStatus;

		// Persist the playlist manager status.
		SharedPreferences storage = getSharedPreferences(
			PREFERENCES_NAME,
			MODE_PRIVATE);
		if (storage != null) {

			// Get a shared preferences editor in which to store the status.
			SharedPreferences.Editor editor = storage.edit();
			if (editor != null) {

				// Save the status if we have an editor.
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so the status is on disk before the caller's next
				// broadcast or step.
				editor.commit();

			} // Did not get a shared preferences editor.
		}

	}

	/**
	 * Broadcasts an error.
	 * 
	 * @param filename The name of the file (with directory) concerned by
	 *                 the error, if appropriate.
	 * @param playlistId The id corresponding to the current playlist, if
	 *                   appropriate.
	 */
	private void broadcastError(String filename, String playlistId) {

		// Broadcast the error along with the current status.
		Intent error = new Intent();
		error.setAction(ACTION_BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The status carried is whatever setStatus stored last, so callers set the status before
		// broadcasting.
		error.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			error.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(error);

	}

	/**
	 * Returns the current playlist, if there is one.
	 * 
	 * @return The current playlist, if there is one, else null.
	 */
	static Playlist getCurrentPlaylist() {

		// Return the result.
		return currentPlaylist;

	}

	/**
	 * Returns whether or not the playlist is expanding.
	 * 
	 * @param context Used to access storage for getting the status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// This reads the persisted status, so it reflects the last setStatus of any instance.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether or not the playlist is loading or expanding.
	 * 
	 * @param context Used to access storage for getting the status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Uses the persisted status, like isExpanding().
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether or not the playlist is saving or expanding.
	 * 
	 * @param context Used to access storage for getting the status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// Uses the persisted status, like isExpanding().
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	/** Handles system (OS) initialization that needs to only occur once. */
	@Override
	public void onCreate() {

		// Call the superclass method.
		super.onCreate();

		// Get the broadcast manager for communicating results and errors.
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	/**
	 *  On destroy, cancel any loading or expanding in progress.
	 */
	@Override
	public void onDestroy() {

		// If the playlistLoader is currently in the middle of reading data,
		// mark it as canceled so the playlistLoader knows to skip the
		// processing on the data.
		if (status != PlaylistStatus.SAVING)
			if(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		// If the playlist expander is currently in the middle of reading data,
		// mark it as canceled so the playlist expander knows to skip any
		// remaining processing on the data.
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		// Call the superclass method.
		super.onDestroy();

	}

	/**
	 * This method is invoked on the worker thread with a request to
	 * process. Only one Intent is processed at a time.
	 * 
	 * @param loadIntent The request to process.
	 */
	@Override
	protected void onHandleIntent(
		Intent loadIntent) {

		// Process the intent.
		if (loadIntent != null) {

			// Handle the intent based on the action key.
			String action = loadIntent.getAction();
			// Requests arrive one at a time on the worker thread, so LOAD, EXPAND and SAVE never
			// overlap within one service.
			if (ACTION_LOAD.equals(action)) {

				// LOAD action
				// -----------
				setStatus(PlaylistStatus.LOADING); // Default

				// Get playlist parameters from the intent.
				String filename = loadIntent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent. createLoadIntent
				// always supplies 0.
				long maxAgeMillisecs = loadIntent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (null != filename && !"".equals(filename)) {

					// Load the playlist.
					Playlist playlist =
						loadPlaylist(filename, maxAgeMillisecs);

					// If loading or expanding has been cancelled,
					// report a cancellation.
					if(cancelled ||
						(null != playlistLoader && playlistLoader.isCancelled()) ||
						(null != playlistExpander && playlistExpander.isCancelled())) {
						// Cancellation is checked before the result, so even a playlist that did
						// load is reported as CANCELLED_LOADING and is not stored.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

					// If the loaded playlist is NOT null, broadcast
					// LOADED.
					else if (playlist != null) {
						if (playlist != null) {

							// Broadcast that the playlist was loaded.
							Intent loaded_intent = new Intent();
							loaded_intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);

							// Save the shared instance of the playlist.
							currentPlaylist = playlist;

							// Add data to the intent to indicate what was
							// loaded.
							loaded_intent.putExtra(EXTRA_FILENAME, filename);
							// The id is read from the playlist just stored as currentPlaylist.
							loaded_intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

							// Broadcast the message.
							broadcastManager.sendBroadcast(loaded_intent);
						}
					}

					// Otherwise, broadcast the fact that loading failed.
					else {

						// Broadcast that the playlist was not loaded.
						Intent not_loaded = new Intent();
						// The status sent is STALE, NOT_FOUND or ERROR_LOADING.
						not_loaded.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						not_loaded.addCategory(Intent.CATEGORY_DEFAULT);

						// Add data to the intent indicating what was not
						// loaded.
						not_loaded.putExtra(EXTRA_STATUS, status.name());
						not_loaded.putExtra(EXTRA_FILENAME, filename);

						// Broadcast the message.
						broadcastManager.sendBroadcast(not_loaded);

					}

				} // Check for valid file name argument.
				else {
					// A missing filename is reported through the error broadcast, not the
					// not-loaded one.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} // Invalid file name argument.


			} // LOAD action.

			else if (ACTION_EXPAND.equals(action)) {

				// EXPAND action
				// -------------
				setStatus(PlaylistStatus.EXPANDING);

				// The expanded playlist, if expanding succeeds.
				Playlist playlist = null;

				// Get the current playlist and its id as the currentPlaylist
				// might be replaced before the broadcast goes out.
				Playlist currentPlaylist =
					Audio510516_PlaylistManager.currentPlaylist;
				// This works on a local snapshot, so a playlist replaced by another caller
				// mid-expansion does not change which id gets reported.
				if(currentPlaylist != null) {
					String currentPlaylistId = currentPlaylist.id;

					// Get some of the parameters needed for instantiating the
					// expander from the intent.
					String filename = null;
					// All four resource ids must be supplied. A missing one defaults to 0, which
					// is never a valid resource id, so getStringArray would throw
					// Resources.NotFoundException.
					int filesId = loadIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = loadIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId =
						loadIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId =
						loadIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean saveAfterExpanding = false;

					// Check for the save after expanding extra and record
					// its value if it exists.
					filename = loadIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so saving can still be requested.
					// savePlaylist then reports ERROR_SAVING.
					if(!"".equals(filename))
						saveAfterExpanding = loadIntent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);

					// Expand the playlist if it has not been cancelled
					// and the current playlist is not null.
					if(cancelled) {
						// A cancel that arrived before expansion started skips creating the
						// expander entirely.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if(currentPlaylist != null) {

						// Construct the playlist expander so that it can be
						// cancelled by onDestroy() or a CANCEL request.
						Resources resources = getResources();
						if(resources != null) {

							// Instantiate the playlist expander.
							playlistExpander = new Playlist.PlaylistExpander(
								currentPlaylist.id, currentPlaylist.name);
							if(playlistExpander != null) {


								// All four arrays are read before expanding, so a bad id fails
								// before any expansion work.
								String[] files =
									resources.getStringArray(filesId);
								String[] titles =
									resources.getStringArray(titlesId);
								String[] descriptions =
									resources.getStringArray(descriptionsId);
								String[] trackTypes =
									resources.getStringArray(trackTypesId);

								// Set up the expander options.
								playlistExpander.expandMode =
									currentPlaylist.expandMode;
								// The modes and owner class name are copied from the
								// source playlist, so the expanded playlist keeps its metadata.
								playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
								playlistExpander.repeatMode = currentPlaylist.repeatMode;
								playlistExpander.ownerClassName = currentPlaylist.ownerClassName;

								// Expand the playlist from the resource arrays.
								playlist = playlistExpander.addTracks(files, titles,
									descriptions, trackTypes).build();

							}

						}

					}

					// If expanding has been cancelled, report a
					// cancellation.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						// Cancellation is checked before the result, so a partly expanded playlist
						// is neither stored nor saved.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else { // Playlist not cancelled.

						// Broadcast the result.
						if (playlist != null) {

							// Set the playlist manager status to expanded.
							setStatus(PlaylistStatus.EXPANDED);

							// Tell the audio service that the playlist has
							// been expanded.
							AudioService.onPlaylistExpanded(currentPlaylist);

							// Broadcast that the playlist was expanded.
							if (playlist != null) {

								// AudioService has already been told, with the pre-expansion
								// snapshot, before the shared instance is replaced below.
								Intent expanded = new Intent();
								expanded.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
								expanded.addCategory(Intent.CATEGORY_DEFAULT);

								// Save the shared instance of the playlist.
								Audio510516_PlaylistManager.currentPlaylist = playlist;

								// Add data to the intent to indicate what was
								// expanded.
								expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								// The id sent comes from the expanded playlist, not from the
								// snapshot.
								broadcastManager.sendBroadcast(expanded);

							} // Playlist is not null.

							// Save the expanded playlist, if requested in the
							// expand playlist action intent extras.
							if(saveAfterExpanding)
								savePlaylist(playlist, filename);

						} // Playlist not null.

						// Otherwise, broadcast the problem.
						else {
							// Reached when resources were unavailable or expansion produced no
							// playlist.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}

					} // Playlist not cancelled.

				} // Current playlist not null.
				else {
					// There was no current playlist to expand, so neither a filename nor an id is
					// sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} // EXPAND action.

			else if (ACTION_SAVE.equals(action)) {

				// SAVE action
				// -----------
				setStatus(PlaylistStatus.SAVING); // Default

				// Retrieve the name of the file to save the playlist to.
				String filename = loadIntent.getStringExtra(EXTRA_FILENAME);

				// Save the playlist to the given file.
				savePlaylist(currentPlaylist, filename);

			} // SAVE action.

			else if (ACTION_CANCEL.equals(action)) {

				// CANCEL action
				// -------------
				// Do nothing. The CANCEL action is handled in the
				// onStartCommand() method.

			} // CANCEL action.

		} // Process loading intent.

	}

	/**
	 * This method is called by the system every time a client explicitly
	 * starts the service by calling startService(Intent), providing the
	 * arguments it supplied and a unique integer token representing the
	 * start request. A CANCEL request is handled here right away rather
	 * than queued for {@link #onHandleIntent(Intent)}.
	 * 
	 * @param loadIntent The request to process.
	 * @param flags Additional data about this start request. Currently
	 *              either 0, START_FLAG_REDELIVERY, or
	 *              START_FLAG_RETRY.
	 * @param startId A unique integer representing this specific request
	 *                to start.
	 *                
	 * @return The return value indicates what semantics the system should
	 *         use for the service's current started state. It may be one of
	 *         the constants associated with the {@code START_CONTINUATION_MASK}
	 *         bits.
	 */
	@Override
	public int onStartCommand(
		Intent loadIntent,
		int flags,
		int startId) {

		// Handle the intent based on the action key.
		if (loadIntent != null) {
			// CANCEL is handled here on the main thread because onHandleIntent runs requests one
			// at a time. A queued cancel would only act after the current work had finished.
			String action = loadIntent.getAction();
			// The intent is still passed to super below and queued, and onHandleIntent then
			// ignores it.
			if (ACTION_CANCEL.equals(action)) {

				// CANCEL action
				// -------------
				cancelled = true;

				// Stop any playlist being loaded.
				if(playlistLoader != null) {
					// Setting the state directly lets the running loader see the cancellation and
					// stop processing.
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				// Stop any playlist being expanded.
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stop the service.
				stopSelf();

			} // CANCEL action.
		}

		// Return one of the constants associated with the
		// START_CONTINUATION_MASK bits.
		return super.onStartCommand(loadIntent, flags, startId);

	}

}
