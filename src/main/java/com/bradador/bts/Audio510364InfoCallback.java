/*
 * Handles a track info result for one Audio510364 item. It closes dialog 3, stops blinking and
 * fills the activity's track info fields from the item's title and description and from the
 * result's artist, album and year, then clears the shoutcast text and opens dialog 2.
 */
package com.bradador.bts;

final class Audio510364InfoCallback implements InfoCallback
{
    final Audio510364 audio;

    final AudioItem item;

    Audio510364InfoCallback(Audio510364 activity, AudioItem audioitem)
    {
        super();
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfo();
        audio.showDialog(2);
    }
}
