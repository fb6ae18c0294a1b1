package com.mivorio.dev661033.app1068312;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache map: one CacheItem per audio uri (the key), kept in least-recently-used order.
 * When it grows past its capacity the oldest idle entries are dropped, and their downloaded files
 * deleted. All methods may be called from any thread.
 */
public class AudioCacheMap {

    /** Called when the map itself deleted the file of an entry it dropped. */
    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /** Stands for "no map yet"; compared by reference. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FORMAT_VERSION = 1;

    volatile CacheController.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The folder that holds the downloaded files: the app's own folder on the external storage,
     * which needs no permission from KitKat on.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev661033.app1068312/files/audio_cache").getPath();
    }

    /** @return true when the map has an entry for the key. */
    public synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    /** @return true when the key's file has been downloaded. */
    public synchronized boolean hasEntry(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /** @return a copy of the key's entry, or an empty item. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        changeStatus(key, false, 0, status);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        changeStatus(key, true, progress, status);
    }

    /** Sets the status (and the resume position if asked); a changed status goes to the listener. */
    private void changeStatus(String key, boolean withProgress, int progress, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null)
                return;
            if (withProgress)
                item.progress = progress;
            changed = (item.state != status);
            item.state = status;
        }
        CacheController.StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.progress : -1;
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item != null)
            item.progress = progress;
    }

    /** Sets or clears the downloaded flag of the key. */
    public synchronized void setEntryFlag(String key, boolean downloaded) {
        CacheItem item = downloaded ? obtain(key) : items.get(key);
        if (item != null)
            item.downloaded = downloaded;
    }

    /**
     * @param keyOrFileName a key, or the fileName of a CacheItem
     * @return the path of the file that holds (or will hold) it in the cache directory
     */
    public synchronized String getFilePath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        String name = (item != null) ? item.fileName : fileNameFor(keyOrFileName);
        return new File(getDirectory(), name).getPath();
    }

    public String generateTempPath(String key) {
        return getFilePath(key) + ".part";
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        return (item != null && item.tempPath != null) ? item.tempPath : "";
    }

    public synchronized void setTempPath(String key, String path) {
        CacheItem item = obtain(key);
        if (item != null)
            item.tempPath = path;
    }

    /**
     * Takes in the entries of another map. Where both know a key, the other map's status and
     * resume position are the newer ones, and a file downloaded in either stays downloaded.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> theirs = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem their = entry.getValue();
                if (mine == null) {
                    items.put(entry.getKey(), their);
                    continue;
                }
                if (their.state != CacheItem.CacheState.NONE)
                    mine.state = their.state;
                if (their.progress >= 0)
                    mine.progress = their.progress;
                mine.downloaded |= their.downloaded;
            }
            trim();
        }
    }

    /** Writes all entries; AudioCacheSaver and AudioCacheUpdater store maps with it. */
    public void writeTo(DataOutputStream out) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        out.writeInt(FORMAT_VERSION);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads entries written by writeTo into this map. A download that was running when the map
     * was written did not finish, so it is queued again.
     */
    public void readFrom(DataInputStream in) throws IOException {
        if (in.readInt() != FORMAT_VERSION)
            throw new IOException("Unknown audio cache format");
        int count = in.readInt();
        synchronized (this) {
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem(in.readUTF());
                item.downloaded = in.readBoolean();
                try {
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    item.state = CacheItem.CacheState.NONE;
                }
                if (item.state == CacheItem.CacheState.DOWNLOADING)
                    item.state = CacheItem.CacheState.QUEUED;
                item.progress = in.readInt();
                items.put(key, item);
            }
            trim();
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> list = new ArrayList<Map.Entry<String, CacheItem>>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            list.add(new AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), entry.getValue().copy()));
        return list;
    }

    /** The key's entry, created when missing; null for a blank key. Call with the lock held. */
    private CacheItem obtain(String key) {
        if (key == null || key.length() == 0)
            return null;
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(fileNameFor(key));
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Drops the least recently used entries beyond the capacity, leaving queued and running
     * downloads alone, and deletes the files of dropped entries. Call with the lock held.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            CacheItem item = entry.getValue();
            if (item.state == CacheItem.CacheState.QUEUED || item.state == CacheItem.CacheState.DOWNLOADING)
                continue;
            it.remove();
            if (item.downloaded) {
                File file = new File(getDirectory(), item.fileName);
                boolean success = file.delete() || !file.exists();
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDelete(entry.getKey(), file.getPath(), success);
            }
        }
    }

    /**
     * The file name for a key: a hash of the whole uri (so two uris never share a file) and the
     * uri's last path segment. A plain name (no '/' or ':') is already a file name and is kept.
     */
    private static String fileNameFor(String keyOrFileName) {
        if (keyOrFileName.indexOf('/') < 0 && keyOrFileName.indexOf(':') < 0)
            return keyOrFileName;
        String path = keyOrFileName;
        int end = path.indexOf('#');
        if (end >= 0)
            path = path.substring(0, end);
        end = path.indexOf('?');
        if (end >= 0)
            path = path.substring(0, end);
        String segment = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (segment.length() > 64)
            segment = segment.substring(segment.length() - 64);
        String hash = Integer.toHexString(keyOrFileName.hashCode());
        return segment.length() > 0 ? hash + "_" + segment : hash;
    }
}
