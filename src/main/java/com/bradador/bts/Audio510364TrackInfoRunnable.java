/*
 * Runnable that shows dialog 2 for one Audio510364 item from the item alone, after closing dialog
 * 3 and stopping blinking; prepareTrackInfo runs before the fields are filled, and all but title
 * and description are set empty.
 */
package com.bradador.bts;

final class Audio510364TrackInfoRunnable implements Runnable
{
    final Audio510364 audio;

    final AudioItem item;

    Audio510364TrackInfoRunnable(Audio510364 activity, AudioItem audioitem)
    {
        super();
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.prepareTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
