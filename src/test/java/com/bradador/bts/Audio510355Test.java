package com.bradador.bts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio510355Test {
  private Host host;
  private Audio510355 screen;

  @Before
  public void setUp() throws Exception {
    host = new Host();
    screen = host.open(host.home().get(), Audio510355.class).get();
  }

  @After
  public void tearDown() {
    host.close();
  }

  @Test
  public void showsPlaysAndTellsTheAssetsTags() {
    assertEquals("Tones 355", screen.getTitle().toString());
    assertEquals("A440", host.row(screen, 0));
    assertEquals("Web tone", host.row(screen, 1));
    assertEquals("Radio stream", host.row(screen, 2));
    host.tapRow(screen, 0);
    assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
    assertEquals("A440", host.text(screen, R.id.track_title));
    String[] tags = host.trackInfo(screen, 0);
    assertEquals("A440 Test Signal Test Tones 2024", tags[0] + " " + tags[1] + " " + tags[2] + " " + tags[3]);
  }

  /** The tag callback stops the paused time's blinking (it called a missing startBlinking). */
  @Test
  public void trackInfoWhilePausedStopsTheBlinkingTime() {
    host.tapRow(screen, 0);
    host.tap(screen, R.id.pause);
    host.trackInfo(screen, 0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
  }
}
