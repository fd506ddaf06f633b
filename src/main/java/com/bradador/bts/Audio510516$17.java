package com.bradador.bts;

final class Audio510516$17 implements InfoCallback {
    final Audio510516 this$0;
    final AudioItem item;
    
    Audio510516$17(Audio510516 audio, final AudioItem item) {
        this.this$0 = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.stopTimeBlink();
        this.this$0.trackInfoTitle = this.item.title;
        // With no track info, the fields are blanked so values from a previously shown item do not
        // remain.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // This is always cleared for items, whatever the track info holds.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoViews();
        // The flag is set before showDialog so the dialog sees the track-info state.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfo();
        this.this$0.showDialog(2);
    }
}
