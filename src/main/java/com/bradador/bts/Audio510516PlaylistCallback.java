/*
 * Relays a UrlInfoTask lookup back to its Audio510516. A result opens track info for the stored
 * item, and some errors record the returned page in lastBadHtml.
 */
package com.bradador.bts;

final class Audio510516PlaylistCallback implements UrlInfoTask.LoadListener {
    final Audio510516 outer;
    final AudioItem item;
    
    Audio510516PlaylistCallback(Audio510516 audio, final AudioItem item) {
        this.outer = audio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final StreamInfo audioResult) {
        // The item fixed at construction is passed, not whatever row is selected later.
        this.outer.showTrackInfo(this.item, audioResult);
    }
    
    @Override
    public final void onError(final String html, final int code) {
        // Only codes -3 and -1 record the page. Other failure codes are ignored.
        if (code != -3 && code != -1) {
            return;
        }
        this.outer.lastBadHtml = html;
    }
}
