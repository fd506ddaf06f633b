/*
 * Runnable that ends a failed track-info lookup: it removes the activity's dialog 3, then shows a
 * long toast saying track info is unavailable.
 */
package com.bradador.bts;

import android.widget.Toast;

final class Audio510535ErrorToast implements Runnable {
	final Audio510535 activity;
	
	/*package*/ Audio510535ErrorToast(Audio510535 audio510535) {
		this.activity = audio510535;
	}

	@Override
	public final void run() {
		// dismiss infinite looper
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
