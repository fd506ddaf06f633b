/*
 * Takes the track info lookup result for one AudioItem and fills outer's track-info fields, then
 * shows dialog 2. Title and description always come from the item. Artist, album and year come
 * from trackInfo, or become empty strings when it is null. The shoutcast field is always cleared.
 * Views are refreshed, showingTrackInfo is set and prepareTrackInfo runs before showDialog, so the
 * dialog opens with the new values.
 */
package com.bradador.bts;

final class Audio510352InfoCallback implements InfoCallback {
    final Audio510352 outer;
    final AudioItem item;

    Audio510352InfoCallback(Audio510352 audio510352, AudioItem audioItem) {
        outer = audio510352;
        item = audioItem;
    }

    @Override // com.bradador.bts.InfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.stopTimeBlinking();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfo();
        outer.showDialog(2);
    }
}
