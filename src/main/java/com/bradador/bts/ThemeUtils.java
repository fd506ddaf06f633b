package com.bradador.bts;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.AttrRes;
import android.support.annotation.StyleRes;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and resources of the current theme and of theme overlays such as the toolbar's. */
public final class ThemeUtils {
	/** White at 87%, the screens' own starting colour for their controls. */
	private static final int DEFAULT_TEXT_COLOR = 0xDFFFFFFF;

	private ThemeUtils() {
	}

	/** The resource a theme attribute points at, such as a style; 0 when the theme lacks it. */
	public static int resolveResourceId(Context context, @AttrRes int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** context with the theme overlay themeResId applied over its theme. */
	public static Context getThemedContext(Context context, @StyleRes int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour. */
	public static int getTextColor(Context context) {
		ColorStateList colors = getColorStateList(context, android.R.attr.textColorPrimary);
		return colors != null ? colors.getDefaultColor() : DEFAULT_TEXT_COLOR;
	}

	/** The theme's secondary text colour; without one, primaryColor dimmed to 60%. */
	public static int getSecondaryTextColor(Context context, int primaryColor) {
		ColorStateList colors = getColorStateList(context, android.R.attr.textColorSecondary);
		if (colors != null) {
			return colors.getDefaultColor();
		}
		return (primaryColor & 0x00FFFFFF) | (Color.alpha(primaryColor) * 6 / 10 << 24);
	}

	/** The colour a theme attribute gives, 0 when the theme lacks it. */
	public static int resolveColor(Context context, @AttrRes int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		return ContextCompat.getColor(context, value.resourceId);
	}

	private static ColorStateList getColorStateList(Context context, @AttrRes int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColorStateList(0);
		}
		finally {
			a.recycle();
		}
	}
}
