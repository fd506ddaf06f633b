/*
 * Fills Audio510385's track-info fields from one AudioItem's title and description, then shows
 * dialog 2; no metadata lookup is made.
 */
package com.bradador.bts;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio510385 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio510385 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.stopBlinking();
        this.audio.prepareTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast fields are set to empty strings so values from an
        // earlier track are not shown.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
