package com.privoto.acc;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: replaced by the ringtone issue.
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    }
}
