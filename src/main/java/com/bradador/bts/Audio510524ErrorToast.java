package com.bradador.bts;

import android.widget.Toast;

/**
 * Reports that track info could not be fetched, after closing the progress dialog.
 */
final class Audio510524ErrorToast implements Runnable {
	Audio510524ErrorToast(Audio510524 audio) {
		 this.outer = audio;
	}

	@Override
	public final void run() {
		 this.outer.removeDialog(3);
		 // A duration of 1 equals Toast.LENGTH_LONG.
		 Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
	
	 
	   final Audio510524 outer;
}
