package com.bradador.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio510492Test {
  private Host host;

  @Before
  public void setUp() throws Exception {
    host = new Host();
  }

  @After
  public void tearDown() {
    host.close();
  }

  @Test
  public void opensFromTheLauncherPlaysATrackAndShowsItsTags() {
    Audio510492 screen = host.open(host.home().get(), Audio510492.class).get();
    assertEquals("Tones 492", screen.getTitle().toString());
    assertEquals("A440", host.row(screen, 0));
    assertEquals("Web tone", host.row(screen, 1));
    assertEquals("Live station", host.row(screen, 2));

    host.tapRow(screen, 1);
    assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
    assertEquals("Web tone", host.text(screen, R.id.track_title));

    String[] asset = host.trackInfo(screen, 0);
    assertEquals("A440 Test Signal Test Tones 2024", asset[0] + " " + asset[1] + " " + asset[2] + " " + asset[3]);
  }

  /** Its stream status once said listenerLimit where the others say uniqueListeners. */
  @Test
  public void liveStationsStatusCountsUniqueListeners() {
    Audio510492 screen = host.open(host.home().get(), Audio510492.class).get();
    String[] stream = host.trackInfo(screen, 2);
    assertTrue(stream[0], stream[0].endsWith("Stub Song"));
    assertTrue(stream[4], stream[4].contains("Listeners: 3 of 5"));
  }
}
