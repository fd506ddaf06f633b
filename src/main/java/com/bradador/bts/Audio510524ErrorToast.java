/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.bradador.bts;

import android.widget.Toast;

final class Audio510524ErrorToast implements Runnable {
	Audio510524ErrorToast(Audio510524 audio) {
		 this.outer = audio;
	}

	@Override
	public final void run() {
		 this.outer.removeDialog(3);
		 Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	 
	   final Audio510524 outer;
}
