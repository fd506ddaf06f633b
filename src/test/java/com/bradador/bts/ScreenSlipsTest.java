/*
 * Drives the audio screens under Robolectric through a Host helper that setUp builds fresh and
 * tearDown closes, so every test starts from a new one. The tests cover several cases: auto-play
 * against a stopped playback service, unbinding when a screen stops before the service connects,
 * the current-time view after track info while paused, the fields track info shows for a stream
 * and a file, and a status page that is missing. Each test opens a screen, acts on it through the
 * menu, taps or track info, and lets the main looper run before it asserts.
 */
package com.bradador.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The screens' mended slips, on branches Audio510352Test doesn't take. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSlipsTest {
  private Host host;

  @Before
  public void setUp() throws Exception {
    host = new Host();
  }

  @After
  public void tearDown() {
    host.close();
  }

  /** 364, 385 and 524 tested preparing or active, where a stopped service must auto-play. */
  @Test
  public void autoPlayStartsTheRequestedTrackWhenTheServiceIsStopped() {
    // All three screens share one host. Because each pass ends by stopping the service, the next
    // screen starts against a stopped service, which is the case under test.
    Class<?>[] screens = {Audio510364.class, Audio510385.class, Audio510524.class};
    for (Class<?> screen : screens) {
      // AutoPlayTrack 1 asks for the second row, so the playing item's title must equal the text
      // of row 1.
      Activity activity = host.start(new Intent(host.app, screen).putExtra("AutoPlayTrack", 1),
          screen.asSubclass(Activity.class)).get();
      assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
      assertEquals(host.row(activity, 1), host.audioService.getCurrentItem().title);
      Host.menu(activity).performIdentifierAction(R.id.stop, 0);
      host.run();
      assertEquals(AudioService.PlayerState.Stopped, host.audioService.getState());
    }
  }

  /** Each screen stopped before the playback service connects lets go of its binding. */
  @Test
  public void aScreenStoppedBeforeTheServiceConnectsUnbinds() {
    for (Class<?> type : HomeActivity.SCREENS) {
      // The controller is never resumed, so the stop comes before any service connection.
      ActivityController<? extends Activity> screen = Robolectric.buildActivity(
          type.asSubclass(Activity.class), new Intent(host.app, type)).create().start().stop();
      // The simple name is the assertion message, so a failure names the screen whose binding
      // stayed open.
      assertEquals(type.getSimpleName(), 0, shadowOf(host.app).getBoundServiceConnections().size());
      // Destroying the screen ends its lifecycle before the next screen is built.
      screen.destroy();
    }
  }

  /** 355's tag callback stopped the paused time's blinking through a missing startBlinking. */
  @Test
  public void trackInfoWhilePausedStopsTheBlinkingTime() {
    Activity screen = host.open(host.home().get(), Audio510355.class).get();
    host.tapRow(screen, 0);
    host.tap(screen, R.id.pause);
    host.trackInfo(screen, 0);
    // Half a second is long enough for the blink timer to tick if it were still running
    // (TimeDisplayTest counts two ticks per second), and a tick would take the time view out of
    // VISIBLE.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
  }

  /** 422 sent streams to the tag lookup and files to the status page; 492 counted the listener limit. */
  @Test
  public void trackInfoShowsTheStreamsStatusAndTheFilesTags() {
    Class<?>[] screens = {Audio510422.class, Audio510492.class};
    for (Class<?> type : screens) {
      Activity screen = host.open(host.home().get(), type.asSubclass(Activity.class)).get();
      // The array from row 2, the stream, must end with the song title in field 0 and carry the
      // listener counts in field 4.
      String[] stream = host.trackInfo(screen, 2);
      assertTrue(stream[0], stream[0].endsWith("Stub Song"));
      assertTrue(stream[4], stream[4].contains("Listeners: 3 of 5"));
      String[] file = host.trackInfo(screen, 1);
      // For row 1, the file, fields 1 and 3 joined by a space must read "Test Signal 2024".
      assertEquals("Test Signal 2024", file[1] + " " + file[3]);
    }
  }

  /** 374 could not remember a stream without a status page, so it asked again each time. */
  @Test
  public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
    Activity screen = host.open(host.home().get(), Audio510374.class).get();
    // The port is read before the host's server stops, so the replacement listens where the
    // screen's stream URLs already point.
    int port = host.server.getPort();
    host.server.stop();
    AtomicInteger asked = new AtomicInteger();
    // The replacement answers every path with 404 and counts the requests, so the assertion sees
    // how often the screen asked.
    HttpServer noPage = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    noPage.createContext("/", exchange -> {
      asked.incrementAndGet();
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    noPage.start();
    try {
      host.trackInfo(screen, 2);
      host.trackInfo(screen, 2);
      // Two lookups making only one request show that the missing page was remembered.
      assertEquals(1, asked.get());
    } finally {
      // Stopping in finally frees the port even when the assertion fails.
      noPage.stop(0);
    }
  }
}
