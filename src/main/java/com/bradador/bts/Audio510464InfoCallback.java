/*
 * Track info listener tied to one AudioItem: onTrackInfo closes dialog 3, stops the title blink,
 * fills the owner's trackInfo fields, then prepares and opens dialog 2. Title and description
 * always come from the item, the rest from the lookup.
 */
package com.bradador.bts;

final class Audio510464InfoCallback implements InfoCallback {
    final Audio510464 owner;
    final AudioItem item;

    Audio510464InfoCallback(Audio510464 audio510464, AudioItem audioItem) {
        owner = audio510464;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.trackInfoTitle = item.title;
        // A null lookup result still opens dialog 2, with artist, album and year set to empty
        // strings rather than null.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfo();
        owner.showDialog(2);
    }
}
