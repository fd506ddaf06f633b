package com.bradador.bts;

final class Audio510422$17 implements InfoCallback {
    final AudioItem item;
    final Audio510422 activity;

    Audio510422$17(Audio510422 audio510422, AudioItem audioItem) {
        activity = audio510422;
        item = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo info) {
        // Dialog 3 is dismissed before dialog 2 is shown. A null info leaves artist, album and
        // year blank, and the Shoutcast field is always cleared.
        activity.removeDialog(3);
        Audio510422.access$5300(activity);
        activity.trackInfoTitle = item.title;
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
        Audio510422.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio510422.access$5500(activity);
        activity.showDialog(2);
    }
}
