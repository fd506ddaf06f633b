/*
 * Fills the activity's track info fields for one AudioItem once track info arrives, then shows
 * dialog 2. The title and description come from the item given at construction, and artist, album
 * and year come from the TrackInfo. The shoutcast field is always cleared.
 */
package com.bradador.bts;

final class Audio510559InfoCallback implements InfoCallback
{
    final Audio510559 activity;
    final AudioItem item;

    Audio510559InfoCallback(final Audio510559 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this.activity.removeDialog(3);
        this.activity.stopTitleBlink();
        this.activity.trackInfoTitle = this.item.title;
    
        // A null TrackInfo still opens the dialog, but with blank artist, album and year, so no
        // values from an earlier track remain.
        if (trackInfo != null)
        {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
    
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfo();
        this.activity.showDialog(2);
    }
}
