package com.bradador.bts;

/**
 * Tags of an asset or a file, as the media framework reports them. A tag the file lacks is null.
 */
final class TrackInfo
{
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year)
    {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
