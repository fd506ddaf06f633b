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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio510385 extends AndromoActivity
 implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean initialized = true;

  // Decides whether the parent activity can be reached
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  private int toolbarColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingTrackItem;
  TrackInfoTask pendingTask;
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  private boolean refreshAnimating;
  private boolean refreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private PlaylistLoader trackInfoTaskHolder;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  int themeColor = -1;
  /**
   * -1 means no ringtone request pending. It is set when a request starts and cleared on every
   * outcome.
   */
  private int pendingRingtoneType = -1;
  private int pendingRingtoneItem = -1;
  private PlayerType streamType = PlayerType.STREAM;
  private Toast toast = null;
  private int normalColor = -536870913;
  private int activeColor = -536870913;
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * -1 means no track was requested through the AutoPlayTrack extra.
   */
  private int autoPlayTrack = -1;

  /**
   * Binding callback. When the service already holds the same playlist, the activity adopts it.
   * When the service holds none or an empty one, it is given ours. Any requested auto-play is then
   * started.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      Audio510385.this.audioService = (AudioService)((ServiceBinder)paramIBinder).serviceRef.get();
      Audio510385.this.serviceBound = true;
      Audio510385.this.updatePlayerUi();
      if ((Audio510385.this.audioService != null) && (Audio510385.this.isPlayingCurrentPlaylist()) && (Audio510385.this.audioService.getState() == AudioService.PlayerState.Paused))
        Audio510385.this.startBlinking();
      if ((Audio510385.this.playlist != null) && (Audio510385.this.audioService != null))
      {
        Playlist localPlaylist = Audio510385.this.audioService.getPlaylist();
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          // Only the same playlist is adopted. If the service is playing a different, non-empty
          // playlist, this.playlist is left as is and the service keeps its own.
          if (Audio510385.this.playlist.isSamePlaylist(localPlaylist))
          {
            Audio510385.this.playlist = localPlaylist;
            // startIndex 0 and autoStart false keep the handover from starting playback. playTrack
            // below is the only call here that starts it.
            Audio510385.this.audioService.startPosition = 0;
            Audio510385.this.audioService.setAutoResume(false);
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Audio510385.this.recyclerView.getAdapter();
            if (localPlaylistAdapter != null)
              localPlaylistAdapter.setPlaylist(localPlaylist);
          }
        }
        else
        {
          Audio510385.this.audioService.setPlaylist(Audio510385.this.playlist);
          Audio510385.this.audioService.startPosition = 0;
          Audio510385.this.audioService.setAutoResume(false);
        }
        // An explicit track from the launching intent wins over the generic auto-play flag. Both
        // are cleared so each fires at most once.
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
      // This runs even without a playlist, so the shuffle and repeat indicators reflect stored
      // preferences after every bind.
      Audio510385.this.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      // Only the bound flag is cleared here. audioService keeps its last reference until onDestroy
      // clears it.
      Audio510385.this.serviceBound = false;
    }
  };

  /**
   * The shared cache file name and this activity's own cache file name are set once the cache
   * service connects.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      Audio510385.this.audioCacheService = (AudioCacheService)((ServiceBinder)paramIBinder).serviceRef.get();
      Audio510385.this.cacheBound = true;
      Audio510385.this.audioCacheService.selectFile("audio_cache.dat");
      Audio510385.this.audioCacheService.mergeAndDelete("Audio510385_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      Audio510385.this.cacheBound = false;
      Audio510385.this.trackInfoTaskHolder = null;
    }
  };

  /**
   * Alternates the current time between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps its layout
   * space, so the controls don't shift while paused.
   */
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio510385.this.currentTimeView != null)
      {
        TextView localTextView;
        int i;
        if (Audio510385.this.blinkVisible)
        {
          localTextView = Audio510385.this.currentTimeView;
          i = 0;
        }
        else
        {
          localTextView = Audio510385.this.currentTimeView;
          i = 4;
        }
        localTextView.setVisibility(i);
        Audio510385.this.blinkVisible = !Audio510385.this.blinkVisible;
      }
    }
  });

  /**
   * Reschedules itself every 1000 ms only while the service is playing, so the loop ends on its
   * own once playback pauses or stops, or the seek bar is gone. A position of -1 means none is
   * known and shows 0:00.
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
          int i = Audio510385.this.audioService.getCurrentPosition();
          if (i != -1)
          {
            Audio510385.this.seekBar.setProgress(i);
            Audio510385.this.setCurrentTimeText(TimeFormatter.format(i));
          }
          else
          {
            Audio510385.this.seekBar.setProgress(i);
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
    return getString(com.bradador.bts.R.string.Audio510385_activity_title);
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
   * -1 foreground leaves the controls' background alone. The background color is always passed on,
   * and -1 there means theme fallback.
   */
  @Override
  protected void onToolbarSwatchReady(int foregroundColor, int backgroundColor)
  {
    if (foregroundColor != -1)
    {
      this.toolbarColor = foregroundColor;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(com.bradador.bts.R.id.music_controls);
      if (localLinearLayout != null)
        localLinearLayout.setBackgroundColor(this.toolbarColor);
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
    return getResources().getStringArray(com.bradador.bts.R.array.activity_000_classes);
  }

  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected void setContentView()
  {
    setContentView(com.bradador.bts.R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(com.bradador.bts.R.string.Audio510385_activity_title);
    // -1 is View.NO_ID, so the inflated view keeps the id from its own layout. If inflation yields
    // nothing, the stub is set GONE.
    ViewStub localViewStub = (ViewStub)findViewById(com.bradador.bts.R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(com.bradador.bts.R.layout.music_controls);
      localViewStub.setInflatedId(-1);
      if (localViewStub.inflate() == null)
        localViewStub.setVisibility(8);
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(com.bradador.bts.R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(com.bradador.bts.R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton localImageButton1 = (ImageButton)findViewById(com.bradador.bts.R.id.prev);
    if (localImageButton1 != null)
      localImageButton1.setOnClickListener(this);
    ImageButton localImageButton2 = (ImageButton)findViewById(com.bradador.bts.R.id.next);
    if (localImageButton2 != null)
      localImageButton2.setOnClickListener(this);
    ImageButton localImageButton3 = (ImageButton)findViewById(com.bradador.bts.R.id.indicator_shuffle);
    if (localImageButton3 != null)
      localImageButton3.setOnClickListener(this);
    ImageButton localImageButton4 = (ImageButton)findViewById(com.bradador.bts.R.id.indicator_repeat);
    if (localImageButton4 != null)
      localImageButton4.setOnClickListener(this);
    this.recyclerView = ((RecyclerView)findViewById(com.bradador.bts.R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // themeColor starts at -1 and is filled once with AppUtils.getAppNameResId. Share texts pass
    // it back to AppUtils.getAppName.
    if (this.themeColor == -1)
      this.themeColor = AppUtils.getAppNameResId(this);
    boolean restoringTrackInfo;
    // The keys here must match onSaveInstanceState exactly. A track info fetch that was still
    // running (GettingTrackInfo) also counts as restoring track info.
    if (paramBundle != null)
    {
      restoringTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = paramBundle.getString("LastBad7Html");
      this.pendingTrackItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackItem != null)
        restoringTrackInfo = true;
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.refreshAnimating = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.refreshAction = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent localIntent = getIntent();
    if ((localIntent != null) && (paramBundle == null))
    {
      this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // When the playlist manager is already loading or expanding (for example, started by a
    // previous instance), no new request is made. The result arrives through
    // PlaylistManagerReceiver.
    if (!Audio510385_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, com.bradador.bts.R.array.Audio510385_track_types, com.bradador.bts.R.array.Audio510385_track_files);
      // Expandable playlists come from the saved JSON with a maximum age of 86,400,000 ms (24 × 60
      // × 60 × 1000, one day). 0 is passed instead while the track info dialog is open or being
      // restored.
      if (this.playlistExpandable)
      {
        this.refreshAction = true;
        long l;
        if ((!this.showingTrackInfo) && (!restoringTrackInfo))
          l = 86400000L;
        else
          l = 0L;
        loadPlaylist(l);
      }
      else
      {
        // Non-expandable playlists are built synchronously from the resource arrays. ownerClassName is
        // the activity class name, the same one expandPlaylist sets.
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.path = "Audio510385/playlist_949517_798737_510385";
        Playlist.PlaylistExpander localTrackExpander = localPlaylistExpander.addTracks(this, com.bradador.bts.R.array.Audio510385_track_files, com.bradador.bts.R.array.Audio510385_track_titles, com.bradador.bts.R.array.Audio510385_track_descriptions, com.bradador.bts.R.array.Audio510385_track_types);
        localTrackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        localTrackExpander.shuffleMode = getShuffleMode();
        localTrackExpander.repeatMode = getRepeatMode();
        localTrackExpander.ownerClassName = getClass().getName();
        this.playlist = localTrackExpander.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // Only on a fresh create. After recreation the refresh flags come from the bundle.
      if (paramBundle == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, com.bradador.bts.R.array.Audio510385_track_types, com.bradador.bts.R.array.Audio510385_track_files);
        this.refreshAction = this.playlistExpandable;
      }
      if (Audio510385_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume while this screen is
    // shown.
    setVolumeControlStream(3);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(com.bradador.bts.R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null)
      this.lastRotation = localDisplay.getRotation();
    // -1 makes applyThemeColor take the foreground color from the toolbar theme.
    applyThemeColor(-1);
  }

  @Override
  protected void onDestroy()
  {
    // The track info fetch is cancelled so no result arrives to show a dialog after destroy.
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

  /**
   * Every key here is read back in onCreate. TrackInfoScrollY is stored only while the info dialog
   * is shown, so otherwise onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if (this.pendingTrackItem != null)
      paramBundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    paramBundle.putString("LastBad7Html", this.lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localScrollView = this.trackInfoView.findViewById(com.bradador.bts.R.id.scrollview);
      if (localScrollView != null)
      {
        this.trackInfoScrollY = localScrollView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
    paramBundle.putBoolean("NeedRefreshAction", this.refreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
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

  /**
   * The request code is the context menu group (1 ringtone, 2 notification, 3 alarm), mapped to
   * ring types 1, 2 and 4, the values of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
   * TYPE_ALARM. Pending state is cleared on every path.
   */
  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt)
    {
    case 1:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setRingtoneFromPlaylist(this.pendingRingtoneItem, 1);
      break;
    case 2:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setRingtoneFromPlaylist(this.pendingRingtoneItem, 2);
      break;
    case 3:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setRingtoneFromPlaylist(this.pendingRingtoneItem, 4);
      break;
    default:
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      break;
    }
    this.pendingRingtoneType = -1;
    this.pendingRingtoneItem = -1;
  }

  @Override
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    // 50 is the request code used by requestWriteSettingsPermission. The result code is ignored
    // and the permission re-checked directly. When it is still missing, the pending request is
    // dropped.
    if (paramInt1 == 50)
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
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }

  /**
   * After a restart, an expandable playlist is refreshed from the manager's last status: EXPANDED
   * triggers a new expansion, and SAVED reloads with the one-day maximum age.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus localPlaylistStatus = Audio510385_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (localPlaylistStatus == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(com.bradador.bts.R.id.contentAdLayout));
  }

  /**
   * serviceBinding keeps a second bindService from being issued before onServiceConnected sets
   * serviceBound. 1 is Context.BIND_AUTO_CREATE.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.streamType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent localIntent = new Intent("com.bradador.bts.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
      bindService(localIntent, this.playerConnection, 1);
    }
    // Receivers are registered only when null. onStop unregisters and nulls them, so each
    // start/stop pair registers exactly once.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter localIntentFilter1 = new IntentFilter("com.bradador.bts.broadcast.STATE_CHANGED");
      localIntentFilter1.addAction("com.bradador.bts.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter1.addAction("com.bradador.bts.broadcast.POSITION_CHANGED");
      localIntentFilter1.addAction("com.bradador.bts.broadcast.TRACK_CHANGED");
      localIntentFilter1.addAction("com.bradador.bts.broadcast.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter1);
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter localIntentFilter2 = new IntentFilter("com.bradador.bts.SetRingtoneService.RINGTONE_SET");
      localIntentFilter2.addAction("com.bradador.bts.SetRingtoneService.ERROR");
      localIntentFilter2.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null)
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, localIntentFilter2);
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter localIntentFilter3 = new IntentFilter("com.bradador.bts.Audio510385.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter3.addAction("com.bradador.bts.Audio510385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter3.addAction("com.bradador.bts.Audio510385.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter3.addAction("com.bradador.bts.Audio510385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter3.addAction("com.bradador.bts.Audio510385.PlaylistManager.broadcast.ERROR");
      localIntentFilter3.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, localIntentFilter3);
    }
    updatePlayerUi();
  }

  /**
   * The playlist is saved unless the manager is already saving or expanding. Views are dropped so
   * the next updatePlayerUi looks them up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio510385_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // Stop blinking; onServiceConnected starts it again if still paused
    stopBlinking();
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
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * Below API 23 WRITE_SETTINGS is granted at install time.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * 0 is PHONE_TYPE_NONE. A missing TelephonyManager counts as having telephony.
   */
  private boolean hasTelephony()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
  }

  /**
   * Dialog 2 is the track info view and dialog 3 the progress shown while it is fetched.
   * trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its children.
   */
  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    switch (paramInt)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(com.bradador.bts.R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramDialogInterface, int paramInt)
        {
          Audio510385.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          Audio510385.this.showingTrackInfo = false;
        }
      }).create();
    case 3:
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(com.bradador.bts.R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      // Cancelling the progress dialog cancels the fetch and drops the managed dialog, so the next
      // showDialog(3) starts again from onPrepareDialog.
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          if (Audio510385.this.pendingTask != null)
          {
            Audio510385.this.pendingTask.cancel(true);
            Audio510385.this.pendingTask = null;
            Audio510385.this.pendingTrackItem = null;
            Audio510385.this.removeDialog(3);
          }
        }
      });
      return localProgressDialog;
    default:
      return super.onCreateDialog(paramInt);
    }
  }

  /**
   * On every showDialog. Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the
   * background fetch for pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2)
    {
      // Each section (heading, divider line, text) is VISIBLE only for a non-empty value and GONE
      // otherwise, so missing fields leave no gap.
      if ((!this.showingTrackInfo) || (this.trackInfoView == null))
        return;
      TextView localTextView3 = (TextView)this.trackInfoView.findViewById(com.bradador.bts.R.id.title_text);
      if (localTextView3 != null)
      {
        String str6;
        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
          str6 = this.trackInfoTitle;
        else
          str6 = getString(com.bradador.bts.R.string.track_has_no_title);
        localTextView3.setText(str6);
      }
      View view = this.trackInfoView.findViewById(com.bradador.bts.R.id.artist_heading);
      View localView6 = this.trackInfoView.findViewById(com.bradador.bts.R.id.artist_line);
      TextView localTextView5 = (TextView)this.trackInfoView.findViewById(com.bradador.bts.R.id.artist_text);
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
      {
        if (view != null)
          view.setVisibility(0);
        if (localView6 != null)
          localView6.setVisibility(0);
        if (localTextView5 != null)
        {
          localTextView5.setText(this.trackInfoArtist);
          localTextView5.setVisibility(0);
        }
      }
      else
      {
        if (view != null)
          view.setVisibility(8);
        if (localView6 != null)
          localView6.setVisibility(8);
        if (localTextView5 != null)
          localTextView5.setVisibility(8);
      }
      View localView2 = this.trackInfoView.findViewById(com.bradador.bts.R.id.album_heading);
      View localView7 = this.trackInfoView.findViewById(com.bradador.bts.R.id.album_line);
      TextView localTextView2 = (TextView)this.trackInfoView.findViewById(com.bradador.bts.R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
      {
        if (localView2 != null)
          localView2.setVisibility(0);
        if (localView7 != null)
          localView7.setVisibility(0);
        if (localTextView2 != null)
        {
          localTextView2.setText(this.trackInfoAlbum);
          localTextView2.setVisibility(0);
        }
      }
      else
      {
        if (localView2 != null)
          localView2.setVisibility(8);
        if (localView7 != null)
          localView7.setVisibility(8);
        if (localTextView2 != null)
          localTextView2.setVisibility(8);
      }
      View localView4 = this.trackInfoView.findViewById(com.bradador.bts.R.id.year_heading);
      View localView8 = this.trackInfoView.findViewById(com.bradador.bts.R.id.year_line);
      TextView localTextView4 = (TextView)this.trackInfoView.findViewById(com.bradador.bts.R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
      {
        if (localView4 != null)
          localView4.setVisibility(0);
        if (localView8 != null)
          localView8.setVisibility(0);
        if (localTextView4 != null)
        {
          localTextView4.setText(this.trackInfoYear);
          localTextView4.setVisibility(0);
        }
      }
      else
      {
        if (localView4 != null)
          localView4.setVisibility(8);
        if (localView8 != null)
          localView8.setVisibility(8);
        if (localTextView4 != null)
          localTextView4.setVisibility(8);
      }
      View localView1 = this.trackInfoView.findViewById(com.bradador.bts.R.id.shoutcast_heading);
      View localView9 = this.trackInfoView.findViewById(com.bradador.bts.R.id.shoutcast_line);
      TextView localTextView1 = (TextView)this.trackInfoView.findViewById(com.bradador.bts.R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
      {
        if (localView1 != null)
          localView1.setVisibility(0);
        if (localView9 != null)
          localView9.setVisibility(0);
        if (localTextView1 != null)
        {
          localTextView1.setText(this.trackInfoShoutcast);
          localTextView1.setVisibility(0);
        }
      }
      else
      {
        if (localView1 != null)
          localView1.setVisibility(8);
        if (localView9 != null)
          localView9.setVisibility(8);
        if (localTextView1 != null)
          localTextView1.setVisibility(8);
      }
      View localView3 = this.trackInfoView.findViewById(com.bradador.bts.R.id.description_heading);
      View localView5 = this.trackInfoView.findViewById(com.bradador.bts.R.id.description_line);
      TextView localTextView6 = (TextView)this.trackInfoView.findViewById(com.bradador.bts.R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (localView3 != null)
          localView3.setVisibility(0);
        if (localView5 != null)
          localView5.setVisibility(0);
        if (localTextView6 != null)
        {
          localTextView6.setText(this.trackInfoDescription);
          localTextView6.setVisibility(0);
          // The scroll is posted so it runs after layout. Scrolling before the text is measured
          // would be clamped to 0 and lose the position restored from the bundle.
          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(com.bradador.bts.R.id.scrollview);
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
        if (localView3 != null)
          localView3.setVisibility(8);
        if (localView5 != null)
          localView5.setVisibility(8);
        if (localTextView6 != null)
          localTextView6.setVisibility(8);
      }
    }
    else if (paramInt == 3)
    {
      final AudioItem localAudioItem = this.pendingTrackItem;
      if (localAudioItem != null)
      {
        // Live streams only start a URL lookup when the URI differs from lastBadHtml. Otherwise
        // the dialog opens straight away with StreamInfo.empty().
        if (localAudioItem.type.isLiveStream())
        {
          if (isNewBadHtml(localAudioItem.uri))
          {
            this.pendingTrackItem = localAudioItem;
            UrlInfoTask localUrlInfoTask = new UrlInfoTask(new StreamInfoCallback(this, localAudioItem));
            this.pendingTask = localUrlInfoTask;
            localUrlInfoTask.execute(new String[] { localAudioItem.uri });
            return;
          }
          showTrackInfo(localAudioItem, StreamInfo.empty());
          return;
        }
        this.pendingTrackItem = localAudioItem;
        InfoCallback localStreamCallback = new TrackInfoCallback(this, localAudioItem);
        if (localAudioItem.isAsset())
        {
          AssetInfoTask localAssetInfoTask = new AssetInfoTask(localStreamCallback);
          this.pendingTask = localAssetInfoTask;
          try
          {
            String str2 = localAudioItem.uri;
            String str3 = (this.playlist != null) ? this.playlist.folder : null;
            // Asset path. A non-empty playlist folder is prefixed, so folder "music" and uri
            // "a.mp3" open "music/a.mp3". A null or empty folder uses the uri alone.
            String str4 = (str3 != null) && (!"".equals(str3)) ? str3 + "/" + str2 : str2;
            localAssetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(str4) });
            return;
          }
          catch (IOException localIOException)
          {
            localIOException.printStackTrace();
            this.pendingTask = null;
            this.pendingTrackItem = null;
            if (this.handler != null)
              this.handler.post(new ShowTrackInfoRunnable(this, localAudioItem));
            return;
          }
        }
        StreamInfoTask localStreamInfoTask = new StreamInfoTask(localStreamCallback);
        this.pendingTask = localStreamInfoTask;
        localStreamInfoTask.execute(new String[] { localAudioItem.uri });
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
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem localMenuItem1 = paramMenu.findItem(com.bradador.bts.R.id.shuffle_mode);
    if (localMenuItem1 != null)
    {
      SubMenu localSubMenu2 = localMenuItem1.getSubMenu();
      if (localSubMenu2 != null)
      {
        MenuItem localMenuItem3 = localSubMenu2.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? com.bradador.bts.R.id.shuffle_mode_off : com.bradador.bts.R.id.shuffle_mode_on);
        if (localMenuItem3 != null)
          localMenuItem3.setChecked(true);
      }
    }
    MenuItem localMenuItem2 = paramMenu.findItem(com.bradador.bts.R.id.repeat_mode);
    if (localMenuItem2 != null)
    {
      SubMenu localSubMenu1 = localMenuItem2.getSubMenu();
      if (localSubMenu1 != null)
      {
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        int j = com.bradador.bts.R.id.repeat_mode_off;
        switch (localRepeatMode)
        {
        case ONE_TRACK:
          j = com.bradador.bts.R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          j = com.bradador.bts.R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem localMenuItem4 = localSubMenu1.findItem(j);
        if (localMenuItem4 != null)
          localMenuItem4.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }

  /**
   * 2 is MenuItem.SHOW_AS_ACTION_ALWAYS. The refresh item is kept for startRefreshAnimation, and
   * an animation requested before the menu existed starts here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(com.bradador.bts.R.menu.audio_list_options_menu, paramMenu);
    if (this.shareMenuVisible)
    {
      MenuItem localMenuItem3 = paramMenu.findItem(com.bradador.bts.R.id.share);
      if (localMenuItem3 != null)
      {
        localMenuItem3.setShowAsAction(2);
        if (localMenuItem3 != null)
        {
          localMenuItem3.setShowAsAction(2);
          localMenuItem3.setIcon(com.bradador.bts.R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(com.bradador.bts.R.id.share);
    }
    if (this.refreshAction)
    {
      this.refreshMenuItem = paramMenu.findItem(com.bradador.bts.R.id.refresh);
      if (this.refreshAnimating)
        startRefreshAnimation();
    }
    else
    {
      this.refreshMenuItem = null;
      paramMenu.removeItem(com.bradador.bts.R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }

  /**
   * Shuffle items leave handled false, so super.onOptionsItemSelected also receives them after the
   * mode is set.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean handled;
    switch (paramMenuItem.getItemId())
    {
    case com.bradador.bts.R.id.goto_current_track:
      Toast.makeText(this, com.bradador.bts.R.string.no_current_track, 1).show();
      handled = true;
      break;
    case com.bradador.bts.R.id.refresh:
      savePlaylistState();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case com.bradador.bts.R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case com.bradador.bts.R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case com.bradador.bts.R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case com.bradador.bts.R.id.share:
      // Share text priority: the service's current title and URL, then the playlist's current
      // item, then the app name.
      String str1 = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String str3 = this.audioService.getNowPlayingText();
        if ((str3 != null) && (str3.length() > 0) && (!str3.equals(getString(com.bradador.bts.R.string.no_track))))
          str1 = getString(com.bradador.bts.R.string.listening_to, str3);
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.isWebUrl()))
        {
          if (str1.length() > 0)
            str1 = str1 + " ";
          str1 = str1 + localAudioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        str1 = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      String str2 = str1.length() == 0 ? getString(com.bradador.bts.R.string.listening_to, AppUtils.getAppName(this, this.themeColor)) : str1;
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", str2);
      startActivity(localIntent);
      handled = true;
      break;
    case com.bradador.bts.R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case com.bradador.bts.R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case com.bradador.bts.R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    if (!handled)
      return super.onOptionsItemSelected(paramMenuItem);
    return true;
  }

  /**
   * Builds the row menu. The group id encodes the action and the item id the playlist index, and
   * onContextItemSelected decodes both. The ringtone entry appears only on devices with telephony.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, paramInt, 0, com.bradador.bts.R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(com.bradador.bts.R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (hasTelephony()))
        paramContextMenu.add(1, paramInt, 0, com.bradador.bts.R.string.audio_context_menu_ringtone);
      if (this.notificationEnabled)
        paramContextMenu.add(2, paramInt, 0, com.bradador.bts.R.string.audio_context_menu_notification_sound);
      if (this.alarmEnabled)
        paramContextMenu.add(3, paramInt, 0, com.bradador.bts.R.string.audio_context_menu_alarm_sound);
      if (this.shareEnabled)
        paramContextMenu.add(4, paramInt, 0, com.bradador.bts.R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int i = paramMenuItem.getItemId();
    // The menu item id is the playlist index set in onCreateItemContextMenu, and the group id selects the
    // action. An id of -1 carries no index and goes straight to super.
    if (i != -1)
    {
      int j = paramMenuItem.getGroupId();
      if (j != 6)
      {
        Intent localIntent2 = null;
        boolean changed = false;
        menuSwitch:
        switch (j)
        {
        // Groups 1 to 3 first need WRITE_SETTINGS on API 23+, then storage permission. The group
        // number travels on as pendingRingtoneType and as the permission request code.
        case 1:
          if (this.ringtoneEnabled)
          {
            if (canWriteSettings())
            {
              requestStoragePermissionAndSet(1, i);
              return true;
            }
            requestWriteSettingsPermission(1, i);
            return true;
          }
          break;
        case 2:
          if (this.notificationEnabled)
          {
            if (canWriteSettings())
            {
              requestStoragePermissionAndSet(2, i);
              return true;
            }
            requestWriteSettingsPermission(2, i);
            return true;
          }
          break;
        case 3:
          if (this.alarmEnabled)
          {
            if (canWriteSettings())
            {
              requestStoragePermissionAndSet(3, i);
              return true;
            }
            requestWriteSettingsPermission(3, i);
            return true;
          }
          break;
        case 4:
          if (this.shareEnabled)
          {
            if (this.playlist != null)
            {
              AudioItem localAudioItem2 = this.playlist.getItem(i);
              if (localAudioItem2 != null)
              {
                String str1 = buildNowPlayingText(localAudioItem2);
                String str2 = str1.length() == 0 ? getString(com.bradador.bts.R.string.listening_to, AppUtils.getAppName(this, this.themeColor)) : str1;
                localIntent2 = new Intent("android.intent.action.SEND");
                localIntent2.setType("text/plain");
                localIntent2.putExtra("android.intent.extra.TEXT", str2);
              }
              else
              {
                Toast.makeText(this, com.bradador.bts.R.string.error_could_not_get_selected_item, 1).show();
              }
            }
            else
            {
              Toast.makeText(this, com.bradador.bts.R.string.error_no_playlist, 1).show();
            }
            if (localIntent2 != null)
            {
              startActivity(localIntent2);
              return true;
            }
          }
          break;
        default:
          switch (j)
          {
          case 11:
            // Group 11 downloads a track and plays it when done. The PLAY intent is wrapped in a
            // PendingIntent that the cache service fires after the download. Only streaming,
            // non-live items qualify.
            if (this.playlist != null)
            {
              AudioItem localAudioItem3 = this.playlist.getItem(i);
              if ((localAudioItem3 != null) && (localAudioItem3.isCacheable()) && (!localAudioItem3.type.isLiveStream()))
              {
                // Each PendingIntent gets a fresh request code from IdGenerator.nextId(). Extras
                // are not part of PendingIntent identity, so with equal intents and one code the
                // system would hand back an earlier PendingIntent with its old track index.
                int requestCode = IdGenerator.nextId();
                Playlist localPlaylist1 = this.playlist;
                String str3 = localAudioItem3.title;
                Intent localIntent3 = new Intent("com.bradador.bts.audio.action.PLAY", null, this, AudioService.class);
                localIntent3.putExtra("com.bradador.bts.extra.TRACK_INDEX", i);
                localIntent3.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
                if (localPlaylist1 != null)
                  localIntent3.putExtra("com.bradador.bts.extra.PLAYLIST_ID", localPlaylist1.id);
                localIntent3.putExtra("com.bradador.bts.extra.PLAYLIST_MANAGER_PREFIX", Audio510385_PlaylistManager.getActionPrefix());
                if ((str3 != null) && (!str3.isEmpty()))
                  localIntent3.putExtra("com.bradador.bts.extra.TITLE", str3);
                // The file name must match the one used by loadPlaylist, savePlaylist and
                // expandPlaylist, or the deferred load would read a different playlist file.
                Intent localLoadIntent = Audio510385_PlaylistManager.createLoadIntent(this, "Audio510385_playlist.json");
                localIntent3.putExtra("com.bradador.bts.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), localLoadIntent, 0));
                PendingIntent localPendingIntent = PendingIntent.getService(this, requestCode, localIntent3, 0);
                if (localPendingIntent != null)
                {
                  // When the cache service is bound it is called directly. Otherwise an explicit
                  // DOWNLOAD intent with the same URI and autoplay PendingIntent starts it.
                  if (this.audioCacheService != null)
                  {
                    this.audioCacheService.download(localAudioItem3.uri, false, true, localPendingIntent);
                    break;
                  }
                  Intent localIntent1 = new Intent("com.bradador.bts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  localIntent1.putExtra("com.bradador.bts.extra.FROM_URI", localAudioItem3.uri);
                  localIntent1.putExtra("com.bradador.bts.extra.AUTOPLAY", true);
                  localIntent1.putExtra("com.bradador.bts.extra.AUTOPLAY_INTENT", localPendingIntent);
                  startService(localIntent1);
                  break;
                }
                // A null PendingIntent ends here with an error toast and no download.
                Toast.makeText(this, com.bradador.bts.R.string.error_unable_to_start_audio_service, 1).show();
                return true;
              }
            }
            // A labelled break leaves both switches, so the analytics calls at the end of the
            // inner switch are skipped and the method returns true below. A plain break inside the
            // inner switch runs those calls first.
            break menuSwitch;
          case 12:
            if (this.playlist != null)
            {
              AudioItem localAudioItem4 = this.playlist.getItem(i);
              if ((localAudioItem4 != null) && (localAudioItem4.isCacheable()) && (!localAudioItem4.type.isLiveStream()))
              {
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.downloadFile(localAudioItem4.uri);
                  return true;
                }
                Intent localIntent4 = new Intent("com.bradador.bts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                localIntent4.putExtra("com.bradador.bts.extra.FROM_URI", localAudioItem4.uri);
                localIntent4.putExtra("com.bradador.bts.extra.AUTOPLAY", false);
                startService(localIntent4);
                return true;
              }
            }
            break menuSwitch;
          case 13:
            if ((this.playlist != null) && (this.audioCacheService != null))
            {
              AudioItem localAudioItem5 = this.playlist.getItem(i);
              if (localAudioItem5 != null)
              {
                this.audioCacheService.cancelDownload(localAudioItem5.uri);
                return true;
              }
            }
            break menuSwitch;
          case 14:
          case 15:
            playTrack(i);
            break;
          // Pause and stop (groups 16 and 17) only act on the track the service is playing from
          // this same playlist. Any other row falls through with no effect.
          case 16:
            if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
            {
              this.audioService.startPosition = 0;
              this.audioService.setAutoResume(false);
              localIntent2 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
              startService(localIntent2);
              return true;
            }
            break menuSwitch;
          case 17:
            if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
            {
              this.audioService.startPosition = 0;
              this.audioService.setAutoResume(false);
              localIntent2 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
              startService(localIntent2);
              return true;
            }
            break menuSwitch;
          // Restart seeks the playing track to 0 and clears its stored cache progress. For a row
          // that isn't playing, only the stored progress is cleared, and only when the cache
          // service is bound.
          case 18:
            if ((this.audioService != null) && (this.playlist != null))
            {
              if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
              {
                this.audioService.startPosition = 0;
                this.audioService.setAutoResume(false);
                this.audioService.seekTo(0);
                if (this.audioCacheService != null)
                  this.audioCacheService.setProgress2(this.playlist.getUri(i), 0);
                changed = true;
              }
              else if (this.audioCacheService != null)
              {
                this.audioCacheService.setProgress2(this.playlist.getUri(i), 0);
                changed = true;
              }
              if (changed)
              {
                RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
                if (localAdapter != null)
                {
                  localAdapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break menuSwitch;
          case 19:
            if (this.playlist != null)
            {
              AudioItem localAudioItem6 = this.playlist.getItem(i);
              if (localAudioItem6 != null)
              {
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.deleteItem(localAudioItem6.uri);
                  return true;
                }
                Intent localIntent5 = new Intent("com.bradador.bts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                localIntent5.putExtra("com.bradador.bts.extra.FROM_URI", localAudioItem6.uri);
                startService(localIntent5);
                return true;
              }
            }
            break menuSwitch;
          default:
            return super.onContextItemSelected(paramMenuItem);
          }
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      else if (this.playlist != null)
      {
        AudioItem localAudioItem1 = this.playlist.getItem(i);
        if (localAudioItem1 != null)
        {
          localAudioItem1.type.isLiveStream();
          this.pendingTrackItem = localAudioItem1;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(paramMenuItem);
  }

  @Override
  public void onClick(View paramView)
  {
    if (paramView != null)
    {
      int i = paramView.getId();
      if (i == com.bradador.bts.R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startPosition = 0;
          Intent localIntent3 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          // Without a playlist, index 0 is sent.
          localIntent3.putExtra("com.bradador.bts.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          localIntent3.putExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
          startService(localIntent3);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (i == com.bradador.bts.R.id.pause)
      {
        if (this.audioService != null)
        {
          Intent localIntent2 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(localIntent2);
        }
      }
      else if (i == com.bradador.bts.R.id.stop)
      {
        if (this.audioService != null)
        {
          Intent localIntent1 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(localIntent1);
        }
      }
      else if (i == com.bradador.bts.R.id.prev)
      {
        // Prev and next go through the service when it holds this playlist. Otherwise only the
        // local index moves and the list redraws.
        if (isPlayingCurrentPlaylist())
        {
          Intent localIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          startService(localIntent);
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter localAdapter4 = this.recyclerView.getAdapter();
          if (localAdapter4 != null)
            localAdapter4.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, com.bradador.bts.R.string.error_no_playlist, 1).show();
        }
      }
      else if (i == com.bradador.bts.R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          Intent localIntent2 = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          startService(localIntent2);
        }
        else if (this.playlist != null)
        {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter localAdapter3 = this.recyclerView.getAdapter();
          if (localAdapter3 != null)
            localAdapter3.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, com.bradador.bts.R.string.error_no_playlist, 1).show();
        }
      }
      else if (i == com.bradador.bts.R.id.indicator_shuffle)
      {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          Playlist.ShuffleMode localShuffleMode2 = Playlist.ShuffleMode.SHUFFLE;
          setPlaylistMode(localShuffleMode2, getString(com.bradador.bts.R.string.audio_shuffle_is_on));
        }
        else
        {
          Playlist.ShuffleMode localShuffleMode1 = Playlist.ShuffleMode.SEQUENTIAL;
          setPlaylistMode(localShuffleMode1, getString(com.bradador.bts.R.string.audio_shuffle_is_off));
        }
      }
      else if (i == com.bradador.bts.R.id.indicator_repeat)
        switch (getRepeatMode())
        {
        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
        case OFF:
          Playlist.RepeatMode localRepeatMode3 = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(localRepeatMode3, getString(com.bradador.bts.R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          Playlist.RepeatMode localRepeatMode2 = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(localRepeatMode2, getString(com.bradador.bts.R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          Playlist.RepeatMode localRepeatMode1 = Playlist.RepeatMode.OFF;
          setRepeatMode(localRepeatMode1, getString(com.bradador.bts.R.string.repeat_is_off));
          break;
        default:
          break;
        }
    }
  }

  /**
   * Negative positions (RecyclerView.NO_POSITION) are ignored.
   */
  @Override
  public void onItemClick(int paramInt)
  {
    if (paramInt < 0)
      return;
    playTrack(paramInt);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * paramLong is the maximum age in milliseconds of a saved playlist file the manager may accept.
   */
  private void loadPlaylist(long paramLong)
  {
    Intent localIntent = new Intent("com.bradador.bts.Audio510385.PlaylistManager.action.LOAD", null, this, Audio510385_PlaylistManager.class);
    localIntent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", "Audio510385_playlist.json");
    localIntent.putExtra("com.bradador.bts.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }

  /**
   * The playlist goes to the manager through the static setCurrentPlaylist, not the intent. It
   * must be set before startService.
   */
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.bradador.bts.Audio510385.PlaylistManager.action.SAVE", null, this, Audio510385_PlaylistManager.class);
    localIntent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", "Audio510385_playlist.json");
    Audio510385_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }

  /**
   * The expander is given no tracks here. The manager receives the resource array ids and is asked
   * to save the result afterwards.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.bradador.bts.Audio510385.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio510385_PlaylistManager.class);
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.path = "Audio510385/playlist_949517_798737_510385";
    localPlaylistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    localPlaylistExpander.shuffleMode = getShuffleMode();
    localPlaylistExpander.repeatMode = getRepeatMode();
    localPlaylistExpander.ownerClassName = getClass().getName();
    Audio510385_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
    localIntent.putExtra("com.bradador.bts.PlaylistManager.extra.FILES_RES_ID", com.bradador.bts.R.array.Audio510385_track_files);
    localIntent.putExtra("com.bradador.bts.PlaylistManager.extra.TITLES_RES_ID", com.bradador.bts.R.array.Audio510385_track_titles);
    localIntent.putExtra("com.bradador.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.bradador.bts.R.array.Audio510385_track_descriptions);
    localIntent.putExtra("com.bradador.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.bradador.bts.R.array.Audio510385_track_types);
    localIntent.putExtra("com.bradador.bts.PlaylistManager.extra.FILENAME", "Audio510385_playlist.json");
    localIntent.putExtra("com.bradador.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    startRefreshAnimation();
  }

  /**
   * -1 (no row fully visible, or an empty list) is stored as 0. Prefs are private to this
   * activity, and commit writes synchronously.
   */
  private void savePlaylistState()
  {
    if (this.layoutManager != null)
    {
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1)
        i = 0;
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
          if (this.playlist != null)
          {
            localEditor.putString("playerState", this.playlist.playerState.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }

  /**
   * Creates the adapter once, then only swaps its playlist. It restores the saved scroll position
   * and starts any requested auto-play.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      PlaylistAdapter localPlaylistAdapter2 = new PlaylistAdapter(this, this, this, this.playlist, com.bradador.bts.R.layout.audio_list_row_audio510385);
      this.recyclerView.setAdapter(localPlaylistAdapter2);
    }
    else
    {
      PlaylistAdapter localPlaylistAdapter1 = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (localPlaylistAdapter1 != null)
        localPlaylistAdapter1.setPlaylist(this.playlist);
    }
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null)
    {
      int j = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(j);
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean bool2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // Auto-play starts when the service is stopped, or paused on another playlist. The
        // requested track is consumed either way.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool2)))
          playTrack(this.autoPlayTrack);
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.autoPlayPending)
          return;
        boolean bool1 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool1)))
          playTrack(0);
      }
      this.autoPlayPending = false;
    }
  }

  /**
   * Without a refresh menu item yet, refreshAnimating records the request, and onCreateOptionsMenu
   * starts the animation once the item exists.
   */
  private void startRefreshAnimation()
  {
    boolean bool;
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(this.refreshMenuItem, com.bradador.bts.R.layout.actionbar_indeterminate_progress);
      bool = false;
    }
    else
    {
      bool = true;
    }
    this.refreshAnimating = bool;
  }

  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null)
      MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
    this.refreshAnimating = false;
  }

  private void setTotalTimeText(String paramString)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(com.bradador.bts.R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(paramString);
  }

  private void setCurrentTimeText(String paramString)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(com.bradador.bts.R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(paramString);
  }

  private void setTrackTitle(String paramString)
  {
    this.statusText = paramString;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(com.bradador.bts.R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(paramString);
  }

  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }

  /**
   * The playlist index is moved even when no service is bound. The play intent goes out only with
   * a service and an adapter item at that position.
   */
  private void playTrack(int paramInt)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(paramInt);
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem localAudioItem = null;
    if (localPlaylistAdapter != null)
      localAudioItem = (AudioItem)localPlaylistAdapter.getItem(paramInt);
    if ((localAudioItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setAutoResume(false);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.bradador.bts.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      this.trackTitleView = null;
      // When not bound, the same play intent is used to bind, and updatePlayerUi then runs from
      // onServiceConnected.
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(localIntent, this.playerConnection, 1);
        return;
      }
      updatePlayerUi();
    }
  }

  // Fills the track info fields from the item and the stream statistics
  private void setTrackInfo(AudioItem paramAudioItem, StreamInfo paramStreamInfo)
  {
    String str2;
    if ((paramStreamInfo != null) && (paramStreamInfo != StreamInfo.empty()))
    {
      String str1 = System.getProperty("line.separator");
      this.trackInfoTitle = paramStreamInfo.getSongTitle().length() > 0 ? paramAudioItem.title + str1 + str1 + paramStreamInfo.getSongTitle() : paramAudioItem.title;
      str2 = new StringBuilder()
          .append(getString(paramStreamInfo.status != 0 ? com.bradador.bts.R.string.metadata_status_online : com.bradador.bts.R.string.metadata_status_offline)).append(str1)
          .append(getString(com.bradador.bts.R.string.metadata_current_listeners, Integer.valueOf(paramStreamInfo.currentListeners), Integer.valueOf(paramStreamInfo.uniqueListeners))).append(str1)
          .append(getString(com.bradador.bts.R.string.metadata_peak_listeners, Integer.valueOf(paramStreamInfo.peakListeners))).append(str1)
          .append(getString(com.bradador.bts.R.string.metadata_max_listeners, Integer.valueOf(paramStreamInfo.maxListeners))).append(str1)
          .append(getString(com.bradador.bts.R.string.metadata_bitrate, Integer.valueOf(paramStreamInfo.bitrate)))
          .toString();
    }
    else
    {
      this.trackInfoTitle = paramAudioItem.title;
      str2 = "";
    }
    this.trackInfoShoutcast = str2;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = paramAudioItem.description;
  }

  /**
   * Clears the pending fetch, then posts the dialog work to the main-thread handler, so it runs
   * after the caller returns, whichever thread delivered the result.
   */
  void showTrackInfo(final AudioItem paramAudioItem, final StreamInfo paramStreamInfo)
  {
    this.pendingTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null)
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog is removed before the info dialog is shown. scrollY is reset so a
          // new item opens at the top. showingTrackInfo must be true before showDialog(2), since
          // onPrepareDialog returns early without it.
          Audio510385.this.removeDialog(3);
          Audio510385.this.setTrackInfo(paramAudioItem, paramStreamInfo);
          Audio510385.this.trackInfoScrollY = 0;
          Audio510385.this.showingTrackInfo = true;
          Audio510385.this.showDialog(2);
          Audio510385.this.isNewBadHtml(paramAudioItem.uri);
        }
      });
  }

  /**
   * Records the pending request, then sets the sound at once if storage permission is held. If it
   * was denied before, a rationale dialog comes first. The request code equals paramInt1 and
   * returns in onRequestPermissionsResult.
   */
  private void requestStoragePermissionAndSet(int paramInt1, int paramInt2)
  {
    this.pendingRingtoneType = paramInt1;
    this.pendingRingtoneItem = paramInt2;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(com.bradador.bts.R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramDialogInterface, int paramInt)
          {
            // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE. showConfirmDialog
            // passes this one listener for both buttons.
            switch (paramInt)
            {
            case -2:
              Audio510385.this.pendingRingtoneType = -1;
              Audio510385.this.pendingRingtoneItem = -1;
              return;
            case -1:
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
          public final void onCancel(DialogInterface paramDialogInterface)
          {
            Audio510385.this.pendingRingtoneType = -1;
            Audio510385.this.pendingRingtoneItem = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      return;
    }
    switch (paramInt1)
    {
    case 1:
      setRingtoneFromPlaylist(paramInt2, 1);
      break;
    case 2:
      setRingtoneFromPlaylist(paramInt2, 2);
      break;
    case 3:
      // Menu type 3 (alarm) becomes ring type 4.
      setRingtoneFromPlaylist(paramInt2, 4);
      break;
    default:
      break;
    }
    this.pendingRingtoneType = -1;
    this.pendingRingtoneItem = -1;
  }

  /**
   * Opens the system WRITE_SETTINGS screen for this package. The answer is checked in
   * onActivityResult under request code 50.
   */
  private void requestWriteSettingsPermission(int paramInt1, int paramInt2)
  {
    this.pendingRingtoneType = paramInt1;
    this.pendingRingtoneItem = paramInt2;
    showConfirmDialog(getString(com.bradador.bts.R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        switch (paramInt)
        {
        case -2:
          Audio510385.this.pendingRingtoneType = -1;
          Audio510385.this.pendingRingtoneItem = -1;
          return;
        case -1:
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.bradador.bts"));
          Audio510385.this.startActivityForResult(localIntent, 50);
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
      public final void onCancel(DialogInterface paramDialogInterface)
      {
        Audio510385.this.pendingRingtoneType = -1;
        Audio510385.this.pendingRingtoneItem = -1;
      }
    });
  }

  // Hands the new playlist to the service, keeping the service's current track where possible
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.prepare();
        // When the service's playlist is identical to ours, no index matching is done, and only
        // the player state and the handover below apply.
        if (!localPlaylist.isIdentical(this.playlist))
        {
          if (!localPlaylist.isSamePlaylist(paramPlaylist))
            return;
          // The service's own index is trusted only if its item still matches the service's
          // current item. Otherwise the current item is searched in the new list, first as an item
          // and then by URI. Example: a track at 3 in the old list and 5 in the new one leaves the
          // new list at index 5.
          int j = localPlaylist.getCurrentIndex();
          if ((j == -1) || (!AudioItem.areSame(localPlaylist.getItem(j), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              j = paramPlaylist.indexOf(localAudioItem);
              if (j == -1)
                j = paramPlaylist.indexOfUri(localAudioItem.uri);
            }
            else
            {
              j = -1;
            }
          }
          if (paramPlaylist.isValidIndex(j))
            paramPlaylist.setCurrentIndex(j);
        }
        // Copying the state lets row indicators show playing or paused at once, before the next
        // state broadcast.
        paramPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.startPosition = 0;
    }
  }

  /**
   * False for a null or empty path or an unbound cache service.
   */
  private boolean isCachedFileAvailable(String paramString)
  {
    return (this.audioCacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.audioCacheService.getFilePath(paramString)).exists());
  }

  private boolean isPlayingCurrentPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when playing and the service holds
   * this playlist.
   */
  private void updatePlayPauseButtons(boolean paramBoolean)
  {
    boolean playing = (paramBoolean) && (isPlayingCurrentPlaylist());
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(com.bradador.bts.R.id.play));
    if (this.playButton != null)
    {
      if (playing)
        this.playButton.setVisibility(8);
      else
        this.playButton.setVisibility(0);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(com.bradador.bts.R.id.pause));
    if (this.pauseButton != null)
    {
      if (playing)
      {
        this.pauseButton.setVisibility(0);
        return;
      }
      this.pauseButton.setVisibility(8);
    }
  }

  /**
   * One Toast is reused, so quick taps replace its text instead of queuing toasts.
   */
  private void showToast(String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", 0);
      if (this.toast != null)
      {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }

  private void resetSeekBar()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(com.bradador.bts.R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  private void startBlinking()
  {
    if (this.blinkHelper != null)
      this.blinkHelper.start();
  }

  /**
   * Visibility is restored because the blink may have stopped on the invisible phase.
   */
  void stopBlinking()
  {
    if ((this.blinkHelper != null) && (this.currentTimeView != null))
    {
      this.blinkHelper.stop();
      this.currentTimeView.setVisibility(0);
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

  /**
   * The seek bar is looked up every time because onStop clears it. Layouts without one return here
   * without touching other controls.
   */
  private void updatePlayerUi()
  {
    this.seekBar = ((SeekBar)findViewById(com.bradador.bts.R.id.seekbar));
    if (this.seekBar == null)
      return;
    if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
    {
      this.seekBar.setEnabled(true);
      if (this.audioService.hasTrack())
      {
        this.seekBar.setMax(this.audioService.getDuration());
        // The service title replaces the shown one only when nothing is shown yet or the
        // placeholder no_track is shown. This keeps newer now-playing text.
        if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(com.bradador.bts.R.string.no_track))))
          setTrackTitle(this.audioService.getNowPlayingText());
        int i = this.audioService.getCurrentPosition();
        String str1;
        if (i != -1)
        {
          this.seekBar.setProgress(i);
          str1 = TimeFormatter.format(i);
        }
        else
        {
          this.seekBar.setProgress(0);
          str1 = "0:00";
        }
        setCurrentTimeText(str1);
        int j = this.audioService.getDuration();
        setTotalTimeText(j != -1 ? TimeFormatter.format(j) : "0:00");
        if (this.audioService.isPlaying())
          this.seekBar.postDelayed(this.progressUpdater, 1000L);
      }
      else
      {
        this.seekBar.setProgress(0);
      }
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
        {
          // Only user drags seek, and only while the service is on this playlist. The time label
          // follows the drag either way.
          if ((paramBoolean) && (Audio510385.this.audioService != null))
          {
            if (Audio510385.this.isPlayingCurrentPlaylist())
              Audio510385.this.audioService.seekTo(paramInt);
            Audio510385.this.setCurrentTimeText(TimeFormatter.format(paramInt));
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar paramSeekBar)
        {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar paramSeekBar)
        {
        }
      });
      updatePlayPauseButtons(this.audioService.isPlaying());
      return;
    }
    // Idle state, used whenever the service is missing or plays another playlist.
    this.seekBar.setEnabled(false);
    this.seekBar.setProgress(0);
    updatePlayPauseButtons(false);
    setCurrentTimeText("0:00");
    setTotalTimeText("0:00");
    setTrackTitle(getString(com.bradador.bts.R.string.no_track));
    stopBlinking();
    RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
    if (localAdapter != null)
      localAdapter.notifyDataSetChanged();
  }

  /**
   * -1 means no swatch color: the toolbar theme's foreground is used, and if that theme attribute
   * is missing, normalColor keeps its previous value. The shuffle and repeat indicators use
   * activeColor, everything else normalColor.
   */
  private void applyThemeColor(int paramInt)
  {
    if (paramInt == -1)
    {
      int j = ThemeUtils.resolveResourceId(this, com.bradador.bts.R.attr.toolbar_theme);
      if (j != 0)
      {
        paramInt = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, j));
        this.normalColor = paramInt;
      }
    }
    else
    {
      this.normalColor = paramInt;
    }
    this.activeColor = this.normalColor;
    int k = ThemeUtils.resolveResourceId(this, com.bradador.bts.R.attr.toolbar_theme);
    if (k != 0)
      this.activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, k), this.normalColor);
    ImageView localImageView1 = (ImageView)findViewById(com.bradador.bts.R.id.play);
    if (localImageView1 != null)
      localImageView1.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView2 = (ImageView)findViewById(com.bradador.bts.R.id.pause);
    if (localImageView2 != null)
      localImageView2.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    TextView localTextView1 = (TextView)findViewById(com.bradador.bts.R.id.track_title);
    if (localTextView1 != null)
      localTextView1.setTextColor(this.normalColor);
    TextView localTextView2 = (TextView)findViewById(com.bradador.bts.R.id.time_current);
    if (localTextView2 != null)
      localTextView2.setTextColor(this.normalColor);
    ImageView localImageView5 = (ImageView)findViewById(com.bradador.bts.R.id.prev);
    if (localImageView5 != null)
      localImageView5.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView6 = (ImageView)findViewById(com.bradador.bts.R.id.next);
    if (localImageView6 != null)
      localImageView6.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView7 = (ImageView)findViewById(com.bradador.bts.R.id.indicator_shuffle);
    if (localImageView7 != null)
      localImageView7.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView8 = (ImageView)findViewById(com.bradador.bts.R.id.indicator_repeat);
    if (localImageView8 != null)
      localImageView8.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    TextView localTextView3 = (TextView)findViewById(com.bradador.bts.R.id.time_total);
    if (localTextView3 != null)
      localTextView3.setTextColor(this.normalColor);
  }

  /**
   * The service's playlist is shuffled only when its order differs from ours, so a shared or
   * already matching list is not shuffled twice. The mode is stored under PLAYLIST_MODE, which
   * getShuffleMode reads first.
   */
  private void setPlaylistMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = paramShuffleMode;
      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }
    Playlist localPlaylist;
    if (this.audioService != null)
      localPlaylist = this.audioService.getPlaylist();
    else
      localPlaylist = null;
    if (localPlaylist != null)
    {
      localPlaylist.shuffleMode = paramShuffleMode;
      if ((paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!localPlaylist.hasSameOrder(this.playlist))))
        localPlaylist.shuffle();
    }
    updateShuffleIndicator(paramShuffleMode);
    SharedPreferences localSharedPreferences = getAudioPreferences();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode paramShuffleMode)
  {
    ImageButton localImageButton = (ImageButton)findViewById(com.bradador.bts.R.id.indicator_shuffle);
    if (localImageButton != null)
    {
      int i;
      switch (paramShuffleMode)
      {
      case SEQUENTIAL:
        localImageButton.setImageDrawable(getResources().getDrawable(com.bradador.bts.R.drawable.ic_shuffle_black_24dp));
        i = this.activeColor;
        break;
      case SHUFFLE:
        i = this.normalColor;
        break;
      default:
        localImageButton.setImageDrawable(getResources().getDrawable(com.bradador.bts.R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageButton.setColorFilter(i, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The mode goes to both the service and the local playlist and is stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(paramRepeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = paramRepeatMode;
    updateRepeatIndicator(paramRepeatMode);
    SharedPreferences localSharedPreferences = getAudioPreferences();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  private void updateRepeatIndicator(Playlist.RepeatMode paramRepeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(com.bradador.bts.R.id.indicator_repeat);
    if (localImageView != null)
    {
      int i;
      switch (paramRepeatMode)
      {
      case OFF:
        localImageView.setImageDrawable(getResources().getDrawable(com.bradador.bts.R.drawable.ic_repeat_black_24dp));
        i = this.activeColor;
        break;
      case ONE_TRACK:
        localImageView.setImageDrawable(getResources().getDrawable(com.bradador.bts.R.drawable.ic_repeat_one_black_24dp));
        i = this.normalColor;
        break;
      case ALL_TRACKS:
        localImageView.setImageDrawable(getResources().getDrawable(com.bradador.bts.R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.resolveColor(this, com.bradador.bts.R.attr.colorPrimary));
        i = this.normalColor;
        break;
      default:
        localImageView.setImageDrawable(getResources().getDrawable(com.bradador.bts.R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageView.setColorFilter(i, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The stored preference wins, with SEQUENTIAL as its default. valueOf throws
   * IllegalArgumentException for an unknown stored name. The playlist, service and SEQUENTIAL
   * fallbacks apply only when no preferences are returned.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences localSharedPreferences = getAudioPreferences();
    Playlist.ShuffleMode localShuffleMode;
    if (localSharedPreferences != null)
      localShuffleMode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    else
      localShuffleMode = null;
    if (localShuffleMode == null)
    {
      if (this.playlist != null)
        return this.playlist.shuffleMode;
      if (this.audioService != null)
        return this.audioService.getShuffleMode();
      localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return localShuffleMode;
  }

  /**
   * Same rules as getShuffleMode, with OFF as the default.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences localSharedPreferences = getAudioPreferences();
    Playlist.RepeatMode localRepeatMode;
    if (localSharedPreferences != null)
      localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    else
      localRepeatMode = null;
    if (localRepeatMode == null)
    {
      if (this.playlist != null)
        return this.playlist.repeatMode;
      if (this.audioService != null)
        return this.audioService.getRepeatMode();
      localRepeatMode = Playlist.RepeatMode.OFF;
    }
    return localRepeatMode;
  }

  /**
   * Builds the share text. Example: title "Song", artist "A", no album, year "1999" gives "Song
   * (A, 1999)", followed by " " and the URI when the item has one. An item without a title uses
   * its URI alone. A non-empty result is wrapped in listening_to; with neither title nor URI the
   * result is empty.
   */
  private String buildNowPlayingText(AudioItem paramAudioItem)
  {
    String str1 = "";
    if (paramAudioItem != null)
    {
      String str4 = paramAudioItem.title;
      if ((str4 != null) && (str4.length() > 0))
      {
        String str5 = paramAudioItem.artist;
        String str3 = paramAudioItem.album;
        String str2 = paramAudioItem.year;
        boolean bool1 = (str5 != null) && (str5.length() > 0);
        boolean bool2 = (str3 != null) && (str3.length() > 0);
        boolean bool3 = (str2 != null) && (str2.length() > 0);
        if ((bool1) || (bool2) || (bool3))
        {
          String str6 = str4 + " (";
          if (bool1)
          {
            String str7 = str6 + str5;
            str6 = bool2 ? str7 + ", " + str3 : str7;
            if (bool3)
              str6 = str6 + ", " + str2;
          }
          else if (!bool2)
          {
            if (bool3)
              str6 = str6 + str2;
          }
          else
          {
            str6 = str6 + str3;
            if (bool3)
              str6 = str6 + ", " + str2;
          }
          str4 = str6 + ")";
        }
        str1 = paramAudioItem.isWebUrl() ? (str4.length() > 0 ? str4 + " " : str4) + paramAudioItem.uri : str4;
      }
      else
      {
        String str8 = paramAudioItem.uri;
        if ((str8 != null) && (str8.length() > 0))
          str1 = paramAudioItem.uri;
      }
    }
    return (str1.length() > 0) ? getString(com.bradador.bts.R.string.listening_to, str1) : "";
  }

  /**
   * The file name is not tied to this activity, so the stored shuffle and repeat modes are shared
   * by anything using the same name.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.bradador.bts.AudioActivity", 0);
  }

  /**
   * True for any non-null URI that differs from lastBadHtml. While lastBadHtml is null, every
   * non-null URI counts as new.
   */
  private boolean isNewBadHtml(String paramString)
  {
    return (paramString != null) && (!paramString.equals(this.lastBadHtml));
  }

  /**
   * Needs external storage in state "mounted" (MEDIA_MOUNTED). Live streams and, on devices
   * without telephony, the phone ringtone are refused with a toast. The work itself is done by
   * SetRingtoneService.
   */
  private void setRingtoneFromPlaylist(int paramInt1, int paramInt2)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem;
        if (this.playlist.isValidIndex(paramInt1))
          localAudioItem = this.playlist.getItem(paramInt1);
        else
          localAudioItem = null;
        if (localAudioItem != null)
        {
          if (localAudioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(com.bradador.bts.R.string.unable_to_set_live_stream, getRingtoneTypeName(paramInt2)), 1).show();
            return;
          }
          if ((!hasTelephony()) && (paramInt2 == 1))
          {
            Toast.makeText(this, com.bradador.bts.R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
          }
          Intent localIntent = new Intent(this, SetRingtoneService.class);
          localIntent.putExtra("com.bradador.bts.SetRingtoneService.AUDIO_ITEM", localAudioItem);
          localIntent.putExtra("com.bradador.bts.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          localIntent.putExtra("com.bradador.bts.SetRingtoneService.RINGTONE_TYPE", paramInt2);
          startService(localIntent);
          return;
        }
        Toast.makeText(this, com.bradador.bts.R.string.error_could_not_get_selected_item, 1).show();
        return;
      }
      Toast.makeText(this, com.bradador.bts.R.string.error_no_playlist, 1).show();
      return;
    }
    Toast.makeText(this, getString(com.bradador.bts.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(paramInt2)), 1).show();
  }

  /**
   * Only ring types 1, 2 and 4 are valid. Anything else throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int paramInt)
  {
    int i;
    if (paramInt != 4)
    {
      switch (paramInt)
      {
      case 1:
        i = com.bradador.bts.R.string.ringtone;
        break;
      case 2:
        i = com.bradador.bts.R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + paramInt);
      }
    }
    else
    {
      i = com.bradador.bts.R.string.alarm_sound;
    }
    return getString(i);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
    }
  }

  /**
   * Background task that reconciles each playlist item's cache entry with the files on disk and
   * with what the service is playing. It returns Boolean.TRUE when any entry changed so
   * onPostExecute can refresh the list. parentTaskHolder must be set before execute().
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio510385 parentTaskHolder;

    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      Playlist localPlaylist = this.parentTaskHolder.playlist;
      boolean changed = false;
      if ((localPlaylist != null) && (this.parentTaskHolder.audioCacheService != null))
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
            AudioItem localAudioItem = this.parentTaskHolder.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String uri = localAudioItem.uri;
              boolean isCurrent = localAudioItem.matches(currentItem);
              if (this.parentTaskHolder.audioCacheService.hasItem(uri))
              {
                CacheItem localCacheItem = this.parentTaskHolder.audioCacheService.getItem(uri);
                // An entry marked downloaded whose file is missing, or whose storage is
                // unavailable, is marked not downloaded.
                if (localCacheItem.cached)
                {
                  if (!((storageAvailable) && (this.parentTaskHolder.isCachedFileAvailable(localCacheItem.fileName))))
                  {
                    this.parentTaskHolder.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((storageAvailable) && (this.parentTaskHolder.isCachedFileAvailable(localCacheItem.fileName)))
                    this.parentTaskHolder.audioCacheService.setItemFlag(uri, true);
                  else
                    this.parentTaskHolder.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }
                CacheItem.CacheState localCacheState = localCacheItem.state;
                // Queued entries start downloading only when DeviceState allows it, and never for
                // live streams.
                if ((downloadAllowed) && (localCacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem.isCacheable()) && (!localAudioItem.type.isLiveStream()))
                    this.parentTaskHolder.audioCacheService.downloadFile(localAudioItem.uri);
                }
                else if (((localCacheState == CacheItem.CacheState.PLAYING) || (localCacheState == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  this.parentTaskHolder.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if ((samePlaylist) && (isCurrent))
              {
                AudioCacheService localAudioCacheService;
                CacheItem.CacheState newState;
                if (this.parentTaskHolder.audioService.isPlaying())
                {
                  if (this.parentTaskHolder.audioService.isStreaming())
                  {
                    localAudioCacheService = this.parentTaskHolder.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    localAudioCacheService = this.parentTaskHolder.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  // A current track that is neither playing nor paused keeps its cache state, and
                  // changed is not set for it.
                  if (!this.parentTaskHolder.audioService.isPaused())
                    continue;
                  localAudioCacheService = this.parentTaskHolder.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                localAudioCacheService.setItemStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a bound audio service, only the file checks run. Playback states are left
          // untouched.
          int count = this.parentTaskHolder.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = this.parentTaskHolder.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String uri = localAudioItem.uri;
              if (this.parentTaskHolder.audioCacheService.hasItem(uri))
              {
                CacheItem localCacheItem = this.parentTaskHolder.audioCacheService.getItem(uri);
                if (localCacheItem.cached)
                {
                  if ((storageAvailable) && (this.parentTaskHolder.isCachedFileAvailable(localCacheItem.fileName)))
                    continue;
                  this.parentTaskHolder.audioCacheService.setItemFlag(uri, false);
                }
                else
                {
                  if (localCacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if ((storageAvailable) && (this.parentTaskHolder.isCachedFileAvailable(localCacheItem.fileName)))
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
        AudioCacheService localAudioCacheService = this.parentTaskHolder.audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean)paramObject;
      // The list is redrawn only for a finished, uncancelled run that changed something.
      if ((!isCancelled()) && (localBoolean) && (this.parentTaskHolder.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = this.parentTaskHolder.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Every broadcast is ignored while the service plays another playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      if (!Audio510385.this.isPlayingCurrentPlaylist())
        return;
      if ("com.bradador.bts.broadcast.STATE_CHANGED".equals(str1))
      {
        String str2 = paramIntent.getStringExtra("com.bradador.bts.extra.STATE");
        paramIntent.getIntExtra("com.bradador.bts.extra.PLAYER_TYPE", 0);
        // valueOf throws for a null or unknown state name.
        switch (AudioService.PlayerState.valueOf(str2))
        {
        // Pause is shown as soon as preparing starts, so the user can stop a slow stream before it
        // plays.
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
          // The title is cleared on stop unless the placeholder no_track is shown.
          if ((Audio510385.this.statusText != null) && (!Audio510385.this.statusText.equals(Audio510385.this.getString(com.bradador.bts.R.string.no_track))))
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
        // Rows are redrawn after every state change so their play indicators follow the service.
        RecyclerView.Adapter localAdapter = Audio510385.this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
        return;
      }
      if ("com.bradador.bts.broadcast.POSITION_CHANGED".equals(str1))
      {
        if (Audio510385.this.seekBar != null)
        {
          int i = paramIntent.getIntExtra("com.bradador.bts.extra.SEEK_POSITION", 0);
          Audio510385.this.seekBar.setProgress(i);
          Audio510385.this.setCurrentTimeText(TimeFormatter.format(i));
        }
        return;
      }
      if ("com.bradador.bts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str1))
      {
        String str4 = paramIntent.getStringExtra("com.bradador.bts.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. While the service is stopped with a real title shown,
        // incoming text is blanked instead.
        if ((str4 != null) && (str4.length() != 0))
        {
          if ((Audio510385.this.audioService != null) && (Audio510385.this.audioService.getState() == AudioService.PlayerState.Stopped) && (Audio510385.this.statusText != null) && (!Audio510385.this.statusText.equals(Audio510385.this.getString(com.bradador.bts.R.string.no_track))))
            str4 = "";
        }
        else
        {
          str4 = Audio510385.this.getString(com.bradador.bts.R.string.no_track);
        }
        Audio510385.this.setTrackTitle(str4);
        return;
      }
      // TRACK_CHANGED is received but changes nothing here. ERROR shows its message in the title.
      if ((!"com.bradador.bts.broadcast.TRACK_CHANGED".equals(str1)) && ("com.bradador.bts.broadcast.ERROR".equals(str1)))
      {
        String str3 = paramIntent.getStringExtra("com.bradador.bts.extra.ERROR_MESSAGE");
        if (str3 != null)
          Audio510385.this.setTrackTitle(str3);
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      if (!"com.bradador.bts.SetRingtoneService.RINGTONE_SET".equals(str1))
        "com.bradador.bts.SetRingtoneService.ERROR".equals(str1);
    }
  }

  /**
   * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces
   * this.playlist, takes the stored shuffle and repeat modes, and is synced to the service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      if ("com.bradador.bts.Audio510385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str1))
      {
        // attachToService is decided before this.playlist is replaced, so it compares the
        // service's playlist with the old one. It stays true when the service has no playlist at
        // all.
        boolean attachToService = true;
        if ((Audio510385.this.audioService == null) || ((Audio510385.this.audioService.getPlaylist() != null) && (!Audio510385.this.audioService.getPlaylist().isSamePlaylist(Audio510385.this.playlist))))
          attachToService = false;
        Playlist.RepeatMode localRepeatMode1 = Audio510385.this.getRepeatMode();
        Playlist.ShuffleMode localShuffleMode1 = Audio510385.this.getShuffleMode();
        Playlist localPlaylist1 = Audio510385_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist1 != null)
        {
          Audio510385.this.playlist = localPlaylist1;
          Audio510385.this.playlist.repeatMode = localRepeatMode1;
          Audio510385.this.playlist.shuffleMode = localShuffleMode1;
          Audio510385.this.syncServicePlaylist(Audio510385.this.playlist);
          Audio510385.this.refreshPlaylistView();
          Audio510385.this.updateModeIndicators();
          // A loaded playlist is saved again right away, so the modes just applied from
          // preferences are written with it.
          Audio510385.this.savePlaylist();
          if (attachToService)
          {
            Audio510385.this.audioService.setPlaylist(Audio510385.this.playlist);
            Audio510385.this.audioService.startPosition = 0;
          }
          Audio510385.this.updatePlayerUi();
          if ((Audio510385.this.audioService != null) && (Audio510385.this.isPlayingCurrentPlaylist()) && (Audio510385.this.audioService.getState() == AudioService.PlayerState.Paused))
            Audio510385.this.startBlinking();
        }
        return;
      }
      if ("com.bradador.bts.Audio510385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str1))
      {
        Audio510385.this.expandPlaylist();
        return;
      }
      // Unlike the loaded case, this branch does not call savePlaylist. expandPlaylist already
      // asks the manager to save via SAVE_AFTER_EXPANDING.
      if ("com.bradador.bts.Audio510385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str1))
      {
        boolean attachToService = true;
        if ((Audio510385.this.audioService == null) || ((Audio510385.this.audioService.getPlaylist() != null) && (!Audio510385.this.audioService.getPlaylist().isSamePlaylist(Audio510385.this.playlist))))
          attachToService = false;
        Playlist.RepeatMode localRepeatMode2 = Audio510385.this.getRepeatMode();
        Playlist.ShuffleMode localShuffleMode2 = Audio510385.this.getShuffleMode();
        Playlist localPlaylist2 = Audio510385_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist2 != null)
        {
          Audio510385.this.playlist = localPlaylist2;
          Audio510385.this.playlist.repeatMode = localRepeatMode2;
          Audio510385.this.playlist.shuffleMode = localShuffleMode2;
          Audio510385.this.syncServicePlaylist(Audio510385.this.playlist);
          Audio510385.this.refreshPlaylistView();
          Audio510385.this.updateModeIndicators();
          if (attachToService)
          {
            Audio510385.this.audioService.setPlaylist(Audio510385.this.playlist);
            Audio510385.this.audioService.startPosition = 0;
          }
        }
        // The refresh animation stops even when the manager returns no playlist, so the spinner
        // cannot stay on after a failed expansion.
        Audio510385.this.stopRefreshAnimation();
        return;
      }
      // PLAYLIST_SAVED needs no action. Only ERROR_EXPANDING changes the UI, by stopping the
      // refresh animation started by expandPlaylist.
      if ((!"com.bradador.bts.Audio510385.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str1)) && ("com.bradador.bts.Audio510385.PlaylistManager.broadcast.ERROR".equals(str1)))
      {
        String str2 = paramIntent.getStringExtra("com.bradador.bts.PlaylistManager.extra.STATUS");
        if (str2 != null)
        {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant.
          PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(str2);
          switch (localPlaylistStatus)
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
