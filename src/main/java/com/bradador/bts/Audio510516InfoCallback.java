/*
 * Handles a track lookup result for one AudioItem. It closes dialog 3 and stops the time blink,
 * then copies the title and description from the item and the artist, album and year from the
 * result into the owning Audio510516. It refreshes the views and then shows dialog 2.
 */
package com.bradador.bts;

final class Audio510516InfoCallback implements InfoCallback {
    final Audio510516 outer;
    final AudioItem item;
    
    Audio510516InfoCallback(Audio510516 audio, final AudioItem item) {
        this.outer = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.stopTimeBlink();
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            // A null result blanks these fields so values from an earlier track are not left
            // showing.
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfo();
        this.outer.showDialog(2);
    }
}
