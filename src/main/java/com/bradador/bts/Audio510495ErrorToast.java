/*
 * Closes the owning activity's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.bradador.bts;

import android.widget.Toast;

final class Audio510495ErrorToast implements Runnable {
	@Override
	public final void run() {
    	activity.removeDialog(3);
    	// Dialog 3 is dismissed first.
    	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    Audio510495ErrorToast(Audio510495 activity) {
        this.activity = activity;
    }
    private final Audio510495 activity;
}
