/*
 * Listener for a stream info lookup on one Audio510364 item: a result is passed with the item to
 * showTrackInfo, and an error id of -3 or -1 stores the HTML in lastBadHtml, while any other id is
 * ignored.
 */
package com.bradador.bts;

final class Audio510364PlaylistCallback implements UrlInfoTask.LoadListener
{
    final Audio510364 audio;

    final AudioItem item;

    Audio510364PlaylistCallback(Audio510364 activity, AudioItem audioitem)
    {
        super();
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String htmlData, int errorId)
    {
        if(errorId == -3 || errorId == -1)
            audio.lastBadHtml = htmlData;
    }
}
