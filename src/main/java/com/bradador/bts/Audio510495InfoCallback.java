/*
 * Track info listener tied to one playlist item: onTrackInfo closes dialog 3, resets the title
 * blink, copies title and description from the item and artist, album and year from the lookup,
 * then prepares and opens dialog 2. The fields are declared after the constructor.
 */
package com.bradador.bts;

final class Audio510495InfoCallback implements InfoCallback {
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
    	activity.removeDialog(3);
        activity.resetTitleBlink();
        activity.trackInfoTitle = playlistItem.title;
        // A null result keeps the dialog flow going; the three lookup fields become empty strings
        // instead of null.
        if(trackInfo != null) {
        	activity.trackInfoArtist = trackInfo.artist;
        	activity.trackInfoAlbum = trackInfo.album;
        	activity.trackInfoYear = trackInfo.year;
        } 
        else {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = playlistItem.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfo();
        activity.showDialog(2);
    }
    Audio510495InfoCallback(Audio510495 activity, AudioItem playlistItem) {
        this.activity = activity;
        this.playlistItem = playlistItem;
    }
    private final Audio510495 activity;
    private final AudioItem playlistItem;
}
