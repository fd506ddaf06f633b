package com.bradador.bts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.bradador.bts.stub.MediaServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Android host's part under Robolectric, which only records started and bound
 * services: it runs each service the app starts, hands the playback service's binder to the
 * screens that bind it, idles the loopers, starts the stub media server, and gives the media
 * framework the length and tags of the shipped tracks.
 */
final class Host {
  static final String TITLE = "Tone A440", ARTIST = "Test Signal", ALBUM = "Test Tones", YEAR = "2024";

  final Application app = RuntimeEnvironment.getApplication();
  final AudioService audioService;
  private final AudioCacheService cacheService;
  final MediaServer server;
  private final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<ActivityController<?>>();
  private int startId;

  Host() throws IOException {
    server = MediaServer.start(MediaServer.configuredPort());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    // Robolectric keys a descriptor by its identity; assets all lie in one file, so their offset
    // names them.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    // Robolectric lists every asset by its whole path.
    for (String path : app.getAssets().list("")) {
      if (path.endsWith(".mp3")) {
        AssetFileDescriptor afd = app.getAssets().openFd(path);
        addTags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        afd.close();
      }
    }
    addTags(DataSource.toDataSource("http://127.0.0.1:" + server.getPort() + "/tone.mp3", new HashMap<String, String>()));
    audioService = Robolectric.buildService(AudioService.class).create().get();
    cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
  }

  /** The device's media store: takes a new sound's row and answers the type RingtoneManager checks. */
  public static class MediaStoreProvider extends ContentProvider {
    static ContentValues inserted;

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "audio/mpeg"; }
    @Override public Uri insert(Uri uri, ContentValues v) { inserted = v; return ContentUris.withAppendedId(uri, 7); }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
  }

  private static void addTags(DataSource source) {
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, TITLE);
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, ARTIST);
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, ALBUM);
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, YEAR);
  }

  /** Opens the launcher. */
  ActivityController<HomeActivity> home() {
    ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
    opened.add(home);
    run();
    return home;
  }

  /** Taps the launcher's row for the screen and opens what it starts, as the system would. */
  <T extends Activity> ActivityController<T> open(HomeActivity home, Class<T> screen) {
    int row = java.util.Arrays.asList(HomeActivity.SCREENS).indexOf(screen);
    ListView list = (ListView) home.findViewById(android.R.id.list);
    list.performItemClick(list.getChildAt(row), row, row);
    return start(shadowOf(home).getNextStartedActivity(), screen);
  }

  /** Starts an activity from an intent the app sent, and runs what it starts. */
  <T extends Activity> ActivityController<T> start(Intent intent, Class<T> screen) {
    ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
    opened.add(controller);
    run();
    return controller;
  }

  String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  String row(Activity screen, int position) {
    RecyclerView list = screen.findViewById(R.id.recycler);
    return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title))
        .getText().toString();
  }

  void tapRow(Activity screen, int position) {
    RecyclerView list = screen.findViewById(R.id.recycler);
    list.findViewHolderForAdapterPosition(position).itemView.performClick();
    run();
  }

  void tap(Activity screen, int id) {
    screen.findViewById(id).performClick();
    run();
  }

  /** Picks an entry of a track's context menu: the group is the action, the item the track. */
  void contextItem(Activity screen, int group, int position) {
    RoboMenuItem item = new RoboMenuItem(position);
    item.setGroupId(group);
    screen.onContextItemSelected(item);
    run();
  }

  static Menu menu(Activity screen) {
    return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
  }

  /** The track-info dialog once its lookup has ended. */
  String[] trackInfo(Activity screen, int position) {
    contextItem(screen, 6, position);
    await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    Dialog dialog = ShadowDialog.getLatestDialog();
    String[] fields = new String[5];
    int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text};
    for (int i = 0; i < ids.length; i++) {
      fields[i] = ((TextView) dialog.findViewById(ids[i])).getText().toString();
    }
    // Robolectric prepares a managed dialog only when it creates it, so the next lookup gets a new one.
    screen.removeDialog(2);
    return fields;
  }

  /** Runs the services the app started until nothing more is pending. */
  void run() {
    Map<String, Service> running = new HashMap<String, Service>();
    running.put(AudioService.class.getName(), audioService);
    running.put(AudioCacheService.class.getName(), cacheService);
    for (;;) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent = shadowOf(app).getNextStartedService();
      if (intent == null) {
        return;
      }
      Service service = running.get(intent.getComponent().getClassName());
      if (service != null) {
        service.onStartCommand(intent, 0, ++startId);
        continue;
      }
      try {
        Class<? extends Service> type =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        service = Robolectric.buildService(type, intent).create().startCommand(0, ++startId).get();
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
      if (service instanceof IntentService) {
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        service.onDestroy();
      }
    }
  }

  /** Runs the app until the condition holds, for work on other threads: tasks, the media server. */
  void await(java.util.function.BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      run();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Closes the screens, whose receivers would otherwise hear the next test's broadcasts, and the services. */
  void close() {
    for (ActivityController<?> controller : opened) {
      if (!controller.get().isDestroyed()) {
        controller.close();
      }
    }
    server.stop();
    audioService.onDestroy();
    cacheService.onDestroy();
  }
}
