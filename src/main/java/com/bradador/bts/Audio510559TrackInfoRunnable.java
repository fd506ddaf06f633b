/*
 * Opens dialog 2 for an AudioItem when no fetched track info is used, after removing dialog 3 and
 * stopping the title blink. It fills the activity's track info fields from the item's title and
 * description alone.
 */
package com.bradador.bts;

final class Audio510559TrackInfoRunnable implements Runnable
{
    final Audio510559 activity;
    final AudioItem item;

    Audio510559TrackInfoRunnable(final Audio510559 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        this.activity.stopTitleBlink();
        // prepareTrackInfo runs before the fields are set here.
        this.activity.prepareTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so no earlier track's values are shown.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
