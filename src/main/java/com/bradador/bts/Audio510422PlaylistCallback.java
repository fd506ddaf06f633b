/*
 * Listener for a stream info lookup on one Audio510422 item: a result goes with the item to
 * showTrackInfoDialog, and an error status of -3 or -1 stores the first argument in lastBadUrl.
 */
package com.bradador.bts;

final class Audio510422PlaylistCallback implements UrlInfoTask.LoadListener {
    final AudioItem item;
    final Audio510422 activity;

    Audio510422PlaylistCallback(Audio510422 audio510422, AudioItem audioItem) {
        activity = audio510422;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
    	activity.showTrackInfoDialog(item, streamInfo);
    }

    @Override
    public final void onError(String url, int status) {
        switch(status) {
            case -3:
            case -1:
               activity.lastBadUrl = url;
            default:
        }
    }
}
