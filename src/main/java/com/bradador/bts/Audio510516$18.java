package com.bradador.bts;

final class Audio510516$18 implements Runnable {
    final Audio510516 this$0;
    final AudioItem item;
    
    Audio510516$18(Audio510516 audio, final AudioItem item) {
        this.this$0 = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopTimeBlink();
        this.this$0.prepareTrackInfo();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoViews();
        // The flag is set before showDialog so the dialog sees the track-info state.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
