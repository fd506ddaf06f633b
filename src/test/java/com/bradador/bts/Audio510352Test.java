package com.bradador.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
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

  static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  static String row(Activity screen, int position) {
    RecyclerView list = screen.findViewById(R.id.recycler);
    return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title))
        .getText().toString();
  }

  static void tapRow(Host host, Activity screen, int position) {
    RecyclerView list = screen.findViewById(R.id.recycler);
    list.findViewHolderForAdapterPosition(position).itemView.performClick();
    host.run();
  }

  static void tap(Host host, Activity screen, int id) {
    screen.findViewById(id).performClick();
    host.run();
  }

  /** Picks an entry of a track's context menu: the group is the action, the item the track. */
  static void contextItem(Host host, Activity screen, int group, int position) {
    RoboMenuItem item = new RoboMenuItem(position);
    item.setGroupId(group);
    screen.onContextItemSelected(item);
    host.run();
  }

  static Menu menu(Activity screen) {
    return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
  }

  /** The track-info dialog once its lookup has ended. */
  static String[] trackInfo(Host host, Activity screen, int position) {
    contextItem(host, screen, 6, position);
    host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    Dialog dialog = ShadowDialog.getLatestDialog();
    String[] fields = new String[5];
    int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text};
    for (int i = 0; i < ids.length; i++) {
      fields[i] = ((TextView) dialog.findViewById(ids[i])).getText().toString();
    }
    // Robolectric prepares a managed dialog only when it creates it, so the next lookup gets a new one.
    screen.removeDialog(2);
    return fields;
  }

  @Test
  public void showsItsThreeTracks() {
    Audio510352 screen = controller.get();
    assertEquals("Tones", screen.getTitle().toString());
    assertEquals("A440", row(screen, 0));
    assertEquals("Remote tone", row(screen, 1));
    assertEquals("Live radio", row(screen, 2));
  }

  @Test
  public void playsPausesAndSkips() {
    Audio510352 screen = controller.get();
    tapRow(host, screen, 0);
    assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
    assertEquals("A440", text(screen, R.id.track_title));
    assertEquals("1:00", text(screen, R.id.time_total));
    assertEquals("0:00", text(screen, R.id.time_current));

    tap(host, screen, R.id.pause);
    assertEquals(AudioService.PlayerState.Paused, host.audioService.getState());
    tap(host, screen, R.id.next);
    assertEquals("Remote tone", host.audioService.getCurrentItem().title);
    assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
    tap(host, screen, R.id.prev);
    assertEquals("A440", text(screen, R.id.track_title));
  }

  @Test
  public void shuffleAndRepeatStaySetWhenTheScreenIsRecreated() {
    menu(controller.get()).performIdentifierAction(R.id.shuffle_mode_on, 0);
    menu(controller.get()).performIdentifierAction(R.id.repeat_mode_all, 0);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
    controller.recreate();
    host.run();
    Menu menu = menu(controller.get());
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
  }

  @Test
  public void trackInfoShowsTheAssetsTagsAndTheStreamsStatus() {
    String[] asset = trackInfo(host, controller.get(), 0);
    assertEquals("A440 Test Signal Test Tones 2024", asset[0] + " " + asset[1] + " " + asset[2] + " " + asset[3]);
    String[] stream = trackInfo(host, controller.get(), 2);
    assertTrue(stream[0], stream[0].endsWith("Stub Song"));
    assertTrue(stream[4], stream[4].contains("Listeners: 3 of 5"));
  }

  @Test
  public void setsATrackAsTheNotificationSound() {
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
    contextItem(host, controller.get(), 2, 0);
    assertEquals("Set as the notification sound", ShadowToast.getTextOfLatestToast());
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void sharesATrack() {
    contextItem(host, controller.get(), 4, 1);
    Intent share = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Remote tone"));
  }

  @Test
  public void expandsAndSavesOnFirstOpenThenLoadsTheFile() {
    assertEquals(PlaylistStatus.SAVED, Audio510352_PlaylistManager.readStatus(host.app));
    assertTrue(new File(host.app.getFilesDir(), "Audio510352_playlist.json").exists());
    controller.pause().stop().destroy();
    host.server.stop(); // the .pls can't be fetched again, so the tracks come from the file
    Audio510352 again = host.open(host.home().get(), Audio510352.class).get();
    assertEquals("Live radio", row(again, 2));
  }

  @Test
  public void upReturnsToTheLauncher() {
    shadowOf(controller.get()).clickMenuItem(android.R.id.home);
    Intent up = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
    assertTrue(controller.get().isFinishing());
  }
}
