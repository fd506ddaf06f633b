package com.bradador.bts;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio510495Test {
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
  public void opensFromTheLauncherPlaysATrackAndShowsTheAssetsTags() {
    Audio510495 screen = host.open(host.home().get(), Audio510495.class).get();
    assertEquals("Tones 495", screen.getTitle().toString());
    assertEquals("A440", host.row(screen, 0));
    assertEquals("Tone from the web", host.row(screen, 1));
    assertEquals("Radio 495", host.row(screen, 2));

    host.tapRow(screen, 0);
    assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
    assertEquals("A440", host.text(screen, R.id.track_title));

    String[] info = host.trackInfo(screen, 0);
    assertEquals("A440 Test Signal Test Tones 2024", info[0] + " " + info[1] + " " + info[2] + " " + info[3]);
  }
}
