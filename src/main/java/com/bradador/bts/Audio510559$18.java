package com.bradador.bts;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are cleared so
 * values from an earlier track do not remain.
 */
final class Audio510559$18 implements Runnable
{
    final Audio510559 activity;
    final AudioItem item;

    Audio510559$18(final Audio510559 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Audio510559.access$5300(this.activity);
        Audio510559.access$5500(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        Audio510559.access$5100(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
