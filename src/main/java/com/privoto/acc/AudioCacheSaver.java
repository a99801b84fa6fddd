/*
 * Handles one save request. It fetches the map AudioCacheService holds under the request's file
 * name, writes it with AudioCacheMap.save to that name in the app's files directory, and answers
 * through reply. The work runs between startForeground and stopForeground, so the service stays in
 * the foreground while it writes.
 */
package com.privoto.acc;

import android.content.Intent;

import java.io.IOException;

/**
 * Saves the map AudioCacheService has registered under the request's FILENAME to that file and
 * answers SAVED, CANCELLED or ERROR with the same FILENAME.
 */
public class AudioCacheSaver extends CacheFileService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        startForeground(R.id.audio_cache_saver_notification);
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is also the answer when no map is registered under the name, because the save
        // branch is then skipped.
        String result = "ERROR";
        if (cancelled)
        {
            result = "CANCELLED";
        }
        else if (map != null)
        {
            try
            {
                map.save(getFileStreamPath(fileName));
                result = "SAVED";
            }
            catch (IOException e)
            {
                // A failed save leaves the result as ERROR, and AtomicFile keeps the previous
                // file.
                e.printStackTrace();
            }
        }
        reply("com.privoto.acc.AudioCacheSaver.broadcast." + result, intent);
        // Passing true also removes the notification.
        stopForeground(true);
    }
}
