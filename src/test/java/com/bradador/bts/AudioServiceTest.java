/*
 * Robolectric tests that drive AudioService by handing start commands to it directly and idling
 * the main looper, then compare a log of its local state broadcasts with the expected sequence.
 * The shadow media player gives tracks a and b a 1000 ms length, so advancing the looper clock
 * ends or fails a track at a chosen moment. Focus changes are fed straight to the listener the
 * service registered, and the playlist-loading path is exercised through the pending intent and
 * the static load callback.
 */
package com.bradador.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  /**
   * Only these two URLs get media info in setUp; track c stays unregistered.
   */
  private static final String A = "http://127.0.0.1/a.mp3", B = "http://127.0.0.1/b.mp3";
  private static final String EXTRA = "com.bradador.bts.extra.";
  private final Context context = RuntimeEnvironment.getApplication();
  private final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
  private final List<String> log = new ArrayList<>();
  /**
   * Index 0 is the asset "c.mp3" titled c, 1 is A titled a, 2 is B titled b; the null third array
   * leaves descriptions unset. The titles are what the log shows as now-playing text.
   */
  private final Playlist playlist = new Playlist.PlaylistExpander("Audio1/list", "List")
      .addTracks(new String[] {"c.mp3", A, B}, new String[] {"c", "a", "b"}, new String[3], new String[] {"asset", "file", "file"})
      .build();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context c, Intent intent) {
      String state = intent.getStringExtra(EXTRA + "STATE");
      // An intent without a STATE extra is logged as ERROR; otherwise e.g. "Playing a 1000" or
      // "Preparing a -1", where -1 is the duration reported while nothing is prepared.
      log.add(state == null ? "ERROR" : state + " " + service.getNowPlayingText() + " " + service.getDuration());
    }
  };
  private AudioService service;

  @Before
  public void setUp() {
    // The notification's content intent must target this class, as playPauseResumeStop checks.
    playlist.ownerClassName = "com.bradador.bts.Audio1";
    // MediaInfo(1000, 0) is a 1000 ms track with no preparation delay, so it plays as soon as the
    // looper idles.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new ShadowMediaPlayer.MediaInfo(1000, 0));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), new ShadowMediaPlayer.MediaInfo(1000, 0));
    IntentFilter filter = new IntentFilter("com.bradador.bts.broadcast.STATE_CHANGED");
    filter.addAction("com.bradador.bts.broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    broadcasts.registerReceiver(receiver, filter);
    AudioService created = Robolectric.buildService(AudioService.class).create().get();
    // Tests use the instance the binder's serviceRef holds, as a bound client would reach it.
    service = (AudioService) ((ServiceBinder) created.onBind(new Intent())).serviceRef.get();
  }

  @After
  public void tearDown() {
    // Without this the receiver would go on adding to the log during later tests.
    broadcasts.unregisterReceiver(receiver);
  }

  private void command(Intent intent) {
    service.onStartCommand(intent, 0, 1);
    // Local broadcasts are posted to the main looper, so nothing reaches the log until it idles.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void play(int index) {
    service.setPlaylist(playlist);
    // Resets any saved position so each play starts from the beginning of the track.
    service.startPosition = 0;
    command(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", index));
  }

  private void idleFor(long millis) {
    // Moves the looper clock, which is what makes the shadow player complete or fail a track.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void playPauseResumeStop() {
    // Resuming after a pause logs Playing again without a new Preparing; stop logs duration -1.
    play(1);
    assertTrue(service.isStreaming());
    // The saved intent behind the foreground notification's content intent.
    Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
    assertEquals("com.bradador.bts.Audio1", open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("fromNotification", false));
    command(new Intent(service.getPauseAction()));
    command(new Intent(service.getPlayAction()));
    command(new Intent(service.getStopAction()));
    assertEquals(Arrays.asList("Preparing a -1", "Playing a 1000", "Paused a 1000", "Playing a 1000", "Stopped a -1"), log);
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void transientFocusLossResumesOnlyWhenArmed() {
    play(1);
    // The listener from the last focus request the service made.
    AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
        .getLastAudioFocusRequest().listener;
    service.setAutoResume(false);
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    // With auto-resume off, regaining focus after a transient loss leaves playback paused.
    assertTrue(service.isPaused());
    command(new Intent(service.getPlayAction()));
    service.setAutoResume(true);
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertTrue(service.isPlaying());
  }

  @Test
  public void completionAdvancesByRepeatMode() {
    // Each idleFor(1000) ends one track: a advances to b, ONE_TRACK replays b, and OFF at the last
    // track stops on b, leaving the index at 2.
    play(1);
    idleFor(1000);
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    idleFor(1000);
    service.setRepeatMode(Playlist.RepeatMode.OFF);
    idleFor(1000);
    assertEquals(Arrays.asList("Preparing a -1", "Playing a 1000", "Preparing b -1", "Playing b 1000",
        "Preparing b -1", "Playing b 1000", "Stopped b -1"), log);
    assertEquals(2, playlist.getCurrentIndex());
    assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
  }

  @Test
  public void failingTrackSendsStoppedBeforeError() {
    ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
    failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    // Replaces B's info so playback fails 500 ms in.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), failing);
    play(2);
    idleFor(500);
    play(0); // an asset that is not in the APK
    // Both failures broadcast Stopped before ERROR; the missing asset fails before reaching
    // Playing.
    assertEquals(Arrays.asList("Preparing b -1", "Playing b 1000", "Stopped b -1", "ERROR",
        "Preparing c -1", "Stopped c -1", "ERROR"), log);
  }

  @Test
  public void autoplayWaitsForItsPlaylistAndFailsWhenItDoesNotLoad() {
    String prefix = "com.bradador.bts.Audio1.PlaylistManager.";
    // Autoplay request that names a playlist id the service does not yet hold, plus a pending
    // intent that starts a LOAD action on a playlist manager.
    Intent autoplay = new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1)
        .putExtra(EXTRA + "PLAYLIST_ID", "Audio1/list").putExtra(EXTRA + "TITLE", "b")
        .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", prefix)
        .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, new Intent("LOAD").setClassName(context, "com.bradador.bts.Audio1_PlaylistManager"), 0));
    command(autoplay);
    // Robolectric records the LOAD service started through the pending intent rather than running
    // it.
    assertEquals("LOAD", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    // Static hand-off of the loaded playlist; the idle lets the service take it up and play track
    // b.
    AudioService.onPlaylistLoaded(playlist);
    shadowOf(Looper.getMainLooper()).idle();
    assertSame(playlist, service.getPlaylist());
    command(autoplay.putExtra(EXTRA + "PLAYLIST_ID", "Audio2/list"));
    // A PLAYLIST_NOT_LOADED broadcast on the prefix from the request ends the pending autoplay for
    // "Audio2/list" with Stopped and ERROR.
    broadcasts.sendBroadcast(new Intent(prefix + "broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("Preparing b -1", "Playing b 1000", "Stopped b -1", "ERROR"), log);
  }
}
