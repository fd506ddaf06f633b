package com.bradador.bts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's run command: starts the app under Robolectric with the stub media server, opens the
 * launcher and the screen the system property "screen" names (default Audio510352), plays its
 * first track, and prints what each screen shows and saves a PNG of it in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
  @Test
  public void run() throws Exception {
    Host host = new Host();
    try {
      HomeActivity home = host.home().get();
      show(home, "home");
      Class<? extends Activity> type = Class.forName("com.bradador.bts." + System.getProperty("screen", "Audio510352"))
          .asSubclass(Activity.class);
      Activity screen = host.open(home, type).get();
      host.tapRow(screen, 0);
      show(screen, type.getSimpleName());
    } finally {
      host.close();
    }
  }

  private static void show(Activity activity, String name) throws IOException {
    View root = activity.getWindow().getDecorView();
    System.out.println("== " + name + ": " + activity.getTitle());
    print(root);
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("saved target/" + name + ".png");
  }

  private static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
