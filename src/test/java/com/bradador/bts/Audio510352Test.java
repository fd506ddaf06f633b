/*
 * Drives the Audio510352 screen through the Host helper, which opens it from the launcher screen
 * before each test and closes it after. The tests cover the track list, the playback controls,
 * shuffle and repeat surviving recreation, and track info for an asset and a live stream. They
 * also cover the row context actions, the saved playlist file and up navigation.
 */
package com.bradador.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.Menu;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio510352Test {
  private Host host;
  private ActivityController<Audio510352> controller;

  @Before
  public void setUp() throws Exception {
    host = new Host();
    controller = host.open(host.home().get(), Audio510352.class);
  }

  @After
  public void tearDown() {
    host.close();
  }

  @Test
  public void showsItsThreeTracks() {
    Audio510352 screen = controller.get();
    assertEquals("Tones", screen.getTitle().toString());
    assertEquals("A440", host.row(screen, 0));
    assertEquals("Remote tone", host.row(screen, 1));
    assertEquals("Live radio", host.row(screen, 2));
  }

  @Test
  public void playsPausesAndSkips() {
    Audio510352 screen = controller.get();
    host.tapRow(screen, 0);
    assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
    assertEquals("A440", host.text(screen, R.id.track_title));
    // The A440 asset lasts one minute, shown in m:ss form, and the position starts at 0:00.
    assertEquals("1:00", host.text(screen, R.id.time_total));
    assertEquals("0:00", host.text(screen, R.id.time_current));

    host.tap(screen, R.id.pause);
    assertEquals(AudioService.PlayerState.Paused, host.audioService.getState());
    // Next from a paused track moves to the second row and starts playing it.
    host.tap(screen, R.id.next);
    assertEquals("Remote tone", host.audioService.getCurrentItem().title);
    assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
    host.tap(screen, R.id.prev);
    assertEquals("A440", host.text(screen, R.id.track_title));
  }

  @Test
  public void shuffleAndRepeatStaySetWhenTheScreenIsRecreated() {
    // Both menu choices are made on the same screen instance; the repeat mode is checked on the
    // service before the screen is recreated.
    Host.menu(controller.get()).performIdentifierAction(R.id.shuffle_mode_on, 0);
    Host.menu(controller.get()).performIdentifierAction(R.id.repeat_mode_all, 0);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
    controller.recreate();
    host.run();
    // The menu is read from the new screen instance, so the checked items show what it restored.
    Menu menu = Host.menu(controller.get());
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
  }

  @Test
  public void trackInfoShowsTheAssetsTagsAndTheStreamsStatus() {
    String[] asset = host.trackInfo(controller.get(), 0);
    // The first four entries are joined with spaces, so this checks the asset's title, artist,
    // album and year in that order.
    assertEquals("A440 Test Signal Test Tones 2024", asset[0] + " " + asset[1] + " " + asset[2] + " " + asset[3]);
    String[] stream = host.trackInfo(controller.get(), 2);
    // For the live stream the first entry ends with the song title from the status page, and entry
    // four carries the listener counts.
    assertTrue(stream[0], stream[0].endsWith("Stub Song"));
    assertTrue(stream[4], stream[4].contains("Listeners: 3 of 5"));
  }

  @Test
  public void setsATrackAsTheNotificationSound() {
    // Both permissions are granted up front; the toast and the stored default notification URI
    // then show that the action went through.
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
    host.contextItem(controller.get(), 2, 0);
    assertEquals("Set as the notification sound", ShadowToast.getTextOfLatestToast());
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void sharesATrack() {
    host.contextItem(controller.get(), 4, 1);
    // Sharing starts an ACTION_SEND intent whose text includes the track title.
    Intent share = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Remote tone"));
  }

  @Test
  public void expandsAndSavesOnFirstOpenThenLoadsTheFile() {
    // The first open already marked the playlist as saved and wrote its JSON file to the app's
    // files directory.
    assertEquals(PlaylistStatus.SAVED, Audio510352_PlaylistManager.readStatus(host.app));
    assertTrue(new File(host.app.getFilesDir(), "Audio510352_playlist.json").exists());
    controller.pause().stop().destroy();
    host.server.stop(); // the .pls can't be fetched again, so the tracks come from the file
    // A fresh screen instance, opened the same way as in setUp.
    Audio510352 again = host.open(host.home().get(), Audio510352.class).get();
    assertEquals("Live radio", host.row(again, 2));
  }

  @Test
  public void upReturnsToTheLauncher() {
    // Up starts HomeActivity explicitly and finishes this screen.
    shadowOf(controller.get()).clickMenuItem(android.R.id.home);
    Intent up = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
    assertTrue(controller.get().isFinishing());
  }
}
