/*
 * Fills the owner's track-info fields from an AudioItem alone, with title and description from the
 * item and artist, album, year and shoutcast left blank. It then refreshes the info views and
 * swaps dialog 3 for dialog 2.
 */
package com.bradador.bts;

//------------------------------------------------------------------------------
final class ShowInfoRunnable implements Runnable 
{
    final Audio510492 owner;
    final AudioItem item;
    
    //------------------------------------------------------------------------------
    ShowInfoRunnable(Audio510492 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    

    //------------------------------------------------------------------------------
    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.stopTitleBlink();

        // Called before the fields are filled, so it does not overwrite the values set below.
        this.owner.prepareTrackInfo();
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;

        this.owner.updateTrackInfoViews();

        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
