/*
 * Runnable that dismisses dialog 3 on the given activity, then shows a long toast saying track
 * info could not be fetched.
 */
package com.bradador.bts;

import android.widget.Toast;

final class Audio510422ErrorToast implements Runnable {
    /**
     * Also serves as the Context for the toast.
     */
    final Audio510422 activity;

    Audio510422ErrorToast(Audio510422 audio510422) {
        activity = audio510422;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
