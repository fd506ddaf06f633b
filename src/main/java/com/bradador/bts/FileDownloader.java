/*
 * Downloads run through two threads that share only the cancelTimes map. A cancel is recorded on
 * the main thread in onStartCommand, and the queued worker thread checks it before connecting and
 * after every read. On the worker, onHandleIntent checks the request, keeps an existing target
 * unless OVERWRITE is set, and calls fetch. fetch gets a 2xx connection from open, rejects refused
 * MIME types, then streams into the ".part" file with throttled PROGRESS broadcasts. The rename
 * and the one final broadcast happen back in onHandleIntent.
 */
package com.bradador.bts;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URL (FROM_URI) to a file (TO_PATH) for AudioCacheService, one request at a time.
 * The body goes to TO_PATH + ".part", renamed to TO_PATH only when complete, so a file at TO_PATH
 * is always whole. Every request ends with exactly one DOWNLOADED, CANCELLED or ERROR broadcast,
 * which the service counts on; DOWNLOADED carries all the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.bradador.bts.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.bradador.bts.FileDownloader.broadcast.";
    private static final String EXTRA = "com.bradador.bts.extra.";
    /**
     * open follows a redirect only while hops is below this, so hops 0 to 4 follow five redirects;
     * a sixth 3xx with a Location reaches the error branch and throws "HTTP 3xx".
     */
    private static final int MAX_REDIRECTS = 5;

    /** The latest cancel time of each key; requests made at or before it are dropped. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must reach a download that is already running, so it is recorded here rather
        // than waiting in the queue, where onHandleIntent then passes over it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String key = intent.getStringExtra(EXTRA + "FROM_URI");
            if (key != null) {
                // A cancel without TIMESTAMP takes the current time. Requests sent without
                // TIMESTAMP read 0, so any cancel for their key drops them. The entry stays in the
                // map, so later requests for the key with an older or equal timestamp are dropped
                // too.
                cancelTimes.put(key, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancel intents still pass through the queue after onStartCommand and end here with no
        // broadcast; a null request also ends here.
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String key = request.getStringExtra(EXTRA + "FROM_URI");
        String path = request.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // A request lacking a URL or path still gets its one ERROR reply.
        if (key == null || key.length() == 0 || path == null || path.length() == 0) {
            send(error(request, "No URL or file to download to"));
            return;
        }
        File target = new File(path);
        File part = new File(path + ".part");
        Intent reply;
        try {
            // Without OVERWRITE a file already at TO_PATH, which is always complete, is kept.
            boolean done = !request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists();
            // The cancel check comes before fetch, so a queued request cancelled while waiting
            // never connects.
            if (!done && !isCancelled(key, timestamp) && fetch(request, key, timestamp, part)) {
                if (!part.renameTo(target)) {
                    throw new IOException("Unable to write " + path);
                }
                done = true;
            }
            // When done is false here, the request was cancelled, either before connecting or by
            // fetch returning false.
            reply = reply(request, done ? "DOWNLOADED" : "CANCELLED");
            if (done) {
                reply.putExtras(request);
            }
        } catch (IOException | RuntimeException e) {
            reply = error(request, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        // This runs on every outcome. After a successful rename the part file no longer exists, so
        // only cancelled or failed downloads lose data here.
        part.delete();
        send(reply);
    }

    /** Returns false when cancelled; throws on any failure. */
    private boolean fetch(Intent request, String key, long timestamp, File part) throws IOException {
        HttpURLConnection connection = open(new URL(key), request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
        try {
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Parameters are cut off before the comparison, so "Audio/MPEG; charset=x" becomes
                // "audio/mpeg".
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                for (String r : refused) {
                    if (mime.equals(r.toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + mime + " from " + key);
                    }
                }
            }
            // This is -1 when the server sends no length. A total of 0 or less skips the
            // completeness check after the loop.
            long total = connection.getContentLength();
            File folder = part.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            // DOWNLOADING goes out only after the connection succeeded and the content type was
            // accepted.
            send(reply(request, "DOWNLOADING"));
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                long reported = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // The check runs after each read and before the write, so a cancel takes
                    // effect within one 16 KiB buffer.
                    if (isCancelled(key, timestamp)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Each report rebuilds the service's notification, so at most two a second.
                    long now = SystemClock.uptimeMillis();
                    // reported starts at 0 and uptime counts from boot, so the first chunk usually
                    // reports at once. For example, uptime 1000 reports; the next report waits
                    // until 1500 or later.
                    if (now - reported >= 500) {
                        reported = now;
                        Intent progress = reply(request, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
                // For example, total 1000 and done 600 means the connection ended early. The
                // exception becomes an ERROR reply, and the part file is deleted.
                if (total > 0 && done < total) {
                    throw new IOException("Download of " + key + " ended after " + done + " of " + total + " bytes");
                }
            } finally {
                out.close();
                in.close();
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    /** Connects and follows redirects by hand, since HttpURLConnection does not cross http and https. */
    private static HttpURLConnection open(URL url, String accept) throws IOException {
        for (int hops = 0; ; hops++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", System.getProperty("http.agent", "com.bradador.bts"));
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A 3xx without a Location header falls through to the error branch.
            if (code >= 300 && code < 400 && location != null && hops < MAX_REDIRECTS) {
                connection.disconnect();
                // A relative Location is resolved against the current URL, so "/b.mp3" keeps the
                // host and scheme of the previous hop.
                url = new URL(url, location);
            } else if (code >= 200 && code < 300) {
                return connection;
            } else {
                String message = "HTTP " + code + " " + connection.getResponseMessage() + " from " + url;
                connection.disconnect();
                throw new IOException(message);
            }
        }
    }

    private boolean isCancelled(String key, long timestamp) {
        Long cancelTime = cancelTimes.get(key);
        // A timestamp equal to the cancel time counts as cancelled.
        return cancelTime != null && timestamp <= cancelTime;
    }

    /**
     * Every reply carries these three extras, which lets the service match a broadcast to its
     * request and cache file.
     */
    private static Intent reply(Intent request, String what) {
        Intent reply = new Intent(BROADCAST + what);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        reply.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        reply.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return reply;
    }

    private static Intent error(Intent request, String message) {
        Intent reply = reply(request, "ERROR");
        reply.putExtra(EXTRA + "ERROR_MESSAGE", message);
        return reply;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
