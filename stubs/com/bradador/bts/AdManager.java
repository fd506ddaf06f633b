package com.bradador.bts;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the audio screens load their content ad from. There is no ad
 * network here: the screen's ad container is hidden and nothing is shown.
 */
public final class AdManager {
	private AdManager() {
	}

	/** Shows no ad; hides the container (null-safe, may be called again). */
	public static void loadContentAd(Activity activity, LinearLayout container) {
		if (container != null)
			container.setVisibility(View.GONE);
	}

	/** Nothing to refresh without an ad network. */
	public static void refresh() {
	}
}
