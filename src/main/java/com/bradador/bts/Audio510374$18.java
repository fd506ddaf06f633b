package com.bradador.bts;

final class Audio510374$18 implements Runnable {

    Audio510374$18(final Audio510374 audio, final AudioItem item) {
        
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
        
		Audio510374.access$5300(audio);
		// Unlike the success path, access$5500 runs here before showingTrackInfo is set.
		Audio510374.access$5500(audio);
		
        // Every field is overwritten, so nothing from an earlier track stays in the dialog.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio510374.access$5100(audio);
        
        audio.showingTrackInfo = true;
        
        audio.showDialog(2);
	}
}
