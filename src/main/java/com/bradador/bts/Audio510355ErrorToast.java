/*
 * Runnable that removes dialog 3 from outer and then shows the unable_to_get_track_info string as
 * a long toast, with outer as the context.
 */
package com.bradador.bts;

import android.widget.Toast;

final class Audio510355ErrorToast implements Runnable {
    final Audio510355 outer;

    Audio510355ErrorToast(Audio510355 audio510355) {
        outer = audio510355;
    }

    @Override // java.lang.Runnable
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
