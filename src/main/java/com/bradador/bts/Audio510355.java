/*
 * Runs the screen for one audio playlist: it lists the tracks in a RecyclerView, drives playback
 * through a bound AudioService, and handles downloads and cache state through AudioCacheService.
 * The Playlist comes from one of two places. It is built directly from resource arrays, or it is
 * loaded or expanded by Audio510355_PlaylistManager, which hands back the result through a static
 * slot and a local broadcast. Broadcasts from the player update the now-playing bar (seek bar,
 * time labels, title, play or pause button, blinking while paused), and manager broadcasts swap in
 * a new Playlist that syncServicePlaylist passes to the service. Shuffle and repeat modes live in
 * shared preferences and are pushed to both the local and the service playlist. The service
 * binding and all three receivers are set up in onStart and released in onStop, so broadcasts are
 * handled only while the activity is started.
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
import android.content.pm.PackageManager;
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, which is why refreshPlaylistView passes this three
 * times when it creates the adapter.
 */
public class Audio510355
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the player's state, now-playing text, position, track and error
     * actions. It updates the now-playing bar only while the bound service is playing this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // isPlayingThisPlaylist is false while the service is unbound or no playlist is set,
            // so broadcasts that arrive before onServiceConnected are dropped as well.
            if (!isPlayingThisPlaylist())
            {
                // We're getting a message for some other playlist.
                // Ignore it.
                return;
            }
            
            if ("com.bradador.bts.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.bradador.bts.extra.STATE");
                intent.getIntExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
                
                // Enum valueOf throws for a name that is not a PlayerState constant, and throws
                // NullPointerException when the extra is absent, so the sender has to include a
                // valid state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state)
                {
                    // A new track is starting. The title comes from the service, the seek bar and
                    // current time go back to zero, and blinking from an earlier pause is
                    // cancelled.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // Passing true shows the pause button only if isPlayingThisPlaylist also
                        // holds, which the guard at the top has already ensured.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before the
                        // reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared unless it already shows no_track, so a stopped
                        // player keeps the no_track text rather than a blank label.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // updatePlaybackUi reads the duration and position again and restarts the
                        // once-per-second progressUpdater while the service is playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the BlinkTimer toggles the current time label until
                        // stopBlinking runs on the next state change.
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
    
                // Update the list, which may highlight another view now
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The adapter is redrawn after every state change because the highlighted or
                // active row depends on the service state.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.bradador.bts.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is applied directly to the seek bar, so it must be in the same
                // units as the max that updatePlaybackUi sets from getDuration.
                if (seekBar != null)
                {
                    int seekPos = intent.getIntExtra("com.bradador.bts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.bradador.bts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // While the player is stopped, a title other than "no track" is cleared
                String trackTitle = intent.getStringExtra("com.bradador.bts.extra.NOW_PLAYING_TEXT");
                if (trackTitle != null && trackTitle.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                        trackTitle = "";
                }
                else
                {
                    // A null or empty text shows the no_track string, so this branch never leaves
                    // the label blank.
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.bradador.bts.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.bradador.bts.extra.ERROR_MESSAGE");
                // A null message is ignored; otherwise the error text takes the title's place
                // until the next state or text broadcast.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the manager's loaded, not-loaded, saved, expanded and error
     * broadcasts. It installs the playlist that the manager left in its static slot, or it falls
     * back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.bradador.bts.Audio510355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This must be computed before the playlist field is replaced, because it compares
                // the service's playlist with the old one. A service that holds no playlist counts
                // as a match, so it will be given the new list.
                boolean playingThisPlaylist = false;
                if (audioService != null)
                {
                    Playlist tempPlaylist = audioService.getPlaylist();
                    playingThisPlaylist = (tempPlaylist == null) || tempPlaylist.isSamePlaylist(playlist);
                }

                // The modes are read from preferences before the swap. The loaded playlist then
                // takes the user's current shuffle and repeat choice over whatever was stored with
                // it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager's static slot holds the result. A null value means there is nothing
                // to apply, and the current playlist and UI are left as they are.
                Playlist newPlaylist = Audio510355_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // This passes the new list to the service while keeping the service's current
                    // track selected, as long as the service is not running a different playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back through the manager's SAVE action so
                    // that the mode changes applied above are stored with it.
                    savePlaylist();

                    // audioService is non-null here whenever the flag is true, because the flag
                    // can only become true inside the null check above.
                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // updatePlaybackUi does not start blinking, so a paused player needs the
                    // BlinkTimer started again after the reload.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        AudioService.PlayerState playerState = audioService.getState();
                        if (playerState == AudioService.PlayerState.Paused)
                        {
                            if (blinkController != null)
                            {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.bradador.bts.Audio510355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Try to expand the playlist
                expandPlaylist();
            }
            else if ("com.bradador.bts.Audio510355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Mirrors the loaded case, with two differences: it does not save, because
                // expandPlaylist already asks the manager to save after expanding, and it does not
                // refresh the playback bar.
                boolean playingThisPlaylist = false;
                if (audioService != null)
                {
                    Playlist tempPlaylist = audioService.getPlaylist();
                    playingThisPlaylist = (tempPlaylist == null) || tempPlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio510355_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh spinner stops whether or not a playlist arrived, which ends the
                // animation that expandPlaylist started.
                stopRefreshAnimation();
            }
            else if ("com.bradador.bts.Audio510355.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusExtra = intent.getStringExtra("com.bradador.bts.PlaylistManager.extra.STATUS");
                if (statusExtra != null)
                {
                    // PlaylistStatus.valueOf throws for an unknown status name. A missing extra
                    // skips the switch entirely.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status)
                    {
                        // Save and load errors leave the screen unchanged. Only an expanding error
                        // has visible work to undo: the spinner.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the UI thread and reconciles the cache service's entries for each playlist URI with
     * the files on disk and with what the player is doing, then tells onPostExecute whether
     * anything changed. The activity field must be assigned before execute, because doInBackground
     * dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio510355 activity;
        
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean dirty = false;

            if (playlist != null && activity.cacheService != null)
            {
                // Both settings are read once per run and hold for the whole loop. The first gates
                // whether a cached flag may stay set, and the second gates whether queued items
                // start downloading.
                boolean autoplayOn = CacheSettings.isStorageAvailable();
                boolean queueOn = CacheSettings.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean playlistIsRunning = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The empty placeholder item is used only together with playlistIsRunning
                    // being false, and every branch below tests both, so it never marks a row as
                    // the playing one.
                    AudioItem playingItem = playlistIsRunning ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int totalItems = activity.playlist.size();
                    // Checking isCancelled in the loop condition lets onStop's cancel(true) end
                    // the scan between items, rather than only after all of them.
                    for (int i = 0; i < totalItems && !isCancelled(); ++i)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            boolean thisItemIsPlayingItem = playlistItem.matches(playingItem);

                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem item = activity.cacheService.getItem(uri);
                                // A cached flag survives only when storage is available and the file
                                // named by the cache entry still exists. Otherwise the flag is
                                // dropped.
                                if (item.cached)
                                {
                                    if (!(autoplayOn && activity.isCachedFile(item.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        dirty = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An entry that is DOWNLOADED but not flagged is flagged if
                                    // its file is present, or reset to NONE if it is not. Either
                                    // way the list needs a redraw.
                                    if (autoplayOn && activity.isCachedFile(item.fileName))
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    dirty = true;
                                }

                                // The state comes from the item fetched before the flag and status
                                // updates above, so the branch below is decided by that earlier
                                // snapshot.
                                CacheItem.CacheState state = item.state;
                                if (queueOn && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Queued items that are not live streams get downloaded
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
                                    {
                                        // Items are queued by the cache service's own state. The
                                        // download starts only on a pass where downloads are
                                        // allowed, and the item must be cacheable.
                                        activity.cacheService.downloadFile(playlistItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && !(playlistIsRunning && thisItemIsPlayingItem))
                                {
                                    // A PLAYING or STREAMING status on any row other than the
                                    // running playlist's current track is set to STOPPED, so at
                                    // most one row keeps an active status after a pass.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The current track of the running playlist gets STREAMING or PLAYING
                            // from the service while playing, or PAUSED while paused. In any other
                            // player state its status is left alone.
                            if (playlistIsRunning && thisItemIsPlayingItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    dirty = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no bound player, only the flag-versus-file reconciliation runs. No
                    // downloads start and no playing statuses are touched.
                    int totalItems = activity.playlist.size();
                    for (int i = 0; i < totalItems && !isCancelled(); ++i)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;

                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.cached)
                                {
                                    // continue skips the dirty mark, so an entry whose flag still
                                    // matches its file causes no redraw.
                                    if (autoplayOn && activity.isCachedFile(item.fileName))
                                        continue;
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    // Entries that are neither flagged nor DOWNLOADED need no
                                    // reconciliation and are skipped.
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (autoplayOn && activity.isCachedFile(item.fileName))
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            // The raw AsyncTask type makes the result an Object, so the flag is boxed here and
            // cast back in onPostExecute.
            return new Boolean(dirty);
        }
        
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean dirty = (Boolean)result;
            
            // A cancelled run or a pass that changed nothing leaves the list as drawn. A null
            // recyclerView is also tolerated.
            if (!isCancelled() && dirty && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
    
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of this activity and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Builds share text wrapped in the listening_to string. Non-empty metadata goes in parentheses
     * in the order album, artist, year. For example, title "Song", album "A" and year "1999" give
     * "Song (A, 1999)". Remote items add the URI after the title. With no title, the URI alone is
     * used. With neither, an empty string is returned.
     */
    private String describeTrack(AudioItem item)
    {
        String trackDescription = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    // For example, title "Song" with album "A", artist "B" and year "1999" builds
                    // "Song (A, B, 1999)". With only the artist, it builds "Song (B)".
                    String details = title + " (";
                    if (hasAlbum)
                    {
                        details += album;
                        if (hasArtist)
                            details += ", " + artist;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        details += artist;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }
                    title = details + ")";
                }

                if (item.isWebUrl())
                {
                    // The title is non-empty on this path, so the URI always follows a single
                    // space.
                    trackDescription = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    trackDescription = title;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    trackDescription = item.uri;
            }
        }

        // Only a non-empty description is wrapped. An empty result lets the context menu and the
        // share option fall back to text built from the app name.
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * -1 marks the value as unset. onCreate fills it from AppUtils.getAppNameResId, and it is
     * later passed to AppUtils.getAppName to build the fallback share text.
     */
    int accentColor = -1;
    /**
     * Both hold a sound request across the permission dialog and the write-settings screen. -1 in
     * either field means nothing is pending, and onActivityResult resumes only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Request codes 1, 2 and 3 come from the context menu group ids. The method records the
     * request and then either asks for storage permission, with the answer arriving in
     * onRequestPermissionsResult under the same code, or acts at once when permission is already
     * granted.
     */
    private void requestStorageForSound(int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // On the rationale path, OK asks the system using pendingRequestCode, which equals
                // requestCode from the assignment above. Cancel, any other button, or dismissing
                // the dialog clears the pending pair so a stale index cannot be used later.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio510355.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // The pending pair is kept on this path because onRequestPermissionsResult
                // receives only the code and reads the track index from pendingTrackIndex.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Request code 3 maps to sound type 4, which getSoundTypeLabel treats as the alarm
            // sound. Codes 1 and 2 pass through unchanged. Any other code does nothing, though the
            // pending pair is still cleared.
            switch (requestCode)
            {
                case 1:
                    setTrackAsSound(trackIndex, 1);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, 2);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
        // receiver falls back to expandPlaylist on the latter. The age limit is in milliseconds,
        // as the extra's name says, so 86400000 passed from onCreate and onRestart is 24 hours.
        Intent intent = new Intent(
                "com.bradador.bts.Audio510355.PlaylistManager.action.LOAD",
                null,
                this,
                Audio510355_PlaylistManager.class);

        intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.bradador.bts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Results from assessing track info
    boolean showingTrackInfo;
    /**
     * The track-info fields hold what the info dialog displays. They survive recreation through
     * onSaveInstanceState and onCreate, and onPrepareDialog renders them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * This holds the item whose info lookup is under way. A non-null value restored in onCreate
     * marks a lookup as still pending.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup. It is cancelled from the progress dialog's cancel listener and from
     * onDestroy, and cleared when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares URLs against this value. volatile makes a write from any thread visible
     * to the UI thread that reads it.
     */
    volatile String lastFetchedHtml;

    /**
     * Ends a lookup and shows its result. The task state is cleared at once, and the dialog fields
     * are filled and the dialog shown in a runnable posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null)
        {
            // The handler was created with the activity on the main thread, so posting here runs
            // the dialog work there, whichever thread delivered the result.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // This stops the progress dialog that we launch when
                    // querying a stream's info
                    removeDialog(DIALOG_CHECKING_STATUS);

                    StringBuilder combinedDescription;

                    // An identity comparison with StreamInfo.empty() treats that shared instance
                    // as no stream info, the same as null.
                    if (info != null && info != StreamInfo.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a current song, the title becomes the item title, a blank line, and
                        // then the song title. For example, "Radio" and "Tune" give "Radio", an
                        // empty line, then "Tune".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A status of zero selects the offline text, and any other value selects
                        // the online text.
                        String serverStatus = getString(
                                info.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                        combinedDescription = new StringBuilder(serverStatus);
                        combinedDescription.append(lineSeparator);
                        // The listener, peak, maximum and bitrate lines are joined with the
                        // platform line separator into trackInfoShoutcast, which onPrepareDialog
                        // shows in its own section.
                        combinedDescription.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        combinedDescription.append(lineSeparator);
                        combinedDescription.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        combinedDescription.append(lineSeparator);
                        combinedDescription.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        combinedDescription.append(lineSeparator);
                        combinedDescription.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = combinedDescription.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied so values from an earlier lookup do not
                    // reappear, and onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog reuses the managed dialog and calls onPrepareDialog, which copies
                    // these fields into the views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onItemClick(int viewPosition)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored before anything
        // changes.
        if (viewPosition < 0)
            return;

        playTrack(viewPosition);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the row position as its item id and its action as its group id (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int viewPosition)
    {
        if (playlist != null && playlist.isValidIndex(viewPosition))
        {
            AudioItem thisItem = playlist.getItem(viewPosition);
            if (thisItem != null)
            {
                menu.setHeaderTitle(thisItem.title);
                menu.add(6, viewPosition, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only where isPhoneDevice holds. setTrackAsSound
            // rejects the ringtone again on other devices.
            if (ringtoneMenuEnabled && isPhoneDevice())
                menu.add(1, viewPosition, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, viewPosition, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, viewPosition, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, viewPosition, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument, as the
     * callers' switch statements do.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Records the request, then asks the user before opening the system write-settings screen for
     * this app. The return comes through onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which
     * continues on to the storage permission.
     */
    private void requestWriteSettings(int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.bradador.bts"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * A single Toast is created lazily and reused with setText, so consecutive mode messages
     * update one toast. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;
    /**
     * Both colors start at the same fixed value until applyThemeColors sets them from the toolbar
     * theme or from a swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * A swatch of -1 means none was given, so the active color comes from the toolbar theme's text
     * color. If the theme attribute is missing, activeColor keeps its current value. Called with
     * -1 from onCreate and with the real swatch from onToolbarSwatchReady.
     */
    private void applyThemeColors(int swatch)
    {
        if (swatch == -1)
        {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                swatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                activeColor = swatch;
            }
        }
        else
        {
            activeColor = swatch;
        }
        // The inactive color defaults to the active one and is replaced by the theme's secondary
        // text color only when a toolbar theme resolves.
        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        int controlColor = activeColor;
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(controlColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null)
        {
            timeText.setTextColor(controlColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start with the inactive tint. updateShuffleIndicator and
        // updateRepeatIndicator tint them again according to the current mode.
        ImageView shuffleRepeatButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleRepeatButton != null)
        {
            shuffleRepeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        shuffleRepeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (shuffleRepeatButton != null)
        {
            shuffleRepeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        timeText = (TextView)findViewById(R.id.time_total);
        if (timeText != null)
        {
            timeText.setTextColor(controlColor);
        }
    }

    /**
     * The which argument is a sound type of 1, 2 or 4, and getSoundTypeLabel throws for any other
     * value. The method needs mounted external storage, a playlist and a valid index, and it hands
     * the item and the playlist folder to SetRingtoneService.
     */
    private void setTrackAsSound(int trackIndex, int which)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // It's a live stream, which has no fixed size
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(which)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneDevice() && which == 1)
                    {
                        // Ringtone is type 1. Notification and alarm sounds are still allowed on
                        // devices without telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service receives the item itself plus the folder, so it can locate
                        // the file without access to this playlist.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.bradador.bts.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.bradador.bts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.bradador.bts.SetRingtoneService.RINGTONE_TYPE", which);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(which)), Toast.LENGTH_LONG).show();
        }
    }
    
    // Main data structures

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and again when the item is removed,
     * so the animation helpers check it before use.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed. onCreateOptionsMenu starts the
     * animation once the item is available, and the flag survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists. When false, onCreateOptionsMenu removes the refresh
     * item.
     */
    private boolean needRefreshAction;
    
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's instance when
     * both describe the same playlist, so index changes are then shared.
     */
    private Playlist playlist;

    private static final String PLAYLIST_FILENAME = "Audio510355_playlist.json";
    
    /**
     * A track index from the launching intent, with -1 meaning none. It is consumed once, by
     * onServiceConnected or refreshPlaylistView, whichever has both the service and the playlist
     * first.
     */
    private int autoPlayTrack = -1;
    /**
     * When set and no autoPlayTrack is given, track 0 plays once the service and the playlist are
     * both present.
     */
    private boolean autoPlayPending;
    /**
     * Set while a configuration change retains state, and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Decided from the resource arrays by Playlist.isExpandable and kept across recreation. It
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    private PlaylistLoader playlistLoader;
    
    private AudioService audioService;
    /**
     * serviceBindPending is set before bindService so that onStart does not bind twice. onStop
     * unbinds if either flag is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Receives the player service and reconciles playlists. If the service already holds the same
     * playlist, the activity adopts that instance. If it holds none, it is given this one. A
     * different running playlist is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service is reached through ServiceBinder's reference. Later steps check
            // audioService for null before use.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist())
            {
                AudioService.PlayerState playerState = audioService.getState();
                if (playerState == AudioService.PlayerState.Paused)
                {
                    if (blinkController != null)
                    {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist tempPlaylist = audioService.getPlaylist();

                if (tempPlaylist != null && tempPlaylist.size() != 0)
                {
                    // Adopting the service's instance, and setting it on the adapter, keeps the
                    // list's current index and player state in step with what is actually playing.
                    if (playlist.isSamePlaylist(tempPlaylist))
                    {
                        // The service's playlist is now active
                        playlist = tempPlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(tempPlaylist);
                        }
                    }
                }
                else
                {
                    // There is no current playlist at all
                    audioService.setPlaylist(playlist);
                    // Resetting the start position and turning auto-resume off means the handover
                    // alone starts nothing.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A pending autoplay runs here because this is the first point where both the
                // service and the playlist exist. Each flag is cleared so it fires only once.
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

            // The indicators are refreshed from the preference-backed modes, which the service's
            // playlist may not have shown before.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };
    
    // Cached fields for the now playing UI
    
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    
    // Support for "blinking" current time label while paused

    private boolean blinkVisible = false;
    /**
     * Each time BlinkTimer runs the runnable, it flips the current time label between visible and
     * invisible. blinkVisible holds the visibility to apply next.
     */
    private BlinkTimer blinkController = new BlinkTimer(
    new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Created with the activity on the main thread, so showTrackInfo and onPrepareDialog can post
     * UI work to it from a result callback.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the seek bar and time label, then reposts itself one second later only while the
     * service reports playing, so it stops on its own after a pause or stop. A position of -1
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
                return;
            
            if (seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    // Orientation
    
    private int displayRotation = -1;
    
    // UI states

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Ids for the managed showDialog and onCreateDialog pair. The request code for the settings
     * screen differs from permission codes 1 to 3, so onActivityResult can tell them apart.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_CHECKING_STATUS = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Menu options
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Dialog fields
    private View trackInfoView;

    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * On connection it selects the shared cache file first and then merges and deletes the
     * per-activity file, so the merge has a selected target.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio510355_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Dropping the loader along with the bound flag leaves nothing that refers to the
            // disconnected service's work.
            cacheBound = false;
            playlistLoader = null;
        }
    };
    
    private static String getAnalyticsEventName()
    {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Set from the dark primary color in onToolbarSwatchReady and used as the background of the
     * music controls.
     */
    private int toolbarColor;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True only with a bound cache service, a non-empty name, and a file present at the path the
     * cache service gives for that name. CacheSyncTask uses it to decide whether a cached flag
     * stays set.
     */
    private boolean isCachedFile(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null)
            {
                Playlist.prepare();

                // This compares with the activity's current playlist field, not newPlaylist. When
                // the service holds that identical list, the track search is skipped and only the
                // player state is copied.
                if (!currentServicePlaylist.isIdentical(playlist))
                {
                    // A service running some other playlist is left untouched. This early return
                    // also skips setPlaylist below.
                    if (!currentServicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service playlist's own index is trusted if it still points at the
                    // service's current item. Otherwise the item is searched for in the new list,
                    // first as an item and then by URI. For example, service index 3 holding the
                    // current item sets index 3, while a mismatch with the item found at 5 sets
                    // index 5.
                    int trackIndex = currentServicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copying the player state lets code reading the new list's playerState, such as
                // savePlaylistState, see the service's state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The result code is ignored. canWriteSettings is checked directly, and the stored request
     * resumes through the storage permission only when both pending values are set. A refusal
     * clears them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Check which request we're responding to
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStorageForSound(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker for this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The play button hands the playlist to the service before starting it. Previous and next
     * drive the service only when it plays this playlist, and otherwise move the local selection.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        Intent intent = null;

        switch (v.getId())
        {
            case R.id.play:

                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // The request is sent with the service's own action and class through
                    // startService, so it reaches the instance already bound.
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    
                    // getCurrentIndex can return -1 when no track is selected, as the share option
                    // tests, and that value is passed through unchanged.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.bradador.bts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                
                break;

            case R.id.pause:

                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    
                    startService(intent);
                }

                break;

            case R.id.stop:

                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            case R.id.prev:

                // isPlayingThisPlaylist guarantees audioService is non-null inside this branch.
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // With nothing from this playlist playing, only the highlighted selection
                        // moves and nothing starts. The same holds for next.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;

            case R.id.next:

                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;

            case R.id.indicator_shuffle:

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;

            case R.id.indicator_repeat:

                // For example, OFF moves to ONE_TRACK, ONE_TRACK moves to ALL_TRACKS, and
                // ALL_TRACKS moves back to OFF, each with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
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
        }
    }

    /**
     * The item id is the row position stored by onCreateItemContextMenu and the group id picks the
     * action. A break leaves the switch and still reports the item as handled. Only an id of -1 or
     * an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        int id = item.getItemId();
        if (id == -1)
            return super.onContextItemSelected(item);

        AudioItem audioItem;
        Intent intent = null;

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case 1:

                if (ringtoneMenuEnabled)
                {
                    // canWriteSettings is true below API 23. The group id doubles as the request
                    // code, and requestStorageForSound later maps code 3 to sound type 4.
                    if (canWriteSettings())
                    {
                        requestStorageForSound(1, id);
                    }
                    else
                    {
                        requestWriteSettings(1, id);
                    }

                    return true;
                }

                break;

            case 2:

                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageForSound(2, id);
                    }
                    else
                    {
                        requestWriteSettings(2, id);
                    }

                    return true;
                }

                break;

            case 3:

                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageForSound(3, id);
                    }
                    else
                    {
                        requestWriteSettings(3, id);
                    }

                    return true;
                }

                break;

            case 4:

                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null)
                        {
                            // Share tracks using metadata if possible
                            String highlightTitle = describeTrack(trackItem);
                            // With no usable metadata or URI, the share text names the app
                            // instead.
                            if (highlightTitle.length() == 0)
                                highlightTitle = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, highlightTitle);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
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

            case 6:

                if (playlist != null)
                {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // The item is stored before the progress dialog is shown because
                        // onPrepareDialog reads gettingTrackInfo to choose and start the lookup.
                        gettingTrackInfo = audioItem;
                        showDialog(DIALOG_CHECKING_STATUS);
                    }
                }

                break;

            // Builds a PendingIntent that makes AudioService play this row, carrying the playlist
            // id, the manager prefix, the title and a nested PendingIntent that reloads the
            // playlist, and hands it to the cache download so playback starts once the file
            // arrives.
            case 11:

                // Download and autoplay file

                if (playlist != null)
                {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator. Extras do
                        // not make PendingIntents distinct, so an earlier one built from an intent
                        // with the same action would otherwise be reused.
                        int pendingIntentId = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String audioItemTitle = audioItem.title;

                        Intent playServiceIntent = new Intent(
                                "com.bradador.bts.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        playServiceIntent.putExtra("com.bradador.bts.extra.TRACK_INDEX", id);
                        playServiceIntent.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                        {
                            playServiceIntent.putExtra("com.bradador.bts.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playServiceIntent.putExtra("com.bradador.bts.extra.PLAYLIST_MANAGER_PREFIX", Audio510355_PlaylistManager.getActionPrefix());
                        if (audioItemTitle != null && !audioItemTitle.isEmpty())
                        {
                            playServiceIntent.putExtra("com.bradador.bts.extra.TITLE", audioItemTitle);
                        }
                        Intent loadPlaylistIntent = Audio510355_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playServiceIntent.putExtra("com.bradador.bts.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));

                        PendingIntent playServicePending = PendingIntent.getService(
                                this,
                                pendingIntentId,
                                playServiceIntent,
                                0);

                        // If no PendingIntent is produced, nothing is downloaded. A toast reports
                        // the failure and the selection still counts as handled.
                        if (playServicePending == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true, playServicePending);
                        }
                        else
                        {
                            // Download it on the service thread, which starts playing it when downloaded
                            Intent serviceIntent = new Intent(
                                    "com.bradador.bts.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            serviceIntent.putExtra("com.bradador.bts.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.bradador.bts.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.bradador.bts.extra.AUTOPLAY_INTENT", playServicePending);
                            startService(serviceIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }

                break;

            case 12:

                // Download file, but don't start playing

                if (playlist != null)
                {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Same path as the autoplay case, minus the play intent. An unbound cache
                        // service gets a DOWNLOAD intent with autoplay off.
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent(
                                    "com.bradador.bts.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            serviceIntent.putExtra("com.bradador.bts.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.bradador.bts.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }

                        return true;
                    }
                }

                break;

            case 13:

                // Cancel download menu

                if (playlist != null && cacheService != null)
                {
                    // Cancelling needs a bound cache service. There is no intent fallback, so
                    // without one the selection falls through to the final return.
                    audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }

                break;

            case 14:
            case 15:

                // Both groups play the row directly, like a tap on it.
                playTrack(id);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:

                if (audioService != null && playlist != null)
                {
                    boolean pauseCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                    // Pause applies only when the service runs this playlist and the row is its
                    // current track. Otherwise the selection falls through as handled with no
                    // effect.
                    if (pauseCurrent && (playlist.isCurrentIndex(id)))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }

                break;

            case 17:

                if (audioService != null && playlist != null)
                {
                    boolean stopCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                    // Same conditions as pause, sending the service's stop action instead.
                    if (stopCurrent && (playlist.isCurrentIndex(id)))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }

                break;

            case 18:

                if (audioService != null && playlist != null)
                {
                    boolean resetCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                    boolean onScreen = false;
                    // For the playing row, the service seeks to 0 and the cached progress for its
                    // URI is zeroed. For any other row, only the cached progress is zeroed, and
                    // that needs the cache service. The list redraws in either case.
                    if (resetCurrent && (playlist.isCurrentIndex(id)))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(id), 0);
                        }
                        onScreen = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2(playlist.getUri(id), 0);
                        onScreen = true;
                    }

                    if (onScreen)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case 19:

                // Delete from cache menu

                if (playlist != null)
                {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        // A bound cache service deletes directly. Otherwise a DELETE intent
                        // carries the URI to AudioCacheService.
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent(
                                    "com.bradador.bts.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            serviceIntent.putExtra("com.bradador.bts.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                        
                        return true;
                    }
                }

                break;

            default:

                return super.onContextItemSelected(item);
        }

        return true;
    }
    
    /**
     * The order matters. The controls are inflated before their buttons are wired, the recycler
     * exists before any playlist is shown, and saved state is restored before the playlist source
     * is chosen. Theme colors are applied last, once every view they tint exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio510355_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            // If inflation yields no view, the stub is hidden so the layout does not hold empty
            // space.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while still at -1.
        if (accentColor == -1)
            accentColor = AppUtils.getAppNameResId(this);
        
        // Activity startup

        boolean trackInfoPending;
        // trackInfoPending becomes true when the info dialog was showing or a lookup was under
        // way. Either case loads the playlist with a zero age limit below.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the now-playing label text along with statusText, which later checks
            // compare against no_track.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        // Intent extras are read only on a fresh start, so recreation after rotation does not
        // replay the autoplay request.
        if ((intent != null) && (savedInstanceState == null))
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading, no second request is sent. A fresh start only
        // recomputes expandability, and the spinner is shown while an expansion runs.
        boolean loading = Audio510355_PlaylistManager.isLoading(this);
        if (!loading)
        {
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio510355_track_types,
                            R.array.Audio510355_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Try to load the playlist
                long maxAgeMillis = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                // For example, with no track info showing or pending, the limit is 86400000 ms,
                // which is 24 hours. Otherwise it is 0.
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Config references the raw audio and text files
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio510355/playlist_949517_798737_510355";
                // The four resource arrays run in parallel, one entry per track. build() produces
                // the playlist right here, so refreshPlaylistView can show it without a round trip
                // through the manager.
                expander = expander.addTracks(this,
                        R.array.Audio510355_track_files,
                        R.array.Audio510355_track_titles,
                        R.array.Audio510355_track_descriptions,
                        R.array.Audio510355_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // The chained assignment sets both flags to the same result.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio510355_track_types,
                        R.array.Audio510355_track_files);
            }

            boolean expanding = Audio510355_PlaylistManager.isExpanding(this);
            if (expanding)
                startRefreshAnimation();
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Passing -1 applies theme-derived colors until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are built once per id and reused. onPrepareDialog refreshes their contents
     * on every show, and removeDialog forces a rebuild.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dlg = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Clearing the flag on OK or cancel stops onSaveInstanceState from
                            // reopening the dialog after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_CHECKING_STATUS:

                ProgressDialog progressDlg = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progressDlg.setMessage(message);
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the progress dialog aborts the running lookup and removes
                            // the dialog, so the next request builds a new one and runs
                            // onPrepareDialog again.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                removeDialog(DIALOG_CHECKING_STATUS);
                            }
                        }
                    }
                );

                dlg = progressDlg;
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        
        return dlg;
    }

    /**
     * Share is shown as an action unless disabled. The refresh item exists only when
     * needRefreshAction is set, and a spinner requested before the menu existed starts once the
     * item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!shareActionEnabled)
        {
            menu.removeItem(R.id.share);
        }
        else
        {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null)
            {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        if (!needRefreshAction)
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the lookup here keeps a late result from posting to a destroyed activity's
        // dialogs.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Cases that leave handled false, including the shuffle items and the repeat items with no
     * playlist, also pass the item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Preserve the scroll position
                savePlaylistState();
                // Expanding starts the refresh spinner, and the manager's PLAYLIST_EXPANDED
                // broadcast installs the result.
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String shareText = "";
                // If the service has a track, the share text is its now-playing text, with the URI
                // appended for web items. For example, "Song" with a web URL gives the
                // listening_to text followed by a space and the URL.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Otherwise the locally selected track is described through describeTrack, and
                    // an empty result falls back to the app name below.
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position and the current track to preferences on every pause, so
        // refreshPlaylistView can restore the position later.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);

        switch(id)
        {
            case DIALOG_TRACK_INFO:

                // Nothing is filled unless the dialog should be showing and its view was inflated
                // in onCreateDialog.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                TextView trackInfoTitleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleText != null)
                {
                    trackInfoTitleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?  trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section, whether artist, album, year, stream details or description, shows
                // its heading, divider and text only for a non-empty value, and hides all three
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (trackInfoArtistHeading != null)
                        trackInfoArtistHeading.setVisibility(View.VISIBLE);
                    if (trackInfoArtistLine != null)
                        trackInfoArtistLine.setVisibility(View.VISIBLE);
                    if (trackInfoArtistText != null)
                    {
                        trackInfoArtistText.setText(trackInfoArtist);
                        trackInfoArtistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackInfoArtistHeading != null)
                        trackInfoArtistHeading.setVisibility(View.GONE);
                    if (trackInfoArtistLine != null)
                        trackInfoArtistLine.setVisibility(View.GONE);
                    if (trackInfoArtistText != null)
                        trackInfoArtistText.setVisibility(View.GONE);
                }

                View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (trackInfoAlbumHeading != null)
                        trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                    if (trackInfoAlbumLine != null)
                        trackInfoAlbumLine.setVisibility(View.VISIBLE);
                    if (trackInfoAlbumText != null)
                    {
                        trackInfoAlbumText.setText(trackInfoAlbum);
                        trackInfoAlbumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackInfoAlbumHeading != null)
                        trackInfoAlbumHeading.setVisibility(View.GONE);
                    if (trackInfoAlbumLine != null)
                        trackInfoAlbumLine.setVisibility(View.GONE);
                    if (trackInfoAlbumText != null)
                        trackInfoAlbumText.setVisibility(View.GONE);
                }

                View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (trackInfoYearHeading != null)
                        trackInfoYearHeading.setVisibility(View.VISIBLE);
                    if (trackInfoYearLine != null)
                        trackInfoYearLine.setVisibility(View.VISIBLE);
                    if (trackInfoYearText != null)
                    {
                        trackInfoYearText.setText(trackInfoYear);
                        trackInfoYearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackInfoYearHeading != null)
                        trackInfoYearHeading.setVisibility(View.GONE);
                    if (trackInfoYearLine != null)
                        trackInfoYearLine.setVisibility(View.GONE);
                    if (trackInfoYearText != null)
                        trackInfoYearText.setVisibility(View.GONE);
                }

                View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (trackInfoShoutcastHeading != null)
                        trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                    if (trackInfoShoutcastLine != null)
                        trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                    if (trackInfoShoutcastText != null)
                    {
                        trackInfoShoutcastText.setText(trackInfoShoutcast);
                        trackInfoShoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackInfoShoutcastHeading != null)
                        trackInfoShoutcastHeading.setVisibility(View.GONE);
                    if (trackInfoShoutcastLine != null)
                        trackInfoShoutcastLine.setVisibility(View.GONE);
                    if (trackInfoShoutcastText != null)
                        trackInfoShoutcastText.setVisibility(View.GONE);
                }

                View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (trackInfoDescriptionHeading != null)
                        trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                    if (trackInfoDescriptionLine != null)
                        trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                    if (trackInfoDescriptionText != null)
                    {
                        trackInfoDescriptionText.setText(trackInfoDescription);
                        trackInfoDescriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // new text, restoring the offset saved in onSaveInstanceState.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (trackInfoDescriptionHeading != null)
                        trackInfoDescriptionHeading.setVisibility(View.GONE);
                    if (trackInfoDescriptionLine != null)
                        trackInfoDescriptionLine.setVisibility(View.GONE);
                    if (trackInfoDescriptionText != null)
                        trackInfoDescriptionText.setVisibility(View.GONE);
                }

                break;

            case DIALOG_CHECKING_STATUS:

                // Runs every time the progress dialog is shown and starts the lookup that suits
                // the item. Live streams use UrlInfoTask unless the URL equals lastFetchedHtml, in
                // which case the info is shown at once without stream details. Assets are read
                // through an AssetFileDescriptor. Other URLs use StreamInfoTask. Live streams report
                // back through showTrackInfo, assets and other URLs through Audio510355InfoCallback.
                final AudioItem item = gettingTrackInfo;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // This is a stream

                        if (isNewHtml(item.uri))
                        {
                            gettingTrackInfo = item;

                            UrlInfoTask task = new UrlInfoTask(new Audio510355PlaylistCallback(this, item));
                            trackInfoTask = task;

                            // The lookup's result returns through the callback and shows the
                            // dialog. The progress dialog stays up until showTrackInfo removes it.
                            task.execute(new String[] {item.uri});
                        }
                        else
                        {
                            // A URL equal to lastFetchedHtml shows the dialog at once with no
                            // stream details.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        gettingTrackInfo = item;

                        InfoCallback listener = new Audio510355InfoCallback(this, item);

                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try
                            {
                                // The asset path is prefixed with the playlist folder when one is
                                // set. For example, folder "music" and URI "a.mp3" give
                                // "music/a.mp3".
                                String filename = item.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder))
                                    filename = audioFolder + '/' + filename;
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
                            }
                            catch(IOException e)
                            {
                                // A file that cannot be opened clears the lookup state and posts
                                // Audio510355TrackInfoRunnable for this item in place of a lookup
                                // result.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio510355TrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            // This is a normal URL

                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;

                            task.execute(new String [] {item.uri});
                        }
                    }
                }
                else
                {
                    // With no item to look up, the dialog closes with a toast.
                    if (handler != null)
                    {
                        handler.post(new Audio510355ErrorToast(this));
                    }
                }

                break;
        }
    }

    /**
     * Checks the submenu entries that match the modes stored in preferences, so the menu reflects
     * what the indicators show.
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
                int shuffleModeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(shuffleModeId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(repeatModeId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The codes are the ones requestStorageForSound used. A denial or an empty result does
     * nothing. The pending pair is cleared after every code, the superclass's codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Set the ringtone
                    setTrackAsSound(pendingTrackIndex, 1);
                }

                break;

            case 2:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Set the notification sound
                    setTrackAsSound(pendingTrackIndex, 2);
                }

                break;

            case 3:

                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Set the alarm sound
                    setTrackAsSound(pendingTrackIndex, 4);
                }

                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status expands again, a SAVED
     * status loads the saved copy with the 24-hour limit, and any other status leaves the playlist
     * as is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio510355_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Try to load the playlist
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that state is being retained across a configuration change. onPause clears the
        // mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is taken from the live
     * view only while the info dialog is showing, and otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastFetchedHtml);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read on every start, so a preference changed elsewhere takes effect
        // when the activity returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running. The pending flag keeps a
        // second onStart from binding before the first connection arrives.
        if (!serviceBound && !serviceBindPending)
        {
            serviceBindPending = true;

            Intent intent = new Intent("com.bradador.bts.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered only when its field is null. onStop unregisters each one and
        // sets it back to null, so start and stop stay paired.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.bradador.bts.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bradador.bts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bradador.bts.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bradador.bts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bradador.bts.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.bradador.bts.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.bradador.bts.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistIntentFilter = new IntentFilter("com.bradador.bts.Audio510355.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.bradador.bts.Audio510355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.bradador.bts.Audio510355.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.bradador.bts.Audio510355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.bradador.bts.Audio510355.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }

        // Brings the now-playing bar up to date, since broadcasts sent while stopped were missed.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the current playlist
        if (playlistExpandable)
        {
            // Skipped while the manager is already saving, so two saves do not overlap.
            boolean saving = Audio510355_PlaylistManager.isSaving(this);
            if (!saving)
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Stop blinking; onServiceConnected starts it again if still paused
        stopBlinking();

        // Unbinding also covers a bind still pending, because bindService was already called with
        // this connection.
        if (serviceBound || serviceBindPending)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle and updatePlaybackUi look them up again
        // after the next start.
        trackTitleView = null;
        seekBar = null;
    
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryDark, int swatchColor)
    {
        // A primaryDark of -1 means no color, and the controls keep their background. The swatch
        // is passed on either way, with -1 handled inside applyThemeColors.
        if (primaryDark != -1)
        {
            toolbarColor = primaryDark;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio510355_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Builds a trackless playlist with the same path, modes and owner and puts it in the manager's
     * static slot. It then sends the EXPAND action with the four resource-array ids and asks the
     * manager to save afterwards. The PLAYLIST_EXPANDED broadcast reads the slot back.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.bradador.bts.Audio510355.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio510355_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        String originToken = "Audio510355/" + "playlist_949517_798737_510355";
        expander.path = originToken;

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist expandPlaylist = expander.build();
        Audio510355_PlaylistManager.setLoadedPlaylist(expandPlaylist);

        intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio510355_track_files);
        intent.putExtra("com.bradador.bts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio510355_track_titles);
        intent.putExtra("com.bradador.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio510355_track_descriptions);
        intent.putExtra("com.bradador.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio510355_track_types);

        intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.bradador.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
     * position saved by savePlaylistState. Autoplay runs here only if the service is stopped, or
     * paused on another playlist, so current playback is never interrupted.
     */
    private void refreshPlaylistView()
    { 
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio510355)
            );
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences savedPrefs = getPreferences(MODE_PRIVATE);
        if (savedPrefs != null)
        {
            // Defaults to 0 when nothing was saved, which scrolls to the top.
            int listIndex = savedPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared even when playback was not started, so a busy player
                // does not get the request later.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With no autoplay request, the method returns before touching autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file holds the shuffle and repeat modes. The list position uses the
        // activity-private getPreferences instead.
        return getSharedPreferences("com.bradador.bts.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        // getString never returns null when given a default, so result is null only when prefs is
        // null. valueOf throws if the stored name is not a RepeatMode constant.
        Playlist.RepeatMode result = prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
        if (result == null)
        {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        // Same rule as getRepeatMode, with SEQUENTIAL as the default and the same throw for an
        // unknown stored name.
        Playlist.ShuffleMode result = prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
        if (result == null)
        {
            // Defer to any other data source
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    private void savePlaylistState()
    {
        // Preserve the scroll position
        if (layoutManager != null)
        {
            // NO_POSITION, returned when no row is fully visible such as in an empty list, is
            // stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;

            SharedPreferences savedPrefs = getPreferences(MODE_PRIVATE);
            if (savedPrefs != null)
            {
                SharedPreferences.Editor editor = savedPrefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.bradador.bts.Audio510355.PlaylistManager.action.SAVE",
                null,
                this,
                Audio510355_PlaylistManager.class);

        intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist must be in the static slot before the intent is sent, because the manager
        // saves whatever the slot holds.
        Audio510355_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    
    private boolean isPlayingThisPlaylist()
    {
        // True only with a bound service, a playlist, and a service playlist that isSamePlaylist
        // matches. Most UI updates are gated on this check.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // WRITE_SETTINGS became a per-app switch at API 23. Earlier releases always report true
        // here.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    private boolean isPhoneDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only an explicit PHONE_TYPE_NONE rules the
        // ringtone out.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps sound type 1, 2 or 4 to its label and throws IllegalArgumentException for any other
     * value, so setTrackAsSound must never receive a request code such as 3.
     */
    private String getSoundTypeLabel(int which)
    {
        int id;
        switch (which)
        {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }

        return getString(id);
    }

    private void startRefreshAnimation()
    {
        // With no menu item yet, the request is remembered in startProgressWhenReady, and
        // onCreateOptionsMenu replays it.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // Clearing the action view brings back the plain refresh icon. The remembered request
            // is dropped in every case.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }
    
    // Now playing UI
    
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if (audioService == null || !isPlayingThisPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
            // The max is the duration, so positions from the service and from broadcasts map
            // straight onto the bar.
            seekBar.setMax(audioService.getDuration());

            // If we're playing this playlist, update the title
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());
            
            int position = audioService.getCurrentPosition();

            String positionLabel;
            if (position != -1)
            {
                seekBar.setProgress(position);
                positionLabel = TimeFormatter.format(position);
            }
            else
            {
                seekBar.setProgress(0);
                positionLabel = "0:00";
            }
            setCurrentTime(positionLabel);

            int duration = audioService.getDuration();
            // A duration of -1 is shown as "0:00".
            String durationLabel = duration != -1 ? TimeFormatter.format(duration) : "0:00";
            setTotalTime(durationLabel);

            // Starts the one-second updater. It keeps reposting itself only while the service
            // stays playing.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        // A drag always updates the time label, but it seeks the player only while
                        // this playlist is playing.
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            }
        );

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The pause button shows only when the argument is true and this playlist is playing, and the
     * play button shows in every other case. For example, true while another playlist plays still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingThisPlaylist;
        if (isPlaying)
            isPlayingThisPlaylist = isPlayingThisPlaylist();
        else
            isPlayingThisPlaylist = false;

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setVisibility((isPlayingThisPlaylist ? View.GONE : View.VISIBLE));
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setVisibility((isPlayingThisPlaylist ? View.VISIBLE : View.GONE));
        }
    }
    
    void stopBlinking()
    {
        // Blinking may have left the label invisible, so it is made visible again after the timer
        // stops.
        if (blinkController == null || currentTimeView == null)
            return;
        
        blinkController.stop();
        
        currentTimeView.setVisibility(View.VISIBLE);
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
        gettingTrackInfo = null;
    }
    
    private void playTrack(int position)
    {
        // The index is set even when the service is missing, so the selection still moves.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // The item comes from the adapter rather than the playlist. A null item or a missing
        // service stops here, after the index has already been set.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        
        if (item == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.bradador.bts.extra.TRACK_INDEX", position);
        startService(intent);

        trackTitleView = null;

        // When unbound, the play intent itself is used to bind, so onServiceConnected runs and
        // brings the UI up to date. When bound, the UI is refreshed at once.
        if (!serviceBound)
        {
            serviceBindPending = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updatePlaybackUi();
        }
    }
    
    private void setCurrentTime(String label)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(label);
    }
    
    private void setTotalTime(String label)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(label);
    }
    
    private void setTrackTitle(String title)
    {
        // statusText is recorded even when the view cannot be found. The no_track checks and
        // onSaveInstanceState depend on it.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private boolean isNewHtml(String url)
    {
        // A null URL is never new. For example, "a" with lastFetchedHtml "a" is not new, while "b"
        // is.
        return url != null && !url.equals(lastFetchedHtml);
    }
    
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
        {
            int color;

            // SHUFFLE takes the active tint and keeps the current drawable. Every other mode
            // resets the icon and takes the inactive tint.
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

            }
            shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
     * stores the mode in preferences, and shows the toast if one is given. Menu callers pass null
     * for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            // Choosing SHUFFLE reshuffles the local list each time, even if it was already
            // shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;

            // The service's list is shuffled only when hasSameOrder reports it differs from the
            // local one. A service list that shares the local instance was already shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean sameList;
                if (playlist != null)
                    sameList = audioServicePlaylist.hasSameOrder(playlist);
                else
                    sameList = false;
                if (!sameList)
                    audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0)
        {
            showToast(status);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            int color;

            // ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon
            // and differ only by the final tint.
            switch (mode)
            {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through setRepeatMode rather than through its playlist field.
     * The local playlist, the indicator and the preference are updated in the same call.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status)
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

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0)
        {
            showToast(status);
        }
    }
}
