/*
 * Passes a stream lookup's result for one AudioItem to Audio510524.showTrackInfo.
 */
package com.bradador.bts;

final class Audio510524PlaylistCallback
	implements UrlInfoTask.LoadListener {

	Audio510524PlaylistCallback(Audio510524 audio, AudioItem item) {
		 this.outer = audio;
		 this.item = item;
	}

	@Override
	public final void onResult(StreamInfo info) {
		 this.outer.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		 // Only codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
		 switch(errorCode) {
		 case -3:
		 case -1:
			this.outer.lastBadHtml = html;
			break;
		 }
	}
	
	   final Audio510524 outer;
	    final AudioItem item;
}
