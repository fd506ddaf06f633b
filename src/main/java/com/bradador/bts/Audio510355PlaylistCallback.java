/*
 * Listener for a UrlInfoTask started for one AudioItem: a result goes to outer.showTrackInfo
 * together with that item.
 */
package com.bradador.bts;

final class Audio510355PlaylistCallback implements UrlInfoTask.LoadListener {
    final Audio510355 outer;
    final AudioItem item;

    Audio510355PlaylistCallback(Audio510355 audio510355, AudioItem audioItem) {
        outer = audio510355;
        item = audioItem;
    }

    @Override // com.bradador.bts.UrlInfoTask.LoadListener
    public final void onResult(StreamInfo audioResult) {
        outer.showTrackInfo(item, audioResult);
    }

    @Override // com.bradador.bts.UrlInfoTask.LoadListener
    public final void onError(String url, int code) {
        // only codes -3 and -1 keep the returned text
        switch (code) {
            case -3:
            case -1:
                outer.lastFetchedHtml = url;
                return;
            // -2 and any other code return without touching outer, so lastFetchedHtml keeps its
            // earlier value.
            case -2:
            default:
                return;
        }
    }
}
