/*
 * Robolectric tests of Playlist: a save and load round trip through PlaylistLoader, next and
 * previous at the ends of the list under each repeat mode, expansion of "playlist" entries fetched
 * from a local HTTP server, and the isExpandable check on resource-supplied track types. All
 * playlists come from build(), which turns file names into tracks through PlaylistExpander.
 */
package com.bradador.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Files double as titles and descriptions, cloned so each argument is its own array. Build
   * expands "playlist" entries by fetching them, and returns null when one cannot be fetched.
   */
  private static Playlist build(String[] files, String[] types) {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio1/list", null);
    expander.ownerClassName = "com.bradador.bts.Audio1";
    return expander.addTracks(files, files.clone(), files.clone(), types).build();
  }

  @Test
  public void savedPlaylistLoadsBackAndMissingFileIsNotFound() throws Exception {
    Playlist playlist = build(new String[] {"a.mp3", "http://h/b.mp3"}, new String[] {"asset", "file"});
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    // Index and both modes are set before saving so the load must restore each of them.
    playlist.setCurrentIndex(1);
    new Playlist.PlaylistLoader(playlist).save(context, "list.json");

    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(context, "list.json");
    assertFalse(loader.hasFailed());
    // The loader's timestamp must fall within the last minute.
    assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
    Playlist loaded = loader.getPlaylist(context);
    assertTrue(loaded.isSamePlaylist(playlist));
    assertTrue(loaded.hasSameOrder(playlist));
    assertEquals("Audio1/list", loaded.folder);
    assertEquals("com.bradador.bts.Audio1", loaded.ownerClassName);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
    assertEquals(1, loaded.getCurrentIndex());
    assertTrue(loaded.getItem(0).isAsset());
    // The second track is an http URL of type "file" and counts as cacheable.
    assertTrue(loaded.getItem(1).isCacheable());

    try {
      // A file that was never saved raises FileNotFoundException rather than an empty playlist.
      new Playlist.PlaylistLoader().load(context, "missing.json");
      fail();
    } catch (FileNotFoundException expected) {
    }
  }

  @Test
  public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
    // Two tracks with repeat mode OFF: at index 1 an automatic next fails and the index stays 1,
    // and at index 0 previous fails.
    Playlist playlist = build(new String[] {"a", "b"}, new String[] {"asset", "asset"});
    playlist.setCurrentIndex(1);
    assertFalse(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
    assertEquals(1, playlist.getCurrentIndex());
    playlist.setCurrentIndex(0);
    assertFalse(playlist.previous());

    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // ONE_TRACK blocks only automatic advance; a manual next still moves 0 to 1.
    assertFalse(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
    assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(1, playlist.getCurrentIndex());

    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // ALL_TRACKS wraps: next from 1 goes to 0, and previous from 0 goes back to 1.
    assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(playlist.previous());
    assertEquals(1, playlist.getCurrentIndex());
  }

  @Test
  public void playlistEntriesExpandIntoLiveStreams() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Each list holds one stream, so the three entries stay three tracks after expansion.
    serve(server, "/list.pls", "[playlist]\nNumberOfEntries=1\nFile1=http://h:8000/live\nTitle1=x\n");
    serve(server, "/list.m3u", "#EXTM3U\n#EXTINF:-1,x\nhttp://h:8001/live\n");
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    try {
      Playlist playlist = build(new String[] {"a.mp3", base + "/list.pls", base + "/list.m3u"},
          new String[] {"asset", "playlist", "playlist"});
      assertEquals(3, playlist.size());
      assertEquals("http://h:8000/live", playlist.getUri(1));
      assertEquals("http://h:8001/live", playlist.getUri(2));
      assertTrue(playlist.getItem(1).type.isLiveStream());
      assertTrue(playlist.getItem(2).type.isLiveStream());

      // A path the server has no handler for makes build return null.
      assertNull(build(new String[] {base + "/gone.pls"}, new String[] {"playlist"}));
    } finally {
      server.stop(0);
    }
  }

  private static void serve(HttpServer server, String path, final String body) {
    // Every request to the path gets a 200 response with the fixed body.
    server.createContext(path, exchange -> {
      byte[] bytes = body.getBytes("UTF-8");
      exchange.sendResponseHeaders(200, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
  }

  @Test
  public void expandableOnlyWithAPlaylistEntry() {
    // Only the set containing a "playlist" type counts as expandable.
    assertTrue(Playlist.isExpandable(withTypes("asset", "playlist"), 1, 2));
    assertFalse(Playlist.isExpandable(withTypes("asset", "file", "stream"), 1, 2));
  }

  /** A context whose every string array is the given track types. */
  private Context withTypes(final String... types) {
    final Resources base = context.getResources();
    return new ContextWrapper(context) {
      @Override
      public Resources getResources() {
        // A new Resources sharing the base assets and configuration, so only getStringArray
        // differs.
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
          @Override
          public String[] getStringArray(int id) {
            return types;
          }
        };
      }
    };
  }
}
