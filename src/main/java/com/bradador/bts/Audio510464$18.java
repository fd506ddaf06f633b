package com.bradador.bts;

final class Audio510464$18 implements Runnable {
    final Audio510464 owner;
    final AudioItem item;

    Audio510464$18(Audio510464 audio510464, AudioItem audioItem) {
        owner = audio510464;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Only title and description are filled; every other field is blanked before dialog 2
        // opens.
        owner.removeDialog(3);
        Audio510464.access$5300(owner);
        Audio510464.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio510464.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
