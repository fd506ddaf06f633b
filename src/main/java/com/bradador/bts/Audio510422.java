/*
 * Drives one audio playlist screen: it lists the tracks in a RecyclerView, mirrors the bound
 * AudioService in a seek bar, time labels, title and play/pause buttons, and sends play, pause,
 * stop, skip, cache and sound-setting requests to services as intents. The playlist is either
 * built from resource arrays in onCreate or loaded or expanded by Audio510422_PlaylistManager,
 * which answers through local broadcasts that PlaylistManagerReceiver handles. Service state
 * arrives through the playerConnection callback and through AudioServiceReceiver, which ignores
 * broadcasts unless the service holds the same playlist as the screen. Shuffle and repeat modes
 * persist in a named preferences file, while the list position and playback state go to the
 * activity's own preferences. onStart binds the service and registers the three receivers, and
 * onStop unbinds and unregisters them.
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

public class Audio510422 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Shared by every instance; isParentReachable passes it this activity and the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Holds the value from AppUtils.getAppNameResId once onCreate resolves it, and -1 until then.
	 */
	int defaultColor;
	/**
	 * Vertical scroll of the track info dialog, saved in onSaveInstanceState and reapplied after
	 * layout by onPrepareDialog; reset to 0 whenever new info is filled in.
	 */
	int trackInfoScrollY;
	/**
	 * Track info dialog text, one field per section; onPrepareDialog hides any section whose field
	 * is null or empty, and all six fields survive recreation through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched for dialog 3; it is saved as a parcelable so a recreated
	 * activity knows a lookup was running, and it is cleared once a result or a cancel arrives.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup, kept so that cancelling the progress dialog or destroying the activity can
	 * cancel it; null means no lookup is in flight.
	 */
	TrackInfoTask pendingTask;
	
	/**
	 * A live stream whose URI equals this value skips the lookup and shows empty stream info;
	 * saved and restored under the "LastBad7Html" key.
	 */
	volatile String lastBadUrl;
	
	/**
	 * Index to play once both the playlist and the service are ready, read from the
	 * "AutoPlayTrack" extra on a fresh start; -1 means none, and it goes back to -1 after use.
	 */
	private int autoPlayTrack;
	/**
	 * Chooses between requesting the saved playlist file and building the list from resource
	 * arrays, and gates both the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 plays once the playlist and service are both available;
	 * onServiceConnected and setupRecyclerAdapter clear it after acting, and an autoplay track
	 * clears it as well.
	 */
	private boolean playlistRestorePending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in each onPause.
	 */
	private boolean retainingInstance;
	
	private LocalBroadcastManager localBroadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh item of the last inflated options menu, or null when the menu lacks one or does not
	 * exist yet; startRefreshProgress needs it to show the spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before refreshMenuItem existed so that onCreateOptionsMenu
	 * can start it; survives recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set for an expandable playlist.
	 */
	private boolean needRefreshAction;
	
	/**
	 * True while dialog 2 is open, and both dismiss paths of that dialog clear it; a restored true
	 * value makes onCreate request the saved playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
	 * read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Playlist shown in the list; once onServiceConnected finds the service on the same playlist,
	 * this field points at the service's own instance, so index and mode changes made through
	 * either are seen by both.
	 */
	private Playlist playlist;
	private PlaylistLoader loader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * pendingPermissionRequest holds the menu action 1 to 3 and pendingRingtoneType the track
	 * position of a sound request waiting on a permission; both are -1 when nothing waits.
	 */
	private int pendingPermissionRequest;
	private int pendingRingtoneType;
	
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType;
	
	/**
	 * Last text given to setTrackTitle, kept even when the title view is absent; it is saved
	 * across recreation and compared with the no_track string to decide whether the title may be
	 * replaced or cleared.
	 */
	private String statusText;
	
	/**
	 * One toast reused by showToast, so a new message replaces the shown one instead of queueing
	 * behind it.
	 */
	private Toast toast;
	/**
	 * primaryColor tints active controls and text and secondaryColor tints shuffle and repeat when
	 * off; applyThemeColors replaces both, first at the end of onCreate.
	 */
	private int primaryColor;
	private int secondaryColor;
	private int toolbarColor;
	
	/**
	 * serviceBound is true from onServiceConnected until an unbind or a disconnect; bindRequested
	 * marks a bindService call whose connection has not been released yet.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	
	private AudioService audioService;
	private ServiceConnection playerConnection;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection;
	
	/**
	 * Each flag gates one context menu entry both when the menu is built and when its action runs;
	 * shareActionEnabled gates the share item of the options menu.
	 */
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	private boolean shareActionEnabled;

	/**
	 * Set true and false by cacheConnection.
	 */
	private boolean cacheBound;
	
	/**
	 * Toggles the current time label while playback is paused; started on Paused and stopped by
	 * stopTitleBlink or onDestroy.
	 */
	private BlinkTimer blinkTimer;
	/**
	 * Visibility the next blink step applies; flipped after every step.
	 */
	private boolean blinkVisible;
	
	/**
	 * Created in the constructor, so it posts to the thread that built the activity; used to run
	 * dialog work after the current callback has returned.
	 */
	private final Handler handler;
	
	/**
	 * Moves the seek bar and time label once a second while the service reports playing.
	 */
	private Runnable progressUpdater;

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int lastRotation;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Sets defaults and builds both service connections and both runnables before onCreate runs,
	 * so every callback exists by the time onStart binds.
	 */
	public Audio510422() {
		defaultColor = -1;
		
		// -1 in both fields means no sound request is waiting.
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
		
		playerType = PlayerType.STREAM;
		
		toast = null;
		primaryColor = -536870913;
		secondaryColor = -536870913;
		
		serviceBound = false;
		bindRequested = false;
		
		ringtoneMenuEnabled = true;
		notificationMenuEnabled = true;
		alarmMenuEnabled = true;
		shareMenuEnabled = true;
		shareActionEnabled = true;
		
		blinkVisible = false;
		handler = new Handler();
		
		lastRotation = -1;
		
		autoPlayTrack = -1;
		
		// Connection used by onStart and playTrackAt to bind AudioService.
		playerConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				// Cast without a check, so the binder must be a ServiceBinder whose reference
				// holds an AudioService.
				audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
				serviceBound = true;
				// ensure correct player controls are visible
				refreshPlayerControls();
				// ensure blink state is correct
				if (audioService != null && isServicePlayingPlaylist()) {
					// Blinking resumes when the screen reconnects to a paused track of its own
					// playlist.
					AudioService.PlayerState state = audioService.getState();
	        		if (state == AudioService.PlayerState.Paused) {
	        			if (blinkTimer != null) {
    	        			blinkTimer.start();
	        			}
	        		}
				}
				// update service playlist in case it was not loaded at start
				if (playlist != null && audioService != null) {
					// Three cases: a service with no tracks takes this playlist; a service on the
					// same playlist keeps its own instance, which the screen and adapter then
					// adopt; a service on another playlist is left alone.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					} else if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
	    			// Autoplay wins over a pending restore. Example: AutoPlayTrack 2 plays index 2
	    			// and clears both flags; with no autoplay and a pending restore, index 0
	    			// plays.
	    			if (autoPlayTrack >= 0) {
	    				playTrackAt(autoPlayTrack);
	    				autoPlayTrack = -1;
						// skip any playlist restore since we just started playing
						playlistRestorePending = false;
	    			} else if (playlistRestorePending) {
	    				playTrackAt(0);
	    				playlistRestorePending = false;
	    			}
	    		}
	    		// The indicators follow the saved preferences whether or not a playlist exists.
	    		updateShuffleIndicator(getSavedShuffleMode());
	    		updateRepeatIndicator(getSavedRepeatMode());
			}
			
			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				// Only the flag is reset; audioService is set to null only in onDestroy.
				serviceBound = false;
			}
			
		};
		
		// Connection to AudioCacheService; its service reference is what the cache actions of the
		// context menu and CacheSyncTask use.
		cacheConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				
				cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				cacheBound = true;
				
				cacheService.selectFile("audio_cache.dat");
				cacheService.mergeAndDelete("Audio510422_cache.dat");
				
			}
			
			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				
				cacheBound = false;
				// loader is cleared together with the flag, while cacheService keeps its last
				// reference.
				loader = null;
				
			}
			
		};
		
		// Each step flips the label; starting from blinkVisible false, the first step hides it,
		// the second shows it, and so on. Nothing happens until the label has been looked up.
		blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});

		progressUpdater = new Runnable() {
			@Override
			public void run() {
				// Ends the cycle when the service or the seek bar is gone; onStop clears seekBar,
				// so updates stop with the screen.
				if (audioService == null || seekBar == null) {
					return;
				}
				int position = audioService.getCurrentPosition();
				// -1 means the service reports no position, and the label then shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				// Reschedules itself only while playing, so a pause or stop ends the loop on the
				// next tick; refreshPlayerControls posts it again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}			
		};
	}
	
	/**
	 * Primary color when shuffling; otherwise the default icon in the secondary color. Does
	 * nothing when the layout has no shuffle button.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView == null) {
			return;
		}
		switch (mode) {
			case SHUFFLE:
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}
	
	/**
	 * OFF uses the plain icon in the secondary color, ONE_TRACK the repeat-one icon in primary,
	 * and ALL_TRACKS the plain icon in primary; does nothing without the button.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView == null) {
			return;
		}
		switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				imageView.setColorFilter(color);
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}
	
	/**
	 * Reconciles the cache service's record for each playlist track with the files on disk and
	 * with what the player is doing, off the main thread, and redraws the list only when a record
	 * changed. It reaches the screen through the activity field, which must be set before execute.
	 */
	class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		
		Audio510422 activity;
		
		private CacheSyncTask() {
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		/**
		 * Returns true when any record changed; without both a playlist and a cache service
		 * nothing is checked and the result is false.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean updated = false;
			if (activity.playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.cacheService;
				}
			} else {
				// Read once per run; when external storage is unavailable no file counts as
				// present, so every cached flag gets cleared.
				boolean useExternalCache = CacheSettings.isStorageAvailable();
				boolean downloadAllowed = CacheSettings.isDownloadAllowed();
				if (activity.audioService != null) {
					// With another playlist in the player, currentItem is AudioItem.empty() and
					// sameList is false, so no track here counts as current.
					boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// isCancelled is checked before each track, so the cancel in onStop ends a
					// long scan early.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem playItem = activity.playlist.getItem(i);
						if (playItem != null) {
							String url = playItem.uri;
							boolean sameTrack = playItem.matches(currentItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem item = activity.cacheService.getItem(url);
								// Two repairs: a track flagged cached whose file is gone loses the
								// flag, and a DOWNLOADED track gets the flag when its file exists
								// or drops back to NONE when not. Example: cached true with no
								// file, so setItemFlag(url, false) runs and updated becomes true.
								if (item.cached) {
									// check that the cached file still exists
									boolean fileExists = false;
									// A file counts only when storage is available and the record
									// names a non-empty file that exists at the service's path for
									// it.
									if (useExternalCache) {
										if (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
											File cacheFile = new File(activity.cacheService.getFilePath(item.fileName));
											if (cacheFile.exists()) {
												fileExists = true;
											}
										}
									}
									if (!fileExists) {
										activity.cacheService.setItemFlag(url, false);
										updated = true;
									}
								} else {
									if (item.state == CacheItem.CacheState.DOWNLOADED) {
										// update the status to say we have this stored in the external cache
										boolean fileExists = false;
										if (useExternalCache) {
											if (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
												File cacheFile = new File(activity.cacheService.getFilePath(item.fileName));
												if (cacheFile.exists()) {
													fileExists = true;
												}
											}
										}
										if (fileExists) {
											activity.cacheService.setItemFlag(url, true);
										} else {
											activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}
								CacheItem.CacheState state = item.state;
								// QUEUED entries are queued again only when
								// CacheSettings.isDownloadAllowed() is on and the track is downloadable
								// and not live.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									// live streams can't be queued
									AudioItem info = playItem;
									if (info.isCacheable() && !info.type.isLiveStream()) {
										activity.cacheService.downloadFile(info.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// stop it if the playlist is not the same or this isn't the current track
									if (!sameList || !sameTrack) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current track of the player's playlist gets the player's state:
							// STREAMING or PLAYING while playing, PAUSED while paused; a stopped
							// player leaves the record alone.
							if (sameList && sameTrack) {
								AudioCacheService audioCacheService;
								CacheItem.CacheState state = CacheItem.CacheState.NONE;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										audioCacheService = activity.cacheService;
										state = CacheItem.CacheState.STREAMING;
									} else {
										audioCacheService = activity.cacheService;
										state = CacheItem.CacheState.PLAYING;
									}
									audioCacheService.setItemStatus(url, state);
									updated = true;
								} else if (activity.audioService.isPaused()) {
									audioCacheService = activity.cacheService;
									state = CacheItem.CacheState.PAUSED;
									audioCacheService.setItemStatus(url, state);
									updated = true;
								}
							}
						}
					}
				} else {
					// without the audio service, only make sure the cache flags match existing files
					int trackCount = activity.playlist.size();
					// Same file checks as the branch above, without any of the player-dependent
					// steps.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem playItem = activity.playlist.getItem(i);
						if (playItem != null) {
							String url = playItem.uri;
							if (activity.cacheService.hasItem(url)) {
								CacheItem item = activity.cacheService.getItem(url);
								if (item.cached) {
									// check that the cached file still exists
									boolean fileExists = false;
									if (useExternalCache) {
										if (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
											File cacheFile = new File(activity.cacheService.getFilePath(item.fileName));
											if (cacheFile.exists()) {
												fileExists = true;
											}
										}
									}
									if (!fileExists) {
										activity.cacheService.setItemFlag(url, false);
										updated = true;
									}
								} else {
									if (item.state == CacheItem.CacheState.DOWNLOADED) {
										// update the status to say we have this stored in the external cache
										boolean fileExists = false;
										if (useExternalCache) {
											if (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
												File cacheFile = new File(activity.cacheService.getFilePath(item.fileName));
												if (cacheFile.exists()) {
													fileExists = true;
												}
											}
										}
										if (fileExists) {
											activity.cacheService.setItemFlag(url, true);
										} else {
											activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Boolean updated) {
			// skip if cancelled
			if (isCancelled()) {
				return;
			}
			// only update list if something changed
			if (updated && activity.recyclerView != null) {
				// update list to show new statuses
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Turns AudioService broadcasts into UI updates: state changes switch buttons, blink and seek
	 * bar, position changes move the seek bar, text changes set the title and errors replace it.
	 * Registered in onStart and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// ignore if another playlist is in the player
			if (!isServicePlayingPlaylist()) {
				return;
			}
			if ("com.bradador.bts.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.bradador.bts.extra.STATE");
				intent.getIntExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlayerState constant; valueOf throws for anything
				// else, including null.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				
				switch (state) {
					case Preparing:
						// show prepared text
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// show pause button
						updatePlayPauseButtons(true);
						// stop the blinker
						stopTitleBlink();
						// reset seekbar
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// Reloads duration, position and title for the track that just started and
						// restarts the progress loop.
						refreshPlayerControls();
						// show pause button
						updatePlayPauseButtons(true);
						// stop the blinker
						stopTitleBlink();
						break;
					case Paused:
						// show play button and start the blinker
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						// reset seekbar
						if (seekBar == null) {
							// onStop may have released the seek bar, so it is looked up again
							// before the reset.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						// show play button
						updatePlayPauseButtons(false);
						// stop the blinker
						stopTitleBlink();
						// clear the title unless it already says there is no track
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// update the list to sync the button states
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.bradador.bts.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position defaults to 0 when the extra is absent.
					int position = intent.getIntExtra("com.bradador.bts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.bradador.bts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.bradador.bts.extra.NOW_PLAYING_TEXT");
				// Missing or empty text shows no_track; non-empty text is blanked while the player
				// is stopped unless the title already reads no_track.
				if (status != null && status.length() != 0) {
					// keep the title cleared while stopped
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							status = "";
						}
					}
				} else {
					status = getString(R.string.no_track);
				}
				setTrackTitle(status);
			} else if ("com.bradador.bts.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.bradador.bts.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.bradador.bts.extra.ERROR_MESSAGE");
				// A missing message leaves the title unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to Audio510422_PlaylistManager broadcasts: a loaded or expanded playlist replaces the
	 * displayed one and goes to the service, a failed load starts an expansion, and an expansion
	 * error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			if ("com.bradador.bts.Audio510422.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service counts as using this
				// screen's list when it has none or holds the same playlist as the old displayed
				// one.
				boolean isPlaying = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) {
						isPlaying = true;
					}
				}
				// Saved modes override whatever the loaded file carried.
				Playlist.RepeatMode repeat_mode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffle_mode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio510422_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// apply current repeat and shuffle modes to new playlist
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;
					// applyPlaylistToService may carry the service's current track into the new
					// list; when isPlaying is set, setPlaylist below hands the list over as well.
					applyPlaylistToService(playlist);
					setupRecyclerAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// save any changes to the playlist state
					savePlaylist();
					// audioService is non-null here because isPlaying can only be true when it
					// was.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// ensure correct player controls are visible
					refreshPlayerControls();
					// ensure blink state is correct
					if (audioService != null && isServicePlayingPlaylist()) {
						AudioService.PlayerState state = audioService.getState();
		        		if (state == AudioService.PlayerState.Paused) {
		        			if (blinkTimer != null) {
	    	        			blinkTimer.start();
		        			}
		        		}
					}
				}
			} else if ("com.bradador.bts.Audio510422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// ask for it to be expanded
				expandPlaylist();
			} else if ("com.bradador.bts.Audio510422.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED minus the save, since expandPlaylist already
				// sends SAVE_AFTER_EXPANDING; the spinner stops whether or not a playlist came
				// back.
				boolean isPlaying = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) {
						isPlaying = true;
					}
				}
				Playlist.RepeatMode repeat_mode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffle_mode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio510422_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// apply current repeat and shuffle modes to new playlist
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;
					applyPlaylistToService(playlist);
					setupRecyclerAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshProgress();
			} else if ("com.bradador.bts.Audio510422.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.bradador.bts.Audio510422.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = intent.getStringExtra("com.bradador.bts.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bradador.bts.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.bradador.bts.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
		
	@Override
	public void onItemClick(int position) {
		
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
		
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Track info is offered only when the item exists.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// hasTelephony is true on any device with a phone radio, so the ringtone entry is hidden
			// only on devices without telephony.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
		
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		
		return getString(R.string.Audio510422_activity_title);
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
	protected  boolean isParentReachable() {
		
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		// Request code 50 comes from requestSettingsPermissionAndSetSound: with write access now
		// granted the stored sound request is retried, and without it the request is dropped.
		switch (requestCode) {
			// returning from the write settings screen
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
						checkPermissionAndSetSound(pendingPermissionRequest, pendingRingtoneType);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingRingtoneType = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.play:
				// Hands the displayed playlist to the service and starts at its current index, or
				// at 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.bradador.bts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// With the service on this playlist it skips; otherwise only the displayed list's
				// cursor moves and the rows redraw, and nothing plays.
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on the
				// playlist's field.
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
				switch (getSavedRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// Items from onCreateItemContextMenu carry the track position as their item ID and the
		// action as their group ID. An ID of -1 goes straight to super.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		// Groups 1 to 3 set a ringtone, notification or alarm sound; without write-settings access
		// the user is first sent through the settings dialog, otherwise the storage permission
		// check runs.
		switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetSound(1, position);
					} else {
						requestSettingsPermissionAndSetSound(1, position);
					}
				}
				return true;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetSound(2, position);
					} else {
						requestSettingsPermissionAndSetSound(2, position);
					}
				}
				return true;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetSound(3, position);
					} else {
						requestSettingsPermissionAndSetSound(3, position);
					}
				}
				return true;
			// The shared text comes from buildNowPlayingText and falls back to listening_to with
			// the app name when the item yields nothing.
			case 4:	// Share
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							StringBuilder text = new StringBuilder();
							String status = buildNowPlayingText(audioItem);
							if (status.length() == 0) {
								status = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
							}
							text.append(status);
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text.toString());
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				return true;
			// Group 6 queues the track for dialog 3, whose onPrepareDialog starts the lookup.
			case 6:
				// show track info dialog
				if (playlist != null) {
					AudioItem trackToShow = playlist.getItem(position);
					if (trackToShow != null) {
						if (trackToShow.type.isLiveStream()) {
							// cue up the track for the dialog
							pendingItem = trackToShow;
							showDialog(3);
						} else {
							// cue up the track for the dialog
							pendingItem = trackToShow;
							showDialog(3);
						}
					}
				}
				return true;
			// Group 11 downloads a cacheable, non-live track and then plays it: a PendingIntent
			// with the play action, position, playlist ID, manager prefix, title and a nested load
			// intent goes to the cache service, or rides on a download intent when no cache
			// service is held.
			case 11:
				// check we have a playlist
				if (playlist != null) {
					// find the selected track
					AudioItem trackToPlay = playlist.getItem(position);
					// live streams cannot be cached
					if (trackToPlay != null && trackToPlay.isCacheable() && !trackToPlay.type.isLiveStream()) {
            			// unique ID for the play action
            			final int PLAY_REQUEST = IdGenerator.next();
            			final Playlist currentPlaylist = playlist;
	        			String trackTitle = trackToPlay.title;
        				// intent that plays the track once it is cached
        				Intent updatePlaylistIntent = new Intent("com.bradador.bts.audio.action.PLAY", null, this, AudioService.class);
        				updatePlaylistIntent.putExtra("com.bradador.bts.extra.TRACK_INDEX", position);
        				updatePlaylistIntent.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
        				if (currentPlaylist != null) {
		        			updatePlaylistIntent.putExtra("com.bradador.bts.extra.PLAYLIST_ID", currentPlaylist.id);
        				}
        				updatePlaylistIntent.putExtra("com.bradador.bts.extra.PLAYLIST_MANAGER_PREFIX", Audio510422_PlaylistManager.getActionPrefix());
	        			// add track title if we have one
	        			if (trackTitle != null && !trackTitle.isEmpty()) {
	                        updatePlaylistIntent.putExtra("com.bradador.bts.extra.TITLE", trackTitle);
	                    }
	        			// add the load intent so the service can restore the playlist
	        			Intent loadPlaylistIntent = Audio510422_PlaylistManager.createLoadIntent(this, "Audio510422_playlist.json");
	        			updatePlaylistIntent.putExtra("com.bradador.bts.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
        				// Request codes from IdGenerator keep the two PendingIntents apart, since
        				// PendingIntents with equal intents and equal request codes are shared by
        				// the system.
        				PendingIntent servicePlayTrackIntent = PendingIntent.getService(this, PLAY_REQUEST, updatePlaylistIntent, 0);
        				if (servicePlayTrackIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        					return true;
        				}
    					// if the cache service is ready
                    	if (cacheService != null) {
                            cacheService.download(trackToPlay.uri, false, true, servicePlayTrackIntent);
                    	} else {
                    		Intent cacheIntent = new Intent("com.bradador.bts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    				        cacheIntent.putExtra("com.bradador.bts.extra.FROM_URI", trackToPlay.uri);
    				        cacheIntent.putExtra("com.bradador.bts.extra.AUTOPLAY", true);
    				        cacheIntent.putExtra("com.bradador.bts.extra.AUTOPLAY_INTENT", servicePlayTrackIntent);
                			startService(cacheIntent);
                    	}
                    	// break leads to the shared tail, which runs the analytics calls and
                    	// returns true.
                    	break;
		            }
				}
				return true;
			// Group 12 only downloads: the intent path sends AUTOPLAY false and no play intent.
			case 12:
				// check we have a playlist
				if (playlist != null) {
					AudioItem trackToPlay = playlist.getItem(position);
					if (trackToPlay != null && trackToPlay.isCacheable() && !trackToPlay.type.isLiveStream()) {
	        			if (cacheService != null) {
		        			cacheService.downloadFile(trackToPlay.uri);
		        			return true;
		                } else {
	        				Intent removeIntent = new Intent("com.bradador.bts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	        				removeIntent.putExtra("com.bradador.bts.extra.FROM_URI", trackToPlay.uri);
	        				removeIntent.putExtra("com.bradador.bts.extra.AUTOPLAY", false);
	        				startService(removeIntent);
	        				return true;
	    				}
	        		}
				}
				return true;
			// Group 13 cancels a download and needs a held cache service; without one the tap does
			// nothing.
			case 13:
				// check we have a playlist
				if (playlist != null && cacheService != null) {
					AudioItem trackToClear = playlist.getItem(position);
					if (trackToClear != null) {
						cacheService.cancelDownload(trackToClear.uri);
						return true;
					}
				}
				return true;
			case 14:
			// Groups 14 and 15 both play the track at the position.
			case 15:
				playTrackAt(position);
				break;
			// Groups 16 and 17 act only on the service's current track of this playlist, resetting
			// startPosition and auto-resume before sending pause or stop.
			case 16:
				// pause if this is the current track of the playing list
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;
			case 17:
				// stop if this is the current track of the playing list
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;
			case 18:
				// reset the playback progress
				if (audioService != null && playlist != null) {
					boolean refreshList = false;
					// Only the track currently loaded in the service is rewound in the player. Any
					// other track only has its stored progress zeroed in the cache service, which
					// is keyed by the track URI (getUri).
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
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
				return true;
			case 19:
				if (playlist != null) {
					AudioItem trackToClear = playlist.getItem(position);
					if (trackToClear != null) {
						if (cacheService != null) {
							cacheService.deleteItem(trackToClear.uri);
							return true;
						} else {
							Intent removeIntent = new Intent("com.bradador.bts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							removeIntent.putExtra("com.bradador.bts.extra.FROM_URI", trackToClear.uri);
							startService(removeIntent);
							return true;
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		// Reached only through a break: a started cache-and-play in group 11, or groups 14 and 15.
		getEventName();
		getActivityTitleForAnalytics();
		return true;
		
	}
	
	/**
	 * Builds the screen: inflates the player controls, wires the buttons, sets up the list,
	 * restores saved state, reads the autoplay extra and then either requests the saved playlist
	 * or builds one from resources. Binding and receivers wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio510422_activity_title);
		
	    // The controls come from a ViewStub and must be inflated before the findViewById calls
	    // below, or every control lookup would return null.
	    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the ID from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// attach click listeners for the player controls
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
		ImageButton buttonPrev = (ImageButton) findViewById(R.id.prev);
		if (buttonPrev != null) {
			buttonPrev.setOnClickListener(this);
		}
		ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
		if (buttonNext != null) {
			buttonNext.setOnClickListener(this);
		}

		ImageButton buttonShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (buttonShuffle != null) {
			buttonShuffle.setOnClickListener(this);
		}

		ImageButton buttonRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (buttonRepeat != null) {
			buttonRepeat.setOnClickListener(this);
		}

		// RecyclerView with LayoutManager for scrolling playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView must exist in the layout; later code uses it without null checks.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
		// -1 means not yet resolved. The resolved value is passed to AppUtils.getAppName for the
		// share fallback text.
		if (defaultColor == -1) {
			defaultColor = AppUtils.getAppNameResId(this);
		}
		
		boolean restoringTrackInfo = false;
		
		// restore any saved instance state
        if (savedInstanceState != null) {
        	// Keys match those written in onSaveInstanceState.
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	restoringTrackInfo = showingTrackInfo;
        	lastBadUrl = savedInstanceState.getString("LastBad7Html");
			// there might have been an item we were updating the info for
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was still running also counts as showing info, which forces a fresh
			// playlist load below.
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// get the playback status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Spinner and refresh flags survive rotation, so an expansion that is still running
			// keeps its indicator.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        
		// autoplay information supplied via intent
		Intent intent = getIntent();
		// Only a fresh start reads autoplay, so a rotation does not replay the track.
		if ((intent != null) && (savedInstanceState == null)) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		// restore playlist if it's not loading or expanding
		playlistRestorePending = false;
		// When the manager is idle, an expandable playlist is requested from the saved file and
		// arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; otherwise the list is built from the
		// resource arrays at once.
		if (!Audio510422_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio510422_track_types, R.array.Audio510422_track_files);
			if (playlistExpandable) {
				// an expandable playlist gets a refresh action
				needRefreshAction = true;
				// load the saved playlist, forcing a reload while track info is shown or pending
				long maxAgeMillis = showingTrackInfo || restoringTrackInfo ? 0L : 86400000L;
				// Example: a normal start passes 86400000 ms, the same one day onRestart computes;
				// with track info showing or pending it passes 0.
				loadPlaylist(maxAgeMillis);
			} else {
				// The expander takes files, titles, descriptions and types by index from four
				// resource arrays, then modes from saved preferences, before build.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio510422/playlist_949517_798737_510422";
				Playlist.PlaylistExpander expanded = expander.addTracks(this, R.array.Audio510422_track_files, R.array.Audio510422_track_titles, R.array.Audio510422_track_descriptions, R.array.Audio510422_track_types);
				expanded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expanded.shuffleMode = getSavedShuffleMode();
				expanded.repeatMode = getSavedRepeatMode();
				expanded.ownerClassName = this.getClass().getName();
				playlist = expanded.build();
				setupRecyclerAdapter();
			}
		} else {
			// on first start check again whether the playlist is expandable
			if (savedInstanceState == null) {
				// On a fresh start while the manager is busy, the refresh item follows
				// expandability; a recreated activity keeps its restored values.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio510422_track_types, R.array.Audio510422_track_files);
				needRefreshAction = playlistExpandable;
			}
			// if it's currently expanding show the refresh progress
			if (Audio510422_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		
		// let the hardware volume keys adjust the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display mDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (mDisplay != null) {
			lastRotation = mDisplay.getRotation();
		}
		
		// set the colors based on the theme
		applyThemeColors(-1);
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
        // Dialog 2 shows track info and dialog 3 shows progress while that info loads; other IDs
        // go to super.
        switch(id) {
	        // track info
	        case 2: {
				// Kept so onPrepareDialog can fill the view each time the dialog shows.
				View mDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				trackInfoView = mDialogView;
				return new AlertDialog.Builder(this).setCancelable(true)
						.setView(mDialogView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
	        }
	        // progress while the track info is loading
	        case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                       // A null pendingTask means the result has already arrived, because
                       // each result path clears it. Cancelling at that point does nothing.
                       if (pendingTask != null) {
                    	   pendingTask.cancel(true);
                    	   pendingTask = null;
                    	   pendingItem = null;
                    	   removeDialog(3);
                       }
                    }
                });
    			return dialog;
        	}
        }
        return super.onCreateDialog(id);
		
	}
	
	/**
	 * Keeps share only when enabled and refresh only when needed; a spinner requested before the
	 * menu existed starts now that the refresh item does.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
        if (shareActionEnabled) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	        	shareItem.setShowAsAction(2);
            }
	    	if (shareItem != null) {
	        	shareItem.setShowAsAction(2);
	        	shareItem.setIcon(R.drawable.ic_share_black_24dp);
	    	}
	    } else {
	    	menu.removeItem(R.id.share);
	    }

        if (needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// progress may have been requested before the menu existed
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
		
    }
	
	@Override
	public void onDelayedAdLoad() {
		
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
	}
	
	@Override
	protected void onDestroy() {
		
		// don't show track info after this
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		// Cleared so later callbacks that check audioService skip their updates.
		audioService = null;
		
		// stop the blinker so it no longer holds the activity
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		
		super.onDestroy();

	}

	/**
	 * handled decides whether super also sees the item; an unhandled item returns super's answer.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		
		int id = menuItem.getItemId();
		
		boolean handled = false;
		
		switch (id) {
			case R.id.goto_current_track: {
				// This item always answers with the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
            }
			case R.id.refresh: {
				// save the current playlist position
				savePlaybackState();
				// expand the playlist
				expandPlaylist();
				handled = true;
				getEventName();
				getActivityTitleForAnalytics();
				break;
            }
			case R.id.share: {
    			// Prefers the service's now-playing text plus its web URL, then the displayed
    			// playlist's current item, then listening_to with the app name.
    			String status = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					// no_track counts as no title.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						status = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isWebUrl()) {
						if (status.length() > 0) {
							status += " ";
						}
    				    status += audioItem.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						status = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
        		if (status.length() == 0) {
        			status = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
        		}
        		Intent shareIntent = new Intent(Intent.ACTION_SEND);
        		shareIntent.setType("text/plain");
        		shareIntent.putExtra(Intent.EXTRA_TEXT, status);
	            startActivity(shareIntent);
            	handled = true;
            	break;
	        }
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				// Repeat items need a playlist; without one they fall through to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			default:
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			}
			return false;
		}

		return true;
		
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		
		// save the position
		savePlaybackState();
		
		// next rotation shouldn't be retaining instance
		retainingInstance = false;
		
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		super.onPrepareDialog(id, dialog);
		TextView mTextView;
        // Runs each time a managed dialog shows: for 2 it copies the trackInfo fields into the
        // view, for 3 it starts the lookup for pendingItem.
        switch(id) {
	        case 2: {
		        // Fields are applied only while showingTrackInfo is set.
		        if (showingTrackInfo && trackInfoView != null) {
		            mTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
		            if (mTextView != null) {
		            	mTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
		            }
		            View trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
		            View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
		            mTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
		            // Heading, rule and text of a section share visibility: all shown with the
		            // text when the field is non-empty, all gone otherwise.
		            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			            if (trackInfoHeading != null) {
				            trackInfoHeading.setVisibility(View.VISIBLE);
			            }
			            if (trackInfoLine != null) {
				            trackInfoLine.setVisibility(View.VISIBLE);
			            }
			            if (mTextView != null) {
			            	mTextView.setText(trackInfoArtist);
				            mTextView.setVisibility(View.VISIBLE);
			            }
		            } else {
			            if (trackInfoHeading != null) {
				            trackInfoHeading.setVisibility(View.GONE);
			            }
			            if (trackInfoLine != null) {
				            trackInfoLine.setVisibility(View.GONE);
			            }
			            if (mTextView != null) {
				            mTextView.setVisibility(View.GONE);
			            }
		            }
		            trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
		            trackInfoLine = trackInfoView.findViewById(R.id.album_line);
		            mTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
		            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			            if (trackInfoHeading != null) {
				            trackInfoHeading.setVisibility(View.VISIBLE);
			            }
			            if (trackInfoLine != null) {
				            trackInfoLine.setVisibility(View.VISIBLE);
			            }
			            if (mTextView != null) {
			            	mTextView.setText(trackInfoAlbum);
				            mTextView.setVisibility(View.VISIBLE);
			            }
		            } else {
			            if (trackInfoHeading != null) {
				            trackInfoHeading.setVisibility(View.GONE);
			            }
			            if (trackInfoLine != null) {
				            trackInfoLine.setVisibility(View.GONE);
		            }
			            if (mTextView != null) {
				            mTextView.setVisibility(View.GONE);
			            }
		            }
		            trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
		            trackInfoLine = trackInfoView.findViewById(R.id.year_line);
		            mTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
		            if (trackInfoYear != null && trackInfoYear.length() > 0) {
			            if (trackInfoHeading != null) {
				            trackInfoHeading.setVisibility(View.VISIBLE);
			            }
			            if (trackInfoLine != null) {
				            trackInfoLine.setVisibility(View.VISIBLE);
			            }
			            if (mTextView != null) {
			            	mTextView.setText(trackInfoYear);
				            mTextView.setVisibility(View.VISIBLE);
			            }
		            } else {
			            if (trackInfoHeading != null) {
				            trackInfoHeading.setVisibility(View.GONE);
			            }
			            if (trackInfoLine != null) {
				            trackInfoLine.setVisibility(View.GONE);
			            }
			            if (mTextView != null) {
				            mTextView.setVisibility(View.GONE);
			            }
		            }
		            trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		            trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
		            mTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			            if (trackInfoHeading != null) {
				            trackInfoHeading.setVisibility(View.VISIBLE);
			            }
			            if (trackInfoLine != null) {
				            trackInfoLine.setVisibility(View.VISIBLE);
			            }
			            if (mTextView != null) {
			            	mTextView.setText(trackInfoShoutcast);
				            mTextView.setVisibility(View.VISIBLE);
			            }
		            } else {
			            if (trackInfoHeading != null) {
				            trackInfoHeading.setVisibility(View.GONE);
			            }
			            if (trackInfoLine != null) {
				            trackInfoLine.setVisibility(View.GONE);
			            }
			            if (mTextView != null) {
				            mTextView.setVisibility(View.GONE);
			            }
		            }
		            trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
		            trackInfoLine = trackInfoView.findViewById(R.id.description_line);
		            mTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
		            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			            if (trackInfoHeading != null) {
				            trackInfoHeading.setVisibility(View.VISIBLE);
			            }
			            if (trackInfoLine != null) {
				            trackInfoLine.setVisibility(View.VISIBLE);
			            }
			            if (mTextView != null) {
			            	mTextView.setText(trackInfoDescription);
				            mTextView.setVisibility(View.VISIBLE);
				            // The scroll is posted so it runs after the new text has been laid
				            // out; scrolling at once would measure against the old content.
				            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				            // restore scroll position
				            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
				            }
			            }
		            } else {
			            if (trackInfoHeading != null) {
				            trackInfoHeading.setVisibility(View.GONE);
			            }
			            if (trackInfoLine != null) {
				            trackInfoLine.setVisibility(View.GONE);
			            }
			            if (mTextView != null) {
				            mTextView.setVisibility(View.GONE);
			            }
		            }
		        }
				break;
	        }
	        case 3: {
		        // Live streams use UrlInfoTask unless their URI matches lastBadUrl, assets use
		        // AssetInfoTask on a descriptor opened from the playlist folder, and other tracks
		        // use StreamInfoTask.
		        AudioItem item = pendingItem;
	            if (item != null) {
	                if (item.type.isLiveStream()) {
	                	if (isDifferentFromLastBad(item.uri)) {
			                // cue up the task
			                pendingItem = item;
		                	Audio510422PlaylistCallback callback = new Audio510422PlaylistCallback(this, item);
		                	UrlInfoTask streamInfoTask = new UrlInfoTask(callback);
			                // save the task for later cancel behavior
		                	pendingTask = streamInfoTask;
		                	streamInfoTask.execute(item.uri);
	                	} else {
	                		// this stream already failed, show what we have
		        			showTrackInfoDialog(item, StreamInfo.empty());
	                	}
	                } else {
		                // cue up the task
		                pendingItem = item;
	                	final InfoCallback callback = new Audio510422InfoCallback(this, item);
	                	if (item.isAsset()) {
	                		AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
	                		pendingTask = assetInfoTask;
	                		try {
	                			String fileName = item.uri;
	                			String folder = (playlist != null) ? playlist.folder : null;
	                			// Example: folder "music" and file "a.mp3" give "music/a.mp3"; a
	                			// null or empty folder leaves "a.mp3".
	                			String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
	                			assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
	                		} catch (IOException e) {
	                			e.printStackTrace();
	                			pendingTask = null;
	                			pendingItem = null;
	                			if (handler != null) {
	                				handler.post(new Audio510422TrackInfoRunnable(this, item));
	                			}
	                		}
	                	} else {
		                	StreamInfoTask task = new StreamInfoTask(callback);
			                // save the task for later cancel behavior
			    			pendingTask = task;
			    			task.execute(item.uri);
	                	}
	                }
	            } else {
					// With no pending item there is nothing to fetch, so the progress dialog is
					// dismissed with a toast on the next turn of the message loop.
					if (handler != null) {
						handler.post(new Audio510422ErrorToast(this));
					}
				}
				break;
	        }
        }
		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// set shuffle
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu item matching the saved shuffle mode: off for SEQUENTIAL, on for any
		// other mode.
		if (shuffleModeMenu != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
			if (shuffleModeSubMenu != null) {
				int itemId = R.id.shuffle_mode_on;
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				}
				MenuItem menuItem = shuffleModeSubMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		
		// set repeat
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int itemId = R.id.repeat_mode_off;
				// ONE_TRACK and ALL_TRACKS pick their own items; any other mode checks off.
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem = repeatModeSubMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		
		// Request codes are the menu actions: 1 sets a ringtone (type 1), 2 a notification (type
		// 2) and 3 an alarm (type 4), with pendingRingtoneType giving the track position. Only a
		// first result of granted goes ahead.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setRingtoneOrSound(pendingRingtoneType, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setRingtoneOrSound(pendingRingtoneType, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setRingtoneOrSound(pendingRingtoneType, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// reset the saved state
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
		
	}
	
	@Override
	protected void onRestart() {
		
		super.onRestart();
		
		// Only expandable playlists refresh: an EXPANDED status expands again, a SAVED one reloads
		// the file if it is under a day old, and other statuses leave the list alone.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio510422_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// reload the saved playlist if it's less than a day old
				long MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
				loadPlaylist(MAX_AGE_MILLISECS);
			}
		}
		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
		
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
    public void onSaveInstanceState(Bundle outState) {
		
		// Writes everything onCreate restores; pendingItem is written only while a lookup is
		// running.
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// save scroll position
	    if (showingTrackInfo && trackInfoView != null) {
	        View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollView != null) {
	        	// Read from the live view only while the dialog shows; otherwise the key is absent
	        	// and onCreate falls back to 0.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }
	
	@Override
    protected void onStart() {
		
		super.onStart();
		
		// refresh service settings from preferences
		playerType = PodcastPreferences.getPlayerType(this);
		
		// bindRequested stops a second bindService while the first connection is still pending.
		// onStop resets both flags when it unbinds.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent audioIntent = new Intent("com.bradador.bts.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// register service receivers to listen for updates
		if (audioServiceReceiver == null) {
			// Each receiver registers only while its field is null, and onStop unregisters and
			// clears it, so every start after a stop registers each one once.
			IntentFilter filter = new IntentFilter("com.bradador.bts.broadcast.STATE_CHANGED");
			filter.addAction("com.bradador.bts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bradador.bts.broadcast.POSITION_CHANGED");
		    filter.addAction("com.bradador.bts.broadcast.TRACK_CHANGED");
		    filter.addAction("com.bradador.bts.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bradador.bts.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.bradador.bts.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bradador.bts.Audio510422.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bradador.bts.Audio510422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bradador.bts.Audio510422.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.bradador.bts.Audio510422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.bradador.bts.Audio510422.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// ensure correct play/pause button selection
		refreshPlayerControls();
		
	}
	
	@Override
    protected void onStop() {
		
		super.onStop();
		
		// Saves unless the manager is already saving.
		if (playlistExpandable && !Audio510422_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			// The sync task reads the screen's state, so it stops with the screen.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinds when connected or while a bind is still pending. onServiceDisconnected is not
		// called on unbind, so both flags are reset here.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		// unregister service receivers from updates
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
		
		// release view references
		titleView = null;
		// refreshPlayerControls looks the seek bar up again, and clearing it also ends the
		// progress loop.
		seekBar = null;
		
		stopRefreshProgress();

	}
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		
		// -1 means no swatch primary, and the controls background keeps its color; the swatch's
		// secondary becomes the control color, where -1 again selects the theme color.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicLayout != null) {
				musicLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(secondaryColor);
		
	}
	
	@Override
	protected void onUserLeaveHint() {
		
	}
	
	@Override
	protected void setContentView() {
		
		this.setContentView(R.layout.audio_main);
		
	}
	
	/**
	 * A color of -1 means the color is derived from the toolbar theme. Opaque white (0xFFFFFFFF)
	 * also equals -1 and takes that path. secondaryColor is the toolbar theme's secondary text
	 * color, derived from primaryColor, and tints shuffle and repeat when off.
	 */
	private void applyThemeColors(int color) {
		
		// -1 means: take the control color from the toolbar theme
		if (color == -1) {
			// A zero theme ID leaves primaryColor at its previous value.
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				int foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				primaryColor = foregroundColor;
			}
		} else {
			primaryColor = color;
		}
		// secondaryColor equals primaryColor unless the toolbar theme supplies a secondary text
		// color.
		secondaryColor = primaryColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
		}
		// Play, pause, prev, next and the three text labels take primaryColor; shuffle and repeat
		// take secondaryColor until their indicator methods recolor them.
		ImageView playIndicator = (ImageView) findViewById(R.id.play);
		if (playIndicator != null) {
			playIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
		if (pauseIndicator != null) {
			pauseIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeIndicator = (TextView) findViewById(R.id.track_title);
		if (timeIndicator != null) {
			timeIndicator.setTextColor(primaryColor);
		}
		timeIndicator = (TextView) findViewById(R.id.time_current);
		if (timeIndicator != null) {
			timeIndicator.setTextColor(primaryColor);
		}
		ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
		if (prevIndicator != null) {
			prevIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIndicator = (ImageView) findViewById(R.id.next);
		if (nextIndicator != null) {
			nextIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		timeIndicator = (TextView) findViewById(R.id.time_total);
		if (timeIndicator != null) {
			timeIndicator.setTextColor(primaryColor);
		}
		
	}
	
	private boolean isDifferentFromLastBad(String url) {
		
    	// Example: a null URL gives false; with lastBadUrl null, any non-null URL gives true.
    	return url != null && !url.equals(lastBadUrl);
		
	}
	
	private boolean canWriteSettings() {
		
		// Write-settings access is a runtime grant only from API 23; older versions count as
		// granted.
		if (Build.VERSION.SDK_INT >= 23) {
			return android.provider.Settings.System.canWrite(this);
		}
		return true;
		
	}
	
	/**
	 * Stores the request, then either sets the sound at once or asks for WRITE_EXTERNAL_STORAGE
	 * and returns; a grant comes back through onRequestPermissionsResult with the type as request
	 * code.
	 */
	private void checkPermissionAndSetSound(int type, int index) {
		
		// save these now in case we're pending a permission result
		pendingPermissionRequest = type;
		pendingRingtoneType = index;
		// check if we need to request the permission
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due the user sees a dialog first; OK requests the permission,
			// and any other button or a cancel drops the stored request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio510422.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
							default:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				};
				// prompt user to grant a permission
				showPermissionDialog(message, buttonListener, cancelListener);
			} else {
				// request the permission; results checked in onRequestPermissionsResult()
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
			// we'll be back after the call
			return;
		}
		// Types map to RingtoneManager constants: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3
		// to TYPE_ALARM, which is 4.
		switch (type) {
			case 1:
				setRingtoneOrSound(index, 1);
				break;
			case 2:
				setRingtoneOrSound(index, 2);
				break;
			case 3:
				setRingtoneOrSound(index, 4);
				break;
			default:
				break;
		}
		// reset the pending state in case we previously asked for permission then returned from settings
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
		
	}
	
	/**
	 * Explains the need for write-settings access; OK opens the system screen for this package,
	 * whose result returns to onActivityResult with code 50, and any other answer drops the stored
	 * request.
	 */
	private void requestSettingsPermissionAndSetSound(int type, int index) {
		
		// save these now, they are used when returning from the settings screen
		pendingPermissionRequest = type;
		pendingRingtoneType = index;
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE: {
						// open the system screen that grants write settings access
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.bradador.bts"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
		
	}
	
	private SharedPreferences getPrefs() {
		
		// A named file, unlike getPreferences, which is tied to this activity; it holds
		// REPEAT_MODE and PLAYLIST_MODE.
		return getSharedPreferences("com.bradador.bts.AudioActivity", Context.MODE_PRIVATE);
		
	}
	
	private boolean isServicePlayingPlaylist() {
		// True only when the service holds the same playlist as the screen; most control updates
		// check this first.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private Playlist.RepeatMode getSavedRepeatMode() {
		// The stored name wins, with OFF as its default, and valueOf throws if the name matches no
		// constant; the playlist, service and OFF fallbacks apply only when prefs is null.
		Playlist.RepeatMode mode = null;
		// if possible use the value from last session
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		// if no saved value get it from the playlist or the service
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	private Playlist.ShuffleMode getSavedShuffleMode() {
		// Same lookup as getSavedRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
		Playlist.ShuffleMode mode = null;
		// if possible use the value from last session
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		// if no saved value get it from the playlist or the service
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony; only a reported PHONE_TYPE_NONE gives
		// false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private void setCurrentTimeText(String text) {
		// Looked up once and cached; onStop does not clear this view.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * Without a refresh item yet, the request is remembered and onCreateOptionsMenu starts the
	 * spinner later.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			// The flag is cleared even without a menu, so a finished load does not start a spinner
			// afterwards.
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * With the service on this playlist and a track loaded, sets the maximum, position, times and
	 * title and restarts the progress loop; without the service on this playlist, everything
	 * resets to no_track and 0:00 and the rows redraw.
	 */
	private void refreshPlayerControls() {
		// Looked up on every call because onStop clears seekBar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				boolean trackLoaded = audioService.hasTrack();
				if (trackLoaded) {
    				seekBar.setMax(audioService.getDuration());
        			// The service's text replaces the title only when nothing meaningful is shown
        			// yet.
        			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
        			    setTrackTitle(audioService.getNowPlayingText());
        			}
					int position = audioService.getCurrentPosition();
					String currentTimeText;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTimeText = TimeFormatter.format(position);
					} else {
						position = 0;
						seekBar.setProgress(position);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);
					int duration = audioService.getDuration();
					String totalTimeText = "0:00";
    				if (duration != -1) {
    					totalTimeText = TimeFormatter.format(duration);
    				}
    				setTotalTimeText(totalTimeText);
    				if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
    			} else {
    				seekBar.setProgress(0);
    			}
				// update seek position as user moves slider
    			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// A user drag seeks the service only while it holds this playlist; the
						// label follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist()) {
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
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				String title = getString(R.string.no_track);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(title);
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private void updatePlayPauseButtons(boolean showPause) {
		// show play button on reset or pause, pause button otherwise
		showPause = showPause && isServicePlayingPlaylist();
		// Exactly one of the two buttons is visible once both exist.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
	 * other value, so callers must map menu actions first.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
	
	private static String getEventName() {
		
		// Returns "audio_event".
		String pluralName = "Audio";
		return pluralName.toLowerCase() + "_event";
		
	}
	
	private void savePlaybackState() {
		// save the current position in the list
		if (layoutManager != null) {
			// Stores the first fully visible row; -1, when no row is fully visible, becomes 0, and
			// setupRecyclerAdapter scrolls back to this row.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null) {
	            SharedPreferences.Editor editor = prefs.edit();
	            if (editor != null) {
	                editor.putInt("listIndex", index);
	                // save playback state for later restoration
	                if (playlist != null) {
		                editor.putString("playerState", playlist.playerState.name());
		                editor.putInt("currentTrack", playlist.getCurrentIndex());
	                }
	                // commit writes synchronously, so the values are stored before the method
	                // returns.
	                editor.commit();
		        }
	        }
       }
	}
	
	/**
	 * Checks in order that external storage is mounted, the position is valid, the track is not a
	 * live stream and a ringtone target has telephony, then starts SetRingtoneService with track,
	 * folder and type; a failed check shows a toast instead.
	 */
	private void setRingtoneOrSound(int position, int type) {
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// a ringtone can't be set on devices without telephony
					if (!hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// start the service to update the ringtone
					Intent ringtone = new Intent(this, SetRingtoneService.class);
					ringtone.putExtra("com.bradador.bts.SetRingtoneService.AUDIO_ITEM", audioItem);
					ringtone.putExtra("com.bradador.bts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtone.putExtra("com.bradador.bts.SetRingtoneService.RINGTONE_TYPE", type);

					startService(ringtone);

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Applies the mode to the displayed list and to the service's list, updates the button, saves
	 * PLAYLIST_MODE and shows the message when there is one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// apply the shuffle mode to the displayed playlist
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// apply the shuffle mode to the service in case it's playing
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			// shuffle the service list unless it shares the displayed list's order
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// save preference for next session
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
    }
	
	/**
	 * Sets the mode on the service, then on the displayed list, the button and the REPEAT_MODE
	 * preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// apply the repeat mode to the service in case it's playing
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		// apply the repeat mode to the displayed playlist
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// update the indicator
		updateRepeatIndicator(mode);
		// save preference for next session
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share buttonListener, which tells them apart by its which argument.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create().show();
		
	}
	
	/**
	 * Takes a lookup result: clears the lookup state at once, then on the handler's thread closes
	 * dialog 3, fills the trackInfo fields and opens dialog 2.
	 */
	void showTrackInfoDialog(final AudioItem item, final StreamInfo streamInfo) {

    	// release the reference to the pending track in any case
		pendingTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// StreamInfo.empty() is compared by identity; that instance, like null, gives
					// only the title and an empty stream section.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String br = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0) {
							// Example: title "Radio" with song "Tune" gives "Radio", two line
							// breaks, then "Tune".
							trackInfoTitle = item.title + br + br + streamInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// One line each for online or offline status, current and unique
						// listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
								+ br + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + br + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
								+ br + getString(R.string.metadata_bitrate, streamInfo.bitrate);

					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
		
	}		 
	
	private void showToast(String message) {
		// Null or empty messages show nothing.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio510422.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	void stopTitleBlink() {
		// stop the blinker and leave the current time visible
		if (blinkTimer != null && currentTimeView != null) {
			// Runs only once setCurrentTimeText has looked up the label; before that neither the
			// timer nor the label changes.
			blinkTimer.stop();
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
		pendingTask = null;
		pendingItem = null;
	}
	
	/**
	 * Hands the manager a playlist built from an expander with only path, modes and owner set,
	 * then asks it to expand from the four resource arrays and save to the JSON file; the answer
	 * arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.bradador.bts.Audio510422.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio510422_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio510422/playlist_949517_798737_510422";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio510422_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILES_RES_ID", R.array.Audio510422_track_files);
		intent.putExtra("com.bradador.bts.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio510422_track_titles);
		intent.putExtra("com.bradador.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio510422_track_descriptions);
		intent.putExtra("com.bradador.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio510422_track_types);
		intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", "Audio510422_playlist.json");
		intent.putExtra("com.bradador.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshProgress();
	}
	
	/**
	 * maxAge bounds how old the saved file may be, and 0 is passed to force a reload; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.bradador.bts.Audio510422.PlaylistManager.action.LOAD", null, this, Audio510422_PlaylistManager.class);
		intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", "Audio510422_playlist.json");
		intent.putExtra("com.bradador.bts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.bradador.bts.Audio510422.PlaylistManager.action.SAVE", null, this, Audio510422_PlaylistManager.class);
		intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", "Audio510422_playlist.json");
		// The intent carries only the file name, so the playlist goes to the manager's static
		// current playlist before the service starts.
		Audio510422_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Pushes newPlaylist to the service. A service list that is neither identical to the displayed
	 * list nor the same as newPlaylist is left alone; otherwise the service's current track is
	 * located in newPlaylist and the player state copied before setPlaylist.
	 */
	private void applyPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				if (!audioPlaylist.isIdentical(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// carry the service's current track over to the new playlist
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Creates the adapter on the first call and swaps its playlist afterwards, restores the saved
	 * scroll row, then plays a pending autoplay or restore track.
	 */
	private void setupRecyclerAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio510422);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// listIndex defaults to 0, the top row.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean servicePlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on another playlist,
				// so a playing service or one paused on this list is not interrupted;
				// autoPlayTrack is consumed either way.
				if (audioService.isStopped() || (audioService.isPaused() && !servicePlayingPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playlistRestorePending) {
				boolean servicePlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !servicePlayingPlaylist)) {
					playTrackAt(0);
				}
			} else {
				// Neither autoplay nor restore is pending, so there is no flag to clear.
				return;
			}
			playlistRestorePending = false;
		}
	}

	private void setTrackTitle(String title) {
		// save the status for updating when needed
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Moves the displayed cursor, then plays only if the adapter has an item there and a service
	 * reference exists.
	 */
	private void playTrackAt(int position) {
		// set the position of the playlist
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// check we have something to play
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null) {
			selectedItem = (AudioItem) adapter.getItem(position);
		}
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			// start the service to play the track
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.bradador.bts.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropped so the next title update looks the view up again.
			titleView = null;
			// With no live connection, the play intent also serves as the bind intent.
			if (!serviceBound) {
				bindRequested = true;
				// controls are refreshed once the service is connected
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerControls();
		}
	}

	/**
	 * Example: title "Song", album "Best", no artist and year "1999" give "Song (Best, 1999)",
	 * then a space and the URL if isWebUrl. Without a title the URL alone is used. A non-empty
	 * result is wrapped in listening_to; with neither title nor URL the result is empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String status = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean albumKnown = album != null && album.length() > 0;
				boolean artistKnown = artist != null && artist.length() > 0;
				boolean yearKnown = year != null && year.length() > 0;
				if (albumKnown || artistKnown || yearKnown) {
					trackTitle += " (";
					if (albumKnown) {
						trackTitle += album;
						if (artistKnown) {
							trackTitle += ", ";
							trackTitle += artist;
							if (yearKnown) {
								trackTitle += ", ";
								trackTitle += year;
							}
						} else if (yearKnown) {
							trackTitle += ", ";
							trackTitle += year;
						}
					} else if (artistKnown) {
						trackTitle += artist;
						if (yearKnown) {
							trackTitle += ", ";
							trackTitle += year;
						}
					} else if (yearKnown) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				status = trackTitle;
				if (audioItem.isWebUrl()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += audioItem.uri;
				}
			} else {
				String trackUrl = audioItem.uri;
				if (trackUrl != null && trackUrl.length() > 0) {
					status = audioItem.uri;
				}
			}
		}
		// Example: an untitled item with URI "a.mp3" gives listening_to with "a.mp3"; with neither
		// title nor URI the result is empty, and callers then substitute the app name.
		return status.length() > 0 ? getString(R.string.listening_to, status) : "";
	}
	
}
