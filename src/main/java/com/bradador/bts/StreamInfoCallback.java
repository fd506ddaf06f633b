/*
 * Passes stream info for one AudioItem to Audio510385.showTrackInfo; on some errors it records the
 * failing URL.
 */
package com.bradador.bts;

final class StreamInfoCallback implements UrlInfoTask.LoadListener {
    final Audio510385 audio;
    final AudioItem item;

    StreamInfoCallback(Audio510385 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo info) {
        this.audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the URL in lastBadHtml; other codes are ignored.
        if ((code == -3) || (code == -1))
            this.audio.lastBadHtml = url;
    }
}
