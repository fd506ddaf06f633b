package com.bradador.bts;

final class Audio510559$17 implements TrackInfoListener
{
    final Audio510559 activity;
    final AudioItem item;

    Audio510559$17(final Audio510559 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this.activity.removeDialog(3);
        Audio510559.access$5300(this.activity);
        this.activity.trackTitle = this.item.title;
    
        if (trackInfo != null)
        {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        }
        else
        {
            // Cleared so dialog 2 does not show the previous track's values when no info is
            // available.
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
    
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        Audio510559.access$5100(this.activity);
        // All fields are set before showDialog(2), so the dialog reads the current track.
        this.activity.trackInfoShown = true;
        Audio510559.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
