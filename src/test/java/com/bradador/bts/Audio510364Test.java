package com.bradador.bts;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio510364Test {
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
    Audio510364 screen = host.open(host.home().get(), Audio510364.class).get();
    assertEquals("Tones 364", screen.getTitle().toString());
    assertEquals("A440", host.row(screen, 0));
    assertEquals("Web tone", host.row(screen, 1));
    assertEquals("Radio 364", host.row(screen, 2));
    host.tapRow(screen, 0);
    assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
    assertEquals("A440", host.text(screen, R.id.track_title));
    String[] info = host.trackInfo(screen, 0);
    assertEquals("A440 Test Signal Test Tones 2024", info[0] + " " + info[1] + " " + info[2] + " " + info[3]);
  }

  @Test
  public void autoPlayTrackStartsWhileTheServiceIsStopped() {
    Intent intent = new Intent(host.app, Audio510364.class).putExtra("AutoPlayTrack", 1);
    host.start(intent, Audio510364.class);
    assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
    assertEquals("Web tone", host.audioService.getCurrentItem().title);
  }
}
