/*
 * Robolectric tests that call a playlist manager's onHandleIntent directly and read its outcome
 * from local broadcasts on the manager's action prefix. Each broadcast is reduced to its action
 * suffix plus any STATUS extra, taken in arrival order by next(), which polls the main looper
 * because local broadcasts are delivered there. The first test runs load, expand, save and cancel
 * on one manager with overridden track resources and a local HTTP server that serves a .pls file.
 * The second saves one playlist file and checks that each listed manager class loads it under its
 * own prefix.
 */
package com.bradador.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * The same extra prefix is used with every manager class, including the thirteen in the second
   * test.
   */
  private static final String EXTRA = "com.bradador.bts.PlaylistManager.extra.";
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Filled by every receiver listen() registers and consumed from the front by next().
   */
  private final List<Intent> received = new ArrayList<>();
 /**
  * Set by listen(); used to build action names and to strip them back to their suffix.
  */
 private String prefix;
  private Intent last;

  @Test
  public void loadExpandSaveAndCancelAsAScreenDrivesThem() throws Exception {
    // Port 0 lets the system pick a free port, read back at the next step.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/list.pls", exchange -> {
      byte[] body = "[playlist]\nFile1=http://h:8000/live\n".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    String pls = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.pls";
    // Indexed by resource id minus one: ids 1 to 4 are files, titles, descriptions and track
    // types, as the EXPAND extras pass them. The second track is a playlist URL that expands to
    // the stream in the .pls body.
    final String[][] arrays = {{"a.mp3", pls}, {"A", "L"}, {"a", "l"}, {"asset", "playlist"}};
    final Resources base = context.getResources();
    final Resources tracks = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
      @Override
      public String[] getStringArray(int id) {
        return arrays[id - 1];
      }
    };
    // ServiceController.of creates the anonymous subclass, so the manager reads its arrays from
    // the overridden resources.
    Audio510422_PlaylistManager manager = ServiceController.of(new Audio510422_PlaylistManager() {
      @Override
      public Resources getResources() {
        return tracks;
      }
    }, null).create().get();
    listen(Audio510422_PlaylistManager.getActionPrefix());
    try {
      manager.onHandleIntent(Audio510422_PlaylistManager.createLoadIntent(context, "p.json"));
      // Nothing has been saved to p.json yet.
      assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", next());

      // Path, owner class and repeat mode set here must survive the save and load checked below.
      Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
      template.path = "Audio510422/list";
      template.ownerClassName = "com.bradador.bts.Audio510422";
      template.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
      Audio510422_PlaylistManager.setCurrentPlaylist(template.build());
      manager.onHandleIntent(new Intent(Audio510422_PlaylistManager.ACTION_EXPAND)
          .putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
          .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
          .putExtra(EXTRA + "FILENAME", "p.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
      // SAVE_AFTER_EXPANDING yields two broadcasts in this order.
      assertEquals("PLAYLIST_EXPANDED", next());
      assertEquals("PLAYLIST_SAVED", next());
    } finally {
      // The later load does not need the server, since the saved file holds the expanded stream
      // URL.
      server.stop(0);
    }

    // Cleared so the playlist checked below can only come from the file.
    Audio510422_PlaylistManager.setCurrentPlaylist(null);
    manager.onHandleIntent(Audio510422_PlaylistManager.createLoadIntent(context, "p.json"));
    assertEquals("PLAYLIST_LOADED", next());
    Playlist loaded = Audio510422_PlaylistManager.getCurrentPlaylist();
    // The .pls holds one entry, so the playlist entry becomes one stream and the count stays 2.
    assertEquals(2, loaded.size());
    assertEquals("http://h:8000/live", loaded.getUri(1));
    assertEquals("Audio510422/list", loaded.id);
    assertEquals("com.bradador.bts.Audio510422", loaded.ownerClassName);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

    // A damaged file fails the load without an exception; a stored LOADING would block later loads.
    try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
      out.write("{".getBytes("UTF-8"));
    }
    manager.onHandleIntent(Audio510422_PlaylistManager.createLoadIntent(context, "bad.json"));
    assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", next());

    // The CANCEL reaches onStartCommand on the main thread while the LOAD waits for the worker.
    manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 2);
    manager.onHandleIntent(Audio510422_PlaylistManager.createLoadIntent(context, "p.json"));
    assertEquals("ERROR CANCELLED_LOADING", next());
    Audio510422_PlaylistManager.setCurrentPlaylist(loaded);
    manager.onHandleIntent(new Intent(Audio510422_PlaylistManager.ACTION_EXPAND).putExtra(EXTRA + "FILENAME", "p.json"));
    assertEquals("ERROR CANCELLED_EXPANDING", next());
    // No further broadcast follows the cancelled ones.
    assertTrue(received.isEmpty());
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio510422_PlaylistManager.getStatus(manager));

    Audio510422_PlaylistManager.setCurrentPlaylist(null);
    // Saving with no current playlist reports ERROR_SAVING.
    manager.onHandleIntent(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "p.json"));
    assertEquals("ERROR ERROR_SAVING", next());
  }

  @Test
  public void everyOtherManagerLoadsASavedFileOnItsOwnPrefix() throws Exception {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio1/list", null);
    Playlist playlist = expander.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"a"},
        new String[] {"asset"}).build();
    // Written once; every manager in the loop reads this same file.
    new Playlist.PlaylistLoader(playlist).save(context, "saved.json");
    for (String id : new String[] {"509067", "510352", "510355", "510364", "510374", "510385", "510464",
        "510492", "510495", "510516", "510524", "510535", "510559"}) {
      Class<?> manager = Class.forName("com.bradador.bts.Audio" + id + "_PlaylistManager");
      listen("com.bradador.bts.Audio" + id + ".PlaylistManager.");
      // An explicit intent to the manager class, with the action built on that manager's own
      // prefix.
      Intent load = new Intent(prefix + "action.LOAD", null, context, manager).putExtra(EXTRA + "FILENAME", "saved.json");
      Robolectric.buildService(manager.asSubclass(android.app.Service.class), load).create().startCommand(0, 1);
      // The id is the assertion message, so a failure names the manager.
      assertEquals(id, "PLAYLIST_LOADED Audio1/list", next() + " " + last.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }
  }

  /**
   * Each call registers another receiver; earlier ones stay registered but filter on their old
   * prefix.
   */
  private void listen(String actionPrefix) {
    prefix = actionPrefix;
    IntentFilter filter = new IntentFilter();
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(prefix + "broadcast." + b);
    }
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        received.add(intent);
      }
    }, filter);
  }

  /** The next broadcast's name and STATUS, waiting up to 10 s for the manager's worker thread. */
  private String next() throws InterruptedException {
    // At most 1000 rounds of 10 ms, which gives the 10 s limit.
    for (int i = 0; i < 1000 && received.isEmpty(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (received.isEmpty()) {
        Thread.sleep(10);
      }
    }
    // A placeholder action "none" turns a missing broadcast into a failed comparison rather than
    // an exception.
    last = received.isEmpty() ? new Intent("none") : received.remove(0);
    String status = last.getStringExtra(EXTRA + "STATUS");
    // E.g. "<prefix>broadcast.PLAYLIST_LOADED" with no STATUS becomes "PLAYLIST_LOADED".
    String name = last.getAction().replace(prefix + "broadcast.", "");
    return status == null ? name : name + " " + status;
  }
}
