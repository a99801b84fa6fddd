/*
 * Marks one key of a cache file as downloaded and writes that file. onHandleIntent takes the map
 * registered under the file name, else loads it from the app's private file, else starts an empty
 * one. It then sets the key's path, stored flag and DOWNLOADED state, and saves unless the service
 * was stopped in the meantime. The outcome is always broadcast, whether it succeeded or not.
 */
package com.privoto.acc;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file that is not the active one: in the map of
 * AUDIO_CACHE_FILENAME (the registered one, else the one in the file, else a new one) KEY becomes
 * stored at PATH, and the file is saved. The answer SAVED, CANCELLED or ERROR carries the request's
 * extras.
 */
public class AudioCacheUpdater extends CacheFileService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        startForeground(R.id.audio_cache_updater_notification);
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        File file = getFileStreamPath(fileName);
        // Stays ERROR when getCacheMap, load or save throws an IOException, and the reply still
        // goes out in that case.
        String result = "ERROR";
        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null)
            {
                try
                {
                    map = AudioCacheMap.load(file);
                }
                catch (FileNotFoundException e)
                {
                    // A missing file is not an error: the key is recorded in a fresh map, and save
                    // then creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            map.setStored(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The in-memory map has already been changed at this point; a cancel only skips the
            // write to the file.
            if (cancelled)
            {
                result = "CANCELLED";
            }
            else
            {
                map.save(file);
                result = "SAVED";
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // The action ends in the outcome, e.g.
        // "com.privoto.acc.AudioCacheUpdater.broadcast.SAVED".
        reply("com.privoto.acc.AudioCacheUpdater.broadcast." + result, intent);
        stopForeground(true);
    }
}
