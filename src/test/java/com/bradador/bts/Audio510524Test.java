package com.bradador.bts;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio510524Test {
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
    Audio510524 screen = host.open(host.home().get(), Audio510524.class).get();
    assertEquals("Tones 524", screen.getTitle().toString());
    assertEquals("A440", host.row(screen, 0));
    assertEquals("Live station", host.row(screen, 2));
    host.tapRow(screen, 1);
    assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
    assertEquals("Web tone", host.text(screen, R.id.track_title));
    String[] info = host.trackInfo(screen, 0);
    assertEquals("A440 Test Signal Test Tones 2024", info[0] + " " + info[1] + " " + info[2] + " " + info[3]);
  }

  @Test
  public void autoPlaysTheLaunchTrackFromStopped() {
    Intent launch = new Intent(host.app, Audio510524.class).putExtra("AutoPlayTrack", 1);
    host.start(launch, Audio510524.class);
    assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
    assertEquals("Web tone", host.audioService.getCurrentItem().title);
  }
}
