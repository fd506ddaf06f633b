/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.bradador.bts;

import android.widget.Toast;

//------------------------------------------------------------------------------
final class TrackInfoFailedRunnable implements Runnable 
{
    final Audio510492 owner;
    
    //------------------------------------------------------------------------------
    TrackInfoFailedRunnable(Audio510492 owner)
    {
        this.owner = owner;
    }
    
    
    //------------------------------------------------------------------------------
    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        // The owner serves as the Context for the toast.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
