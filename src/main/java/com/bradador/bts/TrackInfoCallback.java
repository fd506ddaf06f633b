/*
 * Shows track metadata for one AudioItem in Audio510385's track-info dialog: title and description
 * come from the item, artist, album and year from the info.
 */
package com.bradador.bts;

final class TrackInfoCallback implements InfoCallback {
	final Audio510385 audio;
	final AudioItem item;

	TrackInfoCallback(Audio510385 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.stopBlinking();
		this.audio.trackInfoTitle = this.item.title;
		// A null info sets empty strings rather than nulls, and the dialog is still shown.
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfo();
		this.audio.showDialog(2);
	}
}
