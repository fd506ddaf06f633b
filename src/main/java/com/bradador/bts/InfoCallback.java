package com.bradador.bts;

/**
 * Receives the result of an AssetInfoTask or a StreamInfoTask, on the UI thread.
 */
interface InfoCallback
{
    /** The tags of the track, or null when they could not be read. */
    void onTrackInfo(TrackInfo info);
}
