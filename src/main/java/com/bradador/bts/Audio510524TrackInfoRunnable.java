package com.bradador.bts;

/**
 * Fallback that shows track info using only the item's own title and description.
 */
final class Audio510524TrackInfoRunnable implements Runnable {

	Audio510524TrackInfoRunnable(Audio510524 audio, AudioItem item) {
		 this.outer = audio;
		 this.item = item;
	}

	@Override
	public final void run() {
		 // Remove the progress dialog.
		 this.outer.removeDialog(3);
		 
		 // Stopping the blinker and clearing the pending request works the same as the TrackInfo
		 // callback.
		 this.outer.stopBlinking();
		 // Prepare the track info dialog.
		 this.outer.prepareTrackInfo();
		 // No track info available, so fill in only what the item has.
		 this.outer.trackInfoTitle = this.item.title;
		 // No TrackInfo exists here, so these fields are emptied rather than left from an earlier
		 // track.
		 this.outer.trackInfoArtist = "";
		 this.outer.trackInfoAlbum = "";
		 this.outer.trackInfoYear = "";
		 this.outer.trackInfoShoutcast = "";
		 this.outer.trackInfoDescription = this.item.description;
		 // Refresh it accordingly.
		 this.outer.updateTrackInfoViews();
		 // Show the dialog.
		 this.outer.showingTrackInfo = true;
		 this.outer.showDialog(2);
	}
	
	final Audio510524 outer;
    final AudioItem item;
}
