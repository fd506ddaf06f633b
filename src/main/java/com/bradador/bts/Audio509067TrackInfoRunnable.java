/*
 * Runnable that shows dialog 2 for one Audio509067 item with only what the item holds, its title
 * and description, leaving artist, album, year and shoutcast empty; it first closes dialog 3 and
 * stops the time blink.
 */
package com.bradador.bts;

final class Audio509067TrackInfoRunnable implements Runnable {
  final Audio509067 outer;
  final AudioItem item;

  Audio509067TrackInfoRunnable(Audio509067 audio, AudioItem item) {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog( 3 );
    outer.stopTimeBlink();
    // Unlike the info callback, the dialog is prepared before the fields are set.
    outer.prepareTrackInfo();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog( 2 );
  }
}
