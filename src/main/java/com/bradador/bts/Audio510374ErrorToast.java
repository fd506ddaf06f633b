/*
 * Runnable that closes dialog 3 on its Audio510374 and then shows a long toast saying the track
 * info could not be fetched.
 */
package com.bradador.bts;

import android.widget.Toast;

final class Audio510374ErrorToast implements Runnable {

    Audio510374ErrorToast(final Audio510374 audio) {
        
    	super();
    	
    	this.audio = audio;
    }
    
	final Audio510374 audio;

	@Override
	public final void run() {
        
        audio.removeDialog(3);
        
        Toast.makeText(audio, R.string.unable_to_get_track_info, 
        		Toast.LENGTH_LONG).show();
	}
}
