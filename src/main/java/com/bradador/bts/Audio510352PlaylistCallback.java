/*
 * Listener for a UrlInfoTask started for one AudioItem: a result goes to outer.showShoutcastInfo
 * together with that item.
 */
package com.bradador.bts;

final class Audio510352PlaylistCallback implements UrlInfoTask.LoadListener {
    final Audio510352 outer;
    final AudioItem item;

    Audio510352PlaylistCallback(Audio510352 audio510352, AudioItem audioItem) {
        outer = audio510352;
        item = audioItem;
    }

    @Override // com.bradador.bts.UrlInfoTask.LoadListener
    public final void onResult(StreamInfo audioResult) {
        outer.showShoutcastInfo(item, audioResult);
    }

    @Override // com.bradador.bts.UrlInfoTask.LoadListener
    public final void onError(String url, int code) {
        // only codes -3 and -1 keep the returned text
        switch (code) {
            case -3:
            case -1:
                outer.lastBadHtml = url;
                return;
            // -2 and any other code return without touching outer, so lastBadHtml keeps its
            // earlier value.
            case -2:
            default:
                return;
        }
    }
}
