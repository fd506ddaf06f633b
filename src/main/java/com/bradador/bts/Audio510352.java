package com.bradador.bts;

import android.Manifest;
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

public class Audio510352 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Last text passed to setTrackTitleText, recorded even when the title view cannot be found. It
	 * is saved in the instance bundle as StatusText, and refreshPlayerUi and the Stopped handling
	 * compare it with the no_track string to decide whether the title may be replaced or blanked.
	 */
	private String currentStatusText;
	
	/**
	 * Overwritten from PodcastPreferences at every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceStartRequested marks that
	 * bindService was already called and the connection is still pending. onStart and playTrackAt
	 * check them so they do not bind twice, and onStop unbinds when either is set and then clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	
	/**
	 * Shared by every instance; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;
	
	/**
	 * Each flag gates both the context menu entry added in onCreateItemContextMenu and its
	 * handling in onContextItemSelected; the ringtone entry also needs hasTelephony to be true.
	 */
	private boolean ringtoneMenuEnabled = true;
 	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share action is kept and pinned or
	 * removed.
	 */
	private boolean shareActionEnabled = true;
	/**
	 * Phase of the paused-time blink: the timer runnable shows the current time when this is true
	 * and hides it when false, then flips it for the next tick.
	 */
	private boolean blinkVisible = false;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;
	private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private PlaylistLoader cacheConnectionBinder;
	private boolean cacheBound;
	private View trackInfoView;

	/**
	 * PLAYLIST_STATE_PREF, CURRENT_TRACK_INDEX_PREF and LIST_INDEX_POS_PREF go to the activity's
	 * own getPreferences file in savePlaylistState, while the repeat and shuffle keys go to the
	 * shared file from getAudioPreferences. The strings are the stored keys, so changing one loses
	 * the values saved under it.
	 */
	private static final String PLAYLIST_STATE_PREF = "playerState";
	private static final String CURRENT_TRACK_INDEX_PREF = "currentTrack";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
	private static final String LIST_INDEX_POS_PREF = "listIndex";
	
	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
	 * progress dialog starts an info lookup and the track info dialog shows its result.
	 */
	private static final int AUDIO_DIALOG_TRACK_INFO = 2;
	private static final int AUDIO_DIALOG_PROGRESS = 3;
	
	/**
	 * Created during construction on the activity's main thread, so runnables posted to it run
	 * there after the current callback returns; onPrepareDialog and showShoutcastInfo post their
	 * dialog changes through it.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Track info dialog state. The six strings are what onPrepareDialog shows; they, the flag and
	 * the scroll offset are written in onSaveInstanceState and read back in onCreate, so a
	 * recreated activity can refill the dialog at the same scroll position.
	 */
	boolean showingTrackInfo = false;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being looked up and the task doing the lookup. They are cleared by
	 * prepareTrackInfo, showShoutcastInfo, a cancelled progress dialog or onDestroy;
	 * pendingInfoItem is also put in the bundle, so onCreate can tell that a lookup was
	 * interrupted.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask pendingInfoTask;
	/**
	 * Uri remembered by hasNewHtml checks: a live stream whose uri equals this value gets no URL
	 * lookup. volatile makes a write from any thread visible to the main thread.
	 */
	volatile String lastBadHtml;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True when the resource arrays mark the playlist as expandable. It selects between building
	 * the playlist in onCreate and loading or expanding it through the playlist manager, and it
	 * decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, onServiceConnected or refreshPlaylistView starts track 0 and then clears the
	 * flag, so the request runs at most once.
	 */
	private boolean pendingAutoRefresh;
	/**
	 * Set while a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retainingInstance;
	
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu keeps the refresh action.
	 * refreshPending records a spinner request made before the menu existed, and it is saved in
	 * the bundle so a rotation during expansion keeps the spinner going.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshPending;
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Whether the options menu keeps the refresh item; it becomes true only for expandable
	 * playlists and survives recreation through the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. The first of
	 * onServiceConnected or refreshPlaylistView that can act on it resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * 0xDFffffff is white with alpha 0xDF. applyThemeColors replaces both colours from the toolbar
	 * swatch or theme.
	 */
	private int accentColor = 0xDFffffff;
	private int iconColor = 0xDFffffff;
	/**
	 * -1 is the same int as 0xffffffff, so onCreate always fills this from
	 * AppUtils.getAppNameResId; the share code later passes it to AppUtils.getAppName.
	 */
	int themeColor = -1;
	private Playlist playlist;
	private CacheSyncTask cacheTask;
	/**
	 * The sound type (a context menu group id) and the track index that wait for a permission
	 * answer, -1 for none. They are cleared after each answer, refusal or dialog cancel, so a late
	 * callback finds nothing pending.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionTrack = -1;
	
	/**
	 * The runnable toggles the current time view each time BlinkTimer invokes it. A Paused state
	 * starts the timer, and stopTimeBlinking stops it and leaves the time visible.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(
			new Runnable()
			{
				@Override
				public void run()
				{
					// setCurrentTimeText looks this view up lazily, so ticks that come before the
					// first time update change nothing.
					if (null != currentTimeView)
					{
						currentTimeView.setVisibility
							(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						
						blinkVisible = !blinkVisible;
					}
				}
			 });

	/**
	 * One Toast is reused by showToast, so quick mode toggles replace the shown message instead of
	 * queueing new ones.
	 */
	private Toast toast = null;
	private int toolbarColor;
	
	/**
	 * Registered in onStart for the audio service's five broadcasts; it updates the title, seek
	 * bar, time and play/pause buttons. Every broadcast is dropped unless the service is playing
	 * this screen's playlist, so playback started from another playlist never changes these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;
			
			if ("com.bradador.bts.broadcast.STATE_CHANGED".equals(action))
			{
				String playState = intent.
						getStringExtra("com.bradador.bts.extra.STATE");
				
				intent.getIntExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
				
				// valueOf throws IllegalArgumentException for a name the enum lacks and
				// NullPointerException when the STATE extra is missing.
				AudioService.PlayerState state = AudioService.PlayerState.
						valueOf(playState);
				
				switch (state)
				{
					// A new track is loading: show its title and the pause button, and reset
					// progress and time to zero because the previous track's position no longer
					// applies.
					case Preparing:
					{
						if (null != audioService)
						{
							setTrackTitleText(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);

						stopTimeBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						break;						
					}
					
					case Stopped:
					{
						// onStop sets the seekBar field to null, so it is looked up again here
						// before being reset.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(
									R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						stopTimeBlinking();
						// Keep an existing no-track message
						if (currentStatusText != null &&
							!currentStatusText.equals
							(getString(R.string.no_track)))
						{
							setTrackTitleText("");
						}
						
						break;
					}
					
					case Playing :
					{
						// refreshPlayerUi reads duration and position from the service and reposts
						// progressUpdater, which keeps the seek bar moving while the service
						// plays.
						refreshPlayerUi();
						updatePlayPauseButtons(true);

						stopTimeBlinking();
						break;
					}
					
					case Paused:
					{
						// Paused shows the play button and blinks the current time; the next
						// Preparing, Stopped or Playing broadcast ends the blink through
						// stopTimeBlinking.
						updatePlayPauseButtons(false);
						if (timeBlinker != null)
						{
							timeBlinker.start();
						}
						
						break;
					}
					
					default:
						break;
				}
				
				// recyclerView is set in onCreate and never cleared, so only the adapter is
				// checked before every row is redrawn after the state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.bradador.bts.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The extra defaults to 0 when it is missing; the seek bar max was set from
					// getDuration, so position and max use the service's units.
					int position = intent.getIntExtra("com.bradador.bts.extra.SEEK_POSITION", 0); 
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.bradador.bts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra(
								"com.bradador.bts.extra.NOW_PLAYING_TEXT");
				// Missing or empty text is shown as the no_track string.
				if (null == text || 0 == text.length())
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (null != audioService &&
						audioService.getState() ==
						AudioService.PlayerState.Stopped)
					{
						// Keep an existing no-track message
						if (currentStatusText != null &&
							!currentStatusText.equals
									(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}
				
				setTrackTitleText(text);
			}
			else if ("com.bradador.bts.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.bradador.bts.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.
					getStringExtra("com.bradador.bts.extra.ERROR_MESSAGE");
				
				// An error broadcast without a message leaves the title unchanged.
				if (null != errorMessage)
				{
					setTrackTitleText(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Handles the playlist manager's answers to LOAD, EXPAND and SAVE. A loaded or expanded
	 * playlist replaces the field, gets the saved repeat and shuffle modes, is synced with the
	 * service's position and shown; a failed load falls back to a full expansion from the resource
	 * arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.bradador.bts.Audio510352.PlaylistManager.broadcast.PLAYLIST_LOADED".
					equals(action))
			{
				// Computed before the field is replaced: true when the service has no playlist or
				// holds the one this screen showed, so the service should take the new copy.
				boolean playing = (null != audioService &&
					(null == audioService.getPlaylist() ||
					audioService.getPlaylist().isSamePlaylist(
							playlist)));
				
				Playlist.RepeatMode repeatMode =
						getSavedRepeatMode();
				
				Playlist.ShuffleMode shuffleMode =
						getSavedShuffleMode();
				
				Playlist loadedPlaylist =
						Audio510352_PlaylistManager.getCurrentPlaylist();
				
				if (null != loadedPlaylist)
				{
					// The modes come from preferences rather than from the loaded file, so the
					// last toggle made on this screen is kept.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Syncing first puts the index taken from the service's playlist in place
					// before the adapter receives the new list.
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					
					// Writes the loaded list back through the manager, now carrying the synced
					// index and the saved modes.
					savePlaylist();
					
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					refreshPlayerUi();
					
					// refreshPlayerUi does not start the blink, so a paused service has it
					// restarted here after the swap.
					if (null != audioService &&
						isPlayingCurrentPlaylist() &&
						AudioService.PlayerState.Paused ==
								audioService.getState())
					{
						if (null != timeBlinker)
						{
							timeBlinker.start();
						}
					}
				}
			}
			else
				if ("com.bradador.bts.Audio510352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
						equals(action))
			{
				// No usable cached file: expand from the resource arrays instead, which also
				// starts the refresh spinner.
				expandPlaylist();
			}
			else if ("com.bradador.bts.Audio510352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
					equals(action))
			{
				// Same swap as PLAYLIST_LOADED, except that there is no savePlaylist call
				// (expandPlaylist asked the manager to save after expanding) and no
				// refreshPlayerUi call. The spinner stops even when no playlist came back.
				boolean playing = (null != audioService &&
					(null == audioService.getPlaylist() ||
					audioService.getPlaylist().isSamePlaylist(
							playlist)));
				
				Playlist.RepeatMode repeatMode =
						getSavedRepeatMode();
				
				Playlist.ShuffleMode shuffleMode =
						getSavedShuffleMode();
				
				Playlist loadedPlaylist =
						Audio510352_PlaylistManager.getCurrentPlaylist();
				
				if (null != loadedPlaylist)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				stopRefreshAnimation();
			}
			else
				if ("com.bradador.bts.Audio510352.PlaylistManager.broadcast.PLAYLIST_SAVED".
						equals(action))
			{
			}
			else
				if ("com.bradador.bts.Audio510352.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// STATUS names a PlaylistStatus constant, and valueOf throws for any other name.
				// Only an expansion error has a visible effect here: it stops the spinner.
				String error = intent.
					getStringExtra("com.bradador.bts.PlaylistManager.extra.STATUS");
				
				if (null != error)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(
						error);
					
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();

							break;
						}

						case ERROR_LOADING:
						{
							break;
						}

						case ERROR_SAVING:
						{
							break;
						}
						
						default:
							break;
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.bradador.bts.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else
			if ("com.bradador.bts.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Background pass that matches each playlist item's cache record against the files on disk and
	 * against the service's current track, then redraws the list when any record changed.
	 * doInBackground reads the activity's playlist and service fields from the worker thread, so
	 * it sees whatever they hold when each read happens.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio510352 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) 
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			
			// Without a playlist or a bound cache service there is nothing to compare, and the
			// pass reports no change.
			if (null == currentPlaylist ||
				null == activity.audioCacheService)
			{
				if (null != activity.playlist)
				{
					AudioCacheService audioCacheService =
							activity.audioCacheService;
				}
				
				return new Boolean(changed);
			}
			
			// The storage and download settings are read once for the whole pass.
			boolean cacheEnabled = CacheSettings.isStorageAvailable();
			boolean autoDownload = CacheSettings.isDownloadAllowed();
			
			if (null != activity.audioService)
			{
				// playing means the service holds this playlist. Only then is the service's
				// current item used for matching; otherwise each item is matched against
				// AudioItem.empty().
				boolean playing = activity.playlist.isSamePlaylist(
						activity.audioService.getPlaylist());
				
				AudioItem currentItem = playing ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty();
				
				int count = activity.playlist.size();
				for (int i = 0; i < count; i++)
				{
					if (isCancelled()) break;
					
					AudioItem audioItem = activity.playlist.getItem(i);
					if (null == audioItem) continue;
					
					String key = audioItem.uri;
					
					boolean currentTrack = audioItem.matches(currentItem);
							
					if (activity.audioCacheService.hasItem(key))
					{
						CacheItem cacheItem = activity.audioCacheService.
								getItem(key);

						// A record flagged as cached loses the flag when storage is off or its
						// file is gone. A finished download that is not flagged yet becomes cached
						// if its file exists, otherwise its state drops to NONE. Example:
						// DOWNLOADED, file present, storage on gives setItemFlag true and changed
						// true.
						if (cacheItem.cached)
						{
							if (!(cacheEnabled &&
								activity.cacheFileExists(cacheItem.fileName)))
							{
								activity.audioCacheService.setItemFlag(key, false);
								changed = true;
							}
						}
						else if (cacheItem.state ==
								CacheItem.CacheState.DOWNLOADED)
						{
							if (cacheEnabled &&
								activity.cacheFileExists(cacheItem.fileName))
							{
								activity.audioCacheService.setItemFlag(key, true);
							}
							else
							{
								activity.audioCacheService.setItemStatus(key,
									CacheItem.CacheState.NONE);
							}
							
							changed = true;
						}
						
						CacheItem.CacheState cacheState =
								cacheItem.state;
						
						// With auto download on, a QUEUED item that is cacheable and not a live
						// stream is handed to downloadFile, which does not count as a change. A
						// PLAYING or STREAMING record on any track other than the service's
						// current one is reset to STOPPED.
						if (autoDownload &&
							CacheItem.CacheState.QUEUED ==
								cacheState)
						{
							if (audioItem.isCacheable() &&
								!audioItem.type.isLiveStream())
							{
								activity.audioCacheService.downloadFile(
										audioItem.uri);
							}
						}
						else if (CacheItem.CacheState.PLAYING == cacheState ||
							CacheItem.CacheState.STREAMING == cacheState)
						{
							if (!(playing && currentTrack))
							{
								activity.audioCacheService.setItemStatus(key,
										CacheItem.CacheState.STOPPED);
								
								changed = true;
							}
						}
					}
					
					// The current track's state is then taken from the service: STREAMING or
					// PLAYING while it plays, PAUSED while it is paused, and a stopped service
					// leaves the state as it is. This runs whether or not the cache had a record
					// for the key.
					if (playing && currentTrack)
					{
						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming())
							{
								activity.audioCacheService.setItemStatus(key,
										CacheItem.CacheState.STREAMING);
							}
							else
							{
								activity.audioCacheService.setItemStatus(key,
										CacheItem.CacheState.PLAYING);
							}
							
							changed = true;
						}
						else if (activity.audioService.isPaused())
						{
							activity.audioCacheService.setItemStatus(key,
									CacheItem.CacheState.PAUSED);
							
							changed = true;
						}
					}
				}
			}
			else
			{
				// With no audio service, only the cached flag and DOWNLOADED records are
				// reconciled, using the same rules as above; continue skips records that already
				// agree with the disk, so they do not set changed.
				int count = activity.playlist.size();
				for (int i = 0; i < count; i++)
				{
					if (isCancelled()) break;
					
					AudioItem audioItem = activity.playlist.getItem(i);
					if (null == audioItem) continue;
					
					String key = audioItem.uri;
					
					if (activity.audioCacheService.hasItem(key))
					{
						CacheItem cacheItem = activity.audioCacheService.
								getItem(key);
						
						if (cacheItem.cached)
						{
							if (cacheEnabled &&
								activity.cacheFileExists(cacheItem.fileName))
							{
								continue;
							}
							
							activity.audioCacheService.setItemFlag(key, false);
						}
						else
						{
							if (cacheItem.state !=
									CacheItem.CacheState.DOWNLOADED)
							{
								continue;
							}
							
							if (cacheEnabled &&
								activity.cacheFileExists(cacheItem.fileName))
							{
								activity.audioCacheService.setItemFlag(key, true);
							}
							else
							{
								activity.audioCacheService.setItemStatus(key,
									CacheItem.CacheState.NONE);
							}
						}
						
						changed = true;
					}
				}
			}
			
			return new Boolean(changed);
		}			
		
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object param)
		{
			Boolean changed = (Boolean)param;
			if (!isCancelled() &&
				changed &&
				null != activity.recyclerView)
			{
				RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
				
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	@Override
	public final void onItemClick(int index)
	{
		// A negative index means the click had no position, so nothing plays.
		if (index < 0) return;
		
		playTrackAt(index);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Always returns "audio_event", since the name is the fixed "Audio" lowercased.
	 */
	private static String getAnalyticsEventName()
	{
		String name = "Audio";
		return name.toLowerCase() + "_event";
	}
	
	/**
	 * Makes index current in the activity's playlist, gives the playlist to the service, and
	 * starts the service with a play intent carrying TRACK_INDEX. Nothing is sent when the adapter
	 * has no item at index or no service is bound. While the connection is not up yet it binds
	 * with the same intent and onServiceConnected refreshes the controls; otherwise the controls
	 * are refreshed at once.
	 */
	private void playTrackAt(int index)
	{
		if (null != playlist) playlist.setCurrentIndex(index);
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		
		Object item = (null != adapter) ? adapter.getItem(index) : null;
		
		if (null != item && null != audioService)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent serviceIntent =
					new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			
			serviceIntent.putExtra(
					"com.bradador.bts.extra.TRACK_INDEX", index);
			
			startService(serviceIntent);
			
			// Clearing the cached view makes setTrackTitleText look it up again, and makes
			// refreshPlayerUi treat the title as unset so it shows the new now-playing text.
			trackTitleView = null;
 			
			if (!serviceBound)
			{
				serviceStartRequested = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}
	
	/**
	 * Each entry uses the action constant as its group id and the track index as its item id, and
	 * onContextItemSelected splits them apart again. Example: a long press on row 5 with sharing
	 * enabled adds an entry with group 4 and id 5. An invalid index or missing playlist adds no
	 * entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu,
						int index) 
	{
		if (null == playlist ||
			!playlist.isValidIndex(index))
		{
			return;
		}
		
		AudioItem item = playlist.getItem(index);
		
		if (null != item)
		{
			menu.setHeaderTitle(item.title);
			
			menu.add(6,
					 index,
					 0,
					 R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled)
		{
			// The ringtone entry appears only when hasTelephony is true, and that method counts a
			// missing TelephonyManager as having a phone.
			if (hasTelephony())
			{
				menu.add(1,
						 index,
						 0,
						 R.string.audio_context_menu_ringtone);
			}
		}
		
		if (notificationMenuEnabled)
		{
			menu.add(2,
					 index,
					 0,
					 R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled)
		{
			menu.add(3,
					 index,
					 0,
					 R.string.audio_context_menu_alarm_sound);
		}
		
		if (shareMenuEnabled)
		{
			menu.add(4,
					 index,
					 0,
				 	 R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * On connection the service either takes this screen's playlist, when it has none or an empty
	 * one, or, when it already holds the same playlist, its copy replaces the activity's so both
	 * share one index and state. A different non-empty playlist in the service is left alone.
	 * After that, a pending auto-play track, or track 0 for a pending refresh, is started.
	 */
	private ServiceConnection playerConnection =
			new ServiceConnection() 
	{
		@Override
		public final void onServiceConnected(ComponentName component,
							 				 IBinder binder) 
		{
			// Later steps check audioService for null before using it.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
	 			
			if (null != audioService &&
				isPlayingCurrentPlaylist() &&
				AudioService.PlayerState.Paused ==
						audioService.getState())
			{
				if (null != timeBlinker)
				{
					timeBlinker.start();
				}
			}

			if (null != playlist &&
				null != audioService)
			{
				Playlist audioServicePlaylist =
						audioService.getPlaylist();
	 			
				if (null == audioServicePlaylist ||
					0 == audioServicePlaylist.size())
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					
					audioService.setAutoResume(false);
				}
				else
				{
					if (playlist.isSamePlaylist(audioServicePlaylist))
					{
						// Sharing the service's instance makes index changes done by the service
						// appear in this list without copying.
						playlist = audioServicePlaylist;
						audioService.startPosition = 0;

						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
					
				// autoPlayTrack takes priority over pendingAutoRefresh, and both are cleared once
				// used, so a later reconnect does not restart playback.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoRefresh = false;
				}
				else if (pendingAutoRefresh)
				{
					playTrackAt(0);
					pendingAutoRefresh = false;
				}
			}
			
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) 
		{
			serviceBound = false;
		}
    };
    
	private ServiceConnection cacheConnection =
			new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName component,
											 IBinder binder)
		{
			// Once bound, the cache service is pointed at audio_cache.dat and then asked to
			// mergeAndDelete the file named after this screen.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio510352_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheConnectionBinder = null;
		}
	};
    
	/**
	 * Reads SHUFFLE_MODE_PREF, defaulting to SEQUENTIAL when the key is unset. Since Enum.valueOf
	 * never returns null, the fallbacks to the playlist, the service and SEQUENTIAL apply only
	 * when no preferences object comes back. A stored name that matches no constant makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getAudioPreferences();
		if (null != prefs)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_PREF,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
			
		if (null == shuffleMode)
		{
			if (null != playlist)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (null != audioService)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * True only when a service is bound and holds the same playlist as this screen, whatever its
	 * play state; the receivers, buttons and seek bar use it to ignore playback of other
	 * playlists.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (null != audioService &&
				null != playlist && 
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Same lookup as getSavedShuffleMode, using REPEAT_MODE_PREF with OFF as the default.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getAudioPreferences();
		if (null != prefs)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF,
					Playlist.RepeatMode.OFF.name()));
		}
			
		if (null == repeatMode)
		{
			if (null != playlist)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (null != audioService)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * A named file shared by everything that opens the same name, unlike getPreferences, which
	 * savePlaylistState uses for this activity alone.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.bradador.bts.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Updates the seek bar and time once, then reposts itself on the seek bar every 1000 ms while
	 * the service is playing. When playing stops the chain ends, and refreshPlayerUi starts a new
	 * one. A position of -1 means none and shows 0:00, and setProgress clamps -1 to 0.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			int position;
			
			if (null != audioService)
			{
				if (null != seekBar)
				{
					position =
							audioService.getCurrentPosition();
					
					if (-1 != position)
					{
						seekBar.setProgress(position);
						
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);							
					}
				}
			}
		}
	};
   	
	/**
	 * Sends LOAD to the playlist manager for Audio510352_playlist.json with maxAgeMillis as
	 * MAX_AGE_MILLISECS. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver while it is registered.
	 */
	private void loadPlaylistFromCache(long maxAgeMillis)
	{
		Intent startFromCacheIntent = new Intent(
			"com.bradador.bts.Audio510352.PlaylistManager.action.LOAD", null,
			Audio510352.this, Audio510352_PlaylistManager.class);
		
		startFromCacheIntent.putExtra(
			"com.bradador.bts.PlaylistManager.extra.FILENAME",
			"Audio510352_playlist.json");
		
		startFromCacheIntent.putExtra(
			"com.bradador.bts.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		
		startService(startFromCacheIntent);
	}
	
	/**
	 * Builds the controls, restores dialog and spinner state from the bundle, then gets the
	 * playlist: an expandable one is requested from the playlist manager and arrives later by
	 * broadcast, while a fixed one is built at once from the four resource arrays. If the manager
	 * is already busy loading, no new request is sent and only the expandable flag and the spinner
	 * are restored.
	 */
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		
		localBroadcastManager = LocalBroadcastManager.getInstance
				(this);

		setToolbarTitle(R.string.Audio510352_activity_title);
		
		ViewStub musicControlsStub =
				(ViewStub)findViewById(R.id.music_controls);
		
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			
			// inflate replaces the stub in the view tree, so the button lookups below find the
			// controls only after this call.
			View toReplace = musicControlsStub.inflate();
			if (toReplace == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		
		playButton = (ImageButton)findViewById(R.id.play);
		if (null != playButton)
		{
			playButton.setOnClickListener(this);
		}
		
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (null != pauseButton)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (null != prevButton)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (null != nextButton)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(
				R.id.indicator_shuffle);
		if (null != shuffleButton)
		{
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton)findViewById(
				R.id.indicator_repeat);
		if (null != repeatButton)
		{
			repeatButton.setOnClickListener(this);
		}
		
		// Later methods call recyclerView.getAdapter() without a null check, so the audio_main
		// layout must contain R.id.recycler.
		recyclerView =
				(RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// This local also turns true when a lookup was pending, which makes an expandable playlist
		// load from cache with max age 0; the field keeps only the saved dialog flag.
		boolean showingTrackInfo = false;
		if (themeColor == 0xffffffff)
		{
			themeColor = AppUtils.getAppNameResId(this);
		}
	
		if (bundle != null) 
		{
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			
			// Every key read here must match the name written in onSaveInstanceState.
			lastBadHtml = bundle.getString("LastBad7Html");
			
			pendingInfoItem = bundle.getParcelable("GettingTrackInfo");
			if (null != pendingInfoItem)
			{
				showingTrackInfo = true;
			}
			
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			
			currentStatusText = bundle.getString("StatusText");
			if (null != currentStatusText)
			{
				setTrackTitleText(currentStatusText);
			}

			refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
			
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// AutoPlayTrack is read only on a fresh start; a recreated activity has a bundle and skips
		// it, so a rotation does not restart the track.
		if ((null != intent) && (null == bundle))
		{
			autoPlayTrack =
				intent.getIntExtra(
					"AutoPlayTrack", -1);
			
			intent.getBooleanExtra(
				"fromNotification",
				false);
		}
		
		pendingAutoRefresh = false;

		// While the manager is busy, the broadcast it sends later delivers the playlist, so no
		// second request is made.
		if (!Audio510352_PlaylistManager.isBusyLoading(this))
		{
			this.playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Audio510352_track_types,
							R.array.Audio510352_track_files);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A pending or open info dialog asks for max age 0; otherwise the limit is
				// 24*60*60*1000 = 86,400,000 ms, one day.
				loadPlaylistFromCache(
						(showingTrackInfo || null != pendingInfoItem) ?
								0 :
								24 * 60 * 60 * 1000);
			}
			else
			{
				// Fixed playlist: built synchronously from the file, title, description and type
				// arrays with the saved modes, and shown right away.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.path = "Audio510352/playlist_949517_798737_510352";
				
				Playlist.PlaylistExpander tracks = expander.addTracks(this,
								R.array.Audio510352_track_files,
								R.array.Audio510352_track_titles,
								R.array.Audio510352_track_descriptions,
								R.array.Audio510352_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getSavedShuffleMode();
				tracks.repeatMode = getSavedRepeatMode();
				tracks.ownerClassName = getClass().getName();

				this.playlist = tracks.build();
				
				refreshPlaylistView();
			}
		}
		else
		{
			if (bundle == null)
			{
				this.playlistExpandable =
					Playlist.isExpandable(this,
						R.array.Audio510352_track_types,
						R.array.Audio510352_track_files);
				
				// Without a bundle needRefreshAction is recomputed from the arrays; with one it
				// keeps the value saved before recreation.
				needRefreshAction = playlistExpandable;
			}
			
			// Restores the spinner, or marks it pending until the options menu exists.
			if (Audio510352_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		this.setVolumeControlStream(
			AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager winMgr = (WindowManager)getSystemService(
				Context.WINDOW_SERVICE);
		
		Display display = winMgr.getDefaultDisplay();
		if (null != display)
		{
			lastRotation = display.getRotation();
		}
		
		// 0xffffffff is -1, which makes applyThemeColors take the accent from the toolbar theme
		// instead of a swatch.
		applyThemeColors(0xffffffff);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The saved row is what refreshPlaylistView scrolls back to the next time the list is
		// filled.
		savePlaylistState();
		
		clearRetainingInstance();
	}

	/**
	 * Stores the first fully visible row (0 when no row is fully visible), plus the playlist's
	 * player state name and current index, in the activity's own preferences; commit writes
	 * synchronously. Example: rows 3 to 9 fully visible store listIndex 3.
	 */
	private void savePlaylistState()
	{
		if (null == layoutManager)
		{
			return;
		}
		
		int position =
			layoutManager.findFirstCompletelyVisibleItemPosition();
		
		if (position == -1)
		{
			position = 0;
		}
		
		SharedPreferences prefs =
			getPreferences(Context.MODE_PRIVATE);
		
		if (null == prefs)
		{
			return;
		}

		SharedPreferences.Editor editor =
			prefs.edit();
		
		if (null == editor)
		{
			return;
		}
		
		editor.putInt(LIST_INDEX_POS_PREF,
			position);
		
		int trackIndex = -1;
		if (null != playlist)
		{
			editor.putString(PLAYLIST_STATE_PREF,
				playlist.playerState.name());
			
			trackIndex = playlist.getCurrentIndex();
			editor.putInt(CURRENT_TRACK_INDEX_PREF, trackIndex);
		}

		editor.commit();
	}
	
	private void clearRetainingInstance()
	{
		retainingInstance = false;
	}

	/**
	 * Every key written here is read back in onCreate. The track info scroll offset is taken fresh
	 * from the open dialog's scroll view and written only while the dialog is showing; otherwise
	 * onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		
		if (null != pendingInfoItem)
		{
			bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		
		bundle.putString("LastBad7Html", lastBadHtml);
		
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		bundle.putString("StatusText", currentStatusText);
	}
	
	/**
	 * Sets retainingInstance before the base class supplies the retained object.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; onPrepareDialog starts a URL lookup
	 * for a live stream only when this holds, and otherwise shows empty stream info at once.
	 */
	private boolean hasNewHtml(String html)
	{
		return null != html &&
				!html.equals(lastBadHtml);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code is the context menu group that asked, because ensureStoragePermission
		// passes its type, so each grant resumes that sound type for the remembered track. Other
		// codes go to the base class. The pending pair is cleared whatever the outcome.
		switch (requestCode)
		{
			case Audio510352.AUDIO_CONTEXT_MENU_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingPermissionTrack,
							RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			}

			case Audio510352.AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingPermissionTrack,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
			}
	
			case Audio510352.AUDIO_CONTEXT_MENU_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingPermissionTrack,
							RingtoneManager.TYPE_ALARM);
				}
				
				break;
			}
			
			default:
			{
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
				break;
			}
		}
		
		pendingPermissionGroup = -1;
		pendingPermissionTrack = -1;
	}
	
	/**
	 * Remembers type and index, then, if storage write permission is missing, asks for it (after
	 * an explanation dialog when the system says one is due) and returns, leaving
	 * onRequestPermissionsResult to finish. When permission is already held, the sound is set at
	 * once and the pending pair is cleared.
	 */
	private void ensureStoragePermission(int type, int index)
	{
		pendingPermissionGroup = type;
		pendingPermissionTrack = index;
		
		if (ContextCompat.checkSelfPermission
			(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat
				.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog,
							int whichButton)
						{
							switch (whichButton)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// The request code is pendingPermissionGroup, which still
									// equals type unless something cleared it before the click.
									ActivityCompat.requestPermissions(Audio510352.this,
										new String[]
											{
												Manifest.permission.WRITE_EXTERNAL_STORAGE
											}, pendingPermissionGroup);
									
									break;
									
								}
								
								case DialogInterface.BUTTON_NEGATIVE:
								{
									pendingPermissionGroup = -1;
									pendingPermissionTrack = -1;

									break;
								}
								
								default:
								{
									pendingPermissionGroup = -1;
									pendingPermissionTrack = -1;

									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionGroup = -1;
							pendingPermissionTrack = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
			
			return;
		}
		
		switch (type)
		{
			case AUDIO_CONTEXT_MENU_RINGTONE:
			{
				setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
				
				break;
			}
		
			case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND:
			{
				setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
				
				break;
			}
		
			case AUDIO_CONTEXT_MENU_ALARM_SOUND:
			{
				setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
				
				break;
			}
			
			default:
				break;
		}
		
		pendingPermissionGroup = -1;
		pendingPermissionTrack = -1;
	}
	
	/**
	 * Both buttons share clickListener, which tells them apart by whichButton; cancelListener
	 * covers back press and touches outside the dialog.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected void setContentView()
	{
		// Supplies audio_main as this screen's layout.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onStart()
	{
		// Binds the audio service once per start, and the connection callback does the rest; then
		// registers the three receivers, each only if it is not registered yet. onStop undoes
		// both. refreshPlayerUi then draws whatever state is already known.
		super.onStart();

		playerType =
				PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceStartRequested)
		{
			serviceStartRequested = true;
			
			Intent intent = new Intent(
					"com.bradador.bts.audio.action.START", null, this,
					AudioService.class);
			
			intent.putExtra("com.bradador.bts.extra.PLAYER_TYPE",
					0);
			
			bindService(intent, playerConnection,
					Context.BIND_AUTO_CREATE);
 		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.bradador.bts.broadcast.STATE_CHANGED");
			
			filter.addAction(
					"com.bradador.bts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			
			filter.addAction(
					"com.bradador.bts.broadcast.POSITION_CHANGED");
			
			filter.addAction(
					"com.bradador.bts.broadcast.TRACK_CHANGED");
			
			filter.addAction(
					"com.bradador.bts.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver,
					filter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.bradador.bts.SetRingtoneService.RINGTONE_SET");
			
			filter.addAction(
					"com.bradador.bts.SetRingtoneService.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
					filter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.bradador.bts.Audio510352.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter.addAction(
				"com.bradador.bts.Audio510352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			
			filter.addAction(
				"com.bradador.bts.Audio510352.PlaylistManager.broadcast.PLAYLIST_SAVED");
			
			filter.addAction(
				"com.bradador.bts.Audio510352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			
			filter.addAction(
				"com.bradador.bts.Audio510352.PlaylistManager.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
					filter);
			}
		}
		
		refreshPlayerUi();
	}
	
	/**
	 * Looks the seek bar up on every call, since onStop drops it. When the service plays this
	 * playlist, max, position, times and title come from the service, the seek listener is
	 * installed and progressUpdater restarts if playing. Otherwise the seek bar is disabled, both
	 * times read 0:00, the title shows no_track and the blink stops.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null &&
				isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					
					// The title is replaced only when no title view is cached, no text has been
					// set, or it shows no_track, so an error message already shown stays.
					if (trackTitleView == null ||
						currentStatusText == null ||
						currentStatusText.equals(getString(R.string.no_track)))
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}
					
					int position = audioService.getCurrentPosition();
					String timeString;
					
					// -1 from getCurrentPosition or getDuration is shown as 0:00 rather than
					// formatted.
					if (position == -1)
					{
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					else
					{
						seekBar.setProgress(position);
						timeString = TimeFormatter.format(position);
					}
					
					setCurrentTimeText(timeString);
					
					int total = audioService.getDuration();
					timeString = (total == -1) ?
						"0:00" :
						TimeFormatter.format(total);
					
					setTotalTimeText(timeString);
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
					seekBar.setProgress(0);
				
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public final void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) 
						{
							// Only touches by the user seek. The updater's setProgress calls
							// arrive with fromUser false, so they never loop back into seekTo.
							if (fromUser && null != audioService)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}
								
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}

						@Override
						public final void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public final void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitleText(getString(R.string.no_track));
				
				stopTimeBlinking();
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Does nothing before currentTimeView is first looked up; otherwise stops the timer and leaves
	 * the time visible whatever phase the blink was in.
	 */
	void stopTimeBlinking()
	{
		if (null != timeBlinker &&
			null != currentTimeView)
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The track info fields were filled by a lookup, so the dialog shows them from the top.
	 */
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}
	
	/**
	 * The track info dialog is about to show, so the lookup is over.
	 */
	void prepareTrackInfo()
	{
		pendingInfoTask = null;
		pendingInfoItem = null;
	}
	
	/**
	 * Creates the adapter on the first call and afterwards swaps the playlist into it, scrolls to
	 * the row saved by savePlaylistState, then plays a pending auto-play track, or track 0 for a
	 * pending refresh. Playback starts only when the service is stopped, or paused on a different
	 * playlist, so a playing track or this playlist's paused track is never interrupted. Without a
	 * service nothing is consumed, which leaves the request to onServiceConnected.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio510352));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt(LIST_INDEX_POS_PREF, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
		
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && !samePlaylist)
				{
					playTrackAt(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			}
			else
			{
				if (!pendingAutoRefresh)
				{
					return;
				}
				
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && !samePlaylist)
				{
					playTrackAt(0);
				}
			}
			
			pendingAutoRefresh = false;
		}
	}
	
	// Takes over the loaded playlist's position and state from the service's playlist
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		if (audioService == null || loadedPlaylist == null)
		{
			return;
		}
		
		Playlist activePlaylist =
			audioService.getPlaylist();
		
		// Only when the service already holds a playlist. A different playlist returns early; the
		// same but not identical one has its current item's index carried into the loaded copy.
		// Example: the service is at index 4 and that item still matches, so the loaded copy gets
		// 4; if the item moved, indexOf and then indexOfUri find it, and -1 is rejected by
		// isValidIndex.
		if (null != activePlaylist)
		{
			Playlist.prepare();
			
			if (!activePlaylist.isIdentical(playlist))
			{
				if (!activePlaylist.isSamePlaylist(loadedPlaylist))
				{
					return;
				}
				
				int index =
						activePlaylist.getCurrentIndex();
				
				if (-1 == index ||
					!AudioItem.areSame
						(activePlaylist.getItem(index),
						 audioService.getCurrentItem()))
				{
					AudioItem currentItem =
						audioService.getCurrentItem();
					
					if (null != currentItem)
					{
						index = loadedPlaylist.indexOf(currentItem);
						if (-1 == index)
						{
							index = loadedPlaylist.indexOfUri
								(currentItem.uri);
						}
					}
					else
					{
						index = -1;
					}
				}
				 
				if (loadedPlaylist.isValidIndex(index))
				{
					loadedPlaylist.setCurrentIndex(index);
				}
			}
			
			loadedPlaylist.playerState =
				audioService.getState();
		}
		
		// Reached when the service had no playlist or held the same one; in both cases the loaded
		// copy becomes the service's list.
		audioService.setPlaylist(loadedPlaylist);
		audioService.startPosition = 0;
	}
	
	/**
	 * False without a cache service or with a null or empty name; otherwise checks whether the
	 * file exists at the path the service builds for that name.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null &&
				fileName != null &&
				fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
	 * telephony for a ringtone. Each failure shows a toast and stops. Passing all of them hands
	 * the item, the folder and the RingtoneManager type to SetRingtoneService, whose result
	 * broadcasts reach SetRingtoneReceiver.
	 */
	private void setRingtoneOrSound(int index, int type)
	{
		String state = Environment.getExternalStorageState();
		
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, getString(
				R.string.unable_to_set_no_external_storage,
				getSoundTypeLabel(type)),
				Toast.LENGTH_LONG).show();

			return;
		}
		
		if (null == playlist)
		{
			Toast.makeText(this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
			
			return;
		}
		
		AudioItem item = playlist.isValidIndex(index) ?
				playlist.getItem(index) : null;
		
		if (null == item)
		{
			Toast.makeText(this,
				R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
			
			return;
		}
		
		if (item.type.isLiveStream())
		{
			Toast.makeText(this, getString(
				R.string.unable_to_set_live_stream,
				getSoundTypeLabel(type)),
				Toast.LENGTH_LONG).show();
			
			return;
		}
		
		if (!hasTelephony() &&
			RingtoneManager.TYPE_RINGTONE == type)
		{
			Toast.makeText(this,
				R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG).show();
			
			return;
		}
		
		Intent ringtoneServiceIntent = new Intent(
				Audio510352.this, SetRingtoneService.class);
		
		ringtoneServiceIntent.putExtra(
			"com.bradador.bts.SetRingtoneService.AUDIO_ITEM", item);
	 		
		ringtoneServiceIntent.putExtra(
			"com.bradador.bts.SetRingtoneService.AUDIO_FOLDER",
			playlist.folder);
    		
		ringtoneServiceIntent.putExtra(
			"com.bradador.bts.SetRingtoneService.RINGTONE_TYPE", type);
    		
		startService(ringtoneServiceIntent);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		AudioItem pendingItem;
		
		// The item id is the track index set in onCreateItemContextMenu. -1 (no index) goes
		// straight to the base class.
		int index = menuItem.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		
		// The group id selects the action. Track info stores the item and opens the progress
		// dialog, whose onPrepareDialog starts the lookup. Ringtone, notification and alarm need
		// write-settings access first and storage permission after that.
		int type = menuItem.getGroupId();
		switch (type)
		{
			case AUDIO_CONTEXT_MENU_TRACK_INFO:
			{
				if (null == playlist) break;
				
				pendingItem = playlist.getItem(index);
				if (null == pendingItem) break;
				
				pendingItem.type.isLiveStream();
				// onPrepareDialog reads pendingInfoItem, so it must be set before showDialog.
				pendingInfoItem = pendingItem;
				Audio510352.this.showDialog(AUDIO_DIALOG_PROGRESS);
				break;								
			}
			
			case AUDIO_CONTEXT_MENU_RINGTONE:
			{
				if (ringtoneMenuEnabled)
				{
					// On API 23 and later, changing system sounds needs write-settings access;
					// without it the user is sent to the settings screen and onActivityResult
					// resumes the chain.
					if (canWriteSettings())
					{
						ensureStoragePermission(AUDIO_CONTEXT_MENU_RINGTONE,
							index);
					}
					else
					{
						requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_RINGTONE,
								index);
					}
				}
				
				break;								
			}
				
			case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND:
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						ensureStoragePermission(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND,
								index);
					}
					else
					{
						requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND,
								index);
					}
				}
				
				break;								
			}
				
			case AUDIO_CONTEXT_MENU_ALARM_SOUND:
			{
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						ensureStoragePermission(AUDIO_CONTEXT_MENU_ALARM_SOUND,
								index);
					}
					else
					{
						requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_ALARM_SOUND,
								index);
					}
				}
				
				break;								
			}
				
			case AUDIO_CONTEXT_MENU_SHARE:
			{
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;
					
					if (playlist != null)
					{
						pendingItem = playlist.getItem(index);
		    			
						if (pendingItem != null)
						{
							String trackDesc = describeTrack(pendingItem);
							
							// describeTrack returns an empty string for an item with neither title
							// nor uri, so the app name is shared instead.
							if (trackDesc.length() == 0)
							{
								String cleanTitle = AppUtils.getAppName(this,
										themeColor);
			
								trackDesc = getString(R.string.listening_to, cleanTitle);
							}
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
	    		
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				
				break;
			}
			
			case AUDIO_CONTEXT_MENU_DOWNLOAD_CACHE:
			{
				if (null == playlist) break;
				
				pendingItem = playlist.getItem(index);
				if (null == pendingItem) break;
				
				if (pendingItem.isCacheable() &&
					!pendingItem.type.isLiveStream())
				{
					// Builds a PendingIntent that plays this track, carrying the playlist id, the
					// manager prefix, the title and a nested PendingIntent that reloads the
					// playlist file, and sends it with the download request. Each PendingIntent
					// gets a fresh IdGenerator id as its request code, so a new one is not merged
					// with an earlier one for equal intents.
					int notificationId = 
						IdGenerator.nextId();
					
					Playlist pendingPlaylist =
						playlist;
					
					String pendingTitle = pendingItem.title;
					
					Intent intentToPlay =
						new Intent("com.bradador.bts.audio.action.PLAY",
						null, this, AudioService.class);
					
					intentToPlay.putExtra("com.bradador.bts.extra.TRACK_INDEX", index);
					intentToPlay.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
					
					if (pendingPlaylist != null)
					{
						intentToPlay.putExtra("com.bradador.bts.extra.PLAYLIST_ID",
							pendingPlaylist.id);
					}
					
					intentToPlay.putExtra("com.bradador.bts.extra.PLAYLIST_MANAGER_PREFIX",
						Audio510352_PlaylistManager.getPrefix());
					
					if (null != pendingTitle && !pendingTitle.isEmpty())
					{
						intentToPlay.putExtra(
							"com.bradador.bts.extra.TITLE",
							pendingTitle);
					}
					
					Intent playlistLoadIntent = Audio510352_PlaylistManager.createLoadIntent(
							this,
							"Audio510352_playlist.json");
					
					intentToPlay.putExtra(
							"com.bradador.bts.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(
									this,
									IdGenerator.nextId(),
									playlistLoadIntent,
									0));
					
					PendingIntent intent = PendingIntent.getService(
						this,
						notificationId,
						intentToPlay, 0);
					
					if (intent == null)
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						
						return true;
					}
					
					// The bound cache service is used directly; without it a DOWNLOAD intent with
					// AUTOPLAY true carries the same PendingIntent.
					if (null != audioCacheService)
					{
						audioCacheService.download(pendingItem.uri, false, true, intent);
					}
					else
					{
						Intent serviceIntent = new Intent(
							"com.bradador.bts.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						
						serviceIntent.putExtra(
							"com.bradador.bts.extra.FROM_URI", pendingItem.uri);
						
						serviceIntent.putExtra(
							"com.bradador.bts.extra.AUTOPLAY", true);
						
						serviceIntent.putExtra(
							"com.bradador.bts.extra.AUTOPLAY_INTENT", intent);
						
						startService(serviceIntent);
					}
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				
				break;
			}
			
			case AUDIO_CONTEXT_MENU_ADD_TO_CACHE:
			{
				if (null == playlist) break;
				
				pendingItem = playlist.getItem(index);
				if (null == pendingItem) break;
				
				// Same download path as above, but with no play intent and AUTOPLAY false.
				if (pendingItem.isCacheable() &&
					!pendingItem.type.isLiveStream())
				{
					if (null != audioCacheService)
					{
						audioCacheService.downloadFile(pendingItem.uri);
					}
					else
					{
						Intent serviceIntent = new Intent(
							"com.bradador.bts.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						
						serviceIntent.putExtra(
							"com.bradador.bts.extra.FROM_URI", pendingItem.uri);
						
						serviceIntent.putExtra(
							"com.bradador.bts.extra.AUTOPLAY", false);
						
						startService(serviceIntent);
					}
				}
				
				break;
			}
			
			case AUDIO_CONTEXT_MENU_REMOVE_FROM_CACHE:
			{
				// Removing works only through a bound cache service; there is no intent fallback.
				if (null == playlist || null == audioCacheService) break;
				
				pendingItem = playlist.getItem(index);
				if (null != pendingItem)
				{
					audioCacheService.cancelDownload(pendingItem.uri);
				}
				
				break;
			}
			
			case AUDIO_CONTEXT_MENU_DELETE_CACHE:
			{
				if (null == playlist) break;
				
				pendingItem = playlist.getItem(index);
				if (null == pendingItem) break;
				
				if (null != audioCacheService)
				{
					audioCacheService.deleteItem(pendingItem.uri);
				}
				else
				{
					Intent serviceIntent = new Intent(
						"com.bradador.bts.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					
					serviceIntent.putExtra(
						"com.bradador.bts.extra.FROM_URI", pendingItem.uri);
					
					startService(serviceIntent);
				}
				
				break;
			}

			case AUDIO_CONTEXT_MENU_PLAY:
			{
				playTrackAt(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case AUDIO_CONTEXT_MENU_PLAY_TO_END:
			{
				playTrackAt(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case AUDIO_CONTEXT_MENU_PAUSE:
			{
				// Pause and stop act only when the long-pressed row is the current track of the
				// playlist the service is playing.
				if (null != audioService &&
					null != playlist &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					Intent serviceIntent =
						new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());	
					
					startService(serviceIntent);
				}
				
				break;
			}

			case AUDIO_CONTEXT_MENU_STOP:
			{
				if (null != audioService &&
					null != playlist &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					Intent serviceIntent =
						new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());	
					
					startService(serviceIntent);
				}
				
				break;
			}

			case AUDIO_CONTEXT_MENU_SET_TO_START:
			{
				// For the current track, seeks the service to 0 and resets the stored progress;
				// for any other track only the stored progress is reset, which needs the cache
				// service. The list is redrawn only when something was reset.
				boolean updated = false;
				
				if (null != audioService && null != playlist)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						
						if (null != audioCacheService)
						{
							audioCacheService.setProgress2(
								playlist.getUri(index), 0);
						}
						
						updated = true;
					}
					else if (null != audioCacheService)
					{
						audioCacheService.setProgress2(
							playlist.getUri(index), 0);
						updated = true;
					}
				
					if (updated)
					{
						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
						
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}
			
			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}
		
		return true;
	}
	
	/**
	 * Maps a RingtoneManager type to its label; any other type throws, so callers pass only the
	 * three sound types.
	 */
	private String getSoundTypeLabel(int type)
	{
		int messageId = 0;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				messageId = R.string.ringtone;
				break;
			}
				
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				messageId = R.string.notification_sound;
				break;
			}
				
			case RingtoneManager.TYPE_ALARM:
			{
				messageId = R.string.alarm_sound;
				break;
			}
				
			default:
			{
				throw new IllegalArgumentException(
					"Invalid type: " + type);
			}
		}
		
 		return getString(messageId);
	}
	
	@Override
	public void onClick(View view)
	{
		// Play gives the playlist to the service and plays the playlist's current index, or 0
		// without a playlist. Previous and next go to the service only while it plays this
		// playlist; otherwise they just move this playlist's current index and redraw, without
		// playing.
		if (view == null) return;
		int eventId = view.getId();
		
		if (eventId == R.id.play)
		{
			if (null != audioService)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent serviceIntent =
						new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				
				int index = playlist != null ?
					playlist.getCurrentIndex() : 0;
				
				serviceIntent.putExtra(
						"com.bradador.bts.extra.TRACK_INDEX", index);
				
				serviceIntent.putExtra(
						"com.bradador.bts.extra.PLAYER_TYPE", 
						0);
				
				startService(serviceIntent);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
					
				return;
			}
		}
		else if (eventId == R.id.pause)
		{
			if (null != audioService)
			{
				Intent serviceIntent =
						new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				
				startService(serviceIntent);
				
				return;
			}
		}
		else if (eventId == R.id.stop)
		{
			if (null != audioService)
			{
				Intent serviceIntent =
						new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				
				startService(serviceIntent);
				
				return;
			}
		}
		else if (eventId == R.id.prev)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null,
					this, audioService.getClass()));
			}
			else if (null != playlist)
			{
				playlist.previous();
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
			
			return;
		}
		else if (eventId == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null,
					this, audioService.getClass()));
			}
			else if (null != playlist)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
			
			return;
		}
		else if (eventId == R.id.indicator_shuffle)
		{
			// The toggle reads the stored mode, not the playlist's field, so it flips whatever was
			// last saved.
			Playlist.ShuffleMode shuffleMode =
					getSavedShuffleMode();
			
			if (shuffleMode ==
					Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			
			return;
		}
		else if (eventId == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}
				
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
				
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
				
				default:
					break;
			}
							
			return;
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is asked for and the
	 * service plays this playlist. Buttons that are not cached yet are looked up again.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlayingCurrentPlaylist();
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void setTrackTitleText(String text)
	{
		// Recorded before the view lookup, so the text is kept for saving and comparison even when
		// no title view exists.
		currentStatusText = text;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)
					findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, shuffling when
	 * shuffle is turned on; the service's copy is shuffled only when hasSameOrder reports an order
	 * different from the activity's. Then the icon is updated, the mode is stored and the toast is
	 * shown if one was given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode,
			String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = (audioService != null) ?
			audioService.getPlaylist() : null;
		
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(SHUFFLE_MODE_PREF,
					mode.name());
				
				editor.commit();
			}
		}
		
		if (toastMessage != null &&
			toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
	
	/**
	 * The service gets the mode through its setter and the activity's playlist through its field;
	 * the stored preference is what later reads use.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
			String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_PREF,
					mode.name());
				
				editor.commit();
			}
		}
		
		if (toastMessage != null &&
			toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
	
	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent colour; other modes set the
	 * plain shuffle icon in the icon colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(
				R.id.indicator_shuffle);
		
		if (shuffleButton == null) return;
		
		switch (shuffleMode)
		{
			case SEQUENTIAL:
			{
				shuffleButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(
						iconColor, PorterDuff.Mode.SRC_IN);
				
				break;
			}
			
			case SHUFFLE:
			{
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				
				break;
			}
			
			default:
			{
				shuffleButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}
	
	/**
	 * ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted with the accent
	 * colour, OFF and other modes with the icon colour; in ALL_TRACKS the second setColorFilter
	 * replaces the first.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(
				R.id.indicator_repeat);
		
		if (repeatIndicator == null) return;
		
		switch (repeatMode)
		{
		case OFF:
			repeatIndicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatIndicator.setColorFilter(
					iconColor, PorterDuff.Mode.SRC_IN);

			break;

		case ONE_TRACK:
			repeatIndicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_one_black_24dp));
			repeatIndicator.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);

			break;

		case ALL_TRACKS:
			repeatIndicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatIndicator.setColorFilter(
					ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

			break;

		default:
			repeatIndicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatIndicator.setColorFilter(
					iconColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Removes share when it is disabled and refresh when the playlist is not expandable.
		// Keeping refreshMenuItem lets a spinner request made before the menu existed, recorded in
		// refreshPending, start now.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (refreshPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored modes each time the menu is about to
		// show.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(
						getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off :
								R.id.shuffle_mode_on);
				
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int itemId = R.id.repeat_mode_off;
				
				switch (repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
						
					default:
						break;
				}
				
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// Items not handled here go to the base class. Repeat items need a playlist. Share prefers
		// the service's now-playing text plus the uri of a web item, then a description of this
		// playlist's current track, then the app name.
		int type = menuItem.getItemId();
		
		boolean handled = true;
				
		switch (type)
		{
			case R.id.goto_current_track :
			{
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				
				break;
			}
			
			case R.id.refresh:
			{
				savePlaylistState();
				
				expandPlaylist();
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				
				break;
			}
			
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				
				break;
			}
			
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				
				break;
			}
			
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				
				break;
			}
			
			case R.id.share :
			{
				String trackDescription = "";
				
				if (audioService != null &&
					audioService.hasTrack())
				{
					String titleText = audioService.getNowPlayingText();
					if (titleText != null &&
						titleText.length() > 0 &&
						!titleText.equals(getString(R.string.no_track)))
					{
						trackDescription = getString(R.string.listening_to,
								titleText);
					}
					
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null &&
						audioItem.isWebUrl())
					{
						if (trackDescription.length() > 0)
						{
							// Example: now-playing text "Song" with a web item gives the
							// listening_to text for "Song", a space, then the item's uri.
							trackDescription += " ";
						}
						
						trackDescription += audioItem.uri;
					}
				}
				else if (playlist != null &&
						playlist.getCurrentIndex() != -1)
				{
					trackDescription = describeTrack(playlist.getCurrentItem());
				}
				
				if (trackDescription.length() == 0)
				{
					String cleanTitle = AppUtils.getAppName(this,
							themeColor);

					trackDescription = getString(R.string.listening_to, cleanTitle);
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(shareIntent);
				
				break;
			}
			
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				
				break;
			}
			
			default:
			    handled = false;
		}
		
		if (!handled)
	 	{
			handled = super.onOptionsItemSelected(menuItem);
		}
		
		return handled;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs are created once per id and refilled in onPrepareDialog. Track info
		// keeps its inflated view in trackInfoView, so onPrepareDialog and onSaveInstanceState can
		// reach it, and dismissing it clears showingTrackInfo. Cancelling the progress dialog
		// cancels the running lookup and removes the dialog, so it is built fresh next time.
		switch (id)
		{
			case AUDIO_DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				
				return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
			}
			
			case AUDIO_DIALOG_PROGRESS:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// removeDialog runs only when a task was running at cancel time.
						if (pendingInfoTask != null)
						{
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingInfoItem = null;
							removeDialog(AUDIO_DIALOG_PROGRESS);
						}
					}
				});
				
				return dialog;
			}
			
			default:
				return super.onCreateDialog(id);
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For track info, each of the five optional sections (artist, album, year, stream,
		// description) shows its heading, line and text only when its string is non-empty, and the
		// title falls back to track_has_no_title. For progress, the lookup for pendingInfoItem
		// starts here, so it runs each time the dialog shows.
		super.onPrepareDialog(id, dialog);
		
		if (id == AUDIO_DIALOG_TRACK_INFO)
		{
			// Nothing is filled unless the flag says the dialog should be showing and its view
			// exists.
			if (!showingTrackInfo || trackInfoView == null)
			{
				return;
			}
			
			TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleView != null)
			{
				titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
			}
			
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistText != null) artistText.setVisibility(View.GONE);
			}
			
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (albumText != null) albumText.setVisibility(View.GONE);
			}
			
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (yearText != null) yearText.setVisibility(View.GONE);
			}
			
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
			}
			
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					
					final ScrollView scrollView =
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Posted so the scroll happens after the new text is laid out; scrolling
						// at once would be limited to the old content height.
						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
					
					return;
				}
			}
			else
			{
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null) descriptionText.setVisibility(View.GONE);
			}
			
			return;
		}
		else if (id == AUDIO_DIALOG_PROGRESS)
		{
			// Live streams get a URL lookup unless their uri equals lastBadHtml, in which case
			// empty stream info is shown at once. Assets are read through an AssetFileDescriptor
			// under the playlist's folder, and everything else goes to StreamInfoTask with the
			// uri.
			final AudioItem item = pendingInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (hasNewHtml(item.uri))
					{
						pendingInfoItem = item;
						
						UrlInfoTask task = new UrlInfoTask(new Audio510352PlaylistCallback(this, item));
						pendingInfoTask = task;
						task.execute(new String[] {item.uri});
						return;
					}
					
					showShoutcastInfo(item, StreamInfo.empty());
					return;
				}
				
				pendingInfoItem = item;
				
				InfoCallback listener = new Audio510352InfoCallback(this, item);
				
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingInfoTask = task;
					
					try
					{
						String fileName = item.uri;
						String folder = (null != playlist) ? playlist.folder : null;
						// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null
						// or empty folder opens "a.mp3".
						String path = folder != null && !"".equals(folder) ?
								folder + "/" + fileName : fileName;
						
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the lookup is dropped and
						// Audio510352TrackInfoRunnable is posted with the item.
						e.printStackTrace();
						pendingInfoTask = null;
						pendingInfoItem = null;
						
						if (uiHandler != null)
						{
							uiHandler.post(new Audio510352TrackInfoRunnable(this, item));
						}
						
						return;
					}
				}
				
				StreamInfoTask task = new StreamInfoTask(listener);
				pendingInfoTask = task;
				task.execute(new String[] {item.uri});
				return;
			}
			
			// With no pending item the progress dialog is dismissed with a toast, also posted.
			if (uiHandler != null)
			{
				uiHandler.post(new Audio510352ErrorToast(this));
			}
		}
	}
	
	/**
	 * Ends the lookup, then on the handler closes the progress dialog, fills the stream fields and
	 * opens the track info dialog scrolled to the top.
	 */
	void showShoutcastInfo(final AudioItem item, final StreamInfo metadata)
	{
		pendingInfoTask = null;
		pendingInfoItem = null;
		
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(AUDIO_DIALOG_PROGRESS);
					fillShoutcastInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(AUDIO_DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * With metadata, the title becomes the item title, two line separators and the current song,
	 * and the stream text lists online status, listeners, peak, maximum and bitrate, one per line.
	 * Example: title "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
	 * StreamInfo.empty() is compared by identity, and artist, album and year are always cleared.
	 */
	private void fillShoutcastInfo(AudioItem item, StreamInfo metadata)
	{
		String shoutcastText;
		
		if (metadata != null && metadata != StreamInfo.empty())
		{
			String separator = System.getProperty("line.separator");
			
			trackInfoTitle = metadata.getSongTitle().length() > 0 ?
					item.title + separator + separator + metadata.getSongTitle() :
					item.title;
			
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners),
							Integer.valueOf(metadata.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Sets a playlist built from the path and saved modes, with no tracks added, as the manager's
	 * current playlist, then asks the manager to expand it from the four resource arrays and save
	 * it to Audio510352_playlist.json. PLAYLIST_EXPANDED or ERROR reaches PlaylistManagerReceiver,
	 * which stops the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent(
				"com.bradador.bts.Audio510352.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio510352_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio510352/playlist_949517_798737_510352";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio510352_PlaylistManager.setCurrentPlaylist(expander.build());
		
		serviceIntent.putExtra(
			"com.bradador.bts.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio510352_track_files);
		
		serviceIntent.putExtra(
			"com.bradador.bts.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio510352_track_titles);
		
		serviceIntent.putExtra(
			"com.bradador.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio510352_track_descriptions);
		
		serviceIntent.putExtra(
			"com.bradador.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio510352_track_types);
		
		serviceIntent.putExtra(
			"com.bradador.bts.PlaylistManager.extra.FILENAME", 
			"Audio510352_playlist.json");
		
		serviceIntent.putExtra(
			"com.bradador.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		
		startService(serviceIntent);
		
		startRefreshAnimation();
	}
	
	private void startRefreshAnimation()
	{
		// Without the menu item the request is remembered in refreshPending. onCreateOptionsMenu
		// replays it.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}
	
	private void stopRefreshAnimation()
	{
		// Clears refreshPending as well, so a spinner request does not outlive a finished
		// expansion.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		
		refreshPending = false;
	}
	
 	/**
 	 * Sets this screen's playlist as the manager's current playlist, then sends SAVE with the file
 	 * name; PLAYLIST_SAVED or ERROR comes back as a broadcast.
 	 */
 	private void savePlaylist()
	{
		Intent serviceIntent = new Intent(
				"com.bradador.bts.Audio510352.PlaylistManager.action.SAVE",
				null, this,
				Audio510352_PlaylistManager.class);
		
		serviceIntent.putExtra(
			"com.bradador.bts.PlaylistManager.extra.FILENAME",
			"Audio510352_playlist.json");
		
		Audio510352_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(serviceIntent);
	}
	
	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists from API 23; earlier versions grant write-settings
		// access at install, so the answer is true.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		
		return true; 
	}
	
	/**
	 * After the user confirms, opens the system screen for this package's write-settings access,
	 * and the answer returns through onActivityResult with SETTINGS_REQUEST_CODE. Declining or
	 * cancelling clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingPermissionGroup = type;
		pendingPermissionTrack = index;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog,
					int whichButton)
				{
					switch (whichButton)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.bradador.bts"));
							
							startActivityForResult(intent, SETTINGS_REQUEST_CODE);
							break;
						}
						
						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingPermissionGroup = -1;
							pendingPermissionTrack = -1;

							break;
						}
						
						default:
						{
							pendingPermissionGroup = -1;
							pendingPermissionTrack = -1;

							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionGroup = -1;
					pendingPermissionTrack = -1;
				}
			});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// After the settings screen, granted access continues with ensureStoragePermission for the
		// remembered type and track, while refusal clears them; the base class sees every result.
		if (requestCode == Audio510352.SETTINGS_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionGroup != -1 && pendingPermissionTrack != -1)
				{
					ensureStoragePermission(pendingPermissionGroup,
							pendingPermissionTrack);
				}
			}
			else
			{
				pendingPermissionGroup = -1;
				pendingPermissionTrack = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	private boolean hasTelephony()
	{
		// Treats a missing TelephonyManager as having telephony; false only when the manager
		// reports PHONE_TYPE_NONE.
		TelephonyManager manager = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		
		return manager == null ||
				manager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". A web item
	 * appends " " plus its uri. An item with no title falls back to its uri. A non-empty result is
	 * wrapped in the listening_to string; with neither title nor uri the result is empty.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String trackDescription = "";
		
		if (audioItem != null)
		{
			String titleString = audioItem.title;
			
			if (titleString != null &&
				titleString.length() > 0)
			{
				boolean hasArtist = (audioItem.artist != null &&
						audioItem.artist.length() > 0);
				boolean hasAlbum = (audioItem.album != null &&
						audioItem.album.length() > 0);
				boolean hasYear = (audioItem.year != null &&
						audioItem.year.length() > 0);
				
				if (hasArtist || hasAlbum || hasYear)
				{
					String resultString = titleString + " (";
					if (hasArtist)
					{
						resultString += audioItem.artist;
						
						if (hasAlbum)
						{
							resultString +=
								", " + audioItem.album;
						}
						
						if (hasYear)
						{
							resultString +=
								", " + audioItem.year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							resultString += audioItem.album;
							
							if (hasYear)
							{
								resultString +=
									", " + audioItem.year;
							}
						}
						else
						{
							if (hasYear)
							{
								resultString += audioItem.year;
							}
						}
					}

					resultString += ")";
					titleString = resultString;
				}
				
				if (audioItem.isWebUrl())
				{
					if (0 < titleString.length())
					{
						titleString += " ";
					}
					
					titleString += (audioItem.uri);
				}
				
				trackDescription = titleString;
			}
			else if (null != audioItem.uri &&
				0 < audioItem.uri.length())
			{
				trackDescription = audioItem.uri;
			}
		}
		
		return 0 < trackDescription.length() ? getString(R.string.listening_to, trackDescription) : "";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		String result = getString(
			R.string.Audio510352_activity_title);
		
		return result;
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(
			R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
	}
	
	/**
	 * backgroundColor -1 means no swatch colour, so the music controls keep their background;
	 * textColor goes to applyThemeColors, where -1 selects the theme's colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(textColor);
	}
	
	/**
	 * accentSwatch -1 takes the accent from the toolbar theme's text colour, and the accent stays
	 * unchanged when that theme attribute is missing; any other value is used as is. iconColor
	 * starts as the accent and becomes the theme's secondary text colour when the theme resolves.
	 * Play, pause, previous, next, title and both times use the accent; shuffle and repeat use
	 * iconColor.
	 */
	private void applyThemeColors(int accentSwatch)
	{
		if (accentSwatch == -1)
		{
			int themeResId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			
			if (themeResId != 0)
			{
				accentSwatch = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, themeResId));
				
				accentColor = accentSwatch;
			}
		}
		else
		{
			accentColor = accentSwatch;
		}
		
		iconColor = accentColor;
		
		int themeResId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		
		if (themeResId != 0)
		{
			iconColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getThemedContext(this, themeResId), accentColor);
		}
		
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Empty or null text shows nothing. A single Toast is reused with new text, so repeated
	 * toggles update the shown message.
	 */
	private void showToast(String text)
	{
		if (null == text || 0 == text.length())return;
		
		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		
		if (toast == null) return;

		toast.setText(text);
		toast.show();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onStop()
	{
		// Saves an expandable playlist unless the manager is mid-save, cancels the cache task,
		// unbinds the service and unregisters the receivers. The title view and seek bar are
		// dropped so they are looked up again after a restart.
		super.onStop();
		
		if (playlistExpandable &&
			!Audio510352_PlaylistManager.isBusySaving(this))
		{
			savePlaylist();
		}
		
		if (null != cacheTask)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Stop blinking; onServiceConnected starts it again if still paused
		stopTimeBlinking();
		
		// Unbinds even when the bind is only requested, because bindService was already called in
		// that case.
		if (serviceBound || serviceStartRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		
		if (null != audioServiceReceiver)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (null != setRingtoneReceiver)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (null != playlistManagerReceiver)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onRestart()
	{
		// For an expandable playlist, reads the manager's last status: EXPANDED starts a fresh
		// expansion, and SAVED reloads the file with a one-day limit of 86,400,000 ms; other
		// statuses do nothing.
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.refresh();
			
			PlaylistStatus status =
				Audio510352_PlaylistManager.readStatus(this);
			
			if (PlaylistStatus.EXPANDED == status)
			{
				expandPlaylist();
			}
			else if (PlaylistStatus.SAVED == status)
			{
				loadPlaylistFromCache(
					24 * 60 * 60 * 1000);
			}
		}		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onDestroy()
	{
		// cancel(true) also interrupts the lookup's worker thread; clearing the service reference
		// drops this activity's hold on the service.
		if (pendingInfoTask != null)
		{
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		
		pendingInfoItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * Group ids of the context menu entries. RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND also
	 * serve as permission request codes, so they must stay distinct from each other for
	 * onRequestPermissionsResult.
	 */
	private static final int AUDIO_CONTEXT_MENU_TRACK_INFO = 6;
	private static final int AUDIO_CONTEXT_MENU_RINGTONE = 1;
	private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int AUDIO_CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int AUDIO_CONTEXT_MENU_SHARE = 4;
	private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_CACHE = 11;
	private static final int AUDIO_CONTEXT_MENU_ADD_TO_CACHE = 12;
	private static final int AUDIO_CONTEXT_MENU_REMOVE_FROM_CACHE = 13;
	private static final int AUDIO_CONTEXT_MENU_PLAY = 14;
	private static final int AUDIO_CONTEXT_MENU_PLAY_TO_END = 15;
	private static final int AUDIO_CONTEXT_MENU_PAUSE = 16;
	private static final int AUDIO_CONTEXT_MENU_STOP = 17;
	private static final int AUDIO_CONTEXT_MENU_SET_TO_START = 18;
	private static final int AUDIO_CONTEXT_MENU_DELETE_CACHE = 19;
	
	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int SETTINGS_REQUEST_CODE = 50;
}
