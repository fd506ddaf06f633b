/*
 * Checks TimeFormatter's text for millisecond values and BlinkTimer's ticks on the main looper. A
 * value of 65999 ms formats as "1:05", so partial seconds are dropped rather than rounded, and
 * hours appear from 3600000 ms. Calling start twice must not double the tick rate, and a stop made
 * from inside a tick must end the ticking.
 */
package com.bradador.bts;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TimeDisplayTest {
  @Test
  public void formatsMinutesUpToAnHourThenHours() {
    assertEquals("0:00", TimeFormatter.format(-1));
    assertEquals("1:05", TimeFormatter.format(65999));
    assertEquals("59:59", TimeFormatter.format(3599999));
    assertEquals("1:00:00", TimeFormatter.format(3600000));
  }

  @Test
  public void blinkTimerTicksOncePerPeriodHoweverOftenStarted() {
    final int[] ticks = {0};
    BlinkTimer timer = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
        ticks[0]++;
      }
    });
    timer.start();
    // The second start must not add a second schedule: a single second of looper time still gives
    // only two ticks.
    timer.start();
    ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    assertEquals(2, ticks[0]);
    // After stop, another second of looper time adds no ticks.
    timer.stop();
    ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    assertEquals(2, ticks[0]);
  }

  @Test
  public void blinkTimerStoppedByItsOwnTickTicksNoMore() {
    final int[] ticks = {0};
    final BlinkTimer[] timer = new BlinkTimer[1];
    timer[0] = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
        ticks[0]++;
        // Stopping from inside the tick must cancel the next tick.
        timer[0].stop();
      }
    });
    timer[0].start();
    ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    assertEquals(1, ticks[0]);
  }
}
