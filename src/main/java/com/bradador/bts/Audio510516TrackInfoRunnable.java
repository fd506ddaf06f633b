/*
 * Builds the track-info dialog for one item from only its own title and description, after
 * removing dialog 3 and calling stopTimeBlink, then shows dialog 2.
 */
package com.bradador.bts;

final class Audio510516TrackInfoRunnable implements Runnable {
    final Audio510516 outer;
    final AudioItem item;
    
    Audio510516TrackInfoRunnable(Audio510516 audio, final AudioItem item) {
        this.outer = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.stopTimeBlink();
        this.outer.prepareTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // No lookup data exists on this path, so artist, album, year and stream fields are blanked
        // rather than kept from an earlier track.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        // The flag is set before showDialog so the dialog sees the track-info state.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
