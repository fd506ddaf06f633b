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
import android.content.res.AssetFileDescriptor;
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

public class Audio509067
		extends AndromoActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener
{
	// Set brand resource ID
	int brandResId = -1;

	// Permissions
	private final static String WRITE_EXT_STORAGE_PERM = "android.permission.WRITE_EXTERNAL_STORAGE";
	/**
	 * -1 means no request is pending. The code holds an action group id and the type holds the
	 * track position.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestType = -1;

	private PlayerType playerType = PlayerType.STREAM;

	// Context menu group IDs
	private static final int RINGTONE_ACTION_ID = 1;
	/**
	 * The ringtone, notification and alarm ids also serve as permission request codes, so they
	 * must stay distinct from other codes handled in onRequestPermissionsResult.
	 */
	private static final int NOTIFICATION_ACTION_ID = 2;
	private static final int ALARM_ACTION_ID = 3;
	private static final int SHARE_ACTION_ID = 4;
	private static final int TRACK_INFO_ACTION_ID = 6;
	private static final int CACHE_PLAY_ACTION_ID = 11;
	private static final int CACHE_ACTION_ID = 12;
	private static final int UNCACHE_ACTION_ID = 13;
	private static final int QUEUE_ACTION_ID = 14;
	private static final int PLAY_ACTION_ID = 15;
	private static final int PAUSE_ACTION_ID = 16;
	private static final int STOP_ACTION_ID = 17;
	private static final int RESET_ACTION_ID = 18;
	private static final int DELETE_ACTION_ID = 19;

	// Use this as the service startup command
	private final static String AUDIO_SERVICE_START_COMMAND = "com.bradador.bts.audio.action.START";

	// Use this as the service play command
	private final static String AUDIO_SERVICE_PLAY_COMMAND = "com.bradador.bts.audio.action.PLAY";

	private final static String AUDIO_SERVICE_TYPE = "Audio";

	// Track index key for service intent
	private final static String TRACK_INDEX = "com.bradador.bts.extra.TRACK_INDEX";

	// Player type key for service intent
	private final static String PLAYER_TYPE = "com.bradador.bts.extra.PLAYER_TYPE";

	/**
	 * The load, save and cache-play commands must all use this same file name.
	 */
	private final static String PLAYLIST_FILENAME = "Audio509067_playlist.json";
	private final static String PLAYLIST_FOLDER = "Audio509067/playlist_949517_798737_509067";

	private static boolean initialState = true;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Color of the music controls background
	private int toolbarColor;

	// Status text
	private String statusText;

	// Service connection variables
	private AudioService audioService;
	/**
	 * serviceBinding marks a bind in progress and serviceBound a live connection. onStart binds
	 * only when both are false.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	// Cache variables
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;

	// Menu item settings
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private boolean playlistExpandable;

	// AutoPlay Mode
	private boolean autoPlayFirst;

	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Progress action item
	private MenuItem refreshMenuItem;
	private boolean progressPending;

	private boolean needRefresh;

	private Playlist playlist;

	private PlaylistLoader cacheStateHolder;

	// Maximum age of a saved playlist: one day
	private static final long TRACK_INFO_CACHE_MILLISECONDS = 24 * 60 * 60 * 1000;

	private SeekBar seekBar;

	// Time view
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	// Play buttons
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Color and style variables
	private int accentColor = 0xdfffffff;
	private int iconTint = 0xdfffffff;

	// Toast feedback
	private Toast toast = null;

	// Track info variables
	AudioItem trackInfoItem;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;

	/**
	 * Compared with stream URIs in isNewBadHtml and kept across recreation.
	 */
	volatile String lastBadHtml;

	private final Handler handler = new Handler();
	private int lastRotation = -1;

	// Blink the current track time when not playing
	private boolean blinkVisible = false;
	/**
	 * Each run flips the visibility of the current time. stopTimeBlink leaves it visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * -1 means no pending auto-play request.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {

			// Get service instance
			ServiceBinder b = (ServiceBinder) binder;
			audioService = (AudioService) b.serviceRef.get();
			serviceBound = true;

			// Update the player UI with state info
			refreshPlayerUi();
			isDebugLogging();

			// Start blinking if paused
			if (audioService != null && isCurrentPlaylistActive()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			// Is there a loaded playlist?
			if (playlist != null && audioService != null) {

				Playlist currentPlaylist = audioService.getPlaylist();

				if (currentPlaylist != null && currentPlaylist.size() != 0) {

					// Take over the service playlist if it is the same list
					if (playlist.isSamePlaylist(currentPlaylist)) {
						// Adopting the service's own instance makes later shuffle and index
						// changes apply to the list that actually plays. The adapter is switched
						// to that same object.
						playlist = currentPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(isCacheSyncEnabled());
						isCacheSyncEnabled();

						// Notify the adapter that its playlist has been reloaded
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					// An empty or missing service list is replaced by ours.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(isCacheSyncEnabled());
				}
				isCacheSyncEnabled();

				// Are we in autoplay mode?
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Update icons at the bottom
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	// Interface with AudioCacheService
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {

			// Get service instance and bind
			ServiceBinder b = (ServiceBinder) binder;
			cacheService = (AudioCacheService) b.serviceRef.get();
			cacheBound = true;

			// Select our current cache file
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio509067_cache.dat");
			isCacheSyncEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheStateHolder = null;
			isCacheSyncEnabled();
		}
	};

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						// getCurrentPosition returns -1 when there is no position. The SeekBar
						// clamps that to 0.
						seekBar.setProgress(currentTime);
						setCurrentTimeText("0:00");
					}
					// The runnable reposts itself every 1000 ms only while playing, so pausing or
					// stopping ends the loop. onStop clears seekBar, which also ends it at the
					// next run.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isDebugLogging();
			}
		}
	};

	private static boolean shouldRefreshOnPlay() {
		return true;
	}

	private static boolean isDebugLogging() {
		return false;
	}

	private static boolean shouldUpdateNowPlaying() {
		return true;
	}

	private static boolean isCacheSyncEnabled() {
		return false;
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Get received actions
			String action = intent.getAction();

			// Playlist successfully loaded?
			if ("com.bradador.bts.Audio509067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Is the service playing the current list?
				boolean currentPlaylistActive = true;
				// Worked out before the playlist field is replaced below, because afterwards
				// isSamePlaylist would compare the service list with the new one. A bound service with
				// no playlist yet counts as active, so the loaded list is handed to it.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					currentPlaylistActive = false;
				}

				// Modes come from preferences, not from the loaded file, so the user's last
				// shuffle and repeat choice survives a reload.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the current playlist from the playlist manager
				Playlist currentPlaylist = Audio509067_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Lets the service keep its current track and state if it plays the same list.
					syncServicePlaylist(playlist);

					// Refresh the stock adapter
					refreshPlaylistView();

					// Update the shuffle and repeat mode icon states
					updateModeIcons();

					// Save our new playlist with the updated status
					savePlaylist();

					// Inform the audio service of the loaded playlist
					if (currentPlaylistActive) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					shouldRefreshOnPlay();
					refreshPlayerUi();
					isDebugLogging();
					if (audioService != null && isCurrentPlaylistActive()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
					isCacheSyncEnabled();
				}
				return;
			}

			// Playlist could not be loaded?
			if ("com.bradador.bts.Audio509067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy could be loaded, so the list is rebuilt from the bundled resource
				// arrays through the expand command.
				expandPlaylist();
				return;
			}

			// Playlist expanded?
			if ("com.bradador.bts.Audio509067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Is the service playing the current list?
				boolean currentPlaylistActive = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					currentPlaylistActive = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the current playlist from the playlist manager
				Playlist currentPlaylist = Audio509067_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Refresh the stock adapter
					refreshPlaylistView();

					// Update the shuffle and repeat mode icon states
					updateModeIcons();

					// Inform the audio service of the loaded playlist
					if (currentPlaylistActive) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isCacheSyncEnabled();
				}

				// Stop the refresh progressbar
				stopRefreshProgress();
				return;
			}

			if (!"com.bradador.bts.Audio509067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.bradador.bts.Audio509067.PlaylistManager.broadcast.ERROR".equals(action)) {

				// Get status
				String statusString = intent.getStringExtra("com.bradador.bts.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING :
						case ERROR_LOADING :
							break;

						case ERROR_EXPANDING :
							stopRefreshProgress();
							return;

						default :
							return;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Get received actions
			String action = intent.getAction();

			if (!"com.bradador.bts.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.bradador.bts.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Get received actions
			String action = intent.getAction();

			// Ignore services for playlists we are not playing
			if (!isCurrentPlaylistActive()) {
				// Broadcasts about another activity's playlist must not touch this screen's
				// controls.
				return;
			}

			if ("com.bradador.bts.broadcast.STATE_CHANGED".equals(action)) {

				// What is the new state?
				String stateString = intent.getStringExtra("com.bradador.bts.extra.STATE");
				intent.getIntExtra(PLAYER_TYPE, 0);

				// valueOf throws for a missing or unknown STATE extra, so the sender must always
				// put a PlayerState name there.
				switch (AudioService.PlayerState.valueOf(stateString)) {
					case Preparing :

						// Set correct track title
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTimeBlink();

						// Update the seek bar progress
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped :
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();

						// Clear the title unless it already shows "no track"
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing :
						shouldRefreshOnPlay();
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Paused :
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default :
						break;
				}

				// Rows show per-track play state, so every state change redraws the whole list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.bradador.bts.broadcast.POSITION_CHANGED".equals(action)) {

				// Update the seek bar progress
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.bradador.bts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
					return;
				}
				isDebugLogging();
				return;
			}

			if ("com.bradador.bts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				shouldUpdateNowPlaying();

				// Get the current now playing text
				String currentText = intent.getStringExtra("com.bradador.bts.extra.NOW_PLAYING_TEXT");

				if (currentText != null && currentText.length() != 0) {

					// May occur if service state change is received as well
					if (audioService != null
							&& audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						// The Stopped state and this text change can arrive in either order. A
						// stopped player keeps the title blank, as the Stopped branch does.
						currentText = "";
					}
				} else {
					// Empty or missing text falls back to the no-track message.
					currentText = getString(R.string.no_track);
				}

				// Update to the current text
				setTrackTitle(currentText);
				return;
			}

			if (!"com.bradador.bts.broadcast.TRACK_CHANGED".equals(action)
					&& "com.bradador.bts.broadcast.ERROR".equals(action)) {

				String errorMessage = intent.getStringExtra("com.bradador.bts.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheSyncEnabled();
		}
	}

	// Update the shuffle button drawable and tint
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int iconId;
			switch (mode) {
				case SEQUENTIAL :
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					iconId = iconTint;
					break;
				case SHUFFLE :
					iconId = accentColor;
					break;
				default :
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(iconId, PorterDuff.Mode.SRC_IN);
		}
	}

	// Sets the shuffle mode for both the service playlist and the current
	// playlist, stores it as preference and toasts the status text
	private void setShuffleMode(Playlist.ShuffleMode mode,
			String status) {

		if (playlist != null) {
			playlist.shuffleMode = mode;

			// Need to shuffle when turning shuffle on
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Set for any currently active playlist
		Playlist activePlaylist = null;
		if (audioService != null) {
			activePlaylist = audioService.getPlaylist();
		}
		if (activePlaylist != null) {
			activePlaylist.shuffleMode = mode;

			// Only shuffle the active playlist if it differs from ours
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service holds a list with the same content as ours (onServiceConnected
				// can make them one object), it was already shuffled above. Shuffling it here
				// would reorder it a second time.
				if (playlist != null ? !activePlaylist.hasSameOrder(playlist) : true) {
					activePlaylist.shuffle();
				}
			}
		}

		// Update the icon
		updateShuffleIcon(mode);

		// Set preference
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				// The key holds the shuffle mode name. getShuffleMode reads it back with
				// Enum.valueOf, so only ShuffleMode names may be stored here.
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		// Show text
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	// Update the repeat button drawable and tint
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int iconId;
			switch (mode) {
				case OFF :
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					iconId = iconTint;
					break;
				case ONE_TRACK :
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					iconId = accentColor;
					break;
				case ALL_TRACKS :
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this,
							R.attr.colorPrimary));
					iconId = accentColor;
					break;
				default :
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(iconId, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode,
			String status) {
		// Set for current service playlist
		if (audioService != null) {
			// The service is told first so the playing list changes mode at once. Our list keeps
			// the mode for its next hand-over.
			audioService.setRepeatMode(mode);
		}

		// Set for next use
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update the icon
		updateRepeatIcon(mode);

		// Set preference
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				// Only RepeatMode names may be stored here, since getRepeatMode parses the value
				// with Enum.valueOf.
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		// Show text
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	private void showConfirmDialog(String text,
			DialogInterface.OnClickListener buttonHandler,
			DialogInterface.OnCancelListener cancelHandler) {
		// The same handler is registered for both buttons, so it must tell them apart by its which
		// argument.
		new AlertDialog.Builder(this).setMessage(text)
				.setPositiveButton(android.R.string.ok, buttonHandler)
				.setNegativeButton(android.R.string.cancel, buttonHandler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	// Shows either the play or the pause button
	private void updatePlayPauseButtons(boolean playPause) {

		// Pause shows only while our own list is playing. Any other list, or no service, leaves
		// the play button visible.
		boolean isThisPlaylist = playPause
				&& isCurrentPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isCachedFileAvailable(String fileName) {
		// False when the cache service is not bound or the name is null or empty, before any file
		// is touched.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	private static String getAnalyticsEventName() {
		// AUDIO_SERVICE_TYPE "Audio" gives "audio_event".
		return AUDIO_SERVICE_TYPE.toLowerCase() + "_event";
	}

	private String getSoundTypeLabel(int type) {
		int stringId;

		// Only the three RingtoneManager types are accepted. Any other value throws
		// IllegalArgumentException.
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE :
					stringId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION :
					stringId = R.string.notification_sound;
					break;
				default :
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			stringId = R.string.alarm_sound;
		}
		return getString(stringId);
	}

	private void ensureWriteSettingsThenSet(int id, int pos) {
		// The pending action and track position are stored before the dialog, because the settings
		// result arrives later in onActivityResult.
		this.permissionRequestCode = id;
		this.permissionRequestType = pos;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE :
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens this app's settings page, so it must match
								// the application id.
								intent.setData(Uri.parse("package:com.bradador.bts"));
								// Request code 50 is matched in onActivityResult.
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE :
							default :
								// Declining clears the pending request so a later result cannot
								// replay it.
								permissionRequestCode = -1;
								permissionRequestType = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRequestType = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Before Android M this permission is granted at install, so there is nothing to
			// check.
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE hides the
		// ringtone option.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void ensureStoragePermissionThenSet(int id, final int pos) {
		// The action group id doubles as the permission request code. The position waits here
		// until onRequestPermissionsResult.
		this.permissionRequestCode = id;
		this.permissionRequestType = pos;
		if (ContextCompat.checkSelfPermission(this,
				WRITE_EXT_STORAGE_PERM) != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission to write to the external storage
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					WRITE_EXT_STORAGE_PERM)) {
				// Show why we need the permission
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE :
										ActivityCompat.requestPermissions(Audio509067.this,
												new String[] {
													WRITE_EXT_STORAGE_PERM
												},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE :
									default :
										permissionRequestCode = -1;
										permissionRequestType = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionRequestType = -1;
							}
						});
			} else {
				// Show the permissions dialog box
				ActivityCompat.requestPermissions(this, new String[] {
					WRITE_EXT_STORAGE_PERM
				}, id);
			}
		} else {
			// Permission granted
			switch (id) {
				case RINGTONE_ACTION_ID :
					setRingtoneFromTrack(pos, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_ACTION_ID :
					setRingtoneFromTrack(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_ACTION_ID :
					setRingtoneFromTrack(pos, RingtoneManager.TYPE_ALARM);
					break;
				default :
			}
			// The action ran at once, so nothing is left pending.
			this.permissionRequestCode = -1;
			this.permissionRequestType = -1;
		}
	}

	/**
	 * Hands the track to SetRingtoneService. This needs mounted external storage and a valid
	 * position. Live streams are refused, and so is a ringtone on a device without telephony.
	 */
	private void setRingtoneFromTrack(int pos, int type) {

		// Set ringtone
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem selectedItem;
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}
			if (playlist.isValidIndex(pos)) {
				selectedItem = playlist.getItem(pos);
			} else {
				selectedItem = null;
			}
			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeLabel(type)), Toast.LENGTH_LONG)
							.show();
				} else if (!hasTelephony()
						&& type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.bradador.bts.SetRingtoneService.AUDIO_ITEM",
							selectedItem);
					ringtoneIntent.putExtra("com.bradador.bts.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					ringtoneIntent.putExtra("com.bradador.bts.SetRingtoneService.RINGTONE_TYPE",
							type);
					startService(ringtoneIntent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	// Copies the track and stream details into the track info fields
	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcastText;
		// StreamInfo.empty() is compared by identity, so it acts as the no-data marker.
		if (info != null && info != StreamInfo.empty()) {
			String sep = System.getProperty("line.separator");
			// With stream data the title gets a blank line and then the stream title, e.g. "Show"
			// + sep + sep + "Song". An empty stream title leaves the item title alone.
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + sep + sep + info.getSongTitle()
					: item.title;
			// Any nonzero status reads as online. The lines are joined with the platform line
			// separator.
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(sep)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners),
							Integer.valueOf(info.uniqueListeners))).append(sep)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(sep)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(sep)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are blanked so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item,
			final StreamInfo info) {

		// Cleared first so a recreated activity does not start the fetch again from saved state.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			// Posting runs the dialog swap on the handler's thread, the one that created the
			// activity, whichever thread the result comes from.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Remove the progress dialog
					removeDialog(3);

					fillTrackInfo(item, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// True if our playlist is the one loaded in the service
	private boolean isCurrentPlaylistActive() {
		// False whenever the service or our list is missing.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// True if the given page differs from the last bad one
	private boolean isNewBadHtml(String html) {
		// A null page never counts as new.
		return html != null && !html.equals(lastBadHtml);
	}

	// Hands the given playlist to the service, keeping the service's
	// current track and player state if it plays the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a list there is nothing to hand over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// If the service's current item no longer sits at its recorded index, it is
					// looked up in the new list, first as the same item and then by URI. When both
					// lookups give -1 the new list keeps its own index, because only a valid index
					// is applied.
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					if (currentTrackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex),
									audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							currentTrackIndex = newPlaylist.indexOf(current);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The new list takes over the service's player state, so rows and buttons keep
				// showing what is actually playing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private SharedPreferences getAudioPreferences() {
		// A fixed file name rather than this activity's own preferences, so any code opening the
		// same name shares the shuffle and repeat modes.
		return getSharedPreferences("com.bradador.bts.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			// With a default given, valueOf never yields null, so the fallbacks below run only
			// when preferences are unavailable. An unknown stored name throws.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			// Same rule as getRepeatMode: the fallbacks apply only without preferences.
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	private void setTrackTitle(String text) {

		// Save for state
		statusText = text;

		// statusText is kept even when the view is missing, so onSaveInstanceState still stores
		// it.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// Stops blinking and leaves the current time visible
	void stopTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The track info fields were filled by a lookup, so the dialog shows them from the top.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * The track info dialog is about to show, so the lookup is over.
	 */
	void prepareTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	private void savePlaylist() {
		// Start the save command
		Intent saveIntent = new Intent("com.bradador.bts.Audio509067.PlaylistManager.action.SAVE", null,
				this, Audio509067_PlaylistManager.class);
		saveIntent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		// The manager service reads the list from this static slot, so it must be set before the
		// service starts.
		Audio509067_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void playTrack(int track) {
		if (playlist != null) {
			// Our list moves to the chosen track before the service gets it.
			playlist.setCurrentIndex(track);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter. With no adapter or no item, nothing plays.
		AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(track) : null;
		if (currentItem != null && audioService != null) {

			// Set the playlist
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			// An explicit pick starts the track from the beginning rather than resuming.
			audioService.setAutoResume(false);

			// Start new track intent
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());

			// Pass the index of the track to play
			intent.putExtra(TRACK_INDEX, track);
			startService(intent);

			// Clearing the view reference makes refreshPlayerUi rewrite the title with the
			// now-playing text.
			trackTitleView = null;

			// Bind to the service as necessary
			if (!serviceBound) {
				serviceBinding = true;
				// Binds with the play intent. onServiceConnected refreshes the UI once the
				// connection exists.
				bindService(intent, playerConnection, AndromoActivity.BIND_AUTO_CREATE);
				return;
			}

			// Update track info
			refreshPlayerUi();
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Check for empty holder
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu,
			int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {

				// Set the context menu title
				menu.setHeaderTitle(item.title);
				// The item id carries the track position and the group id the action.
				// onContextItemSelected decodes both.
				menu.add(TRACK_INFO_ACTION_ID, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Audio options
			if (ringtoneMenuEnabled && hasTelephony()) {
				// The ringtone entry is left out on devices without telephony.
				menu.add(RINGTONE_ACTION_ID, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(NOTIFICATION_ACTION_ID, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(ALARM_ACTION_ID, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			// Share
			if (shareMenuEnabled) {
				menu.add(SHARE_ACTION_ID, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	private String describeTrack(AudioItem track) {
		String trackDesc = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean artistExists = (artist != null && artist.length() > 0);
				boolean albumExists = (album != null && album.length() > 0);
				boolean yearExists = (year != null && year.length() > 0);
				if (artistExists || albumExists || yearExists) {
					// E.g. title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". A
					// missing part is dropped together with its comma.
					String list_title = title + " (";
					if (artistExists) {
						list_title += artist;
						if (albumExists) {
							list_title += ", " + album;
						}
						if (yearExists) {
							list_title += ", " + year;
						}
					} else if (albumExists) {
						list_title += album;
						if (yearExists) {
							list_title += ", " + year;
						}
					} else if (yearExists) {
						list_title += year;
					}
					list_title += ")";
					title = list_title;
				}
				if (track.isWebUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					// Web links append the URI after a space.
					title += track.uri;
				}
				trackDesc = title;
			} else {
				// Without a title the URI alone is used. Without either, the description stays
				// empty.
				String url = track.uri;
				if (url != null && url.length() > 0) {
					trackDesc = track.uri;
				}
			}
		}
		// A non-empty result is wrapped in the listening_to format; an empty one stays empty.
		if (trackDesc.length() > 0) {
			trackDesc = getString(R.string.listening_to, trackDesc);
		}
		return trackDesc;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Call the parent
		super.onCreate(savedInstanceState);

		// Broadcast receiver setup
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title
		setToolbarTitle(R.string.Audio509067_activity_title);

		// Inflate the music controls
		ViewStub v = (ViewStub) findViewById(R.id.music_controls);
		if (v != null) {
			v.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id given in the music_controls layout, which onToolbarSwatchReady
			// looks up.
			v.setInflatedId(View.NO_ID);
			if (v.inflate() == null) {
				v.setVisibility(View.GONE);
			}
		}

		// Set listeners for music controls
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// Initialize our view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler. It is used here and by the receivers without a
		// null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set brand resource ID
		if (brandResId == -1) {
			brandResId = AppUtils.getAppNameResId(this);
		}

		// Initialize variables from saved state
		boolean allowTrackInfo;
		if (savedInstanceState != null) {
			// Track info counts as in progress if the dialog was showing or a fetch was still
			// running.
			allowTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = allowTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				allowTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			allowTrackInfo = false;
		}

		// Restore auto-play state from intent
		Intent callingIntent = getIntent();
		if ((callingIntent != null) && (savedInstanceState == null)) {
			// -1 means no track was requested. refreshPlaylistView or onServiceConnected plays the
			// track once and then clears it.
			autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
			callingIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// While the manager is already loading or expanding, no second command is sent; the
		// receiver picks up its result.
		if (!Audio509067_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio509067_track_types, R.array.Audio509067_track_files);
			// Expandable lists load from the saved file. The max age is 86,400,000 ms normally,
			// and 0 when track info was involved.
			if (playlistExpandable) {

				// Enable the refresh item
				needRefresh = true;

				// Reload at once while track info is involved
				loadPlaylist(!showingTrackInfo && !allowTrackInfo ? TRACK_INFO_CACHE_MILLISECONDS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.path = PLAYLIST_FOLDER;
				Playlist.PlaylistExpander loaded = expander.addTracks(
						this,
						R.array.Audio509067_track_files,
						R.array.Audio509067_track_titles,
						R.array.Audio509067_track_descriptions,
						R.array.Audio509067_track_types);

				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();

				// A list that is not expandable is built at once from the resource arrays, with
				// modes from preferences.
				playlist = loaded.build();

				refreshPlaylistView();
			}
		} else {

			if (savedInstanceState == null) {
				// After recreation these flags come from saved state. Only a fresh start
				// recomputes them.
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio509067_track_types, R.array.Audio509067_track_files);
			}

			// Make sure the progress bar is showing if the loader is active
			if (Audio509067_PlaylistManager.isExpanding(this)) {
				// The menu may not exist yet. In that case startRefreshProgress only marks the
				// progress as pending.
				startRefreshProgress();
			}
		}

		// Set control stream to media
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize and show ads
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save initial rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			// lastRotation stays -1 when no display is returned.
			lastRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int statusSwatch) {

		// -1 means no swatch, so the controls keep their background.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			// Set the bottom controls color
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// Apply the color theme
		applyThemeColors(statusSwatch);
	}

	private void applyThemeColors(int iconColor) {
		// -1 asks for the theme's primary color. If the theme attribute is missing, accentColor
		// keeps its current value.
		if (iconColor == -1) {

			// Use theme color
			int iconRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (iconRes != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, iconRes));
				accentColor = iconColor;
			}
		} else {
			accentColor = iconColor;
		}
		// iconTint falls back to accentColor unless the toolbar theme supplies a secondary color.
		iconTint = accentColor;
		int iconRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (iconRes != 0) {
			iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, iconRes), accentColor);
		}

		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Set colors for real-time text
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}

		// Set text color for the total time field
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Dialog 2 shows track info and dialog 3 the fetch progress. onCreateDialog builds
			// each one once; onPrepareDialog fills it on every show.
			case 2 :
				// Create details dialog layout
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both ways of closing clear the flag, so a rotation does not
								// reopen the dialog.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			case 3 :
				// Progress dialog shown while fetching track info
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog also cancels the fetch and clears the
						// pending item, so it is neither saved nor fetched again.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return pd;
			default :
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			// Progress requested before the menu existed is started now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshProgress();
			}
		} else {
			// Null tells startRefreshProgress to only mark progress as pending.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Check the current shuffle mode
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu modeMenu = shuffleMode.getSubMenu();
			if (modeMenu != null) {
				int modeId;
				// Any mode but SEQUENTIAL checks the "on" entry.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					modeId = R.id.shuffle_mode_off;
				} else {
					modeId = R.id.shuffle_mode_on;
				}
				MenuItem item = modeMenu.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Check the current repeat mode
		MenuItem mode = menu.findItem(R.id.repeat_mode);
		if (mode != null) {
			SubMenu modeMenu = mode.getSubMenu();
			if (modeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int modeId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK :
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS :
						modeId = R.id.repeat_mode_all;
						break;
					default :
						break;
				}
				MenuItem item = modeMenu.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean processed = false;

		switch (id) {
			case R.id.goto_current_track :
				Toast.makeText(this,
						R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				processed = true;
				break;
			case R.id.refresh :
				// The scroll position is saved before the list is rebuilt.
				savePlaylistPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			case R.id.repeat_mode_all :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_off :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.share :
				// Build the string
				String trackDesc = "";
				// The share text prefers the service's now-playing text, then our current item,
				// then the app name.
				if (audioService != null && audioService.hasTrack()) {
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0
							&& !track.equals(getString(R.string.no_track))) {
						trackDesc = getString(R.string.listening_to, track);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isWebUrl()) {
						if (trackDesc.length() > 0) {
							trackDesc += " ";
						}
						trackDesc += current.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackDesc = describeTrack(playlist.getCurrentItem());
				}
				if (trackDesc.length() == 0) {
					trackDesc = getString(R.string.listening_to,
							AppUtils.getAppName(this, brandResId));
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, trackDesc);
				startActivity(share);

				processed = true;
				break;
			case R.id.shuffle_mode_off :
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on :
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop :
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				processed = true;
				break;
			default :
				break;
		}

		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position and the group id is the action, as set in
		// onCreateItemContextMenu.
		int position = item.getItemId();

		if (position != -1) {
			int groupId = item.getGroupId();
			if (groupId != TRACK_INFO_ACTION_ID) {
				Intent share = null;
				boolean refreshList = false;
				menuSwitch:
				switch (groupId) {

					case RINGTONE_ACTION_ID :
						if (ringtoneMenuEnabled) {
							// Writing system settings is checked before storage. If the settings
							// screen is needed, the flow continues in onActivityResult.
							if (canWriteSettings()) {
								ensureStoragePermissionThenSet(RINGTONE_ACTION_ID, position);
								return true;
							}
							ensureWriteSettingsThenSet(RINGTONE_ACTION_ID, position);
							return true;
						}
						break;

					case NOTIFICATION_ACTION_ID :
						if (notificationMenuEnabled) {
							if (canWriteSettings()) {
								ensureStoragePermissionThenSet(NOTIFICATION_ACTION_ID, position);
								return true;
							}
							ensureWriteSettingsThenSet(NOTIFICATION_ACTION_ID, position);
							return true;
						}
						break;

					case ALARM_ACTION_ID :
						if (alarmMenuEnabled) {
							if (canWriteSettings()) {
								ensureStoragePermissionThenSet(ALARM_ACTION_ID, position);
								return true;
							}
							ensureWriteSettingsThenSet(ALARM_ACTION_ID, position);
							return true;
						}
						break;

					case SHARE_ACTION_ID :
						if (shareMenuEnabled) {
							if (playlist != null) {
								AudioItem currentItem = playlist.getItem(position);
								if (currentItem != null) {
									String trackDesc = describeTrack(currentItem);
									if (trackDesc.length() == 0) {
										trackDesc = getString(R.string.listening_to,
												AppUtils.getAppName(this, brandResId));
									}
									share = new Intent(Intent.ACTION_SEND);
									share.setType("text/plain");
									share.putExtra(Intent.EXTRA_TEXT, trackDesc);
								} else {
									Toast.makeText(this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this,
										R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
							}
							if (share != null) {
								startActivity(share);
								return true;
							}
						}
						break;

					default :
						switch (groupId) {
							case CACHE_PLAY_ACTION_ID :
								if (playlist != null) {
									AudioItem current = playlist.getItem(position);
									if (current != null && current.isCacheable()
											&& !current.type.isLiveStream()) {
										// Each PendingIntent gets a fresh request code. With flags
										// 0, an equal intent under a reused code would match and
										// reuse the earlier PendingIntent.
										int pendingIntentId = IdGenerator.next();
										Playlist fromPlaylist = playlist;
										String title = current.title;
										Intent playIntent = new Intent(AUDIO_SERVICE_PLAY_COMMAND, null,
												this, AudioService.class);
										playIntent.putExtra(TRACK_INDEX, position);
										playIntent.putExtra(PLAYER_TYPE, 0);
										if (fromPlaylist != null) {
											playIntent.putExtra("com.bradador.bts.extra.PLAYLIST_ID",
													fromPlaylist.id);
										}
										playIntent.putExtra("com.bradador.bts.extra.PLAYLIST_MANAGER_PREFIX",
												Audio509067_PlaylistManager.getPrefix());
										if (title != null && !title.isEmpty()) {
											playIntent.putExtra("com.bradador.bts.extra.TITLE", title);
										}
										// The play intent also carries a PendingIntent that loads
										// PLAYLIST_FILENAME through the playlist manager.
										Intent playlistIntent = Audio509067_PlaylistManager
												.createLoadIntent(this, PLAYLIST_FILENAME);
										playIntent.putExtra("com.bradador.bts.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, IdGenerator.next(),
														playlistIntent, 0));

										PendingIntent postExecutePendingIntent = PendingIntent
												.getService(this, pendingIntentId, playIntent, 0);

										if (postExecutePendingIntent != null) {

											// Download and play when done
											if (cacheService != null) {
												// A bound cache service downloads directly.
												// Otherwise the download goes through a service
												// intent with autoplay set.
												cacheService.download(current.uri, false,
														true, postExecutePendingIntent);
												// This break leaves only the inner switch, so the
												// analytics calls below still run.
												break;
											}
											Intent downloadIntent = new Intent(
													"com.bradador.bts.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(),
													AudioCacheService.class);
											downloadIntent.putExtra("com.bradador.bts.extra.FROM_URI",
													current.uri);
											downloadIntent.putExtra("com.bradador.bts.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.bradador.bts.extra.AUTOPLAY_INTENT",
													postExecutePendingIntent);
											startService(downloadIntent);
											break;
										}
										Toast.makeText(this,
												R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
										return true;
									}
								}
								// break menuSwitch skips the analytics calls and ends in the
								// return true below.
								break menuSwitch;

							case CACHE_ACTION_ID :
								if (playlist != null) {
									AudioItem current = playlist.getItem(position);
									if (current != null && current.isCacheable()
											&& !current.type.isLiveStream()) {
										if (cacheService != null) {
											cacheService.downloadFile(current.uri);
											return true;
										}
										Intent downloadIntent = new Intent(
												"com.bradador.bts.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(),
												AudioCacheService.class);
										downloadIntent.putExtra("com.bradador.bts.extra.FROM_URI",
												current.uri);
										downloadIntent.putExtra("com.bradador.bts.extra.AUTOPLAY", false);
										startService(downloadIntent);
										return true;
									}
								}
								break menuSwitch;

							case UNCACHE_ACTION_ID :
								if (playlist != null && cacheService != null) {
									AudioItem current = playlist.getItem(position);
									if (current != null) {
										cacheService.cancelDownload(current.uri);
										return true;
									}
								}
								break menuSwitch;

							case QUEUE_ACTION_ID :
							case PLAY_ACTION_ID :
								playTrack(position);
								break;

							case PAUSE_ACTION_ID :
								if (audioService != null && playlist != null
										&& playlist.isSamePlaylist(audioService.getPlaylist())
										&& playlist.isCurrentIndex(position)) {
									audioService.startPosition = 0;
									audioService.setAutoResume(false);
									startService(new Intent(audioService.getPauseAction(), null, this,
											audioService.getClass()));
									return true;
								}
								break menuSwitch;

							case STOP_ACTION_ID :
								if (audioService != null && playlist != null
										&& playlist.isSamePlaylist(audioService.getPlaylist())
										&& playlist.isCurrentIndex(position)) {
									audioService.startPosition = 0;
									audioService.setAutoResume(false);
									startService(new Intent(audioService.getStopAction(), null, this,
											audioService.getClass()));
									return true;
								}
								break menuSwitch;

							case RESET_ACTION_ID :
								if (audioService != null && playlist != null) {
									if (playlist.isSamePlaylist(audioService.getPlaylist())
											&& playlist.isCurrentIndex(position)) {
										audioService.startPosition = 0;
										audioService.setAutoResume(false);
										// Only the track playing from our list is rewound. For any
										// other track only the stored progress is reset, and that
										// needs the cache service.
										audioService.seekTo(0);
										if (cacheService != null) {
											cacheService.setProgress2(playlist.getUri(position), 0);
										}
										refreshList = true;
									} else if (cacheService != null) {
										cacheService.setProgress2(playlist.getUri(position), 0);
										refreshList = true;
									}
									if (refreshList) {
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break menuSwitch;

							case DELETE_ACTION_ID :
								if (playlist != null) {
									AudioItem current = playlist.getItem(position);
									if (current != null) {
										if (cacheService != null) {
											cacheService.deleteItem(current.uri);
											return true;
										}
										Intent deleteIntent = new Intent(
												"com.bradador.bts.AudioCache.action.DELETE", null,
												getApplicationContext(),
												AudioCacheService.class);
										deleteIntent.putExtra("com.bradador.bts.extra.FROM_URI",
												current.uri);
										startService(deleteIntent);
										return true;
									}
								}
								break menuSwitch;

							default :
								return super.onContextItemSelected(item);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
				}
			} else if (playlist != null) {

				// Get track info
				AudioItem currentItem = playlist.getItem(position);
				if (currentItem != null) {
					currentItem.type.isLiveStream();
					// onPrepareDialog for id 3 starts the fetch for this item.
					trackInfoItem = currentItem;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Start up our serviceConnection
		if (!serviceBound && !serviceBinding) {
			// Blocks a second bind while the first is still pending. onStop clears both flags.
			serviceBinding = true;
			Intent intent = new Intent(AUDIO_SERVICE_START_COMMAND, null, this,
					AudioService.class);
			intent.putExtra(PLAYER_TYPE, 0);
			bindService(intent, playerConnection, AndromoActivity.BIND_AUTO_CREATE);
		}

		// Register our audio service receiver
		if (audioServiceReceiver == null) {
			// Receivers are created only when null. onStop unregisters and nulls them, so each
			// start registers exactly once.
			IntentFilter audioServiceFilter = new IntentFilter(
					"com.bradador.bts.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.bradador.bts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.bradador.bts.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.bradador.bts.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.bradador.bts.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		// Register the ringtone receiver
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.bradador.bts.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.bradador.bts.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		// Register the playlist manager receiver
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.bradador.bts.Audio509067.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bradador.bts.Audio509067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bradador.bts.Audio509067.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bradador.bts.Audio509067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bradador.bts.Audio509067.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update the UI
		refreshPlayerUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {

			// Track info dialog
			case 2 :
				// Each section is hidden when its text is null or empty.
				if (showingTrackInfo && trackInfoView != null) {

					// Set title
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null
								&& trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					// Artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					// Album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null
							&& trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					// Year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null
							&& trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					// SHOUTcast info
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					// Description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Restore the scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the restored text has been
								// laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3 :
				final AudioItem item = trackInfoItem;
				if (item != null) {

					// Check to see if is a stream or not
					if (item.type.isLiveStream()) {

						// Fetch track info for stream
						if (isNewBadHtml(item.uri)) {
							// Streams are queried over the network unless the URI equals
							// lastBadHtml. In that case the configured info is shown instead.
							trackInfoItem = item;
							UrlInfoTask task = new UrlInfoTask(new Audio509067PlaylistCallback(this, item));
							trackInfoTask = task;
							task.execute(new String[] {
								item.uri
							});
							// Returning here keeps the progress dialog up until showTrackInfo
							// removes it.
							return;
						}

						// Use configured track info
						showTrackInfo(item, StreamInfo.empty());
						return;
					}
					trackInfoItem = item;
					InfoCallback listener = new Audio509067InfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {

							// Get the file descriptor
							String fileName = item.uri;
							String asset_folder = (playlist != null) ? playlist.folder : null;
							// E.g. folder "tracks" and file "a.mp3" open "tracks/a.mp3". A null or
							// empty folder opens the file name alone.
							String path = asset_folder != null && !"".equals(asset_folder)
									? asset_folder + "/" + fileName
									: fileName;
							task.execute(new AssetFileDescriptor[] {
								getAssets().openFd(path)
							});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							// If the asset cannot be opened, the configured info is shown instead,
							// posted to the handler like the other results.
							trackInfoTask = null;
							trackInfoItem = null;

							// Use configured track info
							if (handler != null) {
								handler.post(new Audio509067TrackInfoRunnable(this, item));
							}
							return;
						}
					}
					// Anything that is neither a stream nor an asset goes to StreamInfoTask with
					// its URI.
					StreamInfoTask task = new StreamInfoTask(listener);
					trackInfoTask = task;
					task.execute(new String[] {
						item.uri
					});
					return;
				}
				if (handler != null) {
					// With no item there is nothing to fetch. Removal and a toast are posted so
					// they happen after this show call completes.
					handler.post(new Audio509067ErrorToast(this));
				}
				break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Call the superclass
		super.onSaveInstanceState(outState);

		// Keys must match those read in onCreate.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		// Track info management
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the dialog is showing. Otherwise the restored
		// default of 0 applies.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Progress item management
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Track status
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code used in ensureWriteSettingsThenSet. The result code is not used; the
		// permission is checked directly.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Continues with the storage check for the stored action and position.
				if (permissionRequestCode != -1
						&& permissionRequestType != -1) {
					// Permission granted to write settings
					ensureStoragePermissionThenSet(permissionRequestCode,
							permissionRequestType);
				}
			} else {
				// Permission not granted to write settings
				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int id, String permissions[], int[] grantResults) {
		switch (id) {
			// Request codes are the action group ids. The track position was stored in
			// permissionRequestType.
			case RINGTONE_ACTION_ID :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_ACTION_ID :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_ACTION_ID :
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(permissionRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default :
				super.onRequestPermissionsResult(id, permissions, grantResults);
				break;
		}
		// Cleared on every path, whether granted or not.
		permissionRequestCode = -1;
		permissionRequestType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are reloaded on return. EXPANDED expands again and SAVED loads
		// with a one-day max age; any other status leaves the list as it is.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio509067_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(TRACK_INFO_CACHE_MILLISECONDS);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistPosition();

		// Reset retained instance flag
		retainingInstance = false;
	}

	private void savePlaylistPosition() {
		if (layoutManager != null) {

			// Capture the list index
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1, meaning no row is fully visible, is stored as 0.
			if (listIndex == -1) {
				listIndex = 0;
			}
			// Activity-private preferences. refreshPlaylistView reads listIndex back from here.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor e = preferences.edit();
				if (e != null) {
					e.putInt("listIndex", listIndex);
					if (playlist != null) {
						e.putString("playerState", playlist.playerState.name());
						e.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless the manager is busy with it
		if (playlistExpandable && !Audio509067_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Stop synchronizing the playlist with the cache database
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Stop blinking; onServiceConnected starts it again if still paused
		stopTimeBlink();

		// Disconnect from the audio service
		if (serviceBound || serviceBinding) {
			// Pairs with the bind in onStart.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear view references
		trackTitleView = null;
		// With seekBar null, the progressUpdater stops at its next run.
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		// Call the parent
		super.onDestroy();
	}

	private void startRefreshProgress() {

		// Start the progress indicator if the action bar item is available
		boolean pending;
		// Without the menu item the request is kept as pending. onCreateOptionsMenu starts it once
		// the item exists.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			pending = false;
		} else {
			pending = true;
		}
		progressPending = pending;
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands our list to the service and starts its current index, or index 0
					// without a list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					// Start new track intent
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());

					// Pass the index of the track to play
					intent.putExtra(TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(PLAYER_TYPE, 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Pause audio
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				// Stop audio
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Go to previous
				if (isCurrentPlaylistActive()) {
					// The service steps only the list that is playing. Otherwise just our list's
					// index moves and nothing plays.
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				} else {
					// Step back to the previous track
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Go to next
				if (isCurrentPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				} else {
					// Advance to the next track
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle through repeat options
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch (repeatMode) {
					case OFF :
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK :
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS :
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default :
						break;
				}
			}
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused, so a new message replaces the text on screen instead of
			// queueing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void expandPlaylist() {
		// Start the expand command
		Intent expandIntent = new Intent(
				"com.bradador.bts.Audio509067.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Audio509067_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.path = PLAYLIST_FOLDER;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The manager reads this template from the static slot, so it is set before the service
		// starts.
		Audio509067_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra(
				"com.bradador.bts.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio509067_track_files);
		expandIntent.putExtra(
				"com.bradador.bts.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio509067_track_titles);
		expandIntent.putExtra(
				"com.bradador.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio509067_track_descriptions);
		expandIntent.putExtra(
				"com.bradador.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio509067_track_types);
		expandIntent.putExtra(
				"com.bradador.bts.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		// Asks the manager to save the expanded list under PLAYLIST_FILENAME.
		expandIntent.putExtra(
				"com.bradador.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshProgress();
	}

	private void loadPlaylist(long ttl) {
		// Start the load command
		Intent loadIntent =
				new Intent(
						"com.bradador.bts.Audio509067.PlaylistManager.action.LOAD",
						null,
						this,
						Audio509067_PlaylistManager.class);
		loadIntent.putExtra(
				"com.bradador.bts.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		// ttl is the maximum age, in milliseconds, that the manager accepts for the saved file.
		loadIntent.putExtra(
				"com.bradador.bts.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
		startService(loadIntent);
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// The adapter is created once. Later calls only swap in the current list.
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio509067));
		} else {
			PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Start at the last location if possible
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {

			// A requested track plays only if the service is stopped or paused on another list, so
			// a list that is already playing is not restarted. The request is consumed either way.
			if (autoPlayTrack >= 0) {

				// Do we have the same list?
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

				// Start if stopped, or paused on another list
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}

				// Do we have the same list?
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

				// Start if stopped, or paused on another list
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(0);
				}
			}

			// Reset mode
			autoPlayFirst = false;
		}
	}

	private void refreshPlayerUi() {

		// Get reference to UI
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// The seek bar is looked up on every call because onStop clears it.
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistActive()) {

				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The bar's range is the track duration, in the same units as
					// getCurrentPosition.
					seekBar.setMax(audioService.getDuration());

					// Don't clobber previous status message
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						// The now-playing text replaces the title only when no view is cached yet,
						// or the title is empty or shows no_track. This keeps error and status
						// messages.
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Set our seek bar listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Seek only when the user moved the bar
						if (fromUser && audioService != null) {
							// Dragging updates the time text for any list, but seeks only the list
							// that is playing.
							if (isCurrentPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// Disable the seek bar
			seekBar.setEnabled(false);
			// Without our list in the service, every control is reset to the no-track state.
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);

			// There is no track
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopTimeBlink();

			// Update adapter status
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return AUDIO_SERVICE_TYPE;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio509067_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return Audio509067.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Matches each playlist item's cache entry to the files on disk and to the player, off the UI
	 * thread. Returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute, because doInBackground dereferences it without a check.
		 */
		Audio509067 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

			Playlist currentPlaylist = activity.playlist;
			boolean syncChange = false;

			if (currentPlaylist != null && activity.cacheService != null) {

				boolean cachingEnabled = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isDownloadAllowed();

				if (activity.audioService != null) {

					// Is this list set in the service?
					boolean isCurrentList = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = isCurrentList
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					// Match the cache state of every item to the files and the player
					int count = activity.playlist.size();
					syncChange = false;
					// isCancelled is checked per item, so cancelling in onStop ends the loop
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String from_uri = item.uri;
							boolean isCurrentTrack = item.matches(currentTrack);
							if (activity.cacheService.hasItem(from_uri)) {

								CacheItem cacheItem = activity.cacheService.getItem(from_uri);

								if (cacheItem.cached) {
									// A flag survives only while caching is enabled and its file
									// exists.
									if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(from_uri, false);
										syncChange = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded item gains the flag when its file is present.
									// Otherwise it falls back to NONE.
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(from_uri, true);
									} else {
										activity.cacheService
												.setItemStatus(from_uri, CacheItem.CacheState.NONE);
									}
									syncChange = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								if (autoDownload
										&& cacheState == CacheItem.CacheState.QUEUED) {

									// Download a queued item
									if (item.isCacheable()
											&& !item.type.isLiveStream()) {
										// Queued items are fetched only with auto-download on, and
										// never for streams or non-cacheable items.
										activity.cacheService
												.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!isCurrentList || !isCurrentTrack)) {

									// Only the current track can be playing
									activity.cacheService.setItemStatus(from_uri,
											CacheItem.CacheState.STOPPED);
									syncChange = true;
								}
							}

							// Reset the play state of the current track
							if (isCurrentList && isCurrentTrack) {
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										// A stopped current track keeps its stored state.
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(from_uri, playState);
								syncChange = true;
							}
						}
					}
				} else {

					// Match the cache state of every item to the files
					int count = activity.playlist.size();
					syncChange = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String from_uri = item.uri;
							if (activity.cacheService.hasItem(from_uri)) {

								CacheItem cacheItem = activity.cacheService.getItem(from_uri);

								if (cacheItem.cached) {
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(from_uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(from_uri, true);
									} else {
										activity.cacheService
												.setItemStatus(from_uri, CacheItem.CacheState.NONE);
									}
								}
								syncChange = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(syncChange);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread. The list is redrawn only for a finished run that changed
			// something.
			Boolean batchChange = (Boolean) result;

			// Update the adapter
			if (!isCancelled() && batchChange && activity.recyclerView != null) {
				RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
