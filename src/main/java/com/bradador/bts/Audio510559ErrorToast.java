/*
 * When run, closes the activity's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.bradador.bts;

import android.widget.Toast;

final class Audio510559ErrorToast implements Runnable
{
    final Audio510559 activity;

    Audio510559ErrorToast(final Audio510559 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first, as in the track-info callbacks.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
