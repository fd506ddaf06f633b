package com.bradador.bts;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import android.text.Html;

/**
 * Looks up a live stream's status on its server's status page, scheme://host:port/7.html, whose
 * body is "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song
 * title". On failure the listener gets onError(url, code) and then onResult(null).
 */
final class UrlInfoTask extends TrackInfoTask<String, StreamInfo>
{
    interface LoadListener
    {
        void onResult(StreamInfo info);

        /** url is the stream URL that was looked up; code is one of the ERROR_ values. */
        void onError(String url, int code);
    }

    /** No status page at this URL: not http(s), HTTP status not 200, or not an HTML page. */
    private static final int ERROR_NO_STATUS_PAGE = -1;
    /** I/O error, timeout, unknown host or no network: worth asking again later. */
    private static final int ERROR_TRANSIENT = -2;
    /** The page is not in the seven-field format. */
    private static final int ERROR_BAD_HTML = -3;

    private static final int TIMEOUT_MS = 15000;

    private final LoadListener listener;
    private String url;
    private int error;

    UrlInfoTask(LoadListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... params)
    {
        url = params[0];
        URL page;
        try
        {
            URL stream = new URL(url);
            String protocol = stream.getProtocol();
            if (!"http".equals(protocol) && !"https".equals(protocol))
            {
                error = ERROR_NO_STATUS_PAGE;
                return null;
            }
            page = new URL(protocol, stream.getHost(), stream.getPort(), "/7.html");
        }
        catch (MalformedURLException e)
        {
            error = ERROR_NO_STATUS_PAGE;
            return null;
        }
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // These servers send the audio stream, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            if (code != HttpURLConnection.HTTP_OK || type == null
                    || !type.toLowerCase(Locale.US).startsWith("text/html"))
            {
                error = ERROR_NO_STATUS_PAGE;
                return null;
            }
            int at = type.toLowerCase(Locale.US).indexOf("charset=");
            String charset = at >= 0 ? type.substring(at + 8).trim() : "ISO-8859-1";
            return parse(Playlist.readText(connection.getInputStream(), charset));
        }
        catch (IOException e)
        {
            error = ERROR_TRANSIENT;
            return null;
        }
        catch (RuntimeException e)
        {
            // For example a SecurityException: no network for this app now.
            error = ERROR_TRANSIENT;
            return null;
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    private StreamInfo parse(String html)
    {
        // At most seven fields, so commas in the song title stay in it.
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        if (fields.length < 7)
        {
            error = ERROR_BAD_HTML;
            return null;
        }
        try
        {
            return new StreamInfo(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6].trim());
        }
        catch (NumberFormatException e)
        {
            error = ERROR_BAD_HTML;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info)
    {
        if (info == null)
            listener.onError(url, error);
        listener.onResult(info);
    }
}
