/*
 * Shows the track info dialog for an item from its configured title and description alone, after
 * closing the progress dialog and stopping the title blink on the owning activity.
 */
package com.bradador.bts;

final class Audio510464TrackInfoRunnable implements Runnable {
    final Audio510464 owner;
    final AudioItem item;

    Audio510464TrackInfoRunnable(Audio510464 audio510464, AudioItem audioItem) {
        owner = audio510464;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Only title and description are filled; every other field is blanked before dialog 2
        // opens.
        owner.removeDialog(3);
        owner.stopTitleBlink();
        // Runs before the fields are set, while the info callback calls it after them.
        owner.prepareTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
