/*
 * Runs playlist loading, expanding and saving as queued background work, each job chosen by the
 * intent action, and reports the outcome through local broadcasts. Each job first records a status
 * in a private preferences file, which the static helpers read back so other components can check
 * progress without a reference to the service. Loaded or expanded playlists replace the static
 * shared playlist, which later EXPAND and SAVE jobs use as their input. A CANCEL intent is acted
 * on from onStartCommand, so it can stop a job that is already running on the worker thread; the
 * loader, expander, cancelled and status fields are volatile because of this.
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

public class Audio510559_PlaylistManager extends IntentService
{
	//------------------------------------------------
	// Field definitions
	//------------------------------------------------

	private static Playlist sharedPlaylist;

	/**
	 * Created in onCreate, which runs before any intent is handled, so every broadcast below can
	 * use it.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Mirrors the value last written by setStatus; onDestroy and broadcastError read it here
	 * instead of from preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader of the current load or save job; savePlaylist reuses this field, which is
	 * why onDestroy checks for SAVING before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent and never cleared, so once set it marks every later LOAD or
	 * EXPAND job handled by this instance as cancelled.
	 */
	private volatile boolean cancelled;


	//------------------------------------------------
	// Static method definitions
	//------------------------------------------------

	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(
			"com.bradador.bts.Audio510559.PlaylistManager.action.LOAD",
			null,
			context,
			Audio510559_PlaylistManager.class);

		intent.putExtra(
			"com.bradador.bts.PlaylistManager.extra.FILENAME",
			filename);

		// A maximum age of zero turns off the staleness check in loadPlaylist, so a load started
		// from here accepts a playlist of any age.
		intent.putExtra(
			"com.bradador.bts.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L);

		return intent;
	}

	public static String getActionPrefix()
	{
		// Common prefix of the action and broadcast names used below, so callers can match them by
		// prefix.
		return "com.bradador.bts.Audio510559.PlaylistManager.";
	}

	/**
	 * Set the statically-shared playlist instance.
	 * 
	 * @param playlist
	 *            an instance of Playlist.
	 */
	static void setSharedPlaylist(final Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	/**
	 * Return the statically-shared singleton playlist instance.
	 * 
	 * @return an instance of Playlist.
	 */
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		// Stays UNKNOWN when no job has written a status to the preferences file yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
			
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				"com.bradador.bts.Audio510559.PlaylistManager",
				Context.MODE_PRIVATE);

		if (sharedPrefs != null) 
		{
			if (sharedPrefs.contains("STATUS"))
			{
				// The stored value is the enum constant's name, as written by setStatus.
				status = PlaylistStatus.valueOf(sharedPrefs.getString(
						"STATUS", 
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}


	//------------------------------------------------
	// Instance method definitions
	//------------------------------------------------

	public Audio510559_PlaylistManager()
	{
		super("Audio510559_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel any in-progress loading or expanding.
		// NOTE: Don't cancel saving.

		if (status != PlaylistStatus.SAVING)
		{
			// Cancelling is done by setting the loader's state directly; a loader that is saving
			// is left alone so the file write can finish.
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			// This runs on the main thread before the intent is queued, so a CANCEL reaches a job
			// that onHandleIntent is still running.
			final String action = intent.getAction();

			if ("com.bradador.bts.Audio510559.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancel any in-progress loading or expanding and prevent
				// further work from starting.

				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// The CANCEL intent is still passed to super below and reaches onHandleIntent
				// later, where it does nothing.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.bradador.bts.Audio510559.PlaylistManager.action.LOAD".equals(action))
			{
				// Recorded before the filename is checked, so readers see LOADING for the whole
				// job, including a rejected request.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
					"com.bradador.bts.PlaylistManager.extra.FILENAME");

				final long maxAgeMillisecs = intent.getLongExtra(
					"com.bradador.bts.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L); // 24 hours

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Checked after loading because a CANCEL can arrive while loadPlaylist runs;
					// any of the three sources counts as cancelled.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// Store globally the newly loaded playlist.

							final Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(
								"com.bradador.bts.Audio510559.PlaylistManager.broadcast.PLAYLIST_LOADED");

							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast is sent, so receivers that read the
							// shared playlist get the new one.
							sharedPlaylist = playlist;

							broadcastIntent.putExtra(
								"com.bradador.bts.PlaylistManager.extra.FILENAME",
								filename);

							broadcastIntent.putExtra(
								"com.bradador.bts.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);

							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else // loading error
					{
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(
							"com.bradador.bts.Audio510559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(
							"com.bradador.bts.PlaylistManager.extra.STATUS",
							status.name());
	
						broadcastIntent.putExtra(
							"com.bradador.bts.PlaylistManager.extra.FILENAME",
							filename);
	
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.bradador.bts.Audio510559.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Taken once into a local so the rest of the job uses one base playlist even if
				// the static field is replaced meanwhile.
				Playlist basePlaylist = sharedPlaylist;

				if (basePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					Playlist playlist = null;

					// Remember the base playlist id for reporting errors
					// after expansion.

					final String basePlaylistId = basePlaylist.id;

					// Each resource id falls back to 0 when its extra is missing, and
					// getStringArray is then called with that id.
					final int filesResId = intent.getIntExtra(
						"com.bradador.bts.PlaylistManager.extra.FILES_RES_ID",
						0);

					final int titlesResId = intent.getIntExtra(
						"com.bradador.bts.PlaylistManager.extra.TITLES_RES_ID",
						0);

					final int descriptionsResId = intent.getIntExtra(
						"com.bradador.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);

					final int trackTypesResId = intent.getIntExtra(
						"com.bradador.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);

					final String filename = intent.getStringExtra(
							"com.bradador.bts.PlaylistManager.extra.FILENAME");

					// Saving also needs the flag to be true; a null filename passes this test, and
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(
								"com.bradador.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
								false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(
								basePlaylist.id, 
								basePlaylist.name);

							if (expander != null)
							{
								final String[] newFiles = res.getStringArray(filesResId);

								final String[] newTitles = res.getStringArray(titlesResId);

								final String[] newDescriptions =
									res.getStringArray(descriptionsResId);

								final String[] newTrackTypes =
									res.getStringArray(trackTypesResId);

								// Seed the expander with the base playlist's
								// modes and owner.

								expander.expandMode = basePlaylist.expandMode;
								expander.shuffleMode = basePlaylist.shuffleMode;
								expander.repeatMode = basePlaylist.repeatMode;
								expander.ownerClassName = basePlaylist.ownerClassName;

								playlist = expander.addTracks(
									newFiles,
									newTitles,
									newDescriptions,
									newTrackTypes).build();
							}
						}
					}

					// Checked before the result, so an expander cancelled mid-build is reported as
					// cancelled even if it returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Let the audio service sync with the base playlist
						// before the expanded one replaces it.
	
						AudioService.onPlaylistExpanded(basePlaylist);

						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(
								"com.bradador.bts.Audio510559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Done after AudioService has been told of the base playlist, so the
							// swap happens in the order the comment above requires.
							sharedPlaylist = playlist;

							broadcastIntent.putExtra(
								"com.bradador.bts.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);

							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding)
						{
							// Saves the new expanded playlist, not the base one, and leaves the
							// status at SAVED or ERROR_SAVING instead of EXPANDED.
							savePlaylist(playlist, filename);
						}
					}
					else // expansion error
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				}
			}
			else if ("com.bradador.bts.Audio510559.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(
						"com.bradador.bts.PlaylistManager.extra.FILENAME");

				// Saves whatever the shared playlist holds now; if it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			}
			else if ("com.bradador.bts.Audio510559.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns the playlist only when it loaded and is fresh enough; every other outcome returns
	 * null and leaves its reason in the status field for the caller's NOT_LOADED broadcast.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			PlaylistStatus status = null;

			try
			{
				// Taken before loading, so the time spent loading does not add to the measured
				// age.
				long currentMillisecs = System.currentTimeMillis();

				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed())
				{
					setStatus(loader.isCancelled() ?
						PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);

					return playlist;
				}
				else
				{
					// For example, with the 24 hour default of 86400000 ms and a timestamp taken
					// 90000000 ms earlier, age is 90000000, which is over the limit, so the result
					// is STALE.
					long age = currentMillisecs - loader.timestamp;

					// A negative age, meaning a timestamp later than now, also counts as stale; a
					// limit of zero or below skips this test.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);

						return null;
					}
					else
					{
						playlist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					
						// The audio service is told only about fresh playlists that are handed
						// back to onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);

						return playlist;
					}
				}
			}
			catch(FileNotFoundException e)
			{
				// This exception extends IOException, so catch it first.

				status = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException e)
			{
				e.printStackTrace();

				status = PlaylistStatus.ERROR_LOADING;
			}

			// Reached only after one of the two exceptions, so status is always set here.
			setStatus(status);
		}

		return playlist;
	}

	/**
	 * Every failure ends in the same place: a null playlist, a null or empty filename, or an
	 * IOException all give ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;

		if (playlist != null &&
			filename != null &&
			!"".equals(filename))
		{
			// Set again here because the EXPAND job calls this method while its status is still
			// EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			
			// This loader wraps an existing playlist for writing; assigning it to the field lets
			// onDestroy see that a save is under way.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					saved = true;
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}

				if (saved)
				{
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(
						"com.bradador.bts.Audio510559.PlaylistManager.broadcast.PLAYLIST_SAVED");

					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcastIntent.putExtra(
						"com.bradador.bts.PlaylistManager.extra.FILENAME",
						filename);

					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
		}

		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus status)
	{
		// The field is written first so that broadcastError, which reads it, reports this status.
		this.status = status;
		
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.bradador.bts.Audio510559.PlaylistManager",
				Context.MODE_PRIVATE);

		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null)
			{
				editor.putString(
					"STATUS", 
					status.name());

				// commit writes synchronously, so a readStatus call made right after this sees the
				// new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(
			"com.bradador.bts.Audio510559.PlaylistManager.broadcast.ERROR");

		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Takes the status field, so callers must call setStatus before this method.
		broadcastIntent.putExtra(
			"com.bradador.bts.PlaylistManager.extra.STATUS",
			status.name());
        
		// Filename and playlist id are added only when given, so a receiver must allow for either
		// being absent.
		if (filename != null)
			broadcastIntent.putExtra(
					"com.bradador.bts.PlaylistManager.extra.FILENAME",
					filename);

		if (playlistId != null)
			broadcastIntent.putExtra(
					"com.bradador.bts.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);

		broadcaster.sendBroadcast(broadcastIntent);
	}
}
