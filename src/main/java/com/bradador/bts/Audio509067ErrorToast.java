/*
 * Runnable that closes dialog 3 on its Audio509067 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.bradador.bts;

import android.widget.Toast;

final class Audio509067ErrorToast implements Runnable {
    final Audio509067 outer;

    Audio509067ErrorToast(Audio509067 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog( 3 );
        Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
