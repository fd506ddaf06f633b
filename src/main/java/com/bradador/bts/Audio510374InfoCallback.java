/*
 * Handles a track info result for one Audio510374 item. It closes dialog 3, stops the time blink
 * and fills the activity's track info fields from the item's title and description and from the
 * result's artist, album and year, then clears the shoutcast text and opens dialog 2.
 */
package com.bradador.bts;

final class Audio510374InfoCallback implements InfoCallback {

    Audio510374InfoCallback(final Audio510374 audio, final AudioItem item) {

    	super();
    	
    	this.audio = audio;
    	this.item = item;
    }
    
	final Audio510374 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

        audio.removeDialog(3);
		
		audio.stopTimeBlink();
        
        audio.trackInfoTitle = item.title;
        
        // A null result leaves artist, album and year as empty strings, not null.
        if (null != trackInfo) {
            
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
            
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        
        audio.updateTrackInfoViews();
        
        audio.showingTrackInfo = true;
        audio.prepareTrackInfo();
        audio.showDialog(2);
	}
}
