package com.bradador.bts;

final class Audio510374TrackInfoRunnable implements Runnable {

    Audio510374TrackInfoRunnable(final Audio510374 audio, final AudioItem item) {
        
    	super();
    	
    	this.audio = audio;
    	this.item = item;
    }
    
    final Audio510374 audio;
    final AudioItem item;

	@Override
	public final void run() {
        
        audio.removeDialog(3);
        
        // Display only what the item itself knows about the track.
        
		audio.stopTimeBlink();
		// Unlike the success path, prepareTrackInfo runs here before showingTrackInfo is set.
		audio.prepareTrackInfo();
		
        // Every field is overwritten, so nothing from an earlier track stays in the dialog.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfoViews();
        
        audio.showingTrackInfo = true;
        
        audio.showDialog(2);
	}
}
