/*
 * Holds the audio cache's items in an access-ordered LinkedHashMap bounded by capacity, and reads
 * and writes them as a versioned binary file. Setters create an item on first use, while getters
 * return CacheItem.empty() for unknown URIs without storing it. Status changes go to itemListener
 * and evictions to deleteListener. load and save take a CacheTask so a caller can stop them
 * between records.
 */
package net.mivorio.dev341420.app396730;

import android.content.Context;
import android.os.Environment;
import android.support.v4.util.AtomicFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache items by URI, least recently used first. Past capacity the oldest item is dropped and its
 * file deleted. The services change it on the main thread while the loader, saver and updater
 * read or write it on worker threads, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String uri, String path, boolean success);
    }

    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap();
    private static final int FILE_VERSION = 1;

    AudioCacheListener itemListener;
    DeleteListener deleteListener;

    private final int capacity;
    /**
     * Access order (the true argument) makes every get and put move the entry to the end, so the
     * first entry is the least recently used. Example with capacity 2: put a, put b, get a, put c
     * leaves b eldest, and removeEldestEntry drops b.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each put; at or under capacity nothing is dropped, so the map never holds
            // more than capacity items once a put returns.
            if (size() <= capacity) return false;
            String path = eldest.getValue().path;
            // An item with no path, or whose file is already gone, is dropped without notifying
            // the listener.
            if (path.length() > 0 && new File(path).exists()) {
                boolean success = new File(path).delete();
                if (deleteListener != null) deleteListener.onDelete(eldest.getKey(), path, success);
            }
            return true;
        }
    };

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCapacity(), null);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The cache directory: external app storage for music, or internal storage without it. */
    public String getDirectory() {
        // getExternalFilesDir returns null when shared storage is unavailable, which selects the
        // internal audio folder instead.
        Context context = MivorioApplication.appContext;
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null) dir = new File(context.getFilesDir(), "audio");
        return dir.getPath();
    }

    /**
     * Because entries are created here, every setter also counts as a use and can evict the least
     * recently used item. Callers must hold the lock.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.uri = uri;
            items.put(uri, item);
        }
        return item;
    }

    /**
     * containsKey does not count as a use, unlike getItem.
     */
    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * A lookup moves the item to the most recently used end. For an unknown URI the empty item is
     * returned and is not put into the map.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemState getStatus(String uri) {
        return getItem(uri).state;
    }

    /**
     * Reports the item's pinned flag, not its state.
     */
    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).pinned;
    }

    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    /** A path under getDirectory named after the URI, numbered if another item or file has it. */
    public synchronized String createPath(String uri) {
        // Numbering example: if song.mp3 exists on disk or another item already has that path,
        // 1_song.mp3 is tried, then 2_song.mp3, until a name is free in both places.
        String name = android.webkit.URLUtil.guessFileName(uri, null, null);
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || isPathUsed(file.getPath()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    /**
     * Linear scan over all items; its only caller, createPath, holds the lock.
     */
    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) return true;
        }
        return false;
    }

    public synchronized void setPath(String uri, String path) {
        CacheItem item = item(uri);
        item.path = path;
        // fileName always follows the last path set.
        item.fileName = new File(path).getName();
    }

    public void setStatus(String uri, CacheItem.CacheItemState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        // The listener runs outside the lock, so it can call back into this map without blocking
        // other threads on it.
        if (itemListener != null) itemListener.onItemStatusChanged(uri, state);
    }

    public synchronized void setPinned(String uri, boolean pinned) {
        item(uri).pinned = pinned;
    }

    public synchronized void setSize(String uri, int size) {
        item(uri).size = size;
    }

    /**
     * The listener fires only after both the size and the state are set.
     */
    public void setSizeAndStatus(String uri, int size, CacheItem.CacheItemState state) {
        setSize(uri, size);
        setStatus(uri, state);
    }

    /** Copies src's items into this map; src's items replace ones with the same URI. */
    public void mergeFrom(AudioCacheMap src) {
        List<CacheItem> copy;
        synchronized (src) {
            // src is snapshotted under its own lock and copied in under this one, so the two locks
            // are never held together and two maps merging into each other cannot deadlock.
            copy = new ArrayList<>(src.items.values());
        }
        synchronized (this) {
            // The CacheItem objects are shared with src, not duplicated; each put can evict past
            // capacity and delete that item's file.
            for (CacheItem item : copy) items.put(item.uri, item);
        }
    }

    /** Reads the map file from the app's files; a missing file throws FileNotFoundException. */
    public void load(Context context, String fileName, CacheTask task) throws IOException {
        DataInputStream in = new DataInputStream(context.openFileInput(fileName));
        try {
            // Format: version int, record count, then for each record uri, fileName and path as
            // UTF strings, size int, state name and pinned boolean; save writes the same order.
            if (in.readInt() != FILE_VERSION) throw new IOException("Unknown cache file version in " + fileName);
            // A cancelled load stops between records and keeps the records already read.
            for (int count = in.readInt(); count > 0 && !task.isCancelled(); count--) {
                CacheItem item = new CacheItem();
                item.uri = in.readUTF();
                item.fileName = in.readUTF();
                item.path = in.readUTF();
                item.size = in.readInt();
                item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                synchronized (this) {
                    // Each put takes the lock briefly, so readers are not blocked for the whole
                    // file.
                    items.put(item.uri, item);
                }
            }
        } finally {
            in.close();
        }
    }

    /** Writes a copy of the map to the app's files; a cancelled save leaves the old file. */
    public void save(Context context, String fileName, CacheTask task) throws IOException {
        List<CacheItem> copy;
        synchronized (this) {
            // The write works on a snapshot so other threads can keep changing the map while the
            // file is written.
            copy = new ArrayList<>(items.values());
        }
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        // AtomicFile writes a new file: only finishWrite replaces the old one, and failWrite
        // discards the new one.
        FileOutputStream stream = file.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(stream);
            out.writeInt(FILE_VERSION);
            out.writeInt(copy.size());
            for (CacheItem item : copy) {
                // Checked before each record; the count already written would no longer match, so
                // the partial file is discarded.
                if (task.isCancelled()) {
                    file.failWrite(stream);
                    return;
                }
                out.writeUTF(item.uri);
                out.writeUTF(item.fileName);
                out.writeUTF(item.path);
                out.writeInt(item.size);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
            }
            out.flush();
            file.finishWrite(stream);
        } catch (IOException e) {
            file.failWrite(stream);
            // The partial file is discarded before the error reaches the caller.
            throw e;
        }
    }
}
