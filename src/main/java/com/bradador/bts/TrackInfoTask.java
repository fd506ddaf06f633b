package com.bradador.bts;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info lookups. A screen keeps its running lookup in a field of this type and
 * only ever cancels it. Each lookup hands its result to its listener once, on the UI thread, from
 * onPostExecute; a cancelled lookup hands over nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
    /**
     * Reads the tags of a retriever whose data source is set. The artist falls back to the album
     * artist, the year to the first four characters of the date. A missing tag stays null.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever)
    {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist == null)
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null)
        {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            if (date != null && date.length() >= 4)
                year = date.substring(0, 4);
        }
        return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                artist,
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                year);
    }
}
