package com.bradador.bts;

/**
 * A live stream's status as its server's status page (7.html) gives it. The shared empty()
 * instance, compared by identity, stands for "no status to show".
 */
final class StreamInfo
{
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero when the source is online. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static StreamInfo empty()
    {
        return EMPTY;
    }

    /** The current song title; never null, empty when the server gives none. */
    String getSongTitle()
    {
        return songTitle;
    }
}
