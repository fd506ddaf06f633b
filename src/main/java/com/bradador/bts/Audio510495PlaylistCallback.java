/*
 * Stream lookup listener for one playlist item: onResult passes the item and StreamInfo to the
 * activity's showTrackInfo, while onError records the URL in lastHtml only for status -3 or -1 and
 * ignores every other status.
 */
package com.bradador.bts;

final class Audio510495PlaylistCallback implements UrlInfoTask.LoadListener {
    @Override
    public final void onResult(StreamInfo trackInfo) {
    	activity.showTrackInfo(playlistItem, trackInfo);
    }
    @Override
    public final void onError(String URL, int status) {
    	if(status != -3 && status != -1) {
    		return;
    	}
    	activity.lastHtml = URL;
    }
    Audio510495PlaylistCallback(Audio510495 activity, AudioItem playlistItem) {
        this.activity = activity;
        this.playlistItem = playlistItem;
    }
    private final Audio510495 activity;
    private final AudioItem playlistItem;
}
