/*
 * Runnable that, once run, removes dialog 3 from its owning activity and shows
 * unable_to_get_track_info as a long toast.
 */
package com.bradador.bts;

import android.widget.Toast;

final class Audio510464ErrorToast implements Runnable {
    final Audio510464 owner;

    Audio510464ErrorToast(Audio510464 audio510464) {
        owner = audio510464;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
