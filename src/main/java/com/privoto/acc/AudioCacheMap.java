package com.privoto.acc;

// SKELETON: replaced by the cache issue.
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleteFile(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    StatusCallback statusCallback;

    public AudioCacheMap(DeleteListener listener) { deleteListener = listener; }

    boolean hasItem(String key) { return false; }
    CacheItem getItem(String key) { return CacheItem.empty(); }
    CacheItem.CacheState getStatus(String key) { return CacheItem.CacheState.NONE; }
    void setStatus(String key, CacheItem.CacheState s) { }
    boolean isStored(String key) { return false; }
    void setStored(String key, boolean b) { }
    String getPath(String keyOrPath) { return ""; }
    void setPath(String key, String path) { }
    String createPath(String key) { return ""; }
    String getDirectory() { return ""; }
    void setProgress(String key, int ms) { }
    void merge(AudioCacheMap other) { }
}
