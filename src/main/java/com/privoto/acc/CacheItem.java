/*
 * Holds the cached state of one URL: its download or playback state, file path, completeness and
 * saved position. copy gives a separate record with the same four values.
 */
package com.privoto.acc;

/**
 * The cache record of one URL.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * NONE until the cache records a state for the URL.
     */
    CacheState state = CacheState.NONE;
    /**
     * The cached file, or "" before a download is started.
     */
    String path = "";
    /**
     * True once the file is fully downloaded.
     */
    boolean complete;
    /**
     * Saved playback position in milliseconds.
     */
    int progress;

    static CacheItem empty()
    {
        return new CacheItem();
    }

    /**
     * A field-by-field copy; changing the copy's fields leaves the original untouched.
     */
    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.state = state;
        item.path = path;
        item.complete = complete;
        item.progress = progress;
        return item;
    }
}
