/*
 * Drives an audio playlist screen: a RecyclerView of tracks plus play, pause, previous, next,
 * seek, shuffle and repeat controls that send intents to AudioService and read its state from the
 * bound service. The playlist is built from string-array resources in onCreate or requested from
 * Audio510364_PlaylistManager, whose results return as local broadcasts; syncPlaylist and
 * onServiceConnected reconcile it with the playlist the service already holds. onStart binds the
 * player and registers the receivers, and onStop saves, unbinds and unregisters, so service state
 * and cached views are used between those calls. Context-menu actions set sounds after permission
 * steps, share, show looked-up track info or manage cache entries.
 */
package com.bradador.bts;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Activity for one fixed playlist. It is the click listener for every music control and receives
 * row clicks and row context-menu requests from PlaylistAdapter; the adapter position doubles as
 * the playlist index everywhere below.
 */
public class Audio510364 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Bound AudioService, taken from the binder's serviceRef when playerConnection connects and
     * cleared only in onDestroy. A disconnect leaves it set, so nearly every use first checks it
     * for null and often also calls isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between connection and disconnect or onStop. serviceStarting is set
     * when a bind has been requested and is cleared only in onStop, so onStart does not bind twice
     * while a connection is pending, and onStop unbinds even if the connection never arrived.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache service and its flag, set and cleared only by cacheConnection. Code that reaches it
     * directly falls back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background cache reconciliation task; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Local broadcast receivers. Each is registered in onStart only while its field is null and is
     * unregistered and nulled in onStop, so each is registered at most once per start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. Every receiver registration goes through it, so only broadcasts sent
     * through LocalBroadcastManager inside this process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 until onCreate stores AppUtils.getAppNameResId; afterwards it is only passed to
     * AppUtils.getAppName for the share fallback text.
     */
    int themeColor = -1;
    private String statusText;
    /**
     * Pending sound request across the permission steps: the code is 1, 2 or 3 for ringtone,
     * notification or alarm, and the index is the playlist position. -1 in both means nothing is
     * pending, and every branch that ends the request resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Shared by all instances and only consulted in isParentReachable.
     */
    private static AndromoActivity.ParentChecker sharedState = new AndromoActivity.ParentChecker();
    /**
     * True when the track arrays need expanding by the playlist manager. It picks loading over
     * direct building in onCreate, triggers saving in onStop and reloading in onRestart, and
     * survives recreation in the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are available; onCreate
     * always resets it.
     */
    private boolean autoPlayPending;
    private static boolean enabled = true;
    /**
     * Set when a configuration-change instance is retained, and cleared again in every onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last toolbar swatch colour, also painted on the music controls.
     */
    private int toolbarColor;
    /**
     * refreshItem is the options menu's refresh entry, or null while no menu exists or the entry
     * was removed. refreshPending records a spinner request made before the entry existed, and
     * actionNeedsRefresh decides whether the entry stays in the menu; both are kept across
     * recreation.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean actionNeedsRefresh;
    /**
     * Content view of track info dialog 2, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * showingTrackInfo is true from showTrackInfo until the user closes dialog 2. trackInfoScrollY
     * is the dialog's vertical scroll; it is reset to 0 for fresh results and saved from the live
     * view on recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Text sections of dialog 2, written by applyTrackInfo and round-tripped through the saved
     * bundle; a null or empty section is hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running or about to start through dialog 3. It is saved in the
     * bundle so a recreated activity can restart the lookup, and cleared when results arrive, the
     * open fails or the lookup is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, cancelled when dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask loadTask;
    /**
     * Last URL recorded by the URL info lookup. It is volatile, so a write on any thread is
     * visible to the next read on another.
     */
    volatile String lastBadHtml;
    /**
     * The activity's playlist. It stays null until it is built in onCreate or delivered by the
     * playlist manager, so every user checks it first.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private PlaylistLoader dialogTask;
    /**
     * Views cached on first lookup. onStop drops titleView and seekBar, and playTrack drops
     * titleView, because a null titleView tells updatePlayerUi to reload the title from the
     * service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Single reused toast, created on the first showToast call.
     */
    private Toast toast;
    /**
     * Control tints: accentColor for the transport buttons, title and times, secondaryColor for
     * idle shuffle and repeat indicators. Both start at a fixed constant until applyThemeColors
     * replaces them.
     */
    private int accentColor;
    private int secondaryColor;
    /**
     * Feature switches, all true here. The first four decide which context-menu entries appear and
     * whether their selections act; shareOnToolbar decides whether the share menu item is pinned
     * or removed.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareOnToolbar;
    /**
     * Blink phase for the current-time label: true means the next tick shows it, false means it
     * hides it.
     */
    private boolean titleBlinkOn;
    /**
     * Created in the constructor, so it posts to the thread that built the activity, which is the
     * main thread for an Activity.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate; -1 when no display was available.
     */
    private int displayRotation;
    /**
     * Track to auto-play, taken from the launch intent's AutoPlayTrack extra on a fresh start. -1
     * means none, and it is cleared once consumed.
     */
    private int autoPlayTrack;
    /**
     * Connection callbacks and UI runnables are built once in the constructor and reused for every
     * bind and post.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkHandler;
    private Runnable progressUpdater;

    /**
     * Sets the defaults: no toast yet, all context-menu features on, no known rotation or
     * auto-play track. It then builds the two service connections and the blink and progress
     * runnables, all of which capture this instance.
     */
    public Audio510364() {
        this.toast = null;
        this.accentColor = -536870913;
        this.secondaryColor = -536870913;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareOnToolbar = true;
        this.titleBlinkOn = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            // Runs each time the player binds. It stores the service and refreshes the controls
            // before touching playlists, resumes the blink when this playlist is paused,
            // reconciles playlists, and handles auto-play last, so playTrack sees a connected
            // service.
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio510364.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Audio510364.this.serviceBound = true;
                Audio510364.this.updatePlayerUi();
                if (Audio510364.this.audioService != null && Audio510364.this.isPlayingCurrentPlaylist() && Audio510364.this.audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlinkHandler(Audio510364.this);
                }
                if (Audio510364.this.playlist != null && Audio510364.this.audioService != null) {
                    final Playlist playlist = Audio510364.this.audioService.getPlaylist();
                    // Three cases. If the service holds a non-empty playlist equal to ours, its
                    // instance replaces ours so both share one current index and state. If it
                    // holds a non-empty different playlist, nothing changes. If it holds none or
                    // an empty one, ours is handed to it.
                    if (playlist != null && playlist.size() != 0) {
                        if (Audio510364.this.playlist.isSamePlaylist(playlist)) {
                            Audio510364.this.playlist = playlist;
                            // Adopting or handing over a playlist resets the start position and
                            // turns auto-resume off, as playTrack and the reset actions also do.
                            Audio510364.this.audioService.startPosition = 0;
                            Audio510364.this.audioService.setAutoResume(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio510364.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else {
                        Audio510364.this.audioService.setPlaylist(Audio510364.this.playlist);
                        Audio510364.this.audioService.startPosition = 0;
                        Audio510364.this.audioService.setAutoResume(false);
                    }
                    // Auto-play here skips the stopped-or-paused test that refreshPlaylistAdapter
                    // applies. autoPlayTrack wins over autoPlayPending, and both end cleared. This
                    // runs only when a playlist already exists; otherwise refreshPlaylistAdapter
                    // handles the request once a playlist arrives.
                    if (Audio510364.this.autoPlayTrack >= 0) {
                        Audio510364.this.playTrack(Audio510364.this.autoPlayTrack);
                        Audio510364.this.autoPlayTrack = -1;
                        Audio510364.this.autoPlayPending = false;
                    }
                    else if (Audio510364.this.autoPlayPending) {
                        Audio510364.this.playTrack(0);
                        Audio510364.this.autoPlayPending = false;
                    }
                }
                // The indicators are redrawn from the stored modes, not from the service.
                Audio510364.this.updateShuffleIndicator(Audio510364.this.getShuffleMode());
                Audio510364.this.updateRepeatIndicator(Audio510364.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps the last reference.
                Audio510364.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The cache service is pointed at audio_cache.dat before Audio510364_cache.dat is
                // handed to mergeAndDelete.
                Audio510364.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Audio510364.this.cacheBound = true;
                Audio510364.this.cacheService.selectFile("audio_cache.dat");
                Audio510364.this.cacheService.mergeAndDelete("Audio510364_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio510364.this.cacheBound = false;
                Audio510364.this.dialogTask = null;
            }
        };
        // Toggles the current time display on and off while playback is paused.
        this.blinkHandler = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio510364.this.currentTimeView != null) {
                    final TextView timeView = Audio510364.this.currentTimeView;
                    int visibility;
                    // Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE. INVISIBLE keeps the
                    // label's space, so the controls do not shift while it blinks.
                    if (Audio510364.this.titleBlinkOn) {
                        visibility = 0;
                    }
                    else {
                        visibility = 4;
                    }
                    timeView.setVisibility(visibility);
                    Audio510364.this.titleBlinkOn = !Audio510364.this.titleBlinkOn;
                }
            }
        });
        // Progress loop. Each run copies the service position to the seek bar and label, and
        // reposts itself after 1000 ms only while the service is playing, so a pause or stop ends
        // the loop on its own. A position of -1 is shown as 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio510364.this.audioService != null) {
                    if (Audio510364.this.seekBar != null) {
                        final int seekPosition = Audio510364.this.audioService.getCurrentPosition();
                        String elapsedText;
                        if (seekPosition != -1) {
                            Audio510364.this.seekBar.setProgress(seekPosition);
                            elapsedText = TimeFormatter.format(seekPosition);
                        }
                        else {
                            Audio510364.this.seekBar.setProgress(seekPosition);
                            elapsedText = "0:00";
                        }
                        Audio510364.this.setCurrentTimeText(elapsedText);
                        if (Audio510364.this.audioService.isPlaying()) {
                            Audio510364.this.seekBar.postDelayed(Audio510364.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Fills the dialog 2 fields for an item. Stream info counts only when it is not null and not
     * the same object as StreamInfo.empty(). In that case a non-empty song title goes below the
     * item title after a blank line: "Radio" and "Tune" give "Radio", separator, separator,
     * "Tune". The stream text lists status, current and unique listeners, peak, maximum and
     * bitrate on separate lines. Artist, album and year are always emptied, which hides those
     * sections, and the description comes from the item.
     */
    private static void applyTrackInfo(final Audio510364 activity, final AudioItem audioItem, final StreamInfo streamInfo) {
        String trackInfoShoutcast;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            String trackInfoTitle;
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            }
            else {
                trackInfoTitle = audioItem.title;
            }
            activity.trackInfoTitle = trackInfoTitle;
            int statusId;
            // Any non-zero status counts as online.
            if (streamInfo.status != 0) {
                statusId = R.string.metadata_status_online;
            }
            else {
                statusId = R.string.metadata_status_offline;
            }
            trackInfoShoutcast = activity.getString(statusId) + lineSeparator + activity.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator + activity.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator + activity.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator + activity.getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else {
            activity.trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        activity.trackInfoShoutcast = trackInfoShoutcast;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = audioItem.description;
    }

    /**
     * Builds the "listening to" text for an item. With no title the URI alone is used; a null
     * item, or one with neither title nor URI, yields an empty string.
     */
    private String getNowPlayingText(final AudioItem audioItem) {
        String item = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Details go in parentheses, comma-separated in artist, album, year order,
                // skipping missing parts. Title "Song" with artist "A" and year "1999" gives "Song
                // (A, 1999)"; with album "B" and year only, "Song (B, 1999)"; with year only,
                // "Song (1999)".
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
                // Web items get their URI appended after a space, so the text also carries the
                // address.
                if (audioItem.isWebUrl()) {
                    item = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    item = title;
                }
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    item = audioItem.uri;
                }
            }
        }
        // The result is wrapped in the listening_to format. An empty item stays empty, so callers
        // can substitute their own fallback.
        return item.length() > 0 ? this.getString(R.string.listening_to, item) : "";
    }

    /**
     * Second permission step for setting a sound. It records the pending request. If storage write
     * access is missing, it asks for it, showing a rationale dialog first when the platform says
     * one should be shown. If access is already granted, it starts the ringtone service at once.
     * The request code passed to requestPermissions is the pending code, so
     * onRequestPermissionsResult finishes the job with the same mapping.
     */
    private void setSoundWithPermission(final int permissionRequestCode, final int permissionItemIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionItemIndex = permissionItemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Both buttons share this listener. Only OK continues to the system
                        // permission request; any other button ends the request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio510364.this.permissionRequestCode = -1;
                                Audio510364.this.permissionItemIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads the field rather than the parameter. The two hold the same
                                // value unless another request replaced the field while the dialog
                                // was open.
                                ActivityCompat.requestPermissions(Audio510364.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio510364.this.permissionRequestCode);
                                return;
                            }
                            default: {
                                Audio510364.this.permissionRequestCode = -1;
                                Audio510364.this.permissionItemIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio510364.this.permissionRequestCode = -1;
                        Audio510364.this.permissionItemIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
            }
        }
        else {
            // Codes map to sound types: 1 to 1, 2 to 2 and 3 to 4. Any other code does nothing,
            // and the pending request is cleared either way.
            switch (permissionRequestCode) {
                case 1: {
                    this.startSetRingtoneService(permissionItemIndex, 1);
                    break;
                }
                case 2: {
                    this.startSetRingtoneService(permissionItemIndex, 2);
                    break;
                }
                case 3: {
                    this.startSetRingtoneService(permissionItemIndex, 4);
                    break;
                }
            }
            this.permissionRequestCode = -1;
            this.permissionItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; maxAge is the maximum
     * age in milliseconds, passed on as MAX_AGE_MILLISECS. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.bradador.bts.Audio510364.PlaylistManager.action.LOAD", null, this, Audio510364_PlaylistManager.class);
        intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", "Audio510364_playlist.json");
        intent.putExtra("com.bradador.bts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Result path of a track info lookup. The task references are cleared at once, while the UI
     * work is posted to the handler so it runs on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem pending, final StreamInfo streamInfo) {
        this.loadTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog instead of hiding it, so
                    // the next request builds a new one through onCreateDialog.
                    Audio510364.this.removeDialog(3);
                    applyTrackInfo(Audio510364.this, pending, streamInfo);
                    Audio510364.this.trackInfoScrollY = 0;
                    Audio510364.this.showingTrackInfo = true;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // fills the view only when it is true.
                    Audio510364.this.showDialog(2);
                    Audio510364.this.isNewBadHtml(pending.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button from a mode. SHUFFLE keeps the current drawable with the accent
     * colour. SEQUENTIAL resets the icon with the secondary colour. Any other mode also resets it
     * and returns after applying the secondary tint itself.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color = 0;
            switch (shuffleMode) {
                case SHUFFLE: {
                    color = this.accentColor;
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the one the service holds, stores it as
     * PLAYLIST_MODE, updates the indicator and shows message as a toast when it is non-empty. Pass
     * null or "" for no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // shuffle runs on every switch to SHUFFLE, including when shuffle was already on, so
            // choosing it again reorders the list again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when hasSameOrder says it differs from the
            // activity's; otherwise the shuffle above has already applied and is not repeated.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((this.playlist != null) ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode, which reads this stored value
                // rather than the playlist, sees it at once.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Tints the repeat indicator. OFF and unknown modes use the plain icon in the secondary
     * colour; ALL_TRACKS uses the plain icon and ONE_TRACK the repeat-one icon, both in the accent
     * colour.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = 0;
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service first, then to the local playlist, stores it as REPEAT_MODE,
     * and shows message as a toast when it is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            // The service takes the mode through setRepeatMode, whereas shuffle is written onto
            // the service's playlist.
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves OK and Cancel and tells them apart by its which argument. The cancel
     * listener covers closing the dialog without pressing a button.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service is
     * playing this activity's playlist. The buttons are looked up lazily and skipped if the layout
     * has none.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when no cache service is bound, when fileName is null or empty, or when no file exists
     * at the service's path for fileName.
     */
    private static boolean isCacheFileReady(final Audio510364 activity, final String fileName) {
        return activity.cacheService != null && fileName != null && fileName.length() > 0 && new File(activity.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True when url is non-null and differs from the last URL recorded by the URL info lookup; a
     * null url is never new.
     */
    private boolean isNewBadHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * First permission step on API 23 and later. After confirmation it opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * with the stored code and index. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, final int permissionItemIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionItemIndex = permissionItemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio510364.this.permissionRequestCode = -1;
                        Audio510364.this.permissionItemIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.bradador.bts"));
                        Audio510364.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio510364.this.permissionRequestCode = -1;
                        Audio510364.this.permissionItemIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio510364.this.permissionRequestCode = -1;
                Audio510364.this.permissionItemIndex = -1;
            }
        });
    }

    /**
     * Reconciles a newly received playlist with the service. If the service holds no playlist, the
     * new one is simply handed over. If it holds one that is neither identical to the activity's
     * nor the same playlist, the method returns and the service keeps its own. Otherwise the
     * current index is carried over, the service's player state is copied, and the playlist is
     * given to the service with start position 0.
     */
    private static void syncPlaylist(final Audio510364 activity, final Playlist playlist) {
        if (activity.audioService != null && playlist != null) {
            final Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical(activity.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index;
                    // The service playlist's own index is kept when its item is the one the
                    // service plays. Otherwise the playing item is looked up in the new list,
                    // first as an item, then by URI. Example: a service index of -1, playing an
                    // item whose URI sits at position 2 of the new list, yields index 2.
                    if ((index = servicePlaylist.getCurrentIndex()) == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
                        final AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index as it
                    // was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = activity.audioService.getState();
            }
            activity.audioService.setPlaylist(playlist);
            activity.audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast, so quick successive messages replace each other's text.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Resolves the two tints and paints the controls. An accent of -1 means take the text colour
     * of the toolbar theme; if that theme attribute is missing, the previous accent stays. The
     * secondary colour starts equal to the accent and is replaced by the theme's secondary text
     * colour when the theme exists. Views missing from the layout are skipped.
     */
    private void applyThemeColors(final int accentColor) {
        if (accentColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.accentColor = accentColor;
        }
        this.secondaryColor = this.accentColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.accentColor);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get the secondary tint here, and updateShuffleIndicator and
        // updateRepeatIndicator later retint them by mode.
        final ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }
    }

    /**
     * trackIndex is the playlist index and ringtoneType the ringtone type (1, 2 or 4). External
     * storage must be mounted. Live streams are rejected, and type 1 is rejected on devices
     * without telephony. On failure ringtoneType is reused to hold the message resource for the
     * long toast at the end.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        final String externalStorageState = Environment.getExternalStorageState();
        if ("mounted".equals(externalStorageState)) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName throws for types other than 1, 2 and 4, so callers must
                        // pass only those.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is refused on devices without a telephony radio, matching the context
                    // menu, which hides the ringtone entry there.
                    if (!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bradador.bts.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.bradador.bts.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.bradador.bts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                else {
                    // ringtoneType now holds a string resource, which the shared toast below
                    // shows.
                    ringtoneType = R.string.error_could_not_get_selected_item;
                }
            }
            else {
                ringtoneType = R.string.error_no_playlist;
            }
            Toast.makeText(this, ringtoneType, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Plays one playlist position. The playlist's current index is set first, even when the
     * service is missing, and the item is checked through the adapter. Only when there is both an
     * item and a service is the playlist handed over and a play intent carrying TRACK_INDEX
     * started. titleView is dropped so the title is reloaded. When not bound, a bind is requested
     * and the UI refresh waits for onServiceConnected.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item;
        if (playlistAdapter != null) {
            item = (AudioItem)playlistAdapter.getItem(currentIndex);
        }
        else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.bradador.bts.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlayerUi();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Names a sound type for messages: 1 is the ringtone, 2 the notification sound and 4 the alarm
     * sound. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        int nameId;
        switch (type) {
            case 1: {
                nameId = R.string.ringtone;
                break;
            }
            case 2: {
                nameId = R.string.notification_sound;
                break;
            }
            case 4: {
                nameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(nameId);
    }

    /**
     * statusText is stored even when the label is missing, because updatePlayerUi, the receivers
     * and the saved state compare against it.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Requests a fresh expansion. A playlist with path, modes and owner set but no tracks added is
     * placed in the manager's static slot. An EXPAND intent then names the four track resource
     * arrays and the JSON file and asks for a save afterwards. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.bradador.bts.Audio510364.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio510364_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio510364/" + "playlist_949517_798737_510364";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio510364_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILES_RES_ID", R.array.Audio510364_track_files);
        intent.putExtra("com.bradador.bts.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio510364_track_titles);
        intent.putExtra("com.bradador.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio510364_track_descriptions);
        intent.putExtra("com.bradador.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio510364_track_types);
        intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", "Audio510364_playlist.json");
        intent.putExtra("com.bradador.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list. On the first call it creates the adapter, with this
     * activity as context and as click and context-menu listener; later calls swap the playlist
     * in. It scrolls to the row stored as listIndex by savePlaybackState, or 0 when none was
     * saved, then handles pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio510364));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play starts a track only when the service is stopped, or is paused on a different
        // playlist; in every other case the request is dropped. autoPlayTrack takes priority over
        // autoPlayPending, and both are cleared once handled.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(this.autoPlayTrack);
                }
                // Cleared even when the service was busy, so a launch request plays at most once.
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Shared file holding PLAYLIST_MODE and REPEAT_MODE. List position and player state use
     * getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.bradador.bts.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. valueOf either returns a constant or
     * throws for an unknown name, so the playlist, service and OFF fallbacks run only when
     * getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        else {
            return repeatMode;
        }
    }

    /**
     * Same scheme as getRepeatMode, for the PLAYLIST_MODE key and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        else {
            return shuffleMode;
        }
    }

    /**
     * Stores the first fully visible row as listIndex, writing 0 when the result is -1 (no row
     * fully visible). When a playlist exists it also stores the player state name and current
     * index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as the activity, whatever its play state. Most
     * controls use this to decide whether to drive the service or only the local list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh entry with an indeterminate progress view. With no menu yet it only
     * records the request, which onCreateOptionsMenu starts later.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.refreshPending = false;
        }
        else {
            this.refreshPending = true;
        }
    }

    /**
     * Finds the seek bar if needed, zeroes it and shows 0:00.
     */
    private static void resetProgressDisplay(final Audio510364 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTimeText("0:00");
    }

    /**
     * Clearing the action view restores the normal refresh icon; the pending request is dropped in
     * every case.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.refreshPending = false;
    }

    /**
     * Rebuilds the player controls from the service. The seek bar is looked up again on each call
     * because onStop drops it. When the service holds this playlist and has a track, the maximum
     * is the duration, progress, times and title come from the service, and the progress loop
     * starts if it plays. Otherwise every control is reset to the no-track state and the list is
     * redrawn.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is reloaded only when no label is cached, no text was set, or it
                    // still shows no_track, so any other title already on screen is kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int seekPosition = this.audioService.getCurrentPosition();
                    String elapsedText;
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        elapsedText = TimeFormatter.format(seekPosition);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        elapsedText = "0:00";
                    }
                    this.setCurrentTimeText(elapsedText);
                    final int duration = this.audioService.getDuration();
                    String totalText;
                    // A duration of -1 is shown as 0:00.
                    if (duration != -1) {
                        totalText = TimeFormatter.format(duration);
                    }
                    else {
                        totalText = "0:00";
                    }
                    this.setTotalTimeText(totalText);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener is installed on each call, replacing the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only changes made by the user seek. Programmatic setProgress calls also
                        // arrive here, with fromUser false, and are ignored. Dragging while
                        // another playlist plays moves only the time label.
                        if (fromUser && Audio510364.this.audioService != null) {
                            if (Audio510364.this.isPlayingCurrentPlaylist()) {
                                Audio510364.this.audioService.seekTo(progress);
                            }
                            Audio510364.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts the current playlist in the manager's static slot before starting SAVE, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.bradador.bts.Audio510364.PlaylistManager.action.SAVE", null, this, Audio510364_PlaylistManager.class);
        intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", "Audio510364_playlist.json");
        Audio510364_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private static void startBlinkHandler(final Audio510364 activity) {
        if (activity.blinkHandler != null) {
            activity.blinkHandler.start();
        }
    }

    /**
     * Does nothing until the time label has been found. Restoring VISIBLE keeps the label from
     * staying hidden when blinking stops between ticks.
     */
    void stopBlinking() {
        if (this.blinkHandler != null && this.currentTimeView != null) {
            this.blinkHandler.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The track info fields were filled by a lookup, so the dialog shows them from the top.
     */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /**
     * The track info dialog is about to show, so the lookup is over.
     */
    void prepareTrackInfo() {
        this.loadTask = null;
        this.pendingItem = null;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position starts
     * that track.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu only for a valid position. The group id selects the action in
     * onContextItemSelected and the item id carries the position. Group 6 is track info, present
     * only when the row has an item; 1 is ringtone, shown only with telephony; 2 is notification,
     * 3 alarm and 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio510364_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio510364.sharedState.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the grant now exists and a
     * request is still pending, the flow continues to the storage permission step; if not, the
     * request is dropped. Every result is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionItemIndex != -1) {
                    this.setSoundWithPermission(this.permissionRequestCode, this.permissionItemIndex);
                }
            }
            else {
                this.permissionRequestCode = -1;
                this.permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop need a connected service and
     * do nothing without one. Prev and next fall back to moving the local list. Shuffle and repeat
     * only change the stored modes.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands over the activity's playlist and plays its current index, or
                    // index 0 when no playlist exists.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.bradador.bts.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, it moves to the neighbouring track.
                // Otherwise only the local current index moves and the list is redrawn, without
                // starting playback.
                if (this.isPlayingCurrentPlaylist()) {
                    final Intent previousIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(previousIntent);
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    final Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step toasting the
                // new mode.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The menu item id is a playlist position and the group id is the action. Every listed group
     * reports handled even when its preconditions fail and nothing happens, because a break leads
     * to the final return true. Only unknown groups and an item id of -1 reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean changed = false;
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Sound groups 1 to 3 take two permission steps: write-settings access first, then
                // external storage, and either step may pause the flow in a dialog. The group
                // number becomes the request code, later mapped to sound types 1, 2 and 4.
                case 1: {
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(1, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(2, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(3, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                        return true;
                    }
                    break;
                }
                case 4: {
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String shareText;
                                // An item yielding no text falls back to the app name in the
                                // listening_to format.
                                if ((shareText = this.getNowPlayingText(item)).length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor));
                                }
                                final Intent shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                intent = shareIntent;
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                // Track info: storing the item and showing dialog 3 is enough, because
                // onPrepareDialog starts the lookup for pendingItem.
                case 6: {
                    AudioItem pending = null;
                    if (this.playlist != null) {
                        pending = this.playlist.getItem(itemId);
                        if (pending != null) {
                            pending.type.isLiveStream();
                            this.pendingItem = pending;
                            this.showDialog(3);
                        }
                    }
                    return true;
                }
                // Delete cache entry: done directly on a bound cache service, otherwise by a
                // DELETE intent to AudioCacheService carrying the item URI.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(item.uri);
                                return true;
                            }
                            final Intent deleteIntent = new Intent("com.bradador.bts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.bradador.bts.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                }
                // Cancelling a download needs a bound cache service; there is no intent fallback.
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    break;
                }
                // Download and play. It builds a play intent for AudioService with the track
                // index, playlist id, manager action prefix, optional title and a pending intent
                // that reloads the saved playlist. It wraps that in a pending intent and hands it
                // to the cache service as the auto-play intent. Live streams and items that are
                // not cacheable fall through with no action.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // Each pending intent gets a new request code from IdGenerator, so
                            // intents that differ only in extras are not matched and reused by the
                            // system.
                            final int nextId = IdGenerator.nextId();
                            final Playlist playlist = this.playlist;
                            final String title = item.title;
                            final Intent playIntent = new Intent("com.bradador.bts.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.bradador.bts.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.bradador.bts.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.bradador.bts.extra.PLAYLIST_MANAGER_PREFIX", Audio510364_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.bradador.bts.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio510364_PlaylistManager.createLoadIntent(this, "Audio510364_playlist.json");
                            playIntent.putExtra("com.bradador.bts.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            final PendingIntent autoplayIntent = PendingIntent.getService(this, nextId, playIntent, 0);
                            if (autoplayIntent != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(item.uri, false, true, autoplayIntent);
                                }
                                else {
                                    final Intent downloadIntent = new Intent("com.bradador.bts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.bradador.bts.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.bradador.bts.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.bradador.bts.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    this.startService(downloadIntent);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                    break;
                }
                // Resets the playback position to 0. If this playlist is playing and the index is
                // its current track, the service also seeks to 0. Otherwise only the position stored by the
                // cache service is reset, which needs a bound cache service. The list is redrawn
                // when anything changed.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (!changed) {
                            break;
                        }
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                    break;
                }
                // Stop and pause act only when the service plays this playlist and the index is
                // its current track. They address the service as a whole, since the intent carries no track
                // index.
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                        return true;
                    }
                    break;
                }
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                        return true;
                    }
                    break;
                }
                case 15:
                case 14: {
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                // Download only: the same checks as group 11, with AUTOPLAY false in the intent
                // fallback.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(item.uri);
                                return true;
                            }
                            final Intent downloadIntent = new Intent("com.bradador.bts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.bradador.bts.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.bradador.bts.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the screen, restores saved state, then obtains the playlist. The recycler view and
     * its layout manager are created before refreshPlaylistAdapter runs below, which would
     * otherwise return without filling the list.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio510364_activity_title);
        // The music controls come from a ViewStub. If inflation yields nothing the stub is hidden,
        // and every control lookup below tolerates a missing view.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id given in their own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not alter its own size, so it
        // can skip full relayouts.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppUtils.getAppNameResId(this);
        }
        boolean gettingTrackInfo = false;
        // Restores lookup and dialog state. A saved pendingItem means a lookup was interrupted and
        // selects the 0 ms age limit below. Each key, including the LastBad7Html spelling, must
        // match onSaveInstanceState.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            final String statusText = bundle.getString("StatusText");
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }
            this.refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.actionNeedsRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so recreation does not replay the
        // auto-play request.
        if ((intent != null) && (bundle == null)) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is not already loading, an expandable playlist is requested with a 0 ms
        // age limit if a track info dialog is showing or pending, else 86400000 ms, which is 24
        // hours. A fixed playlist is built here from the four resource arrays and attached at
        // once.
        if (!Audio510364_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio510364_track_types, R.array.Audio510364_track_files);
            if (this.playlistExpandable) {
                this.actionNeedsRefresh = true;
                this.loadPlaylist(this.showingTrackInfo ? 0L : (gettingTrackInfo ? 0L : 86400000L));
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio510364/" + "playlist_949517_798737_510364";
                final Playlist.PlaylistExpander expander = playlistExpander.addTracks(this, R.array.Audio510364_track_files, R.array.Audio510364_track_titles, R.array.Audio510364_track_descriptions, R.array.Audio510364_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistAdapter();
            }
        }
        else {
            // While the manager is loading, its broadcast will deliver the playlist. Only a fresh
            // start recomputes expandability, and the spinner is restored if an expansion is
            // running.
            if (bundle == null) {
                final boolean playlistExpandable = Playlist.isExpandable(this, R.array.Audio510364_track_types, R.array.Audio510364_track_files);
                this.actionNeedsRefresh = playlistExpandable;
                this.playlistExpandable = playlistExpandable;
            }
            if (Audio510364_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 derives the accent from the toolbar theme; onToolbarSwatchReady may apply another
        // colour later.
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 shows track info in the inflated view, and 3 is the progress dialog while
     * the lookup runs. Closing dialog 2 by OK or cancel clears showingTrackInfo, so it is no
     * longer saved as open. Cancelling dialog 3 cancels the running lookup and discards the
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio510364.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio510364.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio510364.this.loadTask != null) {
                            Audio510364.this.loadTask.cancel(true);
                            Audio510364.this.loadTask = null;
                            Audio510364.this.pendingItem = null;
                            Audio510364.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * Pins share with show-as-action value 2, which is MenuItem.SHOW_AS_ACTION_ALWAYS, or removes
     * it. The refresh entry is kept only when actionNeedsRefresh is true, and a spinner requested
     * before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOnToolbar) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.actionNeedsRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference; unbinding is left to onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat items need a playlist; without one they are passed to the superclass. Shuffle items
     * apply the mode but still report unhandled, so the superclass also sees them. The other
     * listed items report handled.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
            // Share text comes from the service when it has a track, using its now-playing text
            // unless that is no_track, and appending the URI of a web item. Otherwise it comes
            // from the local current item. If still empty, it falls back to the app name.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        String prefix = shareText;
                        if (shareText.length() > 0) {
                            prefix = shareText + " ";
                        }
                        shareText = prefix + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                String sendText = shareText;
                if (shareText.length() == 0) {
                    sendText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor));
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", sendText);
                this.startActivity(shareIntent);
                break;
            }
            // Saves the list position first, then asks the manager to expand the playlist again.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Each pause stores the list position and player state for the next refreshPlaylistAdapter.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills every text section, hiding
     * the heading, rule and text of any empty section. For dialog 3 it starts the lookup that
     * matches the pending item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text;
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            text = this.trackInfoTitle;
                        }
                        else {
                            text = this.getString(R.string.track_has_no_title);
                        }
                        titleText.setText(text);
                    }
                    final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog's layout; it is
                                // restored only when a description is present.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio510364.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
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
                    break;
                }
                break;
            }
            case 3: {
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem != null) {
                    // Live streams use the URL lookup while their URL differs from the last
                    // recorded one; for the same URL the dialog opens at once with empty stream
                    // info. Other items read tags from an asset file descriptor or from the stream
                    // URI.
                    if (pendingItem.type.isLiveStream()) {
                        if (this.isNewBadHtml(pendingItem.uri)) {
                            this.pendingItem = pendingItem;
                            final UrlInfoTask urlInfoTask = new UrlInfoTask(new Audio510364PlaylistCallback(this, pendingItem));
                            this.loadTask = urlInfoTask;
                            urlInfoTask.execute(new String[] { pendingItem.uri });
                            break;
                        }
                        this.showTrackInfo(pendingItem, StreamInfo.empty());
                        break;
                    }
                    this.pendingItem = pendingItem;
                    final InfoCallback streamInfoReceiver = new Audio510364InfoCallback(this, pendingItem);
                    // Assets are opened by path inside the playlist folder: folder "music" and uri
                    // "a.mp3" give "music/a.mp3", while a null or empty folder uses the uri alone.
                    // this.playlist may still be null after recreation; it loads asynchronously.
                    if (pendingItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(streamInfoReceiver);
                        this.loadTask = assetInfoTask;
                        try {
                            final String uri = pendingItem.uri;
                            final String folder = (this.playlist != null) ? this.playlist.folder : null;
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException e) {
                            // When the open fails, the lookup is abandoned and a runnable for this
                            // item is posted to the main thread.
                            e.printStackTrace();
                            this.loadTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio510364TrackInfoRunnable(this, pendingItem));
                            }
                        }
                        break;
                    }
                    final StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoReceiver);
                    this.loadTask = streamInfoTask;
                    streamInfoTask.execute(new String[] { pendingItem.uri });
                    break;
                }
                else if (this.handler != null) {
                    this.handler.post(new Audio510364ErrorToast(this));
                    break;
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * reflects preferences rather than the service.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleChoice;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleChoice = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    shuffleChoice = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatChoiceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    default: {
                        repeatChoiceId = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatChoiceId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatChoiceId = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF: {
                        repeatChoiceId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatSubMenu.findItem(repeatChoiceId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the storage permission requests made with codes 1 to 3. A first result of 0,
     * PackageManager.PERMISSION_GRANTED, starts the ringtone service with type 1, 2 or 4. The
     * pending request is cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtoneService(this.permissionItemIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtoneService(this.permissionItemIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtoneService(this.permissionItemIndex, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
    }

    /**
     * On return to a stopped screen with an expandable playlist, it calls AdManager.refresh and
     * acts on the manager status: EXPANDED expands again, and SAVED reloads with a 24-hour age
     * limit. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio510364_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and lookup state, spinner flags and title. The scroll position is read from
     * the live view only while dialog 2 is showing; otherwise the key is absent and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        bundle.putBoolean("NeedRefreshAction", this.actionNeedsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player with BIND_AUTO_CREATE unless a bind is already made or pending, registers
     * the three local receivers, and refreshes the controls. That refresh uses whatever service
     * reference remains, and onServiceConnected redraws once the bind completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            final Intent intent = new Intent("com.bradador.bts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.bradador.bts.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bradador.bts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bradador.bts.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bradador.bts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bradador.bts.broadcast.ERROR");
            // Every filter adds the DEFAULT category, so a matching broadcast must carry no
            // category or only that one.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.bradador.bts.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.bradador.bts.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.bradador.bts.Audio510364.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.bradador.bts.Audio510364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.bradador.bts.Audio510364.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.bradador.bts.Audio510364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.bradador.bts.Audio510364.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        this.updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels cache work, unbinds
     * if bound or binding, unregisters the receivers and drops cached views, so onStart starts
     * from a clean state.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio510364_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Stop blinking; onServiceConnected starts it again if still paused
        this.stopBlinking();
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A toolbarColor of -1 means no swatch and leaves the controls' background as it is. textColor
     * is passed on as the accent colour, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Takes no action on any broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Recognises RINGTONE_SET and ERROR but takes no action for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.bradador.bts.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("com.bradador.bts.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the service holds this playlist.
     * Every broadcast is ignored while it holds another playlist or none, or while audioService is
     * null.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio510364.this.isPlayingCurrentPlaylist()) {
                // STATE_CHANGED carries the state name. Preparing shows pause and zero progress.
                // Stopped resets the display and clears the title unless it already reads
                // no_track. Playing runs a full updatePlayerUi, which restarts the progress loop.
                // Paused starts blinking. The list is redrawn after every state.
                if ("com.bradador.bts.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.bradador.bts.extra.STATE");
                    intent.getIntExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlayerState.valueOf(stateName)) {
                        default: {
                            break;
                        }
                        case Preparing: {
                            if (Audio510364.this.audioService != null) {
                                Audio510364.this.setTrackTitle(Audio510364.this.audioService.getNowPlayingText());
                            }
                            Audio510364.this.updatePlayPauseButtons(true);
                            Audio510364.this.stopBlinking();
                            if (Audio510364.this.seekBar != null) {
                                Audio510364.this.seekBar.setProgress(0);
                            }
                            Audio510364.this.setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            resetProgressDisplay(Audio510364.this);
                            Audio510364.this.updatePlayPauseButtons(false);
                            Audio510364.this.stopBlinking();
                            if (Audio510364.this.statusText != null && !Audio510364.this.statusText.equals(Audio510364.this.getString(R.string.no_track))) {
                                Audio510364.this.setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            Audio510364.this.updatePlayerUi();
                            Audio510364.this.updatePlayPauseButtons(true);
                            Audio510364.this.stopBlinking();
                            break;
                        }
                        case Paused: {
                            Audio510364.this.updatePlayPauseButtons(false);
                            startBlinkHandler(Audio510364.this);
                            break;
                        }
                    }
                    final RecyclerView.Adapter adapter = Audio510364.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.bradador.bts.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates apply only once the seek bar has been found; SEEK_POSITION
                    // defaults to 0.
                    if (Audio510364.this.seekBar != null) {
                        final int seekPosition = intent.getIntExtra("com.bradador.bts.extra.SEEK_POSITION", 0);
                        Audio510364.this.seekBar.setProgress(seekPosition);
                        Audio510364.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.bradador.bts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. While the service is stopped and the title
                    // is something other than no_track, the title is cleared instead.
                    String nowPlayingText = intent.getStringExtra("com.bradador.bts.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio510364.this.getString(R.string.no_track);
                    }
                    else if (Audio510364.this.audioService != null && Audio510364.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio510364.this.statusText != null && !Audio510364.this.statusText.equals(Audio510364.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio510364.this.setTrackTitle(nowPlayingText);
                }
                else if (!"com.bradador.bts.broadcast.TRACK_CHANGED".equals(action) && "com.bradador.bts.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.bradador.bts.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio510364.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Installs playlists produced by the manager. LOADED and EXPANDED both adopt the manager's
     * current playlist with the stored repeat and shuffle modes, reconcile it with the service and
     * redraw. LOADED also saves it back, refreshes the player controls and restarts blinking when
     * paused. NOT_LOADED falls back to expanding from resources, and among errors only
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean loaded = "com.bradador.bts.Audio510364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean pushToService = true;
            if (loaded) {
                // pushToService is decided before this.playlist is replaced. It is true when the
                // service is connected and either holds no playlist or holds one matching the old
                // list. Only then is the new list pushed to the service again after syncPlaylist.
                // A true pushToService also guarantees that audioService is non-null below.
                if (Audio510364.this.audioService == null || (Audio510364.this.audioService.getPlaylist() != null && !Audio510364.this.audioService.getPlaylist().isSamePlaylist(Audio510364.this.playlist))) {
                    pushToService = false;
                }
                // The modes are read from preferences before the swap, so the user's stored choice
                // overrides whatever the loaded list carried.
                final Playlist.RepeatMode repeatMode = Audio510364.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio510364.this.getShuffleMode();
                final Playlist currentPlaylist = Audio510364_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio510364.this.playlist = currentPlaylist;
                    Audio510364.this.playlist.repeatMode = repeatMode;
                    Audio510364.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio510364.this, Audio510364.this.playlist);
                    Audio510364.this.refreshPlaylistAdapter();
                    Audio510364.this.updateShuffleIndicator(Audio510364.this.getShuffleMode());
                    Audio510364.this.updateRepeatIndicator(Audio510364.this.getRepeatMode());
                    Audio510364.this.savePlaylist();
                    if (pushToService) {
                        Audio510364.this.audioService.setPlaylist(Audio510364.this.playlist);
                        Audio510364.this.audioService.startPosition = 0;
                    }
                    Audio510364.this.updatePlayerUi();
                    if (Audio510364.this.audioService != null && Audio510364.this.isPlayingCurrentPlaylist() && Audio510364.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinkHandler(Audio510364.this);
                    }
                }
            }
            else if ("com.bradador.bts.Audio510364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio510364.this.expandPlaylist();
            }
            else if ("com.bradador.bts.Audio510364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same push rule as for LOADED, decided before the playlist is replaced.
                if (Audio510364.this.audioService == null || (Audio510364.this.audioService.getPlaylist() != null && !Audio510364.this.audioService.getPlaylist().isSamePlaylist(Audio510364.this.playlist))) {
                    pushToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio510364.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio510364.this.getShuffleMode();
                final Playlist currentPlaylist = Audio510364_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio510364.this.playlist = currentPlaylist;
                    Audio510364.this.playlist.repeatMode = repeatMode;
                    Audio510364.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio510364.this, Audio510364.this.playlist);
                    Audio510364.this.refreshPlaylistAdapter();
                    Audio510364.this.updateShuffleIndicator(Audio510364.this.getShuffleMode());
                    Audio510364.this.updateRepeatIndicator(Audio510364.this.getRepeatMode());
                    if (pushToService) {
                        Audio510364.this.audioService.setPlaylist(Audio510364.this.playlist);
                        Audio510364.this.audioService.startPosition = 0;
                    }
                }
                // The spinner stops after EXPANDED even when the manager produced no playlist.
                Audio510364.this.stopRefreshAnimation();
            }
            else if (!"com.bradador.bts.Audio510364.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.bradador.bts.Audio510364.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.bradador.bts.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING: {
                            Audio510364.this.stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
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
     * Background pass over the playlist's cache entries. The activity field must be set before
     * execute. onPostExecute redraws the list only when an entry changed and the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio510364 activity;

        // Brings the cache states of the playlist items in line with storage and playback.
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                final boolean storageAvailable = CacheSettings.isStorageAvailable();
                final boolean downloadAllowed = CacheSettings.isDownloadAllowed();
                // With a player: entries flagged cached whose file or storage is gone are
                // unflagged. DOWNLOADED entries are flagged, or reset to NONE when the file is
                // missing. QUEUED entries start downloading when downloads are allowed and the
                // item is cacheable and not live. PLAYING or STREAMING entries that are not the
                // current item become STOPPED.
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // For another playlist, the current item is AudioItem.empty(), which each row
                    // is compared against through matches.
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        final AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.matches(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && isCacheFileReady(this.activity, cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCacheFileReady(this.activity, cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes the player's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change in any other
                            // state.
                            if (isCurrentPlaylist && isCurrentItem) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only the file checks run: cached entries lose their flag
                    // when the file is gone, and DOWNLOADED entries gain the flag or drop to NONE.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        final AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && isCacheFileReady(this.activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCacheFileReady(this.activity, cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            // The result says whether any entry changed; the loops stop early once the task is
            // cancelled.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            if (!this.isCancelled() && (Boolean)result && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
