package com.privoto.acc;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: replaced by the cache issue.
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    }
}
