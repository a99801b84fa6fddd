package com.privoto.acc;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: replaced by the cache issue.
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    }
}
