/*
 * Receives the result of a UrlInfoTask for one item. A result goes to the owner's showTrackInfo,
 * and some errors record the failing URL on the owner.
 */
package com.bradador.bts;

//------------------------------------------------------------------------------
final class TrackInfoPlaylistCallback implements UrlInfoTask.LoadListener 
{
    final Audio510492 owner;
    final AudioItem item;
    
    //------------------------------------------------------------------------------
    TrackInfoPlaylistCallback(Audio510492 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    
    //------------------------------------------------------------------------------
    @Override
    public final void onResult(StreamInfo info)
    {
        // Passes the item along with the stream info, so the owner can combine both.
        this.owner.showTrackInfo(this.item, info);
    }

    //------------------------------------------------------------------------------
    @Override
    public final void onError(String url, int reason)
    {
        // Only reasons -3 and -1 set lastBadPage; any other reason is ignored and nothing is
        // shown.
        switch (reason)
        {
            case -3:
            case -1:
                this.owner.lastBadPage = url;
                break;
        }
    }
}
