/*
 * Shows dialog 2 with only the item's title and description. It removes dialog 3, stops the
 * blinking and calls prepareTrackInfo before any field is assigned. It then clears artist, album,
 * year and shoutcast, refreshes the views and sets showingTrackInfo.
 */
package com.bradador.bts;

final class Audio510355TrackInfoRunnable implements Runnable {
    final Audio510355 outer;
    final AudioItem item;

    Audio510355TrackInfoRunnable(Audio510355 audio510355, AudioItem audioItem) {
        outer = audio510355;
        item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        outer.removeDialog(3);
        outer.stopBlinking();
        outer.prepareTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
