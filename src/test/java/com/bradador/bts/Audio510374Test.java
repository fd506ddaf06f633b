package com.bradador.bts;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio510374Test {
  private Host host;
  private Audio510374 screen;

  @Before
  public void setUp() throws Exception {
    host = new Host();
    screen = host.open(host.home().get(), Audio510374.class).get();
  }

  @After
  public void tearDown() {
    host.close();
  }

  @Test
  public void showsItsTracksPlaysOneAndShowsTheAssetsTags() {
    assertEquals("Tones 374", screen.getTitle().toString());
    assertEquals("A440", host.row(screen, 0));
    assertEquals("Tone over http", host.row(screen, 1));
    assertEquals("Live station", host.row(screen, 2));
    host.tapRow(screen, 1);
    assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
    assertEquals("Tone over http", host.text(screen, R.id.track_title));
    String[] info = host.trackInfo(screen, 0);
    assertEquals("A440 Test Signal Test Tones 2024", info[0] + " " + info[1] + " " + info[2] + " " + info[3]);
  }

  @Test
  public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
    int port = host.server.getPort();
    host.server.stop();
    AtomicInteger asked = new AtomicInteger();
    HttpServer noPage = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    noPage.createContext("/", exchange -> {
      asked.incrementAndGet();
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    noPage.start();
    try {
      assertEquals("Live station", host.trackInfo(screen, 2)[0]);
      assertEquals("Live station", host.trackInfo(screen, 2)[0]);
      assertEquals(1, asked.get());
    } finally {
      noPage.stop(0);
    }
  }
}
