/*
 * Listener for a stream info lookup on one Audio509067 item: a result is passed with the item to
 * showTrackInfo, and an error of type -3 or -1 stores its HTML in lastBadHtml, while other errors
 * are ignored.
 */
package com.bradador.bts;

final class Audio509067PlaylistCallback implements UrlInfoTask.LoadListener {
  final Audio509067 outer;
  final AudioItem item;

  Audio509067PlaylistCallback(Audio509067 audio, AudioItem item) {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void onResult( StreamInfo info ) {
    outer.showTrackInfo( item, info );
  }

  @Override
  public final void onError( String html, int errorType ) {
    if ( errorType == -3 || errorType == -1 ) {
      outer.lastBadHtml = html;
    }
  }
}
