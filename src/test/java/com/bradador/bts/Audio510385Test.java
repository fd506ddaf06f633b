package com.bradador.bts;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio510385Test {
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
    Audio510385 screen = host.open(host.home().get(), Audio510385.class).get();
    assertEquals("Tones 385", screen.getTitle().toString());
    assertEquals("A440", host.row(screen, 0));
    assertEquals("Live station", host.row(screen, 2));
    host.tapRow(screen, 0);
    assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
    assertEquals("A440", host.text(screen, R.id.track_title));
    String[] info = host.trackInfo(screen, 0);
    assertEquals("A440 Test Signal Test Tones 2024", info[0] + " " + info[1] + " " + info[2] + " " + info[3]);
  }

  /** The auto-play guard starts the requested track when the service is stopped. */
  @Test
  public void autoPlaysTheRequestedTrackWhenTheServiceIsStopped() {
    Intent intent = new Intent(host.app, Audio510385.class).putExtra("AutoPlayTrack", 1);
    host.start(intent, Audio510385.class);
    assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
    assertEquals("Web tone", host.audioService.getCurrentItem().title);
  }
}
