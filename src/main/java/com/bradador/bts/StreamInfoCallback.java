package com.bradador.bts;

/**
 * Forwards a playlist lookup result for one item to the activity.
 */
final class StreamInfoCallback implements UrlInfoTask.LoadListener {
    final Audio510385 audio;
    final AudioItem item;

    StreamInfoCallback(Audio510385 paramAudio, AudioItem paramAudioItem) {
        this.audio = paramAudio;
        this.item = paramAudioItem;
    }

    @Override
    public final void onResult(StreamInfo paramAudioResult) {
        this.audio.showTrackInfo(this.item, paramAudioResult);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only error codes -3 and -1 keep the returned text; other errors are ignored.
        if ((paramInt == -3) || (paramInt == -1))
            this.audio.lastBadHtml = paramString;
    }
}
