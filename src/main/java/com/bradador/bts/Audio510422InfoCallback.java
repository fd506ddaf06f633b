/*
 * Handles a track info result for one Audio510422 item. It closes dialog 3, stops the title blink
 * and fills the activity's track info fields from the item's title and description and from the
 * result's artist, album and year, then opens dialog 2.
 */
package com.bradador.bts;

final class Audio510422InfoCallback implements InfoCallback {
    final AudioItem item;
    final Audio510422 activity;

    Audio510422InfoCallback(Audio510422 audio510422, AudioItem audioItem) {
        activity = audio510422;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.stopTitleBlink();
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if(info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfo();
        activity.showDialog(2);
    }
}
