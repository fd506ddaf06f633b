/*
 * Runs an audio playlist screen: it obtains a Playlist, lists it in a RecyclerView, and controls
 * playback in a bound AudioService by starting it with action intents, while AudioCacheService,
 * when connected, holds per-track download state. A playlist whose resource arrays need no
 * expansion is built synchronously in onCreate; otherwise Audio510385_PlaylistManager loads,
 * expands and saves it in the background and reports through local broadcasts to
 * PlaylistManagerReceiver. onStart binds the player and registers three receivers and onStop
 * releases them, and in between AudioServiceReceiver keeps the seek bar, times, title and
 * play/pause buttons in step with the service. Row context menus set ringtones through a
 * write-settings then storage permission chain, share tracks, manage cached files, and fetch track
 * info through dialog 3 (progress) and dialog 2 (details). Shuffle and repeat modes are persisted
 * in shared preferences and copied onto both the activity's playlist and the service's.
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
 * Passed as all three listeners when refreshPlaylistView creates the PlaylistAdapter, so control
 * clicks, row clicks and row context menus all arrive in this activity.
 */
public class Audio510385 extends AndromoActivity
 implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean initialized = true;

  // Decides whether the parent activity can be reached
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Foreground colour from the toolbar swatch, used as the background of the music controls bar;
   * left unchanged when the swatch reports -1.
   */
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle, kept even when the title view is absent so it survives in
   * the saved state; several paths compare it with the no_track string before overwriting it.
   */
  private String statusText;
  /**
   * Service instance taken from the binder on connection; null until then, when the binder yields
   * none, and after onDestroy, so each use is guarded by a null check.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * Set when cacheConnection connects; while it is null, cache actions start AudioCacheService
   * with explicit intents instead of calling it directly.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Background reconciliation of cache records; cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Root of the track info layout, inflated when dialog 2 is created; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog; saved while the dialog shows, restored in
   * onPrepareDialog, and reset to 0 whenever a new lookup result is shown.
   */
  int trackInfoScrollY;
  /**
   * The six trackInfo strings are filled by setTrackInfo and saved across recreation; in the
   * dialog a null or empty value hides its heading, rule line and text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info lookup is running or about to start; saved as a Parcelable so a recreated
   * activity can rerun the lookup when dialog 3 is prepared again.
   */
  AudioItem pendingTrackItem;
  /**
   * Running info lookup task; cancelled by the progress dialog's cancel listener and by onDestroy,
   * and cleared once a result is shown.
   */
  TrackInfoTask pendingTask;
  /**
   * A live-stream URI equal to this value gets empty stream info without a URL lookup. It is saved
   * and restored under LastBad7Html; volatile makes a write on one thread visible to reads on
   * another.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources call for expansion by the playlist manager; it enables the
   * refresh action, saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When set, track 0 starts once both the playlist and the service are ready; whichever of
   * onServiceConnected and refreshPlaylistView acts on it clears it.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  /**
   * Set in onCreate and used without null checks by several methods that read its adapter.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action item, or null before the menu exists or when the refresh item was removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * True when a refresh animation was requested while refreshMenuItem was still null;
   * onCreateOptionsMenu starts it once the item exists.
   */
  private boolean refreshAnimating;
  /**
   * Whether the options menu keeps the refresh item; saved across recreation.
   */
  private boolean refreshAction;
  /**
   * True while the track info dialog (id 2) is meant to be visible; its OK button and cancel clear
   * it, and the restored value changes the playlist load age in onCreate.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private PlaylistLoader trackInfoTaskHolder;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 marks the value as not yet set; onCreate fills it from AppUtils.getAppNameResId and the
   * share fallbacks pass it to AppUtils.getAppName.
   */
  int themeColor = -1;
  /**
   * Menu group (1 ringtone, 2 notification, 3 alarm) and playlist index of a ringtone request
   * waiting on a permission dialog or the system settings screen; -1 in either means nothing is
   * pending.
   */
  private int pendingRingtoneType = -1;
  private int pendingRingtoneItem = -1;
  /**
   * Re-read from PodcastPreferences in each onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so each message updates the same toast instead of creating
   * another.
   */
  private Toast toast = null;
  /**
   * Tint for play, pause, previous, next, title and times; applyThemeColor replaces this starting
   * value.
   */
  private int normalColor = -536870913;
  /**
   * Tint for the shuffle and repeat indicators in their off state; starts equal to normalColor and
   * may become the toolbar theme's secondary text colour.
   */
  private int activeColor = -536870913;
  /**
   * serviceBound is set on connection and serviceBinding when bindService is called; together they
   * stop onStart from binding twice and tell onStop whether to unbind.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These four flags decide which ringtone, notification, alarm and share entries a row context
   * menu offers.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * Visibility the next blink tick gives the current time view; flipped on every tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so posted runnables run on the thread that built it, the main
   * thread.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the AutoPlayTrack intent extra, read only on a fresh start; -1 means none,
   * and it is reset to -1 once used.
   */
  private int autoPlayTrack = -1;

  /**
   * Takes the service from the binder, shows its state, reconciles its playlist with this one and
   * then runs any pending auto-play, in that order.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      Audio510385.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      Audio510385.this.serviceBound = true;
      Audio510385.this.updatePlayerUi();
      if ((Audio510385.this.audioService != null) && (Audio510385.this.isPlayingCurrentPlaylist()) && (Audio510385.this.audioService.getState() == AudioService.PlayerState.Paused))
        Audio510385.this.startBlinking();
      // If the service already holds a non-empty playlist that isSamePlaylist matches, that
      // instance replaces ours so current index and state come from the service; if the service
      // has none or an empty one, ours is handed to it; a different non-empty playlist is left
      // playing untouched.
      if ((Audio510385.this.playlist != null) && (Audio510385.this.audioService != null))
      {
        Playlist servicePlaylist = Audio510385.this.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Audio510385.this.playlist.isSamePlaylist(servicePlaylist))
          {
            Audio510385.this.playlist = servicePlaylist;
            Audio510385.this.audioService.startPosition = 0;
            Audio510385.this.audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Audio510385.this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          Audio510385.this.audioService.setPlaylist(Audio510385.this.playlist);
          Audio510385.this.audioService.startPosition = 0;
          Audio510385.this.audioService.setAutoResume(false);
        }
        // An explicit autoPlayTrack wins over autoPlayPending, which plays track 0; both are
        // consumed here so refreshPlaylistView does not start playback a second time.
        if (Audio510385.this.autoPlayTrack >= 0)
        {
          Audio510385.this.playTrack(Audio510385.this.autoPlayTrack);
          Audio510385.this.autoPlayTrack = -1;
          Audio510385.this.autoPlayPending = false;
        }
        else if (Audio510385.this.autoPlayPending)
        {
          Audio510385.this.playTrack(0);
          Audio510385.this.autoPlayPending = false;
        }
      }
      // Runs even when no playlist exists yet, so the indicators show the persisted modes.
      Audio510385.this.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag changes; audioService keeps its last value until onDestroy clears it.
      Audio510385.this.serviceBound = false;
    }
  };

  /**
   * Stores the cache service and points it at audio_cache.dat before handing it
   * Audio510385_cache.dat through mergeAndDelete; disconnection also clears trackInfoTaskHolder.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      Audio510385.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      Audio510385.this.cacheBound = true;
      Audio510385.this.audioCacheService.selectFile("audio_cache.dat");
      Audio510385.this.audioCacheService.mergeAndDelete("Audio510385_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio510385.this.cacheBound = false;
      Audio510385.this.trackInfoTaskHolder = null;
    }
  };

  /**
   * Each run toggles the current time view between visible and invisible so a paused track's time
   * blinks; it does nothing before the view has been looked up.
   */
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio510385.this.currentTimeView != null)
      {
        TextView timeView;
        int visibility;
        if (Audio510385.this.blinkVisible)
        {
          timeView = Audio510385.this.currentTimeView;
          visibility = View.VISIBLE;
        }
        else
        {
          timeView = Audio510385.this.currentTimeView;
          visibility = View.INVISIBLE;
        }
        timeView.setVisibility(visibility);
        Audio510385.this.blinkVisible = !Audio510385.this.blinkVisible;
      }
    }
  });

  /**
   * Moves the seek bar and current time text to the service position and reposts itself every 1000
   * ms while the service reports playing. A position of -1 shows 0:00; a null seekBar (as after
   * onStop) or a service that is not playing ends the loop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio510385.this.audioService != null)
      {
        if (Audio510385.this.seekBar != null)
        {
          int position = Audio510385.this.audioService.getCurrentPosition();
          if (position != -1)
          {
            Audio510385.this.seekBar.setProgress(position);
            Audio510385.this.setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            Audio510385.this.seekBar.setProgress(position);
            Audio510385.this.setCurrentTimeText("0:00");
          }
          if (Audio510385.this.audioService.isPlaying())
            Audio510385.this.seekBar.postDelayed(Audio510385.this.progressUpdater, 1000L);
        }
      }
    }
  };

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

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio510385_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * A foreground of -1 leaves toolbarColor and the controls background as they were; the
   * background colour goes to applyThemeColor either way, where -1 means derive it from the
   * toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int foregroundColor, int backgroundColor)
  {
    if (foregroundColor != -1)
    {
      this.toolbarColor = foregroundColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(this.toolbarColor);
    }
    applyThemeColor(backgroundColor);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Lower-cases the type name, giving "audio_event".
   */
  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio510385_activity_title);
    // The controls layout is inflated into the stub; setInflatedId(View.NO_ID) makes the inflated
    // root keep the id from its own layout instead of taking one from the stub.
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null)
        controlsStub.setVisibility(View.GONE);
    }
    // Each control is looked up only if not cached and wired only if found, so a layout lacking
    // some controls still works; prev, next, shuffle and repeat are not kept in fields.
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // Declares that adapter changes never alter the RecyclerView's own size, so item updates do
    // not force a relayout of the list itself.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.themeColor == -1)
      this.themeColor = AppUtils.getAppNameResId(this);
    boolean restoringTrackInfo;
    // On recreation, restoringTrackInfo becomes true if the info dialog was showing or a lookup
    // was pending; that flag later drops the playlist load age to 0.
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackItem != null)
        restoringTrackInfo = true;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // Restores the title text; if the view is not there yet only statusText is kept.
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    // Extras are read only on a fresh start, so a configuration change does not replay the
    // requested auto-play.
    if ((intent != null) && (savedInstanceState == null))
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // If the manager is already loading or expanding, no new request is sent: its broadcast will
    // deliver the playlist, so only the flags are recomputed on a fresh start and the spinner
    // restarted if an expansion runs.
    if (!Audio510385_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio510385_track_types, R.array.Audio510385_track_files);
      if (this.playlistExpandable)
      {
        this.refreshAction = true;
        long maxAgeMillis;
        // Normal starts accept a saved playlist up to 86400000 ms (24 hours) old; with track info
        // being shown or restored the limit passed is 0.
        if ((!this.showingTrackInfo) && (!restoringTrackInfo))
          maxAgeMillis = 86400000L;
        else
          maxAgeMillis = 0L;
        loadPlaylist(maxAgeMillis);
      }
      else
      {
        // Non-expandable playlists are built synchronously from the resource arrays. ownerClassName is
        // the activity class name, the same one expandPlaylist sets.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio510385/playlist_949517_798737_510385";
        // addTracks reads the four track resource arrays; the modes come from preferences, so the
        // built playlist starts in the persisted shuffle and repeat modes.
        Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio510385_track_files, R.array.Audio510385_track_titles, R.array.Audio510385_track_descriptions, R.array.Audio510385_track_types);
        trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        trackExpander.shuffleMode = getShuffleMode();
        trackExpander.repeatMode = getRepeatMode();
        trackExpander.ownerClassName = getClass().getName();
        this.playlist = trackExpander.build();
        refreshPlaylistView();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio510385_track_types, R.array.Audio510385_track_files);
        this.refreshAction = this.playlistExpandable;
      }
      if (Audio510385_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null)
      this.lastRotation = display.getRotation();
    // -1 asks applyThemeColor to take the colour from the toolbar theme until onToolbarSwatchReady
    // supplies one.
    applyThemeColor(-1);
  }

  @Override
  protected void onDestroy()
  {
    // The lookup task's callback was built with this activity, so the task is cancelled before the
    // activity goes away; the pending item and service reference are dropped with it.
    if (this.pendingTask != null)
    {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The scroll offset is stored only while the info dialog shows and its scroll view exists;
    // otherwise the key is absent and onCreate reads 0.
    if (this.pendingTrackItem != null)
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
    outState.putBoolean("NeedRefreshAction", this.refreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Stores the list position and player state so refreshPlaylistView can scroll back later.
    savePlaylistState();
    this.retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1, 2 and 3 are the menu group ids passed by requestStoragePermissionAndSet and
    // map to the ringtone, notification and alarm types; a denial simply drops the request.
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setRingtoneFromPlaylist(this.pendingRingtoneItem, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setRingtoneFromPlaylist(this.pendingRingtoneItem, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setRingtoneFromPlaylist(this.pendingRingtoneItem, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // The pending request is cleared after every result, including codes passed to super, since
    // the storage step is the last one of the chain.
    this.pendingRingtoneType = -1;
    this.pendingRingtoneItem = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 returns from the system write-settings screen; with permission now held, the
    // stored request moves on to the storage step, otherwise it is abandoned.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRingtoneType != -1) && (this.pendingRingtoneItem != -1))
          requestStoragePermissionAndSet(this.pendingRingtoneType, this.pendingRingtoneItem);
      }
      else
      {
        this.pendingRingtoneType = -1;
        this.pendingRingtoneItem = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // On return to an expandable playlist, the manager's last status decides: EXPANDED triggers a
    // fresh expansion, SAVED reloads with the 24-hour age limit, and other statuses leave the
    // playlist alone.
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio510385_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    this.streamType = PodcastPreferences.getPlayerType(this);
    // Binds once per start; serviceBinding stays true until onStop, so a repeated onStart does not
    // bind again before the connection arrives.
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent serviceIntent = new Intent("com.bradador.bts.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only when its field is null; onStop unregisters and
    // nulls them, keeping registrations paired across start and stop.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter serviceFilter = new IntentFilter("com.bradador.bts.broadcast.STATE_CHANGED");
      serviceFilter.addAction("com.bradador.bts.broadcast.NOW_PLAYING_TEXT_CHANGED");
      serviceFilter.addAction("com.bradador.bts.broadcast.POSITION_CHANGED");
      serviceFilter.addAction("com.bradador.bts.broadcast.TRACK_CHANGED");
      serviceFilter.addAction("com.bradador.bts.broadcast.ERROR");
      serviceFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, serviceFilter);
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.bradador.bts.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.bradador.bts.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null)
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.bradador.bts.Audio510385.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.bradador.bts.Audio510385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.bradador.bts.Audio510385.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.bradador.bts.Audio510385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.bradador.bts.Audio510385.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
    }
    // If the service is not yet known or plays another playlist, this shows the idle state until
    // the connection callback refreshes it.
    updatePlayerUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved unless the manager is already saving or expanding.
    if ((this.playlistExpandable) && (!Audio510385_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // Stop blinking; onServiceConnected starts it again if still paused
    stopBlinking();
    // Unbinds even when only a bind request is outstanding, so a connection that has not arrived
    // yet is released as well.
    if ((this.serviceBound) || (this.serviceBinding))
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // Dropping these views makes later calls look them up again; progressUpdater finds seekBar
    // null on its next run and stops rescheduling.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * Before API 23 the write-settings permission is granted at install, so only newer releases need
   * the runtime check.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * Treats a null TelephonyManager as a phone-capable device; only PHONE_TYPE_NONE counts as no
   * telephony, which hides the ringtone entry and blocks setting a ringtone.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Dialog 2 shows the track info and dialog 3 is the indeterminate progress shown while a lookup
   * runs.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2:
      // The inflated view is kept in trackInfoView because the framework caches the dialog and
      // only onPrepareDialog refills it on later shows.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          Audio510385.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Audio510385.this.showingTrackInfo = false;
        }
      }).create();
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling the progress dialog stops the lookup and removes dialog 3, so the next
          // request creates it afresh; with no task running nothing is removed.
          if (Audio510385.this.pendingTask != null)
          {
            Audio510385.this.pendingTask.cancel(true);
            Audio510385.this.pendingTask = null;
            Audio510385.this.pendingTrackItem = null;
            Audio510385.this.removeDialog(3);
          }
        }
      });
      return progressDialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Fills the info dialog on each show; it stays as last filled if showingTrackInfo is false
      // or the view was never inflated.
      if ((!this.showingTrackInfo) || (this.trackInfoView == null))
        return;
      TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (titleText != null)
      {
        String title;
        // A null or empty title shows the track_has_no_title string instead.
        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
          title = this.trackInfoTitle;
        else
          title = getString(R.string.track_has_no_title);
        titleText.setText(title);
      }
      View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      // Artist, album, year, stream statistics and description follow one rule: a non-empty value
      // makes the heading, rule line and text visible and sets the text; otherwise all three are
      // GONE.
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
      {
        if (artistHeading != null)
          artistHeading.setVisibility(View.VISIBLE);
        if (artistLine != null)
          artistLine.setVisibility(View.VISIBLE);
        if (artistText != null)
        {
          artistText.setText(this.trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (artistHeading != null)
          artistHeading.setVisibility(View.GONE);
        if (artistLine != null)
          artistLine.setVisibility(View.GONE);
        if (artistText != null)
          artistText.setVisibility(View.GONE);
      }
      View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
      View albumLine = this.trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
      {
        if (albumHeading != null)
          albumHeading.setVisibility(View.VISIBLE);
        if (albumLine != null)
          albumLine.setVisibility(View.VISIBLE);
        if (albumText != null)
        {
          albumText.setText(this.trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (albumHeading != null)
          albumHeading.setVisibility(View.GONE);
        if (albumLine != null)
          albumLine.setVisibility(View.GONE);
        if (albumText != null)
          albumText.setVisibility(View.GONE);
      }
      View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
      View yearLine = this.trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
      {
        if (yearHeading != null)
          yearHeading.setVisibility(View.VISIBLE);
        if (yearLine != null)
          yearLine.setVisibility(View.VISIBLE);
        if (yearText != null)
        {
          yearText.setText(this.trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (yearHeading != null)
          yearHeading.setVisibility(View.GONE);
        if (yearLine != null)
          yearLine.setVisibility(View.GONE);
        if (yearText != null)
          yearText.setVisibility(View.GONE);
      }
      View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
      {
        if (shoutcastHeading != null)
          shoutcastHeading.setVisibility(View.VISIBLE);
        if (shoutcastLine != null)
          shoutcastLine.setVisibility(View.VISIBLE);
        if (shoutcastText != null)
        {
          shoutcastText.setText(this.trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (shoutcastHeading != null)
          shoutcastHeading.setVisibility(View.GONE);
        if (shoutcastLine != null)
          shoutcastLine.setVisibility(View.GONE);
        if (shoutcastText != null)
          shoutcastText.setVisibility(View.GONE);
      }
      View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (descriptionHeading != null)
          descriptionHeading.setVisibility(View.VISIBLE);
        if (descriptionLine != null)
          descriptionLine.setVisibility(View.VISIBLE);
        if (descriptionText != null)
        {
          descriptionText.setText(this.trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          // Only a shown description triggers the scroll restore; posting it lets the dialog lay
          // out its content first, since ScrollView clamps a scroll to the content size it
          // currently has.
          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null)
            scrollView.post(new Runnable()
            {
              @Override
              public final void run()
              {
                scrollView.scrollTo(0, Audio510385.this.trackInfoScrollY);
              }
            });
        }
      }
      else
      {
        if (descriptionHeading != null)
          descriptionHeading.setVisibility(View.GONE);
        if (descriptionLine != null)
          descriptionLine.setVisibility(View.GONE);
        if (descriptionText != null)
          descriptionText.setVisibility(View.GONE);
      }
    }
    else if (id == 3)
    {
      // Each path below either starts a task and stores it in pendingTask, or shows a result
      // without any task.
      final AudioItem item = this.pendingTrackItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          // A live stream whose URI differs from lastBadHtml is queried with UrlInfoTask; a
          // matching or null URI goes straight to empty stream info.
          if (isNewBadHtml(item.uri))
          {
            this.pendingTrackItem = item;
            UrlInfoTask urlInfoTask = new UrlInfoTask(new StreamInfoCallback(this, item));
            this.pendingTask = urlInfoTask;
            urlInfoTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, StreamInfo.empty());
          return;
        }
        this.pendingTrackItem = item;
        InfoCallback infoCallback = new TrackInfoCallback(this, item);
        // Assets are opened through the AssetManager and read by AssetInfoTask; any other item is
        // queried by URI with StreamInfoTask.
        if (item.isAsset())
        {
          AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
          this.pendingTask = assetInfoTask;
          try
          {
            String uri = item.uri;
            String folder = (this.playlist != null) ? this.playlist.folder : null;
            // The playlist folder prefixes the asset path when set, e.g. folder "music" and uri
            // "a.mp3" give "music/a.mp3"; a null or empty folder leaves "a.mp3".
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException e)
          {
            // When the asset cannot be opened the lookup is abandoned and ShowTrackInfoRunnable is
            // posted with the item instead.
            e.printStackTrace();
            this.pendingTask = null;
            this.pendingTrackItem = null;
            if (this.handler != null)
              this.handler.post(new ShowTrackInfoRunnable(this, item));
            return;
          }
        }
        StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback);
        this.pendingTask = streamInfoTask;
        streamInfoTask.execute(new String[] { item.uri });
        return;
      }
      // With no pending item (for example after a restore without one), the progress dialog is
      // closed with a toast on the next message loop.
      if (this.handler != null)
      {
        this.handler.post(new TrackInfoErrorRunnable(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the submenu entries matching the persisted shuffle and repeat modes; ONE_TRACK and
    // ALL_TRACKS select their own entries and any other repeat mode checks repeat_mode_off.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null)
      {
        MenuItem checkedShuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedShuffleItem != null)
          checkedShuffleItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedRepeatId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK:
          checkedRepeatId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedRepeatId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checkedRepeatItem = repeatMenu.findItem(checkedRepeatId);
        if (checkedRepeatItem != null)
          checkedRepeatItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // With sharing visible the share action is forced into the toolbar with its icon; otherwise
    // the item is removed.
    if (this.shareMenuVisible)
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
    // The refresh item is kept only when refreshAction is set; a spinner requested earlier starts
    // now that the item exists.
    if (this.refreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshAnimating)
        startRefreshAnimation();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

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
    // Refresh stores the list position, then asks the manager to rebuild the playlist; the result
    // arrives as PLAYLIST_EXPANDED.
    case R.id.refresh:
      savePlaylistState();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    // Repeat choices apply only when a playlist exists; otherwise the item goes to super.
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
      // When the service has a track, the text is listening_to around its now-playing text
      // (skipped if that reads no_track), then a space and the URI when the current item is a web
      // URL. Otherwise the playlist's current item supplies it; an empty result falls back to
      // listening_to with the app name.
      String shareText = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlayingText = this.audioService.getNowPlayingText();
        if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track))))
          shareText = getString(R.string.listening_to, nowPlayingText);
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isWebUrl()))
        {
          if (shareText.length() > 0)
            shareText = shareText + " ";
          shareText = shareText + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        shareText = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      String extraText = shareText.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor)) : shareText;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", extraText);
      startActivity(shareIntent);
      handled = true;
      break;
    // The shuffle items change the mode but return false, so super also receives them.
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      // Stop is sent as the service's own stop action; without a service the item is still
      // consumed.
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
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
   * Each entry uses the row index as its item id and its action as the group id: 6 info, 1
   * ringtone, 2 notification, 3 alarm, 4 share. Info is offered only when the item exists, and
   * ringtone also needs telephony.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
    {
      AudioItem item = this.playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (hasTelephony()))
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationEnabled)
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmEnabled)
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareEnabled)
        menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    // The menu item id is the playlist index set in onCreateItemContextMenu, and the group id selects the
    // action. An id of -1 carries no index and goes straight to super.
    if (index != -1)
    {
      int groupId = item.getGroupId();
      // Group 6 (track info) is handled after this block; every other group is dispatched here.
      if (groupId != 6)
      {
        Intent intent = null;
        boolean changed = false;
        menuSwitch:
        switch (groupId)
        {
        // Groups 1 to 3 need write-settings permission first: with it the storage step runs at
        // once; without it the user is asked and the request resumes in onActivityResult. A
        // disabled entry breaks out and still returns true.
        case 1:
          if (this.ringtoneEnabled)
          {
            if (canWriteSettings())
            {
              requestStoragePermissionAndSet(1, index);
              return true;
            }
            requestWriteSettingsPermission(1, index);
            return true;
          }
          break;
        case 2:
          if (this.notificationEnabled)
          {
            if (canWriteSettings())
            {
              requestStoragePermissionAndSet(2, index);
              return true;
            }
            requestWriteSettingsPermission(2, index);
            return true;
          }
          break;
        case 3:
          if (this.alarmEnabled)
          {
            if (canWriteSettings())
            {
              requestStoragePermissionAndSet(3, index);
              return true;
            }
            requestWriteSettingsPermission(3, index);
            return true;
          }
          break;
        case 4:
          // Share builds the text from the row's item with the same fallback as the options-menu
          // share; a null playlist or item shows an error toast instead.
          if (this.shareEnabled)
          {
            if (this.playlist != null)
            {
              AudioItem shareItem = this.playlist.getItem(index);
              if (shareItem != null)
              {
                String shareText = buildNowPlayingText(shareItem);
                String extraText = shareText.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor)) : shareText;
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", extraText);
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
        default:
          switch (groupId)
          {
          // Download-then-play: a PendingIntent that plays this index in AudioService travels with
          // the download, together with a nested PendingIntent that reloads the saved playlist
          // file. Each gets a fresh request code from IdGenerator so it is not matched to an
          // earlier one with other extras. Live streams and non-cacheable items are ignored.
          case 11:
            if (this.playlist != null)
            {
              AudioItem autoPlayItem = this.playlist.getItem(index);
              if ((autoPlayItem != null) && (autoPlayItem.isCacheable()) && (!autoPlayItem.type.isLiveStream()))
              {
                int requestCode = IdGenerator.nextId();
                Playlist currentPlaylist = this.playlist;
                String title = autoPlayItem.title;
                Intent playIntent = new Intent("com.bradador.bts.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.bradador.bts.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null)
                  playIntent.putExtra("com.bradador.bts.extra.PLAYLIST_ID", currentPlaylist.id);
                playIntent.putExtra("com.bradador.bts.extra.PLAYLIST_MANAGER_PREFIX", Audio510385_PlaylistManager.getActionPrefix());
                if ((title != null) && (!title.isEmpty()))
                  playIntent.putExtra("com.bradador.bts.extra.TITLE", title);
                Intent loadIntent = Audio510385_PlaylistManager.createLoadIntent(this, "Audio510385_playlist.json");
                playIntent.putExtra("com.bradador.bts.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingPlayIntent != null)
                {
                  // The bound cache service takes the request directly; otherwise
                  // AudioCacheService is started with a DOWNLOAD intent carrying the same URI and
                  // play intent.
                  if (this.audioCacheService != null)
                  {
                    this.audioCacheService.download(autoPlayItem.uri, false, true, pendingPlayIntent);
                    break;
                  }
                  Intent downloadIntent = new Intent("com.bradador.bts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.bradador.bts.extra.FROM_URI", autoPlayItem.uri);
                  downloadIntent.putExtra("com.bradador.bts.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.bradador.bts.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                  startService(downloadIntent);
                  break;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
            break menuSwitch;
          // Group 12 downloads without playing, with the same bound-or-intent choice.
          case 12:
            if (this.playlist != null)
            {
              AudioItem downloadItem = this.playlist.getItem(index);
              if ((downloadItem != null) && (downloadItem.isCacheable()) && (!downloadItem.type.isLiveStream()))
              {
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.downloadFile(downloadItem.uri);
                  return true;
                }
                Intent downloadIntent = new Intent("com.bradador.bts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.bradador.bts.extra.FROM_URI", downloadItem.uri);
                downloadIntent.putExtra("com.bradador.bts.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
              }
            }
            break menuSwitch;
          // Cancelling a download needs the bound cache service; there is no intent fallback.
          case 13:
            if ((this.playlist != null) && (this.audioCacheService != null))
            {
              AudioItem downloadingItem = this.playlist.getItem(index);
              if (downloadingItem != null)
              {
                this.audioCacheService.cancelDownload(downloadingItem.uri);
                return true;
              }
            }
            break menuSwitch;
          case 14:
          case 15:
            playTrack(index);
            break;
          // Pause and stop (16 and 17) act only when the row is the current track of the playlist
          // the service is playing.
          case 16:
            if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
            {
              this.audioService.startPosition = 0;
              this.audioService.setAutoResume(false);
              intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
              startService(intent);
              return true;
            }
            break menuSwitch;
          case 17:
            if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
            {
              this.audioService.startPosition = 0;
              this.audioService.setAutoResume(false);
              intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
              startService(intent);
              return true;
            }
            break menuSwitch;
          // Resets a track to its beginning: the current track of the service's playlist is also
          // seeked to 0, and with a cache service the stored progress for its URI is set to 0.
          // Rows redraw only if something changed.
          case 18:
            if ((this.audioService != null) && (this.playlist != null))
            {
              if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
              {
                this.audioService.startPosition = 0;
                this.audioService.setAutoResume(false);
                this.audioService.seekTo(0);
                if (this.audioCacheService != null)
                  this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
                changed = true;
              }
              else if (this.audioCacheService != null)
              {
                this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
                changed = true;
              }
              if (changed)
              {
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break menuSwitch;
          // Deletes the cached copy, directly or through a DELETE intent.
          case 19:
            if (this.playlist != null)
            {
              AudioItem cachedItem = this.playlist.getItem(index);
              if (cachedItem != null)
              {
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.deleteItem(cachedItem.uri);
                  return true;
                }
                Intent deleteIntent = new Intent("com.bradador.bts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.bradador.bts.extra.FROM_URI", cachedItem.uri);
                startService(deleteIntent);
                return true;
              }
            }
            break menuSwitch;
          default:
            return super.onContextItemSelected(item);
          }
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      else if (this.playlist != null)
      {
        // The item becomes pendingTrackItem and dialog 3 is shown, whose onPrepareDialog starts
        // the lookup.
        AudioItem infoItem = this.playlist.getItem(index);
        if (infoItem != null)
        {
          infoItem.type.isLiveStream();
          this.pendingTrackItem = infoItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int viewId = view.getId();
      // Play hands the activity's playlist to the service and starts its play action at the
      // playlist's current index, or 0 without a playlist.
      if (viewId == R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startPosition = 0;
          Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          playIntent.putExtra("com.bradador.bts.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause)
      {
        if (this.audioService != null)
        {
          Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(pauseIntent);
        }
      }
      else if (viewId == R.id.stop)
      {
        if (this.audioService != null)
        {
          Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(stopIntent);
        }
      }
      else if (viewId == R.id.prev)
      {
        // Previous and next go to the service when it plays this playlist; otherwise only the
        // local current index moves and the rows redraw, so the next play starts from there.
        if (isPlayingCurrentPlaylist())
        {
          Intent previousIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          startService(previousIntent);
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          startService(nextIntent);
        }
        else if (this.playlist != null)
        {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle)
      {
        // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
          setPlaylistMode(shuffleOn, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
          setPlaylistMode(shuffleOff, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat)
        switch (getRepeatMode())
        {
        // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each
        // step.
        case OFF:
          Playlist.RepeatMode repeatOne = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatOne, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          Playlist.RepeatMode repeatAll = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatAll, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          Playlist.RepeatMode repeatOff = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatOff, getString(R.string.repeat_is_off));
          break;
        default:
          break;
        }
    }
  }

  @Override
  public void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0)
      return;
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * maxAgeMillis is the maximum age in milliseconds of a saved playlist file the manager may accept.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
    // starts an expansion.
    Intent loadIntent = new Intent("com.bradador.bts.Audio510385.PlaylistManager.action.LOAD", null, this, Audio510385_PlaylistManager.class);
    loadIntent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", "Audio510385_playlist.json");
    loadIntent.putExtra("com.bradador.bts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.bradador.bts.Audio510385.PlaylistManager.action.SAVE", null, this, Audio510385_PlaylistManager.class);
    saveIntent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", "Audio510385_playlist.json");
    // The manager takes the playlist from its static slot, so it is stored there before the
    // service is started.
    Audio510385_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(saveIntent);
  }

  private void expandPlaylist()
  {
    // The built playlist carries path, owner and modes and is published through setCurrentPlaylist
    // before the intent, which passes the four track resource ids and asks for a save after
    // expanding; PlaylistManagerReceiver handles the PLAYLIST_EXPANDED broadcast.
    Intent expandIntent = new Intent("com.bradador.bts.Audio510385.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio510385_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio510385/playlist_949517_798737_510385";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio510385_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.bradador.bts.PlaylistManager.extra.FILES_RES_ID", R.array.Audio510385_track_files);
    expandIntent.putExtra("com.bradador.bts.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio510385_track_titles);
    expandIntent.putExtra("com.bradador.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio510385_track_descriptions);
    expandIntent.putExtra("com.bradador.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio510385_track_types);
    expandIntent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", "Audio510385_playlist.json");
    expandIntent.putExtra("com.bradador.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshAnimation();
  }

  private void savePlaylistState()
  {
    if (this.layoutManager != null)
    {
      // The first fully visible row is stored, with -1 (no such row) stored as 0; commit writes
      // synchronously before returning.
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1)
        position = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void refreshPlaylistView()
  {
    if (this.recyclerView == null)
      return;
    // The adapter is created once with this activity as all its listeners and later only given
    // each new playlist.
    if (this.recyclerView.getAdapter() == null)
    {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio510385);
      this.recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(this.playlist);
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      // Scrolls back to the row stored by savePlaylistState, or 0 if none was stored.
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(listIndex);
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // Auto-play starts when the service is stopped, or paused on another playlist. The
        // requested track is consumed either way.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(this.autoPlayTrack);
        this.autoPlayTrack = -1;
      }
      else
      {
        // Without any auto-play request nothing more happens.
        if (!this.autoPlayPending)
          return;
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // Same rule as for autoPlayTrack, but playback starts at track 0.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(0);
      }
      this.autoPlayPending = false;
    }
  }

  private void startRefreshAnimation()
  {
    boolean animationPending;
    // Without the menu item the spinner cannot be shown yet, so refreshAnimating records it as
    // owed; with the item it starts now and nothing is owed.
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      animationPending = false;
    }
    else
    {
      animationPending = true;
    }
    this.refreshAnimating = animationPending;
  }

  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null)
      MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
    this.refreshAnimating = false;
  }

  /**
   * Time views are looked up lazily and cached; calls made before they exist are ignored.
   */
  private void setTotalTimeText(String text)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(text);
  }

  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(text);
  }

  private void setTrackTitle(String title)
  {
    // statusText is updated first, even when the view is absent.
    this.statusText = title;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(title);
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
  {
    // One listener serves both buttons, so it must tell them apart by its which argument.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * Sets the playlist's current index even when nothing can play. Playback needs the adapter's
   * item at that index and a service; the service receives the whole playlist and a play action
   * for the index. If the connection is down, a bind with the same intent is started and the UI
   * refresh waits for onServiceConnected.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null)
      item = (AudioItem)adapter.getItem(index);
    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setAutoResume(false);
      Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      playIntent.putExtra("com.bradador.bts.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Clearing the cached title view lets updatePlayerUi replace the title with the service's
      // now-playing text.
      this.trackTitleView = null;
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlayerUi();
    }
  }

  // Fills the track info fields from the item and the stream statistics
  private void setTrackInfo(AudioItem item, StreamInfo streamInfo)
  {
    String shoutcastInfo;
    // Example: item title "Radio" with song title "Tune" gives "Radio", two line separators, then
    // "Tune"; an empty song title keeps just "Radio". Status 0 reads offline and anything else
    // online. Artist, album and year are cleared and the description comes from the item.
    if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
      shoutcastInfo = new StringBuilder()
          .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
          .toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcastInfo = "";
    }
    this.trackInfoShoutcast = shoutcastInfo;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
  {
    // Clears the lookup state at once, then posts the dialog swap to the handler's thread: close
    // dialog 3, fill the fields, show dialog 2 from the top.
    this.pendingTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null)
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio510385.this.removeDialog(3);
          Audio510385.this.setTrackInfo(item, streamInfo);
          Audio510385.this.trackInfoScrollY = 0;
          Audio510385.this.showingTrackInfo = true;
          Audio510385.this.showDialog(2);
          Audio510385.this.isNewBadHtml(item.uri);
        }
      });
  }

  /**
   * Records the pending request, then sets the sound at once if storage permission is held. If it
   * was denied before, a rationale dialog comes first. The request code equals menuType and
   * returns in onRequestPermissionsResult.
   */
  private void requestStoragePermissionAndSet(int menuType, int itemIndex)
  {
    // The pending fields are set first because the rationale dialog and the permission callback
    // read them later.
    this.pendingRingtoneType = menuType;
    this.pendingRingtoneItem = itemIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE:
              Audio510385.this.pendingRingtoneType = -1;
              Audio510385.this.pendingRingtoneItem = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE:
              // The stored menu type doubles as the request code, so onRequestPermissionsResult
              // knows which sound to set.
              ActivityCompat.requestPermissions(Audio510385.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio510385.this.pendingRingtoneType);
              return;
            default:
              Audio510385.this.pendingRingtoneType = -1;
              Audio510385.this.pendingRingtoneItem = -1;
              return;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio510385.this.pendingRingtoneType = -1;
            Audio510385.this.pendingRingtoneItem = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, menuType);
      return;
    }
    // Permission already held: the sound is set now and the pending request cleared.
    switch (menuType)
    {
    case 1:
      setRingtoneFromPlaylist(itemIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setRingtoneFromPlaylist(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setRingtoneFromPlaylist(itemIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    this.pendingRingtoneType = -1;
    this.pendingRingtoneItem = -1;
  }

  private void requestWriteSettingsPermission(int menuType, int itemIndex)
  {
    this.pendingRingtoneType = menuType;
    this.pendingRingtoneItem = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE:
          Audio510385.this.pendingRingtoneType = -1;
          Audio510385.this.pendingRingtoneItem = -1;
          return;
        case DialogInterface.BUTTON_POSITIVE:
          // Opens the system screen where the user can let this package modify settings; request
          // code 50 brings the answer to onActivityResult.
          Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          settingsIntent.setData(Uri.parse("package:com.bradador.bts"));
          Audio510385.this.startActivityForResult(settingsIntent, 50);
          return;
        default:
          Audio510385.this.pendingRingtoneType = -1;
          Audio510385.this.pendingRingtoneItem = -1;
          return;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio510385.this.pendingRingtoneType = -1;
        Audio510385.this.pendingRingtoneItem = -1;
      }
    });
  }

  // Hands the new playlist to the service, keeping the service's current track where possible
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Does nothing without a service or a new playlist; a service with no playlist simply receives
    // the new one.
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // Callers have already made this.playlist the new playlist. If the service holds an
        // identical playlist the index step is skipped; if its playlist is neither identical nor
        // isSamePlaylist-equal to the new one, the service is left untouched.
        if (!servicePlaylist.isIdentical(this.playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
            return;
          // The service's index is kept when its item there matches the service's current item;
          // otherwise that item is searched in the new playlist by equality, then by URI. Example:
          // a service playing "b.mp3" at index 3, which sits at index 5 in the new list, makes 5
          // the new current index.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The new playlist takes the service's player state before it replaces the service's
        // playlist.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startPosition = 0;
    }
  }

  private boolean isCachedFileAvailable(String fileName)
  {
    // False without a cache service or with a null or empty name; otherwise the file at the
    // service's path for that name must exist.
    return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.audioCacheService.getFilePath(fileName)).exists());
  }

  private boolean isPlayingCurrentPlaylist()
  {
    // Most playback controls and all AudioServiceReceiver handling depend on this: a service
    // playing some other playlist is treated as not playing here.
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  private void updatePlayPauseButtons(boolean servicePlaying)
  {
    // Pause shows only while the service plays this playlist; in every other case play shows.
    boolean playing = (servicePlaying) && (isPlayingCurrentPlaylist());
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
    {
      if (playing)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      if (playing)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  private void showToast(String message)
  {
    // Null or empty messages are dropped.
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  private void resetSeekBar()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  private void startBlinking()
  {
    if (this.blinkHelper != null)
      this.blinkHelper.start();
  }

  void stopBlinking()
  {
    // Stops only once the time view is known, and leaves it visible so a stop mid-blink does not
    // hide the time.
    if ((this.blinkHelper != null) && (this.currentTimeView != null))
    {
      this.blinkHelper.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The track info fields were filled by a lookup, so the dialog shows them from the top.
   */
  void updateTrackInfoViews()
  {
    this.trackInfoScrollY = 0;
  }

  /**
   * The track info dialog is about to show, so the lookup is over.
   */
  void prepareTrackInfo()
  {
    this.pendingTask = null;
    this.pendingTrackItem = null;
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  private void updatePlayerUi()
  {
    // The seek bar is looked up on each call, and the method returns if the layout has none.
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar == null)
      return;
    // Only a service playing this playlist enables the seek bar; otherwise the controls reset to
    // disabled, 0:00, no_track and the play button.
    if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
    {
      this.seekBar.setEnabled(true);
      if (this.audioService.hasTrack())
      {
        // The bar's range is the track duration, so progress values are positions in the same unit
        // as getCurrentPosition and seekTo.
        this.seekBar.setMax(this.audioService.getDuration());
        // The title is replaced only when no view is cached, nothing is stored, or it still reads
        // no_track, so other text such as an error message stays.
        if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
          setTrackTitle(this.audioService.getNowPlayingText());
        int position = this.audioService.getCurrentPosition();
        String currentTimeText;
        if (position != -1)
        {
          this.seekBar.setProgress(position);
          currentTimeText = TimeFormatter.format(position);
        }
        else
        {
          this.seekBar.setProgress(0);
          currentTimeText = "0:00";
        }
        setCurrentTimeText(currentTimeText);
        int duration = this.audioService.getDuration();
        setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
        // Starts the once-per-second progress loop while playing.
        if (this.audioService.isPlaying())
          this.seekBar.postDelayed(this.progressUpdater, 1000L);
      }
      else
      {
        this.seekBar.setProgress(0);
      }
      // User drags update the time text; they seek the service only if it still plays this
      // playlist at that moment.
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
        {
          if ((fromUser) && (Audio510385.this.audioService != null))
          {
            if (Audio510385.this.isPlayingCurrentPlaylist())
              Audio510385.this.audioService.seekTo(progress);
            Audio510385.this.setCurrentTimeText(TimeFormatter.format(progress));
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar bar)
        {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar bar)
        {
        }
      });
      updatePlayPauseButtons(this.audioService.isPlaying());
      return;
    }
    this.seekBar.setEnabled(false);
    this.seekBar.setProgress(0);
    updatePlayPauseButtons(false);
    setCurrentTimeText("0:00");
    setTotalTimeText("0:00");
    setTrackTitle(getString(R.string.no_track));
    stopBlinking();
    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
    if (adapter != null)
      adapter.notifyDataSetChanged();
  }

  private void applyThemeColor(int color)
  {
    // -1 derives the normal colour from the toolbar theme's text colour; when the theme attribute
    // is absent, normalColor keeps its previous value. The active colour is the theme's secondary
    // text colour based on it, or equals normalColor without the attribute.
    if (color == -1)
    {
      int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
        this.normalColor = color;
      }
    }
    else
    {
      this.normalColor = color;
    }
    this.activeColor = this.normalColor;
    int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0)
      this.activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.normalColor);
    // Main controls take normalColor; the shuffle and repeat indicators start with activeColor
    // until their update methods tint them by mode.
    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null)
      playImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null)
      pauseImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null)
      titleText.setTextColor(this.normalColor);
    TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null)
      currentTimeText.setTextColor(this.normalColor);
    ImageView prevImage = (ImageView)findViewById(R.id.prev);
    if (prevImage != null)
      prevImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    ImageView nextImage = (ImageView)findViewById(R.id.next);
    if (nextImage != null)
      nextImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null)
      shuffleImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImage != null)
      repeatImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    TextView totalTimeText = (TextView)findViewById(R.id.time_total);
    if (totalTimeText != null)
      totalTimeText.setTextColor(this.normalColor);
  }

  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    // The activity's playlist is reshuffled whenever shuffle is turned on.
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }
    Playlist servicePlaylist;
    if (this.audioService != null)
      servicePlaylist = this.audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service's playlist is reshuffled only when its order differs from the activity's, or
      // when the activity has no playlist.
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!servicePlaylist.hasSameOrder(this.playlist))))
        servicePlaylist.shuffle();
    }
    updateShuffleIndicator(shuffleMode);
    // The mode is persisted under PLAYLIST_MODE, which getShuffleMode reads back.
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      int color;
      // SEQUENTIAL uses activeColor and SHUFFLE normalColor; SHUFFLE keeps whatever icon the
      // button already shows.
      switch (shuffleMode)
      {
      case SEQUENTIAL:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.activeColor;
        break;
      case SHUFFLE:
        color = this.normalColor;
        break;
      default:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    // The service and the activity playlist both receive the mode, then it is persisted under
    // REPEAT_MODE.
    if (this.audioService != null)
      this.audioService.setRepeatMode(repeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = repeatMode;
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImage != null)
    {
      int color;
      // OFF shows the repeat icon in activeColor, ONE_TRACK the repeat-one icon and ALL_TRACKS the
      // repeat icon, both ending tinted with normalColor.
      switch (repeatMode)
      {
      case OFF:
        repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.activeColor;
        break;
      case ONE_TRACK:
        repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.normalColor;
        break;
      case ALL_TRACKS:
        repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = this.normalColor;
        break;
      default:
        repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences prefs = getAudioPreferences();
    Playlist.ShuffleMode shuffleMode;
    // Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. Enum.valueOf never returns null and throws on
    // an unknown name, so the playlist and service fallbacks below apply only when no preferences
    // object is available.
    if (prefs != null)
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    else
      shuffleMode = null;
    if (shuffleMode == null)
    {
      if (this.playlist != null)
        return this.playlist.shuffleMode;
      if (this.audioService != null)
        return this.audioService.getShuffleMode();
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences prefs = getAudioPreferences();
    Playlist.RepeatMode repeatMode;
    // Same lookup for REPEAT_MODE, with OFF as the default.
    if (prefs != null)
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    else
      repeatMode = null;
    if (repeatMode == null)
    {
      if (this.playlist != null)
        return this.playlist.repeatMode;
      if (this.audioService != null)
        return this.audioService.getRepeatMode();
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Builds the share text. Example: title "Song", artist "A", no album, year "1999" gives "Song
   * (A, 1999)", followed by " " and the URI when the item has one. An item without a title uses
   * its URI alone. A non-empty result is wrapped in listening_to; with neither title nor URI the
   * result is empty.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      // More cases: artist "A" and album "B" give "Song (A, B)"; album "B" with year "1999" gives
      // "Song (B, 1999)"; year alone gives "Song (1999)"; no artist, album or year leaves "Song".
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String fullTitle = title + " (";
          if (hasArtist)
          {
            String withArtist = fullTitle + artist;
            fullTitle = hasAlbum ? withArtist + ", " + album : withArtist;
            if (hasYear)
              fullTitle = fullTitle + ", " + year;
          }
          else if (!hasAlbum)
          {
            if (hasYear)
              fullTitle = fullTitle + year;
          }
          else
          {
            fullTitle = fullTitle + album;
            if (hasYear)
              fullTitle = fullTitle + ", " + year;
          }
          title = fullTitle + ")";
        }
        // Only web-URL items get the URI appended; the title is non-empty here, so a space
        // separates the two.
        text = item.isWebUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
          text = item.uri;
      }
    }
    return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
  }

  private SharedPreferences getAudioPreferences()
  {
    // A fixed preferences file name, so the modes are shared by everything that opens
    // com.bradador.bts.AudioActivity rather than kept per activity.
    return getSharedPreferences("com.bradador.bts.AudioActivity", MODE_PRIVATE);
  }

  private boolean isNewBadHtml(String uri)
  {
    // A null URI counts as not new.
    return (uri != null) && (!uri.equals(this.lastBadHtml));
  }

  private void setRingtoneFromPlaylist(int index, int ringtoneType)
  {
    // Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
    // and telephony for the ringtone type; each failure shows its own toast.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(index))
          item = this.playlist.getItem(index);
        else
          item = null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // SetRingtoneService receives the item, the playlist folder and the RingtoneManager
          // type; its outcome comes back as a RINGTONE_SET or ERROR broadcast.
          Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
          ringtoneIntent.putExtra("com.bradador.bts.SetRingtoneService.AUDIO_ITEM", item);
          ringtoneIntent.putExtra("com.bradador.bts.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          ringtoneIntent.putExtra("com.bradador.bts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(ringtoneIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  private String getRingtoneTypeName(int ringtoneType)
  {
    int nameResId;
    // Any type other than alarm, ringtone or notification throws IllegalArgumentException; the
    // callers here pass only those three.
    if (ringtoneType != RingtoneManager.TYPE_ALARM)
    {
      switch (ringtoneType)
      {
      case RingtoneManager.TYPE_RINGTONE:
        nameResId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameResId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    else
    {
      nameResId = R.string.alarm_sound;
    }
    return getString(nameResId);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Reconciles each playlist item's cache record with the files on storage and with the service's
   * playback state off the main thread, then redraws the rows if any record changed. All state is
   * read through parentTaskHolder, which must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio510385 parentTaskHolder;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = this.parentTaskHolder.playlist;
      boolean changed = false;
      // Nothing is checked without a playlist and a connected cache service, and the result is
      // then false.
      if ((currentPlaylist != null) && (this.parentTaskHolder.audioCacheService != null))
      {
        boolean storageAvailable = CacheSettings.isStorageAvailable();
        boolean downloadAllowed = CacheSettings.isDownloadAllowed();
        if (this.parentTaskHolder.audioService != null)
        {
          boolean samePlaylist = this.parentTaskHolder.playlist.isSamePlaylist(this.parentTaskHolder.audioService.getPlaylist());
          // When the service plays another playlist, items are compared with AudioItem.empty()
          // instead of its current item. samePlaylist being false also skips the playback-state
          // block below.
          AudioItem currentItem = samePlaylist ? this.parentTaskHolder.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.parentTaskHolder.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = this.parentTaskHolder.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.matches(currentItem);
              // Per record: a cached flag whose file is absent or whose storage is unavailable is
              // cleared; a DOWNLOADED record without the flag gains it if the file exists, or
              // drops to NONE.
              if (this.parentTaskHolder.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = this.parentTaskHolder.audioCacheService.getItem(uri);
                if (cacheItem.cached)
                {
                  if (!((storageAvailable) && (this.parentTaskHolder.isCachedFileAvailable(cacheItem.fileName))))
                  {
                    this.parentTaskHolder.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((storageAvailable) && (this.parentTaskHolder.isCachedFileAvailable(cacheItem.fileName)))
                    this.parentTaskHolder.audioCacheService.setItemFlag(uri, true);
                  else
                    this.parentTaskHolder.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // A QUEUED record starts its download when downloads are allowed and the item is
                // cacheable and not live; a PLAYING or STREAMING record that is not the service's
                // current item becomes STOPPED.
                if ((downloadAllowed) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isCacheable()) && (!item.type.isLiveStream()))
                    this.parentTaskHolder.audioCacheService.downloadFile(item.uri);
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  this.parentTaskHolder.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item of the playing playlist takes its state from the service:
              // STREAMING or PLAYING while playing, PAUSED while paused; in any other service
              // state it is left as is.
              if ((samePlaylist) && (isCurrent))
              {
                AudioCacheService cacheService;
                CacheItem.CacheState newState;
                if (this.parentTaskHolder.audioService.isPlaying())
                {
                  if (this.parentTaskHolder.audioService.isStreaming())
                  {
                    cacheService = this.parentTaskHolder.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    cacheService = this.parentTaskHolder.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.parentTaskHolder.audioService.isPaused())
                    continue;
                  cacheService = this.parentTaskHolder.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                cacheService.setItemStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the file flags are reconciled; playback states are not touched.
          int count = this.parentTaskHolder.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = this.parentTaskHolder.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (this.parentTaskHolder.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = this.parentTaskHolder.audioCacheService.getItem(uri);
                if (cacheItem.cached)
                {
                  if ((storageAvailable) && (this.parentTaskHolder.isCachedFileAvailable(cacheItem.fileName)))
                    continue;
                  this.parentTaskHolder.audioCacheService.setItemFlag(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if ((storageAvailable) && (this.parentTaskHolder.isCachedFileAvailable(cacheItem.fileName)))
                    this.parentTaskHolder.audioCacheService.setItemFlag(uri, true);
                  else
                    this.parentTaskHolder.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.parentTaskHolder.playlist != null)
      {
        AudioCacheService cacheService = this.parentTaskHolder.audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // Rows redraw only if the task was not cancelled, something changed and the list view still
      // exists.
      if ((!isCancelled()) && (changed) && (this.parentTaskHolder.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.parentTaskHolder.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service is known and plays this activity's playlist.
      if (!Audio510385.this.isPlayingCurrentPlaylist())
        return;
      if ("com.bradador.bts.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.bradador.bts.extra.STATE");
        intent.getIntExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlayerState.valueOf(state))
        {
        // Preparing shows the new now-playing text and the pause button and zeroes the progress;
        // Stopped resets the bar and clears the title unless it reads no_track; Playing runs a
        // full updatePlayerUi; Paused shows play and starts blinking the time.
        case Preparing:
          if (Audio510385.this.audioService != null)
            Audio510385.this.setTrackTitle(Audio510385.this.audioService.getNowPlayingText());
          Audio510385.this.updatePlayPauseButtons(true);
          Audio510385.this.stopBlinking();
          if (Audio510385.this.seekBar != null)
            Audio510385.this.seekBar.setProgress(0);
          Audio510385.this.setCurrentTimeText("0:00");
          break;
        case Stopped:
          Audio510385.this.resetSeekBar();
          Audio510385.this.updatePlayPauseButtons(false);
          Audio510385.this.stopBlinking();
          if ((Audio510385.this.statusText != null) && (!Audio510385.this.statusText.equals(Audio510385.this.getString(R.string.no_track))))
            Audio510385.this.setTrackTitle("");
          break;
        case Playing:
          Audio510385.this.updatePlayerUi();
          Audio510385.this.updatePlayPauseButtons(true);
          Audio510385.this.stopBlinking();
          break;
        case Paused:
          Audio510385.this.updatePlayPauseButtons(false);
          Audio510385.this.startBlinking();
          break;
        default:
          break;
        }
        // Every state change redraws the rows so they reflect the new state.
        RecyclerView.Adapter adapter = Audio510385.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("com.bradador.bts.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio510385.this.seekBar != null)
        {
          // A missing position extra moves the bar to 0.
          int position = intent.getIntExtra("com.bradador.bts.extra.SEEK_POSITION", 0);
          Audio510385.this.seekBar.setProgress(position);
          Audio510385.this.setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.bradador.bts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.bradador.bts.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes no_track; while the service is stopped, new text is
        // blanked unless the title already reads no_track.
        if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
        {
          if ((Audio510385.this.audioService != null) && (Audio510385.this.audioService.getState() == AudioService.PlayerState.Stopped) && (Audio510385.this.statusText != null) && (!Audio510385.this.statusText.equals(Audio510385.this.getString(R.string.no_track))))
            nowPlayingText = "";
        }
        else
        {
          nowPlayingText = Audio510385.this.getString(R.string.no_track);
        }
        Audio510385.this.setTrackTitle(nowPlayingText);
        return;
      }
      // ERROR puts its message in the title; TRACK_CHANGED passes through without a change.
      if ((!"com.bradador.bts.broadcast.TRACK_CHANGED".equals(action)) && ("com.bradador.bts.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.bradador.bts.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          Audio510385.this.setTrackTitle(errorMessage);
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.bradador.bts.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.bradador.bts.SetRingtoneService.ERROR".equals(action);
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Whether to hand the result to the service is decided before this.playlist is replaced,
      // against the old playlist: yes when the service exists and has no playlist or the same one.
      // The persisted modes then override the loaded ones, the service is synced, the list
      // refreshed and the playlist saved again.
      if ("com.bradador.bts.Audio510385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean attachToService = true;
        if ((Audio510385.this.audioService == null) || ((Audio510385.this.audioService.getPlaylist() != null) && (!Audio510385.this.audioService.getPlaylist().isSamePlaylist(Audio510385.this.playlist))))
          attachToService = false;
        Playlist.RepeatMode repeatMode = Audio510385.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio510385.this.getShuffleMode();
        Playlist loadedPlaylist = Audio510385_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio510385.this.playlist = loadedPlaylist;
          Audio510385.this.playlist.repeatMode = repeatMode;
          Audio510385.this.playlist.shuffleMode = shuffleMode;
          Audio510385.this.syncServicePlaylist(Audio510385.this.playlist);
          Audio510385.this.refreshPlaylistView();
          Audio510385.this.updateModeIndicators();
          Audio510385.this.savePlaylist();
          if (attachToService)
          {
            Audio510385.this.audioService.setPlaylist(Audio510385.this.playlist);
            Audio510385.this.audioService.startPosition = 0;
          }
          Audio510385.this.updatePlayerUi();
          // Blinking resumes if the service is paused on this playlist.
          if ((Audio510385.this.audioService != null) && (Audio510385.this.isPlayingCurrentPlaylist()) && (Audio510385.this.audioService.getState() == AudioService.PlayerState.Paused))
            Audio510385.this.startBlinking();
        }
        return;
      }
      if ("com.bradador.bts.Audio510385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved playlist could be used, so it is rebuilt by expansion.
        Audio510385.this.expandPlaylist();
        return;
      }
      if ("com.bradador.bts.Audio510385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Follows the same steps as PLAYLIST_LOADED without saving, since the expansion request
        // already asked the manager to save, and stops the refresh spinner even when no playlist
        // came back.
        boolean attachToService = true;
        if ((Audio510385.this.audioService == null) || ((Audio510385.this.audioService.getPlaylist() != null) && (!Audio510385.this.audioService.getPlaylist().isSamePlaylist(Audio510385.this.playlist))))
          attachToService = false;
        Playlist.RepeatMode repeatMode = Audio510385.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio510385.this.getShuffleMode();
        Playlist expandedPlaylist = Audio510385_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Audio510385.this.playlist = expandedPlaylist;
          Audio510385.this.playlist.repeatMode = repeatMode;
          Audio510385.this.playlist.shuffleMode = shuffleMode;
          Audio510385.this.syncServicePlaylist(Audio510385.this.playlist);
          Audio510385.this.refreshPlaylistView();
          Audio510385.this.updateModeIndicators();
          if (attachToService)
          {
            Audio510385.this.audioService.setPlaylist(Audio510385.this.playlist);
            Audio510385.this.audioService.startPosition = 0;
          }
        }
        Audio510385.this.stopRefreshAnimation();
        return;
      }
      // On ERROR only ERROR_EXPANDING has an effect, stopping the spinner; PLAYLIST_SAVED and the
      // other statuses change nothing, and an unknown status name makes valueOf throw.
      if ((!"com.bradador.bts.Audio510385.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.bradador.bts.Audio510385.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.bradador.bts.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            Audio510385.this.stopRefreshAnimation();
            return;
          default:
            return;
          }
        }
      }
    }
  }
}
