/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, seek, shuffle and repeat actions to a bound AudioService through start
 * intents. Playlist loading and expansion run in the Audio510492_PlaylistManager service. Its
 * local broadcasts swap in the new playlist, while AudioService broadcasts drive the seek bar,
 * time labels, title and play/pause buttons. Binding and receiver registration happen in onStart
 * and are undone in onStop, so the connection flags and receivers are only live between those
 * calls. Context-menu items set a track as ringtone, notification or alarm sound once permissions
 * allow, share it, cache it, or show its track info through a lookup dialog.
 */
package com.bradador.bts;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and also the adapter's item-click
 * and context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio510492 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    protected LinearLayoutManager layoutManager;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getAppNameResId, and the share
	 * fallbacks pass it to AppUtils.getAppName.
	 */
	int themeIndex = -1;

	private static boolean showInitial = true;
	private LocalBroadcastManager localBroadcastManager;
	private Audio510492.CacheSyncTask cacheTask;
	
	
	/**
	 * Static, so every instance of the activity shares one checker; isParentReachable queries it
	 * with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Holds the sound type (1 ringtone, 2 notification, 3 alarm) that is waiting on a permission,
	 * and doubles as the permission request code; -1 means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist position to apply once the permission arrives; always set and reset together with
	 * permissionRequestCode.
	 */
	private int pendingTrackIndex = -1;
	protected RecyclerView recyclerView;
	private MenuItem refreshItem;
	/**
	 * needRefreshAction decides in onCreateOptionsMenu whether the refresh item stays.
	 * playlistExpandable gates saving in onStop and reloading in onRestart; both survive
	 * recreation through the saved state.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * When true, the first track plays once both the service and the playlist are ready; it is
	 * cleared after use so a reconnection does not replay it.
	 */
	private boolean autoPlayFirst;
	private Playlist playlist;
	/**
	 * Only ever cleared, when the cache service disconnects.
	 */
	private PlaylistLoader pendingLoader;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Track index from the AutoPlayTrack launch extra, -1 for none; consumed by whichever of
	 * onServiceConnected or updatePlaylistView first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Records that refresh progress was requested before the menu item existed, so
	 * onCreateOptionsMenu can show it later.
	 */
	private boolean progressWhenReady;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBound turns true only in onServiceConnected. serviceStarted marks that bindService
	 * was called, so onStart does not bind twice and onStop unbinds even if the connection never
	 * completed.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean retaining;
	/**
	 * Track-info dialog state: the flag says dialog 2 is open and the strings below fill its
	 * sections; all are written to and restored from the instance state so the dialog can reappear
	 * after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog; 0 means top.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * URL compared by isNewBadPage and saved under LastBad7Html; a stream whose URL equals it
	 * skips the network lookup and shows empty stream info.
	 */
	volatile String lastBadPage;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle, kept even while the view is missing; compared with the
	 * no_track string to decide whether a new now-playing text may replace it.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Initial colors, replaced by applyThemeColors from the toolbar theme or the swatch.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * These flags gate both the context-menu entries and their handlers.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;
	/**
	 * Toggled on each blinker tick; the next tick uses it to show or hide the current-time view.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Display rotation captured in onCreate; stays -1 if no display was available.
	 */
	private int rotation = -1;

	/**
	 * Bound to the looper of the thread that creates the activity, the main thread, so runnables
	 * posted to it may touch views and dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Once AudioService binds, reconciles the service's playlist with this activity's one and runs
	 * any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// serviceRef.get() is not checked here, so the steps below still test audioService for
			// null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			updateControls();

			// A paused service on this playlist restarts the current-time blink that onStop turned
			// off.
			if ((audioService != null) && isPlaybackActive()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					startTitleBlink();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				final Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service takes this playlist without auto-resume. A service already
				// holding the same list keeps its own instance, which carries the live index and
				// state, and the adapter is pointed at that instance so both share one object.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A launch track index wins over autoPlayFirst; both flags are cleared so a later
				// reconnection does not replay.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// The icons follow the stored modes, which fall back to the service only when
			// preferences are unavailable.
			updateModeIcons();
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// On connect the cache service is pointed at audio_cache.dat, and entries from
			// Audio510492_cache.dat are merged into it and then deleted.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio510492_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	private boolean cacheBound;
	private View infoView;
    AudioItem pendingItem;
	/**
	 * Each tick flips the current-time view between visible and invisible; stopTitleBlink leaves
	 * it visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Running track-info lookup, kept so the progress dialog's cancel and onDestroy can cancel it;
	 * null when none runs.
	 */
	TrackInfoTask infoTask;

	/**
	 * Builds the share text for the given item: its title with any extra
	 * details in parentheses, followed by its URL if it has one.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		// Empty text flows through to an empty result, which the share callers replace with an
		// app-name fallback.
		String text = "";

		if (item != null) {
			String title = item.title;

			if ((title != null) && (title.length() > 0)) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = (artist != null) && (artist.length() > 0);
				final boolean hasAlbum = (album != null) && (album.length() > 0);
				final boolean hasYear = (year != null) && (year.length() > 0);

				// Details are joined with ", " in artist, album, year order, skipping empty ones.
				// Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band,
				// 1999)"; only album "LP" gives "Song (LP)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";

					if (hasArtist) {
						details = details + artist;

						if (hasAlbum) {
							details = details + ", " + album;
						}

						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					}
					else {
						details = details + album;

						if (hasYear) {
							details = details + ", " + year;
						}
					}

					title = details + ")";
				}

				// A web item's uri follows the title after one space; other items share only the
				// title.
				text = item.isWebUrl() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
			}
			else {
				// Without a title the bare uri is used, if there is one.
				final String url = item.uri;

				if ((url != null) && (url.length() > 0)) {
					text = item.uri;
				}
			}
		}

		// listening_to is a format string taking the text as its single argument; empty text
		// returns "" rather than a sentence.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Checks the storage permission and, if granted, sets the track at
	 * {@code position} as the given sound type; otherwise asks for it.
	 */
	private void setRingtoneWithPermission(final int soundType, final int position) {
		// Stored first because the permission callbacks arrive later and read these fields instead
		// of the arguments.
		this.permissionRequestCode = soundType;
		this.pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android asks for an explanation, a confirm dialog precedes the request;
			// otherwise the system prompt is requested directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),

						// Positive button.
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
					            switch (which) {
					            case DialogInterface.BUTTON_POSITIVE:
					            	// The sound type is reused as the permission request code, so
					            	// onRequestPermissionsResult maps 1, 2 and 3 back to a sound
					            	// type.
					            	ActivityCompat.requestPermissions(Audio510492.this,
											new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
											permissionRequestCode);
					            	break;
					            		
					            // Negative and any other button both drop the pending request.
					            default:
					            case DialogInterface.BUTTON_NEGATIVE:
					            	permissionRequestCode = -1;
					            	pendingTrackIndex = -1;
					            	break;
					            }
						    }
						},
						
						// On cancel.
						new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(final DialogInterface dialog) {
				            	permissionRequestCode = -1;
				            	pendingTrackIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						soundType);
			}
		}
		else {
			// Codes 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types;
			// other codes do nothing.
			switch (soundType) {
			case 1:
				setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				setSystemSound(position, RingtoneManager.TYPE_ALARM);
				break;
				
			default:
				break;
			}

			// Cleared here only on the granted path; the other paths clear them in the dialog
			// callbacks or in onRequestPermissionsResult.
			this.permissionRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the playlist from the file
	 * using the max age given to determine whether it will be loaded or not.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs) {
		// The max age travels as MAX_AGE_MILLISECS with the JSON file name; callers pass one day
		// (24·60·60·1000 = 86,400,000 ms), or 0 when resuming after recreation.
		Intent intent = new Intent("com.bradador.bts.Audio510492.PlaylistManager.action.LOAD", null, this, Audio510492_PlaylistManager.class);

		intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", "Audio510492_playlist.json");
		intent.putExtra("com.bradador.bts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Displays information about the given {@code item} if available using
	 * the given stream {@code info}.
	 * 
	 * @param item
	 *            the audio item
	 * @param info
	 *            the stream information if the item is a stream
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// The lookup is over, so clearing these stops the progress dialog's cancel handler and
		// onSaveInstanceState from treating it as running.
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			// Posted to the handler so the dialog work runs on the main thread, whichever thread
			// calls this.
			handler.post(new Runnable() {

				@Override
				public final void run() {
					// Removing dialog 3 dismisses the progress dialog and drops its instance, so
					// the next lookup recreates it with a fresh cancel listener.
					removeDialog(3);

					String shoutcast = "";
					
					// StreamInfo.empty() is compared by identity, so only that shared empty
					// instance counts as no info.
					if ((info != null) && (info != StreamInfo.empty())) {
						final String ls = System.getProperty("line.separator");

						// With a song title, infoTitle becomes the item title, a blank line, then
						// the song title, joined by the platform line separator.
						infoTitle = (info.getSongTitle().length() > 0) ? (item.title + ls + ls + info.getSongTitle()) : item.title;
						// The status line reads online for any nonzero status; listener counts and
						// bitrate follow, one per line.
						shoutcast =
								getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + ls +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + ls +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + ls +
								getString(R.string.metadata_max_listeners, info.maxListeners) + ls +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						infoTitle = item.title;
					}

					infoShoutcast = shoutcast;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for this item.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					// Dialog 2 is created once by onCreateDialog and filled on every showing by
					// onPrepareDialog from these fields.
					showDialog(2);
					isNewBadPage(item.uri);
				}
			});
		}
	}

	/**
	 * Updates the shuffle indicator for the given mode.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			final int color;

			// SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL and any
			// other mode restore the shuffle drawable in the inactive color.
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;

			case SHUFFLE:
				color = activeColor;
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the shuffle mode for the playlists and updates the shuffle
	 * indicator. If {@code message} is not empty, it will display a toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			// Shuffling reorders this activity's list at once.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// The service list is reshuffled only when there is no local list or its order differs
			// from the local one, so lists already in the same order are left alone.
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist)))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		// Stored by enum name under PLAYLIST_MODE; getShuffleMode reads it back with valueOf.
		final SharedPreferences prefs = getAudioPrefs();

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously on the calling thread.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Updates the repeat indicator for the given mode.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

		if (view != null) {
			final int color;

			// ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS keeps the plain repeat
			// drawable tinted active; OFF and anything else use the plain drawable in the inactive
			// color.
			switch (mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;

			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;

			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;

			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode for the playlists and updates the repeat
	 * indicator. If {@code message} is not empty, it will display a toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		// The service takes the mode through its own setter, while the local playlist only gets
		// the field.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		final SharedPreferences prefs = getAudioPrefs();

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				// Stored by enum name under REPEAT_MODE for getRepeatMode.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Shows a dialog with the given message, using the same listener for
	 * both buttons.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument
		// (BUTTON_POSITIVE or BUTTON_NEGATIVE).
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Updates the play and pause buttons. The pause button is shown only if
	 * {@code onOff} is true and the service is playing this playlist.
	 * 
	 * @param onOff true to show the pause button and hide the play button
	 */
	private void updatePlayButtons(final boolean onOff) {
		// Pause shows only if asked for and the service is playing this playlist; otherwise play
		// shows. The button views are looked up lazily and cached.
		final boolean playback = onOff && isPlaybackActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playback) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playback) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks whether the cached file for {@code path} exists.
	 */
	private boolean cachedFileExists(final String path) {
		// Resolves the cache file name to a path through the cache service; false without the
		// service or for a null or empty name.
		return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Returns whether {@code url} differs from the last bad page.
	 */
	private boolean isNewBadPage(final String url) {
		// A null url never counts as new; while lastBadPage is null, any non-null url does.
		return (url != null) && !url.equals(lastBadPage);
	}

	/**
	 * Asks the user to allow changing system settings before setting the
	 * track at {@code position} as the given sound type.
	 */
	private void requestWriteSettingsPermission(final int soundType, final int position) {
		// Saved for onActivityResult, which resumes with them after the settings screen returns.
		this.permissionRequestCode = soundType;
		this.pendingTrackIndex = position;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),

				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system write-settings screen for this package; request
							// code 50 is what onActivityResult matches.
							final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.bradador.bts"));
							startActivityForResult(intent, 50);
							break;

						default:
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},

				new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(final DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current track
	 * if the service was playing the same list.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// When the service list is not the same object as the local playlist, an unrelated
				// list makes the method return early and leaves the service untouched.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's current index is kept if it still points at the service's
					// current item; otherwise that item is looked up in the new list, first as an
					// item and then by uri. Example: the service plays uri U at index 4 and the
					// new list holds U at 2, so index becomes 2.
					int index = servicePlaylist.getCurrentIndex();

					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem current = audioService.getCurrentItem();

						if (current != null) {
							index = newPlaylist.indexOf(current);

							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}

					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copies the live player state so the new list reflects playing or paused.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached when the service had no playlist, an identical one or the same list; only an
			// unrelated list skips the hand-over.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Shows {@code message} in a reused toast.
	 */
	private void showToast(final String message) {
		if ((message != null) && (message.length() > 0)) {
			// One toast is reused, so rapid messages replace each other instead of queuing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the theme colors to the player controls. If {@code color} is
	 * {@code -1}, the active color is taken from the toolbar theme.
	 * 
	 * @param color the active color to use or {@code -1}
	 */
	private void applyThemeColors(final int color) {
		// With -1 the active color is the text color of the toolbar theme; if that attribute
		// resolves to 0, the previous active color stays.
		if (color == -1) {
			final int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (resid != 0) {
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));
			}
		}
		else {
			this.activeColor = color;
		}

		// Inactive defaults to the active color and becomes the theme's secondary text color when
		// a toolbar theme exists.
		inactiveColor = this.activeColor;

		final int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (resid != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resid), this.activeColor);
		}

		ImageView iv;

		// Transport buttons and the title and time texts take the active color; shuffle and repeat
		// start inactive until updateModeIcons tints them for their mode.
		iv = (ImageView) findViewById(R.id.play);

		if (iv != null) {
			iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.pause);

		if (iv != null) {
			iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv;

		tv = (TextView) findViewById(R.id.track_title);

		if (tv != null) {
			tv.setTextColor(this.activeColor);
		}

		tv = (TextView) findViewById(R.id.time_current);

		if (tv != null) {
			tv.setTextColor(this.activeColor);
		}

		iv = (ImageView) findViewById(R.id.prev);

		if (iv != null) {
			iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.next);

		if (iv != null) {
			iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_shuffle);

		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_repeat);

		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);

		if (tv != null) {
			tv.setTextColor(this.activeColor);
		}
	}

	/**
	 * Sets the track at {@code position} as the system sound of the given
	 * {@code RingtoneManager} type.
	 */
	private void setSystemSound(final int position, final int type) {
		// Checks run in order, and each failure shows a toast and returns: storage not mounted, no
		// playlist, invalid position, live stream, or ringtone on a device without a phone radio.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// isValidIndex guards getItem, so a stale position from the permission flow ends in the
		// could-not-get toast.
		final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// SetRingtoneService does the work; its outcome comes back as a local broadcast to
		// SetRingtoneReceiver.
		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.bradador.bts.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.bradador.bts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.bradador.bts.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Caches the total-time view lazily and does nothing while it is missing.
	 */
	private void setTotalTime(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Selects the track at {@code index} and asks the audio service to play it.
	 */
	private void playTrack(final int index) {
		// The local index moves before the adapter check, so it changes even when nothing plays.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		// Plays only if the adapter has an item at index and the service reference is known.
		if (((adapter != null) ? (AudioItem) adapter.getItem(index) : null) != null && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			// The track index goes in TRACK_INDEX of the service's own play action, delivered by
			// startService.
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.bradador.bts.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes updateControls take the now-playing text from
			// the service.
			trackTitleView = null;

			// When not bound, the same intent is used to bind, and refreshing the controls is left
			// to onServiceConnected.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}

			updateControls();
		}
	}

	private void setCurrentTime(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Returns the display name of the given {@code RingtoneManager} type.
	 */
	private String getSoundTypeName(final int type) {
		// Maps RingtoneManager types 1 (ringtone), 2 (notification) and 4 (alarm) to display
		// names; any other value throws IllegalArgumentException, so callers must pass one of
		// those constants.
		final int resid;

		switch (type) {
		case 1:
			resid = R.string.ringtone;
			break;

		case 2:
			resid = R.string.notification_sound;
			break;

		case 4:
			resid = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resid);
	}

	/**
	 * statusText is updated even without a view, so the title is still saved and compared.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Asks the playlist manager service to expand the playlist from the
	 * track resources and save it.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.bradador.bts.Audio510492.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio510492_PlaylistManager.class);
		// The expander describes the playlist with the stored modes and this class as owner; the
		// built playlist reaches the manager through setCurrentPlaylist before the start intent.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio510492/playlist_949517_798737_510492";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio510492_PlaylistManager.setCurrentPlaylist(expander.build());
		// The manager gets the resource ids of the file, title, description and type arrays and
		// saves the result to the JSON file after expanding; PLAYLIST_EXPANDED then hands it to
		// PlaylistManagerReceiver.
		intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILES_RES_ID", R.array.Audio510492_track_files);
		intent.putExtra("com.bradador.bts.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio510492_track_titles);
		intent.putExtra("com.bradador.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio510492_track_descriptions);
		intent.putExtra("com.bradador.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio510492_track_types);
		intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", "Audio510492_playlist.json");
		intent.putExtra("com.bradador.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Progress shows now or, without a menu yet, when the menu is created; hideRefreshProgress
		// clears it when expansion ends or fails.
		showRefreshProgress();
	}

	/**
	 * Shows the playlist in the list, restores the scroll position and
	 * starts any pending auto-play.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once with this activity as all three listeners, and later only
		// receives the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio510492));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The scroll position is the listIndex saved by savePlaybackState, 0 when none.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			final int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			// A launch track plays only if the service is stopped, or paused on another list; it
			// is consumed either way.
			if (autoPlayTrack >= 0) {
				final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else {
				// Without autoPlayFirst nothing more happens, and autoPlayFirst is already false.
				if (!autoPlayFirst) {
					return;
				}

				final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.bradador.bts.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF; valueOf throws IllegalArgumentException for an unknown
	 * stored name. The playlist and service fallbacks apply only when preferences are null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences prefs = getAudioPrefs();
		Playlist.RepeatMode mode;

		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else {
			mode = null;
		}

		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}

			if (audioService != null) {
				return audioService.getRepeatMode();
			}

			mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with PLAYLIST_MODE defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences prefs = getAudioPrefs();
		Playlist.ShuffleMode mode;

		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else {
			mode = null;
		}

		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}

			if (audioService != null) {
				return audioService.getShuffleMode();
			}

			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Saves the list position, player state and current track.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example in an empty list, and is saved as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == -1) {
				position = 0;
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", position);

					if (playlist != null) {
						// Player state name and current index are stored only when a playlist
						// exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns whether the audio service is using this activity's playlist.
	 */
	private boolean isPlaybackActive() {
		// While this is false the controls stay disabled and AudioServiceReceiver ignores every
		// broadcast.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before VERSION_CODES.M writing system settings needs no runtime grant, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Checks to see if the device is configured with a cellular radio.
	 * 
	 * @return true if the radio is available or the telephony service is missing; false if not
	 */
	private boolean hasPhoneRadio() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Shows a progress indicator on the refresh action item. If the
	 * item is not available, sets a flag to show progress when the
	 * item becomes available.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
            // Replaces the refresh icon with an indeterminate progress layout.
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        }
		else {
			progressWhenReady = true;
		}
	}

	/**
	 * Resets the seek bar and the current time.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Hides the progress indicator on the refresh action item and
	 * clears the flag for showing progress when the item is available.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

		progressWhenReady = false;
	}

	/**
	 * Updates the various player controls according to the current state
	 * of {@code audioService}.
	 */
	private void updateControls() {
		// Looked up again on each call because onStop clears the cached seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// Enabled only while the service plays this playlist; otherwise everything resets to
			// no_track and zero times.
			if ((audioService != null) && isPlaybackActive()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The max is the duration in the units of getCurrentPosition; both feed the
					// seek bar and TimeFormatter.
					seekBar.setMax(audioService.getDuration());

					// The service text replaces the shown title only when no view is cached, no
					// title exists or it still reads no_track, so an error text set from a
					// broadcast is kept.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int currentPosition = audioService.getCurrentPosition();
					String time;

					// -1 from the service means no position yet, shown as 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						time = TimeFormatter.format(currentPosition);
					}
					else {
						seekBar.setProgress(0);
						time = "0:00";
					}

					setCurrentTime(time);
					final int totalTime = audioService.getDuration();
					time = (totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00";
					setTotalTime(time);

					if (audioService.isPlaying()) {
						// Starts the once-a-second refresh; progressRunner reposts itself while
						// playing.
						seekBar.postDelayed(progressRunner, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new listener is set on each call; only user drags seek, and only while this
				// playlist is active, though the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						if (fromUser && (audioService != null)) {
							if (Audio510492.this.isPlaybackActive()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Polls the position every 1000 ms while the service plays; the chain ends when playback
	 * stops, the seek bar is gone or the service reference is null.
	 */
	private Runnable progressRunner = new Runnable() {

		@Override
		public final void run() {
			if (audioService == null) {
                return;
            }

			if (seekBar != null) {
				final int currentPosition = audioService.getCurrentPosition();

				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunner, 1000);
				}
			}
		}
	};

	/**
	 * Saves the current playlist to file.
	 */
	private void savePlaylistFile() {
		// The playlist goes through setCurrentPlaylist because the intent carries only the file
		// name.
		final Intent intent = new Intent("com.bradador.bts.Audio510492.PlaylistManager.action.SAVE", null, this, Audio510492_PlaylistManager.class);
		intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", "Audio510492_playlist.json");
		Audio510492_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Starts blinking the current time.
	 */
	private void startTitleBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops the current time blinker if started.
	 */
	void stopTitleBlink() {
		// The view is made visible again so it is not left hidden mid-blink.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The track info fields were filled by a lookup, so the dialog shows them from the top.
	 */
	void updateTrackInfoViews() {
		infoScrollY = 0;
	}

	/**
	 * The track info dialog is about to show, so the lookup is over.
	 */
	void prepareTrackInfo() {
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * Called after connection and playlist loads so the icons match the stored modes.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The group id encodes the action and the item id the row position;
				// onContextItemSelected switches on the group (6 info, 1 ringtone, 2 notification,
				// 3 alarm, 4 share) and uses the id as the track index.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, matching the check in setSystemSound.
			if (ringtoneEnabled && hasPhoneRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio510492_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		// Return from the write-settings screen: with the grant, the saved request continues to
		// the storage check; without it, the request is dropped.
		case 50:
			if (canWriteSettings()) {
				if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
					setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}

		// Case 50 falls through, so the superclass also receives the result.
		default:
			super.onActivityResult(requestCode, resultCode, intent);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
            return;
        }

		final int id = view.getId();

		switch (id) {
		case R.id.play:
			if (audioService == null) {
                return;
            }

			// Play hands the local playlist to the service and starts from the local current
			// index, or 0 without a playlist.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.bradador.bts.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
			i.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
			startService(i);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;

		case R.id.pause:
			if (audioService == null) {
                return;
            }

			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			break;

		case R.id.stop:
			if (audioService == null) {
                return;
            }

			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			break;

		case R.id.prev:
			// When the service plays this list, prev and next go to it; otherwise only the local
			// current index moves and the rows redraw.
			if (isPlaybackActive()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.next:
			if (isPlaybackActive()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.indicator_shuffle:
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;

		case R.id.indicator_repeat:
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}

			break;
		}
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // The item id is the playlist position set in onCreateItemContextMenu; -1 goes to the
        // superclass.
        if (id != -1) {
        	final int groupId = item.getGroupId();
			Intent intent;
        	
        	switch (groupId) {
		    case 1:
		    	if (ringtoneEnabled) {
			    	// Write-settings access comes first; without it the settings screen is
			    	// requested and the flow resumes in onActivityResult.
			    	if (canWriteSettings()) {
			    		setRingtoneWithPermission(1, id);
			    	}
			    	else {
			    		requestWriteSettingsPermission(1, id);
			    	}
		    	}
		    	
		    	return true;

		    case 2:
		    	if (notificationEnabled) {
			    	if (canWriteSettings()) {
			    		setRingtoneWithPermission(2, id);
			    	}
			    	else {
			    		requestWriteSettingsPermission(2, id);
			    	}
		    	}
		    	
		    	return true;

		    case 3:
		    	if (alarmEnabled) {
			    	if (canWriteSettings()) {
			    		setRingtoneWithPermission(3, id);
			    	}
			    	else {
			    		requestWriteSettingsPermission(3, id);
			    	}
		    	}
		    	
		    	return true;

		    case 4:
		    	if (shareEnabled) {
		    		if (playlist != null) {
			    		final AudioItem audioItem = playlist.getItem(id);
			    		
			    		if (audioItem != null) {
							String trackText = buildNowPlayingText(audioItem);
		
							// buildNowPlayingText returns an empty string when the item has neither
							// title nor URL; this fallback then shares the app name instead.
							if (trackText.length() == 0) {
								trackText = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
							}

							// Shared as plain text through ACTION_SEND.
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackText);
						}
						else {
							intent = null;
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						intent = null;
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
		
					if (intent != null) {
						startActivity(intent);
					}
		    	}
		    	
		    	return true;

		    case 6:
		    	if (playlist != null) {
			    	final AudioItem audioItem = playlist.getItem(id);
			    	
			    	if (audioItem != null) {
						final boolean isStream = audioItem.type.isLiveStream();
						// The item is parked in pendingItem and dialog 3 is shown; onPrepareDialog
						// starts the matching lookup from it.
						pendingItem = audioItem;
						showDialog(3);
					}
		    	}
		    	
		    	return true;

			// Downloads the track to the cache and plays it when done; live streams and
			// non-cacheable items are ignored.
			case 11: {
				if (playlist == null) {
					return true;
				}

				final AudioItem audioItem = playlist.getItem(id);

				if ((audioItem == null) || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
					return true;
				}

				// Each PendingIntent gets its own request code from IdGenerator, so intents that
				// differ only in extras are not merged into one PendingIntent.
				final int reqId = IdGenerator.next();
				final Playlist queuedPlaylist = playlist;
				final String queuedTitle = audioItem.title;

				// The intent the cache service sends to play the track once it
				// has been downloaded.
				intent = new Intent("com.bradador.bts.audio.action.PLAY", null, this, AudioService.class);
				intent.putExtra("com.bradador.bts.extra.TRACK_INDEX", id);
				intent.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);

				if (queuedPlaylist != null) {
					intent.putExtra("com.bradador.bts.extra.PLAYLIST_ID", queuedPlaylist.id);
				}

				intent.putExtra("com.bradador.bts.extra.PLAYLIST_MANAGER_PREFIX", Audio510492_PlaylistManager.getActionPrefix());

				if ((queuedTitle != null) && !queuedTitle.isEmpty()) {
					intent.putExtra("com.bradador.bts.extra.TITLE", queuedTitle);
				}

				// Lets the service reload the playlist before playing.
				final Intent loadIntent = Audio510492_PlaylistManager.createLoadIntent(this, "Audio510492_playlist.json");
				final PendingIntent resumeIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
				intent.putExtra("com.bradador.bts.extra.PLAYLIST_LOAD_INTENT", resumeIntent);
	
				final PendingIntent playIntent = PendingIntent.getService(this, reqId, intent, 0);
	
				if (playIntent != null) {
					// With the cache service bound, the download starts directly; otherwise a
					// DOWNLOAD intent with AUTOPLAY true starts the service with the same play
					// intent.
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false, true, playIntent);
					}
					else {
						intent = new Intent("com.bradador.bts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.bradador.bts.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.bradador.bts.extra.AUTOPLAY", true);
						intent.putExtra("com.bradador.bts.extra.AUTOPLAY_INTENT", playIntent);
						startService(intent);
					}

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
	
				return true;
			}

			// Download without playing, with the same eligibility rules as group 11.
			case 12: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(id);

					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri);
							return true;
						}

						intent = new Intent("com.bradador.bts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.bradador.bts.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.bradador.bts.extra.AUTOPLAY", false);
						startService(intent);
					}
				}

				return true;
			}

			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: {
				if ((playlist != null) && (cacheService != null)) {
					final AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}

				return true;
			}

			// Groups 14 and 15 both play the row's track.
			case 14:
			case 15:
				playTrack(id);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop apply only when the row is the service's current track in this
			// playlist.
			case 16:
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				return true;

			case 17:
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				return true;

			// Restart: for the current track it seeks to 0 and clears the saved cache progress;
			// for another track only the saved progress is cleared, which needs the cache service.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(id), 0);
						}

						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(id), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				return true;

			// Deletes the cached copy, directly, or through a DELETE intent when the cache service
			// is not bound.
			case 19: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
							return true;
						}

						intent = new Intent("com.bradador.bts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.bradador.bts.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}

				return true;
			}

        	default:
        		return super.onContextItemSelected(item);
        	}
        }

        return super.onContextItemSelected(item);
	}

	@Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio510492_activity_title);
		// With NO_ID the inflated controls keep whatever root id their layout gives them.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();

			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);

		if (button != null) {
			button.setOnClickListener(this);
		}

		// recyclerView is used without null checks here and elsewhere, so the audio_main layout
		// must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (themeIndex == -1) {
			themeIndex = AppUtils.getAppNameResId(this);
		}

		boolean resuming = false;

		// Restores the track-info and refresh state; resuming becomes true when the info dialog
		// was open or a lookup was pending, which forces a fresh playlist load below.
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			lastBadPage = savedState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
			resuming |= showingTrackInfo;
			resuming |= pendingItem != null;
			infoTitle = savedState.getString("TrackInfoTitle");
			infoAlbum = savedState.getString("TrackInfoAlbum");
			infoArtist = savedState.getString("TrackInfoArtist");
			infoYear = savedState.getString("TrackInfoYear");
			infoShoutcast = savedState.getString("TrackInfoShoutcast");
			infoDescription = savedState.getString("TrackInfoDescription");
			infoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// The launch auto-play index is read only on a fresh start, so recreation does not replay
		// it.
		if ((intent != null) && (savedState == null)) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// If the manager is already loading, the result arrives by broadcast and only the refresh
		// state is set here; a running expansion shows the spinner.
		if (Audio510492_PlaylistManager.isLoading(this)) {
			if (savedState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio510492_track_types, R.array.Audio510492_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio510492_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio510492_track_types, R.array.Audio510492_track_files);

			// Expandable playlists come from the manager's JSON file, reloaded if older than a day
			// or always when resuming; otherwise the playlist is built directly from the track
			// resource arrays and shown at once.
			if (playlistExpandable) {
				needRefreshAction = true;
				startPlaylistLoad(resuming ? 0 : (24L * 60L * 60L * 1000L));
			}
			else {
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio510492/playlist_949517_798737_510492";
				final Playlist.PlaylistExpander loaded = expander.addTracks(this,
						R.array.Audio510492_track_files, R.array.Audio510492_track_titles,
						R.array.Audio510492_track_descriptions, R.array.Audio510492_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();

				updatePlaylistView();
			}
		}

		// Hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			rotation = display.getRotation();
		}

		// Initial colors come from the toolbar theme; onToolbarSwatchReady may replace them later.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Dialog 2 shows the track info layout; OK or cancel marks it closed so it is not restored
		// after recreation.
		case 2:
			infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			return
				new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(infoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(final DialogInterface dialog, final int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();

		// Dialog 3 is the indeterminate progress shown during a lookup; cancelling it cancels
		// infoTask and removes the dialog so it is rebuilt next time.
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(final DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return pd;

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is either forced into the action bar or removed.
		if (shareInActionBar) {
			final MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	            if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
	            }
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Refresh is kept only when needed; caching the item lets showRefreshProgress swap in its
		// spinner, including one requested before the menu existed.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels a running lookup and drops references so late callbacks find nothing pending.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;
        super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		// Saves the list position first, then expands the playlist again from resources.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;
			
		// Repeat items report unhandled without a playlist, so the superclass may try them.
		case R.id.repeat_mode_off:
			if (playlist == null) {
				result = false;
			}
			else {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}

			break;

		case R.id.repeat_mode_single:
			if (playlist == null) {
				result = false;
			}
			else {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}

			break;

		case R.id.repeat_mode_all:
			if (playlist == null) {
				result = false;
			}
			else {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}

			break;

		case R.id.share:
    		String trackText = "";

    		// Share text comes from the service's now-playing text plus a web uri when a track is
    		// loaded, else from the local current item, else from the app name.
    		if ((audioService != null) && audioService.hasTrack()) {
    			final String title = audioService.getNowPlayingText();

    			if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
    				trackText = getString(R.string.listening_to, title);
    			}

    			final AudioItem ai = audioService.getCurrentItem();

    			if ((ai != null) && ai.isWebUrl()) {
    				if (trackText.length() > 0) {
    					trackText += " ";
    				}

    				trackText += ai.uri;
    			}
    		}
    		else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
    			final AudioItem ai = playlist.getCurrentItem();
    			trackText = buildNowPlayingText(ai);
    		}

    		if (trackText.length() == 0) {
    			trackText = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
    		}

			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackText);
			startActivity(intent);
			break;

		// The shuffle items apply the mode but return false, so the superclass is asked as well.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;

	    case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

			break;

	    default:
	    	result = false;
		    break;
		}

		// Any unhandled item falls back to the superclass, whose true result counts as handled.
		if (!result && super.onOptionsItemSelected(item)) {
			result = true;
		}

		return (result);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and player state are saved on every pause for updatePlaylistView to
		// restore.
		savePlaybackState();
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			// Runs on every showing of dialog 2; each section's heading, line and text appear only
			// when its string is non-empty.
			if (!showingTrackInfo || (infoView == null)) {
                break;
            }

			TextView titleView = (TextView) infoView.findViewById(R.id.title_text);

			if (titleView != null) {
				titleView.setText((infoTitle != null) && (infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
			}

			View divider = infoView.findViewById(R.id.artist_heading);
			View divider2 = infoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView) infoView.findViewById(R.id.artist_text);

			if ((infoArtist != null) && (infoArtist.length() > 0)) {
				if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }

				if (divider2 != null) {
                    divider2.setVisibility(View.VISIBLE);
                }

				if (artistView != null) {
					artistView.setText(infoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (divider != null) {
                    divider.setVisibility(View.GONE);
                }

				if (divider2 != null) {
                    divider2.setVisibility(View.GONE);
                }

				if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
			}

			divider = infoView.findViewById(R.id.album_heading);
			divider2 = infoView.findViewById(R.id.album_line);
			TextView albumView = (TextView) infoView.findViewById(R.id.album_text);

			if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
				if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }

				if (divider2 != null) {
                    divider2.setVisibility(View.VISIBLE);
                }

				if (albumView != null) {
					albumView.setText(infoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (divider != null) {
                    divider.setVisibility(View.GONE);
                }

				if (divider2 != null) {
                    divider2.setVisibility(View.GONE);
                }

				if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
			}

			divider = infoView.findViewById(R.id.year_heading);
			divider2 = infoView.findViewById(R.id.year_line);
			TextView yearView = (TextView) infoView.findViewById(R.id.year_text);

			if ((infoYear != null) && (infoYear.length() > 0)) {
				if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }

				if (divider2 != null) {
                    divider2.setVisibility(View.VISIBLE);
                }

				if (yearView != null) {
					yearView.setText(infoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (divider != null) {
                    divider.setVisibility(View.GONE);
                }

				if (divider2 != null) {
                    divider2.setVisibility(View.GONE);
                }

				if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
			}

			divider = infoView.findViewById(R.id.shoutcast_heading);
			divider2 = infoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView) infoView.findViewById(R.id.shoutcast_text);

			if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
				if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }

				if (divider2 != null) {
                    divider2.setVisibility(View.VISIBLE);
                }

				if (shoutcastView != null) {
					shoutcastView.setText(infoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (divider != null) {
                    divider.setVisibility(View.GONE);
                }

				if (divider2 != null) {
                    divider2.setVisibility(View.GONE);
                }

				if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
			}

			divider = infoView.findViewById(R.id.description_heading);
			divider2 = infoView.findViewById(R.id.description_line);
			TextView descriptionView = (TextView) infoView.findViewById(R.id.description_text);

			if ((infoDescription != null) && (infoDescription.length() > 0)) {
				if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }

				if (divider2 != null) {
                    divider2.setVisibility(View.VISIBLE);
                }

				if (descriptionView != null) {
					descriptionView.setText(infoDescription);
					descriptionView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);

					if (scrollView != null) {
						// Posted so the saved offset is applied after the text has been laid out.
						scrollView.post(new Runnable() {

							@Override
							public void run() {
								scrollView.scrollTo(0, infoScrollY);
							}
						});
					}
				}
			}
			else {
				if (divider != null) {
                    divider.setVisibility(View.GONE);
                }

				if (divider2 != null) {
                    divider2.setVisibility(View.GONE);
                }

				if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
			}

			break;

		case 3:
			// Dialog 3 starts a lookup for pendingItem: streams use UrlInfoTask unless the URL is
			// the last bad page, assets are read through their file descriptor, and other items
			// use StreamInfoTask.
			final AudioItem ai = pendingItem;

			if (ai != null) {
				final boolean isStream = ai.type.isLiveStream();

				if (isStream) {
					if (isNewBadPage(ai.uri)) {
						pendingItem = ai;
						final TrackInfoPlaylistCallback callback = new TrackInfoPlaylistCallback(this, ai);
						final UrlInfoTask task = new UrlInfoTask(callback);
						infoTask = task;
						task.execute(new String[] { ai.uri });
					}
					else {
						showTrackInfo(ai, StreamInfo.empty());
					}
				}
				else {
					pendingItem = ai;
					final TrackInfoFetchCallback callback = new TrackInfoFetchCallback(this, ai);

					if (ai.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;

						try {
							String path = ai.uri;
							String folder = (playlist != null) ? playlist.folder : null;

							// Asset paths are relative to the playlist folder when it is set;
							// folder "f" and uri "a.mp3" open "f/a.mp3".
							if ((folder != null) && !"".equals(folder)) {
								path = folder + "/" + path;
							}

							task.execute(getAssets().openFd(path));
						}
						catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new ShowInfoRunnable(this, ai));
							}
						}

					}
					else {
						final StreamInfoTask task = new StreamInfoTask(callback);
						infoTask = task;
						task.execute(new String[] { ai.uri });
					}
				}
			}
			else {
				// No item is pending, for instance after the lookup was cancelled, so the dialog
				// is removed with a toast.
				if (handler != null) {
					handler.post(new TrackInfoFailedRunnable(this));
				}
			}

			break;

		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes.
		MenuItem mi = menu.findItem(R.id.shuffle_mode);

		if (mi != null) {
			SubMenu subMenu = mi.getSubMenu();

			if (subMenu != null) {
				final Playlist.ShuffleMode mode = getShuffleMode();
				mi = subMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (mi != null) {
                    mi.setChecked(true);
                }
			}
		}

		mi = menu.findItem(R.id.repeat_mode);

		if (mi != null) {
			SubMenu subMenu = mi.getSubMenu();

			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int resid = R.id.repeat_mode_off;

				switch (repeatMode) {
				case OFF:
					break;

				case ONE_TRACK:
					resid = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					resid = R.id.repeat_mode_all;
					break;
				}

				mi = subMenu.findItem(resid);

				if (mi != null) {
                    mi.setChecked(true);
                }
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the sound types set in setRingtoneWithPermission; a grant sets the
        // sound for pendingTrackIndex. The pending fields are cleared whatever the outcome.
        switch (requestCode) {
	        case 1:
	        	if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	        	}
	            break;
	
	        case 2:
	        	if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	        	}
	            break;
	    
	        case 3:
	        	if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	        	}
	            break;
	
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
        }
        
        permissionRequestCode = -1;
    	pendingTrackIndex = -1;
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return, an EXPANDED status reruns expansion and a SAVED one reloads the file if it is
		// older than a day.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio510492_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// retaining stays true until the next onPause resets it.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saving the pending item lets onCreate treat the recreated activity as resuming a lookup.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadPage);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The live scroll offset is read only while the info dialog is open; otherwise the key is
		// left out and onCreate defaults it to 0.
		if (showingTrackInfo && (infoView != null)) {
			final View scrollView = infoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// playerType is refreshed from the preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with a START action; BIND_AUTO_CREATE creates AudioService if needed, and
		// serviceStarted prevents a second bind before the connection arrives.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			final Intent intent = new Intent("com.bradador.bts.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		
		// Receivers go through LocalBroadcastManager, so only broadcasts sent within this app's
		// process reach them; each is created once per start and removed in onStop.
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.bradador.bts.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.bradador.bts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.bradador.bts.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.bradador.bts.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.bradador.bts.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.bradador.bts.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.bradador.bts.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.bradador.bts.Audio510492.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.bradador.bts.Audio510492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.bradador.bts.Audio510492.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.bradador.bts.Audio510492.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.bradador.bts.Audio510492.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Until the connection arrives this shows the disabled no_track state.
		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable playlists are written back to file unless a save is already under way.
		if (playlistExpandable && !Audio510492_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Stop blinking; onServiceConnected starts it again if still paused
		stopTitleBlink();

		// Unbinds whenever bindService was called, bound yet or not, and resets both flags so
		// onStart binds again.
		if (serviceBound || serviceStarted) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next updateControls looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		// A primary of -1 means no swatch color; the secondary is passed on, and -1 there makes
		// applyThemeColors use the theme.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

			if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
		}

		applyThemeColors(secondaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Handles broadcasts from the set ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String intentAction = intent.getAction();

			if ("com.bradador.bts.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			}
			else if ("com.bradador.bts.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

	/**
	 * Responds to broadcasts from the playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String intentAction = intent.getAction();

			if ("com.bradador.bts.Audio510492.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// setting is true when a service exists and either has no playlist or holds the
				// same list as the current local one; it is computed before the local playlist is
				// replaced.
				boolean setting = !((audioService == null) || ((audioService.getPlaylist() != null) &&
					!audioService.getPlaylist().isSamePlaylist(playlist)));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the loaded playlist over through a static; the stored modes
				// override those in the file.
				final Playlist tempPlaylist = Audio510492_PlaylistManager.getCurrentPlaylist();
				
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeIcons();
					savePlaylistFile();

					if (setting) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();

					if ((audioService != null) && isPlaybackActive()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							startTitleBlink();
						}
					}
				}
			}
			else if ("com.bradador.bts.Audio510492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// When the file could not be loaded, the playlist is built again by expansion.
				expandPlaylist();
			}
			else if ("com.bradador.bts.Audio510492.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				boolean setting = !((audioService == null) || ((audioService.getPlaylist() != null) &&
					!audioService.getPlaylist().isSamePlaylist(playlist)));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist tempPlaylist = Audio510492_PlaylistManager.getCurrentPlaylist();
				
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeIcons();

					if (setting) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner is hidden even when no playlist was delivered.
				hideRefreshProgress();
			}
			else if ("com.bradador.bts.Audio510492.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			}
			else if ("com.bradador.bts.Audio510492.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String text = intent.getStringExtra("com.bradador.bts.PlaylistManager.extra.STATUS");

				if (text != null) {
					// valueOf throws for an unknown status name; only ERROR_EXPANDING changes the
					// UI.
					PlaylistStatus status = PlaylistStatus.valueOf(text);

					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						return;

					case ERROR_LOADING:
					case ERROR_SAVING:
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Receives broadcasts from the cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives broadcasts from the audio service and updates the player controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String intentAction = intent.getAction();

			// Broadcasts are ignored unless the service plays this activity's playlist, so other
			// playlists never touch these controls.
			if (!isPlaybackActive()) {
				return;
			}

			int progress;

			if ("com.bradador.bts.broadcast.STATE_CHANGED".equals(intentAction)) {
				final String stateName = intent.getStringExtra("com.bradador.bts.extra.STATE");
				intent.getIntExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
				// valueOf needs a non-null, known state name in the STATE extra.
				final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				
				switch (state) {
				// Playing refreshes all controls, which restarts the progress loop; Paused blinks
				// the time; Preparing shows the new title with zero progress; Stopped clears
				// progress and the title.
				case Playing:
					updateControls();
					updatePlayButtons(true);
					stopTitleBlink();
					break;

				case Paused:
					updatePlayButtons(false);
					startTitleBlink();
					break;

				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayButtons(true);
					stopTitleBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					break;

				case Stopped:
					resetProgress();
					updatePlayButtons(false);
					stopTitleBlink();

					// A real title is blanked on stop; no_track is left as it is.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}

					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.bradador.bts.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					progress = intent.getIntExtra("com.bradador.bts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			else if ("com.bradador.bts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String text = intent.getStringExtra("com.bradador.bts.extra.NOW_PLAYING_TEXT");

				// Empty text means no track; while stopped, a real title is blanked to match the
				// STATE_CHANGED Stopped branch.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
						&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {

					text = "";
				}

				setTrackTitle(text);
			}
			else if ("com.bradador.bts.broadcast.TRACK_CHANGED".equals(intentAction)) {
			}
			else if ("com.bradador.bts.broadcast.ERROR".equals(intentAction)) {
				String text = intent.getStringExtra("com.bradador.bts.extra.ERROR_MESSAGE");

				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Checks the cache entries of the playlist's items against the files on
	 * disk and sets the play state of the item the service is playing.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Activity whose playlist and services are read from the background thread.
		 */
		Audio510492 owner;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] args) {
			final Playlist ownerPlaylist = owner.playlist;
			boolean changed = false;

			if ((ownerPlaylist != null) && (owner.cacheService != null)) {
				// keepAfterPlay and autoDownload are read from CacheSettings once per run.
				final boolean keepAfterPlay = CacheSettings.isStorageAvailable();
				final boolean autoDownload = CacheSettings.isDownloadAllowed();
				String url;
				CacheItem ci;
				CacheItem.CacheState state;
				AudioItem ai;

				// With the audio service, entries also get play states; without it only the pinned
				// and downloaded flags are reconciled.
				if (owner.audioService != null) {
					final boolean isSameList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// For another list, current is AudioItem.empty(), and the play-state updates
					// below also require isSameList.
					final AudioItem current = isSameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
					final int count = owner.playlist.size();

					// isCancelled is checked on each step, so the cancel in onStop ends the loop
					// early.
					for (int i = 0; (i < count) && !isCancelled(); ++i) {
						ai = owner.playlist.getItem(i);

						if (ai == null) {
							continue;
						}

						url = ai.uri;
						final boolean isCurrent = ai.matches(current);

						if (owner.cacheService.hasItem(url)) {
							ci = owner.cacheService.getItem(url);

							// Pinned items lose the pin unless kept and still on disk.
							if (ci.cached) {
								if (!(keepAfterPlay && owner.cachedFileExists(ci.fileName))) {
									owner.cacheService.setItemFlag(url, false);
									changed = true;
								}
							}

							// Downloaded items are pinned if kept, otherwise reset.
							else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepAfterPlay && owner.cachedFileExists(ci.fileName)) {
									owner.cacheService.setItemFlag(url, true);
								}
								else {
									owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							state = ci.state;

							// Queued entries are downloaded when allowed; playing or streaming
							// entries that are not this list's current item are marked STOPPED.
							if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
								if (ai.isCacheable() && !ai.type.isLiveStream()) {
									owner.cacheService.downloadFile(ai.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) {

								if (!isSameList || !isCurrent) {
									owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The service's current item gets STREAMING or PLAYING while playing and
						// PAUSED while paused.
						if (isSameList && isCurrent) {
							if (owner.audioService.isPlaying()) {
								owner.cacheService.setItemStatus(url,
										owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

								changed = true;
							}
							else if (owner.audioService.isPaused()) {
								owner.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					final int count = owner.playlist.size();

					for (int i = 0; (i < count) && !isCancelled(); ++i) {
						ai = owner.playlist.getItem(i);

						if (ai == null) {
							continue;
						}

						url = ai.uri;

						if (owner.cacheService.hasItem(url)) {
							ci = owner.cacheService.getItem(url);

							// Same pin rules as above, with continue skipping items that need no
							// change.
							if (ci.cached) {
								if (keepAfterPlay && owner.cachedFileExists(ci.fileName)) {
									continue;
								}

								owner.cacheService.setItemFlag(url, false);
							}
							else {
								if (ci.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								if (keepAfterPlay && owner.cachedFileExists(ci.fileName)) {
									owner.cacheService.setItemFlag(url, true);
								}
								else {
									owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}

							changed = true;
						}
					}
				}
			}
			else if (owner.playlist != null) {
				final AudioCacheService service = owner.cacheService;
			}

			// Reports whether any cache entry was changed.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			// Rows are redrawn only after an uncancelled run that changed something.
			if (!isCancelled() && changed && (owner.recyclerView != null)) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
