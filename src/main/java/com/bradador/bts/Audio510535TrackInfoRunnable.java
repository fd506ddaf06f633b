/*
 * Opens dialog 2 on the activity with only the item's own title and description. It removes dialog
 * 3 if present, stops the blink, clears the lookup state through prepareTrackInfo, and blanks
 * artist, album, year and the extra status field.
 */
package com.bradador.bts;

final class Audio510535TrackInfoRunnable implements Runnable {
	final Audio510535 activity;
	final AudioItem item;
	
	/*package*/ Audio510535TrackInfoRunnable(Audio510535 audio510535, AudioItem item) {
		this.activity = audio510535;
		this.item = item;
	}

	@Override
	public final void run() {
		// dismiss infinite looper in case it's there
		activity.removeDialog(3);
		activity.stopTitleBlink(); // in case it's there
		activity.prepareTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
