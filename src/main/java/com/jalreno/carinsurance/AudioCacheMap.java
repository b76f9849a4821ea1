/*
 * Keeps a bounded, insertion-ordered map from track key to CacheItem, guarded by the map's own
 * lock. Setters go through item(), which creates a missing entry and trims the map, so any write
 * can evict the oldest entry and start deletion of its downloaded file, reported to
 * deleteListener. Status changes reach statusListener outside the lock, and only when the status
 * really changes. write and read persist every entry in one fixed binary layout, and merge folds
 * another map's entries in.
 */
package com.jalreno.carinsurance;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per key (the track's uri), its file kept under a generated name
 * in the cache directory. Past size entries the oldest is dropped and its file deleted.
 */
public class AudioCacheMap {

    /**
     * Told of each file the map deleted, with the key and the file's path.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * Built with size 0, yet trim keeps at least one entry, so EMPTY can still hold a single item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheController.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final int size;
    /**
     * Insertion order: an updated key keeps its place and reads never move it, so the oldest entry
     * is the first one added, not the least used.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Takes over the entries of the other (previously current) cache that this one lacks or
     * holds without a downloaded file.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // The other map is copied under its own lock and released before this lock is taken,
            // so the two locks are never held together.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Example: this map holds K not downloaded and the other holds K downloaded, so
                // the other's item wins; if both or neither are downloaded, this map's item stays.
                // The CacheItem objects are shared, not copied, so later changes through either
                // map show in both.
                if (mine == null || (!mine.cached && entry.getValue().cached)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        trim();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getState(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            // item() adds the key when absent, so setting a status on an unknown key creates its
            // entry.
            CacheItem item = item(key);
            changed = item.state != status;
            item.state = status;
        }
        // The listener runs after the lock is released, so other threads don't wait on this map
        // while it runs.
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * Sets the status together with the playback position it was reached at.
     */
    public void setStatus(String key, int position, CacheItem.Status status) {
        synchronized (this) {
            item(key).position = position;
        }
        setStatus(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).cached = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).cached;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /**
     * The full path of the key's file, or "" when the key has no file name.
     */
    public String getPath(String key) {
        String filename = getFilename(key);
        return filename.length() > 0 ? new File(getDirectory(), filename).getPath() : "";
    }

    public synchronized String getFilename(String key) {
        String filename = getItem(key).localFileName;
        return filename != null ? filename : "";
    }

    public synchronized void setFilename(String key, String filename) {
        item(key).localFileName = filename;
    }

    /**
     * A name unique to the key that keeps the last segment of its uri, extension included.
     */
    public String createFilename(String key) {
        String name = key;
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        // For a key ending in /b song.mp3?x=1 the query is cut, the segment b song.mp3 kept and
        // its space replaced, giving the key's hex hashCode, an underscore and b_song.mp3; a key
        // without a slash keeps its whole text.
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Layout: entry count, then per entry the key, file name (empty for none), downloaded
        // flag, status name, size and position; read must consume them in this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.localFileName != null ? item.localFileName : "");
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
            out.writeInt(item.size);
            out.writeInt(item.position);
        }
        out.flush();
    }

    public synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        for (int count = in.readInt(); count > 0; count--) {
            // Entries merge into whatever the map already holds, and each new key goes through
            // item(), which trims as reading goes on.
            CacheItem item = item(in.readUTF());
            item.localFileName = in.readUTF();
            item.cached = in.readBoolean();
            try {
                item.state = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // A status name the enum doesn't know becomes an IOException, leaving the entries
                // read so far in place.
                throw new IOException(e);
            }
            item.size = in.readInt();
            item.position = in.readInt();
        }
    }

    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // The new entry is last in order and the bound is at least one, so trim never removes
            // the entry just made.
            trim();
        }
        return item;
    }

    /**
     * Drops the oldest entries past size and deletes their downloaded files.
     */
    private synchronized void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > Math.max(size, 1)) {
            final Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            // Only entries marked downloaded and with a file name lose their file; the deletion is
            // handed to FileDeleteTask, whose callback reports to deleteListener when one is set.
            if (eldest.getValue().cached && eldest.getValue().localFileName.length() > 0) {
                final String path = new File(getDirectory(), eldest.getValue().localFileName).getPath();
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    public final void onDeleted(boolean deleted) {
                        if (deleteListener != null) {
                            deleteListener.onDeleted(eldest.getKey(), path, deleted);
                        }
                    }
                }).execute(path);
            }
        }
    }
}
