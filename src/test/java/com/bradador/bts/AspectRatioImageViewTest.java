/*
 * Checks how AspectRatioImageView sizes itself from its drawable's aspect ratio and a fraction of
 * an ancestor's width. Each case builds the view from attributes and adds it under a frame that
 * carries the id the ratioView attribute names. It then measures the frame and the view and
 * compares the view's measured size with values worked out from the frame's size.
 */
package com.bradador.bts;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
  /**
   * adjust and widthRatio arrive as attribute strings such as "adjustWidth|adjustHeight" and
   * "0.5"; ratioView always names the content id, which the test frame takes on.
   */
  private AspectRatioImageView inflate(Activity activity, String adjust, String widthRatio) {
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.adjust, adjust)
        .addAttribute(R.attr.ratioView, "@android:id/content")
        .addAttribute(R.attr.widthRatio, widthRatio)
        .build();
    AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
    BitmapDrawable drawable = new BitmapDrawable(activity.getResources(),
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
    // Scaling to the display density changes the intrinsic size, so the test reads the size back
    // instead of assuming 200 by 100 and relies only on its 2:1 ratio.
    drawable.setTargetDensity(activity.getResources().getDisplayMetrics());
    view.setImageDrawable(drawable);
    return view;
  }

  /**
   * The frame gets exact sizes and is measured first, so it has its size when the view is
   * measured; the view gets the same numbers only as upper bounds and may come out smaller.
   */
  private void measure(View parent, View view, int width, int height) {
    parent.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
  }

  @Test
  public void sizeFollowsTheDrawableRatioWithinTheAncestorLimit() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    FrameLayout parent = new FrameLayout(activity);
    // This id matches the ratioView attribute, so this frame is the ancestor whose width the view
    // is limited by.
    parent.setId(android.R.id.content);
    parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1000));
    AspectRatioImageView both = inflate(activity, "adjustWidth|adjustHeight", "0.5");
    parent.addView(both);
    int w = both.getDrawable().getIntrinsicWidth(), h = both.getDrawable().getIntrinsicHeight();
    assertEquals(2 * h, w);
    measure(parent, both, 1000, 1000);
    // Half of the ancestor's width bounds the width; the height keeps the drawable's ratio.
    assertEquals(500, both.getMeasuredWidth());
    assertEquals(250, both.getMeasuredHeight());

    // The same frame is reused for the second case, emptied so only the new view is under it.
    parent.removeAllViews();
    AspectRatioImageView widthOnly = inflate(activity, "adjustWidth", "1.0");
    parent.addView(widthOnly);
    // Width only at ratio 1.0: the 300-wide frame bounds the width at 300, and the 2:1 drawable
    // gives 300 / 2 = 150 for the height.
    measure(parent, widthOnly, 300, 1000);
    assertEquals(150, widthOnly.getMeasuredHeight());
  }
}
