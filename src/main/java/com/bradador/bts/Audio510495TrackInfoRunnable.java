/*
 * Swaps dialog 3 for dialog 2 on the owning activity, with track info built only from the item's
 * title and description, and the other fields blanked so no earlier values remain.
 */
package com.bradador.bts;

final class Audio510495TrackInfoRunnable implements Runnable {
    @Override
    public final void run() {
    	activity.removeDialog(3);
        activity.resetTitleBlink();
        // Called before the fields are set, unlike the info callback, which calls it after.
        activity.prepareTrackInfo();
        activity.trackInfoTitle = playlistItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = playlistItem.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
    Audio510495TrackInfoRunnable(Audio510495 activity, AudioItem playlistItem) {
        this.activity = activity;
        this.playlistItem = playlistItem;
    }
    private final Audio510495 activity;
    private final AudioItem playlistItem;
}
