/*
 * Shows one playlist as a list with player controls, and drives playback through a bound
 * AudioService and file caching through a bound AudioCacheService. The playlist either comes from
 * Audio510535_PlaylistManager, which is sent LOAD, EXPAND or SAVE intents and answers with local
 * broadcasts, or is built at once from resource arrays in onCreate. onStart binds the audio
 * service and registers three receivers; onStop saves the playlist, unbinds and unregisters them.
 * Several callbacks read and write the same fields: the screen's playlist, the service reference
 * and the pending permission and track-info state. Context-menu rows start the ringtone permission
 * flow, sharing, the track-info dialogs and cache actions.
 */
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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

import com.bradador.bts.CacheItem.CacheState;
import com.bradador.bts.Playlist.RepeatMode;
import com.bradador.bts.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity listens for clicks on its own control buttons and takes row clicks and row context
 * menus from PlaylistAdapter; updateAdapter passes it to the adapter in all three roles.
 */
public class Audio510535 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean restoreEnabled = true;

	protected RecyclerView recyclerView;
	/**
	 * Used by savePositionState to record the first fully visible row, and by updateAdapter to
	 * scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The list this screen shows. When the service already plays an equal playlist,
	 * onServiceConnected replaces this field with the service's own object, so both then share one
	 * cursor and mode fields.
	 */
	private Playlist playlist;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Most handlers null-check
	 * it because broadcasts and clicks can arrive before the connection completes.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop. Together with
	 * serviceStarting it keeps onStart from binding twice and tells onStop whether to unbind.
	 */
	private boolean serviceBound;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * A Handler created with the activity, used to post track-info UI work to the main thread from
	 * lookup callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Key for the shuffle mode name in the store from getPrefs; its value differs from the
	 * constant's name and must stay the same for saved values to be read back.
	 */
	private static final String SAVED_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String SAVED_REPEAT_MODE = "REPEAT_MODE";

	// State keys for the list position and the playlist
	protected static final String PLAYLIST_INDEX = "listIndex";
	/**
	 * Key used only in the instance-state bundle, unlike the neighbouring keys, which
	 * savePositionState and updateAdapter use in getPreferences.
	 */
	protected static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	protected static final String PLAYLIST_PLAYER_STATE = "playerState";
	protected static final String PLAYLIST_CURRENT_TRACK_INDEX = "currentTrack";

	// State saved during onSaveInstanceState()
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Bundle key for lastBadHtml, which is restored in onCreate so the track-info lookup keeps
	 * skipping the same URI after recreation.
	 */
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_DIALOG = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	/**
	 * Bundle key for statusText, so the title line shows the same text after recreation.
	 */
	private static final String STATUS_TEXT = "StatusText";

	// Menu context identifiers
	private static final int RINGTONE_CONTEXT_MENU_GROUP_ID = 1;
	/**
	 * The values 1 to 3 also serve as runtime-permission request codes, and
	 * onRequestPermissionsResult switches on them. Group ids and the play, pause, stop and clear
	 * ids share one switch in onContextItemSelected, so all of them must stay distinct.
	 */
	private static final int NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID = 2;
	private static final int ALARM_SOUND_CONTEXT_MENU_GROUP_ID = 3;
	private static final int SHARE_CONTEXT_MENU_GROUP_ID = 4;
	private static final int TRACK_INFO_CONTEXT_MENU_GROUP_ID = 6;
	private static final int CACHE_NEXT_CONTEXT_MENU_GROUP_ID = 11;
	private static final int CACHE_REMOVE_NEXT_FLAG_GROUP_ID = 12;
	private static final int CACHE_REMOVE_ALWAYS_FLAG_GROUP_ID = 13;
	private static final int CONTEXT_ITEM_PLAY = 15;
	private static final int CONTEXT_ITEM_PAUSE = 16;
	private static final int CONTEXT_ITEM_STOP = 17;
	private static final int CONTEXT_ITEM_CLEAR = 18;
	private static final int CONTEXT_ITEM_PLAY_FOR_DOWNLOAD = 14;
	private static final int CACHE_REMOVE_CACHED_ITEM_GROUP_ID = 19;
	/**
	 * Last text given to setTrackTitle. Several handlers compare it with the no_track string to
	 * decide whether a new title may replace it.
	 */
	private String statusText;

	/**
	 * Registered in onStart for the ringtone service's set and error actions and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.bradador.bts.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.bradador.bts.SetRingtoneService.ERROR"
						.equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts. The loaded and expanded cases take the manager's
	 * static current playlist, put the stored shuffle and repeat modes on it and pass it to the
	 * service. A failed load starts an expand, and an expand error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.bradador.bts.Audio510535.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out against the old playlist, before the field is replaced. It is true
				// when the service has no playlist or plays one equal to this screen's, and it
				// stays false when the service is not bound, which keeps the later audioService
				// calls from running on null.
				boolean isPlaying = false;
				if (audioService != null) {
					Playlist s = audioService.getPlaylist();
					if ((s == null) || (s.isSamePlaylist(playlist))) {
						isPlaying = true;
					}
				}

				// Read from the preference store, so the modes the user chose survive a reload
				// that brings in a playlist saved with other modes.
				RepeatMode repeat_mode = getRepeatMode();
				ShuffleMode shuffle_mode = getShuffleMode();

				Playlist l = Audio510535_PlaylistManager.getCurrentPlaylist();
				if (l != null) {
					playlist = l;
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;
					// The field is assigned first, so inside syncServicePlaylist the identity
					// check compares the service's list with this new one, and the new list takes
					// the service's current track and state.
					syncServicePlaylist(playlist);

					updateAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Writes the merged playlist back through the manager so the saved file
					// carries the current modes.
					savePlaylist();

					// When the service had no list or an equal one, it is given this object and
					// told to start from position 0.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Rebinding the controls may stop the blinking time view, so it is restarted
					// afterwards when the service is paused on this playlist.
					bindPlayerUi();
					if ((audioService != null)
							&& isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			} else if ("com.bradador.bts.Audio510535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved playlist, so the list is rebuilt from the resource arrays
				// through an expand request.
				expandPlaylist();
			} else if ("com.bradador.bts.Audio510535.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as the loaded case, but without saving or rebinding the controls.
				// Saving after an expand is requested by the extra that expandPlaylist puts in its
				// intent.
				boolean isPlaying = false;
				if (audioService != null) {
					Playlist s = audioService.getPlaylist();
					if ((s == null) || (s.isSamePlaylist(playlist))) {
						isPlaying = true;
					}
				}

				RepeatMode repeat_mode = getRepeatMode();
				ShuffleMode shuffle_mode = getShuffleMode();

				Playlist l = Audio510535_PlaylistManager.getCurrentPlaylist();
				if (l != null) {
					playlist = l;
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;
					syncServicePlaylist(playlist);

					updateAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when the manager has no current playlist to hand over.
				stopRefreshAnimation();
			} else if ("com.bradador.bts.Audio510535.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.bradador.bts.Audio510535.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status must be a PlaylistStatus name, because valueOf throws on any other
				// string. Only an expand error changes the screen: it stops the spinner that
				// expandPlaylist started.
				String status = intent.getStringExtra("com.bradador.bts.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlist_status = PlaylistStatus.valueOf(status);
					switch (playlist_status) {
						case ERROR_LOADING: {
							break;
						}
						case ERROR_SAVING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache service's records into line with the files on disk and
	 * with the player's state. The owner field must be set before execution, because
	 * doInBackground uses it without a check. The Boolean result says whether any record changed,
	 * and onPostExecute then redraws the list. onStop cancels the task held in cacheTask.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio510535 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if ((owner.playlist == null)
					|| (owner.cacheService == null)) {
				if (owner.playlist != null) {
					AudioCacheService cs = owner.cacheService;
				}
			} else {
				// Both settings are read once per pass, so a change made during the pass applies
				// from the next pass.
				boolean do_caching = CacheSettings.isStorageAvailable();
				boolean do_queued = CacheSettings.isDownloadAllowed();

				// With a bound service the pass also starts queued downloads, resets stale playing
				// rows and marks the current track. Without one it only checks cached files.
				if (owner.audioService != null) {
					boolean playing_current = owner.playlist.isSamePlaylist(owner.audioService
							.getPlaylist());
					// When another playlist is playing, an empty item is used, so that no row of
					// this list counts as the current track below.
					AudioItem track_playing = (playing_current ? owner.audioService
							.getCurrentItem() : AudioItem.empty());

					int c = owner.playlist.size();
					// The loop ends early on cancellation; records changed before that point keep
					// their new values.
					for (int i = 0; (i < c)
							&& (!isCancelled()); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String id = item.uri;
							boolean is_current_playing = item.matches(track_playing);
							if (owner.cacheService.hasItem(id)) {
								CacheItem ci = owner.cacheService.getItem(id);
								// Determine if the item should still be cached
								if (ci.cached) {
									if (!do_caching
											|| (owner.cacheService == null)
											|| (ci.fileName == null)
											|| (ci.fileName.length() == 0)
											|| !(new File(owner.cacheService
													.getFilePath(ci.fileName))
													.exists())) {
										owner.cacheService
												.setItemFlag(
														id,
														false);
										changed = true;
									}
								} else if (ci.state == CacheState.DOWNLOADED) {
									if (do_caching
											&& !(owner.cacheService == null)
											&& !(ci.fileName == null)
											&& (ci.fileName.length() > 0)
											&& (new File(
													owner.cacheService
															.getFilePath(ci.fileName))
													.exists())) {
										owner.cacheService
												.setItemFlag(
														id,
														true);
									} else {
										owner.cacheService
												.setItemStatus(
														id,
														CacheState.NONE);
									}
									changed = true;
								}
								CacheState state = ci.state;

								// Process the queue if the item should be downloaded
								if (do_queued
										&& (state == CacheState.QUEUED)) {
									if (item.isCacheable()
											&& !(item.type.isLiveStream())) {
										owner.cacheService
												.downloadFile(item.uri);
									}
								}
								else if ((state == CacheState.PLAYING)
										|| (state == CacheState.STREAMING)) {
									if (!playing_current
											|| !is_current_playing) {
										owner.cacheService
												.setItemStatus(
														id,
														CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Mark the current track with the player's state
							if (playing_current && is_current_playing) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService
												.setItemStatus(
														id,
														CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService
												.setItemStatus(
														id,
														CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.cacheService
											.setItemStatus(id,
													CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Same file checks as above, without queue handling or player-state marks,
					// because there is no service to ask.
					int c = owner.playlist.size();
					for (int i = 0; (i < c)
							&& (!isCancelled()); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String id = item.uri;
							if (owner.cacheService.hasItem(id)) {
								CacheItem ci = owner.cacheService.getItem(id);
								if (ci.cached) {
									if (!do_caching
											|| (owner.cacheService == null)
											|| (ci.fileName == null)
											|| (ci.fileName.length() == 0)
											|| !(new File(owner.cacheService
													.getFilePath(ci.fileName))
													.exists())) {
										owner.cacheService
												.setItemFlag(
														id,
														false);
										changed = true;
									}
								} else if (ci.state == CacheState.DOWNLOADED) {
									if (do_caching
											&& !(owner.cacheService == null)
											&& !(ci.fileName == null)
											&& (ci.fileName.length() > 0)
											&& (new File(
													owner.cacheService
															.getFilePath(ci.fileName))
													.exists())) {
										owner.cacheService
												.setItemFlag(
														id,
														true);
									} else {
										owner.cacheService
												.setItemStatus(
														id,
														CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when the pass finished, something changed and the list view
			// still exists.
			if (!isCancelled() && ((Boolean) result).booleanValue()
					&& (owner.recyclerView != null)) {
				RecyclerView.Adapter a = owner.recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Updates the controls from the audio service's broadcasts. Every broadcast is ignored while
	 * the service plays a playlist other than this screen's.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;
			if ("com.bradador.bts.broadcast.STATE_CHANGED".equals(action)) {

				String state_name = intent.getStringExtra("com.bradador.bts.extra.STATE");
				intent.getIntExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);

				// The state extra must hold a PlayerState name; valueOf throws on null or on an
				// unknown name.
				switch (AudioService.PlayerState.valueOf(state_name)) {
					case Stopped: {
						// onStop clears seekBar, so it is looked up again here.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopTitleBlink();
						// After a stop the title is blanked unless it shows the no_track text. For
						// example, "Song A" becomes "" while no_track stays as it is.
						if ((statusText != null)
								&& (!statusText
								.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					}
					case Preparing: {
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
					}
					case Playing: {
						bindPlayerUi();
						updatePlayButtons(true);
						stopTitleBlink();
						break;
					}
					// Only the paused state starts the time view blinking. The other states call
					// stopTitleBlink, which stops it.
					case Paused: {
						// Only Paused leaves the play button visible while the time view blinks,
						// marking a position that can be resumed.
						updatePlayButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					}
				}

				// Every state change redraws the rows so their play indicators follow the player.
				// recyclerView is set in onCreate, before any receiver is registered.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else if ("com.bradador.bts.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The same position value moves the seek bar and is formatted for the time
					// label, so both use the units of setMax in bindPlayerUi. A missing extra
					// counts as 0.
					int pos = intent.getIntExtra("com.bradador.bts.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.bradador.bts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text falls back to no_track. A real text while the service is stopped
				// becomes blank, unless the title currently shows no_track, so a stopped player
				// does not show a stale track name.
				String name = intent.getStringExtra("com.bradador.bts.extra.NOW_PLAYING_TEXT");
				if ((name == null) || (name.length() == 0)) {
					name = getString(R.string.no_track);
				} else {
					if ((audioService != null)
							&& (audioService.getState() == AudioService.PlayerState.Stopped)) {
						if ((statusText != null)
								&& (!statusText
								.equals(getString(R.string.no_track)))) {
							name = "";
						}
					}
				}
				setTrackTitle(name);
			} else if ("com.bradador.bts.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.bradador.bts.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without one changes nothing.
				String error = intent.getStringExtra("com.bradador.bts.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName component,
		                                     IBinder localBinder) {
			// The binder must be a ServiceBinder holding the service, or the cast fails.
			audioService = (AudioService) ((ServiceBinder) localBinder).serviceRef
					.get();

			// Connecting ends the binding attempt that onStart or playTrack began.
			serviceBound = true;

			bindPlayerUi();

			// bindPlayerUi does not start the blinking, so a service that is already paused on
			// this playlist gets it back here.
			if ((audioService != null)
					&& isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}
			if ((playlist != null)
					&& (audioService != null)) {
				Playlist s = audioService.getPlaylist();
				// When the service has a non-empty playlist equal to this one, the screen adopts
				// the service's object so both share one cursor. When the service has none or an
				// empty one, this screen's list is handed over. A different non-empty playlist is
				// left playing.
				if ((s != null) && (s.size() != 0)) {
					if (playlist.isSamePlaylist(s)) {
						playlist = s;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter a = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (a != null) {
							a.setPlaylist(s);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// A track requested by the launch intent plays once, and the request is then
				// cleared so later reconnections do not play it again. Unlike updateAdapter, this
				// path does not check whether the service is already playing.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					restorePending = false;
				} else if (restorePending) {
					playTrack(0);
					restorePending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName component) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Selects the cache data file by name and then passes the per-screen file name to
			// mergeAndDelete.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio510535_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			serviceHandle = null;
		}
	};

	private PlaylistLoader serviceHandle;
	private boolean cacheBound;

	/**
	 * Builds the analytics event name; "Audio" lowercased gives "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * -1 until onCreate fills it from AppUtils.getAppNameResId. The value is later passed back to
	 * AppUtils.getAppName for the fallback share text.
	 */
	int themeColor = -1;

	/**
	 * Scroll offset of the track-info dialog, saved and restored so the dialog reopens at the same
	 * place after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	View trackInfoView;
	/**
	 * Item whose info is being looked up. When it is non-null in the saved bundle, onCreate treats
	 * a lookup as having been in progress.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI that getting track info is skipped for; it is volatile so a write made on one thread is
	 * seen by the others.
	 */
	volatile String lastBadHtml;

	/**
	 * True while the info dialog is meant to be on screen. onPrepareDialog fills the dialog only
	 * when it is set, and onCreate shortens the playlist reload age when it is set.
	 */
	boolean showingTrackInfo;

	private MenuItem refreshMenuItem;
	/**
	 * Records that a spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner once the item is there.
	 */
	private boolean progressWhenReady;
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; only expandable playlists get
	 * it.
	 */
	private boolean needRefreshAction;
	private boolean restorePending;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Permission request code waiting for an answer, which is one of the first three context-menu
	 * group ids; -1 means none.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Despite its name, this holds the playlist row chosen for the sound: handleRingtonePermission
	 * stores track_index here, and onRequestPermissionsResult passes it to startSetRingtone as the
	 * row. -1 means none.
	 */
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single toast is reused, so a quick series of mode changes replaces the visible message
	 * instead of queueing several.
	 */
	private Toast toast = null;

	/**
	 * Colour for active controls and enabled mode indicators; applyThemeColors recomputes it from
	 * the theme or the toolbar swatch.
	 */
	private int accentColor = 0xdfffffff;

	/**
	 * Colour for inactive mode indicators; applyThemeColors derives it from the toolbar theme's
	 * secondary text colour.
	 */
	private int iconTint = 0xdfffffff;

	/**
	 * The four menu flags gate both adding a context-menu entry and acting on it when it is
	 * selected.
	 */
	private boolean ringtoneMenuEnabled = true;

	private boolean notificationMenuEnabled = true;

	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;

	private boolean shareActionEnabled = true;

	private CacheSyncTask cacheTask;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private boolean titleBlinkOn = false;
	/**
	 * Each tick of the timer flips the current-time view between visible and invisible, so the
	 * paused position blinks. The flag is read before it is flipped, so the view is hidden and
	 * shown on alternate ticks.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE
						: View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * A store with a fixed name keeps the shuffle and repeat modes apart from the list position,
	 * which savePositionState keeps in getPreferences.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = null;
		String prefs_id = "com.bradador.bts.AudioActivity";
		prefs = getSharedPreferences(prefs_id, MODE_PRIVATE);
		return (prefs);
	}

	/**
	 * OFF is the default when nothing is stored. A stored name that is not a RepeatMode constant
	 * makes valueOf throw. The playlist and service fallbacks are used only when the store is
	 * null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeat_mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeat_mode_string = prefs.getString(SAVED_REPEAT_MODE,
					RepeatMode.OFF.name());
			repeat_mode = Playlist.RepeatMode
					.valueOf(repeat_mode_string);
		}
		if (repeat_mode == null) {
			if (playlist != null) {
				repeat_mode = playlist.repeatMode;
			} else if (audioService != null) {
				repeat_mode = audioService.getRepeatMode();
			} else {
				repeat_mode = Playlist.RepeatMode.OFF;
			}
		}
		return (repeat_mode);
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffle_mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffle_mode_string = prefs.getString(
					SAVED_SHUFFLE_MODE,
					ShuffleMode.SEQUENTIAL.name());
			shuffle_mode = Playlist.ShuffleMode
					.valueOf(shuffle_mode_string);
		}
		if (shuffle_mode == null) {
			if (playlist != null) {
				shuffle_mode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle_mode = audioService.getShuffleMode();
			} else {
				shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return (shuffle_mode);
	}

	/**
	 * The mode must not be null, because a switch on a null enum throws. Shuffle on tints the icon
	 * with the accent colour; sequential and any other mode restore the plain icon with the
	 * inactive tint.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton shuffle_indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle_indicator != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffle_indicator.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffle_indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffle_indicator.setColorFilter(this.iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle_indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffle_indicator.setColorFilter(this.iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on both the screen's playlist and the service's playlist, then updates the
	 * icon, stores the mode and shows the message. The screen's list is reshuffled when shuffle is
	 * turned on. The service's list is reshuffled only when its order differs from the screen's,
	 * so a list whose order already matches the freshly shuffled one is not shuffled again.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist current = ((audioService != null) ? audioService.getPlaylist() : null);
		if (current != null) {
			current.shuffleMode = shuffleMode;
			if (current.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean reshuffle = (playlist != null) ? !current.hasSameOrder(playlist) : true;
				if (reshuffle) {
					current.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(SAVED_SHUFFLE_MODE,
						shuffleMode.name());
				// commit writes the store before returning, so the next getShuffleMode call reads
				// the new value.
				edit.commit();
			}
		}

		// Menu selections pass null and change the mode without a toast; the indicator button
		// passes a message.
		if ((message != null)
				&& (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Repeat one uses its own icon in the accent colour, repeat all uses the plain repeat icon in
	 * the accent colour, and off or any other mode uses the plain icon with the inactive tint.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeat_indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat_indicator != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					repeat_indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeat_indicator.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat_indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeat_indicator.setColorFilter(ThemeUtils.resolveColor(this,
							R.attr.colorPrimary));
					repeat_indicator.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeat_indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeat_indicator.setColorFilter(this.iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat_indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeat_indicator.setColorFilter(this.iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service gets the mode through its own setter, while the screen's list has its field set
	 * directly. The mode is then stored and the message shown, in the same way as setShuffleMode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(SAVED_REPEAT_MODE,
						repeatMode.name());
				edit.commit();
			}
		}

		if ((message != null)
				&& (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Builds the share text for one item. Example: title "Song", artist "Ann", no album, genre
	 * "Rock" gives "Song (Ann, Rock)". A remote item also gets its URI appended after a space. A
	 * null or empty title falls back to the bare URI with no parentheses. A null item, or one with
	 * neither title nor URI, yields an empty string instead of the listening_to text.
	 */
	private String buildTrackLabel(AudioItem item) {
		String track_name = "";
		if (item != null) {
			String name = item.title;
			if (name == null) {
				String title = item.uri;
				if ((title != null)
						&& (title.length() > 0)) {
					track_name = item.uri;
				}
			} else if (name.length() == 0) {
				String title = item.uri;
				if ((title != null)
						&& (title.length() > 0)) {
					track_name = item.uri;
				}
			} else {
				track_name = item.title;
				String artist = item.artist;
				String album = item.album;
				String genre = item.genre;
				boolean have_artist = ((artist != null) && (artist.length() > 0));
				boolean have_album = ((album != null) && (album.length() > 0));
				boolean have_genre = ((genre != null) && (genre.length() > 0));
				if (have_artist || have_album || have_genre) {
					track_name += " (";
					if (have_artist) {
						track_name += artist;
						if (have_album) {
							track_name += ", " + album;
						}
						if (have_genre) {
							track_name += ", " + genre;
						}
					} else if (have_album) {
						track_name += album;
						if (have_genre) {
							track_name += ", " + genre;
						}
					} else if (have_genre) {
						track_name += genre;
					}
					track_name += ")";
				}
				if (item.isWebUrl()) {
					if (track_name.length() > 0) {
						track_name += " ";
					}
					track_name += item.uri;
				}
			}
		}
		String label = (track_name.length() > 0) ? getString(R.string.listening_to, track_name) : "";
		return (label);
	}

	/**
	 * Checks conditions in order and stops at the first one that fails, each with its own toast:
	 * external storage must report "mounted", a playlist must exist, the row must be valid, and
	 * the item must not be a live stream. The sound is then set by SetRingtoneService, which gets
	 * the item, the playlist folder and the sound type.
	 */
	private void startSetRingtone(int track_index, int ringtone_type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(track_index) ? playlist
						.getItem(track_index) : null);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeLabel(ringtone_type)),
								Toast.LENGTH_LONG).show();
					} else {
						// Only the phone ringtone needs telephony; notification and alarm sounds
						// are allowed on devices without a phone.
						if (hasTelephony()
								|| (ringtone_type != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.bradador.bts.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.bradador.bts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.bradador.bts.SetRingtoneService.RINGTONE_TYPE", ringtone_type);

							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(ringtone_type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types that this screen's callers pass; any other
	 * value throws.
	 */
	private String getRingtoneTypeLabel(int ringtone_type) {
		int label_resource = 0;
		switch (ringtone_type) {
			case RingtoneManager.TYPE_RINGTONE: {
				label_resource = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				label_resource = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				label_resource = R.string.alarm_sound;
				break;
			}

			default: {
				// Not a valid value
				throw new IllegalArgumentException("Invalid type: "
						+ ringtone_type);
			}
		}
		return (getString(label_resource));
	}

	/**
	 * Null or empty messages are dropped; otherwise the shared toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String message) {
		if ((message != null)
				&& (message.length() > 0)) {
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
	 * True for a non-null URI that differs from lastBadHtml. For example, with lastBadHtml null
	 * any non-null URI gives true.
	 */
	private boolean isNewHtml(String html) {
		return ((html != null) && !(html.equals(lastBadHtml)));
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; dismissing
	 * the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener clickListener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(
				this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
		dialog.setNegativeButton(android.R.string.cancel, clickListener);
		dialog.setOnCancelListener(cancelListener);
		dialog.create().show();
	}

	/**
	 * Records the request and explains it, then opens the system screen for changing system
	 * settings for this app, with request code 50. Declining or cancelling clears both pending
	 * values.
	 */
	private void requestWriteSettingsPermission(
			int permissionRequest, int ringtoneType) {
		pendingPermissionRequest = permissionRequest;
		pendingRingtoneType = ringtoneType;
		int message_resource = R.string.write_settings_permission_request;
		showPermissionDialog(getString(message_resource),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.bradador.bts"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * For request code 50 the outcome is judged by asking canWriteSettings again, not by
	 * resultCode. If writing is now allowed and a request is pending, the flow goes on to the
	 * storage permission step; otherwise the pending values are cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				boolean can_write = canWriteSettings();
				if (can_write) {
					if ((pendingPermissionRequest != -1)
							&& (pendingRingtoneType != -1)) {
						handleRingtonePermission(
								pendingPermissionRequest,
								pendingRingtoneType);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingRingtoneType = -1;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shown when the system says a rationale is needed. Confirming requests storage permission
	 * with the pending group id as request code, so onRequestPermissionsResult knows which sound
	 * type was asked for.
	 */
	private void requestRingtonePermission(int permissionRequest,
	                                       int ringtoneType) {
		pendingPermissionRequest = permissionRequest;
		pendingRingtoneType = ringtoneType;
		int message_resource = R.string.file_save_permission_request;
		showPermissionDialog(getString(message_resource),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio510535.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionRequest);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * The write-settings check exists only on API 23 and later; on older releases writing counts
	 * as allowed.
	 */
	private boolean canWriteSettings() {
		return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) ? Settings.System
				.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
	 * device without a phone.
	 */
	private boolean hasTelephony() {
		boolean has_telephony = false;
		TelephonyManager tm = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);

		if (tm == null) {
			has_telephony = true;
		} else {
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				has_telephony = true;
			}
		}

		return has_telephony;
	}

	/**
	 * Second step of setting a sound, reached once system settings may be written. Both pending
	 * values are set first, so a later permission answer can find the row. Without storage
	 * permission it asks for it, through the rationale dialog when needed; with permission it
	 * starts the service and clears the pending state. For example, group 2 on row 5 ends in
	 * startSetRingtone(5, TYPE_NOTIFICATION).
	 */
	private void handleRingtonePermission(int ringtone_permission_request_code,
	                                      int track_index) {
		pendingPermissionRequest = ringtone_permission_request_code;
		pendingRingtoneType = track_index;

		int file_savePermission = ContextCompat
				.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (file_savePermission != android.content.pm.PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				requestRingtonePermission(
						ringtone_permission_request_code, track_index);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtone_permission_request_code);
			}
		} else {
			switch (ringtone_permission_request_code) {
				case RINGTONE_CONTEXT_MENU_GROUP_ID: {
					startSetRingtone(track_index,
							RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID: {
					startSetRingtone(track_index,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case ALARM_SOUND_CONTEXT_MENU_GROUP_ID: {
					startSetRingtone(track_index,
							RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermissionRequest = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * The request code is the context-menu group id and pendingRingtoneType holds the row. An
	 * empty result array, as for an interrupted request, or a denial sets nothing. The pending
	 * values are cleared after every outcome, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_CONTEXT_MENU_GROUP_ID: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingRingtoneType,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingRingtoneType,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case ALARM_SOUND_CONTEXT_MENU_GROUP_ID: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingRingtoneType,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
			}
		}

		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Play hands the screen's playlist to the service and starts it at the playlist's current
	 * index, or at 0 without a playlist. Prev and next go through the service only when it plays
	 * this playlist; otherwise they just move this list's cursor and redraw the rows. The shuffle
	 * button toggles between two modes, and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS
	 * and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int view_id = v.getId();
			if (view_id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent action = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					action.putExtra("com.bradador.bts.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					action.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
					startService(action);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (view_id == R.id.pause) {
				if (audioService != null) {
					Intent action = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(action);
				}
			} else if (view_id == R.id.stop) {
				if (audioService != null) {
					Intent action = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(action);
				}
			} else if (view_id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent action = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(action);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (view_id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent action = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(action);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (view_id == R.id.indicator_shuffle) {
				ShuffleMode shuffle_mode = getShuffleMode();
				switch (shuffle_mode) {
					case SEQUENTIAL: {
						setShuffleMode(ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
						break;
					}
					default: {
						setShuffleMode(ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
						break;
					}
				}
			} else if (view_id == R.id.indicator_repeat) {
				RepeatMode repeat_mode = getRepeatMode();
				switch (repeat_mode) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when there is none, for example with an empty
	 * list. It also stores the playlist's player state and current index. Called from onPause and
	 * before a refresh.
	 */
	private void savePositionState() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt(PLAYLIST_INDEX, pos);
					if (playlist != null) {
						edit.putString(PLAYLIST_PLAYER_STATE, playlist.playerState.name());
						int current_index = playlist.getCurrentIndex();
						edit.putInt(PLAYLIST_CURRENT_TRACK_INDEX, current_index);
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Central check used by most handlers: the service is bound, the screen has a playlist, and
	 * the service plays an equal one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	// Copies the track position and player state into a playlist that replaces the one the service is playing
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null)
				&& (newPlaylist != null)) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// When the service's list is not the same object, the new list must be equal to
				// it, or the method returns without handing it over and the service keeps playing
				// its other list.
				if (!current.isIdentical(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item. Otherwise the current item is searched for in the new list, first as
					// an item and then by URI. For example, if index 3 now holds a different item
					// and the playing item sits at 5, the new list moves to 5. An index that is
					// not found leaves the new list's cursor as it was.
					int playlist_index = current.getCurrentIndex();
					if ((playlist_index == -1)
							|| !AudioItem.areSame(current.getItem(playlist_index),
							audioService.getCurrentItem())) {
						AudioItem current_track = audioService.getCurrentItem();
						if (current_track != null) {
							playlist_index = newPlaylist.indexOf(current_track);
							if (playlist_index == -1) {
								playlist_index = newPlaylist.indexOfUri(current_track.uri);
							}
						} else {
							playlist_index = -1;
						}
					}
					if (newPlaylist.isValidIndex(playlist_index)) {
						newPlaylist.setCurrentIndex(playlist_index);
					}
				}
				// The player state is copied even when both lists are the same object, so the rows
				// show the same state as the service.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached also when the service had no playlist; the new list is then handed over
			// without any cursor sync.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Display rotation at creation, -1 until onCreate reads it.
	 */
	int rotation = -1;

	/**
	 * Creates the adapter the first time and afterwards only swaps in the current playlist, then
	 * scrolls to the saved row. A pending autoplay or restore plays only when the service is
	 * stopped, or is paused on another playlist, so playback in progress is not interrupted. The
	 * pending flags are cleared whether or not it plays.
	 */
	private void updateAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio510535));
		} else {
			PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
			if (a != null) {
				a.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt(PLAYLIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}

		if ((playlist != null)
				&& (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean playing_current = playlist.isSamePlaylist(audioService
						.getPlaylist());
				boolean play = (audioService.isStopped())
						|| (audioService.isPaused() && !playing_current);
				if (play) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				restorePending = false;
			} else if (restorePending) {
				boolean playing_current = playlist.isSamePlaylist(audioService
						.getPlaylist());
				boolean play = (audioService.isStopped())
						|| (audioService.isPaused() && !playing_current);
				if (play) {
					playTrack(0);
				}
				restorePending = false;
			}
		}
	}

	/**
	 * Row to play once the playlist and service are both ready, taken from the launch intent; -1
	 * means none.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio510535_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ("Audio");
	}

	private int toolbarColor;


	/**
	 * Sets up the controls and the list, then restores the dialog and title state from the bundle.
	 * A launch intent's autoplay row is read only on a fresh start, so recreation does not replay
	 * it. If the manager is idle, an expandable playlist is loaded through the manager, and any
	 * other playlist is built from resource arrays and shown at once. If the manager is busy, only
	 * the flags and spinner are set and the playlist arrives by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio510535_activity_title);

		ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
		if (music_controls != null) {
			music_controls
					.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its own layout instead of taking one from the
			// stub.
			music_controls.setInflatedId(View.NO_ID);
			View oControls = music_controls.inflate();
			if (oControls == null) {
				music_controls.setVisibility(View.GONE);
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
		ImageButton previous_button = (ImageButton) findViewById(R.id.prev);
		if (previous_button != null) {
			previous_button.setOnClickListener(this);
		}
		ImageButton next_button = (ImageButton) findViewById(R.id.next);
		if (next_button != null) {
			next_button.setOnClickListener(this);
		}
		ImageButton shuffle_button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle_button != null) {
			shuffle_button.setOnClickListener(this);
		}
		ImageButton repeat_button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat_button != null) {
			repeat_button.setOnClickListener(this);
		}

		// The list view must exist in the layout; it is used here and later without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppUtils.getAppNameResId(this);
		}

		boolean started_refresh = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean(SHOWING_TRACK_INFO_DIALOG);
			lastBadHtml = savedInstanceState
					.getString(LAST_BAD_7_HTML);
			pendingItem = (AudioItem) savedInstanceState
					.getParcelable(GETTING_TRACK_INFO);
			// A saved pending item means a lookup was in progress when the activity went away.
			started_refresh = (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent launcher_intent = getIntent();
		if ((launcher_intent != null)
				&& (savedInstanceState == null)) {
			autoPlayTrack = launcher_intent.getIntExtra("AutoPlayTrack", -1);
			launcher_intent.getBooleanExtra("fromNotification", false);
		}

		// Restore playback is off here; only an autoplay row from the launch intent can start
		// playback on connect.
		restorePending = false;
		if (!Audio510535_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio510535_track_types, R.array.Audio510535_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 0 when a track-info dialog was showing or a lookup was pending, otherwise
				// 86400000 ms, which is one day, as the maximum age of the saved playlist.
				long refresh_rate = ((showingTrackInfo || started_refresh) ? 0L : 86400000L);
				loadPlaylist(refresh_rate);
			} else {

				// Built from the files, titles, descriptions and types arrays with the stored
				// modes; the list is usable as soon as build returns.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio510535/playlist_949517_798737_510535";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio510535_track_files,
						R.array.Audio510535_track_titles,
						R.array.Audio510535_track_descriptions,
						R.array.Audio510535_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();

				updateAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio510535_track_types, R.array.Audio510535_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio510535_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ad_container = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, ad_container);

		WindowManager window_manager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
		Display display = window_manager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Colours start from the theme and are applied again by onToolbarSwatchReady once a
		// toolbar swatch is known.
		applyThemeColors(-1);
	}

	/**
	 * Asks the manager to load the saved playlist file with the given maximum age; the answer
	 * comes back as a broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent pm_intent = new Intent(
				"com.bradador.bts.Audio510535.PlaylistManager.action.LOAD", null, this,
				Audio510535_PlaylistManager.class);
		pm_intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", "Audio510535_playlist.json");
		pm_intent.putExtra("com.bradador.bts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(pm_intent);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceStarting keeps a second bind from starting while one is in progress; the flag is
		// cleared in onStop.
		if (!serviceBound
				&& !serviceStarting) {
			serviceStarting = true;
			Intent action = new Intent("com.bradador.bts.audio.action.START", null,
					this, AudioService.class);
			action.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
			bindService(action, audioConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when missing, and onStop unregisters it and
		// sets it back to null for the next start.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.bradador.bts.broadcast.STATE_CHANGED");
			filter.addAction("com.bradador.bts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bradador.bts.broadcast.POSITION_CHANGED");
			filter.addAction("com.bradador.bts.broadcast.TRACK_CHANGED");
			filter.addAction("com.bradador.bts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.bradador.bts.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bradador.bts.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.bradador.bts.Audio510535.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bradador.bts.Audio510535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bradador.bts.Audio510535.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bradador.bts.Audio510535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bradador.bts.Audio510535.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Shows the no-track state straight away; onServiceConnected binds the controls again once
		// the service is there.
		bindPlayerUi();
	}

	/**
	 * The playlist is stored as the manager's current playlist before the SAVE intent with the
	 * file name is sent.
	 */
	private void savePlaylist() {
		Intent pm_intent = new Intent(
				"com.bradador.bts.Audio510535.PlaylistManager.action.SAVE", null, this,
				Audio510535_PlaylistManager.class);
		pm_intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", "Audio510535_playlist.json");

		Audio510535_PlaylistManager.setCurrentPlaylist(playlist);

		startService(pm_intent);
	}

	/**
	 * Saves only an expandable playlist, and only while the manager is neither saving nor
	 * expanding. It then cancels the cache pass, stops blinking, unbinds whether the binding
	 * finished or not, and unregisters all three receivers. The title view and seek bar are
	 * cleared so they are looked up again after a restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable
				&& !Audio510535_PlaylistManager
				.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Stop blinking; onServiceConnected starts it again if still paused
		stopTitleBlink();

		if (serviceBound || serviceStarting) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// A running lookup is cancelled so it does not call back into a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Ids for the managed dialogs shown with showDialog and handled in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

	/**
	 * For expandable playlists only: an EXPANDED status starts another expand, and a SAVED status
	 * reloads the file with a one-day maximum age. Other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio510535_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

	/**
	 * Set while the activity hands over a retained instance, and cleared again in onPause.
	 */
	boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_DIALOG, showingTrackInfo);
		// The dialog's scroll offset is read from the live view only while it is showing;
		// otherwise the last stored value is saved.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY, progressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePositionState();
		retainingInstance = false;
	}

	/**
	 * The refresh item is kept and remembered only when needRefreshAction is set. A spinner
	 * requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem share_item = menu.findItem(R.id.share);
			if (share_item != null) {
				share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share_item != null) {
					share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share_item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Each time the menu opens, the checked submenu entries are taken from the stored modes.
	 * Repeat starts as off and changes only for the two repeating modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffle_mode_item = menu.findItem(R.id.shuffle_mode);
		if (shuffle_mode_item != null) {
			SubMenu shuffle_menu = shuffle_mode_item.getSubMenu();
			if (shuffle_menu != null) {
				ShuffleMode shuffle_mode = getShuffleMode();
				int shuffle_id = ((shuffle_mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				MenuItem smi = shuffle_menu.findItem(shuffle_id);
				if (smi != null) {
					smi.setChecked(true);
				}
			}
		}

		MenuItem repeat_mode_item = menu.findItem(R.id.repeat_mode);
		if (repeat_mode_item != null) {
			SubMenu repeat_menu = repeat_mode_item.getSubMenu();
			if (repeat_menu != null) {
				RepeatMode repeat_mode = getRepeatMode();
				int repeat_id = R.id.repeat_mode_off;
				switch (repeat_mode) {

					case ONE_TRACK: {
						repeat_id = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						repeat_id = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem rmi = repeat_menu.findItem(repeat_id);
				if (rmi != null) {
					rmi.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// The dialog view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
			// can reach its fields and scroll view. OK and cancel both clear showingTrackInfo.
			case TRACK_INFO_DIALOG_ID: {
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder d = new AlertDialog.Builder(this)
						.setCancelable(true).setView(trackInfoView);
				d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				return d.create();
			}
			case TRACK_INFO_PROGRESS_DIALOG_ID: {
				ProgressDialog d = new ProgressDialog(this);
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup and forgets the item, so a
				// late result has no pending state to act on.
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					}
				});
				return d;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				// The dialog is filled only when it is meant to be showing and its view exists.
				if (!showingTrackInfo
						|| (trackInfoView == null)) {
					return;
				}
				String ostr = null;
				boolean invalid_item = ((trackInfoTitle == null) || (trackInfoTitle
						.length() == 0));
				ostr = ((!invalid_item) ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				TextView otv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (otv != null) {
					otv.setText(ostr);
				}
				// The artist, album, year, stream-info and description sections each hide their
				// heading, divider line and text when the value is null or empty, and show all
				// three otherwise.
				View ov = trackInfoView.findViewById(R.id.artist_heading);
				View ovl = trackInfoView.findViewById(R.id.artist_line);
				otv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist == null)
						|| (trackInfoArtist.length() == 0)) {
					if (ov != null) {
						ov.setVisibility(View.GONE);
					}
					if (ovl != null) {
						ovl.setVisibility(View.GONE);
					}
					if (otv != null) {
						otv.setVisibility(View.GONE);
					}
				} else {
					if (ov != null) {
						ov.setVisibility(View.VISIBLE);
					}
					if (ovl != null) {
						ovl.setVisibility(View.VISIBLE);
					}
					if (otv != null) {
						otv.setText(trackInfoArtist);
						otv.setVisibility(View.VISIBLE);
					}
				}
				ov = trackInfoView.findViewById(R.id.album_heading);
				ovl = trackInfoView.findViewById(R.id.album_line);
				otv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null)
						|| (trackInfoAlbum.length() == 0)) {
					if (ov != null) {
						ov.setVisibility(View.GONE);
					}
					if (ovl != null) {
						ovl.setVisibility(View.GONE);
					}
					if (otv != null) {
						otv.setVisibility(View.GONE);
					}
				} else {
					if (ov != null) {
						ov.setVisibility(View.VISIBLE);
					}
					if (ovl != null) {
						ovl.setVisibility(View.VISIBLE);
					}
					if (otv != null) {
						otv.setText(trackInfoAlbum);
						otv.setVisibility(View.VISIBLE);
					}
				}
				ov = trackInfoView.findViewById(R.id.year_heading);
				ovl = trackInfoView.findViewById(R.id.year_line);
				otv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear == null)
						|| (trackInfoYear.length() == 0)) {
					if (ov != null) {
						ov.setVisibility(View.GONE);
					}
					if (ovl != null) {
						ovl.setVisibility(View.GONE);
					}
					if (otv != null) {
						otv.setVisibility(View.GONE);
					}
				} else {
					if (ov != null) {
						ov.setVisibility(View.VISIBLE);
					}
					if (ovl != null) {
						ovl.setVisibility(View.VISIBLE);
					}
					if (otv != null) {
						otv.setText(trackInfoYear);
						otv.setVisibility(View.VISIBLE);
					}
				}
				ov = trackInfoView.findViewById(R.id.shoutcast_heading);
				ovl = trackInfoView.findViewById(R.id.shoutcast_line);
				otv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null)
						|| (trackInfoShoutcast.length() == 0)) {
					if (ov != null) {
						ov.setVisibility(View.GONE);
					}
					if (ovl != null) {
						ovl.setVisibility(View.GONE);
					}
					if (otv != null) {
						otv.setVisibility(View.GONE);
					}
				} else {
					if (ov != null) {
						ov.setVisibility(View.VISIBLE);
					}
					if (ovl != null) {
						ovl.setVisibility(View.VISIBLE);
					}
					if (otv != null) {
						otv.setText(trackInfoShoutcast);
						otv.setVisibility(View.VISIBLE);
					}
				}
				ov = trackInfoView.findViewById(R.id.description_heading);
				ovl = trackInfoView.findViewById(R.id.description_line);
				otv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription == null)
						|| (trackInfoDescription.length() == 0)) {
					if (ov != null) {
						ov.setVisibility(View.GONE);
					}
					if (ovl != null) {
						ovl.setVisibility(View.GONE);
					}
					if (otv != null) {
						otv.setVisibility(View.GONE);
					}
				} else {
					if (ov != null) {
						ov.setVisibility(View.VISIBLE);
					}
					if (ovl != null) {
						ovl.setVisibility(View.VISIBLE);
					}
					if (otv != null) {
						otv.setText(trackInfoDescription);
						otv.setVisibility(View.VISIBLE);
						final ScrollView scrollview = ((ScrollView) trackInfoView
								.findViewById(R.id.scrollview));
						if (scrollview != null) {
							// Posted so the saved offset is applied after the view has been laid
							// out with the new text.
							scrollview.post(new Runnable() {
								public void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				break;
			}
			case TRACK_INFO_PROGRESS_DIALOG_ID: {
				// With no pending item the progress dialog is removed on the next message, not
				// during its own prepare, with a toast.
				final AudioItem i = pendingItem;
				if (i == null) {
					if (handler != null) {
						handler.post(new Audio510535ErrorToast(this));
					}
					return;
				}

				// Live streams get a URL info lookup unless their URI equals lastBadHtml; in that
				// case the dialog opens straight away with empty stream info.
				if (i.type.isLiveStream()) {
					if (isNewHtml(i.uri)) {
						pendingItem = i;
						UrlInfoTask task = new UrlInfoTask(new Audio510535PlaylistCallback(this, i));
						trackInfoTask = task;
						task.execute(new String[] { i.uri });
					} else {
						showTrackInfo(i, StreamInfo.empty());
					}
				} else {
					pendingItem = i;
					InfoCallback listener = new Audio510535InfoCallback(this, i);
					// Asset paths get the playlist folder as a prefix. For example, folder
					// "tracks" and file "a.mp3" open "tracks/a.mp3". If the asset cannot be
					// opened, the task and pending item are cleared and the dialog shows the
					// item's title and description.
					if (i.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String fname = i.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null)
									&& !("".equals(folder))) {
								fname = folder + "/" + fname;
							}
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(fname) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio510535TrackInfoRunnable(this, i));
							}
						}
					} else {
						// A non-asset file or URL is read by StreamInfoTask with the same callback
						// as assets.
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { i.uri });
					}
				}
				break;
			}
		}
	}

	/**
	 * Clears the lookup state at once, then on the main thread removes the progress dialog, fills
	 * the dialog fields and shows the info dialog. Artist, album and year are emptied; only the
	 * title, the stream lines and the item's description carry values.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

					String shoutcastInfo;

					if ((info != null)
							&& (info != StreamInfo.empty())) {
						String sysLine = System.getProperty("line.separator");
						trackInfoTitle = (info.getSongTitle()
								.length() > 0) ?
								item.title + sysLine + sysLine + info.getSongTitle() : item.title;
						// A non-zero status counts as online, followed by one line each for
						// listeners, peak, maximum and bitrate.
						shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ sysLine
								+ getString(
								R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners)
								+ sysLine
								+ getString(
								R.string.metadata_peak_listeners,
								info.peakListeners)
								+ sysLine
								+ getString(
								R.string.metadata_max_listeners,
								info.maxListeners)
								+ sysLine
								+ getString(
								R.string.metadata_bitrate,
								info.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// The offset goes back to 0 so a new lookup opens at the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Shuffle menu entries leave result false, so the base class also gets them; repeat entries
	 * act only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh:
				savePositionState();
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				result = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						null);
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							null);
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF,
							null);
					result = true;
				}
				break;
			case R.id.share: {
				String track = "";
				// Sharing prefers the service's now-playing text, adding the URI for web items.
				// Without a service track it uses the screen's current item label, and as a last
				// resort the app name.
				if ((audioService != null) && (audioService.hasTrack())) {
					String nt = audioService.getNowPlayingText();
					if ((nt != null)
							&& (nt.length() > 0)
							&& !(nt.equals(getString(R.string.no_track)))) {
						track = getString(R.string.listening_to, nt);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isWebUrl())) {
						if (track.length() > 0) {
							track += " ";
						}
						track += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					track = buildTrackLabel(playlist.getCurrentItem());
				}
				if (track.length() == 0) {
					track = getString(R.string.listening_to,
							AppUtils.getAppName(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, track);
				startActivity(intent);

				result = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent action = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(action);
				}
				result = true;
				break;
		}
		if (!result) {
			if (super.onOptionsItemSelected(item)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Sets a manager playlist built with no tracks, carrying the modes and owner class, and passes
	 * the track resource arrays to the manager as ids with a request to save afterwards. The
	 * spinner started here stops on an expanded broadcast, an expand error or onStop.
	 */
	private void expandPlaylist() {
		Intent pm_intent = new Intent(
				"com.bradador.bts.Audio510535.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio510535_PlaylistManager.class);
		boolean save_playlist = true;

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				Audio510535.this);
		expander.path = "Audio510535/playlist_949517_798737_510535";

		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio510535_PlaylistManager.setCurrentPlaylist(expander.build());

		pm_intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio510535_track_files);
		pm_intent.putExtra("com.bradador.bts.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio510535_track_titles);
		pm_intent.putExtra("com.bradador.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio510535_track_descriptions);
		pm_intent.putExtra("com.bradador.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio510535_track_types);
		pm_intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME",
				"Audio510535_playlist.json");
		pm_intent.putExtra("com.bradador.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", save_playlist);
		startService(pm_intent);

		startRefreshAnimation();
	}

	/**
	 * With the menu item present, a progress view replaces the refresh icon; otherwise the request
	 * is kept in progressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean wait_for_action = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			wait_for_action = false;
		}
		progressWhenReady = wait_for_action;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	private boolean serviceStarting;

	/**
	 * Has two states. When the service is not playing this playlist, the bar is disabled and
	 * zeroed, the title shows no_track and the rows are redrawn. Otherwise the bar is enabled with
	 * the track duration as maximum, and position -1 shows as 0.
	 */
	private void bindPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService == null)
					|| !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				String noTrack = getString(R.string.no_track);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(noTrack);
				stopTitleBlink();
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced by the now-playing text only when no view is known, no
					// text is recorded or no_track is showing, so an error message or blank title
					// set by a broadcast stays. playTrack clears trackTitleView to force this
					// replacement.
					if ((trackTitleView == null)
							|| (statusText == null)
							|| (statusText
							.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int cp = audioService.getCurrentPosition();
					String pt = "0:00";
					if (cp != -1) {
						seekBar.setProgress(cp);
						pt = TimeFormatter.format(cp);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(pt);
					int td = audioService.getDuration();
					setTotalTime(((td != -1) ?
							TimeFormatter.format(td) : "0:00"));
					// Progress polling starts one second later, and only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(
								progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar,
					                              int progress, boolean fromUser) {
						// Only user drags move playback, and only while the service plays this
						// playlist; the time label follows the thumb in either case.
						if (fromUser
								&& (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayButtons((audioService != null)
						&& (audioService.isPlaying()));
			}
		}
	}

	/**
	 * The flag counts only while the service plays this playlist, so pause shows only then and
	 * play shows in every other case.
	 */
	private void updatePlayButtons(boolean b) {
		b = ((b)
				&& isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility((b) ?
					View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility((b) ?
					View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Re-posts itself every 1000 ms while the service plays and stops re-posting once it does not.
	 * Position -1 shows as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						String pt = "0:00";
						seekBar.setProgress(pos);
						setCurrentTime(pt);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The text is recorded even when the view is missing, so it is saved with the instance state
	 * and used by the no_track comparisons.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String current_time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(current_time);
		}
	}

	private void setTotalTime(String total_time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(total_time);
		}
	}

	/**
	 * Leaves the time view visible; the timer is left running when the view has not been looked up
	 * yet.
	 */
	void stopTitleBlink() {
		if ((titleBlinker != null) && (currentTimeView != null)) {
			titleBlinker.stop();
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
		pendingItem = null;
	}

	/**
	 * The row is made current on the screen's playlist, and the track is read from the adapter, so
	 * nothing plays before updateAdapter has created one. Clearing trackTitleView makes the next
	 * bindPlayerUi take the service's now-playing text. An unbound service is bound with the same
	 * PLAY intent.
	 */
	private void playTrack(int row) {
		if (playlist != null) {
			playlist.setCurrentIndex(row);
		}
		PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = (a != null) ? (AudioItem) a.getItem(row) : null;
		if ((track != null)
				&& (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent action = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			action.putExtra("com.bradador.bts.extra.TRACK_INDEX", row);
			startService(action);

			trackTitleView = null;

			if (!serviceBound) {
				serviceStarting = true;
				bindService(action, audioConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				bindPlayerUi();
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, which the adapter may report for a detached row, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every entry uses the row as its item id and the action as its group id;
	 * onContextItemSelected reads them back in that way. The ringtone entry appears only on
	 * devices with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int row) {
		if ((playlist == null)
				|| !(playlist.isValidIndex(row))) {
			return;
		}
		AudioItem item = playlist.getItem(row);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(TRACK_INFO_CONTEXT_MENU_GROUP_ID, row, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled) {
			if (hasTelephony()) {
				menu.add(RINGTONE_CONTEXT_MENU_GROUP_ID, row, 0,
						R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationMenuEnabled) {
			menu.add(NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID, row, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(ALARM_SOUND_CONTEXT_MENU_GROUP_ID, row, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(SHARE_CONTEXT_MENU_GROUP_ID, row, 0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row, so -1 means the entry did not come from a playlist row.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case RINGTONE_CONTEXT_MENU_GROUP_ID: {
				if (ringtoneMenuEnabled) {
					// Setting a sound needs write-settings access first and storage permission
					// second; each step resumes the flow once its answer arrives.
					if (canWriteSettings()) {
						handleRingtonePermission(RINGTONE_CONTEXT_MENU_GROUP_ID,
								position);
					} else {
						requestWriteSettingsPermission(
								RINGTONE_CONTEXT_MENU_GROUP_ID, position);
					}
				}
				break;
			}
			case NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						handleRingtonePermission(
								NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID,
								position);
					} else {
						requestWriteSettingsPermission(
								NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID,
								position);
					}
				}
				break;
			}
			case ALARM_SOUND_CONTEXT_MENU_GROUP_ID: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						handleRingtonePermission(
								ALARM_SOUND_CONTEXT_MENU_GROUP_ID, position);
					} else {
						requestWriteSettingsPermission(
								ALARM_SOUND_CONTEXT_MENU_GROUP_ID, position);
					}
				}
				break;
			}
			case SHARE_CONTEXT_MENU_GROUP_ID: {
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem playlist_item = playlist.getItem(position);
						if (playlist_item != null) {
							String track = buildTrackLabel(playlist_item);
							if (track.length() == 0) {
								track = getString(
										R.string.listening_to,
										AppUtils.getAppName(
												this,
												themeColor));
							}

							intent = new Intent(
									Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(
									Intent.EXTRA_TEXT,
									track);
						} else {
							int err = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, err, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						int err = R.string.error_no_playlist;
						Toast.makeText(this, err, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case TRACK_INFO_CONTEXT_MENU_GROUP_ID: {
				if (playlist != null) {
					AudioItem i = playlist.getItem(position);
					if (i != null) {
						i.type.isLiveStream();
						// The item is recorded before the dialog is shown because onPrepareDialog
						// reads pendingItem to start the lookup.
						pendingItem = i;
						showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					}
				}
				break;
			}
			// Builds a PendingIntent that plays this row after the download finishes, with the
			// playlist id, the manager prefix and a PendingIntent that reloads the playlist file.
			// Separate IdGenerator request codes keep the two PendingIntents from matching each
			// other.
			case CACHE_NEXT_CONTEXT_MENU_GROUP_ID: {
				if (playlist != null) {
					AudioItem audio_item = playlist.getItem(position);
					if ((audio_item != null)
							&& audio_item.isCacheable()
							&& !(audio_item.type.isLiveStream())) {
						int request_code = IdGenerator
								.next();

						Playlist current_playlist = playlist;
						String title = audio_item.title;
						Intent autoplay_action = new Intent(
								"com.bradador.bts.audio.action.PLAY",
								null, this, AudioService.class);
						autoplay_action
								.putExtra("com.bradador.bts.extra.TRACK_INDEX", position);
						autoplay_action.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
						if (current_playlist != null) {
							autoplay_action
									.putExtra("com.bradador.bts.extra.PLAYLIST_ID",
											current_playlist.id);
						}
						autoplay_action.putExtra("com.bradador.bts.extra.PLAYLIST_MANAGER_PREFIX",
								Audio510535_PlaylistManager.getPrefix());
						if ((title != null)
								&& !(title.isEmpty())) {
							autoplay_action.putExtra("com.bradador.bts.extra.TITLE", title);
						}

						Intent pm_intent = Audio510535_PlaylistManager
								.createLoadIntent(this, "Audio510535_playlist.json");
						PendingIntent pending_pm_intent = PendingIntent
								.getService(this,
										IdGenerator
												.next(), pm_intent, 0);

						autoplay_action.putExtra("com.bradador.bts.extra.PLAYLIST_LOAD_INTENT",
								pending_pm_intent);
						PendingIntent pending_intent = PendingIntent
								.getService(this, request_code,
										autoplay_action, 0);
						if (pending_intent == null) {
							int error_resource = R.string.error_unable_to_start_audio_service;
							Toast.makeText(this, error_resource,
									Toast.LENGTH_LONG).show();
							break;
						}
						// A bound cache service is called directly; otherwise the cache service is
						// started with an equivalent download intent.
						if (cacheService != null) {
							cacheService.download(audio_item.uri,
									false, true, pending_intent);
						} else {
							Intent download_intent = new Intent(
									"com.bradador.bts.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							download_intent.putExtra(
									"com.bradador.bts.extra.FROM_URI",
									audio_item.uri);
							download_intent.putExtra(
									"com.bradador.bts.extra.AUTOPLAY", true);
							download_intent
									.putExtra(
											"com.bradador.bts.extra.AUTOPLAY_INTENT",
											pending_intent);
							startService(download_intent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case CACHE_REMOVE_NEXT_FLAG_GROUP_ID: {
				if (playlist != null) {
					AudioItem audio_item = playlist.getItem(position);
					if ((audio_item != null)
							&& audio_item.isCacheable()
							&& !(audio_item.type.isLiveStream())) {
						// Downloads without autoplay, directly or through a service intent, like
						// the case above.
						if (cacheService != null) {
							cacheService.downloadFile(audio_item.uri);
						} else {
							Intent download_intent = new Intent(
									"com.bradador.bts.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							download_intent.putExtra("com.bradador.bts.extra.FROM_URI",
									audio_item.uri);
							download_intent.putExtra("com.bradador.bts.extra.AUTOPLAY",
									false);
							startService(download_intent);
						}
					}
				}
				break;
			}
			case CACHE_REMOVE_ALWAYS_FLAG_GROUP_ID: {
				// Cancelling needs a bound cache service; without one the selection does nothing.
				if ((playlist != null)
						&& (cacheService != null)) {
					AudioItem audio_item = playlist.getItem(position);
					if ((audio_item != null)) {
						cacheService.cancelDownload(audio_item.uri);
					}
				}
				break;
			}
			case CONTEXT_ITEM_PLAY_FOR_DOWNLOAD:
			case CONTEXT_ITEM_PLAY: {
				playTrack(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}
			case CONTEXT_ITEM_PAUSE: {
				if ((audioService != null) && isPlayingCurrentPlaylist()
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent action = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(action);
				}
				break;
			}
			case CONTEXT_ITEM_STOP: {
				if ((audioService != null) && isPlayingCurrentPlaylist()
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent action = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(action);
				}
				break;
			}
			case CONTEXT_ITEM_CLEAR: {
				if ((audioService != null) && (playlist != null)) {
					boolean handled = false;
					// On the current row, clearing also rewinds the player to 0. On any other row
					// only the stored playback position is reset.
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService
									.setProgress2(playlist.getUri(position),
											0);
						}
						handled = true;
					} else if (cacheService != null) {
						String uri = playlist.getUri(position);
						cacheService.setProgress2(uri, 0);
						handled = true;
					}

					// The rows are redrawn only when a position was actually reset.
					if (handled) {
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case CACHE_REMOVE_CACHED_ITEM_GROUP_ID: {
				if (playlist != null) {
					AudioItem audio_item = playlist.getItem(position);
					if ((audio_item != null)) {
						// A bound cache service deletes directly; otherwise a delete intent with
						// the URI is sent.
						if (cacheService != null) {
							cacheService.deleteItem(audio_item.uri);
						} else {
							Intent delete_intent = new Intent(
									"com.bradador.bts.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							delete_intent.putExtra("com.bradador.bts.extra.FROM_URI",
									audio_item.uri);
							startService(delete_intent);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch, which leaves the controls bar background unchanged.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * With -1 the accent comes from the toolbar theme attribute when it is set, and otherwise
	 * keeps its earlier value. The inactive tint starts equal to the accent and becomes the themed
	 * secondary text colour when the attribute is set. Transport controls and time labels take the
	 * accent; the shuffle and repeat indicators take the tint until their update methods recolour
	 * them.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int use_light_text = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (use_light_text != 0) {
				this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
						use_light_text));
			}
		} else {
			this.accentColor = textColor;
		}

		this.iconTint = this.accentColor;
		int light = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (light != 0) {
			this.iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, light), this.accentColor);
		}

		ImageView controls = (ImageView) findViewById(R.id.play);
		if (controls != null) {
			controls.setColorFilter(this.accentColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		controls = (ImageView) findViewById(R.id.pause);
		if (controls != null) {
			controls.setColorFilter(this.accentColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView track = (TextView) findViewById(R.id.track_title);
		if (track != null) {
			track.setTextColor(this.accentColor);
		}
		track = (TextView) findViewById(R.id.time_current);
		if (track != null) {
			track.setTextColor(this.accentColor);
		}
		controls = (ImageView) findViewById(R.id.prev);
		if (controls != null) {
			controls.setColorFilter(this.accentColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		controls = (ImageView) findViewById(R.id.next);
		if (controls != null) {
			controls.setColorFilter(this.accentColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		controls = (ImageView) findViewById(R.id.indicator_shuffle);
		if (controls != null) {
			controls.setColorFilter(this.iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		controls = (ImageView) findViewById(R.id.indicator_repeat);
		if (controls != null) {
			controls.setColorFilter(this.iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		track = (TextView) findViewById(R.id.time_total);
		if (track != null) {
			track.setTextColor(this.accentColor);
		}
	}
}
