/*
 * Listener for a stream-URL info lookup on one item. A result goes to showTrackInfo; an error with
 * status -3 or -1 stores the returned HTML in lastBadHtml.
 */
package com.bradador.bts;

final class Audio510535PlaylistCallback implements UrlInfoTask.LoadListener {
	final Audio510535 activity;
	final AudioItem item;
	
	/*package*/ Audio510535PlaylistCallback(Audio510535 audio510535, AudioItem item) {
		this.activity = audio510535;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo result) {
        activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int status) {
		if (status == -3 || status == -1) {
			activity.lastBadHtml = html;
		}
	}
}
