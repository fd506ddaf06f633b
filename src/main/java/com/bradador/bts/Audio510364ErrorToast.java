/*
 * Runnable that closes dialog 3 on its Audio510364 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.bradador.bts;

import android.widget.Toast;

final class Audio510364ErrorToast implements Runnable
{
    final Audio510364 audio;

    Audio510364ErrorToast(Audio510364 activity)
    {
        super();
        audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
