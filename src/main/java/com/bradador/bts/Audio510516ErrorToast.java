/*
 * When run, clears dialog 3 on the held activity and shows a long toast reporting that track info
 * could not be fetched.
 */
package com.bradador.bts;

import android.widget.Toast;

final class Audio510516ErrorToast implements Runnable {
    final Audio510516 outer;
    
    Audio510516ErrorToast(final Audio510516 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before the message appears.
        this.outer.removeDialog(3);
        // The held activity serves as the toast's Context.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
