/*
 * Receives fetched track info and fills the owner's info fields. Title and description always come
 * from the item, while artist, album and year come from the result. The callback then refreshes
 * the views and shows dialog 2 in place of dialog 3.
 */
package com.bradador.bts;

//------------------------------------------------------------------------------
final class TrackInfoFetchCallback implements InfoCallback
{
    final Audio510492 owner;
    final AudioItem item;
    
    //------------------------------------------------------------------------------
    TrackInfoFetchCallback(Audio510492 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    
    //------------------------------------------------------------------------------
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.owner.removeDialog(3);
        this.owner.stopTitleBlink();
        
        // Setup the dialog for use:
        this.owner.infoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blank instead of
        // failing.
        if (null != info)
        {
            this.owner.infoArtist = info.artist;
            this.owner.infoAlbum = info.album;
            this.owner.infoYear = info.year;
        }
        else
        {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;

        this.owner.updateTrackInfoViews();
        
        this.owner.showingTrackInfo = true;
        // Here prepareTrackInfo runs after the fields and views are set and just before the dialog
        // is shown.
        this.owner.prepareTrackInfo();
        this.owner.showDialog(2);
    }
}
