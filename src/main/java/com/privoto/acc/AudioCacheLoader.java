/*
 * Handles one load request on the service's worker thread. It takes the file name extra, parses
 * that file from the app's private files directory, and registers the map only if the request was
 * not cancelled meanwhile. The outcome goes back through reply, with an action whose last part
 * names the result.
 */
package com.privoto.acc;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it with AudioCacheService before it
 * answers LOADED; otherwise FILE_NOT_FOUND, CANCELLED or ERROR. FILENAME and MERGE_AND_DELETE go
 * back as they came.
 */
public class AudioCacheLoader extends CacheFileService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Starts as CANCELLED, so a load that finishes after cancellation answers CANCELLED and
        // does not register the map.
        String result = "CANCELLED";
        try
        {
            AudioCacheMap map = AudioCacheMap.load(getFileStreamPath(fileName));
            if (!cancelled)
            {
                AudioCacheService.putCacheMap(fileName, map);
                result = "LOADED";
            }
        }
        catch (FileNotFoundException e)
        {
            // This catch must come before the IOException one, because FileNotFoundException is a
            // subclass of it. That order is what makes a missing file a separate answer.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        // Every path ends here, so each request gets exactly one answer.
        reply("com.privoto.acc.AudioCacheLoader.broadcast." + result, intent);
    }
}
