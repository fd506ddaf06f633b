/*
 * Runs playlist work on one background worker thread: it loads a saved playlist file, expands the
 * current playlist with tracks listed in string-array resources, and saves a playlist back to a
 * file. Each request arrives as an intent, and onHandleIntent dispatches on its action to
 * loadPlaylistFile, the expander or savePlaylist, one request at a time. Progress is kept as a
 * PlaylistStatus that setStatus writes both to a field and to shared preferences, so the static
 * status queries can read it from any component. Results reach listeners as local broadcasts, and
 * the loaded or expanded playlist is kept in a static field shared with other classes. A cancel
 * request is acted on in onStartCommand on the main thread instead of waiting in the queue.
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
public class Audio510535_PlaylistManager extends IntentService
{
	/**
	 * Prefix for the broadcast and action names; the extras below use a separate prefix.
	 */
	private static final String PM = "com.bradador.bts.Audio510535.PlaylistManager.";
	private static final String PMB = PM + "broadcast.";
	private static final String PMA = PM + "action.";
	private static final String PMS = "com.bradador.bts.PlaylistManager.extra.";
	
	/**
	 * Public so receivers can filter on them; LOADED carries filename and playlist id, NOT_LOADED
	 * carries status and filename, EXPANDED the id, SAVED the filename, and ERROR the status plus
	 * any non-null filename or id.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = PMB + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PMB + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PMB + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PMB + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PMB + "ERROR";
	
	private static final String ACTION_LOAD = PMA + "LOAD"; // Load playlist from local file
	private static final String ACTION_EXPAND = PMA + "EXPAND"; // Load other tracks from resources
	private static final String ACTION_SAVE = PMA + "SAVE"; // Save playlist to local file
	private static final String ACTION_CANCEL = PMA + "CANCEL"; // Cancel
	
	private static final String EXTRA_FILENAME = PMS + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = PMS + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = PMS + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PMS + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PMS + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PMS + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = PMS + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PMS + "SAVE_AFTER_EXPANDING";
	/**
	 * Maximum age of the saved playlist; zero or less accepts any age, and a missing extra means
	 * one day.
	 */
	private static final String EXTRA_MAX_AGE = PMS + "MAX_AGE_MILLISECS";
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile; its
	 * last value is the EXTRA_STATUS that error and not-loaded broadcasts send.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by the worker and cancelled from the main thread in onStartCommand or onDestroy, so both
	 * are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request; onHandleIntent checks it before expanding and after loading.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist; EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces
	 * it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio510535_PlaylistManager()
	{
		super("Audio510535_PlaylistManager");
	}

	
	/**
	 * Creates an intent that starts this service to perform action ACTION_LOAD. If
	 * the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio510535_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the age check off, so any file read without error is accepted;
		// without this extra onHandleIntent would apply its one-day default.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when it was read, not cancelled and young enough; otherwise
	 * returns null and leaves the reason in status. Storing the loader in the field lets a cancel
	 * request reach the load in progress.
	 */
	private Playlist loadPlaylistFile(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before reading, so the time spent loading does not count toward the file's
				// age.
				long nowMillis = System.currentTimeMillis(); 
				loader.load(this, filename);
				// If the loader was cancelled, the status stays as set earlier; if it failed, the
				// status becomes ERROR_LOADING. Either way null is returned.
				if (!loader.isCancelled() && !loader.hasFailed())
				{ // Loaded no error, not cancelled
					long savedMillis = loader.timestamp;
					long deltaMillis = nowMillis - savedMillis;
					// Example: a max age of 86400000 and a file saved two hours ago gives a delta
					// of 7200000, so FRESH; a timestamp in the future gives a negative delta and
					// counts as STALE.
					if (maxAgeMillis <= 0 || deltaMillis >= 0 && deltaMillis <= maxAgeMillis)
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING; this catch
				// must come before the IOException one, which would also match it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so any component can ask without a service
	 * instance, and the value outlives the service; with nothing stored it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences("com.bradador.bts.Audio510535.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
		{
			// valueOf throws on text that is not a constant name; setStatus stores only name()
			// values.
			status = PlaylistStatus.valueOf(
					settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	public static String getPrefix()
	{
		return PM;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or a failed write all end in ERROR_SAVING and an
	 * error broadcast with the filename; only a completed write sends BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Putting this loader in the field lets onDestroy see the save; while status is
			// SAVING, onDestroy leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;

					if (saved)
					{ // Tell listeners that the playlist has been saved.
						Intent broadcast = new Intent();
						broadcast.setAction(Audio510535_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and persists the name with commit, which writes synchronously, so a later
	 * getStatus from another component already sees it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status  = status;
		SharedPreferences settings = getSharedPreferences("com.bradador.bts.Audio510535.PlaylistManager", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers set the failure state first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(Audio510535_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);

	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, while a pending or running load or expansion is
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	} //  onDestroy()


	/**
	 * @return Returns the current {@link Playlist} instance. May be {@code null}. 
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	} //  getCurrentPlaylist()

	/**
	 * These read the persisted status, so they report the last state written even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here because onStartCommand runs at once on the main thread, while
			// onHandleIntent would reach it only after the current request ends; marking the
			// loader and expander cancelled lets the worker report CANCELLED_LOADING or
			// CANCELLED_EXPANDING.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			} //  if (ACTION_CANCEL.equals(action))
		} //  if (intent != null)
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand(Intent, int, int)

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * Therefore, if this method takes a long time, it will block any
	 * other later intents sent to the same IntentService.
	 *
	 * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				// load file
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L); // one day
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
					// Any of the three cancel signals wins over the load result, even when a
					// playlist was read.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{ // Tell listeners that the playlist has been loaded.
								Intent broadcast = new Intent();
								broadcast.setAction(Audio510535_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Published as current before the broadcast, so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{ // Tell listeners that no playlist has been loaded.
							Intent broadcast = new Intent();
							broadcast.setAction(Audio510535_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells the reason: NOT_FOUND, STALE or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				else
				{
					// A null or empty filename fails without touching any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} //  if (ACTION_LOAD.equals(action))
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				String playlistId = null;
				// Captured once; the rest of this branch works on this reference even if
				// currentPlaylist is replaced meanwhile.
				Playlist inputPlaylist = currentPlaylist;
				boolean saved = false;
				
				if (inputPlaylist != null)
				{
					playlistId = inputPlaylist.id;
					// Each id must name a string array; 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; only the empty string turns saving off.
					final boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (!cancelled && inputPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander takes the input's id and name here, then its expand,
							// shuffle and repeat modes and owner class below.
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.expandMode = inputPlaylist.expandMode;
								expander.shuffleMode = inputPlaylist.shuffleMode;
								expander.repeatMode = inputPlaylist.repeatMode;
								expander.ownerClassName = inputPlaylist.ownerClassName;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} //  if (expander != null)
						} //  if (resources != null)
					} //  if (!cancelled && inputPlaylist != null)
					else
					{
						// Reached only when cancelled is set, since inputPlaylist is already
						// non-null; returning skips the expanded broadcast and any save.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					}
	
					// The expander may have been cancelled from the main thread during addTracks
					// or build.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the input playlist, before currentPlaylist is
							// replaced by the expanded one.
							AudioService.onPlaylistExpanded(inputPlaylist);
							saved = playlist != null;

							if (saved)
							{ // Tell listeners that the playlist has been expanded.
								Intent broadcast = new Intent();
								broadcast.setAction(Audio510535_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
	
							// Saving runs after the expanded broadcast, so listeners see EXPANDED
							// first, then SAVED or an error.
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} //  if (inputPlaylist != null)
				else
				{
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} //  if (ACTION_EXPAND.equals(action))
			else if (ACTION_SAVE.equals(action))
			{
				// Marks SAVING even when savePlaylist then rejects the input and sets
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(currentPlaylist, filename);
			} //  else if (ACTION_SAVE.equals(action))
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand()
			} 
		} //  if (intent != null)
	} //  onHandleIntent(Intent)

	
}
