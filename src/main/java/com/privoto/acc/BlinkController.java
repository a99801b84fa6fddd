/*
 * Calls a given action every 500 ms on the main looper until stopped, by re-posting itself after
 * each run.
 */
package com.privoto.acc;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle every half second on the main thread between start and stop.
 */
final class BlinkController implements Runnable
{
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private boolean running;

    BlinkController(Runnable toggle)
    {
        this.toggle = toggle;
    }

    void start()
    {
        // Keeps a second start from queuing a second chain of posts, which would double the rate.
        if (!running)
        {
            running = true;
            handler.postDelayed(this, INTERVAL_MS);
        }
    }

    void stop()
    {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run()
    {
        if (running)
        {
            toggle.run();
            // A stop called from inside toggle still lets this post go out, and that next run then
            // does nothing.
            handler.postDelayed(this, INTERVAL_MS);
        }
    }
}
