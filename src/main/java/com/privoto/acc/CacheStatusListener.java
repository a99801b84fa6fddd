/*
 * Receives updates for one key at a time of a cache entry's state, completeness and playback
 * progress, with one method per field.
 */
package com.privoto.acc;

public interface CacheStatusListener
{
    void setStatus(String key, CacheItem.CacheState status);

    void setComplete(String key, boolean complete);

    void setProgress(String key, int progress);
}
