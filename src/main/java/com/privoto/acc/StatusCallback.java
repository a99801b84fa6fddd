/*
 * Receives a cache key together with its new CacheState.
 */
package com.privoto.acc;

public interface StatusCallback
{
    void onStatusChanged(String key, CacheItem.CacheState status);
}
