/*
 * Handles a track info result for one Audio509067 item. It closes dialog 3, stops the time blink
 * and fills the activity's track info fields from the item's title and description and from the
 * result's artist, album and year, then opens dialog 2.
 */
package com.bradador.bts;

final class Audio509067InfoCallback implements InfoCallback {
  final Audio509067 outer;
  final AudioItem item;

  Audio509067InfoCallback(Audio509067 audio, AudioItem item) {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo( TrackInfo info ) {
    outer.removeDialog( 3 );
    outer.stopTimeBlink();
    outer.trackInfoTitle = item.title;
    // A null result leaves artist, album and year as empty strings, not null.
    if ( info != null ) {
      outer.trackInfoArtist = info.artist;
      outer.trackInfoAlbum = info.album;
      outer.trackInfoYear = info.year;
    }
    else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.prepareTrackInfo();
    outer.showDialog( 2 );
  }
}
