/*
 * Tests SetRingtoneService under Robolectric. Each test starts the service with extras named under
 * the prefix P, runs the service's worker looper and then the main looper, and checks what came
 * out. The outputs checked are the local broadcasts, the latest toast, the copied file, the row
 * the service inserted through Host.MediaStoreProvider, and the default sound URI for the type.
 * Success is expected to produce one RINGTONE_SET broadcast and a default URI with row id 7. A
 * refusal is expected to produce one ERROR broadcast and leave the default unset.
 */
package com.bradador.bts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  /**
   * P prefixes both the intent extras and the broadcast actions. The receiver strips it, so
   * broadcasts holds bare names such as RINGTONE_SET or ERROR.
   */
  private static final String P = "com.bradador.bts.SetRingtoneService.";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The list is cleared at each start, so an assertion sees only the broadcasts of the latest run.
   */
  private final List<String> broadcasts = new ArrayList<>();
  @Before
  public void setUp() {
    // The provider is registered under the MediaStore authority before every test, so the
    // service's insert reaches Host.MediaStoreProvider, whose static inserted values the tests
    // read.
    Robolectric.buildContentProvider(Host.MediaStoreProvider.class).create(MediaStore.AUTHORITY);
    IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
    filter.addAction(P + "ERROR");
    // Intents without categories still match this filter, and the added category lets broadcasts
    // that carry the default category match as well.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) { broadcasts.add(i.getAction().substring(P.length())); }
    }, filter);
  }

  /** Starts the service as the screens do and waits for its worker and the main thread. */
  private void start(AudioItem item, String folder, int type) {
    broadcasts.clear();
    Intent intent = new Intent(app, SetRingtoneService.class);
    intent.putExtra(P + "AUDIO_ITEM", item);
    intent.putExtra(P + "AUDIO_FOLDER", folder);
    intent.putExtra(P + "RINGTONE_TYPE", type);
    // Start id 1 delivers the intent once. The work itself is queued on the service's own looper,
    // which is reached below by reflection on its mServiceLooper field.
    SetRingtoneService service =
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1).get();
    // Idling the worker looper runs the job. Idling the main looper next lets the local broadcast
    // delivery, which is asynchronous, and the toast happen before the caller asserts.
    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void assetBecomesTheNotificationSound() throws Exception {
    String folder = "Audio510352/playlist_949517_798737_510352";
    // An ASSET item is read from the assets at folder + "/" + file name, which is the same path
    // the comparison at the end opens.
    start(new AudioItem("Tone", null, "tone.mp3", AudioItem.Type.ASSET), folder, RingtoneManager.TYPE_NOTIFICATION);
    assertEquals("[RINGTONE_SET]", broadcasts.toString());
    assertEquals("Set as the notification sound", ShadowToast.getTextOfLatestToast());
    // The copy must land in the public Notifications folder under the item's file name, and its
    // bytes must equal the asset's.
    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone.mp3");
    try (InputStream in = app.getAssets().open(folder + "/tone.mp3")) {
      assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
    }
    // The five inserted columns joined must give the file's path, the title Tone, audio/mpeg, the
    // notification flag true and the ringtone flag false.
    assertEquals(file.getAbsolutePath() + " Tone audio/mpeg true false",
        Host.MediaStoreProvider.inserted.getAsString(MediaStore.MediaColumns.DATA) + " " + Host.MediaStoreProvider.inserted.getAsString(MediaStore.MediaColumns.TITLE)
        + " " + Host.MediaStoreProvider.inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE)
        + " " + Host.MediaStoreProvider.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)
        + " " + Host.MediaStoreProvider.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
    // The default notification URI must point at the inserted row, whose id the tests expect to be
    // 7.
    assertEquals(7, ContentUris.parseId(set));
  }

  @Test
  public void httpFileIsDownloadedAndLiveStreamOrMissingFileIsRefused() throws Exception {
    final byte[] body = {1, 2, 3, 4};
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      // Only /a.mp3 is found. Any other path gets 404 with length -1, meaning no body.
      boolean found = ex.getRequestURI().getPath().equals("/a.mp3");
      ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
      try (OutputStream out = ex.getResponseBody()) { if (found) out.write(body); }
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    try {
      // An http FILE item is downloaded even with an empty folder. It must land in Alarms with the
      // server's four bytes and the alarm flag set.
      start(new AudioItem("A", null, base + "/a.mp3", AudioItem.Type.FILE), "", RingtoneManager.TYPE_ALARM);
      assertEquals("[RINGTONE_SET]", broadcasts.toString());
      File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "a.mp3");
      assertArrayEquals(body, Files.readAllBytes(file.toPath()));
      assertTrue(Host.MediaStoreProvider.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
      assertEquals(7, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)));

      // /b.mp3 gets 404, so the run must end in ERROR and the failure toast.
      start(new AudioItem("B", null, base + "/b.mp3", AudioItem.Type.FILE), null, RingtoneManager.TYPE_RINGTONE);
      assertEquals("[ERROR]", broadcasts.toString());
      assertEquals("The ringtone could not be set", ShadowToast.getTextOfLatestToast());
      // A STREAM item is refused even though its URL would return the file.
      start(new AudioItem("L", null, base + "/a.mp3", AudioItem.Type.STREAM), null, RingtoneManager.TYPE_RINGTONE);
      assertEquals("[ERROR]", broadcasts.toString());
    } finally {
      server.stop(0);
    }
    // Neither refused run may have set a default ringtone.
    assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
  }
}
