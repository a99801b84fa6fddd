package com.privoto.acc;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: replaced by the cache issue.
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    }
}
