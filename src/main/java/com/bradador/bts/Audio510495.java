/*
 * Shows a playlist of audio tracks in a list and controls a separately running audio service
 * through intents. Local broadcasts from that service keep the play/pause buttons, seek bar, time
 * texts, title and shuffle/repeat indicators in step. onStart binds the service and registers
 * three local receivers, and onStop unbinds and unregisters them, so broadcast-driven updates
 * arrive only between those calls. The playlist is built from resource arrays, or, when
 * expandable, is loaded, expanded and saved as a JSON file by a playlist manager service that
 * reports back by broadcast. Long-press menus open a track info dialog, share text, manage
 * downloads, or set a ringtone, notification or alarm sound after permission checks.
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

public class Audio510495 extends AndromoActivity implements View.OnClickListener,
       PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
/**
 * Static, so one instance serves every activity of this class; only isParentReachable uses it,
 * testing reachability with the "material" key.
 */
private static AndromoActivity.ParentChecker styleHelper = new AndromoActivity.ParentChecker();
private static boolean sharedFlag = true;

/**
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the activity is started;
 * the filter is built in onStart and the instance is unregistered in onStop.
 */
public class SetRingtoneReceiver extends BroadcastReceiver
   {
   @Override
   public void onReceive(Context context, Intent intent)
      {
      String action = intent.getAction();
      if (!"com.bradador.bts.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         "com.bradador.bts.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

/**
 * Null means the receiver is not registered; onStart creates and registers it only when null, and
 * onStop unregisters it and sets it back to null.
 */
private SetRingtoneReceiver setRingtoneReceiver;

/**
 * Maps the audio service's local broadcasts onto the playback controls. Every broadcast is dropped
 * unless isPlayingThisPlaylist is true, so a service busy with another playlist cannot change this
 * screen's title, seek bar or buttons.
 */
public class AudioServiceReceiver extends BroadcastReceiver
   {
   @Override
   public void onReceive(Context context, Intent intent)
      {
      String action = intent.getAction();

      // only update ui for current playlist
      if (!isPlayingThisPlaylist())
         return;

      // STATE_CHANGED carries an AudioService.PlayerState name in the STATE extra; valueOf throws
      // IllegalArgumentException for an unknown name and NullPointerException when the extra is
      // missing, so the service must always send it.
      if ("com.bradador.bts.broadcast.STATE_CHANGED".equals(action))
         {
         String stateStr = intent.getStringExtra("com.bradador.bts.extra.STATE");
         intent.getIntExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
         AudioService.PlayerState state = AudioService.PlayerState.valueOf( stateStr );
         switch (state)
            {
            // A new track is loading: show the service's title, pass true so the pause button
            // replaces play, stop any pause blink, and zero the bar and time because the new track
            // has no position yet.
            case Preparing:
               if (audioService != null)
                  setTrackTitle(audioService.getNowPlayingText());
               updatePlayPauseButtons( true );
               resetTitleBlink();
               if (seekBar != null)
                  seekBar.setProgress(0);
               setCurrentTimeText("0:00");
               break;

            // Clears the title unless it already shows the no_track string, so a stop never wipes
            // out the placeholder that refreshPlaybackUi or the text broadcast put there.
            case Stopped:
               resetProgress();
               updatePlayPauseButtons( false );
               resetTitleBlink();
               if ( (statusText != null) && (!statusText.equals(getString(R.string.no_track)) ) )
                  setTrackTitle("");
               break;

            // refreshPlaybackUi re-reads duration and position from the service and, while it
            // plays, schedules seekBarUpdater, so the bar starts moving again after a pause or a
            // new track.
            case Playing:
               refreshPlaybackUi();
               updatePlayPauseButtons( true );
               resetTitleBlink();
               break;

            // Pause shows the play button and starts the blinker, which toggles the current-time
            // text, not the title, between visible and invisible.
            case Paused:
               updatePlayPauseButtons( false );
               startTitleBlink();
               break;

            default:
               break;
            }
         // The list is redrawn after every state change so rows can show which track is current
         // and how it is playing.
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null)
            adapter.notifyDataSetChanged();
         }
      else if ("com.bradador.bts.broadcast.POSITION_CHANGED".equals(action))
         {
         // The position goes straight into the seek bar, so it must share units with getDuration,
         // which sets the bar's maximum in refreshPlaybackUi; the same value is formatted for the
         // time text.
         if (seekBar != null)
            {
            int pos = intent.getIntExtra("com.bradador.bts.extra.SEEK_POSITION", 0);
            seekBar.setProgress( pos );
            setCurrentTimeText( TimeFormatter.format( pos ) );
            }
         }
      else if ("com.bradador.bts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
         // Missing or empty text shows the no_track placeholder. While stopped, a real title is
         // blanked unless the placeholder is showing. Example: stopped, statusText "Song", text
         // "Next" gives ""; stopped with statusText equal to no_track keeps "Next".
         String text = intent.getStringExtra("com.bradador.bts.extra.NOW_PLAYING_TEXT");
         if  ( (text == null) || ( text.length() == 0 ) )
            {
            text = getString(R.string.no_track);
            }
         else if ( (audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) )
            {
            if ( (statusText != null) && (!statusText.equals(getString(R.string.no_track)) ) )
               {
               text = "";
               }
            }
         setTrackTitle( text );
         }
      else if (!"com.bradador.bts.broadcast.TRACK_CHANGED".equals(action)
              && "com.bradador.bts.broadcast.ERROR".equals(action))
         {
         String errorMessage = intent.getStringExtra("com.bradador.bts.extra.ERROR_MESSAGE");
         if (errorMessage != null)
            setTrackTitle(errorMessage);
         }
      }
   }

/**
 * Null means not registered; onStart and onStop use this field as the registration flag, the same
 * way as the other receiver fields.
 */
private AudioServiceReceiver audioServiceReceiver;

/**
 * Receives the outcome of a track info lookup, from any thread. It clears infoTask and
 * pendingInfoItem first, so a later cancel finds nothing to stop. Then, on the handler's thread,
 * it closes the progress dialog (id 3), fills the trackInfo fields and opens the info dialog (id
 * 2).
 */
void showTrackInfo( final AudioItem item, final StreamInfo info )
   {
   infoTask = null;
   pendingInfoItem = null;
   if (handler != null)
      {
      handler.post( new Runnable()
         {

         @Override
         public void run()
            {
            // removeDialog, not dismiss, so the next showDialog(3) builds a new progress dialog
            // through onCreateDialog with a fresh cancel listener.
            removeDialog(3);

            // Album, artist and year stay empty on this path; only the title, the stream block and
            // the description come from the item and the lookup result.
            String a = "";
            String c = "";
            String d = "";
            String f = "";
            String t = item.title;

            // StreamInfo.empty() is compared by reference. A real result adds the song title and
            // builds five lines: online or offline (status nonzero means online), current and
            // unique listeners, peak, maximum and bitrate.
            if ( (info != null) && (info != StreamInfo.empty()) )
               {
               // shoutcast metadata
               String newline = System.getProperty("line.separator");

               // Example: item title "Radio" and song title "Tune" give "Radio", two line
               // separators, then "Tune"; an empty song title leaves just "Radio".
               t = ( info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title );

               f =
                  getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                  getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                  getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                  getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                  getString(R.string.metadata_bitrate, info.bitrate);
               }

            // These fields are what onPrepareDialog case 2 puts into the views and what
            // onSaveInstanceState stores, so they must be set before showDialog(2) below.
            trackInfoTitle = t;

            trackInfoShoutcast = f;

            trackInfoArtist = c;

            trackInfoAlbum = a;

            trackInfoYear = d;

            trackInfoDescription = item.description;

            // Zero so the new info is shown from the top; the scroll posted in onPrepareDialog
            // reads this value.
            trackInfoScrollY = 0;

            // Set before showDialog so a recreated activity restores the dialog state from the
            // bundle; the dialog's OK and cancel listeners clear it again.
            showingTrackInfo = true;
            showDialog(2);

            isHtmlChanged( item.uri );
            }
         });
      }
   }

/**
 * Builds the analytics event name from a constant. Example: "Audio".toLowerCase() is "audio", so
 * the result is always "audio_event".
 */
private static String getEventName()
   {
   return "Audio".toLowerCase() + "_event";
   }

/**
 * Volatile because lookup results may arrive off the main thread; it survives recreation through
 * the "LastBad7Html" bundle key and is compared against live-stream URIs in isHtmlChanged.
 */
volatile String lastHtml;

// true only if not null and not the same as the last html we updated from
private boolean isHtmlChanged( String address )
   {
   // Example: with lastHtml null, address "x" gives true; with lastHtml "x", the same address
   // gives false; a null address always gives false.
   if ( ( address != null ) && (!address.equals(lastHtml)) )
      return true;
   return false;
   }

/**
 * Binding callbacks. On connect the activity takes the service object, redraws the controls and
 * reconciles playlists: it adopts the service's playlist when it is the same one, or hands its own
 * playlist over when the service has none, and then runs any auto-play left over from onCreate.
 */
private ServiceConnection serviceConnection = new ServiceConnection()
   {
   @Override
   public final void onServiceConnected( ComponentName name, IBinder service )
      {
      // The cast assumes the binder is a ServiceBinder whose serviceRef holds the AudioService.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      // choose appropriate play/pause state, refresh data
      refreshPlaybackUi();

      // Restores the pause blink when the activity reconnects to a service that is paused on this
      // playlist, since no STATE_CHANGED broadcast is sent for a state that already holds.
      if ( (audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlayerState.Paused) )
         startTitleBlink();

      if ( (playlist != null) && (audioService != null) )
         {
         // If the service has an active playlist, use that.
         Playlist servicePlaylist = audioService.getPlaylist();
         // A non-empty service queue wins. If it is the same playlist, the activity and adapter
         // switch to the service's object, so both share one current index. A different playlist
         // in the service is left untouched. An empty or missing queue is replaced with this
         // activity's playlist.
         if ( (servicePlaylist != null) && (servicePlaylist.size() != 0) )
            {
            if (playlist.isSamePlaylist(servicePlaylist))
               {
               playlist = servicePlaylist;
               // Every playlist handoff in this class resets startPosition to 0 and turns
               // auto-resume off, so the service does not continue from a stale position of the
               // previous queue.
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null)
                  adapter.setPlaylist(servicePlaylist);
               }
            }
         else
            {
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            }

         // An index from the launch intent's AutoPlayTrack extra takes priority over
         // autoPlayPending, which plays track 0. Both are cleared after playing so a reconnect
         // cannot start playback again. This runs only when both playlist and service exist.
         if (pendingAutoPlayTrack >= 0)
            {
            playTrack(pendingAutoPlayTrack);
            pendingAutoPlayTrack = -1;
            autoPlayPending = false;
            }
         else if (autoPlayPending)
            {
            playTrack(0);
            autoPlayPending = false;
            }
         }

      updateModeIcons();
      }


   @Override
   public final void onServiceDisconnected( ComponentName name )
      {
      // Only the bound flag is cleared; audioService keeps its reference until onDestroy, so later
      // null checks on it still pass after a disconnect.
      serviceBound = false;
      }
   };

public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
   @Override
   public void onReceive( Context context, Intent intent )
      {
      }
   }

/**
 * Null until cacheServiceConnection connects. The download and delete menu actions fall back to
 * starting AudioCacheService with an intent when it is null, and the cache task and file check do
 * nothing without it.
 */
private AudioCacheService audioCacheService;
private boolean cacheBound;
/**
 * Connection for the cache service. On connect it stores the service, marks it bound and prepares
 * the cache files; on disconnect it drops the bound flag and the cache monitor.
 */
private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
   @Override
   public final void onServiceConnected( ComponentName name, IBinder service )
      {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      // The shared cache file is selected before the activity-specific file is passed to
      // mergeAndDelete; keep this order when changing either call.
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio510495_cache.dat");
      }

   @Override
   public final void onServiceDisconnected( ComponentName name )
      {
      cacheBound = false;
      cacheMonitor = null;
      }
   };

/**
 * True when the resource arrays mark the playlist as expandable. It then routes loading through
 * the playlist manager, enables the save in onStop and the reload in onRestart, and survives
 * recreation in the bundle.
 */
private boolean playlistExpandable;
/**
 * Requests playing track 0 once the service and playlist are both ready; onCreate sets it false,
 * so only an explicit AutoPlayTrack index starts playback from a launch.
 */
private boolean autoPlayPending;

/**
 * Records that the refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
 * shows the spinner when this is true. Saved as "StartProgressWhenActionReady".
 */
private boolean refreshPending;
/**
 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable playlists.
 */
private boolean needRefresh;
/**
 * True while the track info dialog is up; saved in the bundle so onCreate knows a restored dialog
 * is showing.
 */
boolean showingTrackInfo;

/**
 * The activity's own playlist. It may be replaced by a manager broadcast or by the service's
 * object in onServiceConnected, so other code should not hold an old reference to it.
 */
private Playlist playlist;

/**
 * Set true while the activity hands over a non-configuration instance and reset false on each
 * onPause.
 */
private boolean retainingConfig;

protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;

/**
 * Contents of the track info dialog. A lookup fills them, onPrepareDialog case 2 displays them,
 * and they survive recreation through the bundle.
 */
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoDescription;

// shoutcast metadata
String trackInfoShoutcast;

// get track info task
TrackInfoTask infoTask;
/**
 * The item whose info is being fetched or is about to be. The context menu sets it before
 * showDialog(3), onPrepareDialog case 3 reads it, and it is saved as a Parcelable so a lookup in
 * progress is remembered across recreation.
 */
AudioItem pendingInfoItem;

/**
 * The last text passed to setTrackTitle, even when no view was found; the stop and now-playing
 * logic compare it with the no_track string before overwriting it.
 */
private String statusText;

/**
 * The refresh item from the last created menu, or null when the menu is not built yet or the item
 * was removed; showRefreshMenuItem falls back to refreshPending when it is null.
 */
private MenuItem refreshMenuItem;

/**
 * Cache reconciliation task; onStop cancels it and drops the reference.
 */
private PlaylistCacheTask cacheTask;

/**
 * The bound audio service. It is set in onServiceConnected and cleared only in onDestroy, so it
 * can stay non-null after an unbind in onStop.
 */
private AudioService audioService;

/**
 * The control views are looked up lazily by the setters; onStop nulls trackTitleView and seekBar
 * so they are looked up again after a restart.
 */
private SeekBar seekBar;
private TextView currentTimeView;
private TextView totalTimeView;
private TextView trackTitleView;
private ImageButton playButton;
private ImageButton pauseButton;

/**
 * Root view of the track info dialog, inflated when dialog 2 is first created; onPrepareDialog and
 * onSaveInstanceState find child views through it, and it stays null until then.
 */
private View trackInfoView;

private PlaylistManagerReceiver playlistManagerReceiver;

private LocalBroadcastManager broadcastManager;

private int toolbarColor;
/**
 * -1 means not yet set; onCreate fills it from AppUtils.getAppNameResId, and the share paths pass
 * it to AppUtils.getAppName for the fallback text.
 */
int themeColor = -1;

/**
 * Remember which menu action (1 ringtone, 2 notification, 3 alarm) and which track are waiting for
 * a permission. -1 means nothing is pending; every accept, deny or cancel path resets both fields.
 */
private int permissionRequestCode = -1;
private int permissionTrackIndex = -1;

/**
 * Read from PodcastPreferences in every onStart.
 */
private PlayerType playerType = PlayerType.STREAM;

private PlaylistLoader cacheMonitor;

/**
 * One reused Toast, so quick repeated messages such as shuffle or repeat toggles replace each
 * other instead of queueing up.
 */
private Toast toast = null;

/**
 * Tints for the enabled and disabled look of the control icons and texts; applyThemeColors
 * replaces both once the theme or toolbar colours are known.
 */
private int activeColor = 0xDFFFFFFF;
private int inactiveColor = 0xDFFFFFFF;

/**
 * serviceBindRequested is set when bindService is called and serviceBound when the connection
 * arrives. onStart tests both so it never binds twice, and onStop unbinds when either is set, even
 * if the connection never arrived.
 */
private boolean serviceBound = false;
private boolean serviceBindRequested = false;

/**
 * Switches for the long-press menu entries; the ringtone entry also requires telephony, see
 * hasTelephony.
 */
private boolean ringtoneMenuEnabled = true;
private boolean notificationMenuEnabled = true;
private boolean alarmMenuEnabled = true;
private boolean shareMenuEnabled = true;

/**
 * When true the share item is shown as an action icon; when false onCreateOptionsMenu removes it.
 */
private boolean shareButtonEnabled = true;

/**
 * The parent activity class names come from the activity_000_classes string array resource.
 */
@Override
public String[] getParentClassNamesArray()
   {
   return getResources().getStringArray(R.array.activity_000_classes);
   }

@Override
protected String getActivityTypeForAnalytics()
   {
   return "Audio";
   }

@Override
protected boolean getHandleCustomWindowColor()
   {
   return false;
   }

@Override
protected boolean isDetailActivity()
   {
   return false;
   }

/**
 * Reachability is decided by the shared static styleHelper with the "material" key.
 */
@Override
protected boolean isParentReachable()
   {
   return styleHelper.isReachable(this, "material");
   }

@Override
protected boolean isToolbarEnabled()
   {
   return true;
   }

/**
 * True only when the service exists and its playlist matches this one. A null service playlist is
 * passed to isSamePlaylist.
 */
private boolean isPlayingThisPlaylist()
   {
   return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

/**
 * Icons follow the stored modes, because getShuffleMode and getRepeatMode read preferences before
 * any playlist or service value.
 */
private void updateModeIcons()
   {
   // restore shuffle/repeat icons
   updateShuffleIcon( getShuffleMode() );
   updateRepeatIcon( getRepeatMode() );
   }

/**
 * After the superclass handles the delayed ad load, the content ad is loaded into contentAdLayout.
 */
@Override
public void onDelayedAdLoad()
   {
   super.onDelayedAdLoad();
   AdManager.loadContentAd( this, (LinearLayout) findViewById(R.id.contentAdLayout) );
   }

/**
 * Created when the activity is constructed, so it is bound to the looper of that thread; dialog
 * and toast work from lookups is posted through it.
 */
private final Handler handler = new Handler();

private boolean titleBlinkVisible = false;

/**
 * Each tick flips currentTimeView between visible and invisible, and titleBlinkVisible holds the
 * phase for the next tick; the timing comes from BlinkTimer. It is started on pause and stopped by
 * resetTitleBlink.
 */
private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
   {
   @Override
   public final void run()
      {
      if (currentTimeView != null)
         {
         currentTimeView.setVisibility( titleBlinkVisible ? View.VISIBLE : View.INVISIBLE );
         titleBlinkVisible = !titleBlinkVisible;
         }
      }
   });

/**
 * Called for a paused state, from the broadcast receiver, after a reconnect and after a playlist
 * load.
 */
private void startTitleBlink()
   {
   if (titleBlinker != null)
      titleBlinker.start();
   }

/**
 * Stops the blink and forces the time text visible, so it cannot stay hidden if the blink stopped
 * during its invisible phase; nothing happens until currentTimeView has been looked up.
 */
void resetTitleBlink()
   {
   if ( (titleBlinker != null) && (currentTimeView != null) )
      {
      titleBlinker.stop();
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
   infoTask = null;
   pendingInfoItem = null;
   }

/**
 * Polls the service once per second. It reschedules itself only while isPlaying, so the loop ends
 * by itself after pause or stop, and it does nothing once onStop has set seekBar to null.
 */
private Runnable seekBarUpdater = new Runnable()
   {
   @Override
   public final void run()
      {
      if (audioService == null)
         return;

      if (seekBar != null)
         {
         // The service returns -1 when the position is unknown; that case shows "0:00".
         int currentPos = audioService.getCurrentPosition();

         if (currentPos != -1)
            {
            seekBar.setProgress( currentPos );

            setCurrentTimeText(TimeFormatter.format(currentPos));
            }
         else
            {
            // ProgressBar clamps a negative progress to its minimum, so -1 draws the bar at its
            // start.
            seekBar.setProgress( currentPos );

            setCurrentTimeText("0:00");
            }

         if (audioService.isPlaying())
            {
            // post delayed update
            seekBar.postDelayed(seekBarUpdater, 1000L);
            }
         }
      }
   };

/**
 * Sets up the controls and list, restores state from the bundle, reads the auto-play request from
 * the launch intent, then starts or waits for the playlist. Receivers and the service binding are
 * added later in onStart.
 */
@Override
public void onCreate( Bundle savedInstanceState )
   {
   super.onCreate( savedInstanceState );
   broadcastManager = LocalBroadcastManager.getInstance(this);

   setToolbarTitle(R.string.Audio510495_activity_title);

   // The controls layout is inflated into the ViewStub. NO_ID leaves the inflated root with the id
   // from its own layout, which onToolbarSwatchReady later finds as music_controls.
   ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
   if (stub != null)
      {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
         {
         stub.setVisibility(View.GONE);
         }
      }

   // Buttons already cached are kept; each found button gets this activity as its click listener,
   // and onClick tells them apart by view id.
   if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
   if (playButton != null)
      playButton.setOnClickListener(this);

   if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
   if (pauseButton != null)
      pauseButton.setOnClickListener(this);

   ImageButton button = (ImageButton) findViewById(R.id.prev);
   if (button != null)
      button.setOnClickListener(this);

   button = (ImageButton) findViewById(R.id.next);
   if (button != null)
      button.setOnClickListener(this);

   button = (ImageButton) findViewById(R.id.indicator_shuffle);
   if (button != null)
      button.setOnClickListener(this);

   button = (ImageButton) findViewById(R.id.indicator_repeat);
   if (button != null)
      button.setOnClickListener(this);

   // The layout must contain the recycler view, since it is used without a null check; the
   // fixed-size hint says content changes do not resize the view.
   recyclerView = (RecyclerView) findViewById(R.id.recycler);

   recyclerView.setHasFixedSize(true);

   layoutManager = new LinearLayoutManager(this);
   recyclerView.setLayoutManager(layoutManager);

   // Only filled when unset, so a value assigned earlier is not overwritten.
   if (themeColor == -1)
      {
      themeColor = AppUtils.getAppNameResId(this);
      }

   // Becomes true when the bundle shows the info dialog was up or a lookup was pending; it then
   // changes the age passed to loadPlaylistFile below.
   boolean app_updated = false;


   // These keys mirror onSaveInstanceState; getBoolean and getString return false or null for keys
   // that were never written.
   if (savedInstanceState != null)
      {
      // basic state
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      app_updated = showingTrackInfo;
      lastHtml = savedInstanceState.getString("LastBad7Html");

      pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

      if (pendingInfoItem != null)
         app_updated = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // The saved title is shown at once, so the title view is not empty while waiting for the
      // service.
      if (statusText != null)
         {
         setTrackTitle(statusText);
         }

      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

   Intent intent = getIntent();
   // AutoPlayTrack is read only on first creation, so a rotation does not play the track again; -1
   // means no request.
   if ((intent != null) && (savedInstanceState == null))
      {
      pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

      intent.getBooleanExtra("fromNotification", false);
      }
   // Track 0 is never auto-played from a launch; only an explicit AutoPlayTrack index plays.
   autoPlayPending = false;

   // When the manager is idle: an expandable playlist is loaded from its saved JSON file through
   // the manager, and the result arrives as a broadcast; otherwise the playlist is built from the
   // resource arrays here and shown at once.
   if (!Audio510495_PlaylistManager.isLoading(this))
      {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio510495_track_types, R.array.Audio510495_track_files );

      // if expandable, load
      if (playlistExpandable)
         {
         needRefresh = true;

         // Example: a fresh start passes 86400000 ms, the same age onRestart uses; restoring while
         // the info dialog was up or a lookup was pending passes 0.
         loadPlaylistFile(!showingTrackInfo && !app_updated ? 86400000L : 0L);
         }
      else
         {
         // The playlist is built directly from the file, title, description and type arrays, with
         // shuffle and repeat taken from preferences so it starts in the saved modes.
         Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
         expander.path = "Audio510495/playlist_949517_798737_510495";
         Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio510495_track_files, R.array.Audio510495_track_titles, R.array.Audio510495_track_descriptions, R.array.Audio510495_track_types);
         tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
         tracks.shuffleMode = getShuffleMode();
         tracks.repeatMode = getRepeatMode();
         tracks.ownerClassName = getClass().getName();
         playlist = tracks.build();
         updateListView();
         }
      }
   else
      {
      // a new activity instance starts the expansion if needed
      if (savedInstanceState == null)
         {
         // The manager is already loading, so the result arrives by broadcast after onStart
         // registers the receiver; a new instance only recomputes the expandable and refresh flags
         // here.
         needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio510495_track_types, R.array.Audio510495_track_files );
         }

      // If expansion is running, the spinner is requested now; without a menu yet,
      // showRefreshMenuItem just records refreshPending for onCreateOptionsMenu.
      if (Audio510495_PlaylistManager.isExpanding(this))
         {
         showRefreshMenuItem();
         }
      }

   // Hardware volume keys adjust the music stream while this activity is in front.
   setVolumeControlStream(AudioManager.STREAM_MUSIC);

   AdManager.loadContentAd( this, (LinearLayout) findViewById(R.id.contentAdLayout) );

   Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

   if (display != null)
      {
      displayRotation = display.getRotation();
      }

   // -1 asks applyThemeColors to derive the colours from the toolbar theme; onToolbarSwatchReady
   // calls it again with real colours later.
   applyThemeColors(-1);

   }

private int displayRotation = -1;

/**
 * Asks the playlist manager service to load the saved JSON playlist, passing the age limit through
 * unchanged; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
 * the receiver start an expansion.
 */
private void loadPlaylistFile(long maxAgeMillis)
   {
   Intent intent = new Intent("com.bradador.bts.Audio510495.PlaylistManager.action.LOAD", null, this, Audio510495_PlaylistManager.class);
   intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", "Audio510495_playlist.json");
   intent.putExtra("com.bradador.bts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
   this.startService(intent);
   }

@Override
public void onBackPressed()
   {
   super.onBackPressed();
   }

/**
 * Scroll position, player state and current index are written on every pause, so updateListView
 * can restore the list position after any return.
 */
@Override
protected void onPause()
   {
   super.onPause();
   // Save list view position, etc.
   savePlaybackState();

   retainingConfig = false;
   }

/**
 * Expandable playlists only. The manager's stored status decides the next step: EXPANDED starts a
 * new expansion and returns, SAVED reloads the file with a one-day age limit, and any other status
 * does nothing.
 */
@Override
protected void onRestart()
   {
   super.onRestart();

   if (playlistExpandable)
      {
      AdManager.refresh();

      PlaylistStatus status = Audio510495_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
         {
         // expand complete, reload
         expandPlaylist();
         return;
         }
      if (status == PlaylistStatus.SAVED)
         {
         loadPlaylistFile(86400000L);  // accept age up to 1 day
         }
      }
   }

@Override
protected void onResume()
   {
   super.onResume();
   }

@Override
protected void onRestoreInstanceState( Bundle savedInstanceState )
   {
   super.onRestoreInstanceState( savedInstanceState );
   }

/**
 * Key names must match the reads in onCreate; pendingInfoItem is written only when a lookup is
 * pending, so a null item leaves the key out.
 */
@Override
public void onSaveInstanceState( Bundle savedInstanceState )
   {
   // Always call the superclass so it can save the view hierarchy state
   super.onSaveInstanceState( savedInstanceState );

   if (pendingInfoItem != null)
      savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);

   // basic state
   savedInstanceState.putString("LastBad7Html", lastHtml);
   savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

   // The scroll offset is read from the live view only while the dialog shows; otherwise the key
   // is not written and onCreate restores 0.
   if ( (showingTrackInfo) && (trackInfoView != null) )
      {
      View v = trackInfoView.findViewById(R.id.scrollview);

      if (v != null)
         {
         trackInfoScrollY = v.getScrollY();
         savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

   savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
   savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
   savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
   savedInstanceState.putString("TrackInfoYear", trackInfoYear);
   savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
   savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

   savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
   savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
   savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
   savedInstanceState.putString("StatusText", statusText);
   }

/**
 * Marks that a configuration change is in progress before deferring to the superclass.
 */
@Override
public Object onRetainCustomNonConfigurationInstance()
   {
   retainingConfig = true;
   return super.onRetainCustomNonConfigurationInstance();
   }

/**
 * Binds the service and registers the three receivers. Each step is guarded by its flag or by a
 * null field, so repeated onStart calls without onStop do not bind or register twice.
 */
@Override
protected void onStart()
   {
   super.onStart();

   playerType = PodcastPreferences.getPlayerType( this );

   // bind, so that we can get current state
   if ( (!serviceBound) && (!serviceBindRequested) )
      {
      serviceBindRequested = true;
      // BIND_AUTO_CREATE creates the service if it is not running; the connection then calls
      // onServiceConnected, which redraws the controls and reconciles the playlists.
      Intent intent = new Intent("com.bradador.bts.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }

   // Listens for state, now-playing text, position, track change and error broadcasts from the
   // audio service.
   if (audioServiceReceiver == null)
      {
      IntentFilter filter = new IntentFilter("com.bradador.bts.broadcast.STATE_CHANGED");

      filter.addAction("com.bradador.bts.broadcast.NOW_PLAYING_TEXT_CHANGED");

      filter.addAction("com.bradador.bts.broadcast.POSITION_CHANGED");

      filter.addAction("com.bradador.bts.broadcast.TRACK_CHANGED");

      filter.addAction("com.bradador.bts.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      if ( audioServiceReceiver != null )
         broadcastManager.registerReceiver( audioServiceReceiver, filter );
      }

   if (setRingtoneReceiver == null)
      {
      IntentFilter filter = new IntentFilter("com.bradador.bts.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.bradador.bts.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();

      if ( setRingtoneReceiver != null )
         broadcastManager.registerReceiver( setRingtoneReceiver, filter );
      }

   if (playlistManagerReceiver == null)
      {
      IntentFilter filter = new IntentFilter("com.bradador.bts.Audio510495.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.bradador.bts.Audio510495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.bradador.bts.Audio510495.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.bradador.bts.Audio510495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

      filter.addAction("com.bradador.bts.Audio510495.PlaylistManager.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();

      if ( playlistManagerReceiver != null )
         broadcastManager.registerReceiver( playlistManagerReceiver, filter );
      }

   // Before the first connection audioService is null, so this shows the disabled no_track state.
   // After a restart the reference from the earlier connection is still set, so the controls
   // reflect that service right away.
   refreshPlaybackUi();
   }

/**
 * Saves an expandable playlist, cancels the cache task, unbinds the service, unregisters every
 * receiver and drops cached views, undoing onStart so that a later onStart starts clean.
 */
@Override
protected void onStop()
   {
   super.onStop();

   // Not started again while the manager is still saving.
   if (playlistExpandable)
      if (!Audio510495_PlaylistManager.isSaving(this))
         {
         savePlaylist();
         }

   if (cacheTask != null)
      {
      cacheTask.cancel(true);
      cacheTask = null;
      }

   // unbindService is called even if only the request was made and the connection never arrived;
   // both flags are reset so onStart binds again.
   if ( (serviceBound) || (serviceBindRequested) )
      {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBindRequested = false;
      }

   if (audioServiceReceiver != null)
      {
      broadcastManager.unregisterReceiver( audioServiceReceiver );
      audioServiceReceiver = null;
      }

   if (setRingtoneReceiver != null)
      {
      broadcastManager.unregisterReceiver( setRingtoneReceiver );
      setRingtoneReceiver = null;
      }

   if (playlistManagerReceiver != null)
      {
      broadcastManager.unregisterReceiver( playlistManagerReceiver );
      playlistManagerReceiver = null;
      }

   // Only the title view and seek bar are dropped; refreshPlaybackUi and setTrackTitle look them
   // up again.
   trackTitleView = null;

   seekBar = null;

   // This clears refreshPending as well as the spinner.
   hideRefreshMenuItem();
   }

/**
 * Cancels a running lookup and stops the blinker before the activity goes away, and drops the
 * service reference so later callbacks see null.
 */
@Override
protected void onDestroy()
   {
   if (infoTask != null)
      {
      infoTask.cancel(true);
      infoTask = null;
      }
   pendingInfoItem = null;

   if (titleBlinker != null)
      titleBlinker.stop();

   audioService = null;

   super.onDestroy();
   }

/**
 * Request code for the system write-settings screen opened by requestWriteSettings;
 * onActivityResult matches on it.
 */
private static final int REQUEST_GENERAL_WRITE_SETTINGS = 50;

/**
 * The result code is ignored; canWriteSettings is checked again instead. When the permission is
 * now granted, the stored action continues through checkPermissionThenSet; otherwise the pending
 * action is cleared.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
   if (requestCode == REQUEST_GENERAL_WRITE_SETTINGS)
      {
      if (canWriteSettings())
         {
         if ( (permissionRequestCode != -1) && (permissionTrackIndex != -1) )
            {
            checkPermissionThenSet(permissionRequestCode, permissionTrackIndex);
            }
         }
      else
         {
         // dialog canceled, or permission not granted
         permissionRequestCode = -1;
         permissionTrackIndex = -1;
         }
      }
   super.onActivityResult(requestCode, resultCode, data);
   }

/**
 * Track index from the launch intent's AutoPlayTrack extra, or -1. It is cleared once used by
 * onServiceConnected or updateListView.
 */
private int pendingAutoPlayTrack = -1;

/**
 * Runs on every showDialog. Case 2 fills the info views from the trackInfo fields. Case 3 starts
 * the lookup for pendingInfoItem while the progress dialog is visible.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog)
   {
   super.onPrepareDialog(id, dialog);
   switch (id)
      {
      case 2:
         if ( (showingTrackInfo) && (trackInfoView != null) )
            {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (textView != null)
               {
               // Null or empty title falls back to the track_has_no_title string.
               String infoText = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);

               textView.setText(infoText);
               }

            // info is already loaded into member variables,
            // fill in fields and toggle their visibility

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            // The same pattern repeats for artist, album, year, stream block and description. A
            // non-empty value shows its heading, divider line and text; otherwise all three are
            // set GONE. Visibility is set both ways because a reused dialog keeps what the last
            // showing left.
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) )
               {
               if (heading != null)
                  heading.setVisibility( View.VISIBLE );

               if (line != null)
                  line.setVisibility( View.VISIBLE );

               if (textView != null)
                  {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility( View.VISIBLE );
                  }
               }
            else
               {
               if (heading != null)
                  heading.setVisibility( View.GONE );

               if (line != null)
                  line.setVisibility( View.GONE );

               if (textView != null)
                  {
                  textView.setVisibility( View.GONE );
                  }
               }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) )
               {
               if (heading != null)
                  heading.setVisibility( View.VISIBLE );

               if (line != null)
                  line.setVisibility( View.VISIBLE );

               if (textView != null)
                  {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility( View.VISIBLE );
                  }
               }
            else
               {
               if (heading != null)
                  heading.setVisibility( View.GONE );

               if (line != null)
                  line.setVisibility( View.GONE );

               if (textView != null)
                  {
                  textView.setVisibility( View.GONE );
                  }
               }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) )
               {
               if (heading != null)
                  heading.setVisibility( View.VISIBLE );

               if (line != null)
                  line.setVisibility( View.VISIBLE );

               if (textView != null)
                  {
                  textView.setText(trackInfoYear);
                  textView.setVisibility( View.VISIBLE );
                  }
               }
            else
               {
               if (heading != null)
                  heading.setVisibility( View.GONE );

               if (line != null)
                  line.setVisibility( View.GONE );

               if (textView != null)
                  {
                  textView.setVisibility( View.GONE );
                  }
               }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) )
               {
               if (heading != null)
                  heading.setVisibility( View.VISIBLE );

               if (line != null)
                  line.setVisibility( View.VISIBLE );

               if (textView != null)
                  {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility( View.VISIBLE );
                  }
               }
            else
               {
               if (heading != null)
                  heading.setVisibility( View.GONE );

               if (line != null)
                  line.setVisibility( View.GONE );

               if (textView != null)
                  {
                  textView.setVisibility( View.GONE );
                  }
               }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) )
               {
               if (heading != null)
                  heading.setVisibility( View.VISIBLE );

               if (line != null)
                  line.setVisibility( View.VISIBLE );

               if (textView != null)
                  {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility( View.VISIBLE );

                  // Only the description branch restores the scroll, so with no description the
                  // saved offset is not applied.
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                     {
                     // restore the saved scroll position once laid out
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
               if (heading != null)
                  heading.setVisibility( View.GONE );

               if (line != null)
                  line.setVisibility( View.GONE );

               if (textView != null)
                  {
                  textView.setVisibility( View.GONE );
                  }
               }
            }
         break;
      // Picks the lookup for pendingInfoItem. Live streams use UrlInfoTask when the URI differs
      // from lastHtml and otherwise show at once with empty stream info. Assets use AssetInfoTask
      // on a file descriptor. Other items use StreamInfoTask on the URI. Each task is stored in
      // infoTask so the progress dialog's cancel can stop it.
      case 3:
         {
         final AudioItem audioItem = pendingInfoItem;

         if (audioItem != null)
            {
            // Live streams get their callback from Audio510495PlaylistCallback, others from
            // Audio510495InfoCallback.
            if (audioItem.type.isLiveStream())
               {
               if (isHtmlChanged(audioItem.uri))
                  {
                  this.pendingInfoItem = audioItem;

                  UrlInfoTask.LoadListener result = new Audio510495PlaylistCallback( this, audioItem );

                  UrlInfoTask task = new UrlInfoTask( result );

                  infoTask = task;

                  task.execute( new String[] { audioItem.uri } );
                  return;
                  }

               showTrackInfo( audioItem, StreamInfo.empty() );
               return;
               }

            // pendingInfoItem is kept set while the task runs; showTrackInfo or prepareTrackInfo
            // clear it once the lookup is over.
            this.pendingInfoItem = audioItem;

            InfoCallback result = new Audio510495InfoCallback( this, audioItem );

            if (audioItem.isAsset())
               {
               AssetInfoTask task = new AssetInfoTask( result );

               infoTask = task;

               try
                  {
                  String uri = audioItem.uri;
                  // Example: playlist folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                  // empty folder opens "a.mp3".
                  String folder = (playlist != null) ? playlist.folder : null;
                  String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;

                  // openFd throws an IOException when the asset is missing, or is stored
                  // compressed so it cannot be opened as a file descriptor; that case is handled
                  // below.
                  task.execute( new AssetFileDescriptor[] { getAssets().openFd(path) } );
                  return;
                  }
               catch (IOException e)
                  {
                  // The lookup state is cleared before the posted runnable shows the info, so the
                  // progress dialog cancel has nothing left to stop.
                  e.printStackTrace();

                  infoTask = null;
                  pendingInfoItem = null;

                  if (handler != null)
                     {
                     // show the track info without stream details
                     handler.post( new Audio510495TrackInfoRunnable( this, audioItem ) );
                     }
                  return;
                  }
               }

            // Everything that is neither a live stream nor an asset is looked up from its URI.
            StreamInfoTask fileTask = new StreamInfoTask( result );

            infoTask = fileTask;

            fileTask.execute( new String[] { audioItem.uri } );
            return;
            }

         // With no item to fetch, the progress dialog is removed and a toast shown in a posted
         // runnable, after onPrepareDialog returns.
         if (handler != null)
            {
            handler.post( new Audio510495ErrorToast( this ) );
            }
         }
         break;
      default:
         break;
      }
   }

/**
 * Vertical scroll offset of the info dialog; it is set to 0 for new info, read from the live view
 * in onSaveInstanceState, and applied by the posted scrollTo in onPrepareDialog.
 */
int trackInfoScrollY;

/**
 * Runtime write-settings permission exists only from API 23 (M); older releases grant it at
 * install, so true is returned.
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
 * Inflates the menu, shows share as an always-visible action with its icon or removes it, and
 * keeps the refresh item only when needRefresh is set; the superclass overload receives the
 * inflater and false.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu)
   {
   MenuInflater inflater = getMenuInflater();
   inflater.inflate(R.menu.audio_list_options_menu, menu);

   if (shareButtonEnabled)
      {
      MenuItem miShare = menu.findItem(R.id.share);

      if (miShare != null)
         {
         miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         if (miShare != null)
            {
            miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            miShare.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
   else
      {
      menu.removeItem(R.id.share);
      }

   // When a spinner was requested before the menu existed, it is shown now; showRefreshMenuItem
   // then clears refreshPending because the item is available.
   if (needRefresh)
      {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (refreshPending)
         showRefreshMenuItem();
      }
   else
      {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
      }

   return super.onCreateOptionsMenu(inflater, menu, false);
   }

/**
 * Runs before the menu opens, so the checked entries always match the stored modes. Example:
 * SHUFFLE checks shuffle_mode_on; ONE_TRACK checks repeat_mode_single.
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu)
   {
   MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

   if (menuItem != null)
      {
      SubMenu smi = menuItem.getSubMenu();

      if (smi != null)
         {
         menuItem = smi.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                 R.id.shuffle_mode_off :
                 R.id.shuffle_mode_on);

         if (menuItem != null)
            {
            // check the selected item
            menuItem.setChecked( true );
            }
         }
      }

   menuItem = menu.findItem(R.id.repeat_mode);

   if (menuItem != null)
      {
      SubMenu rmi = menuItem.getSubMenu();

      if (rmi != null)
         {
         Playlist.RepeatMode repeatMode = getRepeatMode();

         int repeatModeMenuItem = R.id.repeat_mode_off;

         // Any mode other than ONE_TRACK or ALL_TRACKS leaves repeat_mode_off checked.
         switch (repeatMode)
            {
            case ONE_TRACK:
               repeatModeMenuItem = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               repeatModeMenuItem = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

         menuItem = rmi.findItem(repeatModeMenuItem);

         if (menuItem != null)
            {
            // check the selected item
            menuItem.setChecked( true );
            }
         }
      }

   return super.onPrepareOptionsMenu( menu );
   }

/**
 * Handles the toolbar actions. Any item left unhandled goes to the superclass, whose result is
 * returned.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item)
   {
   boolean handled = false;

   switch (item.getItemId())
      {
      // Only shows the no_current_track toast.
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      // Saves the list state, then starts a fresh expansion, which also shows the spinner.
      case R.id.refresh:
         savePlaybackState();
         expandPlaylist();
         getEventName();
         getActivityTitleForAnalytics();
         handled = true;
         break;
      case R.id.repeat_mode_all:
         if (playlist != null)
            {
            setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
            handled = true;
            }
         break;
      case R.id.repeat_mode_off:
         if (playlist != null)
            {
            setRepeatMode( Playlist.RepeatMode.OFF, null );
            handled = true;
            }
         break;
      case R.id.repeat_mode_single:
         if (playlist != null)
            {
            setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
            handled = true;
            }
         break;
      // The text source is chosen in order: the service's now-playing text plus a web item's URI,
      // then the activity playlist's current item, then the app name. Example: the service plays
      // "Song" from a web URL u, which gives the listening_to text for "Song", a space, then u.
      case R.id.share:
         {
         // Launch intent to share current audio item
         String shareText = "";

         if (audioService != null && audioService.hasTrack())
            {
            String streamText = audioService.getNowPlayingText();

            if ((streamText != null) && (streamText.length() > 0) && !streamText.equals(getString(R.string.no_track)))
               {
               shareText = getString(R.string.listening_to, streamText);
               }

            AudioItem audioItem = audioService.getCurrentItem();

            if (audioItem != null && audioItem.isWebUrl())
               {
               if (shareText.length() > 0)
                  {
                  shareText += " ";
                  }
               shareText += audioItem.uri;
               }
            }
         else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
            shareText = buildNowPlayingText(playlist.getCurrentItem());
            }

         // Nothing usable was found, so the listening_to text is built around the app name.
         if (shareText.length() == 0)
            {
            shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
            }

         Intent sendIntent = new Intent( Intent.ACTION_SEND );
         sendIntent.setType("text/plain");
         sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
         startActivity( sendIntent );
         }
         handled = true;
         break;
      // Both shuffle items leave handled false, so the superclass also receives them after the
      // mode is changed.
      case R.id.shuffle_mode_off:
         setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
         break;
      case R.id.shuffle_mode_on:
         setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
         break;
      case R.id.stop:
         if (audioService != null)
            {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         handled = true;
         break;
      default:
         break;
      }

   // true when this method or the superclass handled the item, false otherwise.
   if (!handled)
      {
      if (super.onOptionsItemSelected( item ))
         {
         return true;
         }
      else
         {
         return false;
         }
      }
   else
      {
      return true;
      }
   }

/**
 * Stores the first fully visible row (0 when none is fully visible), the playlist's player state
 * name and its current index in this activity's own preferences. commit writes synchronously, so
 * the values are on disk before onPause returns.
 */
private void savePlaybackState()
   {
   if (layoutManager != null)
      {
      // RecyclerView.NO_POSITION is stored as 0 so restoring scrolls to the top instead of an
      // invalid index.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (listIndex == RecyclerView.NO_POSITION)
         listIndex = 0;

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null)
         {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
            {
            editor.putInt("listIndex", listIndex);

            if (playlist != null)
               {
               editor.putString("playerState", playlist.playerState.name());
               editor.putInt( "currentTrack", playlist.getCurrentIndex() );
               }
            editor.commit();
            }
         }
      }
   }

/**
 * A named preferences file for shuffle and repeat, separate from the getPreferences file that
 * holds the list position.
 */
private SharedPreferences getPrefs()
   {
   return getSharedPreferences("com.bradador.bts.AudioActivity", Context.MODE_PRIVATE);
   }

/**
 * valueOf either returns a constant or throws for an unknown stored name; it never returns null,
 * so the playlist and service fallbacks are reached only when getPrefs returns null. With nothing
 * stored, OFF is the default.
 */
private Playlist.RepeatMode getRepeatMode()
   {
   SharedPreferences prefs = getPrefs();
   Playlist.RepeatMode repeatMode;
   if (prefs != null)
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
   else
      repeatMode = null;

   if (repeatMode == null)
      {
      if (playlist != null)
         return playlist.repeatMode;
      if (audioService != null)
         return audioService.getRepeatMode();
      repeatMode = Playlist.RepeatMode.OFF;
      }
   return repeatMode;
   }

/**
 * Same scheme as getRepeatMode under the PLAYLIST_MODE key, with SEQUENTIAL as the default.
 */
private Playlist.ShuffleMode getShuffleMode()
   {
   SharedPreferences prefs = getPrefs();
   Playlist.ShuffleMode shuffleMode;
   if (prefs != null)
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
   else
      shuffleMode = null;

   if (shuffleMode == null)
      {
      if (playlist != null)
         return playlist.shuffleMode;
      if (audioService != null)
         return audioService.getShuffleMode();
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
   return shuffleMode;
   }

/**
 * Both buttons share one listener, which tells them apart by the which argument; the cancel
 * listener covers back and touches outside the dialog.
 */
private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
   {
   new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

/**
 * SHUFFLE keeps the current drawable and only tints it active; the other modes reset the shuffle
 * drawable and tint it inactive.
 */
private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
   {
   ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
   if (button != null)
      {
      switch (shuffleMode)
         {
         case SEQUENTIAL:
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }

/**
 * The activity playlist and the service queue can be different objects, so each gets the mode and
 * is shuffled. The mode is then stored under PLAYLIST_MODE, and the icon and optional toast are
 * updated.
 */
private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
   {
   // notify current playlist
   // (could be different from audio service queue)
   if (playlist != null)
      {
      playlist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
         playlist.shuffle();
         }
      }

   // notify audio service playlist
   Playlist queue = null;
   if (audioService != null)
      {
      queue = audioService.getPlaylist();
      }

   // A queue whose order already matches the freshly shuffled activity playlist is not shuffled a
   // second time.
   if (queue != null)
      {
      queue.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
         if (playlist == null || !queue.hasSameOrder(playlist))
            {
            queue.shuffle();
            }
         }
      }

   // The menu items pass a null message and stay silent; the shuffle button passes a string and
   // shows a toast.
   updateShuffleIcon( shuffleMode );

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

   if (message != null)
      if (message.length() > 0)
         showToast(message);

   }

/**
 * ONE_TRACK has its own drawable; ALL_TRACKS and OFF share the repeat drawable and differ only in
 * tint.
 */
private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
   {
   ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
   if (button != null)
      {
      switch (repeatMode)
         {
         case OFF:
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            // The second setColorFilter replaces this one, so ALL_TRACKS ends up tinted
            // activeColor with SRC_IN.
            button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }

/**
 * The service receives the mode through its setter and the activity playlist through its field,
 * then the icon, the REPEAT_MODE preference and the optional toast follow.
 */
private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
   if (audioService != null)
      {
      audioService.setRepeatMode( repeatMode );
      }

   if (playlist != null)
      {
      playlist.repeatMode = repeatMode;
      }

   updateRepeatIcon( repeatMode );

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

   if (message != null)
      if (message.length() > 0)
         showToast(message);

   }

/**
 * Creates the adapter on first use, with this activity as click and context menu listener, or
 * hands it the new playlist. It then restores the saved scroll row and runs a pending auto-play.
 * Auto-play never interrupts a playing service or a service paused on this same playlist.
 */
private void updateListView()
   {
   if (recyclerView == null)
      return;

   if (recyclerView.getAdapter() == null)
      {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio510495));
      }
   else
      {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
         adapter.setPlaylist(playlist);
      }

   // listIndex comes from savePlaybackState; with nothing saved the list scrolls to row 0.
   SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

   if (prefs != null)
      {
      int listIndex = prefs.getInt("listIndex", 0);

      // restore list scroll position based on first item
      if (layoutManager != null)
         layoutManager.scrollToPosition( listIndex );
      }

   // Example: service paused on this playlist with AutoPlayTrack 2 plays nothing, but the index is
   // still cleared; service stopped plays track 2.
   if (playlist != null && audioService != null)
      {
      if (pendingAutoPlayTrack >= 0)
         {
         // are we current playlist?
         boolean synced = playlist.isSamePlaylist(audioService.getPlaylist());

         // don't interrupt if playing
         if (audioService.isStopped() || (audioService.isPaused() && !synced))
            {
            playTrack(pendingAutoPlayTrack);
            }

         pendingAutoPlayTrack = -1;
         }
      else
         {
         // Without a pending request there is nothing to do; autoPlayPending is already false
         // here.
         if (!autoPlayPending)
            return;

         // are we current playlist?
         boolean synced = playlist.isSamePlaylist(audioService.getPlaylist());

         // don't interrupt if playing
         if (audioService.isStopped() || (audioService.isPaused() && !synced))
            {
            playTrack( 0 );
            }
         }

      autoPlayPending = false;
      }

   }

/**
 * Sets the playlist's current index first, even if nothing plays. Only when the adapter has an
 * item at that index and the service exists does it hand over the playlist and send the play
 * intent with TRACK_INDEX. When not bound yet it binds with that intent and returns, leaving the
 * redraw to onServiceConnected.
 */
private void playTrack(int index)
   {
   if (playlist != null)
      playlist.setCurrentIndex(index);

   PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
   // The adapter item is cast to AudioItem; a null adapter or null item means no playback.
   if ( (adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null )
      {
      audioService.setPlaylist( playlist );
      audioService.startPosition = 0;
      audioService.setAutoResume(false);

      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.bradador.bts.extra.TRACK_INDEX", index);
      startService( playIntent );

      // Forces the next title update to look the view up again.
      trackTitleView = null;

      // serviceBindRequested is set before binding so onStop unbinds even if the connection never
      // arrives.
      if (!serviceBound)
         {
         serviceBindRequested = true;
         bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
         return;
         }

      refreshPlaybackUi();
      }
   }

/**
 * Negative indexes are ignored; any other index plays through playTrack.
 */
@Override
public final void onItemClick(int index)
   {
   if (index < 0)
      return;

   playTrack(index);
   getEventName();
   getActivityTitleForAnalytics();
   }

/**
 * Each entry's group id encodes the action and its item id encodes the track index, which
 * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Example: a
 * long-press on row 5 adds ringtone as group 1, item 5.
 */
@Override
public final void onCreateItemContextMenu(ContextMenu menu, int index)
   {
   if (playlist != null && playlist.isValidIndex(index))
      {
      AudioItem audioItem = playlist.getItem(index);
      if (audioItem != null)
         {
         menu.setHeaderTitle(audioItem.title);
         menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         }
      else
         {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

      // The ringtone entry is added only on devices with telephony.
      if (ringtoneMenuEnabled && hasTelephony())
         menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

      if (notificationMenuEnabled)
         menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

      if (alarmMenuEnabled)
         menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

      if (shareMenuEnabled)
         menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
   }

/**
 * Decodes the group id as the action and the item id as the track index set by
 * onCreateItemContextMenu. Every known group returns true, even when its checks skip the action;
 * unknown groups go to the superclass.
 */
@Override
public boolean onContextItemSelected(MenuItem item)
   {
   int itemId = item.getItemId();

   // An item id of -1 carries no track index, so it goes straight to the superclass.
   if (itemId == -1)
      return super.onContextItemSelected(item);

   int groupId = item.getGroupId();

   // Group 6 stores the item and shows progress dialog 3; onPrepareDialog case 3 then starts the
   // lookup.
   if (groupId == 6)
      {
      // track info
      if (playlist != null)
         {
         AudioItem audioItem = playlist.getItem(itemId);
         if (audioItem != null)
            {
            audioItem.type.isLiveStream();
            pendingInfoItem = audioItem;
            showDialog(3);
            }
         }
      return true;
      }

   switch (groupId)
      {
      // Groups 1 to 3 share one flow: without write-settings permission the user is asked first
      // and the flow resumes in onActivityResult; otherwise the storage permission check and
      // setRingtoneFromItem follow.
      case 1:
         if (ringtoneMenuEnabled)
            {
            if (canWriteSettings())
               checkPermissionThenSet(1, itemId);
            else
               requestWriteSettings(1, itemId);
            return true;
            }
         break;
      case 2:
         if (notificationMenuEnabled)
            {
            if (canWriteSettings())
               checkPermissionThenSet(2, itemId);
            else
               requestWriteSettings(2, itemId);
            return true;
            }
         break;
      case 3:
         if (alarmMenuEnabled)
            {
            if (canWriteSettings())
               checkPermissionThenSet(3, itemId);
            else
               requestWriteSettings(3, itemId);
            return true;
            }
         break;
      // Shares one track's text. A missing playlist or item shows an error toast and the method
      // still returns true at its end.
      case 4:
         if (shareMenuEnabled)
            {
            Intent sendIntent = null;
            if (playlist != null)
               {
               AudioItem audioItem = playlist.getItem(itemId);
               if (audioItem != null)
                  {
                  String nowPlaying = buildNowPlayingText(audioItem);
                  // An empty result from buildNowPlayingText falls back to the listening_to text
                  // with the app name.
                  String shareText = nowPlaying.length() == 0
                          ? getString(R.string.listening_to, AppUtils.getAppName(this, themeColor)) : nowPlaying;
                  sendIntent = new Intent(Intent.ACTION_SEND);
                  sendIntent.setType("text/plain");
                  sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

            if (sendIntent != null)
               {
               startActivity(sendIntent);
               return true;
               }
            }
         break;
      // Downloads a cacheable, non-live track and plays it afterwards. The play intent carries the
      // track index, playlist id, manager prefix, title, and a nested PendingIntent that reloads
      // the playlist JSON, so the service can rebuild the queue.
      case 11:
         // download, then play
         if (playlist != null)
            {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
               {
               // IdGenerator supplies a new request code for each PendingIntent, because
               // PendingIntents with equal request codes and matching intents are treated as one
               // and their extras are not compared.
               int requestCode = IdGenerator.next();
               Playlist current = playlist;
               String title = audioItem.title;
               Intent playIntent = new Intent("com.bradador.bts.audio.action.PLAY", null, this, AudioService.class);
               playIntent.putExtra("com.bradador.bts.extra.TRACK_INDEX", itemId);
               playIntent.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
               if (current != null)
                  playIntent.putExtra("com.bradador.bts.extra.PLAYLIST_ID", current.id);
               playIntent.putExtra("com.bradador.bts.extra.PLAYLIST_MANAGER_PREFIX", Audio510495_PlaylistManager.getActionPrefix());
               if (title != null && !title.isEmpty())
                  playIntent.putExtra("com.bradador.bts.extra.TITLE", title);

               // This load intent names the same JSON file that savePlaylist writes.
               Intent loadIntent = Audio510495_PlaylistManager.createLoadIntent(this, "Audio510495_playlist.json");
               playIntent.putExtra("com.bradador.bts.extra.PLAYLIST_LOAD_INTENT",
                       PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

               PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
               if (playPendingIntent == null)
                  {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
                  }

               if (audioCacheService != null)
                  {
                  audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                  }
               else
                  {
                  Intent downloadIntent = new Intent("com.bradador.bts.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.bradador.bts.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.bradador.bts.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.bradador.bts.extra.AUTOPLAY_INTENT", playPendingIntent);
                  startService(downloadIntent);
                  }
               getEventName();
               getActivityTitleForAnalytics();
               }
            }
         break;
      // Downloads without autoplay, directly when the cache service is bound and by a DOWNLOAD
      // intent otherwise.
      case 12:
         // download
         if (playlist != null)
            {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
               {
               if (audioCacheService != null)
                  {
                  audioCacheService.downloadFile(audioItem.uri);
                  return true;
                  }
               Intent downloadIntent = new Intent("com.bradador.bts.AudioCache.action.DOWNLOAD", null,
                       getApplicationContext(), AudioCacheService.class);
               downloadIntent.putExtra("com.bradador.bts.extra.FROM_URI", audioItem.uri);
               downloadIntent.putExtra("com.bradador.bts.extra.AUTOPLAY", false);
               startService(downloadIntent);
               return true;
               }
            }
         break;
      // Cancelling works only through the bound cache service; unbound, it falls to break and
      // still returns true.
      case 13:
         // cancel download
         if (playlist != null && audioCacheService != null)
            {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null)
               {
               audioCacheService.cancelDownload(audioItem.uri);
               return true;
               }
            }
         break;
      // Both groups simply play the track.
      case 14:
      case 15:
         playTrack(itemId);
         getEventName();
         getActivityTitleForAnalytics();
         break;
      // Pause is sent only when this track is the service's current item on this same playlist, so
      // another playlist's playback is never paused from here.
      case 16:
         if (audioService != null && playlist != null
                 && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            return true;
            }
         break;
      // Same guard as pause, but sends the stop action.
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
      // Rewinds to the start. For the service's current track on this playlist it seeks the player
      // to 0 and clears the stored cache progress; for any other track only the cache progress is
      // cleared, which requires the cache service. The list is redrawn when something changed.
      case 18:
         // rewind to the start
         if (audioService != null && playlist != null)
            {
            boolean changed = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
               {
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
               audioService.seekTo(0);
               if (audioCacheService != null)
                  audioCacheService.setProgress2(playlist.getUri(itemId), 0);
               changed = true;
               }
            else if (audioCacheService != null)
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
      // Deletes the cached file directly when bound, or through a DELETE intent to
      // AudioCacheService otherwise.
      case 19:
         // delete cached file
         if (playlist != null)
            {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null)
               {
               if (audioCacheService != null)
                  {
                  audioCacheService.deleteItem(audioItem.uri);
                  return true;
                  }
               Intent deleteIntent = new Intent("com.bradador.bts.AudioCache.action.DELETE", null,
                       getApplicationContext(), AudioCacheService.class);
               deleteIntent.putExtra("com.bradador.bts.extra.FROM_URI", audioItem.uri);
               startService(deleteIntent);
               return true;
               }
            }
         break;
      default:
         return super.onContextItemSelected(item);
      }

   // Reached by every known group that falls to break, whether or not its action ran.
   return true;
   }

/**
 * Routes button clicks by view id to service intents or local playlist changes.
 */
@Override
public void onClick( View view )
   {
   if (view == null)
      {
      return;
      }

   int id = view.getId();

   if (id == R.id.play)
      {
      if (audioService != null)
         {
         audioService.setPlaylist( playlist );
         audioService.startPosition = 0;

         Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         // With no playlist the play intent carries index 0.
         int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
         playIntent.putExtra("com.bradador.bts.extra.TRACK_INDEX", trackIndex);
         playIntent.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
         startService( playIntent );

         getEventName();
         getActivityTitleForAnalytics();
         }
      }
   else if (id == R.id.pause)
      {
      if (audioService != null)
         {
         Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
         startService( pauseIntent );
         }
      }
   else if (id == R.id.stop)
      {
      if (audioService != null)
         {
         Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass() );
         startService(stopIntent);
         }
      }
   else if (id == R.id.prev)
      {
      // This check also guarantees audioService is non-null before it is used below.
      if (isPlayingThisPlaylist())
         {
         Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass() );
         startService(prevIntent);
         }
      else if (playlist != null)
         {
         playlist.previous();

         RecyclerView.Adapter adapter = recyclerView.getAdapter();

         if (adapter != null)
            adapter.notifyDataSetChanged();
         }
      else
         {
         Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
   else if (id == R.id.next)
      {
      if (isPlayingThisPlaylist())
         {
         Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass() );
         startService(nextIntent);
         }
      else if (playlist != null)
         {
         playlist.next( Playlist.AdvanceReason.MANUAL );

         RecyclerView.Adapter adapter = recyclerView.getAdapter();

         if (adapter != null)
            adapter.notifyDataSetChanged();
         }
      else
         {
         Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
   else if (id == R.id.indicator_shuffle)
      {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
         {
         setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on) );
         }
      else
         {
         setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off) );
         }
      }
   else if (id == R.id.indicator_repeat)
      {
      Playlist.RepeatMode repeatMode = getRepeatMode();

      switch (repeatMode)
         {
         case OFF:
            setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song) );
            break;
         case ONE_TRACK:
            setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs) );
            break;
         case ALL_TRACKS:
            setRepeatMode( Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off) );
            break;
         default:
            break;
         }
      }
   }

@Override
protected void setContentView()
   {
   setContentView( R.layout.audio_main );
   }

/**
 * Dialogs are created once per id and kept until removeDialog; onPrepareDialog fills them each
 * time they are shown.
 */
@Override
protected Dialog onCreateDialog(int which)
   {
   switch (which)
      {
      // trackInfoView is kept in a field because onPrepareDialog and onSaveInstanceState find the
      // child views through it; both OK and cancel clear showingTrackInfo so a recreation does not
      // reopen the dialog.
      case 2:
         {
         trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

         return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
            @Override
            public final void onClick(DialogInterface dialog, int which)
               {
               showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
            @Override
            public final void onCancel(DialogInterface dialog)
               {
               showingTrackInfo = false;
               }
            }).create();
         }
      // Cancelling stops the running lookup, clears the pending item and removes the dialog so the
      // next use builds a fresh one; with no task running, cancel only closes it.
      case 3:
         {
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
            @Override
            public final void onCancel( DialogInterface dialog )
               {
               if (infoTask != null)
                  {
                  infoTask.cancel(true);
                  infoTask = null;
                  pendingInfoItem = null;

                  removeDialog(3);
                  }
               }
            });
         return progressDialog;
         }
      default:
         return super.onCreateDialog(which);
      }
   }

/**
 * Removes the spinner action view when the item exists and always clears refreshPending.
 */
private void hideRefreshMenuItem()
   {
   if (refreshMenuItem != null)
      {
      MenuItemCompat.setActionView( refreshMenuItem, (View) null );
      }
   refreshPending = false;
   }

/**
 * With the menu item available the spinner shows at once; otherwise refreshPending makes
 * onCreateOptionsMenu show it later.
 */
private void showRefreshMenuItem()
   {
   if (refreshMenuItem != null)
      {
      MenuItemCompat.setActionView( refreshMenuItem, R.layout.actionbar_indeterminate_progress );
      refreshPending = false;
      }
   else
      {
      refreshPending = true;
      }
   }

// Takes over the service's position and state when the service plays the same playlist
private void syncWithServicePlaylist(Playlist loaded)
   {
   // Nothing happens without a service or a loaded playlist; with a service that has no playlist,
   // the loaded one is still handed over below.
   if (audioService != null && loaded != null)
      {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
         {
         Playlist.prepare();

         // The index is copied only when the service object is not the activity's current one but
         // is the same playlist; a different playlist returns early without touching the service.
         if (!servicePlaylist.isIdentical( playlist ))
            {
            if (!servicePlaylist.isSamePlaylist( loaded ))
               return;

            int servicePosition = servicePlaylist.getCurrentIndex();
            // The service's own index is trusted only when it points at the service's current
            // item. Otherwise the item is found in the loaded playlist, first with indexOf and
            // then by URI. Example: index 3 holds another item while the current one is now at 5,
            // so 5 is used.
            if ( servicePosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem()) )
               {
               // use current track to get index
               AudioItem audioItem = audioService.getCurrentItem();

               if (audioItem != null)
                  {
                  servicePosition = loaded.indexOf( audioItem );

                  if (servicePosition == -1)
                     {
                     servicePosition = loaded.indexOfUri( audioItem.uri );
                     }
                  }
               else
                  {
                  servicePosition = -1;
                  }
               }

            // An index of -1, or one out of range, leaves the loaded playlist's current index
            // unchanged.
            if ( loaded.isValidIndex( servicePosition ) )
               loaded.setCurrentIndex( servicePosition );
            }

         // copy state
         loaded.playerState = audioService.getState();
         }

      // The service always ends up with the loaded playlist here, with startPosition reset.
      audioService.setPlaylist( loaded );
      audioService.startPosition = 0;
      }
   }

/**
 * Handles the playlist manager's results. LOADED and EXPANDED install the manager's current
 * playlist with the stored modes, sync it with the service and redraw. NOT_LOADED starts an
 * expansion. An ERROR with ERROR_EXPANDING hides the spinner.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver
   {
   @Override
   public void onReceive(Context context, Intent intent)
      {
      String action = intent.getAction();

      if ("com.bradador.bts.Audio510495.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
         // synced is computed before the playlist is replaced, against the old one. Example: no
         // service gives false; a service with no playlist gives true; a service on another
         // playlist gives false.
         boolean synced = true;
         if ( audioService == null || ( audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) ) )
            synced = false;

         Playlist.RepeatMode repeatMode = getRepeatMode();

         Playlist.ShuffleMode shuffleMode = getShuffleMode();

         // The manager hands the playlist over through a static holder, not through the intent.
         Playlist loaded = Audio510495_PlaylistManager.getCurrentPlaylist();

         if (loaded != null)
            {
            playlist = loaded;

            playlist.repeatMode = repeatMode;

            playlist.shuffleMode = shuffleMode;

            syncWithServicePlaylist( playlist );

            updateListView();

            updateModeIcons();

            // save in case went away
            savePlaylist();

            // set audio service's playlist to the loaded one only if synced
            if (synced)
               {
               // Reached only when the service was already on this playlist or had none.
               audioService.setPlaylist( playlist );
               audioService.startPosition = 0;
               }

            // Redraws after the service has the new playlist, so isPlayingThisPlaylist sees the
            // replaced object.
            refreshPlaybackUi();

            if ( (audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlayerState.Paused) )
               startTitleBlink();
            }
         }
      else if ("com.bradador.bts.Audio510495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
         // No saved file could be used, so the playlist is expanded from the resource arrays.
         expandPlaylist();
         }
      else if ("com.bradador.bts.Audio510495.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
         // Same handling as PLAYLIST_LOADED, except that nothing is saved and the playback
         // controls are not redrawn; the manager was told to save after expanding.
         boolean synced = true;
         if ( audioService == null || ( audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) ) )
            synced = false;

         Playlist.RepeatMode repeatMode = getRepeatMode();

         Playlist.ShuffleMode shuffleMode = getShuffleMode();

         Playlist loaded = Audio510495_PlaylistManager.getCurrentPlaylist();

         if (loaded != null)
            {
            playlist = loaded;

            playlist.repeatMode = repeatMode;

            playlist.shuffleMode = shuffleMode;

            syncWithServicePlaylist( playlist );

            updateListView();

            updateModeIcons();

            // set audio service's playlist to the loaded one only if synced
            if (synced)
               {
               audioService.setPlaylist( playlist );
               audioService.startPosition = 0;
               }
            }

         // The spinner is hidden even when the manager returns no playlist.
         hideRefreshMenuItem();
         }
      else if (!"com.bradador.bts.Audio510495.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.bradador.bts.Audio510495.PlaylistManager.broadcast.ERROR".equals(action))
         {
         // PLAYLIST_SAVED matches no branch. For ERROR, valueOf throws on an unknown status name;
         // only ERROR_EXPANDING changes the UI.
         String playlistStatusStr = intent.getStringExtra("com.bradador.bts.PlaylistManager.extra.STATUS");

         if (playlistStatusStr != null)
            {
            PlaylistStatus status = PlaylistStatus.valueOf( playlistStatusStr );

            switch (status)
               {
               case ERROR_SAVING:
               case ERROR_LOADING:
                  break;
               case ERROR_EXPANDING:
                  hideRefreshMenuItem();
                  break;
               default:
                  break;
               }
            }
         }
      }
   }

/**
 * Saves the activity playlist to the JSON file through the manager service.
 */
private void savePlaylist()
   {
   Intent intent = new Intent("com.bradador.bts.Audio510495.PlaylistManager.action.SAVE", null, this, Audio510495_PlaylistManager.class);
   intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", "Audio510495_playlist.json");
   // The intent carries only the file name, so the playlist to save is handed over through the
   // static holder before the service starts.
   Audio510495_PlaylistManager.setCurrentPlaylist( playlist );
   this.startService(intent);
   }

/**
 * Seeds the manager with a playlist built from the expander settings and asks it to expand the
 * track resource arrays into the JSON file. The result comes back as PLAYLIST_EXPANDED or ERROR.
 */
private void expandPlaylist()
   {
   Intent intent = new Intent("com.bradador.bts.Audio510495.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio510495_PlaylistManager.class);
   Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
   expander.path = "Audio510495/playlist_949517_798737_510495";
   // Modes come from preferences, so the expanded playlist keeps the user's shuffle and repeat
   // choices.
   expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
   expander.shuffleMode = getShuffleMode();
   expander.repeatMode = getRepeatMode();
   expander.ownerClassName = getClass().getName();
   Audio510495_PlaylistManager.setCurrentPlaylist(expander.build());
   intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILES_RES_ID", R.array.Audio510495_track_files);
   intent.putExtra("com.bradador.bts.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio510495_track_titles);
   intent.putExtra("com.bradador.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio510495_track_descriptions);
   intent.putExtra("com.bradador.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio510495_track_types);
   intent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", "Audio510495_playlist.json");

   // The manager writes the file right after expanding, and onRestart can then reload it when the
   // status reads SAVED.
   intent.putExtra("com.bradador.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
   this.startService(intent);

   // Expansion runs in the background, so the spinner shows until PLAYLIST_EXPANDED or an ERROR
   // with ERROR_EXPANDING hides it.
   showRefreshMenuItem();
   }

/**
 * Zeroes the bar and the current time, looking the seek bar up again if onStop dropped it.
 */
private void resetProgress()
   {
   if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);

   if (seekBar != null)
      seekBar.setProgress(0);

   setCurrentTimeText("0:00");
   }

/**
 * Looks the seek bar up on every call. When the service plays this playlist it enables the bar,
 * loads duration and position, attaches the seek listener and updates the buttons. Otherwise it
 * greys everything out with the no_track title. Without a seek bar in the layout nothing changes.
 */
private void refreshPlaybackUi()
   {
   seekBar = (SeekBar) findViewById(R.id.seekbar);

   if (seekBar != null)
      {
      // The audioService check is repeated inside isPlayingThisPlaylist, which also requires a
      // matching playlist.
      if ( (audioService != null) && (isPlayingThisPlaylist()) )
         {
         seekBar.setEnabled(true);

         if (audioService.hasTrack())
            {
            seekBar.setMax(audioService.getDuration());

            // The service title is shown only when there is no title view yet, no title, or the
            // placeholder, so a title set by a broadcast is not overwritten.
            if ( (trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)) ) )
               setTrackTitle(audioService.getNowPlayingText());

            int currentPos = audioService.getCurrentPosition();

            String part1;

            if (currentPos != -1)
               {
               seekBar.setProgress( currentPos );

               part1 = TimeFormatter.format(currentPos);
               }
            else
               {
               seekBar.setProgress(0);

               part1 = "0:00";
               }

            setCurrentTimeText(part1);

            int duration = audioService.getDuration();
            // A duration of -1 means unknown and is shown as "0:00".
            setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

            if (audioService.isPlaying())
               {
               // post delayed update
               seekBar.postDelayed(seekBarUpdater, 1000L);
               }
            }
         else
            {
            seekBar.setProgress(0);
            }

         // A new listener replaces the previous one on every refresh.
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser)
               {
               // Only drags by the user seek. The time text follows the drag even when this
               // playlist is no longer playing, but the service is not moved then.
               if ( (fromUser) && (audioService != null) )
                  {
                  if (isPlayingThisPlaylist())
                     {
                     audioService.seekTo( progress );
                     }

                  setCurrentTimeText( TimeFormatter.format(progress) );
                  }
               }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar)
               {

               }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar)
               {

               }});

         // update the play button
         updatePlayPauseButtons( audioService.isPlaying() );
         return;
         }

      // make seekbar look disabled
      seekBar.setEnabled(false);
      // The disabled look: empty bar, play button, zero times, no_track title, no blink, and a
      // redrawn list.
      seekBar.setProgress(0);
      updatePlayPauseButtons( false );
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");

      setTrackTitle( getString(R.string.no_track) );
      resetTitleBlink();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
         adapter.notifyDataSetChanged();
      }
   }

/**
 * Maps the three RingtoneManager types to their labels for toasts; any other value throws
 * IllegalArgumentException, and only these three are passed in this class.
 */
private String getTypeLabel(int type)
   {
   String typeLabel;

   switch (type)
      {
      case RingtoneManager.TYPE_RINGTONE:
         typeLabel = getString( R.string.ringtone );
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         typeLabel = getString( R.string.notification_sound );
         break;
      case RingtoneManager.TYPE_ALARM:
         typeLabel = getString( R.string.alarm_sound );
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      }
   return typeLabel;
   }

/**
 * true when there is no TelephonyManager or the phone type is not PHONE_TYPE_NONE; a device
 * without a phone radio reports NONE and gets false, which hides the ringtone entry.
 */
private boolean hasTelephony()
   {
   TelephonyManager systemService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
   return systemService == null || systemService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

/**
 * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". Album "B" alone gives
 * "Song (B)". A web item adds a space and its uri. With no title the uri is used. A non-empty
 * result is wrapped in the listening_to string; otherwise an empty string is returned.
 */
private String buildNowPlayingText(AudioItem item)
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
               details += artist;
               if (hasAlbum)
                  details += ", " + album;
               if (hasYear)
                  details += ", " + year;
               }
            else if (!hasAlbum)
               {
               if (hasYear)
                  details += year;
               }
            else
               {
               details += album;
               if (hasYear)
                  details += ", " + year;
               }
            title = details + ")";
            }

         text = item.isWebUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         }
      else
         {
         String uri = item.uri;
         if (uri != null && uri.length() > 0)
            text = item.uri;
         }
      }
   return text.length() > 0 ? getString(R.string.listening_to, text) : "";
   }

/**
 * A quick existence check of the cached file path; false when the cache service is unbound or the
 * name is null or empty. The cache task calls it on its background thread.
 */
private boolean isCachedFilePresent(String fileName)
   {
   return audioCacheService != null && fileName != null && fileName.length() > 0
           && new File(audioCacheService.getFilePath(fileName)).exists();
   }

/**
 * Stores the pending action, then makes sure write-external-storage is granted. Without it, it
 * either shows the rationale dialog or requests the permission directly, and
 * onRequestPermissionsResult continues with the stored track. With it, the sound is set now and
 * the pending state is cleared.
 */
private void checkPermissionThenSet(int requestCode, int trackIndex)
   {
   permissionRequestCode = requestCode;
   permissionTrackIndex = trackIndex;

   // The menu action code 1 to 3 doubles as the permission request code, which is what
   // onRequestPermissionsResult switches on.
   if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
      {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
         {
         showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
            {
            @Override
            public final void onClick(DialogInterface dialog, int which)
               {
               if (which == DialogInterface.BUTTON_POSITIVE)
                  {
                  // The listener reads the field, which still holds requestCode while the dialog
                  // is open.
                  ActivityCompat.requestPermissions(Audio510495.this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
                  return;
                  }
               permissionRequestCode = -1;
               permissionTrackIndex = -1;
               }
            }, new DialogInterface.OnCancelListener()
            {
            @Override
            public final void onCancel(DialogInterface dialog)
               {
               permissionRequestCode = -1;
               permissionTrackIndex = -1;
               }
            });
         return;
         }
      // No rationale is needed, so the system permission dialog opens at once and the pending
      // fields stay set for the result.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
      }

   // Codes 1, 2 and 3 map to ringtone, notification and alarm.
   switch (requestCode)
      {
      case 1:
         setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
         break;
      case 2:
         setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
         break;
      case 3:
         setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
         break;
      default:
         break;
      }

   permissionRequestCode = -1;
   permissionTrackIndex = -1;
   }

/**
 * Stores the pending action and asks the user to open the system write-settings screen. OK starts
 * it for a result that arrives in onActivityResult; cancel or any other button clears the pending
 * action.
 */
private void requestWriteSettings(int requestCode, int trackIndex)
   {
   permissionRequestCode = requestCode;
   permissionTrackIndex = trackIndex;

   showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
      {
      @Override
      public final void onClick(DialogInterface dialog, int which)
         {
         if (which == DialogInterface.BUTTON_POSITIVE)
            {
            // The screen is opened for this app's package, and its result comes back under request
            // code 50.
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.bradador.bts"));
            startActivityForResult(intent, REQUEST_GENERAL_WRITE_SETTINGS);
            return;
            }
         permissionRequestCode = -1;
         permissionTrackIndex = -1;
         }
      }, new DialogInterface.OnCancelListener()
      {
      @Override
      public final void onCancel(DialogInterface dialog)
         {
         permissionRequestCode = -1;
         permissionTrackIndex = -1;
         }
      });
   }

/**
 * Checks in order: storage mounted, a playlist, an item at a valid index, not a live stream, and
 * telephony for the ringtone type. Each failure shows its own toast. If all pass, the item, its
 * folder and the type go to SetRingtoneService, which reports back by broadcast.
 */
private void setRingtoneFromItem(int index, int ringtoneType)
   {
   String sdCardState = Environment.getExternalStorageState();

   if (!Environment.MEDIA_MOUNTED.equals(sdCardState))
      {
      Toast.makeText( this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType) ), Toast.LENGTH_LONG ).show();
      return;
      }

   if (playlist == null )
      {
      Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
      return;
      }

   AudioItem audioItem = null;

   if (playlist.isValidIndex( index ))
      {
      audioItem = playlist.getItem( index );
      }

   if (audioItem == null)
      {
      Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
      return;
      }

   // a live stream can't be used as a ringtone
   if (audioItem.type.isLiveStream())
      {
      Toast.makeText( this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType) ), Toast.LENGTH_LONG ).show();
      return;
      }

   // Notification and alarm sounds are still allowed on devices without telephony.
   if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
      {
      Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
      return;
      }

   // The folder is sent along so the service can locate asset tracks the same way the info lookup
   // builds its path.
   Intent intent = new Intent(this, SetRingtoneService.class );
   intent.putExtra("com.bradador.bts.SetRingtoneService.AUDIO_ITEM", audioItem);
   intent.putExtra("com.bradador.bts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
   intent.putExtra("com.bradador.bts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

   startService( intent );
   }

/**
 * statusText is updated even when the title view cannot be found, since other code compares it
 * with the no_track string.
 */
private void setTrackTitle(String title)
   {
   statusText = title;

   if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);

   if (trackTitleView != null)
      trackTitleView.setText(title);
   }

/**
 * The view is looked up on first use and then cached; setTotalTimeText below works the same way.
 */
private void setCurrentTimeText(String text)
   {
   if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);

   if (currentTimeView != null)
      currentTimeView.setText(text);
   }

private void setTotalTimeText(String text)
   {
   if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);

   if (totalTimeView != null)
      totalTimeView.setText(text);
   }

/**
 * The playing look is shown only when asked for and the service plays this playlist; exactly one
 * of play and pause ends up visible.
 */
private void updatePlayPauseButtons(boolean bPlaying)
   {
   // Example: a service playing another playlist gives false, so play stays visible here.
   boolean isPlaying = bPlaying && isPlayingThisPlaylist();

   if (playButton == null)
      {
      playButton = (ImageButton) findViewById(R.id.play);
      }

   if (playButton != null)
      {
      if (isPlaying)
         {
         playButton.setVisibility( View.GONE );
         }
      else
         {
         playButton.setVisibility( View.VISIBLE );
         }
      }

   if (pauseButton == null)
      {
      pauseButton = (ImageButton) findViewById(R.id.pause);
      }

   if (pauseButton != null)
      {
      if (isPlaying)
         {
         pauseButton.setVisibility( View.VISIBLE );
         }
      else
         {
         pauseButton.setVisibility( View.GONE );
         }
      }
   }

/**
 * Empty or null text shows nothing; otherwise the shared toast gets the new text and is shown
 * again.
 */
private void showToast(String text)
   {
   if (text != null && text.length() > 0)
      {
      // Created once with empty text and reused by every later call.
      if (toast == null)
         toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
         {
         toast.setText(text);
         toast.show();
         }
      }
   }

/**
 * -1 means derive the active colour from the toolbar theme's text colour; any other value becomes
 * the active colour directly. The inactive colour is the theme's secondary text colour based on
 * it, and both tint the controls. Without a toolbar theme, activeColor keeps its previous value.
 */
private void applyThemeColors(int backgroundColor)
   {
   if (backgroundColor == -1)
      {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      if (themeId != 0)
         {
         backgroundColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext(this, themeId) );

         activeColor = backgroundColor;
         }
      }
   else
      {
      activeColor = backgroundColor;
      }

   // inactiveColor equals activeColor when no toolbar theme resolves.
   inactiveColor = activeColor;

   int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

   if (themeId != 0)
      {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
      }

   PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;

   ImageView iv = (ImageView) findViewById(R.id.play);

   if (iv != null)
      iv.setColorFilter(activeColor, mode);

   iv = (ImageView) findViewById(R.id.pause);

   if (iv != null)
      iv.setColorFilter( activeColor, mode );

   TextView textView = (TextView) findViewById(R.id.track_title);
   if (textView != null)
      {
      textView.setTextColor(activeColor);
      }
   textView = (TextView) findViewById(R.id.time_current);
   if (textView != null)
      {
      textView.setTextColor(activeColor);
      }

   iv = (ImageView) findViewById(R.id.prev);
   if (iv != null)
      iv.setColorFilter(activeColor, mode);

   iv = (ImageView) findViewById(R.id.next);
   if (iv != null)
      iv.setColorFilter(activeColor, mode);

   // Shuffle and repeat start inactive; updateModeIcons re-tints them for the stored modes once
   // the service connects.
   iv = (ImageView) findViewById(R.id.indicator_shuffle);
   if (iv != null)
      {
      iv.setColorFilter( inactiveColor, mode );
      }

   iv = (ImageView) findViewById(R.id.indicator_repeat);
   if (iv != null)
      {
      iv.setColorFilter( inactiveColor, mode );
      }

   textView = (TextView) findViewById(R.id.time_total);
   if (textView != null)
      {
      textView.setTextColor(activeColor);
      }
   }

/**
 * The analytics title is the activity's title string resource.
 */
@Override
protected String getActivityTitleForAnalytics()
   {
   return getString(R.string.Audio510495_activity_title);
   }

/**
 * Handles the answer to the storage permission request. Codes 1 to 3 continue setting the sound
 * for the stored track when the first result is granted; an empty result array from a cancelled
 * request counts as denied. Other codes go to the superclass.
 */
@Override
public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
   switch (requestCode)
      {
      case 1:
         // If request is cancelled, the result arrays are empty.
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
            setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
         break;

      case 2:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
            setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
         break;

      case 3:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
            setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
         break;

      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }

   // The pending action is cleared after every result, granted or not, so a later request starts
   // clean.
   permissionRequestCode = -1;
   permissionTrackIndex = -1;
   }

/**
 * A foreground colour other than -1 becomes the controls bar's background. The background value
 * then goes to applyThemeColors, where -1 falls back to the toolbar theme's text colour.
 */
@Override
protected void onToolbarSwatchReady(int foreground, int background)
   {
   if (foreground != -1)
      {
      toolbarColor = foreground;

      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
         layout.setBackgroundColor( toolbarColor );
      }

   // Re-tints the buttons and texts to contrast with the new bar colour.
   applyThemeColors( background );
   }

@Override
protected void onUserLeaveHint()
   {
   }

// Reconciles the cache state of every playlist item with the files and the player
final class PlaylistCacheTask extends AsyncTask
   {
   /**
    * Returns a Boolean saying whether any cache state changed; onPostExecute redraws the list only
    * when it is true.
    */
   @Override
   protected final Object doInBackground(Object[] params)
      {
      Playlist current = playlist;
      boolean changed = false;

      if (current != null && audioCacheService != null)
         {
         // Both settings are read once per run, so a change during the run takes effect on the
         // next one.
         boolean storageAvailable = CacheSettings.isStorageAvailable();
         boolean downloadAllowed = CacheSettings.isDownloadAllowed();

         // With the service: per track, the cached flag is checked against the file on disk,
         // queued downloads start when allowed, stale PLAYING or STREAMING marks become STOPPED,
         // and the service's current track gets its live state.
         if (audioService != null)
            {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // When the service is on another playlist, matching against an empty item makes
            // isCurrentItem false for every track.
            AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
            int count = playlist.size();

            for (int index = 0; index < count && !isCancelled(); index++)
               {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null)
                  {
                  String uri = audioItem.uri;
                  // isCurrentItem is computed once per track, before any status update below.
                  boolean isCurrentItem = audioItem.matches(currentItem);

                  if (audioCacheService.hasItem(uri))
                     {
                     CacheItem cacheItem = audioCacheService.getItem(uri);
                     // A track flagged cached whose file is gone, or whose storage is unavailable,
                     // loses the flag.
                     if (cacheItem.cached)
                        {
                        if (!(storageAvailable && isCachedFilePresent(cacheItem.fileName)))
                           {
                           audioCacheService.setItemFlag(uri, false);
                           changed = true;
                           }
                        }
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                        // A DOWNLOADED track not yet flagged gets the flag when its file exists;
                        // otherwise it goes back to NONE.
                        if (storageAvailable && isCachedFilePresent(cacheItem.fileName))
                           audioCacheService.setItemFlag(uri, true);
                        else
                           audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        changed = true;
                        }

                     // status comes from the CacheItem fetched before the updates above for this
                     // track.
                     CacheItem.CacheState status = cacheItem.state;
                     if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
                        {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                           audioCacheService.downloadFile(audioItem.uri);
                        }
                     else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                             && (!isCurrentPlaylist || !isCurrentItem))
                        {
                        // Only the service's current track on its current playlist may keep a
                        // PLAYING or STREAMING mark.
                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                        changed = true;
                        }
                     }

                  // The current track gets STREAMING or PLAYING while the service plays, and
                  // PAUSED while it is paused; when it is neither, the track is skipped and
                  // nothing is recorded.
                  if (isCurrentPlaylist && isCurrentItem)
                     {
                     CacheItem.CacheState playStatus;
                     if (audioService.isPlaying())
                        {
                        playStatus = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                        }
                     else
                        {
                        // Neither playing nor paused, such as stopped or preparing, leaves the
                        // stored status as it is.
                        if (!audioService.isPaused())
                           continue;
                        playStatus = CacheItem.CacheState.PAUSED;
                        }
                     audioCacheService.setItemStatus(uri, playStatus);
                     changed = true;
                     }
                  }
               }
            }
         else
            {
            // Without the service only the cached flag and the DOWNLOADED state are checked; play
            // states are left alone.
            int count = playlist.size();

            for (int index = 0; index < count && !isCancelled(); index++)
               {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null)
                  {
                  String uri = audioItem.uri;
                  if (audioCacheService.hasItem(uri))
                     {
                     CacheItem cacheItem = audioCacheService.getItem(uri);
                     // A present file on available storage needs no change; only real changes set
                     // changed.
                     if (cacheItem.cached)
                        {
                        if (storageAvailable && isCachedFilePresent(cacheItem.fileName))
                           continue;
                        audioCacheService.setItemFlag(uri, false);
                        }
                     else
                        {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           continue;
                        if (storageAvailable && isCachedFilePresent(cacheItem.fileName))
                           audioCacheService.setItemFlag(uri, true);
                        else
                           audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                     changed = true;
                     }
                  }
               }
            }
         }
      else if (playlist != null)
         {
         AudioCacheService service = audioCacheService;
         }

      // Boxed because the task works with Object parameters and results.
      return new Boolean(changed);
      }

   @Override
   protected final void onCancelled()
      {
      }

   /**
    * Runs on the main thread after doInBackground.
    */
   @Override
   protected final void onPostExecute(Object result)
      {
      Boolean changed = (Boolean) result;
      // A cancelled task, a run with no changes, or a missing list leaves the adapter alone.
      if (!isCancelled() && changed && recyclerView != null)
         {
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null)
            adapter.notifyDataSetChanged();
         }
      }
   }

}
