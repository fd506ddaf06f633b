package com.bradador.bts;

final class Audio510374$17 implements TrackInfoListener {

    Audio510374$17(final Audio510374 audio, final AudioItem item) {

    	super();
    	
    	this.audio = audio;
    	this.item = item;
    }
    
	final Audio510374 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

        audio.removeDialog(3);
		
		Audio510374.access$5300(audio);
        
        audio.trackInfoTitle = item.title;
        
        // A null trackInfo still shows the dialog, with artist, album and year left blank.
        if (null != trackInfo) {
            
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
            
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        
        // The shoutcast field is always cleared, and the title and description always come from
        // the item.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        
        Audio510374.access$5100(audio);
        
        audio.showingTrackInfo = true;
        Audio510374.access$5500(audio);
        audio.showDialog(2);
	}
}
