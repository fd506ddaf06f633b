/*
 * Runs the same checks once for each audio screen listed below, each opened from the launcher
 * through the Host helper. It checks the title, three tracks with A440 first, that tapping the
 * first row plays it, and the asset's tags in the track info.
 */
package com.bradador.bts;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** Each audio screen besides the first, from the launcher: its tracks, playback and track info. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {
  /**
   * The screen class is the test name, so a failure names the screen.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    Object[][] screens = {
      {Audio509067.class}, {Audio510355.class}, {Audio510364.class}, {Audio510374.class}, {Audio510385.class},
      {Audio510422.class}, {Audio510464.class}, {Audio510492.class}, {Audio510495.class}, {Audio510516.class},
      {Audio510524.class}, {Audio510535.class}, {Audio510559.class},
    };
    return Arrays.asList(screens);
  }

  private final Class<? extends Activity> type;
  private Host host;

  public AudioScreensTest(Class<? extends Activity> type) {
    this.type = type;
  }

  @Before
  public void setUp() throws Exception {
    host = new Host();
  }

  @After
  public void tearDown() {
    host.close();
  }

  @Test
  public void showsItsTracksPlaysOneAndShowsTheAssetsTags() {
    Activity screen = host.open(host.home().get(), type).get();
    // TITLES and SCREENS are parallel arrays: the class's index in SCREENS picks its title
    // resource, and a class missing from SCREENS gives -1 and an index exception.
    int title = HomeActivity.TITLES[Arrays.asList(HomeActivity.SCREENS).indexOf(type)];
    assertEquals(host.app.getString(title), screen.getTitle().toString());
    assertEquals("A440", host.row(screen, 0));
    // Every screen in the list is expected to hold exactly three tracks.
    assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    host.tapRow(screen, 0);
    assertEquals(AudioService.PlayerState.Playing, host.audioService.getState());
    assertEquals("A440", host.text(screen, R.id.track_title));
    String[] info = host.trackInfo(screen, 0);
    // Title, artist, album and year of the first asset, joined with spaces, the same as for
    // Audio510352.
    assertEquals("A440 Test Signal Test Tones 2024", info[0] + " " + info[1] + " " + info[2] + " " + info[3]);
  }
}
