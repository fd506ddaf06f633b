package com.bradador.bts;

/** Attribute arrays of the app's custom views, as the views name them. */
public final class ViewAttrs {
  public static final class Styleable {
    public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
  }
}
