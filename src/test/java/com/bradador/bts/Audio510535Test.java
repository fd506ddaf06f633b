package com.bradador.bts;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio510535Test {
  @Test
  public void playsATrackAndShowsItsTags() throws Exception {
    Host host = new Host();
    try {
      Activity screen = host.open(host.home().get(), Audio510535.class).get();
      assertEquals("Live radio", host.row(screen, 2));
      host.tapRow(screen, 1);
      assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
      assertEquals("Remote tone", host.text(screen, R.id.track_title));
      String[] info = host.trackInfo(screen, 0);
      assertEquals("A440 Test Signal Test Tones 2024", info[0] + " " + info[1] + " " + info[2] + " " + info[3]);
    } finally {
      host.close();
    }
  }
}
