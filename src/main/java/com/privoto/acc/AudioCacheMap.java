/*
 * Keeps a record for each URL: download state, local path, whether the file is complete, and
 * progress. All records are persisted as one JSON object through AtomicFile. Readers get copies
 * from getItem. Setters go through obtain, which creates an empty record on first use, and
 * everything runs under the lock on items. Listeners are called outside that lock: statusCallback
 * hears of state changes, and deleteListener hears of files removed when a path is replaced. The
 * directory is static and set by init, so createPath and relative paths rely on init having run.
 */
package com.privoto.acc;

import android.content.Context;
import android.os.Environment;
import android.support.v4.util.AtomicFile;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The cache records by URL. The main thread, AsyncTasks and the helper services share it, so every
 * access holds the lock of the records; callers get copies. The file holds one JSON object with a
 * record for each URL.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        /**
         * Called after the old file is deleted or fails to be; deleted tells which.
         */
        void onDeleteFile(String key, String path, boolean deleted);
    }

    /**
     * A shared instance with no listener. Its setters still add records, and those changes are
     * seen by everyone holding it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * volatile, so the path init writes is seen by other threads without taking the lock on items.
     */
    private static volatile String directory = "";

    DeleteListener deleteListener;
    StatusCallback statusCallback;

    /**
     * Guarded by its own monitor. The records in it are mutable and are never handed out directly.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener listener)
    {
        deleteListener = listener;
    }

    /**
     * Sets the audio directory: the app's music folder on external storage, else a folder in
     * internal storage.
     */
    static void init(Context context)
    {
        // getExternalFilesDir returns null when external storage is unavailable, and then files go
        // under the internal files directory.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null)
            dir = new File(context.getFilesDir(), "audio_cache");
        directory = dir.getAbsolutePath();
    }

    boolean hasItem(String key)
    {
        synchronized (items)
        {
            return items.containsKey(key);
        }
    }

    CacheItem getItem(String key)
    {
        synchronized (items)
        {
            // A missing key gives a fresh empty record and, unlike the setters, does not add it.
            CacheItem item = items.get(key);
            return item != null ? item.copy() : CacheItem.empty();
        }
    }

    CacheItem.CacheState getStatus(String key)
    {
        // Read from a copy, so the state may already be out of date by the time it is returned.
        return getItem(key).state;
    }

    /**
     * The callback hears only of a real change: the screens set the same state on every refresh.
     */
    void setStatus(String key, CacheItem.CacheState state)
    {
        boolean changed;
        synchronized (items)
        {
            // Setting a state on an unknown URL adds a record for it.
            CacheItem item = obtain(key);
            // Enum constants compare by identity. For example, setting QUEUED twice reports only
            // the first call.
            changed = item.state != state;
            item.state = state;
        }
        // Copied to a local so the null check and the call see the same callback. The call happens
        // outside the lock, so the callback can read this map without blocking.
        StatusCallback callback = statusCallback;
        if (changed && callback != null)
            callback.onStatusChanged(key, state);
    }

    boolean isStored(String key)
    {
        return getItem(key).complete;
    }

    void setStored(String key, boolean stored)
    {
        synchronized (items)
        {
            obtain(key).complete = stored;
        }
    }

    /**
     * The path of the record of a key; given a path instead (as the screens do), a relative one is
     * resolved against the audio directory and an absolute one returned as it is.
     */
    String getPath(String keyOrPath)
    {
        synchronized (items)
        {
            // A key lookup comes first, so a string that is a known URL returns its record's path
            // even if it also looks like a file path.
            CacheItem item = items.get(keyOrPath);
            if (item != null)
                return item.path;
        }
        // A null or empty argument that is not a key gives an empty result rather than the
        // directory itself.
        if (keyOrPath == null || keyOrPath.length() == 0)
            return "";
        // For example, with the directory /d, "song.mp3" becomes /d/song.mp3 and "/tmp/a.mp3" is
        // returned unchanged.
        return new File(keyOrPath).isAbsolute() ? keyOrPath : new File(directory, keyOrPath).getAbsolutePath();
    }

    /**
     * A path that replaces another deletes the file there, which is then no longer stored.
     */
    void setPath(String key, String path)
    {
        String oldPath;
        synchronized (items)
        {
            // The new path is stored even when the method returns early below.
            CacheItem item = obtain(key);
            oldPath = item.path;
            item.path = path;
            if (oldPath.length() == 0 || oldPath.equals(path))
                return;
            // Cleared while the lock is still held, so no reader ever sees the new path marked
            // complete.
            item.complete = false;
        }
        // The file deletion and the listener call happen outside the lock, so file work does not
        // stall other threads using the map.
        File oldFile = new File(oldPath);
        if (oldFile.exists())
        {
            boolean deleted = oldFile.delete();
            DeleteListener listener = deleteListener;
            if (listener != null)
                listener.onDeleteFile(key, oldPath, deleted);
        }
    }

    /**
     * The same file for the same URL, so a new download of it reuses the file.
     */
    String createPath(String key)
    {
        // The extension comes from the URL's last path segment. When there is none, the file name
        // is the UUID alone.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // A name-based UUID from the URL's UTF-8 bytes, so one URL maps to the same file name on
        // every run.
        String name = UUID.nameUUIDFromBytes(key.getBytes(UTF_8)).toString();
        return new File(directory, extension.length() > 0 ? name + "." + extension : name).getAbsolutePath();
    }

    String getDirectory()
    {
        return directory;
    }

    void setProgress(String key, int progress)
    {
        synchronized (items)
        {
            // Stored as given; no range is enforced.
            obtain(key).progress = progress;
        }
    }

    /**
     * Takes in the records of other: for a URL in both, its state and progress win, but a stored
     * file of this map is kept unless other has one too.
     */
    void merge(AudioCacheMap other)
    {
        // The other map is copied under its own lock before this lock is taken, so the two locks
        // are never held together. Two maps merging into each other therefore cannot deadlock.
        Map<String, CacheItem> others = other.copyItems();
        synchronized (items)
        {
            for (Map.Entry<String, CacheItem> entry : others.entrySet())
            {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                // Example: this map has the URL complete, and other has it QUEUED and incomplete.
                // Then the path and complete flag here stay, and the state becomes QUEUED. Every
                // other case, including a key new to this map, replaces the record with other's
                // copy.
                if (mine != null && mine.complete && !theirs.complete)
                {
                    mine.state = theirs.state;
                    mine.progress = theirs.progress;
                }
                else
                {
                    items.put(entry.getKey(), theirs);
                }
            }
        }
    }

    /**
     * Writes the records in one step: a failed write leaves the previous file.
     */
    void save(File file) throws IOException
    {
        JSONObject json = new JSONObject();
        try
        {
            // Built from a copy, so the JSON work and the file write happen without holding the
            // lock.
            for (Map.Entry<String, CacheItem> entry : copyItems().entrySet())
            {
                CacheItem item = entry.getValue();
                // The state is written by enum name and read back with valueOf, so renaming a
                // constant makes older files fail to load.
                json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("path", item.path)
                        .put("complete", item.complete).put("progress", item.progress));
            }
        }
        catch (JSONException e)
        {
            // Wrapped so that callers only have to handle IOException.
            throw new IOException(e);
        }
        AtomicFile atomicFile = new AtomicFile(file);
        // startWrite keeps the existing file as a backup until finishWrite. A reader of the
        // AtomicFile therefore sees either the old content or the new.
        FileOutputStream out = atomicFile.startWrite();
        try
        {
            out.write(json.toString().getBytes(UTF_8));
            atomicFile.finishWrite(out);
        }
        catch (IOException e)
        {
            // failWrite discards the partial write and restores the backup before the error is
            // rethrown.
            atomicFile.failWrite(out);
            throw e;
        }
    }

    /**
     * Reads a file save wrote into a new map; a download that was running is queued again. A
     * missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(File file) throws IOException
    {
        // The loaded map has no delete listener.
        AudioCacheMap map = new AudioCacheMap(null);
        try
        {
            // With neither the file nor its backup present, readFully throws
            // FileNotFoundException, which passes through unwrapped.
            JSONObject json = new JSONObject(new String(new AtomicFile(file).readFully(), UTF_8));
            Iterator<String> keys = json.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                JSONObject record = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(record.getString("state"));
                // Every other state is restored exactly as it was written.
                if (item.state == CacheItem.CacheState.DOWNLOADING)
                    item.state = CacheItem.CacheState.QUEUED;
                item.path = record.getString("path");
                item.complete = record.getBoolean("complete");
                item.progress = record.getInt("progress");
                map.items.put(key, item);
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
        return map;
    }

    private Map<String, CacheItem> copyItems()
    {
        Map<String, CacheItem> copy = new HashMap<>();
        synchronized (items)
        {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
                copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Callers must hold the lock on items. A new record is put into the map, so changes made to it
     * are kept.
     */
    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }
}
