/*
 * Tests the two lookups behind track info. UrlInfoTask reads a stream's status page into
 * StreamInfo, and AssetInfoTask reads an asset's tags into TrackInfo. Each helper runs a task with
 * execute(...).get(), which waits for the background work, and then idles the main looper so the
 * listener calls arrive before anything is asserted. Every listener call is recorded as a string,
 * so a whole lookup can be checked against one expected list. A failed URL lookup must produce
 * onError with a code and then onResult(null). A failed asset read must produce a single null.
 */
package com.bradador.bts;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
  private final List<String> calls = new ArrayList<>();

  /**
   * The calls list is cleared first, so the returned list holds only this lookup's callbacks: the
   * seven StreamInfo values joined by commas, "null", or the URL and error code.
   */
  private List<String> lookUp(String url) throws Exception {
    calls.clear();
    new UrlInfoTask(new UrlInfoTask.LoadListener() {
      @Override public void onResult(StreamInfo i) {
        calls.add(i == null ? "null" : i.currentListeners + "," + i.status + "," + i.peakListeners
            + "," + i.maxListeners + "," + i.uniqueListeners + "," + i.bitrate + "," + i.getSongTitle());
      }
      @Override public void onError(String u, int code) { calls.add(u + " " + code); }
    }).execute(url).get();
    shadowOf(Looper.getMainLooper()).idle();
    return calls;
  }

  @Test
  public void statusPageGivesValuesOrErrorThenNull() throws Exception {
    // The one-element array lets each assertion change the page that the running server's handler
    // returns.
    final String[] page = {null};
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", ex -> {
      if (page[0] == null) {
        ex.sendResponseHeaders(404, -1);
      } else {
        byte[] body = page[0].getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
      }
      ex.close();
    });
    server.start();
    // The stream URL is "/;stream.mp3", yet the only context served is /7.html, so the lookup must
    // request that page on the stream's host.
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    try {
      // The seven comma-separated fields follow a head with a meta tag. The title field keeps its
      // own comma ("Song, Live"), and &amp; must come back as &.
      page[0] = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
          + "12,1,40,100,9,128,Band &amp; Co - Song, Live</body></html>";
      assertEquals("[12,1,40,100,9,128,Band & Co - Song, Live]", lookUp(url).toString());
      // Three fields are too few, so the lookup must report -3 and then null.
      page[0] = "<html><body>12,1,40</body></html>";
      assertEquals("[" + url + " -3, null]", lookUp(url).toString());
      page[0] = null;
      // A 404 reply must report -1 and then null.
      assertEquals("[" + url + " -1, null]", lookUp(url).toString());
    } finally {
      server.stop(0);
    }
    // Binding a free port and closing it at once leaves a port where the connection should be
    // refused, which must report -2.
    ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
    socket.close();
    assertEquals("[" + closed + " -2, null]", lookUp(closed).toString());
  }

  private TrackInfo[] readAsset(AssetFileDescriptor afd) throws Exception {
    final List<TrackInfo> got = new ArrayList<>();
    // got::add is the listener, so each delivered TrackInfo, or null, is collected in order.
    new AssetInfoTask(got::add).execute(afd).get();
    shadowOf(Looper.getMainLooper()).idle();
    return got.toArray(new TrackInfo[0]);
  }

  @Test
  public void assetGivesItsTagsOrNull() throws Exception {
    String tone = "Audio510352/playlist_949517_798737_510352/tone.mp3";
    AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(tone);
    // The metadata is keyed to this descriptor's file, offset and length, the same values the task
    // must read from.
    DataSource source =
        DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tone A440");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Test Signal");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Test Tones");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");
    TrackInfo[] info = readAsset(afd);
    assertEquals(1, info.length);
    assertEquals("Tone A440|Test Signal|Test Tones|2024",
        info[0].title + "|" + info[0].artist + "|" + info[0].album + "|" + info[0].year);

    AssetFileDescriptor bad = RuntimeEnvironment.getApplication().getAssets().openFd(tone);
    // A second descriptor for the same asset is registered to throw, so this read must deliver
    // exactly one null.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad.getFileDescriptor(),
        bad.getStartOffset(), bad.getLength()), new IllegalArgumentException());
    assertEquals("[null]", java.util.Arrays.toString(readAsset(bad)));
  }
}
