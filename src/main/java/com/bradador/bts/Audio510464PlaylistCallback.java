package com.bradador.bts;

final class Audio510464PlaylistCallback implements UrlInfoTask.LoadListener {
    final Audio510464 owner;
    final AudioItem item;

    Audio510464PlaylistCallback(Audio510464 audio510464, AudioItem audioItem) {
        owner = audio510464;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo streaminfo) {
        owner.showTrackInfoDialog(item, streaminfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the message in lastBadUrl; any other error is dropped.
        if (code != -3 && code != -1) {
            return;
        }
        owner.lastBadUrl = url;
    }
}
