/*
 * Holds the foreground start, the reply broadcast and the cancel flag that the IntentServices
 * working on cache files share. A subclass calls startForeground(id) first in onHandleIntent,
 * checks cancelled before it commits its work, and ends with reply, whose action names the
 * outcome.
 */
package com.privoto.acc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that read and write the cache files for AudioCacheService. Each request is
 * answered with a local broadcast carrying its extras; a service stopped while it works answers
 * CANCELLED.
 */
abstract class CacheFileService extends IntentService
{
    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    volatile boolean cancelled;

    CacheFileService(String name)
    {
        super(name);
    }

    /**
     * For a start by startForegroundService, which needs a notification at once. Each service has
     * its own id, so the download notification stays as it is.
     */
    final void startForeground(int id)
    {
        // Posts on the cache service's channel, which must already exist on Android O and later
        // for the notification to show.
        startForeground(id, new NotificationCompat.Builder(this, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build());
    }

    final void reply(String action, Intent request)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so the caller can tell which file and key the answer
        // is for.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }
}
