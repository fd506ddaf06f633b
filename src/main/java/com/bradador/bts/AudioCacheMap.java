package com.bradador.bts;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The index of the audio cache: for each track URI (the key) a CacheItem naming its file in the
 * shared cache folder. Entries are created on demand by the setters. The service, the screens' sync
 * tasks and the saver and updater threads use a map at once, so access is synchronized; listeners
 * are called outside the lock. Every change that is saved is reported to statusListener, which is
 * how the service knows there is something to save.
 */
public class AudioCacheMap {
    /** A sentinel, compared by identity. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // File format: magic "ACMF", version, folder (informational), next file number, then the entries.
    private static final int MAGIC = 0x41434D46;
    private static final int VERSION = 1;

    public PlaylistLoader.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();
    private int nextFileNumber = 1;

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /** A copy of the entry, so later changes do not show through it; never null. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item == null ? CacheItem.empty() : copy(item);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null || item.state == state) {
                return;
            }
            item.state = state;
        }
        changed(key, state);
    }

    public void setCached(String key, boolean cached) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null || item.cached == cached) {
                return;
            }
            item.cached = cached;
            state = item.state;
        }
        changed(key, state);
    }

    public void setProgress(String key, int progress) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null || item.progress == progress) {
                return;
            }
            item.progress = progress;
            state = item.state;
        }
        changed(key, state);
    }

    public void setFilename(String key, String filename) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null || filename == null || item.fileName.equals(filename)) {
                return;
            }
            item.fileName = filename;
            state = item.state;
        }
        changed(key, state);
    }

    public String getFolder() {
        return CacheSettings.getCacheFolder();
    }

    /**
     * The entry's file name if it has one, so a new download replaces the same file; otherwise a
     * new name "a<n><ext>" that no entry uses and no file has, with the URL's extension or ".mp3".
     */
    public synchronized String createFilename(String key) {
        CacheItem item = key == null ? null : items.get(key);
        if (item != null && item.fileName.length() > 0) {
            return item.fileName;
        }
        String ext = ".mp3";
        String segment = key == null ? null : Uri.parse(key).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        if (dot >= 0 && segment.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            ext = segment.substring(dot).toLowerCase(Locale.US);
        }
        String name;
        do {
            name = "a" + nextFileNumber++ + ext;
        } while (usesFile(name) || new File(getFolder(), name).exists());
        return name;
    }

    /**
     * The path of the entry's file for a key, or of a bare file name (the screens pass
     * CacheItem.fileName); "" when neither applies.
     */
    public synchronized String getPath(String keyOrFileName) {
        CacheItem item = keyOrFileName == null ? null : items.get(keyOrFileName);
        String name = item != null && item.fileName.length() > 0 ? item.fileName : keyOrFileName;
        if (name == null || name.length() == 0 || name.indexOf('/') >= 0) {
            return "";
        }
        return getFolder() + "/" + name;
    }

    /**
     * Takes in the entries of other, the map that was in use and so the newer one: its entries win,
     * but one without a file name keeps this map's file. A file of this map that loses to another
     * file is deleted, and the deletion reported to deleteListener.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> theirs = new HashMap<>();
        int theirNumber;
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                theirs.put(entry.getKey(), copy(entry.getValue()));
            }
            theirNumber = other.nextFileNumber;
        }
        List<String> changedKeys = new ArrayList<>();
        final List<String> lostKeys = new ArrayList<>();
        List<String> lostPaths = new ArrayList<>();
        synchronized (this) {
            nextFileNumber = Math.max(nextFileNumber, theirNumber);
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem item = entry.getValue();
                if (mine != null && item.fileName.length() == 0) {
                    item.fileName = mine.fileName;
                    item.cached = mine.cached;
                } else if (mine != null && mine.fileName.length() > 0 && !mine.fileName.equals(item.fileName)) {
                    lostKeys.add(entry.getKey());
                    lostPaths.add(getFolder() + "/" + mine.fileName);
                }
                if (mine == null || mine.cached != item.cached || mine.state != item.state
                        || mine.progress != item.progress || !mine.fileName.equals(item.fileName)) {
                    changedKeys.add(entry.getKey());
                }
                items.put(entry.getKey(), item);
            }
        }
        for (int i = 0; i < lostPaths.size(); i++) {
            final String key = lostKeys.get(i);
            final String path = lostPaths.get(i);
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteFinished(boolean result) {
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onFileDeleted(key, path, result);
                        }
                    }
                }).execute(path);
            }
        }
        for (String key : changedKeys) {
            changed(key, getStatus(key));
        }
    }

    /** Writes a snapshot to file through a temporary file, so a reader never sees half a file. */
    void save(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        synchronized (this) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeUTF(getFolder());
            out.writeInt(nextFileNumber);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
        // The saver and the updater may write the same file at once.
        synchronized (AudioCacheMap.class) {
            File tmp = new File(file.getPath() + ".tmp");
            FileOutputStream stream = new FileOutputStream(tmp);
            try {
                stream.write(bytes.toByteArray());
                stream.getFD().sync();
            } finally {
                stream.close();
            }
            if (!tmp.renameTo(file)) {
                tmp.delete();
                throw new IOException("Unable to write " + file);
            }
        }
    }

    /**
     * Reads a file written by save into a new map without listeners. A download cannot outlive
     * the process, so DOWNLOADING comes back as QUEUED; an unknown state as NONE.
     */
    static AudioCacheMap load(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            int version = in.readInt() == MAGIC ? in.readInt() : -1;
            if (version < 1 || version > VERSION) {
                throw new IOException("Not an audio cache file: " + file);
            }
            in.readUTF();
            AudioCacheMap map = new AudioCacheMap(null);
            map.nextFileNumber = in.readInt();
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                String state = in.readUTF();
                for (CacheItem.CacheState s : CacheItem.CacheState.values()) {
                    if (s.name().equals(state)) {
                        item.state = s == CacheItem.CacheState.DOWNLOADING ? CacheItem.CacheState.QUEUED : s;
                    }
                }
                item.progress = in.readInt();
                map.items.put(key, item);
            }
            return map;
        } finally {
            in.close();
        }
    }

    private CacheItem obtain(String key) {
        if (key == null) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private boolean usesFile(String name) {
        for (CacheItem item : items.values()) {
            if (item.fileName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private void changed(String key, CacheItem.CacheState state) {
        PlaylistLoader.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = CacheItem.empty();
        copy.cached = item.cached;
        copy.fileName = item.fileName;
        copy.state = item.state;
        copy.progress = item.progress;
        return copy;
    }
}
