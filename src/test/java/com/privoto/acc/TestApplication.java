/*
 * Clears static state as each test's application starts: the LocalBroadcastManager singleton, the
 * cache map stored under "audio_cache.dat", and TestHost's wired services.
 */
package com.privoto.acc;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * On a device each start of the app is a new process; here static state outlives a test, so each
 * test's application drops the broadcast manager, the cache maps and the wired services first.
 */
public class TestApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        // With the field null, the next getInstance builds a new manager, so receivers an earlier
        // test registered through TestHost.listen hear nothing more.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        TestHost.reset();
    }
}
