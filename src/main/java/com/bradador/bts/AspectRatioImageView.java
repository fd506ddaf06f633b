/*
 * Sizes an ImageView so its measured box follows the aspect ratio of its drawable. onMeasure first
 * works out the space left for the image after padding. It then may tighten that space to a
 * fraction of a chosen ancestor's size. Finally it turns the result into EXACTLY specs for the
 * adjusted dimension or dimensions. The settings are read once in the constructor and never
 * change.
 */
package com.bradador.bts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  /**
   * Both come from one integer attribute: bit 1 sets adjustWidth and bit 2 sets adjustHeight. With
   * both set, the image is fitted inside the available box.
   */
  private final boolean adjustWidth, adjustHeight;
  /**
   * A value of -1 means no ancestor cap; both ratios default to 1, which also disables the cap.
   */
  private final int ratioViewId;
  private final double widthRatio, heightRatio;

  public AspectRatioImageView( Context context, AttributeSet attrs ) {
    this( context, attrs, 0 );
  }

  public AspectRatioImageView( Context context, AttributeSet attrs, int defStyle ) {
    super( context, attrs, defStyle );
    // Attributes are read by their index within the styleable, so indices 0 to 3 must stay in step
    // with its declared order.
    TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.AspectRatioImageView, defStyle, 0 );
    adjustWidth = ( a.getInt( 0, 0 ) & 1 ) == 1;
    adjustHeight = ( a.getInt( 0, 0 ) & 2 ) == 2;
    ratioViewId = a.getResourceId( 2, -1 );
    widthRatio = a.getFloat( 3, 1f );
    heightRatio = a.getFloat( 1, 1f );
    a.recycle();
  }

  @Override
  protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
    int widthMeasureMode = MeasureSpec.getMode( widthMeasureSpec );
    int heightMeasureMode = MeasureSpec.getMode( heightMeasureSpec );
    int widthMeasure = MeasureSpec.getSize( widthMeasureSpec );
    int heightMeasure = MeasureSpec.getSize( heightMeasureSpec );
    int nonImageWidth = getPaddingLeft() + getPaddingRight();
    int nonImageHeight = getPaddingTop() + getPaddingBottom();
    // Content space excludes padding, so the padding is added back when the final specs are built.
    double maxWidth = MeasureSpec.getSize( widthMeasureSpec ) - nonImageWidth;
    double maxHeight = MeasureSpec.getSize( heightMeasureSpec ) - nonImageHeight;
    // Limit the available size to a fraction of the given ancestor's size
    if ( ratioViewId != -1 && ( widthRatio != 1.0 || heightRatio != 1.0 ) ) {
      ViewParent parent = getParent();
      // Walks up the hierarchy until a view with the requested id is found; the loop stops at the
      // first match or at a non-View parent.
      while ( parent != null && parent instanceof View ) {
        View parentView = (View) parent;
        if ( parentView.getId() == ratioViewId ) {
          ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
          if ( layoutParams != null ) {
            // An explicit positive layout size wins; otherwise the ancestor's last measured size
            // is used, which may still be 0 before its first measure.
            double maxW = ( layoutParams.width > 0 ? layoutParams.width : parentView.getMeasuredWidth() ) * widthRatio
                - nonImageWidth;
            double maxH = layoutParams.height > 0 ? layoutParams.height * heightRatio - nonImageHeight
                : parentView.getMeasuredHeight() * heightRatio - nonImageHeight;
            // The cap only ever tightens the space, and a zero or negative result is ignored, so
            // an unmeasured ancestor imposes no limit.
            if ( maxW > 0 && maxWidth > maxW )
              maxWidth = maxW;
            if ( maxH > 0 && maxHeight > maxH )
              maxHeight = maxH;
          }
          break;
        }
        parent = parentView.getParent();
      }
    }
    Drawable d = getDrawable();
    if ( d != null ) {
      if ( adjustWidth && adjustHeight ) {
        double w = d.getIntrinsicWidth();
        double h = d.getIntrinsicHeight();
        if ( w > 0 && h > 0 ) {
          // The smaller scale keeps the image inside both limits; with 300x400 of space and a
          // 200x100 drawable, scale is min(1.5, 4) = 1.5, giving 300x150 plus padding.
          double scale = Math.min( Math.abs( maxWidth / w ), Math.abs( maxHeight / h ) );
          super.onMeasure( MeasureSpec.makeMeasureSpec( (int) ( w * scale + 0.5 ) + nonImageWidth, MeasureSpec.EXACTLY ),
                  MeasureSpec.makeMeasureSpec( (int) ( h * scale + 0.5 ) + nonImageHeight, MeasureSpec.EXACTLY ) );
          return;
        }
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        return;
      }
      if ( adjustWidth ) {
        double w = d.getIntrinsicWidth();
        if ( w > 0 ) {
          // The width spec passes through unchanged and the height is derived from it; for
          // example, 300 px of width and a 200x100 drawable give a height of 150 plus padding.
          super.onMeasure( widthMeasureSpec,
                  MeasureSpec.makeMeasureSpec(
                          (int) ( 0.5 + maxWidth * d.getIntrinsicHeight() / w ) + nonImageHeight,
                          MeasureSpec.EXACTLY ) );
          return;
        }
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        return;
      }
      if ( adjustHeight ) {
        double h = d.getIntrinsicHeight();
        if ( h > 0 ) {
          // Mirror of the branch above: the height spec is kept and the width is derived as
          // maxHeight * intrinsicWidth / intrinsicHeight, rounded.
          super.onMeasure( MeasureSpec.makeMeasureSpec(
                  (int) ( 0.5 + maxHeight * d.getIntrinsicWidth() / h ) + nonImageWidth,
                  MeasureSpec.EXACTLY ), heightMeasureSpec );
          return;
        }
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        return;
      }
    }
    // Reached with no drawable or with neither flag set, so the view measures like a plain
    // ImageView.
    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
  }
}
