/*
 * Fills Audio510524's track-info fields from a lookup result for one AudioItem and shows dialog 2,
 * in the same way as Audio510516InfoCallback.
 */
package com.bradador.bts;

final class Audio510524InfoCallback implements InfoCallback {
	Audio510524InfoCallback(Audio510524 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;

	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		// The progress dialog is removed and the time blinker stopped before the fields are filled.
		this.outer.removeDialog(3);
		this.outer.stopBlinking();
		this.outer.trackInfoTitle = this.item.title;
		if(track != null) {
			this.outer.trackInfoArtist = track.artist;
			this.outer.trackInfoAlbum = track.album;
			this.outer.trackInfoYear = track.year;
		} else {
			// A null result blanks the artist, album and year so earlier values do not remain.
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		// The fields and views are set before prepareTrackInfo and showDialog, so the dialog opens
		// with this item's data.
		this.outer.prepareTrackInfo();
		this.outer.showDialog(2);
	}

		   final Audio510524 outer;
		    final AudioItem item;
	}
