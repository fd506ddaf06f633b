/*
 * Passes the outcome of a UrlInfoTask load for one AudioItem to the activity: a result goes to
 * showTrackInfo together with the item, and an error only records its message.
 */
package com.bradador.bts;

final class Audio510559PlaylistCallback implements UrlInfoTask.LoadListener
{
    final Audio510559 activity;
    final AudioItem item;

    Audio510559PlaylistCallback(final Audio510559 activity, final AudioItem audioItem)
    {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final StreamInfo audioResult)
    {
        this.activity.showTrackInfo(this.item, audioResult);
    }

    @Override
    public final void onError(final String message, final int code)
    {
        // Codes -1 and -3 store the message in lastBadHtml; -2 and every other code are ignored
        // here.
        switch (code)
        {
            case -1:
            case -3:
                this.activity.lastBadHtml = message;
                break;

            case -2:
            default:
                break;
        }
    }
}
