/*
 * Listener for a stream info lookup on one Audio510374 item: a result goes with the item to
 * showTrackInfo, while an error matters only for storing the returned HTML in lastBadHtml.
 */
package com.bradador.bts;

final class Audio510374PlaylistCallback implements UrlInfoTask.LoadListener {

    Audio510374PlaylistCallback(final Audio510374 audio, final AudioItem item) {

    	super();
    	
    	this.audio = audio;
    	this.item = item;
    }

    final Audio510374 audio;
    final AudioItem item;

	@Override
	public final void onResult(StreamInfo result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int responseCode) {

		// Only the codes -3 and -1 keep the HTML.
		
        switch (responseCode) {
        case -3:
        case -1:
        	audio.lastBadHtml = html;
        	
        	break;
		}
	}
}
