package com.bradador.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio510422Test {
  private Host host;
  private ActivityController<Audio510422> controller;
  private Audio510422 screen;

  @Before
  public void setUp() throws Exception {
    host = new Host();
    controller = host.open(host.home().get(), Audio510422.class);
    screen = controller.get();
  }

  @After
  public void tearDown() {
    controller.pause().stop().destroy(); // its receivers stay in the process-wide broadcast manager
    host.close();
  }

  @Test
  public void showsPlaysAndTellsTheAssetsTags() {
    assertEquals("Tones 422", screen.getTitle().toString());
    assertEquals("A440", host.row(screen, 0));
    assertEquals("Radio stream", host.row(screen, 2));
    host.tapRow(screen, 0);
    assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
    assertEquals("A440", host.text(screen, R.id.track_title));
    String[] asset = host.trackInfo(screen, 0);
    assertEquals("A440 Test Signal Test Tones 2024", asset[0] + " " + asset[1] + " " + asset[2] + " " + asset[3]);
  }

  /** The live stream goes to the status-page lookup and the file to the tag lookup. */
  @Test
  public void trackInfoShowsTheStreamsStatusAndTheFilesTags() {
    String[] stream = host.trackInfo(screen, 2);
    assertTrue(stream[0], stream[0].endsWith("Stub Song"));
    assertTrue(stream[4], stream[4].contains("Listeners: 3 of 5"));
    String[] file = host.trackInfo(screen, 1);
    assertEquals("Web tone Test Signal 2024", file[0] + " " + file[1] + " " + file[3]);
  }
}
