/*
 * Runnable that shows dialog 2 for one Audio510422 item using only its title and description, with
 * the other fields empty, after closing dialog 3 and stopping the title blink; prepareTrackInfo
 * runs before the fields are set.
 */
package com.bradador.bts;

final class Audio510422TrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio510422 activity;

    Audio510422TrackInfoRunnable(Audio510422 audio510422, AudioItem audioItem) {
        activity = audio510422;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopTitleBlink();
        activity.prepareTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
