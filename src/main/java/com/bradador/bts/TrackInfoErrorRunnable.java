/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.bradador.bts;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio510385 audio;

    TrackInfoErrorRunnable(Audio510385 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
