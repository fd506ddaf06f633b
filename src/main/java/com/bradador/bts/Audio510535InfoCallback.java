/*
 * Receives the result of a track-info lookup for one item and hands it to the activity. It closes
 * dialog 3, stops the blink, fills the activity's track-info fields and opens dialog 2. A null
 * info leaves artist, album and year empty, while title and description come from the item in both
 * cases.
 */
package com.bradador.bts;

final class Audio510535InfoCallback implements InfoCallback {
	final Audio510535 activity;
	final AudioItem item;
	
	/*package*/ Audio510535InfoCallback(Audio510535 audio510535, AudioItem item) {
		this.activity = audio510535;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// dismiss infinite looper
		activity.removeDialog(3);
		activity.stopTitleBlink();
		activity.trackInfoTitle = item.title;
		if (info != null) {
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
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfo();
		activity.showDialog(2);
	}
}
