/*
 * Exercises AudioCacheService and its helper services in one process. The tests cover downloads
 * from a local HTTP server, cache hits, deletion, failed downloads and the saved cache index.
 * Requests go straight to onStartCommand, and the test starts each helper the service asked for by
 * hand and waits for it. Outcomes are read from files on disk, from the service's own queries and
 * from its local broadcasts, which the receiver flattens into strings.
 */
package com.bradador.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Prefix shared by every extra key the tests set or read.
   */
  private static final String EXTRA = "com.bradador.bts.extra.";
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> seen = new ArrayList<>();
  /**
   * Every service built, so tearDown can destroy those still held here.
   */
  private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
  private HttpServer server;
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The greedy pattern drops everything up to the last dot and keeps only the action's final
      // word; a missing extra prints as null.
      seen.add(intent.getAction().replaceFirst(".*\\.", "") + " " + intent.getStringExtra(EXTRA + "FILE")
          + " " + intent.getStringExtra(EXTRA + "FROM_URI") + " " + intent.hasExtra(EXTRA + "ERROR_MESSAGE"));
    }
  };

  @Before
  public void setUp() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Port 0 lets the system pick a free port, which url() reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      // /track.mp3 sends its 40000 bytes; /cut.mp3 stops after 100 of them.
      ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
      // The declared length is always 40000, so the cut response ends short of it and the download
      // sees a truncated body.
      ex.sendResponseHeaders(200, 40000);
      ex.getResponseBody().write(new byte[ex.getRequestURI().getPath().equals("/cut.mp3") ? 100 : 40000]);
      ex.close();
    });
    server.start();
    IntentFilter filter = new IntentFilter();
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Only these six broadcast actions are recorded in seen.
    for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
      filter.addAction("com.bradador.bts.AudioCache.broadcast." + a);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
  }

  /** One service at a time, as in a real process: the broadcast manager outlives each test. */
  @After
  public void tearDown() {
    // A delay of zero stops the server at once.
    server.stop(0);
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    for (ServiceController<AudioCacheService> controller : services) {
      controller.destroy();
    }
  }

  private AudioCacheService newService() {
    // Only created, not started, so each test sends its own intents.
    services.add(Robolectric.buildService(AudioCacheService.class).create());
    return services.get(services.size() - 1).get();
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private Intent cache(String action, String uri) {
    return new Intent("com.bradador.bts.AudioCache.action." + action, null, app, AudioCacheService.class)
        .putExtra(EXTRA + "FROM_URI", uri);
  }

  private void send(AudioCacheService service, Intent intent) {
    // Called directly with flags 0 and start id 1, then the main looper is drained so that work
    // posted there, broadcasts included, runs before the test checks anything.
    service.onStartCommand(intent, 0, 1);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void await(BooleanSupplier done) throws InterruptedException {
    // Up to 1000 rounds of 10 ms, about ten seconds, idling the main looper each round so results
    // posted back from other threads are delivered; the final idle and assert fail the test if the
    // condition never holds.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(done.getAsBoolean());
  }

  /** Plays the host: starts the helper service the cache service asked for and waits for it. */
  private void runNext(Class<? extends Service> expected) throws InterruptedException {
    // Takes the oldest started-service intent off the shadow's queue, so each call consumes one
    // request.
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(expected.getName(), intent.getComponent().getClassName());
    // The helper is built with the intent the cache service sent, so it gets the same action and
    // extras.
    Service helper = Robolectric.buildService(expected, intent).create().startCommand(0, 1).get();
    await(() -> shadowOf(helper).isStoppedBySelf());
  }

  @Test
  public void downloadCachesTheTrackThenDeleteRemovesIt() throws Exception {
    AudioCacheService service = newService();
    String url = url("/track.mp3");
    send(service, cache("DOWNLOAD", url));
    runNext(FileDownloader.class);
    // getFilePath maps the URL to its cache file, and all 40000 bytes must be there.
    File file = new File(service.getFilePath(url));
    assertEquals(40000, file.length());
    assertTrue(service.isCached(url));
    // The success broadcast carries the source URL, no FILE extra and no error message.
    assertTrue(seen.contains("DOWNLOADED null " + url + " false"));
    assertTrue(shadowOf(service).isForegroundStopped());

    // Already cached: answered at once, the autoplay intent sent, no download and no foreground.
    PendingIntent play = PendingIntent.getService(app, 1, new Intent("play", null, app, AudioCacheService.class),
        PendingIntent.FLAG_IMMUTABLE);
    send(service, cache("DOWNLOAD", url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
    assertTrue(seen.contains("ALREADY_IN_CACHE null " + url + " false"));
    // Exactly one service start follows, the autoplay intent with action "play"; the null after it
    // shows no FileDownloader was requested.
    assertEquals("play", shadowOf(app).getNextStartedService().getAction());
    assertNull(shadowOf(app).getNextStartedService());
    assertTrue(shadowOf(service).isForegroundStopped());

    send(service, cache("DELETE", url));
    // The delete result is awaited rather than checked right after send.
    await(() -> seen.contains("DELETED null " + url + " false"));
    assertFalse(file.exists());
    assertFalse(service.isCached(url));
  }

  @Test
  public void failedOrRefusedDownloadLeavesNoFileAndNoForeground() throws Exception {
    AudioCacheService service = newService();
    String url = url("/cut.mp3");
    // With storage removed, downloadFile refuses, and no foreground notification was ever posted,
    // so the last id is still 0.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    assertFalse(service.downloadFile(url));
    assertEquals(0, shadowOf(service).getLastForegroundNotificationId());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    send(service, cache("DOWNLOAD", url));
    runNext(FileDownloader.class);
    String path = service.getFilePath(url);
    // On error the URL comes in the FILE extra, FROM_URI is absent and an error message is
    // attached.
    assertTrue(seen.contains("ERROR " + url + " null true"));
    assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
    // Neither the finished file nor its ".part" file is left behind.
    assertFalse(new File(path).exists() || new File(path + ".part").exists());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void savedIndexIsLoadedBackAndOldFileMergedIn() throws Exception {
    // Writes an index under the old file name with one cached entry, which is merged in later.
    AudioCacheMap old = new AudioCacheMap(null);
    old.setCached("http://h/old.mp3", true);
    old.save(app.getFileStreamPath("Audio510352_cache.dat"));

    AudioCacheService first = newService();
    // A flag set before the index is loaded is still there after the load.
    first.setItemFlag("http://h/early.mp3", true);
    first.selectFile("audio_cache.dat");
    runNext(AudioCacheLoader.class);
    assertTrue(first.isCached("http://h/early.mp3"));
    first.setItemFlag("http://h/new.mp3", true);
    send(first, cache("SAVE_CACHE", null));
    runNext(AudioCacheSaver.class);
    assertTrue(seen.contains("SAVED null null false"));
    // A new service in a new process: the first is gone and the index is read from the file.
    services.remove(0).destroy();
    // Clears the map kept for this file name, so the next service has to read the index from disk.
    AudioCacheService.putCacheMap("audio_cache.dat", null);

    AudioCacheService second = newService();
    second.selectFile("audio_cache.dat");
    runNext(AudioCacheLoader.class);
    assertTrue(second.isCached("http://h/new.mp3"));
    // selectFile reads only the new index, so the old entry is not known yet.
    assertFalse(second.hasItem("http://h/old.mp3"));
    // Merging goes through the loader again; afterwards the old and new entries are both cached,
    // and the old file is deleted, which the final poll waits for.
    second.mergeAndDelete("Audio510352_cache.dat");
    runNext(AudioCacheLoader.class);
    assertTrue(second.isCached("http://h/old.mp3") && second.isCached("http://h/new.mp3"));
    await(() -> !app.getFileStreamPath("Audio510352_cache.dat").exists());
  }
}
