/*
 * Runs one audio playlist screen: a list of tracks, a transport bar (play, pause, previous, next,
 * shuffle, repeat, seek) and per-track context actions, while playback itself happens in
 * AudioService. onStart binds that service and registers three local broadcast receivers. When the
 * service connects, the activity either hands it this playlist or adopts the service's matching
 * copy, and the receivers keep the seek bar, title, buttons and list rows in step with its
 * broadcasts. The playlist is built directly from resource arrays or, when expandable, loaded from
 * or expanded into a JSON file by Audio510524_PlaylistManager, which answers with broadcasts.
 * Shuffle and repeat modes persist in shared preferences and are copied onto both playlist
 * objects, and onStop undoes every binding and registration made in onStart.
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
 * The activity is its own listener for the transport buttons and for PlaylistAdapter's item clicks
 * and context menus, so row taps arrive at onItemClick and long presses at
 * onCreateItemContextMenu.
 */
public class Audio510524 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean trackInfoEnabled = true;

    /**
     * A single static checker is shared by every instance; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
    /**
     * Holds the toolbar swatch background once onToolbarSwatchReady reports one, and is painted
     * onto the music_controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getAppNameResId, and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int defaultAccent = -1;
    /**
     * permissionRequestCode holds the pending sound mode (1 ringtone, 2 notification, 3 alarm)
     * across a permission round trip, and -1 means nothing is pending. It is reset after every
     * result, refusal or cancel.
     */
    private int permissionRequestCode = -1;
    /**
     * Position in the playlist of the track waiting to become a ringtone, notification or alarm
     * sound; -1 when no request is pending.
     */
    private int permissionTrackIndex = -1;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing, saved in the
     * instance state, and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so a new message replaces the one still on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Both tints start at a fixed color and are replaced by applyTheme in onCreate and again when
     * the toolbar swatch arrives; primaryTint colors active controls, secondaryTint the inactive
     * shuffle and repeat indicators.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    /**
     * serviceBound is set only by onServiceConnected. serviceStarting marks that bindService has
     * already been called, so onStart does not bind a second time while the first connection is
     * pending. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Reference obtained from the service binder; it stays set after onServiceDisconnected and is
     * dropped only in onDestroy, so most methods check it for null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled in onStop so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;

    /**
     * Feature switches for the four context-menu actions and the share item in the options menu;
     * each is checked when the menu is built and again when an item is selected.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenu = true;
    /**
     * Phase of the blink cycle for the current-time label while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Inflated once in onCreateDialog for dialog 2 and filled again each time in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * The track-info fields hold what dialog 2 shows; they survive rotation through
     * onSaveInstanceState and are written by showTrackInfo after a lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being looked up while dialog 3 is showing, or null when no lookup
     * is pending; it is parceled into the saved state so a lookup can be redone after a restore.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNewHtml; a live stream whose URI equals it skips the network lookup and
     * shows an empty StreamInfo.
     */
    volatile String lastBadHtml;

    /**
     * Created with the activity, so it posts to the thread that built the activity; showTrackInfo
     * and the lookup error paths use it to touch dialogs there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
     * consumed once by onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configurationChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem is the refresh action, or null when the menu is not built or has no refresh
     * item. refreshPending asks for the spinner once that item exists. refreshNeeded decides
     * whether the refresh action is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheStatus;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each tick flips the current-time label between visible and invisible, so a paused track's
     * time blinks; stopBlinking stops the timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The label may not have been looked up yet, since setCurrentTimeText finds it lazily;
            // ticks before that do nothing.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Entry point after bindService: it captures the service, reconciles playlists and runs any
     * auto-play that was waiting for the connection.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName,
                IBinder iBinder)
        {
            // The binder carries a reference to the service object itself, so the activity calls
            // it directly instead of going through intents.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed only after audioService is assigned, because refreshPlayerUi
            // chooses between the enabled and the disabled layout from it.
            refreshPlayerUi();

            // Resume blinking if this playlist is paused.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (blinkTimer != null) blinkTimer.start();
            }

            // Skipped until both a playlist and the service exist; when the playlist arrives
            // later, PlaylistManagerReceiver does the same hand-over through syncServicePlaylist.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An idle service with no tracks takes this playlist, starting from the beginning
                // and without resuming an earlier position.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // If the service has no playlist, give it this one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // If the service has a copy of this playlist, make the
                    // activity use the service's playlist object.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack from the launch intent wins over the generic pending
                // flag, which plays from index 0; both are cleared so the play happens once per
                // connection.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are redrawn here because getShuffleMode and getRepeatMode can fall back on the
            // service's modes now that it is connected.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName,
                IBinder iBinder)
        {
            // On connection the shared cache file is selected first, and then the screen-specific
            // file is handed to mergeAndDelete.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio510524_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // Drops cacheStatus together with the cache binding.
            cacheStatus = null;
        }
    };

    /**
     * Background pass that reconciles the cache service's per-URI records with the files on disk
     * and with what the player is doing. It returns a Boolean telling whether any record changed,
     * and onPostExecute redraws the list only in that case. The activity field must be assigned
     * before execute, because doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio510524 activity;

        @Override
        protected Object doInBackground(Object[] args)
        {
            boolean cacheChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // When storage is reported unavailable, no cached file counts as usable, so every
                // flagged item loses its flag and every downloaded one drops back to NONE below.
                boolean wifi = CacheSettings.isStorageAvailable();
                boolean cacheAll = CacheSettings.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean isPlayingThisPlaylist = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    // A placeholder item stands in when another playlist is playing, so matches
                    // can be called without a null check.
                    AudioItem currentItem = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int n = activity.playlist.size();

                    // isCancelled is checked on each pass, so cancel(true) from onStop ends the
                    // walk at the next item.
                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null)
                        {
                            String from = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.matches(currentItem);

                            if (activity.audioCacheService.hasItem(from))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(from);

                                // An item already flagged as cached keeps the flag only while its
                                // file still exists; otherwise the flag is cleared and the change
                                // recorded.
                                if (cacheItem.cached)
                                {
                                    // Clear the WiFi-only flag if the cached
                                    // file can't be used.
                                    boolean cached = wifi && activity.isCachedFile(cacheItem.fileName);

                                    if (!cached)
                                    {
                                        activity.audioCacheService.setItemFlag(
                                                from, false);
                                        cacheChanged = true;
                                    }

                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Flag a usable download as WiFi-only,
                                    // otherwise reset its state to NONE.
                                    boolean cached =
                                            wifi && activity.isCachedFile(cacheItem.fileName);

                                    if (cached)
                                        activity.audioCacheService.setItemFlag(from, true);
                                    else
                                        activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.NONE);

                                    cacheChanged = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                // Queued items are downloaded only when downloading is allowed and
                                // the track is cacheable and not a live stream; live streams stay
                                // queued.
                                if (cacheAll && cacheItemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isCacheable()
                                            && !playlistItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(playlistItem.uri);
                                    }

                                }
                                else if ((cacheItemState == CacheItem.CacheState.PLAYING
                                        || cacheItemState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentItem))
                                {
                                    // If we're not playing this item, switch to
                                    // a stopped state.
                                    activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // Record the state of the item that is currently
                            // playing or paused.
                            if (isPlayingThisPlaylist && isCurrentItem)
                            {
                                AudioCacheService cacheService = activity.audioCacheService;

                                if (activity.audioService.isPlaying())
                                {
                                    cacheService.setItemStatus(from, activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                                    cacheChanged = true;

                                }
                                else if (activity.audioService.isPaused())
                                {
                                    cacheService.setItemStatus(from, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }

                } else
                {
                    // Without the audio service only the WiFi-only flags and
                    // downloaded states can be updated.
                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null)
                        {
                            String from = playlistItem.uri;

                            if (activity.audioCacheService.hasItem(from))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(from);

                                if (cacheItem.cached)
                                {
                                    boolean cached =
                                            wifi && activity.isCachedFile(cacheItem.fileName);

                                    // A flagged item whose file still exists needs no change, so
                                    // the loop moves on without marking cacheChanged.
                                    if (cached)
                                        continue;
                                    activity.audioCacheService.setItemFlag(from, false);
                                } else
                                {
                                    // Without the service, only finished downloads are examined;
                                    // items in any other state are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    boolean cached =
                                            wifi && activity.isCachedFile(cacheItem.fileName);

                                    if (cached)
                                        activity.audioCacheService.setItemFlag(from, true);
                                    else
                                        activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The flag is boxed because the raw AsyncTask passes results as Object.
            return new Boolean(cacheChanged);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // onPostExecute runs on the UI thread, so the adapter can be notified directly here.
            Boolean cacheChanged = (Boolean) result;

            // A cancelled pass never touches the list, even when it had already changed some
            // records.
            if (!isCancelled() && cacheChanged.booleanValue())
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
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
     * Applies player broadcasts to this screen's controls. Each action carries its data in an
     * extra: a state name, a seek position, now-playing text or an error message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts for another playlist are dropped here, so playback started from a
            // different screen never changes this screen's controls.
            if (!isPlayingThisPlaylist()) return;

            if ("com.bradador.bts.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra(
                        "com.bradador.bts.extra.STATE");
                intent.getIntExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra is missing or is not the name of a
                // PlayerState constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state)
                {

                    // Playing re-runs refreshPlayerUi, which also starts the one-second progress
                    // updater, and stops any blinking left from a pause.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts the blink timer on the current-time
                    // label.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    // Preparing shows the now-playing text and the pause button, and resets the
                    // seek bar and time to zero while the new track loads.
                    case Preparing:

                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // seekBar may be null after onStop, so it is looked up again before being
                    // reset.
                    case Stopped:

                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is cleared, but only when it shows real track text. A
                        // null status or the no_track string is left alone; for example "Song A"
                        // becomes an empty title.
                        if (statusText == null
                                || statusText
                                        .equals(getString(R.string.no_track)))
                            break;
                        setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their play or pause markers follow
                // the player; recyclerView is assumed to be set by onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.bradador.bts.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position uses the same units as the seek bar, whose maximum
                    // refreshPlayerUi sets from getDuration.
                    int seekPosition = intent.getIntExtra("com.bradador.bts.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.bradador.bts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.bradador.bts.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes no_track. Non-empty text is blanked when the
                // service is stopped and the title already shows real text, so a stopped player
                // does not bring back an old title.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";
                setTrackTitle(nowPlaying);

            } else if (!"com.bradador.bts.broadcast.TRACK_CHANGED".equals(action)
                    && "com.bradador.bts.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.bradador.bts.extra.ERROR_MESSAGE");

                if (error != null) setTrackTitle(error);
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
            } else if ("com.bradador.bts.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies results from Audio510524_PlaylistManager: a loaded or expanded playlist replaces the
     * activity's own, a failed load starts an expansion, and expansion results or errors stop the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.bradador.bts.Audio510524.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked against the old playlist before it is replaced; a service with no
                // playlist also counts as playing this one.
                boolean playingThisList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the swap so the loaded playlist takes the user's current
                // shuffle and repeat choices rather than whatever was stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through a static slot rather than in the
                // intent.
                Playlist loadedPlaylist = Audio510524_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is reconciled before the adapter is rebuilt, so the list and the
                    // service agree on the current track.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The merged playlist, now carrying the current modes, is handed back to the
                    // manager to be written out.
                    savePlaylist();

                    // When the service was on this list (or had none), it takes the new object so
                    // its current track carries over to it.
                    if (playingThisList)
                    {
                        // Preserve the audio service's current track.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // Restore blinking if this playlist is paused.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }

            } else if ("com.bradador.bts.Audio510524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A playlist that could not be read from the file is rebuilt from the resource
                // arrays.
                expandPlaylist();

            } else if ("com.bradador.bts.Audio510524.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the repeat and shuffle mode before replacing
                // the playlist: we want to preserve them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio510524_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingThisPlaylist)
                    {
                        // Preserve the audio service's current track.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no expanded playlist was delivered, so it never
                // keeps spinning after the manager answers.
                stopRefreshSpinner();

            } else if ("com.bradador.bts.Audio510524.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Ignore save notifications.

            } else if ("com.bradador.bts.Audio510524.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra(
                        "com.bradador.bts.PlaylistManager.extra.STATUS");

                // An error broadcast without a status extra is ignored.
                if (error == null) return;

                // Enum.valueOf throws when the status text is not a PlaylistStatus constant name.
                PlaylistStatus status = PlaylistStatus.valueOf(error);

                switch (status)
                {

                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    // Only an expansion failure has visible state to undo, the spinner; load and
                    // save failures change nothing on screen.
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. When the service
     * holds a different list (not isSamePlaylist), it returns and leaves the service alone.
     * Otherwise the current index comes from the service's own list when that index still points
     * at its current item; if not, the current item is searched for in newPlaylist by item and
     * then by URI. For example, a track at index 4 in the old list that sits at index 6 after
     * expansion makes newPlaylist's index 6. The service's player state is copied onto newPlaylist
     * as well.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
            return;

        Playlist currentPlaylist = audioService.getPlaylist();

        if (currentPlaylist != null)
        {
            // Playlist.prepare is called before the comparisons below.
            Playlist.prepare();

            // At both call sites playlist already refers to newPlaylist, so this test compares the
            // service's list with the incoming one.
            if (!currentPlaylist.isIdentical(playlist))
            {
                if (!currentPlaylist.isSamePlaylist(newPlaylist))
                    return;

                // Sync the current track from the service.
                int currentTrack = currentPlaylist.getCurrentIndex();

                // -1 means the service's list has no current index; when it has one but the item
                // there differs from what the service plays, the index is stale and is looked up
                // again.
                if (currentTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                {
                    AudioItem currentServiceItem = audioService.getCurrentItem();

                    if (currentServiceItem != null)
                    {
                        currentTrack = newPlaylist.indexOf(currentServiceItem);

                        if (currentTrack == -1)
                            currentTrack = newPlaylist.indexOfUri(currentServiceItem.uri);
                    } else
                    {
                        currentTrack = -1;
                    }
                }

                // An index not found in newPlaylist (-1) or out of range leaves newPlaylist's own
                // current index unchanged.
                if (newPlaylist.isValidIndex(currentTrack))
                    newPlaylist.setCurrentIndex(currentTrack);
            }

            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Uses isSamePlaylist, not object identity, so a reloaded copy of this list still counts.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Starts the track at index by giving the service this playlist and a PLAY intent carrying
     * TRACK_INDEX. Nothing is started until the service is connected and the adapter returns an
     * item; onServiceConnected replays pending auto-play for that reason.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter must already exist, which refreshPlaylistView ensures.
        AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (currentItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.bradador.bts.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlayerUi treat the title as unset and
            // replace it with the new now-playing text.
            trackTitleView = null;

            // When not yet bound, the play intent doubles as the bind intent, and serviceStarting
            // stops onStart from binding again.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else
            {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Writes the list scroll position and the playlist's player state and current index to this
     * activity's own preferences, which refreshPlaylistView reads back as "listIndex".
     */
    private void savePlaybackState()
    {
        if (layoutManager == null) return;

        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

        // NO_POSITION is returned when no row is fully visible, as in an empty list; it is stored
        // as 0 so the later scrollToPosition gets a valid index.
        if (firstVisibleItem == RecyclerView.NO_POSITION)
            firstVisibleItem = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putInt("listIndex", firstVisibleItem);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are stored before onPause or the
                // refresh that follows returns.
                editor.commit();
            }
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist; maxAge is passed through in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent intent = new Intent("com.bradador.bts.Audio510524.PlaylistManager.action.LOAD", null, this, Audio510524_PlaylistManager.class);

        intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", "Audio510524_playlist.json");
        intent.putExtra("com.bradador.bts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Requests a rebuild of the playlist from the resource arrays. A playlist shell carrying the
     * path, modes and owner class is placed in the manager's static slot before the intent is
     * sent, and the track arrays travel as resource ids. The spinner stays on until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.bradador.bts.Audio510524.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio510524_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio510524/playlist_949517_798737_510524";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio510524_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILES_RES_ID", R.array.Audio510524_track_files);
        intent.putExtra("com.bradador.bts.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio510524_track_titles);
        intent.putExtra("com.bradador.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio510524_track_descriptions);
        intent.putExtra("com.bradador.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio510524_track_types);
        intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", "Audio510524_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the same JSON file
        // that loadPlaylistFile reads.
        intent.putExtra("com.bradador.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.bradador.bts.Audio510524.PlaylistManager.action.SAVE", null, this,
                Audio510524_PlaylistManager.class);

        intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", "Audio510524_playlist.json");
        // The playlist is put in the static slot before the intent is sent, because the SAVE
        // intent names only the file.
        Audio510524_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the detail text for dialog 2 from the item and the stream information, then swaps the
     * progress dialog for the detail dialog. The work is posted to handler so the dialogs are
     * touched on the activity's thread. Clearing trackInfoTask first means a late cancel of dialog
     * 3 no longer cancels anything.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler == null)
            return;

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(3);

                String shoutcast = "";

                // StreamInfo.empty() is compared by reference, so only that exact placeholder
                // counts as no information.
                if (info != null && info != StreamInfo.empty())
                {
                    String lineSeparator = System.getProperty("line.separator");

                    // With a song title the item title is followed by a blank line and the song:
                    // "Station", separator, separator, "Song". Without one, only the item title is
                    // shown.
                    trackInfoTitle = info.getSongTitle().length() > 0
                            ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                            : item.title;

                    // The stream block is six lines: online or offline status, current and unique
                    // listeners, peak, maximum and bitrate, joined by the platform line separator.
                    shoutcast = getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + lineSeparator
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                            + getString(R.string.metadata_bitrate, info.bitrate);
                } else
                    trackInfoTitle = item.title;
                trackInfoShoutcast = shoutcast;
                // Artist, album and year are blanked, so onPrepareDialog hides their sections for
                // these lookups.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // The scroll position is reset so the new details show from the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewHtml(item.uri);
            }
        });
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are present, then wraps it in the
     * listening_to string. Artist "A" with year "1999" gives "Song (A, 1999)". Year alone gives
     * "Song (1999)", and no extras give "Song". URL items get a space and the URI appended, and an
     * item without a title falls back to its URI. A null item, or one with neither title nor URI,
     * returns an empty string instead.
     */
    private String getShareText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";

                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (!hasAlbum)
                    {
                        if (hasYear)
                            details = details + year;
                    } else
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                text = item.isWebUrl()
                        ? (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            } else if (item.uri != null && item.uri.length() > 0)
            {
                text = item.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Lower-cases the fixed prefix, giving "audio_event".
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The label is looked up once and cached; onStop does not clear it.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * The label is made visible after stopping, since the timer may have stopped on an invisible
     * tick.
     */
    void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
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
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Looked up lazily and cached, like the total-time label.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and later
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        // trackTitleView is dropped by playTrack and onStop, so the view is looked up again here
        // when needed.
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE hides the
     * ringtone action and blocks setting a ringtone.
     */
    private boolean hasPhone()
    {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return phoneManager == null
                || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the resolved file
     * exists on disk.
     */
    private boolean isCachedFile(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * The stored PLAYLIST_MODE wins, and SEQUENTIAL is its default, so the playlist and service
     * fallbacks are reached only when getPrefs returns null. Enum.valueOf throws on a stored name
     * that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        String preference;
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null)
        {
            preference = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(preference);
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same scheme as getShuffleMode, with REPEAT_MODE defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        String preference;
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null)
        {
            preference = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(preference);
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * When the menu is not built yet, refreshPending remembers the request, and
     * onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        refreshPending = refreshMenuItem == null;
    }

    /**
     * A fixed preference file name holds the shuffle and repeat modes, separate from the
     * per-activity getPreferences file that holds list position and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.bradador.bts.AudioActivity", MODE_PRIVATE);
    }

    /**
     * refreshPending is cleared too, so a menu built later does not restart the spinner.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshPending = false;
    }

    /**
     * Attaches the playlist to the list (creating the adapter the first time), restores the saved
     * scroll position and then runs any pending auto-play. The auto-play step needs both a
     * playlist and a connected service; otherwise the requests wait for onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio510524));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences savedState = getPreferences(MODE_PRIVATE);

        if (savedState != null)
        {
            // The position saved by savePlaybackState is reapplied each time the playlist is
            // swapped, so a reload keeps the user's place.
            int index = savedState.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null)
        {
            // Auto-play proceeds only when the service is stopped, or paused on another playlist. A
            // service paused on this same list keeps its state. autoPlayTrack is cleared either
            // way.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending)
            {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            } else return;
            autoPlayPending = false;
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * plays this playlist, the bar is enabled and follows the track; otherwise every control is
     * reset to the idle, no_track state. The seek bar is looked up on every call because onStop
     * drops it, and nothing happens when the layout has no seek bar.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService != null && isPlayingThisPlaylist())
        {
            int position;

            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when it has no cached view, no text, or shows
                // no_track, so an error message or other text already on screen is kept.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                position = audioService.getCurrentPosition();

                // -1 from the service means no position is known; the bar and label then show
                // zero.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                position = audioService.getDuration();
                setTotalTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // The progress updater is started only while playing; it reposts itself and stops
                // once playback stops.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else
            {
                seekBar.setProgress(0);
            }
            // The listener is installed again on every refresh; only user drags are acted on.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser)
                {
                    // A drag always updates the time label, but the service seeks only when it is
                    // playing this playlist.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();
            // The idle branch redraws the rows so none keep a playing marker.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Polls the service once a second: it copies the position to the bar and label, then reposts
     * itself while the service reports playing. A pause or stop ends the loop at the next tick.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;
            int position = audioService.getCurrentPosition();

            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else
            {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Second step of the set-sound flow, entered after write-settings access is available. Without
     * storage permission it either explains and asks, or asks directly, using mode as the request
     * code so onRequestPermissionsResult knows which sound type to set. With permission it maps
     * mode 1, 2 or 3 to ringtone, notification or alarm and starts the service; any other mode
     * does nothing.
     */
    private void setSoundWithPermission(int mode, int trackIndex)
    {
        permissionRequestCode = mode;
        permissionTrackIndex = trackIndex;

        boolean checkSelfPermission =
                ContextCompat
                .checkSelfPermission(this,
                        "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED;

        if (checkSelfPermission)
        {
            boolean showRationale = ActivityCompat
                    .shouldShowRequestPermissionRationale(
                            this, "android.permission.WRITE_EXTERNAL_STORAGE");

            if (showRationale)
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE :
                                // The stored mode doubles as the request code, matching cases 1 to
                                // 3 in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio510524.this,
                                        new String[]
                                        {
                                            "android.permission.WRITE_EXTERNAL_STORAGE"
                                        }, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE :
                                // Declining or dismissing the explanation drops the pending
                                // request, so a later result cannot act on it.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            default :
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else
            {
                // WRITE_EXTERNAL_STORAGE is not granted, we'll request it from
                // the user, and also specify our request code.
                ActivityCompat.requestPermissions(
                        this, new String[]
                        {
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                        }, mode);
            }
        } else
        {
            // Permission is granted.
            switch (mode)
            {
                case 1 :
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2 :
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3 :
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default :
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and a ringtone is asked for only on a device with a phone. Each
     * failure shows a toast naming the sound type; otherwise SetRingtoneService receives the item,
     * the playlist folder and the type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState()))
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();

        } else if (playlist != null)
        {
            // An out-of-range index is handled like a missing item, with the could-not-get-item
            // toast.
            AudioItem item = (playlist.isValidIndex(trackIndex))
                    ? playlist.getItem(trackIndex) : null;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhone()
                        && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.bradador.bts.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.bradador.bts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.bradador.bts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the localized name used in the toasts; any type other than the three RingtoneManager
     * constants throws.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM :
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION :
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE :
                return getString(R.string.ringtone);
            default :
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml, so onPrepareDialog shows empty stream info
     * instead of looking the URI up again.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of the set-sound flow when write-settings access is missing. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there using the stored mode and track.
     */
    private void requestSettingsPermission(int mode, int trackIndex)
    {
        permissionRequestCode = mode;
        permissionTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE :
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.bradador.bts"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE :
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    default :
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String msg,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before Android 6.0 write access was granted at install, so only API 23 and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Sequential shows the plain shuffle icon in the secondary tint. Shuffle keeps the current
     * drawable and tints it with the primary color, so an active mode stands out. Any other value
     * falls back to the sequential look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button == null) return;

        int color;

        switch (shuffleMode)
        {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryTint;
                break;

            case SHUFFLE:
                color = primaryTint;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, shuffling each when turned on,
     * then stores it under PLAYLIST_MODE, where getShuffleMode reads it first. The message is
     * shown only when non-empty, so the menu path, which passes null, shows no toast.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // Don't shuffle the service's playlist again if it was just shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the repeat icon in the secondary tint; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the primary tint. Any other value falls back to the OFF
     * look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView == null) return;

        int color;

        switch (repeatMode)
        {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryTint;
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryTint;
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryTint;
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service receives the mode through setRepeatMode, while the activity's playlist gets it
     * as a field. The mode is then stored under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Request code 50 returns from the write-settings screen. If access was granted and a request
     * is still pending, the flow resumes at the storage-permission step; for example, a ringtone
     * request for track 4 continues as setSoundWithPermission(1, 4). Otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
            } else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound modes passed to requestPermissions; a grant sets that
     * sound type for the stored track. The pending request is cleared after every result, granted,
     * refused or unrelated.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty result array, which the platform gives when the request is interrupted,
                // counts as refused.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2 :
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3 :
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default :
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * The shared Toast is created on first use with empty text and then only has its text
     * replaced.
     */
    private void showToast(String msg)
    {
        if (msg == null || msg.length() <= 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast == null)
            return;

        toast.setText(msg);
        toast.show();
    }

    /**
     * A swatchTextColor of -1 means no swatch: the primary tint then comes from the toolbar
     * theme's text color, when that theme exists. The secondary tint is derived from the primary
     * one through the same theme, or equals it when there is none. Play, pause, previous, next,
     * title and time labels take the primary tint; the shuffle and repeat indicators take the
     * secondary one.
     */
    private void applyTheme(int swatchTextColor)
    {
        if (swatchTextColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                int color = ThemeUtils
                        .getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryTint = color;
            }

        } else
        {
            primaryTint = swatchTextColor;
        }
        secondaryTint = primaryTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryTint = ThemeUtils
                    .getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryTint);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryTint);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryTint);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(primaryTint);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity() { return false; }
    
    /**
     * Asks the shared checker, with the fixed "material" key, whether a parent screen exists to
     * navigate up to.
     */
    @Override
    protected boolean isParentReachable()
    {
        return sharedHelper.isReachable(this,
                "material");
    }

    /**
     * Class names read from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 for the background means no swatch color, so the controls bar keeps its layout color; the
     * text color is always handed on to applyTheme, which treats -1 the same way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor,
            int swatchTextColor)
    {
        if (swatchBackgroundColor != -1)
        {
            toolbarColor = swatchBackgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyTheme(swatchTextColor);
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected uses as the playlist index. Track info is offered only when the item
     * exists, and the ringtone action only on devices with a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem playlistItem = playlist.getItem(position);

            if (playlistItem != null)
            {
                contextMenu.setHeaderTitle(playlistItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            if (showRingtoneAction && hasPhone())
                contextMenu.add(1,
                    position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationAction)
                contextMenu.add(2,
                    position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmAction)
                contextMenu.add(3,
                    position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareAction)
                contextMenu.add(4,
                    position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu or elsewhere; the item id is the
     * playlist index. Groups 1 to 3 go through the write-settings and storage permission steps, 4
     * shares, 11 and 12 download, 13 cancels a download, 14 and 15 play, 16 and 17 pause or stop
     * the current track, 18 rewinds, 19 deletes the cached copy. A case that breaks without acting
     * still reaches the final return and reports the item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // An item id of -1 carries no playlist index, so the base class handles it.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);

                if (selected != null)
                {
                    selected.type.isLiveStream();
                    // Setting the pending item before showDialog(3) lets onPrepareDialog start the
                    // lookup for it.
                    pendingTrackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1:
                if (showRingtoneAction)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(1, itemId);
                    else
                        requestSettingsPermission(1, itemId);
                    return true;
                }
                break;

            case 2:
                if (showNotificationAction)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(2, itemId);
                    else
                        requestSettingsPermission(2, itemId);
                    return true;
                }
                break;

            case 3:
                if (showAlarmAction)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(3, itemId);
                    else
                        requestSettingsPermission(3, itemId);
                    return true;
                }
                break;

            case 4:
                if (showShareAction)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);

                        if (selected != null)
                        {
                            String text = getShareText(selected);
                            // An item with no share text shares "listening to" with the app name
                            // instead.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, defaultAccent))
                                    : text;

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 11:
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);

                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator, so two
                        // downloads never share, and overwrite, one play intent.
                        int requestCode = IdGenerator.next();
                        Playlist current = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.bradador.bts.audio.action.PLAY", null, this,
                                AudioService.class);

                        playIntent.putExtra("com.bradador.bts.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);

                        if (current != null)
                            playIntent.putExtra("com.bradador.bts.extra.PLAYLIST_ID", current.id);
                        playIntent.putExtra("com.bradador.bts.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio510524_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.bradador.bts.extra.TITLE", title);

                        // A second PendingIntent lets the play request reload this screen's
                        // playlist file from the JSON named here.
                        Intent loadIntent = Audio510524_PlaylistManager.createLoadIntent(this,
                                "Audio510524_playlist.json");

                        playIntent.putExtra("com.bradador.bts.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (service == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound, the download is requested directly with
                        // the play PendingIntent to fire when done; otherwise the same request is
                        // sent as a DOWNLOAD intent with AUTOPLAY set.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(selected.uri, false, true, service);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.bradador.bts.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.bradador.bts.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.bradador.bts.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.bradador.bts.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);

                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.bradador.bts.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                        downloadIntent.putExtra("com.bradador.bts.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.bradador.bts.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selected = playlist.getItem(itemId);

                    if (selected != null)
                    {
                        audioCacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                eventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause and stop act only on the track the service is playing from this playlist;
                // any other row falls through to the final return without acting.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    // For the current track the service seeks to zero and the stored progress is
                    // reset; for any other track only the stored progress is reset, and that needs
                    // the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        changed = true;
                    } else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);

                    if (selected != null)
                    {
                        // The bound cache service deletes directly; otherwise a DELETE intent
                        // starts the service to do it.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.bradador.bts.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);

                        deleteIntent.putExtra("com.bradador.bts.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onItemClick(final int index)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0)
            return;

        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets up the screen in dependency order: inflate the controls stub before wiring its buttons,
     * then the list, then restored state, then the playlist. A recreated activity restores the
     * track-info and refresh flags from the bundle; a fresh start reads AutoPlayTrack from the
     * intent instead, so a rotation does not start playback again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio510524_activity_title);

        ViewStub control = (ViewStub) findViewById(R.id.music_controls);
        if (control != null)
        {
            // The stub is replaced by the music_controls layout, and NO_ID keeps the stub's own id
            // from being given to the inflated view.
            control.setLayoutResource(R.layout.music_controls);
            control.setInflatedId(View.NO_ID);
            View view = control.inflate();
            if (view == null) control.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler view; later methods call getAdapter on it without a
        // null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultAccent == -1) defaultAccent = AppUtils.getAppNameResId(this);

        boolean hasBundle = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A lookup that was running when the state was saved makes the playlist load below ask
            // for a 0 maximum age.
            if (pendingTrackInfoItem != null) hasBundle = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if ((intent != null) && (savedInstanceState == null))
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the playlist after onStart registers the receiver.
        if (!Audio510524_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio510524_track_types, R.array.Audio510524_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;
                // The maximum age is 0 when track info is showing or pending, and otherwise
                // 86400000 milliseconds, one day.
                loadPlaylistFile(showingTrackInfo || hasBundle
                        ? 0L : 86400000L);
            } else
            {
                // A playlist that cannot be expanded is built at once from the four resource
                // arrays with the stored modes, and no refresh action is offered.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio510524/playlist_949517_798737_510524";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio510524_track_files,
                    R.array.Audio510524_track_titles,
                    R.array.Audio510524_track_descriptions,
                    R.array.Audio510524_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else
        {
            if (savedInstanceState == null)
            {
                // Only a fresh start needs the expandable check here, because a restored bundle
                // already holds it.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio510524_track_types, R.array.Audio510524_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio510524_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(
                Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();
        // Initial tints come from the toolbar theme; onToolbarSwatchReady applies swatch colors
        // later if any arrive.
        applyTheme(-1);
    }

    /**
     * Transport buttons. Play hands the service this playlist and its current index, 0 without a
     * playlist. Previous and next go through the service only while it plays this playlist;
     * otherwise they just move the list's selection. Shuffle toggles between the two modes, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int viewId = view.getId();

        if (viewId == R.id.play)
        {
            // Without a connected service the play button does nothing.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int track = playlist != null ? playlist.getCurrentIndex() : 0;

                intent.putExtra("com.bradador.bts.extra.TRACK_INDEX", track);
                intent.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }
        } else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
        } else if (viewId == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode
                    .SEQUENTIAL)
            {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else
            {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The refresh action is kept only for playlists that need it; a spinner requested before the
     * menu existed (refreshPending) is started once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending)
                startRefreshSpinner();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null)
            {
                int checkedId = R.id.repeat_mode_off;

                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * refresh stores the scroll position before expanding, so refreshPlaylistView can return to
     * it. The shuffle entries apply the mode but report the item as unhandled, so the base class
     * sees it too. The repeat entries need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else
                    handled = false;
                break;

            case R.id.share:
            {
                String text = "";

                // Share prefers the service's now-playing text, skipping empty text and no_track,
                // and appends the URI of a web item; with no track in the service it shares the
                // playlist's current item, and with neither it names the app.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isWebUrl())
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = getShareText(playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, defaultAccent))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Binds the player service with a START intent unless a bind is already done or pending, and
     * registers the three receivers once each (a non-null field means already registered).
     * refreshPlayerUi then shows the idle state until onServiceConnected runs.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            Intent intent = new Intent("com.bradador.bts.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bradador.bts.broadcast.STATE_CHANGED");

            filter.addAction("com.bradador.bts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bradador.bts.broadcast.POSITION_CHANGED");
            filter.addAction("com.bradador.bts.broadcast.TRACK_CHANGED");
            filter.addAction("com.bradador.bts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bradador.bts.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.bradador.bts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bradador.bts.Audio510524.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.bradador.bts.Audio510524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bradador.bts.Audio510524.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bradador.bts.Audio510524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bradador.bts.Audio510524.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        refreshPlayerUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding, the sync pass is cancelled, the service is unbound when a bind was done or
     * pending, and every registered receiver is removed. Cached views are dropped so they are
     * looked up again, and the spinner is stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio510524_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStarting)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
        // Stop blinking; onServiceConnected starts it again if still paused
        stopBlinking();
    }

    @Override
    protected void onDestroy()
    {
        // A running lookup is cancelled so its result cannot reach a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position is saved on every pause, before the activity may be stopped or killed.
        savePlaybackState();
        configurationChanging = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The pause button shows only when playback is running on this playlist; otherwise play shows.
     * For example, playing another screen's list leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(isPlayingThisPlaylist
                ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(isPlayingThisPlaylist
                ? View.VISIBLE : View.GONE);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change until the next onPause clears it.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * On return to an expandable playlist, the manager's last status decides what to do: EXPANDED
     * triggers a new expansion, SAVED reloads the file with a one-day maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio510524_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * Dialog 2 fills the details view from the track-info fields, hiding the heading, divider and
     * text of each empty section. Dialog 3 starts the lookup for pendingTrackInfoItem: a live
     * stream goes to UrlInfoTask unless its URI matches lastBadHtml, an asset goes to
     * AssetInfoTask and any other item to StreamInfoTask. The callbacks end in showTrackInfo or an
     * error path, which replace the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeader != null)
                        artistHeader.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeader != null)
                        artistHeader.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeader != null)
                        albumHeader.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeader != null)
                        albumHeader.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeader != null)
                        yearHeader.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeader != null)
                        yearHeader.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                View shoutcastHeader = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);

                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeader != null)
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeader != null) shoutcastHeader
                            .setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                View descriptionHeader = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);

                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeader != null)
                        descriptionHeader.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog lays out, restoring the
                        // position saved across rotation.
                        if (scroll != null)
                            scroll.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                } else
                {
                    if (descriptionHeader != null) descriptionHeader
                            .setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine
                            .setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3)
        {
            final AudioItem item = pendingTrackInfoItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        UrlInfoTask urlTask =
                                new UrlInfoTask(new Audio510524PlaylistCallback(this, item));
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[] { item.uri });
                    } else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else
                {
                    pendingTrackInfoItem = item;
                    InfoCallback listener = new Audio510524InfoCallback(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);

                        trackInfoTask = assetTask;
                        try
                        {
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when there is
                            // one: folder "sounds" and uri "a.mp3" give "sounds/a.mp3", while an
                            // empty folder gives "a.mp3".
                            String path = (folder == null || "".equals(folder)) ? uri : folder + '/' + uri;

                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException ex)
                        {
                            // An asset that cannot be opened ends the lookup and shows only the
                            // item's own title and description.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            
                            if (handler == null)
                                return;
                            handler.post(new Audio510524TrackInfoRunnable(this, item));
                        }
                    } else
                    {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);

                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                }
            } else
            {
                // With no pending item, as after a restore with nothing to look up, the progress
                // dialog is removed with a toast.
                if (handler == null)
                    return;
                handler.post(new Audio510524ErrorToast(this));
            }
        }
    }

    /**
     * Dialogs are created once per id and reused, so per-show content belongs in onPrepareDialog.
     * Dismissing dialog 2 by OK or cancel clears showingTrackInfo. Cancelling dialog 3 stops the
     * lookup and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, final int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The scroll offset is read from the live details view only while it is showing; otherwise the
     * last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup runs; onCreate uses its presence to
        // request a 0 maximum age when loading the playlist.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The content ad is loaded into contentAdLayout again when the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio510524_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * audio_main is the layout whose views onCreate and the control helpers look up by id.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
