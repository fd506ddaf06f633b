package com.bradador.bts;

import java.io.IOException;
import java.util.HashMap;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

/**
 * Reads the tags of a track given by an http(s) URL, a file: URI or a file path. Delivers null
 * when the data source fails.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo>
{
    private final InfoCallback callback;

    StreamInfoTask(InfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        String url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                retriever.setDataSource(url, new HashMap<String, String>());
            else if ("file".equalsIgnoreCase(scheme))
                retriever.setDataSource(uri.getPath());
            else
                retriever.setDataSource(url);
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                // nothing left to do
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
